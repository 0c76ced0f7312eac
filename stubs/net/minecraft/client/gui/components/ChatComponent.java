// Stand-in for Minecraft's ChatComponent (not the game's code): the chat lines, numbered on the console, and the
// history of what was typed.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.Style;

import standin.Mixins;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public void addRecentChat(String message) {
        if (Mixins.head(ChatComponent.class, "addRecentChat", message).isCancelled()) return;
        // Every call is kept here. The game skips a repeat of the last entry and keeps at most 100
        // entries.
        recentChat.add(message);
    }

    public List<String> getRecentChat() {
        return recentChat;
    }

    public List<Component> getMessages() {
        return messages;
    }

    public void addMessage(Component message) {
        addMessage(message, null, GuiMessageSource.SYSTEM, null);
    }

    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        Object[] args = {message, signature, source, tag};
        if (Mixins.head(ChatComponent.class, "addMessage", args).isCancelled()) return;
        Component line = (Component) args[0];
        // Lines pile up here with no limit and no wrapping. The game keeps at most 100 lines and
        // wraps them to the chat width.
        messages.add(line);
        ClickEvent click = clickEvent(line);
        System.out.println("[chat " + messages.size() + "] " + line.getString()
                + (click instanceof ClickEvent.RunCommand run ? "   (click: " + run.command() + ")" : ""));
    }

    /** The first click event in the line, or null. */
    public static ClickEvent clickEvent(Component line) {
        AtomicReference<ClickEvent> found = new AtomicReference<>();
        line.visit((style, text) -> {
            if (found.get() == null) found.set(style.clickEvent());
        }, Style.EMPTY);
        return found.get();
    }
}
