package com.mivolia.core;

import android.content.Context;
import android.util.Log;

import com.b.a.ai;
import com.b.a.ak;
import com.b.a.al;
import com.b.a.av;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceManager{

    private static DeviceManager instance;
    private com.b.a.n manager;
    private com.b.a.j device;
    private static Context appContext;
    private static List<StateListener> listeners = new ArrayList<>();
    private int vibrationCount = 0;
    private int pendingCount = 0;
    private String vibrationLog = "";
    private final int stateConnected = 0;
    private final int stateDisconnected = 1;
    private final int stateConnecting = 2;

    protected DeviceManager() {}

    public static DeviceManager getInstance(Context context, StateListener stateListener) {
        if(instance == null) {
            instance = new DeviceManager();
            appContext = context;
        }

        appContext = context;
        listeners.add(stateListener);

        return instance;
    }

    public static DeviceManager getInstance(Context context) {
        if(instance == null) {
            instance = new DeviceManager();
            appContext = context;
        }

        appContext = context;

        return instance;
    }

    public boolean isConnected() {
        if(device == null)  return false;
        return device.a(com.b.a.m.CONNECTED);
    }

    public void connect() {
        com.b.a.o managerOptions = new com.b.a.o();
        managerOptions.au = com.b.a.f.s.a;
        manager = com.b.a.n.a(appContext, managerOptions);

        manager.a(new DiscoveryListener());
        com.b.a.f.d_2.a(appContext, new com.b.a.f.d_2.b_2() {
            @Override
            public com.b.a.f.d_2.a_2.b_2 a(com.b.a.f.d_2.a_2.a_3 evt) {
                com.b.a.f.d_2.a_2.b_2 ticket = super.a(evt);
                if (evt.f()) {
                    manager.c();
                }
                return ticket;
            }
        });

    }

    private final class DiscoveryListener implements al {

        private boolean discovered = false;

        @Override
        public void onEvent(com.b.a.f.j e) {
            al.a_2 event = (al.a_2) e;
            handleDiscovery(event);
        }

        public void handleDiscovery(al.a_2 event) {
            if (event.a(al.b_2.DISCOVERED))
            {
                com.b.a.j device = event.a();
                if (device.f().equals("asnore"))
                {
                    manager.h();
                    DeviceManager.this.device = device;
                    discover();
                }
            }
        }
    }

    private void discover() {
        notifyListeners(stateConnecting);
        device.a((ai) result -> handleConnectionResult(result));
    }

    private void handleConnectionResult(ai.a_2 result)
    {
        if (result.b())
        {
            writeVibrationBytes(2000, 0, 1);
            notifyListeners(stateConnected);
            device.a(new ConnectionStateListener());

        }
        else if (!result.c())
        {
            Log.e("MyApp", "Device failed to connect. Fail Event: " + result.a());
        }
    }

    public class ConnectionStateListener implements ak
    {
        @Override
        public void onEvent(com.b.a.f.j e) {
            ak.a_2 event = (ak.a_2)e;
            handleStateChange(event);
        }

        public void handleStateChange(ak.a_2 event)
        {
            if(event.a(com.b.a.m.DISCONNECTED)) {
                notifyListeners(stateDisconnected);
                manager.d();
                connect();
            }
            if(event.a(com.b.a.m.CONNECTED) || event.a(com.b.a.m.INITIALIZED)) {
                notifyListeners(stateConnected);
            }
            if(event.a(com.b.a.m.CONNECTING) || event.a(com.b.a.m.CONNECTING_OVERALL)){
                notifyListeners(stateConnecting);
            }

        }
    }

    public void sendVibration(boolean init, boolean max, boolean hasInquiryId, String submitCode) {
        if(device != null) {
            AppSettings settings = AppSettings.getInstance(appContext);
            int[] wearableSettings = settings.getWearableVibrationSettings();
            if(init) {
                // reset the counters and send the initial pattern
                vibrationCount = 0;
                vibrationLog = "";
                pendingCount = 0;
                writeVibrationBytes(2000, 0, 1);
            } else if(max) {
                writeVibrationBytes( wearableSettings[0], wearableSettings[1], Integer.MAX_VALUE);
            } else {
                writeVibrationBytes( wearableSettings[0], wearableSettings[1], wearableSettings[2]);
            }

            //append the vibration to the log

            if(hasInquiryId && submitCode != null && submitCode.contains("<")) {
                vibrationCount++;
                String log0 = submitCode.split("<")[0];
                long log1 = Long.parseLong(  submitCode.split("<")[1] );
                vibrationLog = vibrationLog + "," + log0 + "<" + log1;
                Log.d("", "vibration sent " + vibrationCount);
            }

        }

    }

    // on, off and count are sent as two bytes each, high byte first
    private void writeVibrationBytes(long on, long off, int count) {
        final UUID VBRATOR_PATTERN = UUID.fromString("");
        byte[] data = new byte[]{
                (byte) (on / 0x100),
                (byte) (on % 0x100),
                (byte) (off / 0x100),
                (byte) (off % 0x100),
                (byte) (count / 0x100),
                (byte) (count % 0x100)
        };

        device.a(VBRATOR_PATTERN, data, result -> logWriteResult(result));
    }

    private static void logWriteResult(av.a_2 result)
    {
        if (result.r())
        {
            Log.d(result.u(), "written");
        }
    }

    public void stopVibrating() {
        byte[] Read_From_StopVibration = new byte[]{
                (byte) (0),
                (byte) (0),
                (byte) (0),
                (byte) (0),
                (byte) (0),
                (byte) (0)
        };

        if(device != null) {
            final UUID VBRATOR_PATTERN = UUID.fromString("");
            device.a(VBRATOR_PATTERN, Read_From_StopVibration, result -> logStopWriteResult(result));
        }

    }

    private static void logStopWriteResult(av.a_2 result)
    {
        if (result.r())
        {
            Log.d(result.u(), "written");
        }
    }

    public void resetVibrator() {
        byte[] Read_From_ResetVibrator = new byte[]{
                (byte) (0),
        };

        if(device != null) {
            final UUID RESET_SERVICE = UUID.fromString("");
            device.a(RESET_SERVICE, Read_From_ResetVibrator , result -> logResetWriteResult(result));
        }

    }

    private static void logResetWriteResult(av.a_2 result)
    {
        if (result.r())
        {
            Log.d(result.u(), "written");
        }
    }

    public int getVibrationCount() {
        return this.vibrationCount;
    }

    public String getVibrationLog() {
        return this.vibrationLog;
    }

    public int getRemainingVibrations() {
        if(pendingCount < 1)    return pendingCount;
        else                    return pendingCount - 2;
    }

    public void notifyListeners(int state) {
        for(StateListener stateListener : listeners) {
            if(state == stateConnected) stateListener.onStateConnected();
            else if(state == stateDisconnected) stateListener.onStateDisconnected();
            else if(state == stateConnecting) stateListener.onStateConnecting();
        }
    }

    public void removeListener(StateListener stateListener) {
        listeners.remove(stateListener);
    }

}
