/*
 * Checks that AppSettings and UserSettings return their defaults when nothing is stored and read
 * back what was written. Both are built on the Robolectric application context, so every test
 * starts from fresh storage.
 */
package com.mivolia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    // The recording settings read back through their keys, with the resource defaults when unset.
    @Test
    public void appSettingsRoundTrip() {
        AppSettings s = new AppSettings(ctx);
        // Durations come back in milliseconds as minutes times 60000, so the 15-minute default
        // reads as 900000.
        assertEquals(15 * 60000L, s.getRecordingStartAfter());
        assertEquals(600 * 60000L, s.getMaxRecordingDuration());
        assertEquals(2, s.getAppMode());
        // The setter takes minutes as text, so "30" reads back as 30 * 60000 = 1800000 ms.
        s.setRecordingStartAfter("30");
        assertEquals(30 * 60000L, s.getRecordingStartAfter());
        s.saveProfile(new Profile("Ann", "40", "170", "65", "Dr X", "f"));
        Profile p = s.loadProfile();
        assertEquals("170", p.getHeight());
        assertEquals("65", p.getWeight());
        assertEquals("Dr X", p.getNameOfDentist());
        // Built from the same context, with no stored value.
        IntPairMap limits = new IntPairMap(ctx);
        assertEquals(10, limits.maxKey);
        assertEquals(Integer.valueOf(40), limits.get(1));
    }

    @Test
    public void userSettingsRoundTrip() {
        UserSettings s = new UserSettings(ctx);
        assertEquals(UserSettings.snoozeDurations[0], s.getAlarmSnoozeDuration());
        assertEquals(UserSettings.smartWindowDurations[4], s.getAlarmSmartWindow());
        s.setNextScheduledRecording(123L);
        // A second write replaces the first rather than adding to it.
        s.setNextScheduledRecording(456L);
        assertEquals(456L, s.getNextScheduledRecording());
        // setRandomId returns the same settings object, so the freshly made id can be read in one
        // chain; it is 32 upper-case letters or digits.
        assertTrue(s.setRandomId().getRandomId().matches("[A-Z0-9]{32}"));
        s.setNotificationRingtone("content://tone/1");
        assertEquals("content://tone/1", s.getNotificationRingtone());
    }
}
