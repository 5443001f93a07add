/*
 * Holds one question with its correct and wrong answers, fixes a random order of all options at
 * construction, and checks typed answers against them ignoring case and surrounding spaces. It
 * also builds a partly masked hint and a colour-coded option line.
 */
package it.braleren.crzquiz.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a quiz question with correct and wrong answers
 */
public class Question {
    private final String questionText;
    private final String correctAnswer;
    private final List<String> wrongAnswers;
    private final String difficulty;
    private final List<String> shuffledAnswers;

    public Question(String questionText, String correctAnswer, List<String> wrongAnswers, String difficulty) {
        this.questionText = questionText;
        this.correctAnswer = correctAnswer;
        // Copying the list keeps later changes to the caller's list out of this question.
        this.wrongAnswers = new ArrayList<>(wrongAnswers);
        this.difficulty = difficulty;

        // Create shuffled list of all answers
        this.shuffledAnswers = new ArrayList<>();
        shuffledAnswers.add(correctAnswer);
        shuffledAnswers.addAll(wrongAnswers);
        // Shuffled once, so every display of this question shows the same order.
        Collections.shuffle(shuffledAnswers);
    }

    /**
     * Null or blank input is never correct; otherwise the trimmed lower-case forms must match, so
     * " diamond " matches "Diamond".
     */
    public boolean isCorrectAnswer(String answer) {
        if (answer == null || answer.trim().isEmpty()) {
            return false;
        }
        String cleanAnswer = answer.trim().toLowerCase();
        String cleanCorrect = correctAnswer.trim().toLowerCase();
        return cleanAnswer.equals(cleanCorrect);
    }

    /**
     * True when the input matches any option, correct or wrong, under the same trimming and case
     * rules.
     */
    public boolean isValidAnswer(String answer) {
        if (answer == null || answer.trim().isEmpty()) {
            return false;
        }
        String cleanAnswer = answer.trim().toLowerCase();
        return shuffledAnswers.stream()
                .anyMatch(option -> option.trim().toLowerCase().equals(cleanAnswer));
    }

    /**
     * Shows the first max(2, length / 3) characters and every space, masking the rest: "Diamond
     * Sword" (13 chars) shows 4 and gives "Diam___ _____"; answers of one or two characters are
     * shown whole.
     */
    public String getHint() {
        int showChars = Math.max(2, correctAnswer.length() / 3);
        StringBuilder hint = new StringBuilder();

        for (int i = 0; i < correctAnswer.length(); i++) {
            char c = correctAnswer.charAt(i);
            if (i < showChars || c == ' ') {
                hint.append(c);
            } else {
                hint.append('_');
            }
        }

        return hint.toString();
    }

    public String getFormattedAnswers() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < shuffledAnswers.size(); i++) {
            // § formatting codes give each option one colour and the separator another.
            if (i > 0) sb.append(" §7| ");
            sb.append("§a").append(shuffledAnswers.get(i));
        }
        return sb.toString();
    }

    // Getters
    public String getQuestionText() {
        return questionText;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public List<String> getWrongAnswers() {
        return new ArrayList<>(wrongAnswers);
    }

    public String getDifficulty() {
        return difficulty;
    }

    /**
     * Returns a copy, so callers cannot reorder the stored options.
     */
    public List<String> getShuffledAnswers() {
        return new ArrayList<>(shuffledAnswers);
    }
}
