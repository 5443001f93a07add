/*
 * Keeps per-player quiz answer counts in one JSON object keyed by player UUID string, read from
 * stats.json in the config directory when the manager is built. Every recorded answer updates that
 * object in memory and then rewrites the whole file. The read methods derive totals and accuracy,
 * fill the config's message templates, and build a ranking by correct answers.
 */
package it.braleren.crzquiz.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.braleren.crzquiz.config.ModConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Manages player statistics
 */
public class StatsManager {

    /**
     * One shared instance writes indented JSON, so stats.json stays readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Logger logger;
    private final ModConfig config;
    private final Path statsFile;
    /**
     * Each entry maps a UUID string to an object with optional "correct", "wrong", "name" and
     * "lastPlayed" fields; loadStats assigns it on every path, so it is non-null after
     * construction.
     */
    private JsonObject statsData;

    public StatsManager(Logger logger, ModConfig config, Path configDir) {
        this.logger = logger;
        this.config = config;
        this.statsFile = configDir.resolve("stats.json");
        loadStats();
    }

    /**
     * On a successful parse it keeps the parsed object and returns early; otherwise it falls
     * through to an empty object.
     */
    private void loadStats() {
        if (Files.exists(statsFile)) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(statsFile), StandardCharsets.UTF_8)) {
                // JSON that is not an object makes getAsJsonObject throw. The catch logs it and moves
                // the file aside, so the empty object below does not overwrite its data on saveStats.
                statsData = JsonParser.parseReader(reader).getAsJsonObject();
                return;
            } catch (Exception e) {
                logger.error("Error loading stats.json", e);
                try {
                    // The millisecond suffix gives each broken copy its own name; if the move
                    // fails the file stays, and the next saveStats writes over it.
                    Files.move(statsFile, statsFile.resolveSibling("stats.json.broken-" + System.currentTimeMillis()));
                } catch (IOException moveError) {
                    logger.error("Unable to move stats.json aside", moveError);
                }
            }
        }
        statsData = new JsonObject();
    }

    /**
     * Creates or truncates the file and writes the full object; an IOException is only logged, so
     * the in-memory counts stay current even when the file is not.
     */
    public void saveStats() {
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(statsFile), StandardCharsets.UTF_8)) {
            GSON.toJson(statsData, writer);
        } catch (IOException e) {
            logger.error("Unable to save stats.json", e);
        }
    }

    /**
     * A missing count starts at 0, the stored name is refreshed so rankings show the latest one,
     * lastPlayed is epoch milliseconds, and each call saves immediately.
     */
    public void addCorrectAnswer(UUID playerId, String playerName) {
        JsonObject player = getOrCreatePlayer(playerId);
        int correct = player.has("correct") ? player.get("correct").getAsInt() : 0;
        player.addProperty("correct", correct + 1);
        player.addProperty("name", playerName);
        player.addProperty("lastPlayed", System.currentTimeMillis());
        saveStats();
    }

    public void addWrongAnswer(UUID playerId, String playerName) {
        JsonObject player = getOrCreatePlayer(playerId);
        int wrong = player.has("wrong") ? player.get("wrong").getAsInt() : 0;
        player.addProperty("wrong", wrong + 1);
        player.addProperty("name", playerName);
        player.addProperty("lastPlayed", System.currentTimeMillis());
        saveStats();
    }

    /**
     * Returns 0 for an unknown player or a missing field and never creates an entry.
     */
    public int getCorrectAnswers(UUID playerId) {
        JsonObject player = getPlayerData(playerId);
        return player != null && player.has("correct") ? player.get("correct").getAsInt() : 0;
    }

    public int getWrongAnswers(UUID playerId) {
        JsonObject player = getPlayerData(playerId);
        return player != null && player.has("wrong") ? player.get("wrong").getAsInt() : 0;
    }

    public int getTotalQuizzes(UUID playerId) {
        return getCorrectAnswers(playerId) + getWrongAnswers(playerId);
    }

    /**
     * Percentage from 0 to 100: 3 correct and 1 wrong gives 3 / 4 * 100 = 75.0; the zero guard
     * keeps 0 / 0 from producing NaN.
     */
    public double getAccuracy(UUID playerId) {
        int total = getTotalQuizzes(playerId);
        if (total == 0) return 0.0;
        return ((double) getCorrectAnswers(playerId) / total) * 100;
    }

    /**
     * Five lines in fixed order; accuracy is formatted to one decimal with the default locale, so
     * 75.0 becomes "75.0" or "75,0".
     */
    public String[] getFormattedStats(UUID playerId) {
        int correct = getCorrectAnswers(playerId);
        int wrong = getWrongAnswers(playerId);
        int total = getTotalQuizzes(playerId);
        double accuracy = getAccuracy(playerId);

        return new String[]{
                config.getMessageRaw("stats-header"),
                config.getMessageRaw("stats-correct").replace("{correct}", String.valueOf(correct)),
                config.getMessageRaw("stats-wrong").replace("{wrong}", String.valueOf(wrong)),
                config.getMessageRaw("stats-total").replace("{total}", String.valueOf(total)),
                config.getMessageRaw("stats-accuracy").replace("{accuracy}", String.format("%.1f", accuracy))
        };
    }

    public List<TopPlayer> getTopPlayers(int limit) {
        List<TopPlayer> topList = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : statsData.entrySet()) {
            try {
                // A key that is not a UUID makes fromString throw IllegalArgumentException, which
                // the catch below turns into skipping that entry.
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject data = entry.getValue().getAsJsonObject();
                String name = data.has("name") ? data.get("name").getAsString() : config.getMessageRaw("unknown-player");
                int correct = data.has("correct") ? data.get("correct").getAsInt() : 0;
                int wrong = data.has("wrong") ? data.get("wrong").getAsInt() : 0;

                // Players with no recorded answers are left out of the ranking.
                if (correct > 0 || wrong > 0) {
                    topList.add(new TopPlayer(uuid, name, correct, wrong));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Descending by correct count only; List.sort is stable, so ties keep the order of the
        // JSON keys.
        topList.sort((a, b) -> Integer.compare(b.correct, a.correct));
        // subList returns a view backed by topList, not a separate copy.
        return topList.size() > limit ? topList.subList(0, limit) : topList;
    }

    /**
     * The empty object is added to statsData before it is returned, so the caller's changes land
     * in the stored tree that saveStats writes.
     */
    private JsonObject getOrCreatePlayer(UUID playerId) {
        String key = playerId.toString();
        if (!statsData.has(key)) {
            statsData.add(key, new JsonObject());
        }
        return statsData.getAsJsonObject(key);
    }

    private JsonObject getPlayerData(UUID playerId) {
        String key = playerId.toString();
        return statsData.has(key) ? statsData.getAsJsonObject(key) : null;
    }

    /**
     * A value snapshot taken when the ranking is built; later answers do not change it.
     */
    public static class TopPlayer {
        public final UUID uuid;
        public final String name;
        public final int correct;
        public final int wrong;

        public TopPlayer(UUID uuid, String name, int correct, int wrong) {
            this.uuid = uuid;
            this.name = name;
            this.correct = correct;
            this.wrong = wrong;
        }

        public int getTotal() {
            return correct + wrong;
        }

        /**
         * Same percentage formula as StatsManager.getAccuracy, applied to the snapshot's counts.
         */
        public double getAccuracy() {
            int total = getTotal();
            if (total == 0) return 0.0;
            return ((double) correct / total) * 100;
        }
    }
}
