package com.mivolia.sleep;

import java.io.Serializable;

/**
 * One sample of a verification session. startTime is the verification_files row _id (-1 until
 * stored), endTime the verification_id, durationMillis the sample's file_id, label its
 * sample_name, stage its date text, timestamp its duration (ms), source its waveform file, note
 * its audio file, level the verified value (-1 not yet, 0 no, 1 yes), quality its favorite flag.
 */
public class SleepSegment implements Serializable {
    private final long startTime;
    private final long endTime;
    private final long durationMillis;
    private final String label;
    private final String stage;
    private final long timestamp;
    private final String source;
    private final String note;
    private int level;
    private int quality;

    public SleepSegment(long startTime, long endTime, long durationMillis, String label, String stage,
            long timestamp, String source, String note, int level, int quality) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.durationMillis = durationMillis;
        this.label = label;
        this.stage = stage;
        this.timestamp = timestamp;
        this.source = source;
        this.note = note;
        this.level = level;
        this.quality = quality;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public String getLabel() {
        return label;
    }

    public String getStage() {
        return stage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSource() {
        return source;
    }

    public String getNote() {
        return note;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
