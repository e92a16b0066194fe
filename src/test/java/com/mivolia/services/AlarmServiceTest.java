/*
 * Follows one alarm through ring, snooze, ring again and stop. Robolectric stands in for the media
 * player, vibrator, notifications, alarm manager and started services. The test drives the service
 * itself: each intent the code starts is taken from the shadow application and passed to
 * onStartCommand with a rising start id. The alarm screen is built from the activity intent the
 * service started. Settings are reset and the ringtone registered first, since the service reads
 * them when ringing starts.
 */
package com.mivolia.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.mivolia.ActivityWithOneFragment;
import com.mivolia.R;
import com.mivolia.core.UserSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // J12: the alarm rings (sound and vibration in mode 2) and opens the alarm screen; a tap
    // snoozes (rescheduled through MainReceiver, whose alarm starts it again), a slide stops the
    // alarm and the recorder.
    @Test
    public void ringsSnoozesAndStops() throws Exception {
        // Nulls the UserSettings singleton so getInstance builds one for this test's application
        // rather than reusing a cached one.
        java.lang.reflect.Field instance = UserSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        UserSettings.getInstance(app).setAlarmMode(2).setAlarmRingtone(tone);
        // The shadow player plays only sources it knows; this registers the tone as 60000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player the service creates, so the first can be checked for playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        AlarmService.startAlarm(app);
        // startAlarm only requests the service; the test builds it with that intent and delivers
        // start id 1.
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(players.get(0).isPlaying());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // Vibrator patterns alternate off and on durations: no delay, then 500 ms on, 500 off, 500
        // on.
        assertArrayEquals(new long[]{0, 500, 500, 500}, vibrator.getPattern());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ringing notification uses id 2, and its channel must already exist.
        Notification ringing = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.alarm), ringing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notifications.getNotificationChannel(ringing.getChannelId()) != null);
        Intent screenIntent = shadowOf(app).getNextStartedActivity();

        ActivityController<ActivityWithOneFragment> screen =
                Robolectric.buildActivity(ActivityWithOneFragment.class, screenIntent).setup();
        long tapped = System.currentTimeMillis();
        // A tap on the alarm screen finishes it and starts a service intent, handed to the running
        // service as start id 2.
        screen.get().findViewById(R.id.main_view_alarm).performClick();
        alarm.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        ShadowAlarmManager.ScheduledAlarm snooze =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long due = snooze.getTriggerAtMs() - UserSettings.getInstance(app).getAlarmSnoozeDuration();
        // Trigger time minus the snooze duration lies between the tap and now, so the snooze
        // counts from the tap, not from the first ring.
        assertTrue(due >= tapped && due <= System.currentTimeMillis());
        // Firing the snooze goes through MainReceiver and must start the service again with the
        // start action.
        snooze.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmService.ACTION_START_ALARM, shadowOf(app).getNextStartedService().getAction());

        screen = Robolectric.buildActivity(ActivityWithOneFragment.class, screenIntent).setup();
        View slider = screen.get().findViewById(R.id.sliding_switch);
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A drag to the slider's full width must start the alarm stop intent first and then the
        // recorder stop intent, in that order.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, slider.getWidth(), 1, 0));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.ACTION_STOP_ALARM, stop.getAction());
        assertEquals(RecorderService.ACTION_STOP_RECORDING, shadowOf(app).getNextStartedService().getAction());
        // Vibration is cancelled and notification 2 removed only after the stop command and
        // destroy have run.
        alarm.get().onStartCommand(stop, 0, 3);
        alarm.destroy();
        assertTrue(vibrator.isCancelled());
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
