/*
 * Shared empty constants for GATT services, characteristics, descriptors and their wrapper types,
 * plus empty byte and UUID arrays, an empty data source and a fixed table of names. All are static
 * finals, so callers reuse one instance instead of allocating their own.
 */
package com.ixreno.advertising;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class Defaults {
    /**
     * Declared above the lists so that static initialization, which runs top to bottom, creates
     * these iterators before either list exists.
     */
    private static final Iterator<BluetoothGattService> EMPTY_SERVICE_ITERATOR = new EmptyIterator<>();
    private static final Iterator<ServiceWrapper> EMPTY_ITEM_ITERATOR = new EmptyIterator<>();

    /**
     * Overrides iterator() to hand back the one shared EMPTY_SERVICE_ITERATOR instance rather than
     * building a new iterator on every call.
     */
    public static final List<BluetoothGattService> EMPTY_SERVICES = new ArrayList<BluetoothGattService>(0) {
        @Override
        public Iterator<BluetoothGattService> iterator() {
            return EMPTY_SERVICE_ITERATOR;
        }
    };

    public static final List<ServiceWrapper> EMPTY_ITEMS = new ArrayList<ServiceWrapper>(0) {
        @Override
        public Iterator<ServiceWrapper> iterator() {
            return EMPTY_ITEM_ITERATOR;
        }
    };

    public static final List<BluetoothGattCharacteristic> EMPTY_CHARACTERISTICS = new ArrayList<BluetoothGattCharacteristic>(0);

    public static final List<CharacteristicWrapper> EMPTY_ADAPTERS = new ArrayList<CharacteristicWrapper>(0);

    public static final List<BluetoothGattDescriptor> EMPTY_DESCRIPTORS = new ArrayList<BluetoothGattDescriptor>(0);

    public static final List<DescriptorWrapper> EMPTY_FILTERS = new ArrayList<DescriptorWrapper>(0);

    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final UUID[] EMPTY_UUIDS = new UUID[0];
    /**
     * Wraps EMPTY_BYTES, so it must stay below that field: moving it above would pass the
     * not-yet-initialized null array.
     */
    public static final DataSource EMPTY_DATA = new ByteArrayDataSource(EMPTY_BYTES);

    /**
     * Twenty-six three-letter entries, one per letter from A to Z in alphabetical order.
     */
    public static final String[] NAMES = { "ABE" , "BOB" , "CAM" , "DON" , "ELI" , "FAY" , "GUS" , "HAL" , "IAN" , "JAY" , "KAY" , "LEO" , "MAX" , "NED" , "OLA" , "PAT" , "QUE" , "RON" , "SAL" , "TED" , "UVA" , "VAL" , "WES" , "XIB" , "YEE" , "ZED" };
}
