/*
 * Runs the wearable settings screen in the one-fragment host against a simulated Bluetooth
 * peripheral. It checks the connected status, the storing of an edited vibration length, the bytes
 * the Vibrate and Stop buttons write, and how Back treats an out-of-range length. Order matters:
 * the simulated device and a cleared DeviceManager singleton must exist before the activity
 * starts. Stored settings are seeded first so the written bytes are predictable.
 */
package com.mivolia.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.mivolia.ActivityWithOneFragment;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.DeviceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WearableSettingsFragmentTest {

    // J14: the wearable screen, hosted as ActivityConnectWearable hosts it, connects to the
    // simulated "asnore" peripheral, stores a valid length, Vibrate / Stop write their bytes, and
    // an out-of-range length is refused (keeping the user there once).
    @Test
    public void connectsValidatesAndWritesVibrations() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing old simulated peripherals and nulling DeviceManager's static instance makes the
        // screen build a fresh manager that sees only the peripheral added next.
        BleManager.removeSimulatedPeripherals();
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        BleDevice wearable = BleManager.addSimulatedPeripheral("asnore");
        AppSettings settings = AppSettings.getInstance(app);
        // Index 0 is the length the text field edits, as the check after the edit shows.
        settings.setWearableVibrationSettings(new int[] {1000, 1000, 5, 0, 0, 0, 50, 0, 2});

        ActivityWithOneFragment activity = Robolectric.buildActivity(ActivityWithOneFragment.class,
                ActivityWithOneFragment.createIntent(app, ActivityWithOneFragment.class, "Wearable",
                        WearableSettingsFragment.class.getName(), new Bundle())).setup().get();
        // Idling lets the connection to the simulated peripheral complete before the status text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        View v = activity.getFragment().getView();
        assertEquals(app.getString(R.string.text_connected),
                ((TextView) v.findViewById(R.id.text_status)).getText().toString());
        assertTrue(v.findViewById(R.id.button_vibrate).isEnabled());

        EditText length = v.findViewById(R.id.editText_length);
        // The value is taken when the field loses focus, so the text is set between requestFocus
        // and clearFocus.
        length.requestFocus();
        length.setText("1500");
        length.clearFocus();
        assertEquals(1500, settings.getWearableVibrationSettings()[0]);

        v.findViewById(R.id.button_vibrate).performClick();
        v.findViewById(R.id.button_stop_vibration).performClick();
        // Vibrate's write is second to last and Stop's is last; Stop writes six zero bytes.
        List<BleDevice.Write> writes = wearable.getWrites();
        assertArrayEquals(new byte[] {0x05, (byte) 0xDC, 0x03, (byte) 0xE8, 0, 5},
                writes.get(writes.size() - 2).data);
        assertArrayEquals(new byte[6], writes.get(writes.size() - 1).data);

        // Back with a refused value stays and resets the field; the next Back leaves.
        length.requestFocus();
        // Fifty is below the 100 to 5000 range named in the toast; the field keeps focus, so Back
        // itself must check it.
        length.setText("50");
        activity.onBackPressed();
        assertEquals(app.getString(R.string.ptext_incorrect_wearable_settings,
                app.getString(R.string.text_vibrate_length), 100, 5000), ShadowToast.getTextOfLatestToast());
        // The refused text is replaced by the stored 1500.
        assertEquals("1500", length.getText().toString());
        assertFalse(activity.isFinishing());
        // Only the Back with a refused value is held; the field is valid again, so this one
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
