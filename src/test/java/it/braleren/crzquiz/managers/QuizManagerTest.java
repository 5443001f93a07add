/*
 * Wires a QuizManager to real ModConfig, QuestionManager, RewardManager and StatsManager objects
 * over a one-question folder. It checks that a quiz can be forced only when the system runs with a
 * server set, and that a session takes no answers once it is won. The stats field is filled by
 * quiz so tests can inspect it.
 */
package it.braleren.crzquiz.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.braleren.crzquiz.config.ModConfig;
import it.braleren.crzquiz.models.QuizSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QuizManagerTest {
    final Logger logger = LoggerFactory.getLogger("test");
    StatsManager stats;

    QuizManager quiz() throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "tmp")), "quiz");
        Files.writeString(dir.resolve("questions_en.txt"), "Q?|Right|Wrong1|Wrong2|Wrong3\n");
        ModConfig config = new ModConfig(dir);
        config.load();
        stats = new StatsManager(logger, config, dir);
        // The manager shares the config, and the StatsManager kept in stats, with the other
        // managers.
        return new QuizManager(logger, config, new QuestionManager(logger, dir, "en"), new RewardManager(logger, config), stats);
    }

    @Test
    void forceNeedsAStartedSystemAndEndsTheSessionBefore() throws Exception {
        QuizManager quiz = quiz();
        // start before setServer leaves the system not running.
        quiz.start();
        assertFalse(quiz.isRunning());
        quiz.setServer(new MinecraftServer(Set.of()));
        // With a server set but the system not started, forcing creates no session.
        quiz.forceStart();
        assertNull(quiz.getCurrentSession());

        quiz.start();
        quiz.forceStart();
        QuizSession first = quiz.getCurrentSession();
        // Forcing while a session is active ends that session before a new one opens.
        quiz.forceStart();
        assertFalse(first.isActive());
        assertTrue(quiz.hasActiveQuiz());
        quiz.stop();
        assertFalse(quiz.hasActiveQuiz());
    }

    @Test
    void answersAfterTheWinAreIgnored() throws Exception {
        QuizManager quiz = quiz();
        quiz.setServer(new MinecraftServer(Set.of()));
        quiz.start();
        quiz.forceStart();
        class_3222 bob = new class_3222("Bob");
        // Alex wins with "right" in lowercase, which ends the session. Bob's answer that follows
        // is ignored, and nothing is recorded for him.
        quiz.processAnswer(new class_3222("Alex"), "right");
        quiz.processAnswer(bob, "Wrong1");
        assertFalse(quiz.hasActiveQuiz());
        assertEquals(0, stats.getTotalQuizzes(bob.method_5667()));
        quiz.stop();
    }
}
