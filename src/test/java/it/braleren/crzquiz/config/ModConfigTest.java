/*
 * Loads ModConfig from a config.json written into a fresh folder under target/tmp and checks how
 * dotted keys, wrong value types, broken JSON, language defaults and the Poké Ball list are
 * handled. Each value either keeps the written setting or falls back to the default given in the
 * call or built into the class.
 */
package it.braleren.crzquiz.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModConfigTest {
    static ModConfig load(String configJson) throws Exception {
        // A new temp folder per call keeps one test's config.json from leaking into another.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "tmp")), "config");
        if (configJson != null) {
            Files.writeString(dir.resolve("config.json"), configJson);
        }
        ModConfig config = new ModConfig(dir);
        config.load();
        return config;
    }

    @Test
    void dottedPathsFallBackToTheDefaultValue() throws Exception {
        // The string "true" still reads as a boolean, while "many" and null fall back to the
        // passed default. "quiz" is an object, and "quiz.interval.more" goes past a number, so
        // both fall back too.
        ModConfig config = load("{\"quiz\": {\"interval\": 5, \"show-hint\": \"true\", \"min-players\": \"many\", \"hint-time\": null}}");
        assertEquals(5, config.getInt("quiz.interval", 300));
        assertEquals(1, config.getInt("quiz.min-players", 1));
        assertEquals(15, config.getInt("quiz.hint-time", 15));
        assertEquals(7, config.getInt("quiz", 7));
        assertEquals(9, config.getInt("quiz.interval.more", 9));
        assertEquals(true, config.getBoolean("quiz.show-hint", false));
        assertEquals("en", config.getLanguage());
    }

    @Test
    void aBrokenConfigIsReplacedByTheDefaults() throws Exception {
        // Unparsable JSON gives all built-in defaults: a 300-second interval, a 3-second cooldown
        // and 12 Poké Ball entries.
        ModConfig config = load("{ not json");
        assertEquals(300, config.getInt("quiz.interval", 0));
        assertEquals(3, config.getInt("security.cooldown-seconds", 0));
        assertEquals(12, config.getPokeballs().size());
    }

    @Test
    void italianGivesItalianDefaultMessagesAndMissingKeysShow() throws Exception {
        // The language is lowercased. An unknown key yields a visible "Missing message" text.
        // colorize turns &a into §a but leaves &x as it is.
        ModConfig config = load("{\"language\": \"IT\"}");
        assertEquals("it", config.getLanguage());
        assertEquals("§8[§bCRZ§3Quiz§8] §r§aQuiz forzato!", config.getMessage("quiz-forced"));
        assertEquals("§cMissing message: nope", config.getMessageRaw("nope"));
        assertEquals("§aHi &x", ModConfig.colorize("&aHi &x"));
    }

    @Test
    void pokeballsStopAtTheFirstMalformedEntryOrFallBack() throws Exception {
        // The list stops at the bare 5, so the later ultra_ball entry is dropped. An entry without
        // max gets 1.
        List<ModConfig.PokeballEntry> balls = load("{\"rewards\": {\"pokeballs\": [{\"type\": \"great_ball\", \"weight\": 2},"
                + " 5, {\"type\": \"ultra_ball\"}]}}").getPokeballs();
        assertEquals(1, balls.size());
        assertEquals("great_ball", balls.get(0).type);
        assertEquals(2, balls.get(0).weight);
        assertEquals(1, balls.get(0).max);

        // A pokeballs value that is not a list gives the single default poke_ball entry with
        // weight 40 and max 5.
        balls = load("{\"rewards\": {\"pokeballs\": \"none\"}}").getPokeballs();
        assertEquals(1, balls.size());
        assertTrue(balls.get(0).type.equals("poke_ball") && balls.get(0).weight == 40 && balls.get(0).max == 5);
    }
}
