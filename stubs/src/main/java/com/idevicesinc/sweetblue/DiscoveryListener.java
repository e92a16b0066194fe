// Stand-in for SweetBlue's com.idevicesinc.sweetblue.DiscoveryListener.
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Event;
import com.idevicesinc.sweetblue.utils.GenericListener_Void;

public interface DiscoveryListener extends GenericListener_Void<DiscoveryListener.DiscoveryEvent> {

    /**
     * Only DISCOVERED exists here, while SweetBlue's LifeCycle also has REDISCOVERED and
     * UNDISCOVERED.
     */
    enum LifeCycle {
        DISCOVERED
    }

    class DiscoveryEvent extends Event {
        private final BleDevice device;
        private final LifeCycle lifeCycle;

        DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
            this.device = device;
            this.lifeCycle = lifeCycle;
        }

        public BleDevice device() {
            return device;
        }

        public boolean was(LifeCycle lifeCycle) {
            return this.lifeCycle == lifeCycle;
        }
    }
}
