// Stand-in for SweetBlue's com.idevicesinc.sweetblue.ReadWriteListener: the outcome of a write.
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Event;
import com.idevicesinc.sweetblue.utils.GenericListener_Void;

public interface ReadWriteListener extends GenericListener_Void<ReadWriteListener.ReadWriteEvent> {

    class ReadWriteEvent extends Event {
        private final BleDevice device;
        private final boolean success;

        ReadWriteEvent(BleDevice device, boolean success) {
            this.device = device;
            this.success = success;
        }

        public boolean wasSuccess() {
            return success;
        }

        public String macAddress() {
            return device.getMacAddress();
        }
    }
}
