/*
 * Wraps the platform's advertise mode and TX power int constants in two enums, so callers pick a
 * named value and AdvertisingPacket.buildAdvertiseSettings reads the int back through
 * getNativeMode or getNativeLevel. The outer class only groups the enums and cannot be
 * instantiated.
 */
package com.ixreno.advertising;

import android.bluetooth.le.AdvertiseSettings;

/**
 * The advertise modes and TX power levels of AdvertiseSettings.
 */
public final class AdvertisingOptions {
    public enum Mode {
        LOW_POWER(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER),
        BALANCED(AdvertiseSettings.ADVERTISE_MODE_BALANCED),
        LOW_LATENCY(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);

        /**
         * Fixed per constant from AdvertiseSettings, so a Mode only ever carries one of the
         * platform's own mode values.
         */
        private final int nativeMode;

        Mode(int nativeMode) {
            this.nativeMode = nativeMode;
        }

        public int getNativeMode() {
            return nativeMode;
        }
    }

    public enum TxPower {
        ULTRA_LOW(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW),
        LOW(AdvertiseSettings.ADVERTISE_TX_POWER_LOW),
        MEDIUM(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM),
        HIGH(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        private final int nativeLevel;

        TxPower(int nativeLevel) {
            this.nativeLevel = nativeLevel;
        }

        public int getNativeLevel() {
            return nativeLevel;
        }
    }

    private AdvertisingOptions() {
    }
}
