/*
 * Extends RecordingBase with one extra int, underlyingEvents, which is set through its setter.
 */
package com.mivolia.sleep;

/**
 * A grinding sample.
 */
public class IndexedRecording extends RecordingBase {
    private int underlyingEvents;

    public void setUnderlyingEvents(int underlyingEvents) {
        this.underlyingEvents = underlyingEvents;
    }
}
