// Stand-in for Minecraft's EditBox (not the game's code): a text field that takes typed characters when focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (responder != null) responder.accept(this.value);
    }

    @Override
    public boolean charTyped(char c) {
        // The character always goes at the end of the value, and any character is taken. The game
        // inserts at the cursor and drops characters that chat does not allow.
        if (!focused || value.length() >= maxLength) return false;
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        // Only Backspace at the end of the value is handled here. The game also moves a cursor,
        // selects, deletes forward, copies and pastes.
        if (!focused || key != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null && !focused;
        graphics.text(font, showHint ? hint : Component.literal(value + (focused ? "_" : "")),
                x + 4, y + (height - 8) / 2, showHint ? 0xFF808080 : 0xFFE0E0E0, true);
    }

    @Override
    public String toString() {
        return super.toString() + " [" + value + "]" + (hint != null ? " hint: " + hint.getString() : "");
    }
}
