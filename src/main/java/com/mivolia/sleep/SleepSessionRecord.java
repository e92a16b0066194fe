/*
 * Reads one night's recording from the first row of a Cursor into a snapshot that exposes getters
 * only. fromCursor is the only code here that fills the fields; an instance made with the implicit
 * constructor keeps every value at 0 or null. The snoring score is computed from minutes and
 * duration, and falls back to the stored column.
 */
package com.mivolia.sleep;

import android.database.Cursor;

/**
 * One night's recording, read from a row of the recordings table.
 */
public class SleepSessionRecord {
    private long dateCreated;
    private long duration;
    private double snoringScore;
    private int grindingScore;
    private int grindingTotalSamples;
    private long snoringTotalMinutes;
    private int sensitivity;
    private int grindingSensitivity;
    private int numberVibrationsReceived;
    private int numberVibrationsSent;
    private String timesVibration;
    private String movementFilePath;
    private String movementArray;
    private String movementGraphArray;

    /**
     * @return the recording in the cursor's first row, or null when the cursor has no rows
     */
    public static SleepSessionRecord fromCursor(Cursor c) {
        // Positions the cursor on its first row and ignores any later rows; the cursor is left
        // open for the caller to close.
        if (!c.moveToFirst()) return null;
        SleepSessionRecord r = new SleepSessionRecord();
        // The creation date is read as a string and parsed, so a null or non-numeric value throws
        // NumberFormatException instead of giving 0.
        r.dateCreated = Long.parseLong(c.getString(c.getColumnIndex("_date_created")));
        r.duration = c.getLong(c.getColumnIndex("duration"));
        r.grindingScore = c.getInt(c.getColumnIndex("grinding_score"));
        r.grindingTotalSamples = c.getInt(c.getColumnIndex("grinding_total_samples"));
        r.snoringTotalMinutes = c.getLong(c.getColumnIndex("snoring_total_minutes"));
        // the snoring share of the night in percent; the stored score only when that is not positive
        r.snoringScore = (double) r.snoringTotalMinutes / (double) r.duration * 100.0;
        double storedScore = c.getDouble(c.getColumnIndex("snoring_score"));
        // Example: a computed 0 with a stored 42.5 gives 42.5. A stored -1 keeps the computed
        // value, and so does any positive computed value, whatever is stored.
        if (storedScore >= 0 && r.snoringScore <= 0) r.snoringScore = storedScore;
        r.sensitivity = c.getInt(c.getColumnIndex("sensitivity"));
        r.grindingSensitivity = c.getInt(c.getColumnIndex("grinding_sensitivity"));
        r.numberVibrationsReceived = c.getInt(c.getColumnIndex("number_vibrations_received"));
        r.numberVibrationsSent = c.getInt(c.getColumnIndex("number_vibrations_sent"));
        // These four text columns come back as null when the row holds NULL, so the getters can
        // return null.
        r.timesVibration = c.getString(c.getColumnIndex("times_vibration"));
        r.movementFilePath = c.getString(c.getColumnIndex("movement_file_path"));
        r.movementArray = c.getString(c.getColumnIndex("movement_array"));
        r.movementGraphArray = c.getString(c.getColumnIndex("movement_graph_array"));
        return r;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getDuration() {
        return duration;
    }

    public double getSnoringScore() {
        return snoringScore;
    }

    public int getGrindingScore() {
        return grindingScore;
    }

    public int getGrindingTotalSamples() {
        return grindingTotalSamples;
    }

    public long getSnoringTotalMinutes() {
        return snoringTotalMinutes;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public int getGrindingSensitivity() {
        return grindingSensitivity;
    }

    public int getNumberVibrationsReceived() {
        return numberVibrationsReceived;
    }

    public int getNumberVibrationsSent() {
        return numberVibrationsSent;
    }

    public String getTimesVibration() {
        return timesVibration;
    }

    public String getMovementFilePath() {
        return movementFilePath;
    }

    public String getMovementArray() {
        return movementArray;
    }

    public String getMovementGraphArray() {
        return movementGraphArray;
    }
}
