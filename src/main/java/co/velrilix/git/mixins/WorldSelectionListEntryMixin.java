/*
 * Adds a version-history button to world rows on the world selection screen, but only for worlds
 * whose save folder WorldHistoryButton reports as having history. The constructor hook builds the
 * button once and stores it on the entry. The render hook then places and draws it on every frame,
 * and the click hook lets it take clicks before the entry does.
 */
package co.velrilix.git.mixins;

import co.velrilix.git.ui.WorldHistoryButton;

import com.mojang.logging.LogUtils;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.world.level.storage.LevelSummary;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldSelectionList.WorldListEntry.class)
public class WorldSelectionListEntryMixin {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Shadow
    @Final
    private LevelSummary summary;

    /**
     * Stays null when the world has no history or when creating the button failed, so the render
     * and click hooks both check for null first.
     */
    private Button gitWorldsHistoryButton;

    /**
     * Runs at the end of the entry constructor, after the list and summary arguments have been
     * handled.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void addGitWorldsHistoryButton(WorldSelectionList worldSelectionList, WorldSelectionList list, LevelSummary levelSummary, CallbackInfo ci) {
        try {
            String levelId = levelSummary.getLevelId();
            // The world folder is taken to be the level id under the game directory's saves
            // folder.
            File worldDir = new File(Minecraft.getInstance().gameDirectory, "saves/" + levelId);

            if (WorldHistoryButton.hasVersionHistory(worldDir.getAbsolutePath())) {
                Screen parentScreen = Minecraft.getInstance().screen;
                // The position passed here is a placeholder; the render hook moves the button to
                // the row on every frame.
                this.gitWorldsHistoryButton = WorldHistoryButton.createCompactHistoryButton(
                    parentScreen,
                    levelSummary.getLevelName(),
                    worldDir.getAbsolutePath(),
                    0, 0
                );

                LOGGER.info("Added Git Worlds history button for world: {}", levelSummary.getLevelName());
            }
        } catch (Exception e) {
            // Only the message is logged; the entry is still built, just without a button.
            LOGGER.error("Failed to add Git Worlds history button to world entry: {}", e.getMessage());
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void renderGitWorldsHistoryButton(GuiGraphics guiGraphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTick, CallbackInfo ci) {
        if (this.gitWorldsHistoryButton != null) {

            // The button sits 25 pixels in from the row's right edge and is centred vertically for
            // a 20-pixel-tall button. For example, x 100, width 220, y 50 and height 36 give 295,
            // 58.
            int buttonX = x + width - 25;
            int buttonY = y + (height / 2) - 10;

            this.gitWorldsHistoryButton.setX(buttonX);
            this.gitWorldsHistoryButton.setY(buttonY);

            this.gitWorldsHistoryButton.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Runs before the entry's own click handling. When the button consumes the click, setting the
     * return value on this cancellable callback returns true and skips the entry's handler.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void handleGitWorldsButtonClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (this.gitWorldsHistoryButton != null) {
            if (this.gitWorldsHistoryButton.mouseClicked(mouseX, mouseY, button)) {
                cir.setReturnValue(true);
            }
        }
    }
}
