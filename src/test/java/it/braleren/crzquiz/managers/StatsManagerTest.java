/*
 * Drives StatsManager over a stats.json in a fresh folder under target/tmp. A second manager on
 * the same folder shows what was saved: counts, accuracy, the latest name, top-list ranking and
 * how unreadable entries or files are handled.
 */
package it.braleren.crzquiz.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.braleren.crzquiz.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class StatsManagerTest {
    static final UUID ALEX = new UUID(0, 1);

    static Path newDir() throws Exception {
        return Files.createTempDirectory(Files.createDirectories(Path.of("target", "tmp")), "stats");
    }

    static StatsManager stats(Path dir) {
        ModConfig config = new ModConfig(dir);
        config.load();
        return new StatsManager(LoggerFactory.getLogger("test"), config, dir);
    }

    @Test
    void countsAndAccuracyAreKeptInTheFile() throws Exception {
        Path dir = newDir();
        StatsManager stats = stats(dir);
        // A player with no answers gets 0.0 accuracy rather than a division by zero.
        assertEquals(0.0, stats.getAccuracy(ALEX));
        for (int i = 0; i < 3; i++) {
            stats.addCorrectAnswer(ALEX, "Alex");
        }
        // The wrong answer carries a new name, which replaces the old one. 3 correct and 1 wrong
        // give 4 quizzes and 3/4 = 75.0%.
        stats.addWrongAnswer(ALEX, "Alexander");

        // A fresh manager reads only the file, so the counts must have been saved after each
        // answer.
        StatsManager reread = stats(dir);
        assertEquals(4, reread.getTotalQuizzes(ALEX));
        assertEquals(75.0, reread.getAccuracy(ALEX));
        assertEquals("Alexander", reread.getTopPlayers(10).get(0).name);
    }

    @Test
    void topRanksByCorrectAnswersAndSkipsBadEntries() throws Exception {
        Path dir = newDir();
        // The bad key is skipped, and Idle has no correct answers and is left out too, which
        // leaves 3 players. An entry without a name is shown as Unknown.
        Files.writeString(dir.resolve("stats.json"), "{"
                + "\"not-a-uuid\": {\"correct\": 99},"
                + "\"00000000-0000-0000-0000-000000000001\": {\"name\": \"One\", \"correct\": 1, \"wrong\": 5},"
                + "\"00000000-0000-0000-0000-000000000002\": {\"name\": \"Idle\"},"
                + "\"00000000-0000-0000-0000-000000000003\": {\"correct\": 3},"
                + "\"00000000-0000-0000-0000-000000000004\": {\"name\": \"Two\", \"correct\": 2}}");
        // Ranking goes by correct answers rather than accuracy: Unknown (3) before Two (2), ahead
        // of One (1 correct, 5 wrong).
        List<StatsManager.TopPlayer> top = stats(dir).getTopPlayers(2);
        assertEquals(2, top.size());
        assertEquals("Unknown", top.get(0).name);
        assertEquals("Two", top.get(1).name);
        assertEquals(3, stats(dir).getTopPlayers(10).size());
    }

    @Test
    void unreadableStatsStartEmpty() throws Exception {
        Path dir = newDir();
        // A top-level array is not a stats object, so the manager starts empty and the next answer
        // rewrites the file.
        Files.writeString(dir.resolve("stats.json"), "[1, 2]");
        StatsManager stats = stats(dir);
        assertTrue(stats.getTopPlayers(10).isEmpty());
        stats.addWrongAnswer(ALEX, "Alex");
        assertTrue(Files.readString(dir.resolve("stats.json")).contains("\"wrong\": 1"));
    }
}
