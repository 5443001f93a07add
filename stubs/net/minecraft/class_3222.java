// Stand-in for Minecraft's ServerPlayerEntity (class_3222): an offline-mode player whose messages and sounds are printed.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final GameProfile profile;

    public class_3222(String name) {
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    public GameProfile method_7334() {
        return profile;
    }

    public void method_43496(class_2561 message) {
        MinecraftServer.show(profile.getName(), message.getString());
    }

    /**
     * Prints the sound instead of sending it to the client, and the category is ignored.
     */
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        MinecraftServer.show(profile.getName(), "sound " + sound + " volume " + volume + " pitch " + pitch);
    }
}
