/*
 * Callbacks that DeviceManager.notifyListeners invokes, one for each connection state: connected,
 * disconnected and connecting.
 */
package com.mivolia.core;

public interface StateListener {
    void onStateConnected();
    void onStateDisconnected();
    void onStateConnecting();
}
