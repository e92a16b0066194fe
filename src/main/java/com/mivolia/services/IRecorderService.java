/*
 * Defines a four-call remote interface to a recorder service, together with its binder plumbing. A
 * client passes the service's IBinder to RecorderServiceStub.asInterface and gets back either the
 * local stub or a RecorderServiceProxy. Each proxy method writes the interface token and its
 * arguments into a Parcel, sends it under a fixed transaction code, and reads back an exception
 * header and a result. On the service side, onTransact matches the code, checks the token, unpacks
 * the arguments, calls the abstract method a subclass implements, and writes the reply in the same
 * order. Listeners travel as binders and are rebuilt through
 * RecorderEventListenerStub.asInterface.
 */
package com.mivolia.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the recorder service. RecorderServiceStub receives calls on the service
 * side, and RecorderServiceProxy sends them from a client.
 */
public interface IRecorderService extends IInterface {


	/**
	 * Adds a listener for recorder events. Across processes the listener is sent as its binder, so
	 * the service receives an object built from that binder rather than the caller's own instance.
	 */
	void registerListener(RecorderServiceEventListener listener) throws RemoteException;

	/**
	 * Unregisters the given listener.
	 */
	void unregisterListener(RecorderServiceEventListener listener) throws RemoteException;

	/**
	 * Returns the current state of the recorder.
	 */
	int getState() throws RemoteException;

	/**
	 * Returns the id of the current recording, or -1 when none is running.
	 */
	long getRecordingId() throws RemoteException;


	/**
	 * Base class a service extends by supplying the four interface methods, while onTransact turns
	 * each incoming Parcel into one of those calls. The constructor registers this object under
	 * DESCRIPTOR so asInterface can find it in the same process.
	 */
	public abstract static class RecorderServiceStub extends Binder implements IRecorderService {
		/**
		 * Interface token checked by enforceInterface on every call. It must match on both ends,
		 * so changing it breaks every caller that writes the old token.
		 */
		private static final String DESCRIPTOR = "com.mivolia.services.IRecorderService";

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public RecorderServiceStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into this interface, generating a proxy if needed.
		 */
		public static IRecorderService asInterface(IBinder obj) {
			// A null binder gives a null interface rather than a proxy, so callers check the
			// result before use.
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the stub itself, so calls run directly without
			// marshalling. Otherwise a proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof test keeps a local object registered under the same descriptor but of
			// another type from being cast; such an object falls through to a proxy.
			if (((iin != null) && (iin instanceof IRecorderService))) {
				return ((IRecorderService) iin);
			}
			return new RecorderServiceProxy(obj);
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
				// Answers the standard request for the interface name; no token comes with it, so
				// enforceInterface is not called here.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_REGISTER_LISTENER: {
					// Throws SecurityException if the caller wrote a different interface token,
					// before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					// A null binder becomes a null listener, which is passed on to
					// registerListener as is.
					RecorderServiceEventListener listener = RecorderServiceEventListener.RecorderEventListenerStub.asInterface(data.readStrongBinder());
					// When the call comes from another process this runs on a binder pool thread,
					// so the implementation can be entered by several callers at once.
					this.registerListener(listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_UNREGISTER_LISTENER: {
					data.enforceInterface(DESCRIPTOR);
					RecorderServiceEventListener listener = RecorderServiceEventListener.RecorderEventListenerStub.asInterface(data.readStrongBinder());
					// Mirrors the register case, with the same token check and the same handling
					// of the listener binder.
					this.unregisterListener(listener);
					reply.writeNoException();
					return true;
				}

				// The two getter cases have no braces, so state and recordingId live in the
				// switch's shared scope and their names must stay distinct from each other.
				case TRANSACTION_GET_STATE:
					data.enforceInterface(DESCRIPTOR);
					int state = getState();
					// The exception header must come before the result, because the proxy calls
					// readException before readInt.
					reply.writeNoException();
					reply.writeInt(state);
					return true;
				case TRANSACTION_GET_RECORDING_ID:
					data.enforceInterface(DESCRIPTOR);
					long recordingId = this.getRecordingId();
					reply.writeNoException();
					// writeLong pairs with readLong in the proxy, and changing the type on one
					// side only misreads the reply.
					reply.writeLong(recordingId);
					return true;

			}
			// Codes this stub does not handle fall through to the Binder default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation. Every call obtains two pooled Parcels, writes the token and
		 * its arguments, makes a blocking transact, and then reads the exception header and the
		 * result. Both Parcels are recycled in finally, even when transact or readException
		 * throws.
		 */
		private static class RecorderServiceProxy implements IRecorderService {

			/**
			 * Binder of the service; every call goes through it, and a dead remote surfaces as a
			 * RemoteException from transact.
			 */
			private IBinder remote;

			RecorderServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this proxy, so passing it to asInterface again
				// yields a new proxy to the same service.
				return remote;
			}

			@Override
			public void registerListener(RecorderServiceEventListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, which arrives as null on the
					// service side.
					_data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
					// Flags 0 make the call synchronous, so the thread waits until the service has
					// written the reply.
					remote.transact(TRANSACTION_REGISTER_LISTENER, _data, _reply, 0);
					// Rethrows, in the caller, an exception the service wrote into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Unregisters the given listener.
			 */
			@Override
			public void unregisterListener(RecorderServiceEventListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
					remote.transact(TRANSACTION_UNREGISTER_LISTENER, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}


			/**
			 * Returns the current state of the recorder.
			 */
			@Override
			public int getState() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_GET_STATE, _data, _reply, 0);
					_reply.readException();
					// The read order mirrors the stub's write order: the exception header first,
					// then the int.
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Returns the id of the current recording, or -1 when none is running.
			 */
			@Override
			public long getRecordingId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_GET_RECORDING_ID, _data, _reply, 0);
					_reply.readException();
					return _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}


		}

		/**
		 * Transaction codes are the wire contract. Stub and proxy must use the same numbering and
		 * order.
		 */
		static final int TRANSACTION_REGISTER_LISTENER = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_UNREGISTER_LISTENER = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_GET_STATE = (IBinder.FIRST_CALL_TRANSACTION + 2);
		/**
		 * A new call goes after this one as +4, which leaves the existing codes unchanged.
		 */
		static final int TRANSACTION_GET_RECORDING_ID = (IBinder.FIRST_CALL_TRANSACTION + 3);

	}
}
