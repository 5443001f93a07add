package it.braleren.crzquiz.managers;

import it.braleren.crzquiz.config.ModConfig;
import it.braleren.crzquiz.models.Question;
import it.braleren.crzquiz.models.QuizSession;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Main quiz manager - handles the quiz scheduling and player interactions
 */
public class QuizManager {
    private final Logger logger;
    private final ModConfig config;
    private final QuestionManager questionManager;
    private final RewardManager rewardManager;
    private final StatsManager statsManager;

    /**
     * These fields are read from both the scheduler thread and the server thread.
     */
    private volatile MinecraftServer server;
    private volatile QuizSession currentSession;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> schedulerTask;
    private ScheduledFuture<?> sessionTask;
    private volatile boolean running;

    public QuizManager(Logger logger, ModConfig config, QuestionManager questionManager,
                       RewardManager rewardManager, StatsManager statsManager) {
        this.logger = logger;
        this.config = config;
        this.questionManager = questionManager;
        this.rewardManager = rewardManager;
        this.statsManager = statsManager;
        this.running = false;
        this.currentSession = null;
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Starts the quiz scheduler
     */
    public void start() {
        // Calling start again while running does nothing. setServer must be called before start.
        if (running || server == null) {
            return;
        }

        running = true;
        // One thread runs both the interval task and the per-second session task. It is a daemon
        // so it does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CRZquiz-Scheduler");
            t.setDaemon(true);
            return t;
        });

        // The first attempt comes after one full interval, not at start. With the default of 300,
        // the first quiz check happens at five minutes.
        int intervalSeconds = config.getInt("quiz.interval", 300);
        
        // Try to start a quiz once every interval
        schedulerTask = scheduler.scheduleAtFixedRate(() -> {
            if (server == null) {
                return;
            }

            // Must run on server thread
            server.execute(() -> {
                // A tick that finds an active quiz, too few players or no questions is skipped
                // entirely, and the next try comes one interval later.
                if (canStartQuiz()) {
                    startNewQuiz();
                }
            });
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);

        logger.info("Quiz system started! Interval: " + intervalSeconds + " seconds");
    }

    /**
     * Stops the quiz scheduler
     */
    public void stop() {
        // running is cleared first so that forceStart refuses while shutdown is in progress.
        running = false;
        
        if (schedulerTask != null) {
            schedulerTask.cancel(false);
            schedulerTask = null;
        }
        
        if (sessionTask != null) {
            sessionTask.cancel(false);
            sessionTask = null;
        }
        
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        
        // The session is marked inactive before the reference is dropped, so any caller still
        // holding it sees it as ended.
        if (currentSession != null) {
            currentSession.setActive(false);
            currentSession = null;
        }
        
        logger.info("Quiz system stopped.");
    }

    /**
     * Checks if a quiz can be started
     */
    private boolean canStartQuiz() {
        // Check if there's already an active quiz
        if (currentSession != null && currentSession.isActive()) {
            return false;
        }
        
        if (server == null) {
            return false;
        }
        
        // Check minimum player requirement
        int minPlayers = config.getInt("quiz.min-players", 1);
        if (server.method_3760().method_14571().size() < minPlayers) {
            return false;
        }
        
        // Check if questions are available
        return questionManager.hasQuestions();
    }

    /**
     * Starts a new quiz
     */
    public void startNewQuiz() {
        // Every call consumes a question from the rotation in QuestionManager.
        Question question = questionManager.getRandomQuestion();
        if (question == null) {
            logger.warn("Cannot start quiz: no questions available!");
            return;
        }

        int timeoutSeconds = config.getInt("quiz.answer-time", 30);
        // This replaces any previous session. Callers make sure the old one is inactive or gone.
        currentSession = new QuizSession(question, timeoutSeconds);

        // Format difficulty for display
        String difficultyDisplay = formatDifficulty(question.getDifficulty());

        // Play quiz start sound to all players
        playQuizStartSound();
        
        // Broadcast question
        String questionMsg = config.getMessage("quiz-start")
                .replace("{question}", question.getQuestionText())
                .replace("{difficulty}", difficultyDisplay);
        broadcastMessage(questionMsg);
        
        // Broadcast answers
        String answersMsg = config.getMessage("quiz-answers")
                .replace("{answers}", question.getFormattedAnswers());
        broadcastMessage(answersMsg);

        // Start timeout/hint task
        startSessionTask();
    }

    /**
     * Plays sound to a specific player
     */
    private void playSoundToPlayer(class_3222 player, class_3414 sound, float volume, float pitch) {
        player.method_17356(sound, class_3419.field_15248, volume, pitch);
    }

    /**
     * Plays sound when quiz starts to all players
     */
    private void playQuizStartSound() {
        if (server == null) return;
        
        for (class_3222 player : server.method_3760().method_14571()) {
            // At full volume (1.0F)
            playSoundToPlayer(player, class_3417.field_14627, 1.0F, 1.0F);
            // With higher pitch for "new question" effect
            playSoundToPlayer(player, class_3417.field_14622.comp_349(), 1.0F, 2.0F);
        }
    }
    
    /**
     * Plays sound when someone answers correctly
     */
    private void playCorrectAnswerSound(class_3222 winner) {
        if (server == null) return;
        
        // Full volume for winner
        playSoundToPlayer(winner, class_3417.field_14709, 1.0F, 1.0F);
        
        // Full volume for all other players
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!player.equals(winner)) {
                playSoundToPlayer(player, class_3417.field_19152, 1.0F, 1.0F);
            }
        }
    }
    
    /**
     * Plays sound when time runs out
     */
    private void playTimeoutSound() {
        if (server == null) return;
        
        // Full volume for all players
        for (class_3222 player : server.method_3760().method_14571()) {
            playSoundToPlayer(player, class_3417.field_15008, 1.0F, 1.0F);
        }
    }
    
    /**
     * Formats difficulty level for display using localized messages
     */
    private String formatDifficulty(String difficulty) {
        // Both the Italian and the English names are accepted. Unknown values are shown as
        // written, prefixed with the §7 formatting code.
        switch (difficulty.toLowerCase()) {
            case "facile":
            case "easy":
                return config.getMessageRaw("difficulty-easy");
            case "media":
            case "medium":
                return config.getMessageRaw("difficulty-medium");
            case "difficile":
            case "hard":
                return config.getMessageRaw("difficulty-hard");
            case "ultra":
                return config.getMessageRaw("difficulty-ultra");
            default:
                return "§7" + difficulty;
        }
    }

    /**
     * Starts the session task for timeout and hints
     */
    private void startSessionTask() {
        // After stop there is no scheduler, so the session gets no timeout or hint timer.
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }

        // The check runs once per second, so the timeout and hint fire up to about a second after
        // their exact time.
        sessionTask = scheduler.scheduleAtFixedRate(() -> {
            if (server == null) {
                return;
            }

            server.execute(() -> {
                // The task cancels itself once the session has ended by a win, a timeout or stop.
                if (currentSession == null || !currentSession.isActive()) {
                    if (sessionTask != null) {
                        sessionTask.cancel(false);
                    }
                    return;
                }

                // Check for timeout
                if (currentSession.isExpired()) {
                    handleTimeout();
                    if (sessionTask != null) {
                        sessionTask.cancel(false);
                    }
                    return;
                }

                // Check for hint
                if (config.getBoolean("quiz.show-hint", false)) {
                    int hintTime = config.getInt("quiz.hint-time", 15);
                    if (currentSession.shouldShowHint(hintTime)) {
                        // This is marked before broadcasting so the hint is sent only once per
                        // session.
                        currentSession.setHintShown(true);
                        String hint = currentSession.getQuestion().getHint();
                        String hintMsg = config.getMessage("quiz-hint").replace("{hint}", hint);
                        broadcastMessage(hintMsg);
                    }
                }
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Handles quiz timeout
     */
    private void handleTimeout() {
        if (currentSession == null) {
            return;
        }
        
        currentSession.setActive(false);
        
        // Play timeout sound
        playTimeoutSound();
        
        String timeoutMsg = config.getMessage("quiz-timeout")
                .replace("{answer}", currentSession.getQuestion().getCorrectAnswer());
        broadcastMessage(timeoutMsg);
        
        // The reference is cleared only after the message has read the correct answer from the
        // session.
        currentSession = null;
    }

    /**
     * Processes a player's answer
     */
    public void processAnswer(class_3222 player, String answer) {
        // Answers given when no quiz is active are ignored without any reply.
        if (currentSession == null || !currentSession.isActive()) {
            return;
        }

        // Check if player has already answered
        if (currentSession.hasPlayerAnswered(player.method_5667())) {
            player.method_43496(class_2561.method_43470(config.getMessage("already-answered")));
            return;
        }

        // Mark player as having answered (prevents spam even for wrong answers)
        currentSession.markPlayerAnswered(player.method_5667());

        // Check if answer is correct
        Question question = currentSession.getQuestion();
        if (question.isCorrectAnswer(answer)) {
            handleCorrectAnswer(player);
        } else {
            handleWrongAnswer(player);
        }
    }

    /**
     * Handles a correct answer
     */
    private void handleCorrectAnswer(class_3222 player) {
        // The difficulty is read before currentSession is cleared at the end of this method.
        String difficulty = currentSession.getQuestion().getDifficulty();

        // Set winner (quiz can be won only once)
        currentSession.setWinner(player.method_5667(), player.method_5477().getString());

        // Cancel timeout task
        if (sessionTask != null) {
            sessionTask.cancel(false);
            sessionTask = null;
        }

        // Play success sound
        playCorrectAnswerSound(player);

        // Broadcast winner
        String winMsg = config.getMessage("correct-answer")
                .replace("{player}", player.method_5477().getString());
        broadcastMessage(winMsg);

        // Update stats
        statsManager.addCorrectAnswer(player.method_5667(), player.method_5477().getString());

        // Give rewards
        rewardManager.giveRewards(player, difficulty, server);

        // End session
        currentSession = null;
    }

    /**
     * Handles a wrong answer
     */
    private void handleWrongAnswer(class_3222 player) {
        player.method_43496(class_2561.method_43470(config.getMessage("wrong-answer")));
        
        // Update stats
        statsManager.addWrongAnswer(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Forces start of a new quiz (admin command)
     */
    public void forceStart() {
        // This works only after start, and it bypasses the min-players check.
        if (!running || server == null) {
            return;
        }

        // Cancel any active session
        if (currentSession != null && currentSession.isActive()) {
            // The old session is deactivated so that answers to it are no longer accepted once the
            // new question starts.
            currentSession.setActive(false);
            if (sessionTask != null) {
                sessionTask.cancel(false);
                sessionTask = null;
            }
        }

        startNewQuiz();
    }

    /**
     * Broadcasts a message to all players
     */
    private void broadcastMessage(String message) {
        if (server == null) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            player.method_43496(class_2561.method_43470(message));
        }
    }

    /**
     * Checks if the quiz system is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Checks if there's an active quiz session
     */
    public boolean hasActiveQuiz() {
        return currentSession != null && currentSession.isActive();
    }

    /**
     * Gets the current quiz session
     */
    public QuizSession getCurrentSession() {
        return currentSession;
    }
}
