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
     * The duration active has changed.
     */
    void onDurationChanged(long duration) throws RemoteException;


    /**
     * Indicates progress for an analysis run.
     *
     * @param audioStartTime      the start time for the samples being processed.
     * @param audioDuration       the duration for the samples being processed.
     * @param totalAudioDuration  the total duration of the audio
     * @param remainingAudioEnd   an approximation of the remaining, unprocessed audio
     */
    void onProgressUpdate(
            long audioStartTime,
            long audioDuration,
            long totalAudioDuration,
            long remainingAudioEnd
    ) throws RemoteException;


    /**
     * Processing has completed.
     */
    void onCompleted(boolean success, String fileName) throws RemoteException;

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
                case TRANSACTION_ON_DURATION_CHANGED: {
                    data.enforceInterface(DESCRIPTOR);
                    long duration = data.readLong();
                    this.onDurationChanged(duration);
                    return true;
                }
                case TRANSACTION_ON_PROGRESS_UPDATE: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match the proxy's write order exactly: start time, duration,
                    // total duration, remaining. Swapping two reads silently mixes up the values.
                    long audioStartTime = data.readLong();
                    long audioDuration = data.readLong();
                    long totalAudioDuration = data.readLong();
                    long remainingAudioEnd = data.readLong();
                    this.onProgressUpdate(audioStartTime, audioDuration, totalAudioDuration, remainingAudioEnd);
                    return true;
                }
                case TRANSACTION_ON_COMPLETED: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int: the proxy writes 1 or 0, and any nonzero
                    // value reads as true.
                    boolean success = data.readInt() != 0;
                    // May be null, because the proxy passes a null fileName through writeString
                    // unchanged.
                    String fileName = data.readString();
                    this.onCompleted(success, fileName);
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
             * The duration active has changed.
             */
            @Override
            public void onDurationChanged(long duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(duration);
                    remote.transact(TRANSACTION_ON_DURATION_CHANGED, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Indicates progress for an analysis run.
             *
             * @param audioStartTime     the start time for the samples being processed.
             * @param audioDuration      the duration for the samples being processed.
             * @param totalAudioDuration the total duration of the audio
             * @param remainingAudioEnd  an approximation of the remaining, unprocessed audio
             */
            @Override
            public void onProgressUpdate(long audioStartTime, long audioDuration, long totalAudioDuration, long remainingAudioEnd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(audioStartTime);
                    _data.writeLong(audioDuration);
                    _data.writeLong(totalAudioDuration);
                    _data.writeLong(remainingAudioEnd);
                    // Values are written in the order the stub reads them back.
                    remote.transact(TRANSACTION_ON_PROGRESS_UPDATE, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }



            }

            /**
             * Processing has completed.
             */
            @Override
            public void onCompleted(boolean success, String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    _data.writeString(fileName);
                    remote.transact(TRANSACTION_ON_COMPLETED, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes shared with the stub's switch. Both sides must keep the same numbering.
         */
        static final int TRANSACTION_ON_STATUS_CHANGED = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_ON_DURATION_CHANGED = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_ON_PROGRESS_UPDATE = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_ON_COMPLETED = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }
}
