/*
 * Reads two JSON files, config.json and messages.json, from a directory given at construction, and
 * writes built-in defaults to each file when it is absent or cannot be parsed as a JSON object.
 * load must run first: it fills config, then reads the language from it to pick the default
 * message set, then fills messages. Settings are read through dotted paths such as
 * "quiz.interval", with a caller-supplied default for anything missing or mistyped. Messages get
 * an optional prefix and have "&" codes turned into "§" codes, and the reward list is rebuilt from
 * a JSON array with per-field defaults.
 */
package it.braleren.crzquiz.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

/**
 * Loads and manages, inside the given config directory:
 * - config.json (settings, timings, rewards)
 * - messages.json (all text messages, defaults chosen by the configured language)
 */
public class ModConfig {

    /**
     * Pretty printing makes the files written here indented, so they are easier to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Parsed config.json. It stays null until load runs, and the getters then return their
     * defaults because resolve stops on a null root.
     */
    private JsonObject config;
    /**
     * Parsed messages.json. It is read directly by getMessage and getMessageRaw, so those need
     * load to have run.
     */
    private JsonObject messages;

    private final Path configDir;

    public ModConfig(Path configDir) {
        this.configDir = configDir;
    }

    public void load() {
        try {
            // The directory must exist before the files in it can be created. A failure is only
            // printed, so the writes below may also fail while the defaults are still returned in
            // memory.
            Files.createDirectories(configDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Load config.json
        config = loadOrCreateJson(configDir.resolve("config.json"), getDefaultConfig());

        // Determine language and load messages
        String language = getLanguage();
        // The language is read only after config is set, since getLanguage reads it. It only
        // matters when messages.json is missing or broken; an existing file is kept whatever the
        // language says.
        messages = loadOrCreateJson(configDir.resolve("messages.json"), getDefaultMessages(language));
    }

    public String getLanguage() {
        // Before load there is no config, so English is assumed.
        if (config == null) return "en";
        // Lower-casing lets "IT" or "It" match the exact "it" test in getDefaultMessages.
        return getString("language", "en").toLowerCase();
    }

    /**
     * Returns the file's parsed object when that works; otherwise it writes the given defaults to
     * the path and returns that same defaults object.
     */
    private JsonObject loadOrCreateJson(Path path, JsonObject defaults) {
        if (Files.exists(path)) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
                // An empty file or a top level that is not an object makes getAsJsonObject throw,
                // which is caught like a syntax error.
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                // After a failed read, control falls through to the write below, so the file is
                // replaced on disk by the defaults.
                e.printStackTrace();
                // Fallback to defaults if broken
            }
        }
        // Create with defaults
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8)) {
            // Files.newOutputStream with no options truncates an existing file before writing.
            GSON.toJson(defaults, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returned even when the write failed, so callers always get a usable object.
        return defaults;
    }

    public void saveConfig() {
        // Writes the in-memory config over config.json, so edits made to the object since load are
        // saved and manual file edits made in the meantime are lost.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(configDir.resolve("config.json")), StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // === CONFIG ACCESS ===

    public int getInt(String path, int def) {
        // Any exception, for example getAsInt on a text value like "abc", yields def. With the
        // default config, getInt("quiz.interval", 0) returns 300.
        try {
            JsonElement el = resolve(config, path);
            // Objects, arrays and JSON null are not primitives, so they also give def.
            return el != null && el.isJsonPrimitive() ? el.getAsInt() : def;
        } catch (Exception e) {
            return def;
        }
    }

    public boolean getBoolean(String path, boolean def) {
        try {
            JsonElement el = resolve(config, path);
            // Gson reads a non-boolean primitive through its text form, so only the text true, in
            // any case, gives true; a number 1 gives false.
            return el != null && el.isJsonPrimitive() ? el.getAsBoolean() : def;
        } catch (Exception e) {
            return def;
        }
    }

    public String getString(String path, String def) {
        try {
            JsonElement el = resolve(config, path);
            // Numbers come back as their text, so "quiz.hint-time" gives "15".
            return el != null && el.isJsonPrimitive() ? el.getAsString() : def;
        } catch (Exception e) {
            return def;
        }
    }

    // === MESSAGES ===

    public String getMessage(String key) {
        // The fallback prefix already uses "§" codes. Prefix and message are joined before
        // colorize, so "&" codes in both are converted.
        String prefix = messages.has("prefix") ? messages.get("prefix").getAsString() : "§8[§bCRZ§3Quiz§8] §r";
        // A missing key shows a visible placeholder text instead of throwing. A present value that
        // is not a primitive still throws from getAsString, since nothing here catches it.
        String msg = messages.has(key) ? messages.get(key).getAsString() : "§cMissing message: " + key;
        return colorize(prefix + msg);
    }

    /**
     * Same lookup as getMessage but without the prefix.
     */
    public String getMessageRaw(String key) {
        String msg = messages.has(key) ? messages.get(key).getAsString() : "§cMissing message: " + key;
        return colorize(msg);
    }

    // === POKEBALL REWARDS ===

    public static class PokeballEntry {
        /**
         * Values are stored as read from config.json. Nothing checks that weight is positive or
         * that min is not above max.
         */
        public final String type;
        public final int weight;
        public final int min;
        public final int max;

        public PokeballEntry(String type, int weight, int min, int max) {
            this.type = type;
            this.weight = weight;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Always returns at least one entry. Each missing field in an item falls back to poke_ball,
     * 10, 1 or 1.
     */
    public List<PokeballEntry> getPokeballs() {
        List<PokeballEntry> list = new ArrayList<>();
        try {
            JsonElement el = resolve(config, "rewards.pokeballs");
            if (el != null && el.isJsonArray()) {
                for (JsonElement item : el.getAsJsonArray()) {
                    // An item that is not an object throws here. The catch keeps the entries
                    // already added and skips the rest of the array.
                    JsonObject obj = item.getAsJsonObject();
                    String type = obj.has("type") ? obj.get("type").getAsString() : "poke_ball";
                    int weight = obj.has("weight") ? obj.get("weight").getAsInt() : 10;
                    int min = obj.has("min") ? obj.get("min").getAsInt() : 1;
                    int max = obj.has("max") ? obj.get("max").getAsInt() : 1;
                    list.add(new PokeballEntry(type, weight, min, max));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the array is absent, empty, or fails on its first item; the single fallback
        // matches the first default entry.
        if (list.isEmpty()) {
            // Fallback default pokeballs
            list.add(new PokeballEntry("poke_ball", 40, 3, 5));
        }
        return list;
    }

    // === HELPERS ===

    private JsonElement resolve(JsonObject root, String path) {
        // The dot is escaped because split takes a regex; "rewards.pokeballs" becomes ["rewards",
        // "pokeballs"]. A key that itself contains a dot cannot be reached this way.
        String[] parts = path.split("\\.");
        JsonElement current = root;
        for (String part : parts) {
            // Stops with null when a segment is missing or when an intermediate value is not an
            // object, for example a path that goes through an array.
            if (current == null || !current.isJsonObject()) return null;
            current = current.getAsJsonObject().get(part);
        }
        // Can be JsonNull when the final key exists with a null value; the getters treat it as not
        // a primitive.
        return current;
    }

    /**
     * Converts "&" color codes to "§" format codes.
     */
    public static String colorize(String text) {
        // Null gives an empty string rather than an exception.
        if (text == null) return "";
        // Only "&" followed by 0–9, a–f, k–o or r, in either case, is replaced. "&aHi &zX" becomes
        // "§aHi &zX", so "&z" and a lone "&" are left unchanged.
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    // === DEFAULT CONFIG ===

    private JsonObject getDefaultConfig() {
        // Builds a new tree on each call, so the object returned by load is never shared with a
        // later call.
        JsonObject root = new JsonObject();
        root.addProperty("language", "en");

        // Quiz settings
        JsonObject quiz = new JsonObject();
        quiz.addProperty("interval", 300);
        quiz.addProperty("answer-time", 30);
        quiz.addProperty("auto-start", true);
        quiz.addProperty("min-players", 1);
        quiz.addProperty("show-hint", false);
        quiz.addProperty("hint-time", 15);
        root.add("quiz", quiz);

        // Rewards
        JsonObject rewards = new JsonObject();
        // Stored with the same dotted layout the getters use, for example
        // getInt("rewards.ancient-coin-max", 0) gives 64.
        rewards.addProperty("rare-candy-chance", 10);
        rewards.addProperty("rare-candy-amount", 1);
        rewards.addProperty("ancient-coin-chance", 10);
        rewards.addProperty("ancient-coin-min", 1);
        rewards.addProperty("ancient-coin-max", 64);

        // Pokeballs
        JsonArray pokeballs = new JsonArray();
        // Array order is kept in the written file and in the list that getPokeballs returns.
        addPokeball(pokeballs, "poke_ball", 40, 3, 5);
        addPokeball(pokeballs, "great_ball", 30, 2, 4);
        addPokeball(pokeballs, "ultra_ball", 20, 1, 3);
        addPokeball(pokeballs, "premier_ball", 15, 1, 2);
        addPokeball(pokeballs, "luxury_ball", 10, 1, 2);
        addPokeball(pokeballs, "nest_ball", 10, 1, 2);
        addPokeball(pokeballs, "repeat_ball", 10, 1, 2);
        addPokeball(pokeballs, "timer_ball", 10, 1, 2);
        addPokeball(pokeballs, "quick_ball", 8, 1, 2);
        addPokeball(pokeballs, "dusk_ball", 8, 1, 2);
        addPokeball(pokeballs, "dive_ball", 5, 1, 1);
        addPokeball(pokeballs, "safari_ball", 3, 1, 1);
        rewards.add("pokeballs", pokeballs);

        root.add("rewards", rewards);

        // Security
        JsonObject security = new JsonObject();
        // Grouped under "security", so it is read as "security.cooldown-seconds".
        security.addProperty("cooldown-seconds", 3);
        security.addProperty("use-transaction-id", true);
        root.add("security", security);

        return root;
    }

    /**
     * Uses the same four key names that getPokeballs reads back.
     */
    private void addPokeball(JsonArray array, String type, int weight, int min, int max) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        obj.addProperty("weight", weight);
        obj.addProperty("min", min);
        obj.addProperty("max", max);
        array.add(obj);
    }

    // === DEFAULT MESSAGES ===

    private JsonObject getDefaultMessages(String language) {
        // Only the exact text "it" selects Italian; any other value, including an unknown
        // language, gets English.
        if ("it".equals(language)) {
            return getDefaultMessagesIT();
        }
        return getDefaultMessagesEN();
    }

    private JsonObject getDefaultMessagesEN() {
        // Placeholders in braces, such as {player}, are stored as plain text; getMessage and
        // getMessageRaw do not replace them.
        JsonObject m = new JsonObject();
        // Stored with "&" codes, which colorize turns into the "§" form used by the fallback
        // prefix.
        m.addProperty("prefix", "&8[&bCRZ&3Quiz&8] &r");

        // Quiz messages
        m.addProperty("quiz-start", "&6&l⚡ QUIZ {difficulty} &f{question}");
        m.addProperty("quiz-answers", "&7Possible answers: &a{answers}");
        m.addProperty("quiz-hint", "&e💡 Hint: &f{hint}");
        m.addProperty("quiz-timeout", "&c⏱ Time's up! &7The correct answer was: &e{answer}");
        m.addProperty("correct-answer", "&a✓ Correct! &f{player} &7answered first!");
        m.addProperty("wrong-answer", "&c✗ Wrong! Try again.");
        m.addProperty("reward-received", "&a🎁 You received: &f{rewards}");
        m.addProperty("already-answered", "&cYou already answered this quiz!");
        m.addProperty("no-active-quiz", "&cNo active quiz at the moment.");
        m.addProperty("quiz-stopped", "&cQuiz system has been stopped.");
        m.addProperty("quiz-started", "&aQuiz system has been started!");
        m.addProperty("config-reloaded", "&aConfiguration reloaded successfully!");

        // Stats
        m.addProperty("stats-header", "&8&m-----------&r &b📊 Your Quiz Statistics &8&m-----------");
        m.addProperty("stats-correct", "&7Correct answers: &a{correct}");
        m.addProperty("stats-wrong", "&7Wrong answers: &c{wrong}");
        m.addProperty("stats-total", "&7Total quizzes: &e{total}");
        m.addProperty("stats-accuracy", "&7Accuracy: &6{accuracy}%");

        // Admin commands
        m.addProperty("quiz-already-active", "&cQuiz system is already active!");
        m.addProperty("quiz-not-active", "&cQuiz system is not active!");
        m.addProperty("start-first", "&cStart the system first with &e/crzquiz start");
        m.addProperty("quiz-forced", "&aQuiz forced!");
        // Ends with a space, so text added after it stays separated.
        m.addProperty("reload-error", "&cError during reload: ");
        m.addProperty("players-only", "&cThis command is for players only.");
        m.addProperty("player-error", "&cError: unable to get player.");

        // Top
        m.addProperty("top-header", "&8&m-----------&r &6🏆 Quiz Leaderboard &8&m-----------");
        m.addProperty("top-empty", "&7No players on the leaderboard yet!");
        m.addProperty("top-entry", "{medal} &f{name} &7- &a{correct} correct &7(&e{accuracy}&7)");

        // Help
        m.addProperty("help-header", "&8&m----------&r &b⚡ CRZquiz &8&m----------");
        m.addProperty("help-start", "&e/crzquiz start &7- Start the quiz system");
        m.addProperty("help-stop", "&e/crzquiz stop &7- Stop the quiz system");
        m.addProperty("help-force", "&e/crzquiz force &7- Force a quiz now");
        m.addProperty("help-reload", "&e/crzquiz reload &7- Reload config");
        m.addProperty("help-stats", "&e/crzquiz stats &7- Your statistics");
        m.addProperty("help-top", "&e/crzquiz top &7- Top leaderboard");
        m.addProperty("help-answer", "&7Answer quizzes by typing in chat!");

        // Difficulty
        m.addProperty("difficulty-easy", "&a&lEASY");
        m.addProperty("difficulty-medium", "&e&lMEDIUM");
        m.addProperty("difficulty-hard", "&c&lHARD");
        m.addProperty("difficulty-ultra", "&d&lULTRA");

        // Reward names
        m.addProperty("reward-rare-candy", "Rare Candy");
        m.addProperty("reward-ancient-coins", "Ancient Coins");

        // Misc
        m.addProperty("unknown-player", "Unknown");

        return m;
    }

    private JsonObject getDefaultMessagesIT() {
        // Defines the same keys as the English set, so choosing a language changes only the text
        // and never leaves a key missing.
        JsonObject m = new JsonObject();
        m.addProperty("prefix", "&8[&bCRZ&3Quiz&8] &r");

        // Quiz messages
        m.addProperty("quiz-start", "&6&l⚡ QUIZ {difficulty} &f{question}");
        m.addProperty("quiz-answers", "&7Risposte possibili: &a{answers}");
        m.addProperty("quiz-hint", "&e💡 Indizio: &f{hint}");
        m.addProperty("quiz-timeout", "&c⏱ Tempo scaduto! &7La risposta corretta era: &e{answer}");
        m.addProperty("correct-answer", "&a✓ Corretto! &f{player} &7ha risposto per primo!");
        m.addProperty("wrong-answer", "&c✗ Sbagliato! Riprova.");
        m.addProperty("reward-received", "&a🎁 Hai ricevuto: &f{rewards}");
        m.addProperty("already-answered", "&cHai già risposto a questo quiz!");
        m.addProperty("no-active-quiz", "&cNessun quiz attivo al momento.");
        m.addProperty("quiz-stopped", "&cIl sistema quiz è stato fermato.");
        m.addProperty("quiz-started", "&aIl sistema quiz è stato avviato!");
        m.addProperty("config-reloaded", "&aConfigurazione ricaricata con successo!");

        // Stats
        m.addProperty("stats-header", "&8&m-----------&r &b📊 Tue Statistiche Quiz &8&m-----------");
        m.addProperty("stats-correct", "&7Risposte corrette: &a{correct}");
        m.addProperty("stats-wrong", "&7Risposte sbagliate: &c{wrong}");
        m.addProperty("stats-total", "&7Quiz totali: &e{total}");
        m.addProperty("stats-accuracy", "&7Precisione: &6{accuracy}%");

        // Admin commands
        m.addProperty("quiz-already-active", "&cIl sistema quiz è già attivo!");
        m.addProperty("quiz-not-active", "&cIl sistema quiz non è attivo!");
        m.addProperty("start-first", "&cAvvia prima il sistema con &e/crzquiz start");
        m.addProperty("quiz-forced", "&aQuiz forzato!");
        m.addProperty("reload-error", "&cErrore durante il reload: ");
        m.addProperty("players-only", "&cQuesto comando è solo per giocatori.");
        m.addProperty("player-error", "&cErrore: impossibile ottenere il giocatore.");

        // Top
        m.addProperty("top-header", "&8&m-----------&r &6🏆 Classifica Quiz &8&m-----------");
        m.addProperty("top-empty", "&7Nessun giocatore in classifica ancora!");
        m.addProperty("top-entry", "{medal} &f{name} &7- &a{correct} corrette &7(&e{accuracy}&7)");

        // Help
        m.addProperty("help-header", "&8&m----------&r &b⚡ CRZquiz &8&m----------");
        m.addProperty("help-start", "&e/crzquiz start &7- Avvia il sistema quiz");
        m.addProperty("help-stop", "&e/crzquiz stop &7- Ferma il sistema quiz");
        m.addProperty("help-force", "&e/crzquiz force &7- Forza un quiz ora");
        m.addProperty("help-reload", "&e/crzquiz reload &7- Ricarica config");
        m.addProperty("help-stats", "&e/crzquiz stats &7- Le tue statistiche");
        m.addProperty("help-top", "&e/crzquiz top &7- Classifica migliori");
        m.addProperty("help-answer", "&7Rispondi ai quiz scrivendo in chat!");

        // Difficulty
        m.addProperty("difficulty-easy", "&a&lFACILE");
        m.addProperty("difficulty-medium", "&e&lMEDIA");
        m.addProperty("difficulty-hard", "&c&lDIFFICILE");
        m.addProperty("difficulty-ultra", "&d&lULTRA");

        // Reward names
        m.addProperty("reward-rare-candy", "Caramella Rara");
        m.addProperty("reward-ancient-coins", "Dobloni Antichi");

        // Misc
        m.addProperty("unknown-player", "Sconosciuto");

        return m;
    }
}
