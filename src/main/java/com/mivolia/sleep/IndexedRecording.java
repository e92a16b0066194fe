package com.mivolia.sleep;

/**
 * A grinding sample: index holds underlying_events.
 */
public class IndexedRecording extends RecordingBase {
    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
