// Stand-in for SweetBlue's com.idevicesinc.sweetblue.utils.GenericListener_Void (one-event listener).
package com.idevicesinc.sweetblue.utils;

public interface GenericListener_Void<T extends Event> {
    void onEvent(T e);
}
