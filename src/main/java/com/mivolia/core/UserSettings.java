/*
 * Singleton settings store over the UserSettings preferences file, with typed accessors for the
 * app use count, ids, the recording number and alarm options. Most values go through the
 * PreferenceStore getters and setters, whose returned store is cast back to UserSettings for
 * chaining. The next scheduled recording instead lives in a content provider row keyed
 * next_scheduled_recording, read by a query and written by update-then-insert. Default alarm
 * values come from the duration tables.
 */
package com.mivolia.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.usersettings.UserSettingsAuthority;

import java.util.Random;

public class UserSettings extends PreferenceStore {

    private static UserSettings instance = null;
    /**
     * Snooze choices of 5, 10, 15, 20 and 30 minutes in milliseconds; index 0, 300000 ms, is the
     * default snooze.
     */
    public static final long[] snoozeDurations = new long[]{5 * DateUtils.MINUTE_IN_MILLIS,
            10 * DateUtils.MINUTE_IN_MILLIS, 15 * DateUtils.MINUTE_IN_MILLIS, 20 * DateUtils.MINUTE_IN_MILLIS,
            30 * DateUtils.MINUTE_IN_MILLIS};
    /**
     * Smart window choices from 0 to 60 minutes; index 4, 30 minutes or 1800000 ms, is the default
     * window.
     */
    public static final long[] smartWindowDurations = new long[]{0, 5 * DateUtils.MINUTE_IN_MILLIS,
            10 * DateUtils.MINUTE_IN_MILLIS, 20 * DateUtils.MINUTE_IN_MILLIS, 30 * DateUtils.MINUTE_IN_MILLIS,
            45 * DateUtils.MINUTE_IN_MILLIS, 60 * DateUtils.MINUTE_IN_MILLIS};

    /**
     * Builds 32 characters, each drawn from the 36 lowercase letters and digits, then uppercases
     * them, so the id contains only A-Z and 0-9.
     */
    private String generateRandomId() {
        String possible = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++)
            sb.append(possible.charAt(random.nextInt(36)));
        return sb.toString().toUpperCase();
    }

    /**
     * The first context passed creates the instance; contexts passed in later calls are ignored.
     */
    public static UserSettings getInstance(Context c) {
        if (instance == null) {
            instance = new UserSettings(c);
        }
        return instance;
    }

    protected UserSettings(Context context) {
        super(context, "UserSettings");
    }

    /**
     * @return true if the app is run for the very first time
     */
    public boolean isFirstRun() {
        // A missing count reads as 0 here, so first run is true until setUseOfApp stores a
        // non-zero value; getUseOfApp defaults to 1 instead.
        return getInt("use_of_app", 0) == 0;
    }

    //whether a device has been registered
    public boolean isDeviceRegistered() {
        return getFlag("KEY_IS_DEVICE_REGISTERED");
    }

    public void setDeviceRegistered(boolean isRegistered) {
        setBoolean("KEY_IS_DEVICE_REGISTERED", isRegistered);
    }

    /**
     * @param time number of times the app has been used
     * @return UserSettings object
     */
    public UserSettings setUseOfApp(int time) {
        return (UserSettings) setInt("use_of_app", time);
    }

    public int getUseOfApp() {
        return getInt("use_of_app", 1);
    }

    /**
     * Each call replaces the stored id with a new random one; getRandomId returns "-1" until this
     * has run.
     */
    public UserSettings setRandomId() {
        return (UserSettings) setString("random_id", generateRandomId());
    }

    public String getRandomId() {
        return getString("random_id", "-1");
    }

    public void setUuid(String uuid) {
    	setString("uuid", uuid);
    }

    public String getUuid() {
    	return getStringOrNull("uuid");
    }

    public void incrementRecordingNumber() {
        // The count starts from 0, so the first call stores 1.
        int num = getInt("recording_number", 0);
        num++;
        setInt("recording_number", num);
    }

    public long getNextScheduledRecording() {
        ContentResolver cr = getContext().getContentResolver();

        Uri uri = UserSettingsAuthority.authorityUri(UserSettingsAuthority.getAuthority(getContext()));
        String[] projection = new String[]{
                "value"
        };
        // sqlEscapeString quotes the key, so the selection reads key = 'next_scheduled_recording'.
        String selection = "key = " + DatabaseUtils.sqlEscapeString("next_scheduled_recording");
        Cursor c = cr.query(uri, projection, selection, null, null);
        try {

            if (c != null && c.moveToFirst()) {
                // The stored text must parse as a long, otherwise NumberFormatException escapes;
                // the finally block still closes the cursor.
                return Long.parseLong(c.getString(c.getColumnIndex("value")));
            }

        } finally {

            if (c != null)
                c.close();
        }

        // 0 is returned when there is no cursor or no matching row.
        return 0l;
    }

    public UserSettings setNextScheduledRecording(long milliseconds) {
        ContentValues values = new ContentValues();
        values.put("value", ProviderUtils.sortKeyToString(milliseconds));

        Uri uri = UserSettingsAuthority.authorityUri(UserSettingsAuthority.getAuthority(getContext()));
        String selection = "key = " + DatabaseUtils.sqlEscapeString(("next_scheduled_recording"));
        // The update runs first; if no row matched, the key column is added and a new row
        // inserted, so the first call creates the row and later calls overwrite it.
        int updated = getContext().getContentResolver().update(uri, values, selection, null);

        if (updated <= 0) {
            values.put("key", "next_scheduled_recording");
            getContext().getContentResolver().insert(uri, values);
        }

        return this;
    }

    /**
     * Alarm related settings
     */
    public boolean isAlarmEnabled() {
        return getBoolean("alarm.enabled", false);
    }

    public UserSettings setAlarmEnabled(boolean enabled) {
        return (UserSettings) setBoolean("alarm.enabled", enabled);
    }

    public Uri getAlarmRingtone() {
        String ringtone = getStringOrNull("alarm.ringtone");
        // A missing or empty string falls back to the system default alarm ringtone.
        return TextUtils.isEmpty(ringtone) ?
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(ringtone);
    }

    public int getAlarmMode() {
        return getInt("alarm.mode", 0);
    }

    public UserSettings setAlarmMode(int mode) {
        return (UserSettings) setInt("alarm.mode", mode);
    }

    public long getAlarmSmartWindow() {
        return getLong("alarm.smart.window", smartWindowDurations[4]);
    }

    public UserSettings setAlarmSmartWindow(long window) {
        return (UserSettings) setLong("alarm.smart.window", window);
    }

    public UserSettings setAlarmRingtone(Uri uri) {
        // Passing null stores null, which removes the key on the preferences path, so
        // getAlarmRingtone returns the default again.
        return (UserSettings) setString("alarm.ringtone", uri == null ? null : uri.toString());
    }

    public long getAlarmStartTimeInDay() {
        // The default start is 7 hours, i.e. 25200000 ms.
        return getLong("alarm.start_time_in_day", 7 * DateUtils.HOUR_IN_MILLIS);
    }

    public UserSettings setAlarmStartTimeInDay(long startTimeInDay) {
        return (UserSettings) setLong("alarm.start_time_in_day", startTimeInDay);
    }

    public long getAlarmSnoozeDuration() {
        return getLong("alarm.snooze_duration", snoozeDurations[0]);
    }

    public UserSettings setAlarmSnoozeDuration(long snoozeDuration) {
        return (UserSettings) setLong("alarm.snooze_duration", snoozeDuration);
    }

    public String getNotificationRingtone() {
        // Returns null when unset; unlike the alarm ringtone, there is no fallback.
        return getStringOrNull("notification.ringtone");
    }

    public UserSettings setNotificationRingtone(String notificationRingtone) {
        return (UserSettings) setString("notification.ringtone", notificationRingtone);
    }

}
