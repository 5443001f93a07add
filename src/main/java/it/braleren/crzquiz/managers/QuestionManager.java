package it.braleren.crzquiz.managers;

import it.braleren.crzquiz.models.Question;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Manages question loading and retrieval
 */
public class QuestionManager {
    private final Logger logger;
    private final Path configDir;
    private String language;
    
    private final List<Question> allQuestions;
    private final List<Question> availableQuestions;
    private final LinkedList<Question> recentlyAsked;
    private final Random random;
    
    // Number of most recent questions to exclude (avoid repetition)
    private static final int HISTORY_SIZE = 20;

    /**
     * The bundled defaults are copied first so that, on a first run, loadQuestions finds files in
     * configDir to read.
     */
    public QuestionManager(Logger logger, Path configDir, String language) {
        this.logger = logger;
        this.configDir = configDir;
        this.language = language;
        this.allQuestions = new ArrayList<>();
        this.availableQuestions = new ArrayList<>();
        this.recentlyAsked = new LinkedList<>();
        this.random = new Random();
        
        // Save default questions file if not exists
        saveDefaultQuestions();
        loadQuestions();
    }

    /**
     * Changes the language (takes effect on the next reload)
     */
    public void setLanguage(String language) {
        // This only stores the value and leaves the loaded lists untouched. saveDefaultQuestions
        // is not run again, so the new language's file is read on the next loadQuestions only if
        // it already exists in configDir.
        this.language = language;
    }

    /**
     * Saves default questions files for the configured language and the legacy file
     */
    private void saveDefaultQuestions() {
        // Save language-specific file
        Path langFile = configDir.resolve("questions_" + language + ".txt");
        // An existing file is never overwritten, so edits made in configDir survive restarts.
        if (!Files.exists(langFile)) {
            try (InputStream is = getClass().getResourceAsStream("/questions_" + language + ".txt")) {
                // A language with no bundled resource skips the copy, and loading then falls back
                // to questions.txt.
                if (is != null) {
                    Files.copy(is, langFile);
                }
            } catch (IOException e) {
                logger.error("Unable to save questions_" + language + ".txt", e);
            }
        }
        
        // Backward compatibility: also save questions.txt
        Path legacyFile = configDir.resolve("questions.txt");
        if (!Files.exists(legacyFile)) {
            try (InputStream is = getClass().getResourceAsStream("/questions.txt")) {
                if (is != null) {
                    Files.copy(is, legacyFile);
                }
            } catch (IOException e) {
                logger.error("Unable to save default questions.txt", e);
            }
        }
    }

    /**
     * Loads questions from file based on configured language
     */
    public void loadQuestions() {
        // The history is cleared along with both pools, so a reload starts a fresh rotation.
        allQuestions.clear();
        availableQuestions.clear();
        recentlyAsked.clear();
        
        // Try language-specific file first
        Path questionsFile = configDir.resolve("questions_" + language + ".txt");
        
        // Fallback to default if language file doesn't exist
        if (!Files.exists(questionsFile)) {
            questionsFile = configDir.resolve("questions.txt");
        }
        // When neither file exists, all lists stay empty: hasQuestions is false and
        // getRandomQuestion returns null.
        if (!Files.exists(questionsFile)) {
            logger.error("No questions file found!");
            return;
        }
        
        logger.info("Loading questions from: " + questionsFile.getFileName());

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(questionsFile), StandardCharsets.UTF_8))) {
            
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                
                // Skip empty lines and comments
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                
                Question question = parseQuestion(line);
                if (question != null) {
                    allQuestions.add(question);
                }
            }
        } catch (IOException e) {
            // Questions parsed before a read error are kept and still copied into the pool below.
            logger.error("Error reading questions file", e);
        }

        // Copy all questions to available pool
        availableQuestions.addAll(allQuestions);
        
        logger.info("Loaded " + allQuestions.size() + " questions from database.");
    }

    /**
     * Parses a line from the questions file
     * Format: - "QUESTION"|CORRECT|wrong1|wrong2|wrong3|difficulty
     */
    private Question parseQuestion(String line) {
        try {
            // Remove leading list marker and surrounding quotes if present
            if (line.startsWith("- ")) {
                line = line.substring(2);
            }
            
            // Quotes are stripped only when both ends have one. A line that is just a single quote
            // makes substring(1, 0) throw; the catch below logs it and the line is skipped.
            if (line.startsWith("\"") && line.endsWith("\"")) {
                line = line.substring(1, line.length() - 1);
            }
            
            // Split by pipe
            String[] parts = line.split("\\|");
            // Lines with fewer than five fields are skipped. Fields after the sixth are ignored.
            if (parts.length < 5) {
                return null; // Invalid format
            }

            String questionText = parts[0].trim();
            String correctAnswer = parts[1].trim();
            
            List<String> wrongAnswers = new ArrayList<>();
            wrongAnswers.add(parts[2].trim());
            wrongAnswers.add(parts[3].trim());
            wrongAnswers.add(parts[4].trim());

            // Difficulty is optional, defaults to medium
            String difficulty = parts.length > 5 ? parts[5].trim().toLowerCase() : "medium";

            return new Question(questionText, correctAnswer, wrongAnswers, difficulty);
            
        } catch (Exception e) {
            logger.warn("Error parsing question: " + line + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets a random question that hasn't been recently asked
     * Guarantees no repetition until all questions are used
     */
    public Question getRandomQuestion() {
        // Returns null only when nothing was loaded.
        if (allQuestions.isEmpty()) {
            return null;
        }
        
        // If pool is empty, reset it (all questions have been used)
        if (availableQuestions.isEmpty()) {
            logger.info("All questions have been used, resetting pool...");
            availableQuestions.addAll(allQuestions);
            
            // Remove recently asked from new pool
            for (Question recent : recentlyAsked) {
                // The refill leaves out the last HISTORY_SIZE questions, so the end of one cycle
                // is not repeated at the start of the next.
                availableQuestions.remove(recent);
            }
            
            // If still empty (all questions in history), clear history
            if (availableQuestions.isEmpty()) {
                availableQuestions.addAll(allQuestions);
                recentlyAsked.clear();
            }
        }
        
        // Pick random question from available pool
        int index = random.nextInt(availableQuestions.size());
        Question selected = availableQuestions.remove(index);
        
        // Add to recently asked history
        recentlyAsked.addLast(selected);
        // The history holds at most HISTORY_SIZE entries, and the oldest is dropped first.
        if (recentlyAsked.size() > HISTORY_SIZE) {
            recentlyAsked.removeFirst();
        }
        
        return selected;
    }

    /**
     * Gets the total number of loaded questions
     */
    public int getQuestionCount() {
        return allQuestions.size();
    }

    /**
     * Checks if questions are loaded
     */
    public boolean hasQuestions() {
        return !allQuestions.isEmpty();
    }
}
