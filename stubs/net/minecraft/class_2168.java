// Stand-in for Minecraft's ServerCommandSource (class_2168): a player or the console, with a permission level.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_3222 player;
    private final int level;

    /**
     * Takes only a player and a level, while the real source also carries position, world, name
     * and server.
     */
    public class_2168(class_3222 player, int level) {
        this.player = player;
        this.level = level;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public boolean method_43737() {
        return player != null;
    }

    public void method_45068(class_2561 message) {
        if (player != null) {
            player.method_43496(message);
        } else {
            MinecraftServer.show("Server", message.getString());
        }
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }
}
