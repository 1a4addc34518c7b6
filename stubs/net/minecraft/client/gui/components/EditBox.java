/*
 * Stand-in for the game's EditBox: a one-line text field; typing and Backspace reach it while
 * focused, and each change of its value goes to its responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps no cursor: text is added and removed only at the end, unlike the game's EditBox.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder = text -> { };

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        responder.accept(this.value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Here the responder always hears it; the game's setMaxLength notifies only when the value
        // is cut.
        setValue(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active) {
            return false;
        }
        // Unlike the game, no character is filtered out.
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active || keyCode != KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String shown = value + (isFocused() ? "_" : "");
        graphics.enableScissor(x + 2, y, x + width - 2, y + height);
        // The end of a value too long for the box is what shows, as where the cursor is
        graphics.drawLabel(font, shown, x + 4 + Math.min(0, width - 8 - font.width(shown)), y + (height - 8) / 2,
            Integer.MAX_VALUE, 0xE0E0E0);
        graphics.disableScissor();
    }

    @Override
    public String toString() {
        return super.toString() + " value \"" + value + "\"" + (isFocused() ? " focused" : "");
    }
}
