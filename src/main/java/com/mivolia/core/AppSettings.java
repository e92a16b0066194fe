/*
 * Gives typed access to the app's preferences on top of PreferenceStore, through one shared
 * instance. Each accessor resolves its key from a string resource through getContext() and reads
 * or writes it with the inherited getString, getInt, getFlag, getBoolean, setString, setInt,
 * setLong or setBoolean calls, so changing a key's resource value leaves earlier data under the
 * old key. Several numbers are kept as text and parsed on read, so a setter given non-numeric text
 * makes the matching getter throw NumberFormatException. Profile fields are stored per account by
 * prefixing their keys with the mail from getMailLoggedIn, so setMailLoggedIn should run before
 * saveProfile or loadProfile.
 */
package com.mivolia.core;

import android.content.Context;

import com.mivolia.R;

public class AppSettings extends PreferenceStore {
    /**
     * Created lazily by getInstance from the Context of its first call; contexts passed on later
     * calls are ignored.
     */
    private static AppSettings instance;

    /**
     * Protected, so callers outside the package and its subclasses obtain the object through
     * getInstance instead.
     */
    protected AppSettings(Context context) {
        super(context, null);
    }

    /**
     * Returns the cached instance, creating it on the first call only.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /* Methods
     ****************************************************/
    public long getRecordingStartAfter() {
        // The value is stored as whole minutes in text and converted to milliseconds, e.g. "30"
        // gives 30 × 60 × 1000 = 1,800,000. The default also comes from a string resource and goes
        // through the same parse.
        return Long.parseLong(this.getString(getContext().getString(R.string.pkey_recording_start_recording_after), getContext().getString(R.string.pkey_recording_start_recording_after_default_value))) * 60 * 1000;
    }

    /**
     * Takes minutes as text, the form getRecordingStartAfter parses, e.g. "30" rather than a
     * millisecond count.
     */
    public void setRecordingStartAfter(String startAfter) {
        setString(getContext().getString(R.string.pkey_recording_start_recording_after), startAfter);
    }

    public long getMaxRecordingDuration() {
        // Same minutes-to-milliseconds conversion as getRecordingStartAfter, e.g. a stored "5"
        // gives 300,000.
        return Long.parseLong(this.getString(getContext().getString(R.string.pkey_recording_max_duration), getContext().getString(R.string.pkey_recording_max_duration_default_value))) * 60 * 1000;
    }

    public void setMaxRecordingDuration(String maxDuration) {
        setString(getContext().getString(R.string.pkey_recording_max_duration), maxDuration);
    }

    public int getAppMode() {
        // The mode is kept as text, so the default resource must also hold an integer string for
        // the parse below to succeed.
        String mode = this.getString(getContext().getString(R.string.pkey_mode_of_the_app), getContext().getString(R.string.pkey_mode_of_the_app_default_mode));
        return Integer.parseInt(mode);
    }

    public int getSpeedSensorSensitivity() {
        // The stored value is an int, but its default lives in a string resource and is parsed
        // here, so that resource must hold digits.
        return this.getInt(getContext().getString(R.string.pkey_speed_sensor_sensitivity), Integer.parseInt(getContext().getString(R.string.pkey_speed_threshold_default_mode)));
    }

    public void setSpeedSensorSensitivity(int speedSensorSensitivity) {
        this.setInt(getContext().getString(R.string.pkey_speed_sensor_sensitivity), speedSensorSensitivity);
    }

    public boolean isShareWithSleepAi() {
        return this.getFlag(getContext().getString(R.string.share_with_sleep_ai_preference));
    }

    public void setShareWithSleepAi(boolean shareWithSleepAi) {
        this.setBoolean(getContext().getString(R.string.share_with_sleep_ai_preference), shareWithSleepAi);
    }

    public boolean isShareWithDentist() {
        return this.getFlag(getContext().getString(R.string.share_with_dentist_preference));
    }

    public void setShareWithDentist(boolean shareWithDentist) {
        this.setBoolean(getContext().getString(R.string.share_with_dentist_preference), shareWithDentist);
    }

    public boolean isShareWithGoogleFit() {
        return this.getFlag(getContext().getString(R.string.share_with_google_fit_preference));
    }

    public void setShareWithGoogleFit(boolean shareWithGoogleFit) {
        this.setBoolean(getContext().getString(R.string.share_with_google_fit_preference), shareWithGoogleFit);
    }

    public void setDentistName(String name) {
        this.setString(getContext().getString(R.string.pkey_profile_name_of_dentist), name);
    }

    public String getDentistName() {
        // This key carries no mail prefix, so it is a separate entry from the per-mail dentist
        // name that saveProfile writes and loadProfile reads.
        return this.getStringOrNull(getContext().getString(R.string.pkey_profile_name_of_dentist));
    }

    public boolean isUploadsWithWifi() {
        return this.getFlag(getContext().getString(R.string.uploads_with_wifi_preference));
    }

    public String getDentistCode() {
        // Returns "" rather than null when no code is stored, so callers can test with isEmpty.
        return this.getString(getContext().getString(R.string.dentist_code_preference), "");
    }

    public void setDentistCode(String code) {
        this.setString(getContext().getString(R.string.dentist_code_preference), code);
    }

    public String getRateList() {
        return this.getString(getContext().getString(R.string.rate_list_preference), "");
    }

    public void setRateList(String rates) {
        this.setString(getContext().getString(R.string.rate_list_preference), rates);
    }

    public void setInitFromDeepLink(boolean initFromDeepLink) {
        this.setBoolean(getContext().getString(R.string.init_from_deep_link), initFromDeepLink);
    }

    public Boolean getInitFromDeepLink() {
        return this.getFlag(getContext().getString(R.string.init_from_deep_link));
    }

    public int getVibrationLengthPhone() {
        // Stored as text by setVibrationLengthPhone; a missing key yields 0 instead of a parse
        // error.
        String length = this.getStringOrNull(getContext().getString(R.string.pkey_length_of_vibrations_phone));

        if (length != null) {
            return Integer.parseInt(length);
        }

        return 0;
    }

    public void setVibrationLengthPhone(String length) {
        this.setString(getContext().getString(R.string.pkey_length_of_vibrations_phone), length);
    }

    public int getVibrationCountPhone() {
        // Same text-to-int handling as getVibrationLengthPhone: absent gives 0.
        String count = this.getStringOrNull(getContext().getString(R.string.pkey_number_of_vibrations_phone));

        if (count != null) {
            return Integer.parseInt(count);
        }
        return 0;
    }

    public void setVibrationCountPhone(String count) {
        this.setString(getContext().getString(R.string.pkey_number_of_vibrations_phone), count);
    }

    public boolean isVibrationEnabled() {
        return this.getFlag(getContext().getString(R.string.pkey_enabled_vibration));
    }

    public void setVibrationEnabled(boolean enabled) {
        this.setBoolean(getContext().getString(R.string.pkey_enabled_vibration), enabled);
    }

    public boolean isThresholdBiofeedbackEnabled() {
        return this.getFlag(getContext().getString(R.string.pkey_use_threshold_biofeedback));
    }

    public void setThresholdBiofeedbackEnabled(boolean enabled) {
        this.setBoolean(getContext().getString(R.string.pkey_use_threshold_biofeedback), enabled);
    }

    public boolean isNotificationSoundEnabled() {
        return this.getFlag(getContext().getString(R.string.pkey_enabled_notification_sound));
    }

    public void setNotificationSoundEnabled(boolean enabled) {
        this.setBoolean(getContext().getString(R.string.pkey_enabled_notification_sound), enabled);
    }

    public String getProfileLanguage() {
        // The null default lets callers tell "no language chosen" apart from any stored value.
        return this.getString(getContext().getString(R.string.pkey_profile_language), null);
    }

    public void saveProfile(Profile profile) {
        setString(getMailLoggedIn() + "_" + getContext().getString(R.string.pkey_profile_display_name), profile.getName());
        setString(getMailLoggedIn() + "_" + getContext().getString(R.string.pkey_profile_age), profile.getAge());
        setString(getMailLoggedIn() + "_" + getContext().getString(R.string.pkey_profile_weight), profile.getWeight());
        setString(getMailLoggedIn() + "_" + getContext().getString(R.string.pkey_profile_height), profile.getHeight());
        setString(getMailLoggedIn() + "_" + getContext().getString(R.string.pkey_profile_gender), profile.getGender());
        setString(getMailLoggedIn() + "_" + getContext().getString(R.string.pkey_profile_name_of_dentist), profile.getNameOfDentist());
    }

    public Profile loadProfile() {
        String prefix = getMailLoggedIn();
        String name = this.getString(prefix + "_" + getContext().getString(R.string.pkey_profile_display_name), "");
        String age = this.getString(prefix + "_" + getContext().getString(R.string.pkey_profile_age), "");
        String weight = this.getString(prefix + "_" + getContext().getString(R.string.pkey_profile_weight), "");
        String height = this.getString(prefix + "_" + getContext().getString(R.string.pkey_profile_height), "");
        String nameOfDentist = this.getString(prefix + "_" + getContext().getString(R.string.pkey_profile_name_of_dentist), "");
        String gender = this.getString(prefix + "_" + getContext().getString(R.string.pkey_profile_gender), "");
        // The constructor takes name, age, height, weight, nameOfDentist, gender, in that order,
        // as saveProfile stores them. Missing keys come back as "".
        return new Profile(name, age, height, weight, nameOfDentist, gender);
    }

    public void setSnoringTestResult(int result) {
        setInt(getContext().getString(R.string.pkey_snoring_test_result), result);
    }

    public int getSnoringTestResult() {
        // -1 is returned when no result has been stored.
        return this.getInt(getContext().getString(R.string.pkey_snoring_test_result), -1);
    }

    public void setProfileLanguage(String language) {
        this.setString(getContext().getString(R.string.pkey_profile_language), language);
    }

    public int[] getSensitivities() {
        // Order is grinding first, then snoring; with nothing stored this gives {4, 5}.
        return new int[]{getGrindingSensitivity(), getSnoringSensitivity()};
    }

    public int getSnoringSensitivity() {
        return this.getInt(getContext().getString(R.string.pkey_sensitivity_snoring), 5);
    }

    public void setSnoringSensitivity(int snoringSensitivity) {
        this.setInt(getContext().getString(R.string.pkey_sensitivity_snoring), snoringSensitivity);
    }

    public int getGrindingSensitivity() {
        return this.getInt(getContext().getString(R.string.pkey_sensitivity_grinding), 4);
    }

    public void setGrindingSensitivity(int grindingSensitivity) {
        setInt(getContext().getString(R.string.pkey_sensitivity_grinding), grindingSensitivity);
    }

    public int getPreferredStorage() {
        // Defaults to "0", so storage index 0 is used until a choice is saved.
        String preferredStorage = this.getString(getContext().getString(R.string.pkey_preferred_storage), "0");
        return Integer.parseInt(preferredStorage);
    }

    public void setPreferredStorage(String preferredStorage) {
        setString(getContext().getString(R.string.pkey_preferred_storage), preferredStorage);
    }

    public int[] getWearableVibrationSettings() {
        // Kept as nine comma-separated integers; the default string parses to {1000, 1000, 5, 0,
        // 0, 0, 0, 0, 2}.
        String wearableVibrationSettings = this.getString(getContext().getString(R.string.pkey_wearable_vibration_settings), "1000,1000,5,0,0,0,0,0,2");
        String[] settings = wearableVibrationSettings.split(",");
        // A new int array starts zeroed, so a stored string with fewer than nine parts leaves the
        // remaining slots at 0.
        int[] values = new int[9];
        for (int i = 0; i < settings.length; i++) {
            values[i] = Integer.parseInt(settings[i]);
        }
        return values;
    }

    public void setWearableVibrationSettings(int[] wearableVibrationSettings) {
        // Reads indexes 0 to 8, so the array needs at least nine elements; the comma layout
        // matches what getWearableVibrationSettings splits.
        String parts = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d", wearableVibrationSettings[0], wearableVibrationSettings[1],
                wearableVibrationSettings[2], wearableVibrationSettings[3],
                wearableVibrationSettings[4], wearableVibrationSettings[5],
                wearableVibrationSettings[6], wearableVibrationSettings[7],
                wearableVibrationSettings[8]);
        this.setString(getContext().getString(R.string.pkey_wearable_vibration_settings), parts);
    }

    public boolean isWearableConnected() {
        // Unlike the getFlag-based getters, this reads with an explicit default of false when the
        // key is missing.
        return this.getBoolean(getContext().getString(R.string.pkey_wearable_is_connected), false);
    }

    /* Getters & Setters
     ****************************************************/
    public AppSettings setMailLoggedIn(String mail) {
        // Casts the store that setString returns back to AppSettings so calls can be chained on
        // the result.
        return (AppSettings) this.setString(getContext().getString(R.string.pkey_mail_logged_in), mail);

    }

    public String getMailLoggedIn() {
        // The result also serves as the key prefix in saveProfile and loadProfile; "" is returned
        // when nothing is stored.
        return this.getString(getContext().getString(R.string.pkey_mail_logged_in), "");
    }

    public void setUserId(String newId) {
        // Uses a literal key rather than a string resource, as do the token setters below.
        this.setString("USER_ID", newId);
    }

    public String getUserId() {
        return this.getString("USER_ID", "");
    }

    public void setAccessToken(String newToken) {
        this.setString("ACCESS_TOKEN", newToken);
    }


    public void setRefreshToken(String newToken) {
        this.setString("REFRESH_TOKEN", newToken);
    }

    public void setRefreshTokenExpire(long newExp) {
        // Kept as a long under its own literal key, apart from the two token strings.
        this.setLong("REFRESH_TOKEN_EXPIRE", newExp);
    }
}
