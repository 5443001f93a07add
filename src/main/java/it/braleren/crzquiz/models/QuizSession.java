/*
 * Tracks one running quiz round: its question, start time, timeout, who has answered, whether the
 * hint was shown, and the winner. Timing is computed from the wall clock on each call rather than
 * counted down. Setting a winner also ends the session.
 */
package it.braleren.crzquiz.models;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Represents an active quiz session
 */
public class QuizSession {
    private final Question question;
    private final long startTime;
    private final int timeoutSeconds;
    /**
     * A set, so marking the same player twice has no extra effect.
     */
    private final Set<UUID> playersWhoAnswered;
    private boolean active;
    private boolean hintShown;
    private UUID winnerId;
    private String winnerName;

    public QuizSession(Question question, int timeoutSeconds) {
        this.question = question;
        this.startTime = System.currentTimeMillis();
        this.timeoutSeconds = timeoutSeconds;
        this.playersWhoAnswered = new HashSet<>();
        this.active = true;
        this.hintShown = false;
        this.winnerId = null;
        this.winnerName = null;
    }

    public boolean hasPlayerAnswered(UUID playerId) {
        return playersWhoAnswered.contains(playerId);
    }

    public void markPlayerAnswered(UUID playerId) {
        playersWhoAnswered.add(playerId);
    }

    public boolean isExpired() {
        return getElapsedSeconds() >= timeoutSeconds;
    }

    /**
     * Integer division truncates, so 29,999 ms counts as 29 seconds and a 30-second timeout
     * expires only at 30,000 ms.
     */
    public long getElapsedSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * Clamped so an overdue session reports 0 rather than a negative number.
     */
    public long getRemainingSeconds() {
        return Math.max(0, timeoutSeconds - getElapsedSeconds());
    }

    /**
     * Does not set hintShown itself; callers must call setHintShown(true) after showing the hint,
     * or this keeps returning true.
     */
    public boolean shouldShowHint(int hintAfterSeconds) {
        return !hintShown && getElapsedSeconds() >= hintAfterSeconds;
    }

    /**
     * Besides recording the winner, this marks the session inactive.
     */
    public void setWinner(UUID winnerId, String winnerName) {
        this.winnerId = winnerId;
        this.winnerName = winnerName;
        this.active = false;
    }

    // Getters
    public Question getQuestion() {
        return question;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Returns a copy, so changes to it do not mark or unmark anyone.
     */
    public Set<UUID> getPlayersWhoAnswered() {
        return new HashSet<>(playersWhoAnswered);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHintShown() {
        return hintShown;
    }

    public void setHintShown(boolean hintShown) {
        this.hintShown = hintShown;
    }

    public UUID getWinnerId() {
        return winnerId;
    }

    public String getWinnerName() {
        return winnerName;
    }
}
