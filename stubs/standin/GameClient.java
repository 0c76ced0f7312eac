// The stand-in game client (not Minecraft's or Fabric's code). It does Fabric Loader's part of the start:
// reads fabric.mod.json, applies the mixins of its config, calls the main and client entrypoints and registers
// the client commands; then it plays the game's side: a client loop of ticks, queued tasks and console lines.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Gui;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GameClient extends Minecraft implements FabricClientCommandSource {
    private static final Map<String, Integer> KEYS = Map.of("ESCAPE", GLFW.GLFW_KEY_ESCAPE,
            "ENTER", GLFW.GLFW_KEY_ENTER, "BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);

    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    private GameClient(Path gameDir) {
        super(gameDir, profile("Player"));
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Starts the game with its mods, as Fabric Loader does, in the game dir and the game language given. */
    public static GameClient start(Path gameDir, String language) throws Exception {
        JsonObject mod = resource("fabric.mod.json");
        Language.load(language, List.of("minecraft", mod.get("id").getAsString()));
        GameClient client = new GameClient(gameDir);
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.apply(resource(config.getAsString()));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(client.dispatcher, null);
        System.out.println("[game] started with " + mod.get("id").getAsString() + " in " + gameDir.toAbsolutePath()
                + ", language " + language + "; type help for the console lines");
        return client;
    }

    private static JsonObject resource(String name) throws IOException {
        try (var in = GameClient.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException(name + " is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Arguments: [--gameDir DIR] [--lang CODE]; defaults: run, en_us. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        List<String> a = Arrays.asList(args);
        int dir = a.indexOf("--gameDir"), lang = a.indexOf("--lang");
        GameClient client = start(Path.of(dir >= 0 ? a.get(dir + 1) : "run"), lang >= 0 ? a.get(lang + 1) : "en_us");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) client.console.add(line);
            } catch (IOException e) {
                System.err.println("[game] console: " + e);
            }
            client.console.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (client.running) {
            client.tick();
            Thread.sleep(50);
        }
    }

    /** One client tick: the next console line, the end-of-tick event, then the queued tasks. */
    public void tick() {
        String line = console.poll();
        if (line != null) line(line);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        runTasks();
    }

    /** Does what one console line says; the README lists them. */
    public void line(String line) {
        String[] w = line.trim().split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] p = rest.split(" ");
        try {
            switch (w[0]) {
                case "say" -> typed(rest);
                case "chat" -> chat(p[0], rest.substring(p[0].length()).trim());
                case "system" -> system(rest);
                case "click" -> click(Integer.parseInt(rest));
                case "key" -> key(rest);
                case "mouse" -> mouse(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
                case "scroll" -> screen().mouseScrolled(Double.parseDouble(p[0]), Double.parseDouble(p[1]), 0, Double.parseDouble(p[2]));
                case "type" -> rest.chars().forEach(c -> screen().charTyped((char) c));
                case "screenshot" -> screenshot(rest.isEmpty() ? null : Path.of(rest));
                case "tooltip" -> tooltip(rest.split("\\s*\\|\\s*")).forEach(t -> System.out.println("[tooltip] " + t.getString()));
                case "history" -> gui.getChat().getRecentChat().forEach(h -> System.out.println("[history] " + h));
                case "quit" -> running = false;
                default -> {
                    if (line.startsWith("/")) typed(line.trim());
                    else if (!line.isBlank()) System.out.println("[game] lines: /command, say TEXT, chat NAME TEXT, system TEXT, click N,"
                            + " key NAME, mouse X Y, scroll X Y AMOUNT, type TEXT, screenshot [FILE], tooltip LINE | LINE, history, quit");
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[game] " + line + ": " + e);
        }
    }

    private Screen screen() {
        if (gui.screen() == null) throw new IllegalStateException("no screen is open");
        return gui.screen();
    }

    /** Typed chat, as the chat screen sends it: into the history, then a command, or this player's chat. */
    public void typed(String text) {
        gui.getChat().addRecentChat(text);
        if (text.startsWith("/")) command(text.substring(1));
        else receive(player.getGameProfile(), text);
    }

    /** Runs a client command; its errors show in chat, as the game shows them. */
    public void command(String command) {
        try {
            dispatcher.execute(command, this);
        } catch (CommandSyntaxException e) {
            gui.getChat().addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        }
    }

    /** A chat message from another player. */
    public void chat(String name, String text) {
        receive(profile(name), text);
    }

    private void receive(GameProfile sender, String text) {
        Component message = Component.literal("<" + sender.name() + "> " + text);
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, sender, null, Instant.now());
        gui.getChat().addMessage(message, null, GuiMessageSource.PLAYER, null);
    }

    /** A system message from the server. */
    public void system(String text) {
        Component message = Component.literal(text);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
        gui.getChat().addMessage(message, null, GuiMessageSource.SYSTEM, null);
    }

    /** Clicks chat line n (from 1): its run-command click event runs the command. */
    public void click(int n) {
        if (ChatComponent.clickEvent(gui.getChat().getMessages().get(n - 1)) instanceof ClickEvent.RunCommand run) {
            command(run.command().startsWith("/") ? run.command().substring(1) : run.command());
        }
    }

    /** A key press by name (a letter, ESCAPE, ENTER, BACKSPACE): to the open screen, else to the key mappings. */
    public void key(String name) {
        int code = name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : KEYS.getOrDefault(name.toUpperCase(), -1);
        if (gui.screen() != null) gui.screen().keyPressed(code);
        else KeyMapping.click(code);
    }

    /** A left click at (x, y) in GUI pixels on the open screen, which is then listed again. */
    public void mouse(double x, double y) {
        screen().mouseClicked(new MouseButtonEvent(x, y), false);
        if (gui.screen() != null) gui.printScreen();
    }

    /** Draws the open screen into a PNG file, by default under screenshots/ in the game dir. */
    public Path screenshot(Path file) {
        int scale = 2;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT, scale);
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, -1, -1, 0);
        if (file == null) {
            file = gameDirectory.resolve("screenshots").resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS")) + ".png");
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(graphics.image(), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[game] screenshot " + file);
        return file;
    }

    /** Opens a container holding an item with these tooltip lines, and gives back the tooltip it shows. */
    public List<Component> tooltip(String... lines) {
        AbstractContainerScreen container = new AbstractContainerScreen(Component.literal("Chest"));
        gui.setScreen(container);
        return container.getTooltipFromContainerItem(new ItemStack(Arrays.stream(lines).map(l -> (Component) Component.literal(l)).toList()));
    }

    @Override
    public Minecraft getClient() {
        return this;
    }

    @Override
    public void sendFeedback(Component message) {
        gui.getChat().addMessage(message);
    }
}
