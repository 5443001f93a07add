/*
 * Checks Question's answer matching, where case and outer spaces are ignored, and its hint, which
 * shows the first third of the answer but never fewer than two characters, turns the rest into
 * underscores and keeps spaces.
 */
package it.braleren.crzquiz.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuestionTest {
    final Question question = new Question("Q?", "Wonder Guard", List.of("Levitate", "Sturdy", "Pressure"), "ultra");

    @Test
    void answersMatchIgnoringCaseAndOuterSpaces() {
        assertTrue(question.isCorrectAnswer("  wonder GUARD "));
        assertFalse(question.isCorrectAnswer("Levitate"));
        // Blank and null answers never match.
        assertFalse(question.isCorrectAnswer("  "));
        assertFalse(question.isCorrectAnswer(null));
        assertTrue(question.isValidAnswer(" STURDY"));
        // Any of the four options is valid, but a partial option such as "Wonder" is not.
        assertFalse(question.isValidAnswer("Wonder"));
        assertFalse(question.isValidAnswer(""));
    }

    @Test
    void hintShowsAThirdOrAtLeastTwoCharactersAndKeepsSpaces() {
        // "Wonder Guard" has 12 characters; a third is 4, so "Wond" shows and the space stays.
        assertEquals("Wond__ _____", question.getHint());
        // A third of 3 is 1, which is raised to 2. A two-character answer is therefore shown
        // whole.
        assertEquals("Me_", new Question("Q?", "Mew", List.of("A", "B", "C"), "easy").getHint());
        assertEquals("20", new Question("Q?", "20", List.of("A", "B", "C"), "easy").getHint());
    }
}
