/*
 * Opens each settings sub-screen from the settings page, drives its controls directly, and reads
 * the stored values back through AppSettings or UserSettings. Spinners are driven through their
 * item click listeners, with positions taken from the fragment's own value lists. A back press and
 * a looper idle return to the settings page before another row is opened. The sharing test also
 * counts connected Google API clients, checking that re-ticking the box and leaving the screen
 * release clients. The last two tests cover a rotation and the locked storage choice.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.UserSettings;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** J21: each settings sub-screen stores its choice where the recording reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static boolean checked(View row) {
        // Each setting row wraps its CheckBox under R.id.checkbox.
        return ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
    }

    /** The sub-screen that the settings page's row opens. */
    private static Fragment open(MainActivity main, int row) {
        // Selects the settings tab, taps the given row, and returns the fragment the tap brings to
        // the front.
        return MainScreen.tap(main, MainScreen.page(main, R.id.navigation_settings, FragmentSettings.class), row);
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void recordingStartAfterAndMaxDuration() {
        MainActivity main = MainScreen.open();
        FragmentSettingsRecordings f = (FragmentSettingsRecordings) open(main, R.id.setting_recording);
        AppSettings settings = AppSettings.getInstance(main);

        // Positions come from indexOf on startAfterValues, so they follow that list's order; a
        // value missing from it would give -1.
        f.mStartAfterSpinner.getOnItemClickListener().onItemClick(null, null, f.startAfterValues.indexOf("20"), 0);
        assertEquals(20 * 60000L, settings.getRecordingStartAfter());
        // 20 minutes shows the minimal-time advice and 45 hides it.
        assertEquals(View.VISIBLE, f.mMinimalTimeAdvice.getVisibility());
        f.mStartAfterSpinner.getOnItemClickListener().onItemClick(null, null, f.startAfterValues.indexOf("45"), 0);
        assertEquals(45 * 60000L, settings.getRecordingStartAfter());
        assertEquals(View.GONE, f.mMinimalTimeAdvice.getVisibility());
        f.mMaxDurationSpinner.getOnItemClickListener().onItemClick(null, null, f.durationValues.indexOf("480"), 0);
        // 480 minutes are stored as 480 × 60 000 ms, and 8 × 60 = 480 explains the "8 hours" shown
        // later.
        assertEquals(480 * 60000L, settings.getMaxRecordingDuration());

        back(main);
        // Reopening makes a new fragment, which must read the stored duration back.
        FragmentSettingsRecordings again = (FragmentSettingsRecordings) open(main, R.id.setting_recording);
        assertEquals("8 hours", again.mMaxDurationSpinner.getText().toString());
    }

    @Test
    public void sensitivities() {
        MainActivity main = MainScreen.open();
        SeekBar grinding = open(main, R.id.setting_grinding_sensitivity).getView().findViewById(R.id.sensitivity_seekbar);
        assertEquals(0, grinding.getProgress()); // default 4 is "low"
        // Each screen maps its seekbar position to a stored level its own way: grinding at 1 and
        // snoring at 2 both end as 3.
        grinding.setProgress(1);

        back(main);
        ((SeekBar) open(main, R.id.setting_snoring_sensitivity).getView().findViewById(R.id.sensitivity_seekbar)).setProgress(2);

        assertArrayEquals(new int[]{3, 3}, AppSettings.getInstance(main).getSensitivities());
    }

    @Test
    public void biofeedback() {
        MainActivity main = MainScreen.open();
        FragmentSettingsBiofeedback f = (FragmentSettingsBiofeedback) open(main, R.id.setting_biofeedback);
        AppSettings settings = AppSettings.getInstance(main);
        // The duration spinner stays disabled until the boxes below are ticked.
        assertFalse(f.mDurationSpinner.isEnabled());

        f.mCheckBoxActivateVibration.performClick();
        f.mCheckBoxActivateSound.performClick();
        f.mCheckBoxUseThreshold.performClick();
        // Duration position 1 is stored as 1000 ms and count position 2 as 3.
        f.mDurationSpinner.getOnItemClickListener().onItemClick(null, null, 1, 0);
        f.mNumberSpinner.getOnItemClickListener().onItemClick(null, null, 2, 0);
        assertTrue(f.mDurationSpinner.isEnabled());
        assertTrue(settings.isVibrationEnabled() && settings.isNotificationSoundEnabled() && settings.isThresholdBiofeedbackEnabled());
        assertEquals(1000, settings.getVibrationLengthPhone());
        assertEquals(3, settings.getVibrationCountPhone());

        f.mCheckBoxSoundChoose.performClick();
        // The ringtone picker is only recorded, so its result is fed back to the fragment by hand,
        // and the picked uri is stored as its string.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        f.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/tone/7")));
        assertEquals("content://media/tone/7", UserSettings.getInstance(main).getNotificationRingtone());
    }

    @Test
    public void sharingWithDentistCodeAndGoogleFit() {
        MainActivity main = MainScreen.open();
        FragmentSettingsSharing f = (FragmentSettingsSharing) open(main, R.id.setting_share);
        AppSettings settings = AppSettings.getInstance(main);

        // No code yet: the box springs back and nothing is shared.
        f.mCheckBoxShareDentist.performClick();
        assertFalse(checked(f.mCheckBoxShareDentist));
        assertFalse(settings.isShareWithDentist());

        // This code is accepted, but the same digits with the letters' case swapped are refused,
        // which clears the stored code, the text field and the box.
        f.mPatientCodeEdit.setText("12345A_67890b");
        // The IME done action is what commits the typed code.
        f.mPatientCodeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(settings.isShareWithDentist());
        assertEquals("12345A_67890b", settings.getDentistCode());
        assertTrue(checked(f.mCheckBoxShareDentist));

        f.mPatientCodeEdit.setText("12345a_67890B");
        f.mPatientCodeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(settings.isShareWithDentist());
        assertEquals("", settings.getDentistCode());
        assertEquals("", f.mPatientCodeEdit.getText().toString());
        assertFalse(checked(f.mCheckBoxShareDentist));

        // Research sharing is stored only on consent.
        f.mCheckBoxShareSleepAi.performClick();
        assertFalse(settings.isShareWithSleepAi());
        // Ticking the box alone stores nothing; the consent dialog's positive button stores the
        // choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(settings.isShareWithSleepAi());

        // The count before this screen connects any client, used as the baseline below.
        int connected = GoogleApiClient.getConnectedCount();
        f.mCheckBoxShareGoogle.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(settings.isShareWithGoogleFit());
        assertTrue(checked(f.mCheckBoxShareGoogle));

        // Checked again, the earlier client is let go; leaving the screen lets go of the last one.
        f.mCheckBoxShareGoogle.performClick();
        f.mCheckBoxShareGoogle.performClick();
        shadowOf(getMainLooper()).idle();
        // Unticking and ticking again leaves exactly one client connected above the baseline.
        assertEquals(connected + 1, GoogleApiClient.getConnectedCount());
        main.onBackPressed();
        // The looper runs 500 ms after the back press before the count is taken again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(connected, GoogleApiClient.getConnectedCount());
    }

    @Test
    public void sharingOutlivesARotation() {
        MainScreen.prepare();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setShareWithDentist(true);
        // Sharing is stored before launch. After recreate rebuilds the sharing screen, the flag
        // must still be set.
        settings.setDentistCode("12345A_67890b");
        MainActivity main = MainScreen.launch();
        open(main, R.id.setting_share);
        main.recreate();
        shadowOf(getMainLooper()).idle();
        assertTrue(settings.isShareWithDentist());
    }

    @Test
    public void memoryIsLockedToThePhoneWithoutSecondStorage() {
        MainActivity main = MainScreen.open();
        FragmentSettingsMemoryManagement f = (FragmentSettingsMemoryManagement) open(main, R.id.setting_memory);
        // The storage spinner is disabled and shows the entry at index 1 of storage_keys.
        assertFalse(f.mStorageSpinner.isEnabled());
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.storage_keys)).get(1),
                f.mStorageSpinner.getText().toString());
    }
}
