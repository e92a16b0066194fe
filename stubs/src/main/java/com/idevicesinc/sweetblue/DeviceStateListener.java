// Stand-in for SweetBlue's com.idevicesinc.sweetblue.DeviceStateListener: one event per state the
// device enters.
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Event;
import com.idevicesinc.sweetblue.utils.GenericListener_Void;

public interface DeviceStateListener extends GenericListener_Void<DeviceStateListener.StateEvent> {

    class StateEvent extends Event {
        private final BleDeviceState entered;

        StateEvent(BleDeviceState entered) {
            this.entered = entered;
        }

        public boolean didEnter(BleDeviceState state) {
            return entered == state;
        }
    }
}
