/*
 * Schedules commands as alarm clocks through AlarmManager and runs them when the alarm fires. A
 * command must be an Intent or a PendingIntent; the schedule and cancel methods ignore anything
 * else. Each command is wrapped in a broadcast PendingIntent aimed at this receiver, and its data
 * URI carries the command ID and custom ID, so a cancel with the same pair matches the scheduled
 * alarm. When the alarm fires, onReceive takes a short wake lock and unwraps the command. It then
 * starts the activity or service the Intent names, or sends the PendingIntent.
 */
package com.mivolia.receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;

public class MainReceiver extends BroadcastReceiver {
    /**
     * The class name serves as URI authority, as prefix for the action and extra names, and as
     * wake lock tag.
     */
    private static final String AUTHORITY = MainReceiver.class.getName();
    private static final String ACTION_SETUP_COMMAND = AUTHORITY + ".SETUP_COMMAND";
    private static final String EXTRA_COMMAND = AUTHORITY + ".COMMAND";

    /**
     * Schedule the alarm clock using PendingIntent or Intent
     */
    public static void scheduleAlarmClock(Context context, long time, Parcelable command, String commandId) {
        scheduleAlarmClock(context, time, command, commandId, 0);
    }

    /**
     * customId lets several alarms share one commandId: IDs 1 and 2 give URIs ending in
     * commandId/1 and commandId/2, which are two separate PendingIntents.
     */
    public static void scheduleAlarmClock(Context context, long time, Parcelable command, String commandId, long customId) {
        if (!(command instanceof Intent) && !(command instanceof PendingIntent)) {
            return;
        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The same wrapper is passed as the AlarmClockInfo show intent and as the operation that
        // fires at time.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, createCommandIntent(context, command, commandId, customId)),
                createCommandIntent(context, command, commandId, customId));
    }

    /**
     * Cancel a command previously scheduled using scheduleAlarmClock()
     */
    public static void cancelCommand(Context context, Parcelable command, String commandId) {
        cancelCommand(context, command, commandId, 0);
    }

    /**
     * AlarmManager.cancel matches by PendingIntent equality, which compares action, data and
     * component but not extras, so only commandId and customId need to match the scheduled call.
     */
    public static void cancelCommand(Context context, Parcelable command, String commandId, long customId) {
        if (!(command instanceof Intent) && !(command instanceof PendingIntent)) {
            return;
        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createCommandIntent(context, command, commandId, customId));
    }

    /**
     * Wraps the command in a broadcast to this receiver, keyed by command ID and custom ID.
     */
    private static PendingIntent createCommandIntent(Context context, Parcelable command, String commandId, long customId) {
        // commandId becomes a URI path segment, so a null or empty value is rejected with an
        // exception rather than silently ignored.
        if (TextUtils.isEmpty(commandId)) {
            throw new RuntimeException("Command ID must not be null or empty");
        }
        Uri uri = new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(commandId)
                .appendPath(Long.toString(customId))
                .build();
        Intent intent = new Intent(ACTION_SETUP_COMMAND, uri, context, MainReceiver.class);
        intent.putExtra(EXTRA_COMMAND, command);
        // Every wrapper uses request code 0, so only the URI tells them apart; FLAG_UPDATE_CURRENT
        // swaps the new command's extras into an existing matching PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AUTHORITY);
        // The 5000 ms timeout lets the lock release itself, because the method never releases it
        // explicitly.
        wakeLock.acquire(5000);
        if (ACTION_SETUP_COMMAND.equals(intent.getAction())) {
            Parcelable command = intent.getParcelableExtra(EXTRA_COMMAND);
            if (command instanceof Intent) {
                try {
                    // The component's class, found by reflection, decides between activity and
                    // service. An Intent with no component, or a class that is neither, leads to
                    // nothing being started, and any exception is caught and ignored.
                    Class<?> clazz = Class.forName(((Intent)command).getComponent().getClassName());
                    if (Activity.class.isAssignableFrom(clazz)) {
                        ((Intent)command).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A receiver context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
                        // added just before the activity starts.
                        context.startActivity((Intent)command);
                    }
                    else if (Service.class.isAssignableFrom(clazz)) {
                        context.startService((Intent)command);
                    }
                }
                catch (Exception e) {
                }
            }
            else if (command instanceof PendingIntent) {
                // A PendingIntent that has been cancelled throws CanceledException here, which is
                // ignored.
                try {
                    ((PendingIntent)command).send();
                }
                catch (PendingIntent.CanceledException e) {
                }
            }
        }
    }
}
