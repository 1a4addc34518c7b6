/*
 * Stand-in for the game's list of saves on the world selection screen, showing those whose name or
 * folder holds the search box's text (as the game does, in new entries). Its entry is the target of
 * the mod's mixin, so the entry runs the mixin applier at the mixin's points: constructor TAIL,
 * render TAIL and mouseClicked HEAD.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;
import net.neoforged.fml.loading.MixinApplier;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class WorldSelectionList extends ObjectSelectionList<WorldSelectionList.WorldListEntry> {
    private final List<LevelSummary> levels;

    public WorldSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        levels = minecraft.getLevelSource().loadLevelSummaries();
        updateFilter("");
    }

    public void updateFilter(String filter) {
        clearEntries();
        String text = filter.toLowerCase(Locale.ROOT);
        for (LevelSummary summary : levels) {
            if (summary.getLevelName().toLowerCase(Locale.ROOT).contains(text)
                || summary.getLevelId().toLowerCase(Locale.ROOT).contains(text)) {
                addEntry(new WorldListEntry(this, summary));
            }
        }
    }

    /** Inner (not static), so its constructor takes the enclosing list before its own arguments. */
    public class WorldListEntry extends ObjectSelectionList.Entry<WorldListEntry> {
        private final LevelSummary summary;

        public WorldListEntry(WorldSelectionList list, LevelSummary summary) {
            this.summary = summary;
            MixinApplier.inject(this, "<init>", "TAIL", new CallbackInfo("<init>", false),
                WorldSelectionList.this, list, summary);
        }

        public String getLevelName() {
            return summary.getLevelName();
        }

        public LevelSummary getLevelSummary() {
            return summary;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
            graphics.drawString(minecraft.font, summary.getLevelName(), x + 5, y + 5, 0xFFFFFF);
            graphics.drawString(minecraft.font, summary.getLevelId(), x + 5, y + 17, 0x808080);
            MixinApplier.inject(this, "render", "TAIL", new CallbackInfo("render", false),
                graphics, index, y, x, entryWidth, entryHeight, mouseX, mouseY, isMouseOver, partialTick);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            CallbackInfoReturnable<Boolean> callback = MixinApplier.inject(this, "mouseClicked", "HEAD",
                new CallbackInfoReturnable<>("mouseClicked", true), mouseX, mouseY, button);
            return callback.isCancelled() && callback.getReturnValueZ();
        }

        @Override
        public Component getNarration() {
            return Component.literal(summary.getLevelName());
        }
    }
}
