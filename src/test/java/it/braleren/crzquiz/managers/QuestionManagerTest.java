/*
 * Builds a QuestionManager over question files written into fresh folders under target/tmp and
 * checks line parsing, language fallback with reload, and the order in which questions are handed
 * out. Loading happens in the constructor and again on loadQuestions after setLanguage.
 */
package it.braleren.crzquiz.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.braleren.crzquiz.models.Question;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class QuestionManagerTest {
    static Path newDir() throws Exception {
        return Files.createTempDirectory(Files.createDirectories(Path.of("target", "tmp")), "questions");
    }

    static QuestionManager manager(Path dir, String language) {
        return new QuestionManager(LoggerFactory.getLogger("test"), dir, language);
    }

    @Test
    void linesAreParsedAndBadOnesSkipped() throws Exception {
        Path dir = newDir();
        // Comment and blank lines are skipped. The dash-and-quote form and the plain form both
        // parse. A line with only four fields and a lone quote are dropped, which leaves 2
        // questions.
        Files.writeString(dir.resolve("questions_en.txt"), "# comment\n\n"
                + "- \"Quoted?|Right| B |C|D|HARD\"\n"
                + "Plain?|Right|B|C|D\n"
                + "Short?|Right|B|C\n"
                + "\"\n");
        QuestionManager manager = manager(dir, "en");
        assertEquals(2, manager.getQuestionCount());
        Question first = manager.getRandomQuestion();
        Question second = manager.getRandomQuestion();
        // The draw order is not fixed, so the two questions are told apart by their text.
        Question quoted = first.getQuestionText().equals("Quoted?") ? first : second;
        Question plain = quoted == first ? second : first;
        assertEquals("Plain?", plain.getQuestionText());
        assertEquals("hard", quoted.getDifficulty());
        // HARD is lowercased, and a line without a difficulty gets medium.
        assertEquals("medium", plain.getDifficulty());
        // The padded " B " is trimmed.
        assertTrue(quoted.getWrongAnswers().contains("B"));
    }

    @Test
    void anotherLanguageFallsBackToQuestionsTxtAndReloadReadsTheNewLanguage() throws Exception {
        Path dir = newDir();
        // No questions_xx.txt exists and none is created. The manager falls back to questions.txt,
        // which it fills with the 15 defaults.
        QuestionManager manager = manager(dir, "xx");
        assertFalse(Files.exists(dir.resolve("questions_xx.txt")));
        assertEquals(15, manager.getQuestionCount());

        Files.writeString(dir.resolve("questions_de.txt"), "Frage?|Ja|Nein|Vielleicht|Nie|easy\n");
        manager.setLanguage("de");
        manager.loadQuestions();
        assertEquals("Frage?", manager.getRandomQuestion().getQuestionText());

        // With questions.txt gone, the unknown language has nothing to fall back to, so there are
        // no questions and the draw gives null.
        Files.delete(dir.resolve("questions.txt"));
        manager.setLanguage("xx");
        manager.loadQuestions();
        assertFalse(manager.hasQuestions());
        assertNull(manager.getRandomQuestion());
    }

    @Test
    void noQuestionRepeatsUntilAllWereAskedAndTheLastTwentyWaitLonger() throws Exception {
        Path dir = newDir();
        StringBuilder lines = new StringBuilder();
        // 21 questions, one more than the 20 most recent that are held back.
        for (int i = 1; i <= 21; i++) {
            lines.append("Q").append(i).append("?|1|2|3|4\n");
        }
        Files.writeString(dir.resolve("questions_en.txt"), lines);
        QuestionManager manager = manager(dir, "en");
        List<Question> asked = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            asked.add(manager.getRandomQuestion());
        }
        assertEquals(21, new HashSet<>(asked).size());
        // After 21 draws the last 20 asked are questions 2 to 21, so only the first may come next.
        assertEquals(asked.get(0), manager.getRandomQuestion());
    }
}
