package com.mivolia.sleep;

import java.io.Serializable;
import java.util.List;

/**
 * One verification session (a row of verifications) with its segments. sessionId is the row _id
 * (-1 until stored), lastSyncTime the recording_id, durationMillis _date_modified, totalTime the
 * verified snoring time (ms), score number_of_files_verified, complete the completed flag and
 * interruptions the snoring or grinding score.
 */
public class SleepSummary implements Serializable {
    private long sessionId;
    private final long lastSyncTime;
    private long durationMillis;
    private long totalTime;
    private final List<SleepSegment> segments;
    private int score;
    private boolean complete;
    private int interruptions;

    public SleepSummary(long sessionId, long lastSyncTime, long durationMillis, long totalTime,
            List<SleepSegment> segments, int score, boolean complete, int interruptions) {
        this.sessionId = sessionId;
        this.lastSyncTime = lastSyncTime;
        this.durationMillis = durationMillis;
        this.totalTime = totalTime;
        this.segments = segments;
        this.score = score;
        this.complete = complete;
        this.interruptions = interruptions;
    }

    public SleepSummary(long sessionId, long lastSyncTime, long durationMillis,
            List<SleepSegment> segments, int score, boolean complete, int interruptions) {
        this(sessionId, lastSyncTime, durationMillis, 0L, segments, score, complete, interruptions);
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public List<SleepSegment> getSegments() {
        return segments;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getInterruptions() {
        return interruptions;
    }

    public void setInterruptions(int interruptions) {
        this.interruptions = interruptions;
    }
}
