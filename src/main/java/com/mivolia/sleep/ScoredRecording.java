/*
 * Extends RecordingBase with an average amplitude and an event count. Both are plain mutable
 * fields that stay 0 until set.
 */
package com.mivolia.sleep;

/**
 * A snoring sample.
 */
public class ScoredRecording extends RecordingBase {
    private double averageAmplitude;
    /**
     * Set independently of averageAmplitude, so the two values are not checked against each other.
     */
    private int numberOfEvents;

    public double getAverageAmplitude() {
        return averageAmplitude;
    }

    public void setAverageAmplitude(double averageAmplitude) {
        this.averageAmplitude = averageAmplitude;
    }

    public int getNumberOfEvents() {
        return numberOfEvents;
    }

    public void setNumberOfEvents(int numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }
}
