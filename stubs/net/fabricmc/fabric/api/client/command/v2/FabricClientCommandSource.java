// Stand-in for Fabric API's FabricClientCommandSource (not Fabric's code): who runs a client command; the
// stand-in game implements it.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    Minecraft getClient();

    void sendFeedback(Component message);
}
