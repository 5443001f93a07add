// Stand-in for the Minecraft dedicated server and Fabric's loader: it loads the mod named in fabric.mod.json,
// fires its events and runs console lines on one server thread. "NAME: text" is said by player NAME (operators are
// the names given as arguments), "/..." after it is that player's command, any other line a console command.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_7471;

public class MinecraftServer {
    private static final Pattern SAID = Pattern.compile("(\\w+): ?(.*)");

    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170(this);
    private final Set<String> operators;

    public MinecraftServer(Set<String> operators) {
        this.operators = operators;
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Set.of(args));
        try (InputStreamReader reader = new InputStreamReader(
                MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement main : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        server.execute(() -> {
            CommandRegistrationCallback.EVENT.listeners()
                    .forEach(listener -> listener.register(server.commandManager.method_9235(), null, null));
            ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(listener -> listener.onServerStarted(server));
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String typed = line;
            if (!typed.isBlank()) {
                server.execute(() -> server.type(typed));
            }
        }
        server.execute(() -> ServerLifecycleEvents.SERVER_STOPPING.listeners()
                .forEach(listener -> listener.onServerStopping(server)));
        // Shutdown only drains the queued tasks for at most a minute, and nothing is saved.
        server.thread.shutdown();
        server.thread.awaitTermination(1, TimeUnit.MINUTES);
    }

    private void type(String line) {
        Matcher said = SAID.matcher(line);
        if (!said.matches()) {
            commandManager.method_44252(method_3739(), line);
            return;
        }
        String name = said.group(1);
        String text = said.group(2);
        class_3222 player = playerManager.method_14566(name);
        if (player == null) {
            // Unlike a real server, a player joins on the first line said in their name, with no
            // login or join events.
            player = new class_3222(name);
            playerManager.method_14571().add(player);
        }
        class_3222 sender = player;
        if (text.startsWith("/")) {
            // Operators get level 4 and everyone else 0, with no ops.json or per-operator levels.
            commandManager.method_44252(new class_2168(sender, operators.contains(name) ? 4 : 0), text.substring(1));
        } else if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.listeners().stream().allMatch(listener ->
                listener.allowChatMessage(new class_7471(class_2561.method_43470(text)), sender, null))) {
            // The allowed message is only printed, not broadcast to the online players.
            System.out.println("<" + name + "> " + text);
        }
    }

    /** Prints what reached a player or the console, without colour codes. */
    public static void show(String who, String text) {
        System.out.println("[" + who + "] " + text.replaceAll("§.", ""));
    }

    /** Tasks handed in after the server has stopped are dropped. */
    public void execute(Runnable task) {
        if (!thread.isShutdown()) {
            thread.execute(task);
        }
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_2168 method_3739() {
        return new class_2168(null, 4);
    }
}
