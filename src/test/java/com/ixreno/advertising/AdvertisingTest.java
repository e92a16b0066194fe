/*
 * Tests the advertising value types and the converter that turns an AdvertisingPacket into Android
 * advertising objects. Duration is checked for its factories, its unset rules and its text form;
 * Percent for clamping and rounding; PhyMode for mapping a pair of PHY numbers; AdvertiseConverter
 * for building AdvertiseData and AdvertiseSettings from one packet. Robolectric supplies working
 * AdvertiseData and AdvertiseSettings builders, so the platform objects' getters can be read back.
 */
package com.ixreno.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    @Test
    public void durationFactoriesAndUnsetRules() {
        // 1.0009 s is 1000.9 ms, and the expected 1000 shows that the part below a millisecond is
        // dropped.
        assertEquals(1000, Duration.ofSeconds(1.0009).getMillis());
        assertEquals(120, Duration.ofMinutes(2).getSeconds(), 0);
        assertEquals(2500, Duration.between(1000, 3500).getMillis());
        assertEquals(Long.MAX_VALUE, Duration.INFINITE.getMillis());
        // A null duration converts to -1 seconds rather than throwing.
        assertEquals(-1, Duration.toSeconds(null), 0);
        // Null, ZERO and MINUS_ONE all count as unset, while INFINITE (Long.MAX_VALUE ms) counts
        // as set.
        assertTrue(Duration.isUnset(null));
        assertTrue(Duration.isUnset(Duration.ZERO));
        assertTrue(Duration.isUnset(Duration.MINUS_ONE));
        assertTrue(Duration.isSet(Duration.INFINITE));
        assertEquals("1.5secs/1500millis", Duration.ofMillis(1500).toString());
    }

    @Test
    public void percentClampsOnlyOfValueAndRoundsHalfUp() {
        // ofValue clamps into 0..100 (140 gives 100, -5 gives 0), while ofPercent keeps 140
        // unclamped.
        assertEquals(100, Percent.ofValue(140).getRounded());
        assertEquals(0, Percent.ofValue(-5).getRounded());
        assertEquals(140, Percent.ofPercent(140).getRounded());
        // 49.5 prints as "50%", so rounding goes half up.
        assertEquals("50%", Percent.ofValue(49.5).toString());
    }

    @Test
    public void phyModeFromPhys() {
        // Equal PHY pairs 1, 2 and 4 map to DEFAULT, HIGH_SPEED and LONG_RANGE_2X, and a mixed
        // pair such as (2, 4) falls back to DEFAULT.
        assertEquals(PhyMode.DEFAULT, PhyMode.fromPhys(1, 1));
        assertEquals(PhyMode.HIGH_SPEED, PhyMode.fromPhys(2, 2));
        assertEquals(PhyMode.LONG_RANGE_2X, PhyMode.fromPhys(4, 4));
        assertEquals(PhyMode.DEFAULT, PhyMode.fromPhys(2, 4));
    }

    @Test
    public void converterBuildsDataAndSettings() {
        UUID uuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        AdvertisingPacket packet = new AdvertisingPacket();
        packet.serviceUuids = new UUID[] { uuid };
        packet.manufacturerData = new ManufacturerData();
        // As a short, 0xFFFF is -1, yet the data is found under key 65535 below, so the converter
        // must read the id as unsigned.
        packet.manufacturerData.manufacturerId = (short) 0xFFFF;
        packet.manufacturerData.data = new byte[] { 1, 2 };

        AdvertiseData data = AdvertiseConverter.toAdvertiseData(packet);
        assertEquals(Collections.singletonList(new ParcelUuid(uuid)), data.getServiceUuids());
        assertArrayEquals(new byte[] { 1, 2 }, data.getManufacturerSpecificData().get(0xFFFF));
        // The device name is left out unless the packet asks for it.
        assertFalse(data.getIncludeDeviceName());

        AdvertiseSettings settings = AdvertiseConverter.toAdvertiseSettings(packet,
                AdvertisingOptions.Mode.LOW_LATENCY, AdvertisingOptions.TxPower.HIGH, Duration.TEN_SECONDS);
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, settings.getMode());
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, settings.getTxPowerLevel());
        assertEquals(10000, settings.getTimeout());
        // INFINITE, null and MINUS_ONE all give timeout 0, which AdvertiseSettings treats as no
        // limit, while 5 minutes (300000 ms) comes back as 180000, the largest timeout
        // AdvertiseSettings accepts.
        assertEquals(0, timeout(packet, Duration.INFINITE));
        assertEquals(0, timeout(packet, null));
        assertEquals(0, timeout(packet, Duration.MINUS_ONE));
        assertEquals(180000, timeout(packet, Duration.ofMinutes(5)));
    }

    /**
     * Fixes mode and power so that only the duration changes the resulting timeout.
     */
    private static int timeout(AdvertisingPacket packet, Duration duration) {
        return AdvertiseConverter.toAdvertiseSettings(packet, AdvertisingOptions.Mode.BALANCED,
                AdvertisingOptions.TxPower.LOW, duration).getTimeout();
    }
}
