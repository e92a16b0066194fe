// Stand-in for SweetBlue's com.idevicesinc.sweetblue.DeviceConnectListener: called once the
// device is connected and initialized (the stand-in's simulated peripherals always connect).
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Event;
import com.idevicesinc.sweetblue.utils.GenericListener_Void;

public interface DeviceConnectListener extends GenericListener_Void<DeviceConnectListener.ConnectEvent> {

    class ConnectEvent extends Event {
        private final BleDevice device;

        ConnectEvent(BleDevice device) {
            this.device = device;
        }

        public boolean wasSuccess() {
            return device.is(BleDeviceState.INITIALIZED);
        }

        public boolean isRetrying() {
            return false;
        }

        /** Why the connection failed: the stand-in's connections do not fail, so null. */
        public Event failEvent() {
            return null;
        }
    }
}
