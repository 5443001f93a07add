/*
 * Gives 30 fresh players one reward each through RewardManager and captures what the server
 * prints, to check how the Poké Ball entry and its amount are chosen. The candy and coin chances
 * are set to 0, so every printed "given" line comes from the ball reward.
 */
package it.braleren.crzquiz.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.braleren.crzquiz.config.ModConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class RewardManagerTest {
    /** What 30 players, each rewarded once, were given with those Poké Balls and no other reward. */
    static String rewardThirtyPlayers(String pokeballs) throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "tmp")), "rewards");
        // Zero chances switch off the rare candy and coin rewards, so only the pokeballs setting
        // shapes the output.
        Files.writeString(dir.resolve("config.json"), "{\"rewards\": {\"rare-candy-chance\": 0, \"ancient-coin-chance\": 0,"
                + " \"pokeballs\": " + pokeballs + "}}");
        ModConfig config = new ModConfig(dir);
        config.load();
        RewardManager rewards = new RewardManager(LoggerFactory.getLogger("test"), config);
        MinecraftServer server = new MinecraftServer(Set.of());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The "given" lines go to System.out, so it is swapped for a buffer. The finally block
        // restores it even when a reward call throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            for (int i = 0; i < 30; i++) {
                class_3222 player = new class_3222("P" + i);
                // Each player is added to a list reached from the server before being rewarded.
                server.method_3760().method_14571().add(player);
                rewards.giveRewards(player, "easy", server);
            }
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theBallIsPickedByWeightWithAnAmountFromMinToMax() throws Exception {
        // Weight 0 means poke_ball is never picked, so all 30 rewards must be ultra balls. The
        // test relies on 30 draws producing each amount from 1 to 3 at least once.
        String out = rewardThirtyPlayers("[{\"type\": \"poke_ball\", \"weight\": 0}, {\"type\": \"ultra_ball\", \"weight\": 1, \"min\": 1, \"max\": 3}]");
        assertEquals(30, out.split("given").length - 1, out);
        assertEquals(30, out.split("x cobblemon:ultra_ball").length - 1, out);
        assertTrue(out.contains("given 1x") && out.contains("given 2x") && out.contains("given 3x"), out);
    }

    @Test
    void noWeightGivesThreePokeBalls() throws Exception {
        // When no entry has any weight, every player gets 3 poke balls whatever type is listed.
        String out = rewardThirtyPlayers("[{\"type\": \"great_ball\", \"weight\": 0}]");
        assertEquals(30, out.split("given 3x cobblemon:poke_ball").length - 1, out);
    }
}
