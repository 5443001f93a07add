/*
 * Checks a QuizSession's expiry, its one-time hint flag and that setting a winner ends it.
 */
package it.braleren.crzquiz.models;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuizSessionTest {
    final Question question = new Question("Q?", "Right", List.of("A", "B", "C"), "easy");

    @Test
    void sessionTimesOutShowsTheHintOnceAndEndsWithAWinner() {
        QuizSession session = new QuizSession(question, 30);
        assertFalse(session.isExpired());
        // A session of 0 seconds is expired as soon as it is made.
        assertTrue(new QuizSession(question, 0).isExpired());

        assertFalse(session.shouldShowHint(5));
        // A hint time of 5 is not yet due at the start of a 30-second session, but 0 is; once
        // setHintShown(true) is called, it is no longer due.
        assertTrue(session.shouldShowHint(0));
        session.setHintShown(true);
        assertFalse(session.shouldShowHint(0));

        // A winner with a null player still ends the session.
        session.setWinner(null, "Alex");
        assertFalse(session.isActive());
    }
}
