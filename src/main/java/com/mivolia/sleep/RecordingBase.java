package com.mivolia.sleep;

/**
 * One sample file of a recording (a row of snoring_files or grinding_files), as
 * RecordingDetailsFragment loads it: startTime holds the row _id, endTime _date_created,
 * lastModified recording_id, name waveform_file_path, folder sample_name, state favorite,
 * version memory_size, ratio assessment.
 */
public class RecordingBase {
    private long startTime;
    private long endTime;
    private long lastModified;
    private long totalDuration;
    private double ratio;
    private String filePath;
    private String name;
    private String folder;
    private int state;
    private int version;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
