// Stand-in for Minecraft's Style (not the game's code): a text's colour and click event.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, clickEvent);
    }

    /** This style, with what it leaves unset taken from the parent's. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
