package com.mivolia.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the recorder service uses to report back to a client. Every proxy call is
 * sent one-way, so the sender never waits for the listener.
 */
public interface RecorderServiceEventListener extends IInterface {

    /**
     * Status of the recorder may have changed
     */
    void onStatusChanged(int state) throws RemoteException;

    /**
     * The recording's row has been created with this id.
     */
    void onRecordingCreated(long recordingId) throws RemoteException;


    /**
     * The recording has ended, with its results.
     *
     * @param duration             the recorded time in ms
     * @param snoringScore         the snoring time as a percentage of the recorded time
     * @param grindingScore        the saved grinding groups per hour
     * @param grindingTotalSamples the number of saved grinding groups
     */
    void onRecordingFinished(
            long duration,
            long snoringScore,
            long grindingScore,
            long grindingTotalSamples
    ) throws RemoteException;


    /**
     * A snoring or grinding event calls for biofeedback.
     *
     * @param vibrate whether to vibrate
     * @param event   the event type and time: "1<time" for snoring, "0<time" for grinding
     */
    void onBiofeedback(boolean vibrate, String event) throws RemoteException;

    public abstract static class RecorderEventListenerStub extends Binder implements RecorderServiceEventListener {
        /**
         * Must match on both ends. enforceInterface rejects calls that carry any other token.
         */
        private static final String DESCRIPTOR = "com.mivolia.services.IRecorderServiceEventListener";

        /**
         * Construct the stub and attach it to the interface.
         */
        public RecorderEventListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into this interface, generating a proxy if needed.
         */
        public static RecorderServiceEventListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local stub when the listener lives in this process. Otherwise a proxy is
            // created.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RecorderServiceEventListener))) {
                return ((RecorderServiceEventListener) iin);
            }
            return new RecorderEventListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Invoked on the receiving end of a RPC API.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_ON_STATUS_CHANGED: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    // No reply is written. The proxy sends this call one-way and reads no reply,
                    // so exceptions thrown by the callback never reach the sender.
                    this.onStatusChanged(state);
                    return true;
                }
                case TRANSACTION_ON_RECORDING_CREATED: {
                    data.enforceInterface(DESCRIPTOR);
                    long recordingId = data.readLong();
                    this.onRecordingCreated(recordingId);
                    return true;
                }
                case TRANSACTION_ON_RECORDING_FINISHED: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match the proxy's write order exactly: duration, snoring
                    // score, grinding score, grinding total. Swapping two reads silently mixes up
                    // the values.
                    long duration = data.readLong();
                    long snoringScore = data.readLong();
                    long grindingScore = data.readLong();
                    long grindingTotalSamples = data.readLong();
                    this.onRecordingFinished(duration, snoringScore, grindingScore, grindingTotalSamples);
                    return true;
                }
                case TRANSACTION_ON_BIOFEEDBACK: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int: the proxy writes 1 or 0, and any nonzero
                    // value reads as true.
                    boolean vibrate = data.readInt() != 0;
                    // May be null, because the proxy passes a null event through writeString
                    // unchanged.
                    String event = data.readString();
                    this.onBiofeedback(vibrate, event);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }


        private static class RecorderEventListenerProxy implements RecorderServiceEventListener {
            private IBinder remote;

            RecorderEventListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }


            @Override
            public void onStatusChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is
                    // needed. A dead receiver can still raise RemoteException here.
                    remote.transact(TRANSACTION_ON_STATUS_CHANGED, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * The recording's row has been created with this id.
             */
            @Override
            public void onRecordingCreated(long recordingId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(recordingId);
                    remote.transact(TRANSACTION_ON_RECORDING_CREATED, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * The recording has ended, with its results.
             *
             * @param duration             the recorded time in ms
             * @param snoringScore         the snoring time as a percentage of the recorded time
             * @param grindingScore        the saved grinding groups per hour
             * @param grindingTotalSamples the number of saved grinding groups
             */
            @Override
            public void onRecordingFinished(long duration, long snoringScore, long grindingScore, long grindingTotalSamples) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(duration);
                    _data.writeLong(snoringScore);
                    _data.writeLong(grindingScore);
                    _data.writeLong(grindingTotalSamples);
                    // Values are written in the order the stub reads them back.
                    remote.transact(TRANSACTION_ON_RECORDING_FINISHED, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }



            }

            /**
             * A snoring or grinding event calls for biofeedback.
             */
            @Override
            public void onBiofeedback(boolean vibrate, String event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(vibrate ? 1 : 0);
                    _data.writeString(event);
                    remote.transact(TRANSACTION_ON_BIOFEEDBACK, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes shared with the stub's switch. Both sides must keep the same numbering.
         */
        static final int TRANSACTION_ON_STATUS_CHANGED = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_ON_RECORDING_CREATED = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_ON_RECORDING_FINISHED = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_ON_BIOFEEDBACK = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }
}
