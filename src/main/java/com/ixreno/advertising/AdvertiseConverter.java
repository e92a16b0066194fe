/*
 * Static helpers that turn an AdvertisingPacket into the platform's BLE advertise data and
 * advertise settings by delegating straight to the packet's own build methods.
 */
package com.ixreno.advertising;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

public class AdvertiseConverter {
    public static AdvertiseData toAdvertiseData(AdvertisingPacket packet) {
        return packet.buildAdvertiseData();
    }

    public static AdvertiseSettings toAdvertiseSettings(AdvertisingPacket packet, AdvertisingOptions.Mode mode, AdvertisingOptions.TxPower level, Duration timeout) {
        return packet.buildAdvertiseSettings(mode, level, timeout);
    }
}
