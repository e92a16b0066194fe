/*
 * Drives the record page of the main screen under Robolectric. The first test writes an alarm
 * window into the user settings and registers a real RecorderService binder for the app before
 * launch. It then walks the page through the alarm switch, factor and remedy picks, a simulated
 * wearable connecting, and the start button. The second test taps each row and checks which screen
 * comes to the front. The simulated peripheral is held statically by the BLE library, so it is
 * removed after every test.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleManager;
import com.mivolia.ActivityConnectWearable;
import com.mivolia.ActivityRecording;
import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.core.DeviceManager;
import com.mivolia.core.UserSettings;
import com.mivolia.services.RecorderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: the record page's alarm window, picked factors and remedies, wearable status and start. */
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    @After
    public void tearDown() {
        // Without this, a peripheral added by one test would still be found by the next test's
        // connect.
        BleManager.removeSimulatedPeripherals();
    }

    private static String text(View page, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Intent picked(long... ids) {
        // Builds the result a picker returns: the chosen row ids as a long array under
        // DbViewerFragment.selectedIdsKey.
        return new Intent().putExtra(DbViewerFragment.selectedIdsKey, ids);
    }

    @Test
    public void recordPageShowsItsLinesAndStartsARecording() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings are written between prepare and launch, so the page starts with them when
        // it is first built.
        MainScreen.prepare();
        // The alarm is at 7:00 (7 × 3 600 000 ms after midnight) with a 30-minute smart window (30
        // × 60 000 ms), so the page should show 6:30 to 7:00.
        UserSettings.getInstance(app).setAlarmEnabled(true).setAlarmStartTimeInDay(7 * 3600000L)
                .setAlarmSmartWindow(30 * 60000L);
        RecorderService service = Robolectric.setupService(RecorderService.class);
        // Registering the service's binder under its component name makes a bindService to
        // RecorderService in this app receive this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                service.onBind(RecorderService.createServiceIntent(app)));
        MainActivity main = MainScreen.launch();
        RecordFragment record = MainScreen.page(main, RecordFragment.class);
        View page = record.getView();

        // Any suffix may follow each time, so an AM/PM marker still matches; the message argument
        // shows the actual text if the match fails.
        assertTrue(text(page, R.id.text_alarm_time), text(page, R.id.text_alarm_time).matches("6:30.* - 7:00.*"));
        // Turning the switch off writes the setting and replaces the window with the no-alarm
        // text.
        page.findViewById(R.id.switch_alarm).performClick();
        assertFalse(UserSettings.getInstance(app).isAlarmEnabled());
        assertEquals(main.getString(R.string.text_no_alarm), text(page, R.id.text_alarm_time));

        // Picks come back from the factor / remedy pickers (-1, no item, is skipped); "stop
        // alcohol" drops the alcohol factor.
        record.onActivityResult(1, Activity.RESULT_OK, picked(1, 2, -1));
        // Request code 1 carries the factor picks. The label is polled until it lists both names,
        // and the header line changes to the factors title.
        MainScreen.waitFor(() -> text(page, R.id.text_factors).equals("Alcohol, Caffeine"));
        assertEquals(main.getString(R.string.factors), text(page, R.id.text_command_factors));
        // Pending work from the factor pick is let finish before the remedy pick arrives.
        MainScreen.settle();
        // Request code 2 routes the ids to the remedies instead of the factors.
        record.onActivityResult(2, Activity.RESULT_OK, picked(1, -1));
        MainScreen.waitFor(() -> text(page, R.id.text_remedies).equals("Stop alcohol")
                && text(page, R.id.text_factors).equals("Caffeine"));

        // With no peripheral present the status reads not connected; adding a simulated one and
        // connecting through DeviceManager changes it.
        assertEquals(main.getString(R.string.text_not_connected), text(page, R.id.text_wearable_status));
        BleManager.addSimulatedPeripheral("asnore");
        DeviceManager.getInstance(app).connect();
        MainScreen.waitFor(() -> text(page, R.id.text_wearable_status).equals(main.getString(R.string.text_connected)));

        // Start is enabled once the wearable is connected. Its click starts an activity rather
        // than a fragment, so the started Intent is read from the shadow activity.
        assertTrue(page.findViewById(R.id.button_start).isEnabled());
        page.findViewById(R.id.button_start).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRecording.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void rowsOpenTheirScreens() {
        MainActivity main = MainScreen.open();
        RecordFragment page = MainScreen.page(main, RecordFragment.class);
        // Rows and screens are paired by index; the factors and remedies rows both open
        // DbViewerFragment.
        int[] rows = {R.id.view_group_window, R.id.view_group_factors, R.id.view_group_remedies,
                R.id.view_group_snoring_test, R.id.view_group_shop};
        Class<?>[] screens = {AlarmSetupFragment.class, DbViewerFragment.class, DbViewerFragment.class,
                FragmentSnoringTest.class, FragmentShop.class};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(screens[i].isInstance(MainScreen.tap(main, page, rows[i])));
            // Back and a looper idle after each tap return to the record page, so the next tap
            // starts from there.
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
        }
        // The connect row launches an activity, not a fragment, so it is checked outside the loop.
        page.getView().findViewById(R.id.view_group_connect_to_antisnorebuddy).performClick();
        assertEquals(ActivityConnectWearable.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
