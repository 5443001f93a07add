/*
 * Wires the quiz mod into Fabric. onInitialize loads the config from a crzquiz folder under the
 * loader's config directory, builds the managers, and registers command, chat and lifecycle hooks.
 * The server reference only arrives with SERVER_STARTED, which is when the quiz manager receives
 * it and auto-start runs. SERVER_STOPPING stops the quiz and saves stats. Chat messages pass
 * through handleChatMessage, which withholds those that count as answers and hands them to
 * QuizManager as server tasks. The static instance is how command handlers reach the config and
 * managers.
 */
package it.braleren.crzquiz;

import it.braleren.crzquiz.commands.QuizCommand;
import it.braleren.crzquiz.config.ModConfig;
import it.braleren.crzquiz.managers.QuestionManager;
import it.braleren.crzquiz.managers.QuizManager;
import it.braleren.crzquiz.managers.RewardManager;
import it.braleren.crzquiz.managers.StatsManager;
import it.braleren.crzquiz.models.QuizSession;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRZquiz - Quiz mod for Minecraft Cobblemon
 * Fabric Version for Cobblemon 1.7.x
 */
public class CRZquizMod implements ModInitializer {
    public static final String MOD_ID = "crzquiz";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Set as the first step of onInitialize, so getInstance returns null before initialization.
     */
    private static CRZquizMod instance;
    private ModConfig config;
    private QuestionManager questionManager;
    private QuizManager quizManager;
    private RewardManager rewardManager;
    private StatsManager statsManager;
    /**
     * Null until SERVER_STARTED fires, and handleChatMessage checks it before scheduling work;
     * volatile makes the assigned reference visible to whichever thread later reads it.
     */
    private volatile MinecraftServer server;

    @Override
    public void onInitialize() {
        instance = this;

        // Initialize directories
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);

        // Initialize configs
        this.config = new ModConfig(configDir);
        // The config has to be loaded before the managers are built, because QuestionManager is
        // handed the configured language here.
        this.config.load();

        // Initialize managers
        this.questionManager = new QuestionManager(LOGGER, configDir, config.getLanguage());
        this.statsManager = new StatsManager(LOGGER, config, configDir);
        this.rewardManager = new RewardManager(LOGGER, config);
        // Built last because it takes the question, reward and stats managers created just above.
        this.quizManager = new QuizManager(
                LOGGER,
                config,
                questionManager,
                rewardManager,
                statsManager
        );

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            QuizCommand.register(dispatcher);
        });

        // Register chat events
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // Trimmed before the answer check, so leading or trailing spaces do not stop a match.
            String content = message.method_46291().getString().trim();
            // Under ALLOW_CHAT_MESSAGE, returning false stops the message from being broadcast,
            // and returning true lets it through.
            return handleChatMessage(sender, content);
        });

        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            this.server = server;
            quizManager.setServer(server);

            // Auto-start quiz if configured
            if (config.getBoolean("quiz.auto-start", true)) {
                // Auto-start is on unless the config sets quiz.auto-start to false; start is
                // queued as a server task rather than run inside the callback.
                server.execute(() -> {
                    quizManager.start();
                    LOGGER.info("Quiz system auto-started!");
                });
            }

            LOGGER.info("╔════════════════════════════════════╗");
            LOGGER.info("║  CRZquiz Fabric Mod loaded!          ║");
            LOGGER.info("║  Compatible: Fabric + Cobblemon 1.7  ║");
            // The padding keeps the right border of the box aligned for short values; a longer
            // language name pushes it out.
            LOGGER.info("║  Language: " + String.format("%-25s", config.getLanguage()) + "║");
            LOGGER.info("║  Questions loaded: " + String.format("%-15s", questionManager.getQuestionCount()) + " ║");
            LOGGER.info("╚════════════════════════════════════╝");
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (quizManager != null) {
                quizManager.stop();
            }
            if (statsManager != null) {
                statsManager.saveStats();
            }
            LOGGER.info("CRZquiz disabled.");
        });

        LOGGER.info("CRZquiz Fabric Mod initialized!");
    }

    /**
     * Returns true to let the message through and false to withhold it; only text the current
     * question accepts as an answer is withheld.
     */
    private boolean handleChatMessage(class_3222 player, String message) {
        if (!quizManager.hasActiveQuiz()) {
            return true; // Allow chat to continue
        }

        QuizSession session = quizManager.getCurrentSession();
        if (session == null || !session.isActive()) {
            return true; // No active session - allow chat
        }

        // The question decides whether the text counts as an answer; text it rejects is treated as
        // ordinary chat.
        boolean isValidAnswer = session.getQuestion().isValidAnswer(message);

        if (!isValidAnswer) {
            return true; // Not an answer, allow chat normally
        }

        // Process answer on main thread
        if (server != null) {
            // The answer is handled later as a server task, not inside the chat callback.
            server.execute(() -> {
                quizManager.processAnswer(player, message);
            });
        }

        // The message is withheld even when server is still null, in which case no answer is
        // processed.
        return false; // Cancel the message if it's an answer
    }

    /**
     * Reloads all configurations and questions.
     */
    public void reloadAllConfigs() {
        // The config is reloaded first so that setLanguage and loadQuestions see the new language;
        // the stats and reward managers and any running quiz are left untouched.
        config.load();
        questionManager.setLanguage(config.getLanguage());
        questionManager.loadQuestions();
        LOGGER.info("Configurations reloaded!");
    }

    // ==================== GETTERS ====================

    public static CRZquizMod getInstance() {
        return instance;
    }

    public ModConfig getConfig() {
        return config;
    }

    public QuestionManager getQuestionManager() {
        return questionManager;
    }

    public QuizManager getQuizManager() {
        return quizManager;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
