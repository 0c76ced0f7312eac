/*
 * Registers a rebindable key, J by default, plus an end-of-tick listener that opens the translator
 * screen when the key was pressed while no screen is showing. Each call to register adds another
 * mapping and listener, so it runs once during client setup.
 */
package priberel.translatormod.gui;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import priberel.translatormod.TranslatorMod;

/**
 * {@link TranslatorScreen}を開くためのキーバインド登録クラス。
 */
public class TranslatorKeyBinding {
    /**
     * Null until register assigns it; the tick listener reads it.
     */
    public static KeyMapping openGuiKey;

    public static void register() {
        KeyMapping.Category category = new KeyMapping.Category(
                Identifier.fromNamespaceAndPath(TranslatorMod.MOD_ID, "general"));
        openGuiKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.translatormod.open_gui",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_J, // デフォルトキー: J
                category
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every queued press, so presses made while another screen is open are
            // discarded instead of opening the screen later.
            while (openGuiKey.consumeClick()) {
                if (client.gui.screen() == null) {
                    client.gui.setScreen(new TranslatorScreen(null));
                }
            }
        });
    }
}
