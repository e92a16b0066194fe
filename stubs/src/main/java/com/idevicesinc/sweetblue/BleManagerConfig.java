// Stand-in for SweetBlue's com.idevicesinc.sweetblue.BleManagerConfig. The stand-in reports every
// discovery at once, which is what scanReportDelay = Interval.DISABLED asks for.
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

public class BleManagerConfig {
    public Interval scanReportDelay = Interval.DISABLED;
}
