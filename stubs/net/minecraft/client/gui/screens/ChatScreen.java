// Stand-in for Minecraft's ChatScreen (not the game's code): the chat input line; Enter sends it as typed chat.
package net.minecraft.client.gui.screens;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import standin.GameClient;

public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(font, 4, height - 16, width - 8, 12, Component.literal("Chat")));
        input.setMaxLength(256);
        input.setValue(initial);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(int key) {
        // Up and Down fall through to Screen and do nothing there. In the game they step through
        // the history of sent messages.
        if (key != GLFW.GLFW_KEY_ENTER) return super.keyPressed(key);
        String text = input.getValue().trim();
        minecraft.gui.setScreen(null);
        if (!text.isEmpty()) ((GameClient) minecraft).typed(text);
        return true;
    }
}
