/*
 * Carries one verification session between storage and the screens that show it: the recording it
 * belongs to, its segments, how many files have been verified, whether verification finished and
 * the resulting score. recordingId and the segment list reference are fixed at construction, and
 * every other field has a setter, so code that stores a new session can write the assigned row id
 * back with setSessionId and update progress in place. Because the class is Serializable, the
 * object can travel in serialized form as long as its segments can too.
 */
package com.mivolia.sleep;

import java.io.Serializable;
import java.util.List;

/**
 * One verification session (a row of verifications) with its segments. sessionId is the row _id
 * (-1 until stored), snoringTime the verified snoring time (ms), complete the completed flag and
 * verifiedScore the snoring or grinding score.
 */
public class SleepSummary implements Serializable {
    private long sessionId;
    private final long recordingId;
    private long dateModified;
    private long snoringTime;
    /**
     * The constructor keeps the caller's list itself, not a copy, so later changes made through
     * getSegments or by the caller show up here.
     */
    private final List<SleepSegment> segments;
    private int numberOfFilesVerified;
    private boolean complete;
    private int verifiedScore;

    public SleepSummary(long sessionId, long recordingId, long dateModified, long snoringTime,
            List<SleepSegment> segments, int numberOfFilesVerified, boolean complete, int verifiedScore) {
        this.sessionId = sessionId;
        this.recordingId = recordingId;
        this.dateModified = dateModified;
        this.snoringTime = snoringTime;
        this.segments = segments;
        this.numberOfFilesVerified = numberOfFilesVerified;
        this.complete = complete;
        this.verifiedScore = verifiedScore;
    }

    public SleepSummary(long sessionId, long recordingId, long dateModified,
            List<SleepSegment> segments, int numberOfFilesVerified, boolean complete, int verifiedScore) {
        // Passes 0 as the snoring time, so a session made this way reports no verified snoring
        // until setSnoringTime is called.
        this(sessionId, recordingId, dateModified, 0L, segments, numberOfFilesVerified, complete, verifiedScore);
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getRecordingId() {
        return recordingId;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public long getSnoringTime() {
        return snoringTime;
    }

    public void setSnoringTime(long snoringTime) {
        this.snoringTime = snoringTime;
    }

    public List<SleepSegment> getSegments() {
        return segments;
    }

    public int getNumberOfFilesVerified() {
        return numberOfFilesVerified;
    }

    public void setNumberOfFilesVerified(int numberOfFilesVerified) {
        this.numberOfFilesVerified = numberOfFilesVerified;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getVerifiedScore() {
        return verifiedScore;
    }

    public void setVerifiedScore(int verifiedScore) {
        this.verifiedScore = verifiedScore;
    }
}
