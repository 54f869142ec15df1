/*
 * Client-side handle to the update service and the home of its state codes. The constructor wraps
 * the service binder, and each forwarding method prints a RemoteException and swallows it, so
 * callers never see binder failures. After finish the wrapped reference is null, so the forwarding
 * methods must not be called again.
 */
package com.obdarel.wearable.boomband.ota;

import android.os.IBinder;
import android.os.RemoteException;

public class OtaManager {
	/**
	 * Advertised device name that the service's scan requires, along with the requested address,
	 * before it connects.
	 */
	public static final String OTA_NAME				= "DfuTarg";
	
	/**
	 * Codes 0 to 5 are end states that say why the last run stopped, and the service's reset turns
	 * any of them back into STATE_IDLE; codes 6 to 8 mean a run is in progress.
	 */
	public static final int STATE_IDLE				= 0;
	public static final int STATE_IDLE_DISCOVERY	= 1;
	public static final int STATE_IDLE_CONNECT		= 2;
	public static final int STATE_IDLE_UPGRADE		= 3;
	public static final int STATE_IDLE_ERROR		= 4;
	public static final int STATE_IDLE_DISCONNECT	= 5;
	public static final int STATE_DISCOVERY			= 6;
	public static final int STATE_CONNECTING			= 7;
	public static final int STATE_UPGRADING			= 8;	
	
	private IOtaService mIOtaService;
	
	public static String stateToString(int state) {
		 String name;
	     switch (state) {
	     case STATE_IDLE:
	          name = "STATE_IDLE";
	          break;
	     case STATE_IDLE_DISCOVERY:
	          name = "STATE_IDLE_DISCOVERY";
	          break;
	     case STATE_IDLE_CONNECT:
	    	    name = "STATE_IDLE_CONNECT";
	          break;
	     case STATE_IDLE_UPGRADE:
	    	    name = "STATE_IDLE_UPGRADE";
	          break;
	     case STATE_IDLE_ERROR:
	    	  name = "STATE_IDLE_ERROR";
	          break;
	     case STATE_IDLE_DISCONNECT:
	    	  name = "STATE_IDLE_DISCONNECT";
	          break;
	     case STATE_DISCOVERY:
	    	  name = "STATE_DISCOVERY";
	          break;
	     case STATE_CONNECTING:
	    	  name = "STATE_CONNECTING";
	    	  break;
	     case STATE_UPGRADING:
	    	  name = "STATE_UPGRADING";
	    	  break;
	     default:
	          // An unknown code falls back to hex, for example 10 gives "a" and 255 gives "ff".
	          name = Integer.toHexString(state);
	          break;
	     }
	     return name;
	}
	
	public OtaManager(IBinder iBinder) {
		// A null binder leaves mIOtaService null, and every forwarding method would then throw
		// NullPointerException.
		mIOtaService = IOtaService.Stub.asInterface(iBinder);
	}
	
	public void registerCallback(IOtaCallback cb) {
		try {
			// The callback is passed by reference; the service first sends it the current status
			// and then adds it to its broadcast list.
			mIOtaService.registerCallback(cb);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void unregisterCallback(IOtaCallback cb) {
		try {
			mIOtaService.unregisterCallback(cb);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void startOta(String address) {
		try {
			mIOtaService.startOta(address);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void reset() {
		try {
			mIOtaService.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
	
	public void finish() {
		mIOtaService = null;
	}
}
