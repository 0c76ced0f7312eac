// Stand-in for Minecraft's GuiMessageSource (not the game's code): where a chat line came from.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource { PLAYER, SYSTEM }
