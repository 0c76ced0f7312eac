// Stand-in for Minecraft's client (not the game's code): the player, the GUI, the font and the tasks queued for
// the game thread. standin.GameClient plays the rest of the game.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final Path gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final LocalPlayer player;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected Minecraft(Path gameDirectory, GameProfile profile) {
        this.gameDirectory = gameDirectory;
        this.player = new LocalPlayer(this, profile);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, on the game thread. */
    protected void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
