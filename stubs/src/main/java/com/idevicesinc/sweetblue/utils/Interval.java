// Stand-in for SweetBlue's com.idevicesinc.sweetblue.utils.Interval (only DISABLED is used).
package com.idevicesinc.sweetblue.utils;

public final class Interval {

    public static final Interval DISABLED = new Interval();

    private Interval() {
    }
}
