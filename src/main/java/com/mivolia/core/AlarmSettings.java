/*
 * Immutable value object that implements Serializable, so it can go into an Intent or Bundle as a
 * Serializable extra; every field is set once in the constructor and read directly.
 */
package com.mivolia.core;

import java.io.Serializable;

/**
 * The biofeedback settings a recording is started with: how the phone vibrates and sounds when
 * snoring is detected, and the amplitude threshold (percent) when the threshold mode is on.
 */
public class AlarmSettings implements Serializable {

    public final boolean vibrationEnabled;
    public final boolean soundEnabled;
    public final int vibrationCount;
    public final int vibrationDuration;
    /**
     * A string rather than Uri, which is Parcelable but not Serializable.
     */
    public final String ringtoneUri;
    public final boolean thresholdEnabled;
    public final int threshold;

    /**
     * No validation: negative counts or a null ringtoneUri are stored as given.
     */
    public AlarmSettings(boolean vibrationEnabled, boolean soundEnabled, int vibrationCount,
            int vibrationDuration, String ringtoneUri, boolean thresholdEnabled, int threshold) {
        this.vibrationEnabled = vibrationEnabled;
        this.soundEnabled = soundEnabled;
        this.vibrationCount = vibrationCount;
        this.vibrationDuration = vibrationDuration;
        this.ringtoneUri = ringtoneUri;
        this.thresholdEnabled = thresholdEnabled;
        this.threshold = threshold;
    }
}
