// Stand-in for Minecraft's Gui (not the game's code): the open screen, the chat and the action bar.
package net.minecraft.client;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    /** The window's size in GUI pixels. */
    public static final int WIDTH = 640, HEIGHT = 360;

    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Screen screen;
    private Component overlayMessage;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) System.out.println("[screen] closed " + this.screen.getClass().getSimpleName());
        this.screen = screen;
        if (screen == null) return;
        screen.init(minecraft, WIDTH, HEIGHT);
        printScreen();
    }

    /** Lists the open screen and its widgets on the console. */
    public void printScreen() {
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        screen.children().forEach(w -> System.out.println("  " + w));
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        System.out.println("[action bar] " + message.getString());
    }
}
