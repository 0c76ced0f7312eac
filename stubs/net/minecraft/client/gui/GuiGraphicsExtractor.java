// Stand-in for Minecraft's GuiGraphicsExtractor (not the game's code): draws a screen with Java2D into an
// image at a fixed scale, for the stand-in game's screenshots.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g;

    public GuiGraphicsExtractor(int width, int height, int scale) {
        image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.scale(scale, scale);
        g.setFont(Font.AWT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        fill(0, 0, width, height, 0xFF4A6E3A); // the world behind the screen
    }

    public BufferedImage image() {
        return image;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the text from (x, y), each piece in its style's colour, § codes switching colour within a piece. */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        int[] cx = {x};
        text.visit((style, piece) -> {
            int base = style.color() != null ? 0xFF000000 | style.color().getColor() : color;
            int current = base;
            String[] parts = piece.split("§", -1);
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (i > 0 && !part.isEmpty()) {
                    ChatFormatting f = ChatFormatting.getByCode(part.charAt(0));
                    if (f != null) current = 0xFF000000 | f.getColor();
                    else if (Character.toLowerCase(part.charAt(0)) == 'r') current = base;
                    // Codes that are neither colours nor r, such as bold or italic, are dropped
                    // here with no effect, while Minecraft applies them.
                    part = part.substring(1);
                }
                // The shadow is always this fixed grey here, while Minecraft darkens each text
                // colour to a quarter for its shadow.
                if (shadow) draw(part, cx[0] + 1, y + 1, 0xFF3F3F3F);
                draw(part, cx[0], y, current);
                cx[0] += font.width(part);
            }
        }, Style.EMPTY);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text.getString()) / 2, y, color, true);
    }

    private void draw(String s, int x, int y, int color) {
        g.setColor(new Color(color, true));
        g.drawString(s, x, y + 7);
    }
}
