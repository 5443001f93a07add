/*
 * Runs each job end to end by launching net.minecraft.server.MinecraftServer in its own JVM from a
 * fresh folder under target/jobs, typing lines on its standard input and checking what it prints
 * and the files it leaves in config/crzquiz. start clears the folder, writes any given config and
 * questions, then builds a Server. The Server constructor returns only once the quiz system
 * reports it has auto-started. A background thread copies every output line into a shared buffer,
 * which await polls and count searches. stop closes standard input and waits for the process to
 * exit, after which tests may read the saved files.
 */
package it.braleren.crzquiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * One test a job of ../shared/JOBS.md: the stand-in server is started as the README starts it, in a folder under
 * target/, and lines are typed on its standard input.
 */
class JobsTest {
    /**
     * One question in the quoted "- ..." line form, with right answer Right, three wrong answers
     * and difficulty hard; the jobs look for Right, "QUIZ HARD" and the hint Ri___ that this
     * gives.
     */
    static final String QUESTION = "- \"Q?|Right|Wrong1|Wrong2|Wrong3|hard\"\n";

    /** A server started in target/jobs/NAME with that config.json and questions_en.txt, when given. */
    static Server start(String name, String config, String questions, String... operators) throws Exception {
        // A leftover folder from an earlier run is removed so each job starts with no config,
        // stats or questions.
        Path dir = Path.of("target", "jobs", name);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse path order puts every file ahead of the folder that holds it, so folders
                // are empty by the time they are deleted; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The folder is always created, so a null config or questions argument leaves that file
        // absent and the server must write its own default.
        Files.createDirectories(dir.resolve("config/crzquiz"));
        if (config != null) {
            Files.writeString(dir.resolve("config/crzquiz/config.json"), config);
        }
        if (questions != null) {
            Files.writeString(dir.resolve("config/crzquiz/questions_en.txt"), questions);
        }
        return new Server(dir, operators);
    }

    static class Server {
        final Path dir;
        final Process process;
        final PrintWriter in;
        /**
         * A StringBuffer because the reader thread appends while the test thread reads; its
         * methods are synchronized.
         */
        final StringBuffer out = new StringBuffer();

        Server(Path dir, String... operators) throws Exception {
            this.dir = dir;
            // The child uses the test JVM's java binary and class path. The encoding properties
            // make it print emoji and § as UTF-8, matching the decoding of the reader below.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8",
                    "-cp", System.getProperty("java.class.path"), "net.minecraft.server.MinecraftServer"));
            // Names given as operators become program arguments; the admin and help jobs pass
            // Alex.
            command.addAll(List.of(operators));
            // Standard error is merged into standard output so log lines reach the buffer too. The
            // working folder is the job folder, so the relative config/crzquiz resolves inside it.
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
            // Draining the output keeps the child from blocking on a full pipe; an IOException
            // just ends the loop.
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = lines.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread cannot keep the test JVM alive if the child never closes its output.
            reader.setDaemon(true);
            reader.start();
            // Lines typed before this point could reach a quiz system that is not yet running; a
            // server that never prints this line fails the job after 15 seconds.
            await("Quiz system auto-started!");
        }

        /**
         * Returns this so a call can be chained straight into await.
         */
        Server type(String... lines) {
            for (String line : lines) {
                in.println(line);
            }
            return this;
        }

        /** Waits until the output holds text that many times, and returns the output. */
        String await(String text, int times) throws InterruptedException {
            // Polls every 20 ms for up to 15 seconds. Because count covers the whole output since
            // start, waiting for a text a second time needs times set to 2.
            for (long end = System.currentTimeMillis() + 15000; count(text) < times; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) {
                    fail("No " + times + " x \"" + text + "\" in:\n" + out);
                }
            }
            return out.toString();
        }

        String await(String text) throws InterruptedException {
            return await(text, 1);
        }

        int count(String text) {
            // Limit -1 keeps trailing empty parts, so a match at the very end still counts.
            // Pattern.quote makes ? and [ literal. Example: "a[X]b[X]" split on "[X]" gives "a",
            // "b", "" and thus 3 - 1 = 2.
            return out.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
        }

        String stop() throws InterruptedException {
            // End of input is the only shutdown signal sent here. The assertion fails the job if
            // the process has not exited within 20 seconds.
            in.close();
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            return out.toString();
        }

        String file(String name) throws IOException {
            return Files.readString(dir.resolve("config/crzquiz").resolve(name));
        }
    }

    @Test
    void firstStartWritesTheConfigFolderAndStartsTheQuiz() throws Exception {
        // With no config and no questions, the server must write every default file: 15 English
        // questions, a 300-second interval, the messages and both question files.
        Server server = start("first-start", null, null);
        String out = server.out.toString();
        assertTrue(out.contains("Language: en") && out.contains("Questions loaded: 15"), out);
        assertTrue(server.file("config.json").contains("\"interval\": 300"));
        assertTrue(server.file("messages.json").contains("Possible answers"));
        assertTrue(server.file("questions_en.txt").contains("Pikachu"));
        assertTrue(server.file("questions.txt").contains("Pikachu"));
        server.stop();
    }

    @Test
    void scheduledQuizWaitsForEnoughPlayers() throws Exception {
        // A one-second interval with a minimum of two players means Alex alone must not get a
        // quiz. Typing "Name: text" makes that player chat, as the awaited "<Alex> hello" shows.
        Server server = start("scheduled", "{\"quiz\": {\"interval\": 1, \"min-players\": 2}}", QUESTION);
        server.type("Alex: hello").await("<Alex> hello");
        // 2.5 seconds spans more than two intervals, so a quiz would have started by now if one
        // player were enough.
        Thread.sleep(2500);
        assertFalse(server.out.toString().contains("QUIZ"), server.out.toString());
        String out = server.type("Bob: hi").await("[Bob] [CRZQuiz] Possible answers:");
        assertTrue(out.contains("[Alex] sound field_14627 volume 1.0 pitch 1.0\n[Alex] sound field_14622 volume 1.0 pitch 2.0"), out);
        assertTrue(out.contains("[Bob] [CRZQuiz] ⚡ QUIZ HARD Q?"), out);
        // The lookaheads accept the four answers in any order after "Possible answers".
        assertTrue(out.matches("(?s).*Possible answers: (?=.*Right)(?=.*Wrong1)(?=.*Wrong2)(?=.*Wrong3).*"), out);
        server.stop();
    }

    @Test
    void hintIsBroadcastOnce() throws Exception {
        // With answer-time 3 and hint-time 1 the hint is due before time runs out. Right has 5
        // characters, and a third of 5 is below the minimum of two, so the hint shows Ri followed
        // by three underscores; the count proves it was sent only once.
        Server server = start("hint", "{\"quiz\": {\"interval\": 1, \"answer-time\": 3, \"show-hint\": true, \"hint-time\": 1}}", QUESTION);
        String out = server.type("Alex: hi").await("Time's up!");
        assertEquals(1, server.count("[Alex] [CRZQuiz] 💡 Hint: Ri___"), out);
        server.stop();
    }

    @Test
    void timeoutGivesTheAnswer() throws Exception {
        Server server = start("timeout", "{\"quiz\": {\"interval\": 1, \"answer-time\": 1}}", QUESTION);
        String out = server.type("Alex: hi").await("[Alex] [CRZQuiz] ⏱ Time's up! The correct answer was: Right");
        assertTrue(out.contains("[Alex] sound field_15008"), out);
        // show-hint is not set here, so no hint line may appear before the timeout.
        assertFalse(out.contains("Hint"), out);
        server.stop();
    }

    @Test
    void chatAnswersAreScored() throws Exception {
        // The default config keeps any interval from interfering; "quiz force" typed at the
        // console starts the quiz instead.
        Server server = start("answer", null, QUESTION);
        server.type("Alex: hi", "Bob: hi", "quiz force").await("[Bob] [CRZQuiz] Possible answers");
        // "no option" matches no answer and passes through as chat. " WRONG1 " counts as a wrong
        // answer despite its case and spaces. Bob's later "right" is refused because he already
        // answered, which leaves Alex to win.
        String out = server.type("Alex: no option", "Bob:  WRONG1 ", "Bob: right", "Alex: Right")
                .await("[Bob] [CRZQuiz] ✓ Correct! Alex answered first!");
        assertTrue(out.contains("[Bob] [CRZQuiz] ✗ Wrong! Try again."), out);
        assertTrue(out.contains("[Bob] [CRZQuiz] You already answered this quiz!"), out);
        assertTrue(out.contains("[Alex] sound field_14709") && out.contains("[Bob] sound field_19152"), out);
        assertTrue(out.contains("<Alex> no option"), out);
        // Lines taken as answers must not be echoed as chat.
        assertFalse(out.contains("<Bob>  WRONG1") || out.contains("<Bob> right") || out.contains("<Alex> Right"), out);
        server.stop();
        // After stop, Bob has one wrong answer and Alex one correct answer. The pattern also fixes
        // the field order within each entry and requires Bob's entry to come before Alex's.
        assertTrue(server.file("stats.json").matches("(?s).*\"wrong\": 1,\\s*\"name\": \"Bob\".*\"correct\": 1,\\s*\"name\": \"Alex\".*"));
    }

    @Test
    void rewardsAreGivenWithACooldown() throws Exception {
        // Chances of 100 and equal min and max make the rewards fixed: 1 rare candy, 5 relic coins
        // (shown as Ancient Coins) and 2 great balls. The 60-second cooldown covers the second win
        // below.
        Server server = start("rewards", "{\"rewards\": {\"rare-candy-chance\": 100, \"ancient-coin-chance\": 100,"
                + " \"ancient-coin-min\": 5, \"ancient-coin-max\": 5, \"pokeballs\": [{\"type\": \"great_ball\", \"min\": 2, \"max\": 2}]},"
                + " \"security\": {\"cooldown-seconds\": 60}}", QUESTION);
        server.type("Alex: hi", "quiz force").await("Possible answers");
        String out = server.type("Alex: Right").await("You received");
        assertTrue(out.contains("[Alex] given 1x cobblemon:rare_candy\n"), out);
        assertTrue(out.contains("[Alex] given 5x cobblemon:relic_coin\n"), out);
        assertTrue(out.contains("[Alex] given 2x cobblemon:great_ball\n"), out);
        assertTrue(out.contains("[Alex] [CRZQuiz] 🎁 You received: 1x Rare Candy, 5x Ancient Coins, 2x Great Ball"), out);
        // The second win comes within the cooldown, so it still counts as correct but gives no
        // reward.
        out = server.type("quiz force", "Alex: Right").await("Cooldown active for Alex");
        assertEquals(2, server.count("Correct! Alex"), out);
        assertEquals(1, server.count("You received"), out);
        server.stop();
    }

    @Test
    void adminCommandsAreForOperators() throws Exception {
        // Alex is an operator and Bob is not. The typed sequence walks every start/stop state:
        // already active after auto-start, stopped, not active, force refused while stopped, then
        // started again.
        Server server = start("admin", null, QUESTION, "Alex");
        String out = server.type("Bob: /quiz start", "Bob: /quiz force", "Alex: /quiz start", "Alex: /quiz stop", "Alex: /quiz stop",
                "Alex: /quiz force", "Alex: /quiz start").await("[Alex] [CRZQuiz] Quiz system has been started!");
        // Both of Bob's admin commands are reported as unknown rather than refused.
        assertEquals(2, server.count("[Bob] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Alex] [CRZQuiz] Quiz system is already active!"), out);
        assertTrue(out.contains("[Alex] [CRZQuiz] Quiz system has been stopped."), out);
        assertTrue(out.contains("[Alex] [CRZQuiz] Quiz system is not active!"), out);
        assertTrue(out.contains("[Alex] [CRZQuiz] Start the system first with /crzquiz start"), out);

        Path dir = server.dir.resolve("config/crzquiz");
        // The files are rewritten while the server runs. /quiz reload must pick up the Italian
        // language, its question file and the edited message, which the next forced quiz and the
        // "Reloaded!" text show.
        Files.writeString(dir.resolve("config.json"), "{\"language\": \"it\"}");
        Files.writeString(dir.resolve("questions_it.txt"), "- \"Domanda?|Si|No|Forse|Mai|facile\"\n");
        Files.writeString(dir.resolve("messages.json"),
                server.file("messages.json").replace("Configuration reloaded successfully!", "Reloaded!"));
        out = server.type("Alex: /quiz reload", "Alex: /quiz force").await("[Alex] [CRZQuiz] ⚡ QUIZ EASY Domanda?");
        assertTrue(out.contains("[Alex] [CRZQuiz] Reloaded!"), out);
        server.stop();
    }

    @Test
    void statsArePerPlayerAndForPlayersOnly() throws Exception {
        Server server = start("stats", null, QUESTION);
        // One wrong answer on the first forced quiz and one correct one on the second give 1 of 2,
        // that is 50.0%.
        server.type("Alex: hi", "quiz force", "Alex: Wrong2").await("Wrong!");
        server.type("quiz force", "Alex: right").await("Correct!");
        String out = server.type("quiz stats", "Alex: /quiz stats").await("[Alex] Accuracy: 50.0%");
        // "quiz stats" typed at the console is refused, since it has no player to report on.
        assertTrue(out.contains("[Server] [CRZQuiz] This command is for players only."), out);
        assertTrue(out.contains("[Alex] Correct answers: 1\n[Alex] Wrong answers: 1\n[Alex] Total quizzes: 2\n"), out);
        server.stop();
    }

    @Test
    void topListsTenPlayersWithMedals() throws Exception {
        Server server = start("top", null, null);
        // The first run only prints the empty-board message and creates the folder. The stats file
        // is then written while the server is stopped, so nothing overwrites it.
        server.type("quiz top").await("[Server] No players on the leaderboard yet!");
        server.stop();
        StringBuilder stats = new StringBuilder("{");
        for (int i = 1; i <= 11; i++) {
            // %012d pads the number into the last group of the id; for example, 11 gives
            // 000000000011.
            stats.append(i > 1 ? "," : "").append(String.format("\"00000000-0000-0000-0000-%012d\": ", i))
                    .append(String.format("{\"name\": \"P%d\", \"correct\": %d, \"wrong\": 1}", i, i));
        }
        Files.writeString(server.dir.resolve("config/crzquiz/stats.json"), stats.append("}"));
        // new Server keeps the folder and the written stats, unlike start, which would clear them.
        server = new Server(server.dir);
        String out = server.type("quiz top").await("#10 P2");
        // Each player has one wrong answer, so the accuracy is i/(i+1). P11 gets 11/12 = 91.7%,
        // P10 gets 10/11 = 90.9%, P9 gets 90.0% and P8 gets 88.9%.
        assertTrue(out.contains("[Server] 🥇 P11 - 11 correct (91.7%)\n[Server] 🥈 P10 - 10 correct (90.9%)\n"
                + "[Server] 🥉 P9 - 9 correct (90.0%)\n[Server] #4 P8 - 8 correct (88.9%)\n"), out);
        // P1 ranks 11th and must be cut. The trailing space keeps P10 and P11 from matching.
        assertFalse(out.contains("P1 "), out);
        server.stop();
    }

    @Test
    void helpShowsAdminLinesToOperatorsAndBareQuizShowsStats() throws Exception {
        Server server = start("help", null, QUESTION, "Alex");
        // Bob's help lacks the admin lines while Alex's bare /quiz lists them. Bob's bare /quiz
        // shows his stats, ending with the awaited accuracy line.
        String out = server.type("Bob: /crzquiz help", "Alex: /quiz", "Bob: /quiz").await("[Bob] Accuracy");
        assertTrue(out.contains("[Bob] /crzquiz stats - Your statistics"), out);
        assertFalse(out.contains("[Bob] /crzquiz start"), out);
        assertTrue(out.contains("[Alex] /crzquiz start - Start the quiz system"), out);
        assertTrue(out.contains("[Alex] Answer quizzes by typing in chat!"), out);
        server.stop();
    }

    @Test
    void italianConfigGivesItalianMessagesAndQuestions() throws Exception {
        // The Italian language has no questions file yet, so the server must write its Italian
        // defaults and use Italian messages.
        Server server = start("italian", "{\"language\": \"it\"}", null);
        String out = server.type("Alex: ciao", "quiz force").await("[Server] [CRZQuiz] Quiz forzato!");
        assertTrue(out.contains("Loading questions from: questions_it.txt") && out.contains("Language: it"), out);
        assertTrue(out.contains("[Alex] [CRZQuiz] Risposte possibili:"), out);
        assertTrue(server.file("questions_it.txt").contains("Caramella Rara"));
        server.stop();
    }

    @Test
    void statsAreSavedAtStopAndKeptAfterRestart() throws Exception {
        Server server = start("restart", null, QUESTION);
        server.type("Alex: hi", "quiz force", "Alex: Right").await("Correct!");
        String out = server.type("stop").stop();
        // The shutdown must print the stop line, and the disable line must be the very last
        // output.
        assertTrue(out.contains("Quiz system stopped.") && out.endsWith("CRZquiz disabled.\n"), out);
        server = new Server(server.dir);
        server.type("Alex: /quiz stats").await("[Alex] Correct answers: 1");
        server.stop();

        // Dropping the first character makes the JSON unreadable. The server is then expected to
        // keep the exact text under a stats.json.broken- name.
        String damaged = server.file("stats.json").substring(1);
        Files.writeString(server.dir.resolve("config/crzquiz/stats.json"), damaged);
        // Starting and stopping once is enough for the damaged file to be set aside.
        new Server(server.dir).stop();
        try (Stream<Path> files = Files.list(server.dir.resolve("config/crzquiz"))) {
            Path kept = files.filter(path -> path.getFileName().toString().startsWith("stats.json.broken-")).findFirst().orElseThrow();
            assertEquals(damaged, Files.readString(kept));
        }
    }
}
