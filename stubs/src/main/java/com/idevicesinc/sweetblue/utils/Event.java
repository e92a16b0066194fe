// Stand-in for SweetBlue's com.idevicesinc.sweetblue.utils.Event (base of the listeners' events).
package com.idevicesinc.sweetblue.utils;

public abstract class Event {
}
