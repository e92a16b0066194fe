/*
 * Holds the mutable fields of one stored sample, each set on its own with no validation. A field
 * left unset keeps its Java default of 0, 0.0 or null, which callers reading a partly filled
 * object must expect. ScoredRecording and IndexedRecording add their own fields on top.
 */
package com.mivolia.sleep;

/**
 * One sample file of a recording (a row of snoring_files or grinding_files), as
 * RecordingDetailsFragment loads it: each field holds the column of its name, id the row _id.
 */
public class RecordingBase {
    /**
     * Row id of the sample; it stays 0 until setId is called.
     */
    private long id;
    private long dateCreated;
    private long recordingId;
    private long totalDuration;
    private double assessment;
    /**
     * Both paths stay null until set, so code that opens the files needs them assigned first.
     */
    private String filePath;
    private String waveformFilePath;
    private String sampleName;
    /**
     * Stored as an int rather than a boolean, so values other than 0 and 1 pass through unchanged.
     */
    private int favorite;
    private int memorySize;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setRecordingId(long recordingId) {
        this.recordingId = recordingId;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setAssessment(double assessment) {
        this.assessment = assessment;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getWaveformFilePath() {
        return waveformFilePath;
    }

    public void setWaveformFilePath(String waveformFilePath) {
        this.waveformFilePath = waveformFilePath;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setMemorySize(int memorySize) {
        this.memorySize = memorySize;
    }
}
