// Stand-in for Minecraft's Font (not the game's code): the line height, and widths measured with a Java2D font.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;

    /** Width of the text in GUI pixels, § codes left out. */
    public int width(String text) {
        return (int) Math.ceil(AWT.getStringBounds(text.replaceAll("§.", ""), CONTEXT).getWidth());
    }
}
