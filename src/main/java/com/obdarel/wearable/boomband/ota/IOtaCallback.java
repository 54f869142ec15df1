/*
 * Defines the callbacks through which a firmware-update service reports progress to a client, with
 * a Binder Stub and Proxy pair so the two can run in separate processes. A caller holding a remote
 * binder gets a Proxy, which writes the interface token and then the arguments into a Parcel and
 * sends it one-way. The Stub's onTransact checks that token, reads the arguments back in the same
 * order and calls the matching method on the implementation. The argument order in each Proxy
 * method and in its onTransact case must stay identical, because the parcel carries no field
 * names.
 */
package com.obdarel.wearable.boomband.ota;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method is a notification with no return value; a receiver implements it by extending Stub
 * and passing the Stub to the service.
 */
public interface IOtaCallback extends IInterface {
	void onCurrentStatus(int status) throws RemoteException;
	void onDeviceDiscovery() throws RemoteException;
	void onDeviceConnected() throws RemoteException;
	void onDFUServiceFound() throws RemoteException;
	void onDeviceDisconnected(int status) throws RemoteException;
	void onFileTransferStarted() throws RemoteException;
	void onFileTransfer(long sizeTotal, long sizeTransferred) throws RemoteException;
	void onFileTransferCompleted() throws RemoteException;
	void onFileTransferValidation() throws RemoteException;
	void onError(String message, int errorCode) throws RemoteException;
	
	/**
	 * Receiving side: being a Binder, an instance can be handed to another process, and incoming
	 * transactions arrive in onTransact.
	 */
	abstract class Stub extends Binder implements IOtaCallback {
		/**
		 * Interface token written first into every call parcel and checked on receipt; it is also
		 * the key that queryLocalInterface matches, so it must be identical on both sides.
		 */
		private static final String DESCRIPTOR = "com.obdarel.wearable.boomband.ota.IOtaCallback";
        /**
         * These codes are the wire contract between Stub and Proxy running in separate processes.
         * Both sides must be built with the same numbering, which starts at FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onCurrentStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDeviceDiscovery = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDeviceConnected = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDFUServiceFound = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onDeviceDisconnected = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onFileTransferStarted = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onFileTransfer = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onFileTransferCompleted = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onFileTransferValidation = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on its own binder
            // return it, which is how asInterface detects an in-process callback.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder into an IOtaCallback: a null binder gives null, a binder from this
         * process gives the Stub itself, and any other gives a Proxy.
         */
        public static IOtaCallback asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // In the local case the methods are plain Java calls, so they run synchronously on
                // the caller's thread and are not one-way.
                return iin instanceof IOtaCallback?(IOtaCallback)iin:new IOtaCallback.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes one incoming call; a handled code returns true, and reply is never written
         * except for the descriptor query.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            case TRANSACTION_onCurrentStatus:
                // Reads and checks the token written by writeInterfaceToken and throws
                // SecurityException on a mismatch; it also moves the read position past the token
                // so the following reads get the arguments.
                data.enforceInterface(DESCRIPTOR);
                this.onCurrentStatus(data.readInt());
                return true;
            case TRANSACTION_onDeviceDiscovery:
            	data.enforceInterface(DESCRIPTOR);
                this.onDeviceDiscovery();
            	return true;
            case TRANSACTION_onDeviceConnected:
            	data.enforceInterface(DESCRIPTOR);
            	this.onDeviceConnected();
            	return true;
            case TRANSACTION_onDFUServiceFound:
            	data.enforceInterface(DESCRIPTOR);
            	this.onDFUServiceFound();
            	return true;
            case TRANSACTION_onDeviceDisconnected:
            	data.enforceInterface(DESCRIPTOR);
            	this.onDeviceDisconnected(data.readInt());
            	return true;
            case TRANSACTION_onFileTransferStarted:
            	data.enforceInterface(DESCRIPTOR);
            	this.onFileTransferStarted();
            	return true;
            case TRANSACTION_onFileTransfer:
            	{
            		data.enforceInterface(DESCRIPTOR);
            		// Read order must match the Proxy's writes: total first, then transferred;
            		// swapping either side would silently swap the two longs.
            		long sizeTotal = data.readLong();
            		long sizeTransferred = data.readLong();
                    this.onFileTransfer(sizeTotal, sizeTransferred);
                    return true;
            	}
            case TRANSACTION_onFileTransferCompleted:
            	data.enforceInterface(DESCRIPTOR);
            	this.onFileTransferCompleted();
            	return true;
            case TRANSACTION_onFileTransferValidation:
            	data.enforceInterface(DESCRIPTOR);
            	this.onFileTransferValidation();
            	return true;
            case TRANSACTION_onError:
            	{
            		data.enforceInterface(DESCRIPTOR);
            		// String before int, matching the writes in the Proxy's onError.
            		String message = data.readString();
            		int errorCode = data.readInt();
            		this.onError(message, errorCode);
            		return true;
            	}
            // System query for the interface name, answered with DESCRIPTOR.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Other system codes are handled by Binder, and Binder returns false for an unknown
            // code.
            return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Sending side: stands in for a callback object that lives in another process and turns
		 * each call into one transaction on mRemote.
		 */
		private static class Proxy implements IOtaCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the constant directly, without a transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onCurrentStatus(int status) throws RemoteException {
                // The parcel comes from a pool; recycle in finally returns it even when transact
                // throws, for example when the remote process has died.
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    // With FLAG_ONEWAY, transact returns without waiting for the
                    // callee, so no reply parcel is passed, and an exception thrown in the
                    // client's handler never reaches the service. Every proxy method here sends
                    // this way.
                    this.mRemote.transact(TRANSACTION_onCurrentStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public void onDeviceDiscovery() throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onDeviceDiscovery, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            public void onDeviceConnected() throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onDeviceConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            public void onDFUServiceFound() throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onDFUServiceFound, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            /**
             * The status int is the only payload, read back with readInt in onTransact.
             */
            public void onDeviceDisconnected(int status) throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
            		_data.writeInt(status);
					this.mRemote.transact(TRANSACTION_onDeviceDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            public void onFileTransferStarted() throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onFileTransferStarted, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            /**
             * Both sizes travel as longs, total first, so the receiver can compute progress; for
             * example 2048 of 8192 is 25 percent.
             */
            public void onFileTransfer(long sizeTotal, long sizeTransferred) throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
            		_data.writeLong(sizeTotal);
            		_data.writeLong(sizeTransferred);
					this.mRemote.transact(TRANSACTION_onFileTransfer, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            public void onFileTransferCompleted() throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onFileTransferCompleted, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            public void onFileTransferValidation() throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onFileTransferValidation, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
            
            /**
             * writeString accepts null, and readString on the other side returns null.
             */
            public void onError(String message, int errorCode) throws RemoteException {
            	Parcel _data = Parcel.obtain();
            	
            	try {
            		_data.writeInterfaceToken(DESCRIPTOR);
            		_data.writeString(message);
            		_data.writeInt(errorCode);
					this.mRemote.transact(TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
            }
		}
	}
}
