/*
 * Stand-in for the game's GuiGraphics: draws with Java2D into an image, SCALE pixels per GUI unit
 * so text stays readable, and lists each text and widget drawn for the console's `screen` line.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private static final int SCALE = 2;
    private final BufferedImage image;
    private final Graphics2D g;
    private final List<String> drawn = new ArrayList<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<Shape> clips = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.scale(SCALE, SCALE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Fills the rectangle between two corners with an ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawn.add("text " + x + "," + y + " \"" + text + "\"");
        drawLabel(font, text, x, y, Integer.MAX_VALUE, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Draws text with its shadow without listing it (a widget's label, listed with the widget),
     * squeezed across when wider than maxWidth.
     */
    public void drawLabel(Font font, String text, int x, int y, int maxWidth, int color) {
        int argb = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color; // plain RGB is opaque
        AffineTransform saved = g.getTransform();
        int width = font.width(text);
        if (width > maxWidth) {
            g.translate(x, 0);
            g.scale((double) maxWidth / width, 1);
            g.translate(-x, 0);
        }
        g.setFont(font.face);
        g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
        g.drawString(text, x + 1f, y + 8f);
        g.setColor(new Color(argb, true));
        g.drawString(text, (float) x, y + 7f);
        g.setTransform(saved);
    }

    /** Clips later drawing to the rectangle, within any clip already set, until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        clips.add(g.getClip());
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        g.setClip(clips.remove(clips.size() - 1));
    }

    /** Lists a widget as drawn; the console finds the widgets to click by label here. */
    public void record(AbstractWidget widget) {
        drawn.add(widget.toString());
        widgets.add(widget);
    }

    public List<String> drawn() {
        return drawn;
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    public BufferedImage image() {
        return image;
    }
}
