// Stand-in for Minecraft's ClickEvent (not the game's code): what clicking a piece of chat does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
}
