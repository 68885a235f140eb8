/*
 * Loads the native HLS proxy libraries when the class initialises and exposes the native start and
 * stop of one shared instance; startDrm returns the native start result for the given port.
 */
package com.arcsoft.media;

import android.util.Log;

public class ArcProxy {
	private static final String TAG = "ArcProxy";		
	
	private static final ArcProxy proxy = new ArcProxy();
	
	private native int start(int port);
	private native void stop();
	
	static{
		
		System.loadLibrary("mv3_platform");
		System.loadLibrary("mv3_common");
		System.loadLibrary("device");
		System.loadLibrary("drm_client");
		System.loadLibrary("TY_DAlib");
		System.loadLibrary("mv3_hlsProxy");
		System.loadLibrary("mv3_hlsproxy_jni");
	}
	
	protected static int startDrm(int port) {
		Log.d(TAG, "startDrm()");
		
		return proxy.start(port);
	}
	
	protected static void stopDrm() {
		Log.d(TAG, "stopDrm()");
		
		proxy.stop();
	}

}
