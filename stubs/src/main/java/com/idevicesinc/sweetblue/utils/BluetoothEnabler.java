// Stand-in for SweetBlue's com.idevicesinc.sweetblue.utils.BluetoothEnabler. The stand-in's
// simulated Bluetooth radio is always on, so start() hands the filter one event that is done, on
// the main thread.
package com.idevicesinc.sweetblue.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BluetoothEnabler {

    public interface BluetoothEnablerFilter {

        final class Please {
            private Please() {
            }

            public static Please doNext() {
                return new Please();
            }
        }

        final class BluetoothEnablerEvent extends Event {
            private final boolean done;

            BluetoothEnablerEvent(boolean done) {
                this.done = done;
            }

            public boolean isDone() {
                return done;
            }
        }

        Please onEvent(BluetoothEnablerEvent e);
    }

    public static class DefaultBluetoothEnablerFilter implements BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return Please.doNext();
        }
    }

    private BluetoothEnabler() {
    }

    /**
     * The context is unused, and the Please the filter returns is ignored, so no further event
     * follows, unlike SweetBlue's enabler, which steps through its stages as the filter's answers
     * direct.
     */
    public static void start(Context context, final BluetoothEnablerFilter filter) {
        new Handler(Looper.getMainLooper()).post(
                () -> filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(true)));
    }
}
