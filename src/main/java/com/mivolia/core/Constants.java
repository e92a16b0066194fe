/*
 * Holds app-wide constants: analytics event names and key strings, a background color, two weight
 * tables, and a process-wide counter that hands out distinct ids.
 */
package com.mivolia.core;

import android.graphics.Color;

public class Constants {
    /**
     * Alpha is 0, so this color is fully transparent whatever its RGB components.
     */
    public static final int BACKGROUND_COLOR = Color.argb(0, 25, 30, 42);

    private static int instanceCounter = 0;

    /**
     * Event names are passed verbatim to the analytics loggers, as the adapter does for factor and
     * remedy taps, so changing a value changes the logged event name.
     */
    public static String eventActionOnFactors = "actionOnFactors";
    public static String eventActionOnRemedies = "actionOnRemedies";

    public static String eventStartedRecording = "startedRecording";
    public static String eventCancelledRecording = "cancelledRecording";
    public static String eventFinishedRecording = "finishedRecording";
    public static String eventManuallyFinishedRecording = "manuallyFinishedRecording";
    public static String eventEnterStatistics = "enterStatistics";

    public static String keyDuration = "duration";

    public static String keyActivateVibrationNotification = "activateVibrationNotification";
    public static String keyActivateSoundNotifications = "activateSoundNotifications";
    public static String keyDeactivateSoundNotifications = "deactivateSoundNotifications";
    public static String keyDeactivateVibrationNotification = "deactivateVibrationNotification";
    public static String eventIndiegogoButtonHome = "indiegogoButtonHOME";
    public static String eventIndiegogoButtonRecording = "indiegogoButtonRECORDING";

    public static String keyAlreadyRecorded = "alreadyRecorded";

    public static String keySnoringScore = "snoringScore";
    public static String keyGrindingScore = "grindingScore";
    public static String keyGrindingSamples = "grindingSamples";

    /**
     * Synchronized so concurrent callers never receive the same value. It returns 0 first and then
     * one more on each call.
     */
    public static synchronized int nextId() {
        return instanceCounter++;
    }

    /**
     * Both tables have ten entries in strictly decreasing order.
     */
    public static final int[] snoringWeights = {40, 35, 26, 22, 18, 13, 10, 6, 3, 1};
    public static final int[] grindingWeights = {20, 18, 16, 14, 12, 10, 7, 4, 2, 1};
}
