/* Stand-in for the game's font (net.minecraft.client.gui.Font): a Java2D sans-serif face, 9 GUI units a line. */
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    public final int lineHeight = 9;
    /** Drawn by GuiGraphics with its top at y and its baseline at y + 7, as the game's glyphs sit. */
    final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final FontRenderContext context = new FontRenderContext(null, true, true);

    public int width(String text) {
        return (int) Math.ceil(face.getStringBounds(text, context).getWidth());
    }
}
