/*
 * Stand-in for the game's title screen: "Singleplayer" opens the world selection, "Mods" opens the
 * config screen a loaded mod registered (the first that has one).
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"),
            b -> minecraft.setScreen(new SelectWorldScreen(this))).bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Mods"), b -> openModConfig())
            .bounds(width / 2 - 100, y + 24, 200, 20).build());
    }

    private void openModConfig() {
        // The first mod with a config factory gets its screen opened directly. In NeoForge, Mods
        // opens the mod list instead.
        for (ModContainer mod : ModList.get().getSortedMods()) {
            var factory = mod.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isPresent()) {
                minecraft.setScreen(factory.get().createScreen(mod, this));
                return;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, height / 4, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
