/*
 * Builds the two platform objects a BLE advertisement needs: buildAdvertiseData turns the public
 * UUID and manufacturer fields into AdvertiseData, and buildAdvertiseSettings turns the option
 * enums and a Duration into AdvertiseSettings. The fields are read at build time, so set them
 * before building.
 */
package com.ixreno.advertising;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * What one advertisement carries: service UUIDs and, when set, manufacturer data.
 */
public class AdvertisingPacket {
    /** The longest timeout AdvertiseSettings accepts (3 minutes). */
    private static final int MAX_TIMEOUT_MILLIS = 180 * 1000;

    /**
     * Defaults to Defaults.EMPTY_UUIDS rather than null, because buildAdvertiseData loops over it
     * without a null check and a null array makes that loop throw.
     */
    public UUID[] serviceUuids = Defaults.EMPTY_UUIDS;

    public ManufacturerData manufacturerData;

    public AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (UUID uuid : serviceUuids) {
            builder.addServiceUuid(new ParcelUuid(uuid));
        }
        if (manufacturerData != null) {
            // Masking keeps the low 16 bits as a non-negative int, so an id of -1 becomes 65535.
            builder.addManufacturerData(manufacturerData.manufacturerId & 0xFFFF, manufacturerData.data);
        }
        return builder.build();
    }

    /**
     * An unset or infinite timeout means no timeout (0); longer ones are cut to the 3 minutes
     * AdvertiseSettings allows.
     */
    public AdvertiseSettings buildAdvertiseSettings(AdvertisingOptions.Mode mode, AdvertisingOptions.TxPower level, Duration timeout) {
        int timeoutMillis = 0;
        if (Duration.isSet(timeout) && !Double.isInfinite(timeout.getSeconds())) {
            // For example 5 seconds gives 5000, and 10 minutes gives 600000, cut to 180000.
            timeoutMillis = (int) Math.min(timeout.getMillis(), MAX_TIMEOUT_MILLIS);
        }
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(mode.getNativeMode())
                .setTxPowerLevel(level.getNativeLevel())
                .setTimeout(timeoutMillis)
                .build();
    }
}
