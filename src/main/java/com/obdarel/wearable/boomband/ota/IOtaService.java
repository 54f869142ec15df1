/*
 * Binder glue in the AIDL pattern. Stub receives transactions and dispatches them to the service's
 * implementation. Proxy marshals calls onto a remote binder. asInterface returns the local object
 * in the same process and a Proxy otherwise. Both sides must agree on the descriptor token and the
 * four transaction codes.
 */
package com.obdarel.wearable.boomband.ota;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The OTA service's binder interface: clients register for IOtaCallback events and start or
 * reset an upgrade. Written in the form of IOtaCallback.
 */
public interface IOtaService extends IInterface {
	void registerCallback(IOtaCallback cb) throws RemoteException;
	void unregisterCallback(IOtaCallback cb) throws RemoteException;
	void startOta(String address) throws RemoteException;
	void reset() throws RemoteException;

	abstract class Stub extends Binder implements IOtaService {
		private static final String DESCRIPTOR = "com.obdarel.wearable.boomband.ota.IOtaService";
		/**
		 * The codes are numbered by their order from FIRST_CALL_TRANSACTION; changing the order
		 * breaks any client built against the old numbering.
		 */
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_startOta = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			// Registering this object under the descriptor is what lets queryLocalInterface return
			// it in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IOtaService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process, the object is called directly and no parcels are used.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IOtaService) {
				return (IOtaService) iin;
			}
			return new IOtaService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_registerCallback:
				// enforceInterface rejects a parcel whose interface token is not this descriptor.
				data.enforceInterface(DESCRIPTOR);
				this.registerCallback(IOtaCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterCallback:
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(IOtaCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_startOta:
				data.enforceInterface(DESCRIPTOR);
				this.startOta(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_reset:
				data.enforceInterface(DESCRIPTOR);
				this.reset();
				reply.writeNoException();
				return true;
			// Answers interface-descriptor queries with the token.
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IOtaService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public void registerCallback(IOtaCallback cb) throws RemoteException {
				call(TRANSACTION_registerCallback, cb, null);
			}

			public void unregisterCallback(IOtaCallback cb) throws RemoteException {
				call(TRANSACTION_unregisterCallback, cb, null);
			}

			public void startOta(String address) throws RemoteException {
				call(TRANSACTION_startOta, null, address);
			}

			public void reset() throws RemoteException {
				call(TRANSACTION_reset, null, null);
			}

			/** Writes the token and the call's one argument (a callback or the address), then waits for the reply. */
			private void call(int code, IOtaCallback cb, String address) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// register and unregister send the callback's binder, and null when there is
					// none; reset sends only the token.
					if (code == TRANSACTION_registerCallback || code == TRANSACTION_unregisterCallback) {
						_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					} else if (code == TRANSACTION_startOta) {
						_data.writeString(address);
					}
					// Flags 0 makes a two-way call that blocks until the reply arrives.
					this.mRemote.transact(code, _data, _reply, 0);
					// Rethrows on this side an exception that the remote side wrote into the
					// reply.
					_reply.readException();
				} finally {
					// Both parcels are recycled in finally, even when transact or readException
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
