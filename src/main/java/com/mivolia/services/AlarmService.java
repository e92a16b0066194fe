/*
 * Drives a ringing alarm: a looping ringtone with rising volume, vibration, an ongoing
 * notification with snooze and stop actions, and the alarm screen. Start, snooze and stop requests
 * arrive as intents through onStartCommand. Start alarms are scheduled through MainReceiver with
 * this class name as command ID and custom ID 0, so each new schedule or cancel refers to the same
 * alarm. Every stop path ends in stopSelf and onDestroy, where silenceAlarm releases the player,
 * stops vibration and the auto-stop timer, and tells the alarm screen to close. The
 * shouldCancelNotification flag decides whether that teardown also removes the notification, which
 * is how the snoozed notification outlives the service.
 */
package com.mivolia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivolia.ActivityWithOneFragment;
import com.mivolia.R;
import com.mivolia.core.DeviceManager;
import com.mivolia.core.TimeFormatter;
import com.mivolia.core.ToastUtil;
import com.mivolia.core.UserSettings;
import com.mivolia.fragments.AlarmFragment;
import com.mivolia.receivers.MainReceiver;

import java.io.IOException;

/**
 * To start or stop the alarm sound
 */
public class AlarmService extends ThreadPoolService {
    /**
     * Prefix for the action names; it is also the command ID passed to MainReceiver.
     */
    private static final String CLASS_PREFIX = AlarmService.class.getName();
    public static final String ACTION_START_ALARM = CLASS_PREFIX + ".START_ALARM";
    public static final String ACTION_SNOOZE_ALARM = CLASS_PREFIX + ".SNOOZE_ALARM";
    public static final String ACTION_STOP_ALARM = CLASS_PREFIX + ".STOP_ALARM";

    /**
     * Broadcast locally to tell the alarm screen to close.
     */
    public static final String ACTION_FINISH_ACTIVITY = CLASS_PREFIX + ".FINISH_ACTIVITY";

    private static Intent createServiceIntent(Context context) {
        return new Intent(context, AlarmService.class);
    }

    public static Intent startAlarmIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_START_ALARM);
    }

    public static void startAlarm(Context context) {
        context.startService(startAlarmIntent(context));
    }

    public static Intent snoozeIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_SNOOZE_ALARM);
    }

    public static void snoozeAlarm(Context context) {
        context.startService(snoozeIntent(context));
    }

    public static Intent stopIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_STOP_ALARM);
    }

    public static void stopAlarm(Context context) {
        context.startService(stopIntent(context));
    }

    /**
     * Schedules the alarm as an alarm clock through MainReceiver.
     */

    public static void scheduleAlarm(Context context, long when) {
        // Scheduling again with the same command ID and custom ID 0 produces an equal wrapper
        // PendingIntent, so AlarmManager replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                AlarmService.startAlarmIntent(context), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        MainReceiver.scheduleAlarmClock(context, when, pendingIntent, CLASS_PREFIX);
    }

    public static void cancelAlarm(Context context) {
        // Cancellation matches on the wrapper built from CLASS_PREFIX and custom ID 0, because the
        // inner PendingIntent travels only as an extra.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                AlarmService.startAlarmIntent(context), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        MainReceiver.cancelCommand(context, pendingIntent, CLASS_PREFIX);
    }

    private UserSettings alarmSettings;
    private DeviceManager deviceManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        alarmSettings = UserSettings.getInstance(this);

        deviceManager = DeviceManager.getInstance(this);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Kept in a field because silenceAlarm calls vibrator.cancel() on every teardown.
        vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Unregistered in onDestroy; while an alarm is active it reopens the alarm screen when the
        // user unlocks the device.
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system recreates a sticky service it passes a null intent; there is no alarm
        // state to resume, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        else if (ACTION_START_ALARM.equals(intent.getAction())) {
            playAlarm();
            // START_STICKY asks the system to recreate the service if it is killed while ringing;
            // that restart arrives with a null intent and stops.
            return START_STICKY;
        }
        else if (ACTION_SNOOZE_ALARM.equals(intent.getAction())) {
            // Closes the screen, schedules a new start at now plus the snooze duration in
            // milliseconds, swaps in the snoozed notification, then stops. For example, a 600000
            // ms snooze at time T rings again at T + 600000.
            sendFinishBroadcast();
            scheduleAlarm(this, System.currentTimeMillis() + alarmSettings.getAlarmSnoozeDuration());
            showSnoozedNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        else if (ACTION_STOP_ALARM.equals(intent.getAction())) {
            // Makes silenceAlarm in onDestroy cancel notification 2, including the snoozed one,
            // whose tap sends this stop action.
            shouldCancelNotification = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Unrecognised actions are ignored, and the service is not stopped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each stop path ends here: the alarm is silenced and cleaned up before the receiver is
        // unregistered and the base class releases its wake lock.
        silenceAlarm();
        unregisterReceiver(userPresentReceiver);
        super.onDestroy();
    }

    /**
     * Handles the 10-minute auto-stop message that playAlarm posts; silenceAlarm removes any
     * pending one.
     */
    private final Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                AlarmService.this.stopSelf();
            }
        }
    };

    private MediaPlayer mediaPlayer;

    /**
     * True from playAlarm until silenceAlarm; it decides whether the player is released and
     * whether an unlock reopens the screen.
     */
    private boolean alarmActive = false;
    private Vibrator vibrator;

    /**
     * Tells the alarm screen to close.
     */
    private void sendFinishBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_FINISH_ACTIVITY));
    }

    /**
     * Holds a partial wake lock while starting the siren, vibration, notification and alarm screen.
     */
    private void playAlarm() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Held only while playAlarm runs and released at its end; the base class holds its own
        // wake lock for the whole life of the service.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();

        // Clears any earlier ringing first, so a repeated start does not leave a second player or
        // a stale auto-stop timer.
        silenceAlarm();

        Uri alarmSound = alarmSettings.getAlarmRingtone();

        // First attempt with user's preferred ringtone
        if (alarmSound != null) {
            mediaPlayer = new MediaPlayer();

            // After an error the player is released and the field is set to null, so silenceAlarm
            // skips it.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Release the player if playback fails
                    try {
                        mp.stop();
                        mp.release();
                    }
                    catch (Throwable e) {
                    }
                    mediaPlayer = null;
                    return true;
                }
            });

            try {
                mediaPlayer.setDataSource(this, alarmSound);

                // Very low starting level; in the siren modes preparePlayer sets the player volume
                // again from the alarm stream volume.
                mediaPlayer.setVolume(0.05f, 0.05f);

                // Modes 0 and 2 play the siren
                if (alarmSettings.getAlarmMode() == 0 ||
                        alarmSettings.getAlarmMode() == 2) {
                    // In mode 1 the player is created and given its source but never prepared, so
                    // only vibration runs.
                    preparePlayer(mediaPlayer);

                    // preparePlayer has already started playback, but only if the stream was
                    // audible. From here the alarm stream drops to 0, and VolumeRamper raises it
                    // from the first post onward.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

                    Handler handler = new Handler();
                    handler.post(new VolumeRamper(handler));
                }
            }
            catch (Exception e) {
                // Second attempt with default ringtone if our preferred ringtone failed

                try {
                    // Retries with the system default alarm ringtone; this path changes no stream
                    // volume and starts no ramp.
                    mediaPlayer.reset();
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    mediaPlayer.setDataSource(this, alarmSound);

                    if (alarmSettings.getAlarmMode() == 0 ||
                            alarmSettings.getAlarmMode() == 2) {
                        preparePlayer(mediaPlayer);
                    }
                }
                catch (Exception e2) {
                    // OK I give up. Don't even bother with the siren.
                }
            }
        }// else - If we found no ringtones, we can't do anything about that.

        // Stop the alarm sound automatically in 10 minutes if the user didn't.
        stopHandler.sendEmptyMessageDelayed(0, 10 * 60 * 1000);

        // Set even when no sound could be prepared, so vibration, the screen and the unlock
        // receiver still treat the alarm as active.
        alarmActive = true;

        // Posts the ongoing ringing notification under id 2.
        showNotification(true);

        // Vibrator: modes 1 and 2 vibrate
        deviceManager = DeviceManager.getInstance(this);
        // In modes 1 and 2 both deviceManager and the phone vibrator run. The pattern repeats
        // from index 0 until vibrator.cancel() in silenceAlarm.
        if (deviceManager != null &&
                (alarmSettings.getAlarmMode() == 1 ||
                 alarmSettings.getAlarmMode() == 2)) {
            deviceManager.sendVibration(false, true, false, "");
            // One cycle is a 0 ms delay, 500 ms on, 500 ms off and 500 ms on, about 1.5 s before
            // it loops.
            vibrator.vibrate(new long[] {0, 500, 500, 500}, 0);
        }

        // The alarm screen is opened before this method's wake lock is released.
        launchAlarmActivity();
        mWakeLock.release();
    }

    /**
     * Puts the player on the alarm stream, prepares it synchronously and sets it to loop. It
     * starts playback only if the alarm stream volume is above 0. Any exception propagates to
     * playAlarm's default-ringtone fallback.
     */
    private void preparePlayer(MediaPlayer mediaPlayer) throws IOException, IllegalArgumentException, IllegalStateException {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

        float currentVolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
        mediaPlayer.setVolume(currentVolume, currentVolume);

        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        if (hasAudibleVolume()) {
            mediaPlayer.start();
        }
    }

    /**
     * Runnable to gradually increase alarm volume
     */
    public class VolumeRamper implements Runnable {
        private Handler handler;

        VolumeRamper(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Each run raises the alarm stream one step and reposts itself 7000 ms later until it
            // reaches the maximum. For example, from 0 with a maximum of 7 there are seven raises,
            // the last about 42 s after the first.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (currentVolume != maxVolume) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, 0);
                handler.postDelayed(this, 7000);
            }
        }
    }

    /**
     * Checked before starting playback, so a muted alarm stream leaves the prepared player silent.
     */
    private boolean hasAudibleVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0;
    }

    private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The alarmActive check means an unlock after the alarm is silenced does not reopen
            // the screen.
            if (Intent.ACTION_USER_PRESENT.equals(i.getAction()) && alarmActive) {
                launchAlarmActivity();
            }
        }
    };

    /**
     * Launch the alarm activity to keep the alarm on top
     */
    private void launchAlarmActivity() {
        Intent ai = buildAlarmIntent();
        startActivity(ai);
    }

    /**
     * Builds the intent that opens the alarm screen.
     *
     * @return the built intent
     */
    private Intent buildAlarmIntent() {
        // Opens AlarmFragment inside ActivityWithOneFragment; the same intent also serves as the
        // notification's tap action.
        Intent intent = ActivityWithOneFragment.createIntent(this, getString(R.string.app_name), AlarmFragment.class.getName(), null);
        // NEW_TASK is needed to start an activity from a service. CLEAR_TOP reuses an alarm screen
        // already in the task instead of stacking a new one. EXCLUDE_FROM_RECENTS keeps the screen
        // out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Tells silenceAlarm whether to cancel notification 2; the snooze path sets it to false so its
     * notification survives the stop.
     */
    private boolean shouldCancelNotification = true;

    /**
     * With ring true it posts the ongoing alarm notification with snooze and stop actions; with
     * false it cancels it. The snoozed notification shares id 2, so each one replaces the other.
     */
    private void showNotification(boolean ring) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (ring) {
            PendingIntent pi = PendingIntent.getActivity(this, 0, buildAlarmIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String tickerText = getString(R.string.alarm);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createNotificationChannel())
                    .setTicker(tickerText)
                    .setContentTitle(tickerText)
                    .setContentIntent(pi)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_stat_alarm)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setOngoing(true)
                    .setAutoCancel(false);

            String snoozeText = getString(R.string.snooze);
            // Snooze and stop PendingIntents share request code 0 but carry different actions, so
            // each keeps its own identity.
            PendingIntent piSnooze = PendingIntent.getService(this, 0, snoozeIntent(this), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT < 21) {
                builder.addAction(R.drawable.ic_action_alarm_light, snoozeText, piSnooze);
            }
            else {
                builder.addAction(R.drawable.ic_action_alarm_dark, snoozeText, piSnooze);
            }

            String stopText = getString(R.string.stop);
            PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent(this), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT < 21) {
                builder.addAction(R.drawable.ic_action_close_light, stopText, piStop);
            }
            else {
                builder.addAction(R.drawable.ic_action_close_dark, stopText, piStop);
            }

            Notification n = builder.build();
            notificationManager.notify(2, n);
        }
        else {
            notificationManager.cancel(2);
        }
    }

    /**
     * API 26 and later need a notification channel; below that, the id is not used.
     */
    private String createNotificationChannel() {
        // Creating a channel whose id already exists does not add another, so calling this before
        // every notification is harmless.
        String id = "Alarm";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, getString(R.string.alarm),
                    NotificationManager.IMPORTANCE_HIGH);
            // The service plays its own sound and vibration.
            channel.setSound(null, null);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Let the user know the alarm is snoozed
     */
    private void showSnoozedNotification() {
        // Keeps the teardown started by stopSelf in the snooze path from cancelling the
        // notification posted below.
        shouldCancelNotification = false;

        // Tapping the notification sends the stop action, whose teardown cancels this
        // notification.
        PendingIntent pIntent = PendingIntent.getService(this, 0, stopIntent(this), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long when = System.currentTimeMillis();
        String title = getString(R.string.ptext_alarm_snoozed_since_x, TimeFormatter.formatTime(when));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createNotificationChannel())
                .setTicker(getString(R.string.alarm))
                .setContentTitle(title)
                .setContentText(getString(R.string.text_tap_to_turn_off_alarm))
                .setContentIntent(pIntent)
                .setWhen(when)
                .setSmallIcon(R.drawable.ic_stat_alarm)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification n = builder.build();
        // Same id 2 as the ringing notification, so it replaces it in place.
        notificationManager.notify(2, n);

        // Create toast
        String message = getString(R.string.ptext_alarm_snoozed_for_x, TimeFormatter.formatDuration(this, alarmSettings.getAlarmSnoozeDuration(), false));
        ToastUtil.showLong(this, message);
    }

    /**
     * Can run when nothing is ringing: then the player release is skipped, but timer removal, the
     * optional notification cancel, stopping vibration and the finish broadcast still run.
     */
    private void silenceAlarm() {
        if (alarmActive) {
            alarmActive = false;

            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                catch (Throwable t) {
                }
                mediaPlayer = null;
            }
        }

        // Removes the pending 10-minute auto-stop so an old message cannot stop the service during
        // a later alarm.
        stopHandler.removeMessages(0);

        if (shouldCancelNotification) {
            showNotification(false);
        }

        if (deviceManager != null) {
            deviceManager.stopVibrating();
        }
        vibrator.cancel();

        // Sent on every call, so on the snooze path the screen gets a finish broadcast both before
        // and during teardown.
        sendFinishBroadcast();
    }
}
