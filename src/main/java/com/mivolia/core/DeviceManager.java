/*
 * Singleton that scans for a Bluetooth LE peripheral by name, connects to it, writes vibration
 * patterns to it, and reports its connection state to registered StateListeners. connect() builds
 * the BleManager and runs BluetoothEnabler, which starts a scan when it finishes.
 * DiscoveryListener stops the scan at the first matching device, stores it and calls
 * connectToDevice(). A successful connection writes a starting pattern and attaches
 * ConnectionStateListener, whose disconnect branch calls connect() again. The listener list and
 * context are static and shared by every getInstance caller; the public write methods do nothing
 * until a device has been stored.
 */
package com.mivolia.core;

import android.content.Context;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.DeviceConnectListener;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.idevicesinc.sweetblue.ReadWriteListener;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceManager{

    private static DeviceManager instance;
    private BleManager manager;
    private BleDevice device;
    private static Context appContext;
    /**
     * Static, so listeners added through any getInstance call all receive notifyListeners; an
     * ArrayList keeps duplicates, so a listener added twice is called twice per state change.
     */
    private static List<StateListener> listeners = new ArrayList<>();
    private int vibrationCount = 0;
    private int pendingCount = 0;
    private String vibrationLog = "";
    /**
     * Codes passed to notifyListeners: 0 maps to onStateConnected, 1 to onStateDisconnected, 2 to
     * onStateConnecting.
     */
    private final int stateConnected = 0;
    private final int stateDisconnected = 1;
    private final int stateConnecting = 2;

    protected DeviceManager() {}

    /**
     * Creates the singleton on first use and appends stateListener on every call; appContext is
     * replaced each time, so connect() uses the context from the latest call.
     */
    public static DeviceManager getInstance(Context context, StateListener stateListener) {
        if(instance == null) {
            instance = new DeviceManager();
            appContext = context;
        }

        appContext = context;
        listeners.add(stateListener);

        return instance;
    }

    public static DeviceManager getInstance(Context context) {
        if(instance == null) {
            instance = new DeviceManager();
            appContext = context;
        }

        appContext = context;

        return instance;
    }

    public boolean isConnected() {
        if(device == null)  return false;
        return device.is(BleDeviceState.CONNECTED);
    }

    /**
     * Each call builds a fresh manager config and reinstalls the discovery listener, so the same
     * path serves the first connection and every reconnect after a disconnect.
     */
    public void connect() {
        BleManagerConfig managerOptions = new BleManagerConfig();
        managerOptions.scanReportDelay = Interval.DISABLED;
        manager = BleManager.get(appContext, managerOptions);

        manager.setListener_Discovery(new DiscoveryListener());
        BluetoothEnabler.start(appContext, new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
            @Override
            public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent(BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent evt) {
                BluetoothEnabler.BluetoothEnablerFilter.Please ticket = super.onEvent(evt);
                // The scan starts only once the enabler reports its flow done; the parent filter's
                // decision is returned unchanged.
                if (evt.isDone()) {
                    manager.startScan();
                }
                return ticket;
            }
        });

    }

    private final class DiscoveryListener implements com.idevicesinc.sweetblue.DiscoveryListener {

        private boolean discovered = false;

        @Override
        public void onEvent(DiscoveryEvent e) {
            handleDiscovery(e);
        }

        public void handleDiscovery(DiscoveryEvent event) {
            if (event.was(LifeCycle.DISCOVERED))
            {
                BleDevice device = event.device();
                // Only a device whose native name equals this literal is taken; scanning is
                // stopped before the device is stored and connected.
                if (device.getName_native().equals("asnore"))
                {
                    manager.stopScan();
                    DeviceManager.this.device = device;
                    connectToDevice();
                }
            }
        }
    }

    private void connectToDevice() {
        // Listeners hear connecting before the connect request is issued; the outcome arrives in
        // handleConnectionResult.
        notifyListeners(stateConnecting);
        device.connect((DeviceConnectListener) result -> handleConnectionResult(result));
    }

    private void handleConnectionResult(DeviceConnectListener.ConnectEvent result)
    {
        if (result.wasSuccess())
        {
            // On success the 2000/0/1 pattern, the same one sendVibration sends on init, is
            // written first, then listeners are told and a state listener is attached for later
            // changes.
            writeVibrationBytes(2000, 0, 1);
            notifyListeners(stateConnected);
            device.setListener_State(new ConnectionStateListener());

        }
        else if (!result.isRetrying())
        {
            // Failures the library is still retrying are ignored; only a final failure is logged,
            // and no listener is notified of it.
            Log.e("MyApp", "Device failed to connect. Fail Event: " + result.failEvent());
        }
    }

    public class ConnectionStateListener implements DeviceStateListener
    {
        @Override
        public void onEvent(StateEvent e) {
            handleStateChange(e);
        }

        public void handleStateChange(StateEvent event)
        {
            // After a disconnect the device cache is cleared and connect() restarts enabling and
            // scanning; handleDiscovery reacts only to DISCOVERED events.
            if(event.didEnter(BleDeviceState.DISCONNECTED)) {
                notifyListeners(stateDisconnected);
                manager.removeAllDevicesFromCache();
                connect();
            }
            // The three checks are independent, so an event that matches more than one block
            // notifies once per matching block.
            if(event.didEnter(BleDeviceState.CONNECTED) || event.didEnter(BleDeviceState.INITIALIZED)) {
                notifyListeners(stateConnected);
            }
            if(event.didEnter(BleDeviceState.CONNECTING) || event.didEnter(BleDeviceState.CONNECTING_OVERALL)){
                notifyListeners(stateConnecting);
            }

        }
    }

    /**
     * init resets the counters and log and sends 2000/0/1; max sends the stored on and off values
     * with the largest count; otherwise all three stored values are sent. wearableSettings
     * supplies on, off and count at positions 0, 1 and 2.
     */
    public void sendVibration(boolean init, boolean max, boolean hasInquiryId, String submitCode) {
        if(device != null) {
            AppSettings settings = AppSettings.getInstance(appContext);
            int[] wearableSettings = settings.getWearableVibrationSettings();
            if(init) {
                // reset the counters and send the initial pattern
                vibrationCount = 0;
                vibrationLog = "";
                pendingCount = 0;
                writeVibrationBytes(2000, 0, 1);
            } else if(max) {
                // writeVibrationBytes keeps only the low 16 bits of Integer.MAX_VALUE, so the
                // count sent is 0xFF 0xFF, i.e. 65535.
                writeVibrationBytes( wearableSettings[0], wearableSettings[1], Integer.MAX_VALUE);
            } else {
                writeVibrationBytes( wearableSettings[0], wearableSettings[1], wearableSettings[2]);
            }

            //append the vibration to the log

            if(hasInquiryId && submitCode != null && submitCode.contains("<")) {
                // Only calls with an inquiry id and a code containing '<' are counted and logged.
                // The text after the first '<' must parse as a long, or Long.parseLong throws.
                // Anything after a second '<' is dropped. For example, "ab<42" appends ",ab<42",
                // so a non-empty log begins with a comma.
                vibrationCount++;
                String log0 = submitCode.split("<")[0];
                long log1 = Long.parseLong(  submitCode.split("<")[1] );
                vibrationLog = vibrationLog + "," + log0 + "<" + log1;
                Log.d("", "vibration sent " + vibrationCount);
            }

        }

    }

    // on, off and count are sent as two bytes each, high byte first
    private void writeVibrationBytes(long on, long off, int count) {
        final UUID VIBRATOR_PATTERN = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
        // Example: on=2000 gives 2000/256 = 7 and 2000%256 = 208, sent as bytes 0x07 0xD0; values
        // above 65535 lose their upper bits to the byte casts.
        byte[] data = new byte[]{
                (byte) (on / 0x100),
                (byte) (on % 0x100),
                (byte) (off / 0x100),
                (byte) (off % 0x100),
                (byte) (count / 0x100),
                (byte) (count % 0x100)
        };

        // Requires device to be set: handleConnectionResult reaches here only after a connection,
        // and sendVibration checks for null first. A result is logged only when the write
        // succeeded.
        device.write(VIBRATOR_PATTERN, data, result -> logWriteResult(result));
    }

    private static void logWriteResult(ReadWriteListener.ReadWriteEvent result)
    {
        if (result.wasSuccess())
        {
            Log.d(result.macAddress(), "written");
        }
    }

    public void stopVibrating() {
        // Six zero bytes in the same layout as writeVibrationBytes, meaning on, off and count all
        // 0.
        byte[] stopPattern = new byte[]{
                (byte) (0),
                (byte) (0),
                (byte) (0),
                (byte) (0),
                (byte) (0),
                (byte) (0)
        };

        if(device != null) {
            final UUID VIBRATOR_PATTERN = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
            device.write(VIBRATOR_PATTERN, stopPattern, result -> logStopWriteResult(result));
        }

    }

    private static void logStopWriteResult(ReadWriteListener.ReadWriteEvent result)
    {
        if (result.wasSuccess())
        {
            Log.d(result.macAddress(), "written");
        }
    }

    public void resetVibrator() {
        byte[] resetValue = new byte[]{
                (byte) (0),
        };

        if(device != null) {
            // Writes a single zero byte to a separate characteristic; nothing is sent without a
            // device.
            final UUID RESET_SERVICE = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
            device.write(RESET_SERVICE, resetValue , result -> logResetWriteResult(result));
        }

    }

    private static void logResetWriteResult(ReadWriteListener.ReadWriteEvent result)
    {
        if (result.wasSuccess())
        {
            Log.d(result.macAddress(), "written");
        }
    }

    public int getVibrationCount() {
        return this.vibrationCount;
    }

    public String getVibrationLog() {
        return this.vibrationLog;
    }

    /**
     * Values below 1 are returned as is; otherwise two are subtracted, so 5 gives 3 and 0 gives 0.
     */
    public int getRemainingVibrations() {
        if(pendingCount < 1)    return pendingCount;
        else                    return pendingCount - 2;
    }

    /**
     * Runs each callback on the calling thread in registration order; codes other than the three
     * state constants are ignored.
     */
    public void notifyListeners(int state) {
        for(StateListener stateListener : listeners) {
            if(state == stateConnected) stateListener.onStateConnected();
            else if(state == stateDisconnected) stateListener.onStateDisconnected();
            else if(state == stateConnecting) stateListener.onStateConnecting();
        }
    }

    /**
     * ArrayList.remove drops only the first occurrence, so a listener registered twice stays
     * registered once.
     */
    public void removeListener(StateListener stateListener) {
        listeners.remove(stateListener);
    }

}
