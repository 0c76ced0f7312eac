// Stand-in for Minecraft's GuiMessageTag (not the game's code): the marker beside a chat line.
package net.minecraft.client.multiplayer.chat;

public record GuiMessageTag(String text) {}
