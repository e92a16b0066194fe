/*
 * Drives the alarm setup screen opened from the record page through its row clicks, list dialogs
 * and OK action. It then checks the alarm values stored in UserSettings and the wake-up window the
 * record page shows. A second test recreates the activity while the screen is open and only
 * requires the teardown to finish without throwing.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.format.DateUtils;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.core.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetupFragmentTest {

    // J13: alarm setup opened from the record page shows the stored mode, and stores the time,
    // the switch (toggled from its row), mode, snooze length and wake-up window on OK, which the
    // record page then shows.
    @Test
    public void storesAlarmSettings() {
        MainScreen.prepare();
        UserSettings settings = UserSettings.getInstance(RuntimeEnvironment.getApplication());
        // Written before launch so the screen opens with the switch off and mode 2, which is shown
        // as vibration and sound.
        settings.setAlarmEnabled(false);
        settings.setAlarmMode(2);
        MainActivity main = MainScreen.launch();
        RecordFragment record = MainScreen.page(main, RecordFragment.class);
        AlarmSetupFragment f = (AlarmSetupFragment) MainScreen.tap(main, record, R.id.view_group_window);
        TextView mode = f.getView().findViewById(R.id.text_alarm_mode);
        assertEquals(f.getString(R.string.vibration_and_sound), mode.getText().toString());

        // Clicking the row toggles the switch from the stored off to on.
        f.getView().findViewById(R.id.view_group_window).performClick();
        assertTrue(((CompoundButton) f.getView().findViewById(R.id.switch_alarm)).isChecked());
        TimePicker picker = f.getView().findViewById(R.id.time_picker);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(45);

        // choose opens the row's list dialog and picks the item at that index; item 1 of the mode
        // list stores mode 1, shown as vibration only.
        choose(f, R.id.view_group_alarm_mode, 1);
        assertEquals(f.getString(R.string.only_vibration), mode.getText().toString());
        // Item indices line up with the UserSettings arrays, as the snooze and window asserts
        // below check.
        choose(f, R.id.view_group_snooze_duration, 2);
        choose(f, R.id.view_group_wake_up_window, 3);

        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // OK closes the setup; the wait holds until no fragment is left on top.
        MainScreen.waitFor(() -> MainScreen.top(main) == null);
        String window = ((TextView) record.getView().findViewById(R.id.text_alarm_time)).getText().toString();
        // The window runs from the alarm time minus the chosen smart window up to the alarm time:
        // 6:45 back to 6:25. The ".*" admits any suffix such as an AM marker.
        assertTrue(window, window.matches("6:25.* - 6:45.*"));
        assertTrue(settings.isAlarmEnabled());
        // The alarm time is stored as milliseconds since midnight: 6 * 3600000 + 45 * 60000 =
        // 24300000.
        assertEquals(6 * DateUtils.HOUR_IN_MILLIS + 45 * DateUtils.MINUTE_IN_MILLIS,
                settings.getAlarmStartTimeInDay());
        assertEquals(1, settings.getAlarmMode());
        assertEquals(UserSettings.snoozeDurations[2], settings.getAlarmSnoozeDuration());
        assertEquals(UserSettings.smartWindowDurations[3], settings.getAlarmSmartWindow());
    }

    // Rotating with the alarm setup open rebuilds the main screen: the leaving fragments ask for
    // no menu from the torn-down activity.
    @Test
    public void outlivesARotation() {
        MainActivity main = MainScreen.open();
        MainScreen.tap(main, MainScreen.page(main, RecordFragment.class), R.id.view_group_window);
        // recreate tears down this activity; idling the main looper runs the pending fragment
        // work, where any exception fails the test.
        main.recreate();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isDestroyed());
    }

    private static void choose(AlarmSetupFragment f, int rowId, int item) {
        f.getView().findViewById(rowId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // The dialog closes after the item click; this waits for that before the next row is used.
        MainScreen.waitFor(() -> !dialog.isShowing());
    }
}
