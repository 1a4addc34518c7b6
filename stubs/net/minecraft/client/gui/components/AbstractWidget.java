/*
 * Stand-in for the game's AbstractWidget: a box with a label that takes a left click inside its
 * bounds while active and visible. Drawn as a plain button unless a subclass draws otherwise.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's abstract renderWidget, this draws a plain box by default and records each
 * visible widget for the console.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    public boolean active = true;
    public boolean visible = true;
    protected final int width;
    protected final int height;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    /**
     * Only toString lists the tooltip; this stub never draws it on hover, unlike the game.
     */
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            graphics.record(this);
            renderWidget(graphics, mouseX, mouseY);
        }
    }

    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int face = !active ? 0xFF303030 : isMouseOver(mouseX, mouseY) ? 0xFF6070A8 : 0xFF585858;
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, face);
        Font font = Minecraft.getInstance().font;
        String label = message.getString();
        graphics.drawLabel(font, label, x + width / 2 - Math.min(font.width(label), width - 6) / 2, y + (height - 8) / 2,
            width - 6, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // The game plays its click sound before onClick; this stub plays none.
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    /** The line the console's `screen` prints for this widget. */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + x + "," + y + " " + width + "x" + height + " \"" + message.getString()
            + "\"" + (active ? "" : " inactive") + (tooltip != null ? " tooltip \"" + tooltip.message.getString() + "\"" : "");
    }
}
