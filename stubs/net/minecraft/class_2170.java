// Stand-in for Minecraft's CommandManager (class_2170): runs command lines, the registered ones and vanilla give.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final MinecraftServer server;

    public class_2170(MinecraftServer server) {
        this.server = server;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** Errors go back to the source, as the server's unknown-command message. */
    public void method_44252(class_2168 source, String command) {
        String[] words = command.trim().split(" +");
        try {
            // Give is the only built-in command here. It needs exactly a name, an item and a
            // count, plus level 2, and unlike vanilla it has no selectors, item check or default
            // count.
            if (words[0].equals("give") && words.length == 4 && source.method_9259(2)) {
                class_3222 target = server.method_3760().method_14566(words[1]);
                if (target == null) {
                    throw new CommandSyntaxException("No player was found");
                }
                MinecraftServer.show(words[1], "given " + Integer.parseInt(words[3]) + "x " + words[2]);
            } else {
                dispatcher.execute(command, source);
            }
        } catch (CommandSyntaxException e) {
            source.method_45068(class_2561.method_43470(e.getMessage()));
        }
    }
}
