/*
 * Carries one sample of a verification session as a Serializable value, so it can travel wherever
 * Java serialization is used, such as Bundle extras. All identity and content fields are final and
 * fixed by the constructor. Only the verified and favorite flags change afterwards, so a screen
 * can toggle them on the object in place.
 */
package com.mivolia.sleep;

import java.io.Serializable;

/**
 * One sample of a verification session. id is the verification_files row _id (-1 until stored),
 * fileId the sample's row id, duration in ms, filePath its audio file, verified -1 not yet, 0 no,
 * 1 yes.
 */
public class SleepSegment implements Serializable {
    /**
     * The three long ids sit next to each other in the constructor, so swapping arguments compiles
     * without error and silently mixes up rows.
     */
    private final long id;
    private final long verificationId;
    private final long fileId;
    private final String sampleName;
    /**
     * Held as already formatted text rather than a timestamp, so any sorting or date arithmetic
     * has to go back to the source value.
     */
    private final String dateText;
    private final long duration;
    private final String waveformFilePath;
    private final String filePath;
    /**
     * These are the only non-final fields, so they are the only state that differs between copies
     * of the same segment.
     */
    private int verified;
    private int favorite;

    /**
     * Takes all ten values in field order and stores them as given, without any range or null
     * checks.
     */
    public SleepSegment(long id, long verificationId, long fileId, String sampleName, String dateText,
            long duration, String waveformFilePath, String filePath, int verified, int favorite) {
        this.id = id;
        this.verificationId = verificationId;
        this.fileId = fileId;
        this.sampleName = sampleName;
        this.dateText = dateText;
        this.duration = duration;
        this.waveformFilePath = waveformFilePath;
        this.filePath = filePath;
        this.verified = verified;
        this.favorite = favorite;
    }

    public long getId() {
        return id;
    }

    public long getVerificationId() {
        return verificationId;
    }

    public long getFileId() {
        return fileId;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getDateText() {
        return dateText;
    }

    public long getDuration() {
        return duration;
    }

    public String getWaveformFilePath() {
        return waveformFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }
}
