// Stand-in for Minecraft's LocalPlayer (not the game's code): this client's player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Minecraft minecraft;
    private final GameProfile profile;

    public LocalPlayer(Minecraft minecraft, GameProfile profile) {
        this.minecraft = minecraft;
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    /** Puts the line into this player's chat. */
    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }

    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message);
    }
}
