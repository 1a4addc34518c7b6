/*
 * Stand-in for the game's ObjectSelectionList: a vertical list of entries in rows of itemHeight,
 * centred in rows ROW_WIDTH wide, clipped to its area and scrolled by the mouse wheel. A click goes
 * to the entry under the mouse.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> implements Renderable, GuiEventListener {
    private static final int ROW_WIDTH = 440;
    protected final Minecraft minecraft;
    private final int width;
    private final int height;
    private final int y;
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    /**
     * The scroll offset is kept as a whole number here, while the game's list keeps it as a
     * double.
     */
    private int scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.y = y;
        this.itemHeight = itemHeight;
    }

    public int getY() {
        return y;
    }

    public int getBottom() {
        return y + height;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        scrollAmount = 0;
    }

    private int rowLeft() {
        return width / 2 - ROW_WIDTH / 2 + 2;
    }

    private int rowTop(int index) {
        return y + 4 - scrollAmount + index * itemHeight;
    }

    private E entryAt(double mouseX, double mouseY) {
        int index = (int) Math.floor((mouseY - rowTop(0)) / itemHeight);
        boolean inside = mouseX >= rowLeft() && mouseX < rowLeft() + ROW_WIDTH - 4 && isMouseOver(mouseX, mouseY);
        return inside && index >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, y, width, y + height, 0x60000000);
        graphics.enableScissor(0, y, width, y + height);
        E hovered = entryAt(mouseX, mouseY);
        for (int i = 0; i < children.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight > y && top < y + height) {
                E entry = children.get(i);
                entry.render(graphics, i, top, rowLeft(), ROW_WIDTH - 4, itemHeight - 4, mouseX, mouseY,
                    entry == hovered, partialTick);
            }
        }
        graphics.disableScissor();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Only the vertical range is checked here. The game's list also requires the mouse to lie
        // across the list's width.
        return mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        E entry = entryAt(mouseX, mouseY);
        // This stub only passes the click to the entry. The game's list also makes the clicked
        // entry its focused child.
        return entry != null && entry.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, children.size() * itemHeight + 4 - height);
        scrollAmount = (int) Math.max(0, Math.min(max, scrollAmount - scrollY * itemHeight / 2));
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight,
                                    int mouseX, int mouseY, boolean isMouseOver, float partialTick);

        public abstract Component getNarration();
    }
}
