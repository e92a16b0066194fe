// Stand-in for SweetBlue's com.idevicesinc.sweetblue.BleDevice, as a simulated peripheral that a
// test adds with BleManager.addSimulatedPeripheral. connect() takes it through CONNECTING_OVERALL,
// CONNECTING, CONNECTED and INITIALIZED (each reported to the state listener) and then reports
// success; disconnect() reports DISCONNECTED. Each write is kept (characteristic UUID and bytes)
// for the test to read with getWrites(); a write while not connected fails and is not kept.
// Callbacks run on the main thread.
package com.idevicesinc.sweetblue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class BleDevice {

    /** Stand-in only: one write the peripheral received. */
    public static final class Write {
        public final UUID uuid;
        public final byte[] data;

        Write(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    private final String name;
    private final String macAddress;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final EnumSet<BleDeviceState> states =
            EnumSet.of(BleDeviceState.DISCOVERED, BleDeviceState.DISCONNECTED);
    private final List<Write> writes = new ArrayList<>();
    private DeviceStateListener stateListener;

    BleDevice(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName_native() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public synchronized boolean is(BleDeviceState state) {
        return states.contains(state);
    }

    public void setListener_State(DeviceStateListener listener) {
        stateListener = listener;
    }

    public void connect(final DeviceConnectListener listener) {
        mainHandler.post(() -> {
            if (!is(BleDeviceState.DISCONNECTED)) {
                return;
            }
            enter(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.DISCONNECTED);
            enter(BleDeviceState.CONNECTING);
            enter(BleDeviceState.CONNECTED, BleDeviceState.CONNECTING);
            enter(BleDeviceState.INITIALIZED, BleDeviceState.CONNECTING_OVERALL);
            if (listener != null) {
                listener.onEvent(new DeviceConnectListener.ConnectEvent(this));
            }
        });
    }

    public void disconnect() {
        mainHandler.post(() -> {
            if (is(BleDeviceState.DISCONNECTED)) {
                return;
            }
            enter(BleDeviceState.DISCONNECTED, BleDeviceState.CONNECTING_OVERALL,
                    BleDeviceState.CONNECTING, BleDeviceState.CONNECTED,
                    BleDeviceState.INITIALIZED);
        });
    }

    public void write(UUID uuid, byte[] data, final ReadWriteListener listener) {
        final boolean success;
        synchronized (this) {
            success = uuid != null && data != null && states.contains(BleDeviceState.INITIALIZED);
            if (success) {
                writes.add(new Write(uuid, data.clone()));
            }
        }
        if (listener != null) {
            mainHandler.post(() -> listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, success)));
        }
    }

    /** Stand-in only: the writes this peripheral received, oldest first. */
    public synchronized List<Write> getWrites() {
        return new ArrayList<>(writes);
    }

    private void enter(BleDeviceState state, BleDeviceState... left) {
        synchronized (this) {
            for (BleDeviceState s : left) {
                states.remove(s);
            }
            states.add(state);
        }
        DeviceStateListener listener = stateListener;
        if (listener != null) {
            listener.onEvent(new DeviceStateListener.StateEvent(state));
        }
    }
}
