/*
 * Stand-in for the game's world selection screen: a search box that filters the saves, the saves in
 * a WorldSelectionList, and Back.
 */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;
    private EditBox searchBox;
    private WorldSelectionList list;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        searchBox = addRenderableWidget(new EditBox(font, width / 2 - 100, 22, 200, 20, Component.literal("Search for worlds")));
        searchBox.setResponder(filter -> list.updateFilter(filter));
        list = addWidget(new WorldSelectionList(minecraft, width, height - 112, 48, 36));
        // Only Back is offered; the game's screen also has buttons to play, create, edit, delete
        // and re-create worlds.
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
            .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        list.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
