// Stand-in for SweetBlue's com.idevicesinc.sweetblue.BleDeviceState (the states DeviceManager reads).
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    DISCOVERED,
    DISCONNECTED,
    CONNECTING_OVERALL,
    CONNECTING,
    CONNECTED,
    INITIALIZED
}
