// Stand-in for SweetBlue's com.idevicesinc.sweetblue.BleManager over simulated peripherals. There
// are none by default; a test adds them with addSimulatedPeripheral(name). startScan() reports
// each peripheral not yet discovered (and one added while scanning) as DISCOVERED to the discovery
// listener on the main thread; removeAllDevicesFromCache() forgets them, so the next scan
// discovers them again.
package com.idevicesinc.sweetblue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BleManager {

    private static BleManager instance;
    private static final List<BleDevice> peripherals = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<BleDevice> discovered = new HashSet<>();
    private BleManagerConfig config;
    private DiscoveryListener discoveryListener;
    private boolean scanning;

    private BleManager(BleManagerConfig config) {
        this.config = config;
    }

    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        if (instance == null) {
            instance = new BleManager(config);
        } else if (config != null) {
            instance.config = config;
        }
        return instance;
    }

    public void setListener_Discovery(DiscoveryListener listener) {
        discoveryListener = listener;
    }

    public void startScan() {
        scanning = true;
        mainHandler.post(this::reportPeripherals);
    }

    public void stopScan() {
        scanning = false;
    }

    public void removeAllDevicesFromCache() {
        synchronized (BleManager.class) {
            discovered.clear();
        }
    }

    /** Stand-in only: a peripheral named {@code name} comes in range. */
    public static BleDevice addSimulatedPeripheral(String name) {
        BleDevice device;
        BleManager manager;
        synchronized (BleManager.class) {
            device = new BleDevice(name, String.format(Locale.US, "00:00:00:00:00:%02X",
                    peripherals.size() + 1));
            peripherals.add(device);
            manager = instance;
        }
        if (manager != null && manager.scanning) {
            manager.mainHandler.post(manager::reportPeripherals);
        }
        return device;
    }

    /** Stand-in only: all simulated peripherals go out of range and the manager is dropped. */
    public static synchronized void removeSimulatedPeripherals() {
        peripherals.clear();
        instance = null;
    }

    private void reportPeripherals() {
        List<BleDevice> inRange;
        synchronized (BleManager.class) {
            inRange = new ArrayList<>(peripherals);
        }
        for (BleDevice device : inRange) {
            boolean isNew;
            synchronized (BleManager.class) {
                isNew = scanning && discovered.add(device);
            }
            DiscoveryListener listener = discoveryListener;
            if (isNew && listener != null) {
                listener.onEvent(new DiscoveryListener.DiscoveryEvent(device,
                        DiscoveryListener.LifeCycle.DISCOVERED));
            }
        }
    }
}
