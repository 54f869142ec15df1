/*
 * Runs a firmware update over Bluetooth LE as a bound, sticky service. startOta records the target
 * address; discovery begins either 20 s later or 1 s after the band drops its bond. The service
 * then scans for that address advertising the update name, connects through DfuManager with a 10 s
 * timeout, and once the update service is found it streams the bundled firmware resource. Each
 * step runs as a message on mHandler, and every end path goes through handleIdle, which sets
 * mStatus, releases the wake lock and broadcasts the status. DfuManager events arrive through the
 * DfuManagerCallbacks methods and are relayed to every registered IOtaCallback, with mMutex
 * serializing all use of mCallbacks.
 */
package com.obdarel.wearable.boomband.ota;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.obdarel.wearable.boomband.R;

import java.io.InputStream;

@SuppressLint("NewApi")
public class OtaService extends Service implements DfuManagerCallbacks {
	private static final String TAG = "OtaService";
	
	/**
	 * All in milliseconds: scan length, delay after unbonding, fallback wait after startOta, and
	 * connect timeout.
	 */
	private static final int DO_DISCOVERY_TIMEOUT 	= 15000;
	private static final int DO_DISCOVERY_DELAY		= 1000;
	private static final int DO_DISCOVERY_WAIT		= 20000;
	private static final int DO_CONNECT_TIMEOUT		= 10000;
	
	private static final int MSG_DO_DISCOVERY		= 0;
	private static final int MSG_DO_STOP_DISCOVERY 	= 1;
	private static final int MSG_DO_CONNECT 		= 2;
	private static final int MSG_DO_STOP_CONNECT	= 3;
	private static final int MSG_DO_UPGRADING		= 4;
	private static final int MSG_DO_IDLE			= 5;
	
	/**
	 * Reason carried in msg.obj of MSG_DO_STOP_DISCOVERY, so one handler covers both a found
	 * device and a scan timeout.
	 */
	private static final int STOP_DISCOVERY_FOUND	= 0;
	private static final int STOP_DISCOVERY_TIMEOUT = 1;
	
	/**
	 * Guards mCallbacks, because RemoteCallbackList throws IllegalStateException when
	 * beginBroadcast is called while another broadcast is open.
	 */
	private final Object mMutex = new Object();
	
	/**
	 * Set by startOta and cleared when discovery starts, so a later bond change cannot schedule a
	 * second discovery.
	 */
	private boolean mReqEnterOta;
	private String mDeviceAddress;
	private int mStatus;
	
	private PowerManager.WakeLock mWakeLock;
	private BluetoothManager 	mBluetoothManager;
	private BluetoothAdapter 	mBluetoothAdapter;
	private BluetoothDevice		mDevice;
	
	private DfuManager			mDFUManager;
	
	/**
	 * Runs every update step one after another on this handler's looper; MSG_DO_STOP_DISCOVERY and
	 * MSG_DO_IDLE must always carry a boxed Integer in obj, or the casts fail.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			default: break;

			case MSG_DO_DISCOVERY:
				handleDiscovery();
				break;
			
			case MSG_DO_STOP_DISCOVERY:
				handleDiscoveryStop((Integer)msg.obj);
				break;
				
			case MSG_DO_CONNECT:
				handleConnect();
				break;
				
			case MSG_DO_STOP_CONNECT:
				handleConnectStop();
				break;
			case MSG_DO_UPGRADING:
				handleUpgrading();
				break;
				
			case MSG_DO_IDLE:
				{
					handleIdle((Integer)msg.obj);
					break;
				}
			}
		}
	};
	
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.v(TAG, "ROM OTA SCAN: " + device.getName() + "[" + device.getAddress() + "], RSSI: " + rssi);
			if(device != null) {
				// Both the requested address and the update name must match; the same address seen
				// under another name is ignored.
				if(device.getAddress().equals(mDeviceAddress)) {
					if(OtaManager.OTA_NAME.equals(device.getName())) {
						mDevice = device;
						// Removing before sending drops the pending 15 s timeout, so the run
						// cannot later end as STATE_IDLE_DISCOVERY, and it leaves only one stop
						// message queued even if the device is seen several times.
						mHandler.removeMessages(MSG_DO_STOP_DISCOVERY);
						Message msg = mHandler.obtainMessage(MSG_DO_STOP_DISCOVERY, STOP_DISCOVERY_FOUND);
						mHandler.sendMessage(msg);
					}
				}
			}
		}
		
	};
	
	private BroadcastReceiver mBondChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
        	BluetoothDevice device  = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	if(device != null) {
        		if(device.getAddress().equals(mDeviceAddress)) {
        			// Defaulting to BOND_BONDED keeps an intent without the extra from counting as
        			// an unbond.
        			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        			// Discovery starts once the band has dropped its bond
        			if(state == BluetoothDevice.BOND_NONE) {
	        			if(mReqEnterOta) {	        				
	        				// Removing first replaces the 20 s fallback queued by startOta with a
	        				// 1 s delay, so only one discovery message is pending.
	        				mHandler.removeMessages(MSG_DO_DISCOVERY);
	        				mHandler.sendEmptyMessageDelayed(MSG_DO_DISCOVERY, DO_DISCOVERY_DELAY);
	        			}
        			}
        		}
        	}
		}
		
	};
	
	private void handleDiscovery() {
		// Discovery only starts from STATE_IDLE; after a run ends in an IDLE_ code, a client must
		// call reset before a new startOta can scan.
		if(mStatus == OtaManager.STATE_IDLE) {
			mReqEnterOta = false;
			mStatus = OtaManager.STATE_DISCOVERY;
			// Held from here until handleIdle; if the status check above fails, no lock is taken.
			mWakeLock.acquire();	
			synchronized(mMutex) {
				final int N = mCallbacks.beginBroadcast();
	            for (int i=0; i<N; i++) {
	                try {
	                    mCallbacks.getBroadcastItem(i).onDeviceDiscovery();
	                } catch (RemoteException e) {
	                	e.printStackTrace();
	                }
	            }
	            mCallbacks.finishBroadcast();	
			}
			mBluetoothAdapter.startLeScan(mLEScanCallback);
			Message msg = mHandler.obtainMessage(MSG_DO_STOP_DISCOVERY, STOP_DISCOVERY_TIMEOUT);
			mHandler.sendMessageDelayed(msg, DO_DISCOVERY_TIMEOUT);
		}
	}

	private void handleDiscoveryStop(int reason) {
		// The scan stops on both paths before the run either continues or ends.
		mBluetoothAdapter.stopLeScan(mLEScanCallback);
		if(reason == STOP_DISCOVERY_FOUND) {
			mHandler.sendEmptyMessage(MSG_DO_CONNECT);
		} else {
			Message msg = mHandler.obtainMessage(MSG_DO_IDLE, OtaManager.STATE_IDLE_DISCOVERY);
			mHandler.sendMessage(msg);	
		}
	}

	private void handleConnect() {
		mStatus = OtaManager.STATE_CONNECTING;
		mDFUManager.connect(getApplicationContext(), mDevice);
		// Cancelled by onDFUServiceFound or by handleIdle; if it fires, handleConnectStop ends the
		// run as STATE_IDLE_CONNECT.
		mHandler.sendEmptyMessageDelayed(MSG_DO_STOP_CONNECT, DO_CONNECT_TIMEOUT);
	}
	
	private void handleConnectStop() {
		Message msg = mHandler.obtainMessage(MSG_DO_IDLE, OtaManager.STATE_IDLE_CONNECT);
		mHandler.sendMessage(msg);		
	}
	
	private void handleUpgrading() {
		// Skip if the connect attempt has already timed out
		if(mStatus != OtaManager.STATE_IDLE_CONNECT) {
			mStatus = OtaManager.STATE_UPGRADING;
		    InputStream inputStream = getResources().openRawResource(R.raw.boomband_firmware);
	        mDFUManager.openFile(inputStream);
	        mDFUManager.enableNotification();
		}
	}
	
	private void handleIdle(int reason) {
		Log.v(TAG, "Idle due to " + OtaManager.stateToString(reason));
		// Once validation has set STATE_IDLE_UPGRADE, later reasons do not overwrite it; for
		// example a disconnect after validation leaves mStatus at 3 rather than 5.
		if(mStatus != OtaManager.STATE_IDLE_UPGRADE) {
			mStatus = reason;
		}
		// A run that ends while connecting drops its pending connect timeout, which would end
		// the run again, or a later one.
		mHandler.removeMessages(MSG_DO_STOP_CONNECT);
		// A discovery timeout never opened a GATT connection, so there is nothing to disconnect.
		if(reason != OtaManager.STATE_IDLE_DISCOVERY) {
			mDFUManager.disconnect();
			mDFUManager.closeBluetoothGatt();
		}
		// The check guards against releasing twice when handleIdle runs more than once per run,
		// for example after onError followed by onDeviceDisconnected; a counted wake lock throws
		// if released more times than it was acquired.
		if(mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onCurrentStatus(mStatus);
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		mStatus = OtaManager.STATE_IDLE;
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the scan and transfer while the screen
		// is off.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "boom-band:ota");
		mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mDFUManager = DfuManager.getDFUManager();
		// Routes DfuManager events to this service's DfuManagerCallbacks methods.
		mDFUManager.setGattCallbacks(this);
		
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBondChangedReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBondChangedReceiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDeviceConnected() {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " connected");
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onDeviceConnected();
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}
	}
	
	@Override
	public void onDFUServiceFound() {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " service found");
		// The service was found in time, so the connect timeout is dropped before the upgrade step
		// is queued.
		mHandler.removeMessages(MSG_DO_STOP_CONNECT);
		mHandler.sendEmptyMessage(MSG_DO_UPGRADING);
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onDFUServiceFound();
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}
	}
	
	@Override
	public void onDeviceDisconnected() {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " disconnect");
		// Ends the run through handleIdle with STATE_IDLE_DISCONNECT, unless an upgrade has
		// already been validated.
		Message msg = mHandler.obtainMessage(MSG_DO_IDLE, OtaManager.STATE_IDLE_DISCONNECT);
		mHandler.sendMessage(msg);	
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onDeviceDisconnected(mStatus);
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}
	}
	
	@Override
	public void onFileTransferStarted() {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " start transfer file");
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onFileTransferStarted();
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}		
	}
	
	@Override
	public void onFileTransfer(long sizeTransferred) {
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    // Pairs the byte count from DfuManager with the total file size, so clients
                    // receive both values that IOtaCallback carries.
                    mCallbacks.getBroadcastItem(i).onFileTransfer(mDFUManager.getFileSize(), sizeTransferred);
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}			
	}
	
	@Override
	public void onFileTransferCompleted() {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " file transfer completed");
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onFileTransferCompleted();
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}	
	}
	
	@Override
	public void onFileTransferValidation() {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " validate file");
		// The success code set here survives the later idle transition because of the check in
		// handleIdle.
		mStatus = OtaManager.STATE_IDLE_UPGRADE;

		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onFileTransferValidation();
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}	
	}
	
	@Override
	public void onError(String message, int errorCode) {
		Log.v(TAG, "ROM OTA: " + mDeviceAddress + " error: " + message);
		// Ends the run as STATE_IDLE_ERROR; handleIdle keeps STATE_IDLE_UPGRADE if validation
		// already happened.
		Message msg = mHandler.obtainMessage(MSG_DO_IDLE, OtaManager.STATE_IDLE_ERROR);
		mHandler.sendMessage(msg);		
		synchronized(mMutex) {
			final int N = mCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onError(message, errorCode);
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();	
		}	
	}
	
	/**
	 * Tracks clients by binder and drops any whose process dies, so a crashed client does not stay
	 * in the broadcast list.
	 */
	final RemoteCallbackList<IOtaCallback> mCallbacks
    	= new RemoteCallbackList<IOtaCallback>();
	
	private final IOtaService.Stub mBinder = new IOtaService.Stub() {

		@Override
		public void registerCallback(IOtaCallback cb) throws RemoteException {
			if(cb != null) {
				synchronized(mMutex) {
					// The current status is sent before registration and under the mutex, so a new
					// client gets a starting value before any broadcast can reach it.
					cb.onCurrentStatus(mStatus);
					mCallbacks.register(cb);
				}
			}
		}

		@Override
		public void unregisterCallback(IOtaCallback cb) throws RemoteException {
			if(cb != null) {
				synchronized(mMutex) {
					mCallbacks.unregister(cb);
				}
			}	
		}
		
		@Override
		public void startOta(String address) {
			// The status is not checked here; the queued discovery only acts when mStatus is
			// STATE_IDLE.
			mDeviceAddress = address;
			mReqEnterOta = true;
			// Fallback so discovery still starts if no bond change to BOND_NONE arrives within 20
			// s.
			mHandler.sendEmptyMessageDelayed(MSG_DO_DISCOVERY, DO_DISCOVERY_WAIT);
		}
		
		@Override
		public void reset() throws RemoteException {
			// Only the end states 0 to 5 return to STATE_IDLE; during discovery, connecting or
			// upgrading the call changes nothing and does not stop the run.
			switch(mStatus) {
			case OtaManager.STATE_IDLE:
			case OtaManager.STATE_IDLE_DISCOVERY:
			case OtaManager.STATE_IDLE_CONNECT:
			case OtaManager.STATE_IDLE_UPGRADE:
			case OtaManager.STATE_IDLE_ERROR:
			case OtaManager.STATE_IDLE_DISCONNECT:
				mStatus = OtaManager.STATE_IDLE;
				break;
			}
		}
		
	};
}
