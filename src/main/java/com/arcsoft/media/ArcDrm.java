/*
 * Bridges the DRM native libraries to Java: a static block loads them and builds one shared
 * instance, and each static method forwards to that instance's native setParam, init, unInit or
 * FlashInit. Native events come back through jniCallBack, which posts them to a handler on a
 * private thread. That thread's callback hands them to whichever error or bitrate listener was
 * last registered. initDrm must start that thread before native init, because jniCallBack drops
 * events while no handler exists.
 */
package com.arcsoft.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class ArcDrm {

	private static final String TAG = "ArcDrm";

	private static final int DRM_PARAM_USERINFO_USERID = 0x01;
	private static final int DRM_PARAM_USERINFO_TOKENID = 0x02;
	private static final int DRM_PARAM_USERINFO_DRMSRVURL = 0x03;

	private static final int DRM_PARAM_RIGHTSINFO_ID = 0x04;
	private static final int DRM_PARAM_RIGHTSINFO_PRODUCTID = 0x05;
	private static final int DRM_PARAM_RIGHTSINFO_TYPE = 0x06;
    private static final int DRM_PARAM_RIGHTSINFO_DEVICEID = 0x07;

    //set apk directory.
   private static final int DRM_PARAM_APK_DIRECTORY = 0x08;    
 

	private native int init();

	private native void unInit();

	private native int FlashInit(String filePath);

	private native int setParam(int nParamID, String paramVal);

	private static final ArcDrm drm;

	static {

		try { // 加载库，只有加载库之后才能调用其相关的函数

			System.loadLibrary("device");
			System.loadLibrary("drm_client");

			System.loadLibrary("TY_DAlib");
			System.loadLibrary("UDRMAgent");

			System.loadLibrary("mv3_arcdrm"); // DRM依赖库
			System.loadLibrary("mv3_arcdrm_jni"); // DRM依赖库，最后加载
		} catch (Exception e) {
			e.printStackTrace();

		}
		// The single instance is built only after the loads, and every static method below routes
		// through it, so all ArcPlayer objects share one DRM state and one set of listeners.
		drm = new ArcDrm();
	}

	private HandlerThread msgThread;
	private Handler handler;

	/**
	 * Packs the low bit of each setParam result into res, two bits apart, and returns true only
	 * when all three low bits are 0. For example, results 1, 0, 1 give 1, then 4, then 16, then
	 * 17, so the method returns false. A nonzero result with a clear low bit, such as 2, still
	 * counts as success.
	 */
	protected static boolean setDRMUserInfo(String userID, String tokenID,
			String drmSrvUrl) {
		int res = 0;
		res |= drm.setParam(DRM_PARAM_USERINFO_USERID, userID) & 0x01;
		res <<= 2;
		res |= drm.setParam(DRM_PARAM_USERINFO_TOKENID, tokenID) & 0x01;
		res <<= 2;
		res |= drm.setParam(DRM_PARAM_USERINFO_DRMSRVURL, drmSrvUrl) & 0x01;

		Log.d(TAG, "setDRMUserInfo,res = " + res);

		if (res == 0)
			return true;
		return false;
	}

	/**
	 * Sends the type as its decimal string and packs the results the same way as setDRMUserInfo,
	 * but the packed value is only logged, not returned.
	 */
	protected static void setDRMRightsInfo(String ID, String productID,
			int type) {
		int res = 0;
		res |= drm.setParam(DRM_PARAM_RIGHTSINFO_ID, ID) & 0x01;
		res <<= 2;
		res |= drm.setParam(DRM_PARAM_RIGHTSINFO_PRODUCTID, productID) & 0x01;
		res <<= 2;
		res |= drm.setParam(DRM_PARAM_RIGHTSINFO_TYPE, String.valueOf(type)) & 0x01;

		Log.d(TAG, "setDRMRightsInfo,res = " + res);

	}

    protected static int setApkDirectory(String apkDir) {
        int res = drm.setParam(DRM_PARAM_APK_DIRECTORY, apkDir);
        Log.d(TAG, "setApkDirectory,res = " + res);

        return res;
    }  

	protected static void initDrm() {

		Log.d(TAG, "initDrm()");
		drm.startReceiveMsg();
		drm.init();

	}

	protected static void unInitDrm() {

		Log.d(TAG, "unInitDrm()");
		// Quitting the looper first means events raised by native unInit are not delivered to
		// listeners.
		drm.stopReceiveMsg();
		drm.unInit();

	}

	protected static void initFlash(String FilePath) {
		Log.d(TAG, "initFlash(FilePath = " + FilePath + ")");
		drm.FlashInit(FilePath);
	}

      protected static void setDeviceID(String  value) {
        int res = drm.setParam(DRM_PARAM_RIGHTSINFO_DEVICEID, value);
        Log.d(TAG, "setDRMRightsInfo,res = " + res);

    }


	private ArcPlayer.OnDRMErrorListener drmErrorListener;

	protected static void setDrmErrListener(ArcPlayer.OnDRMErrorListener listener) {
		drm.drmErrorListener = listener;
	}

	private ArcPlayer.OnP2PBitrateChangedListener p2pBitrateChangedListener;
	protected static void setP2PBitrateChangedListener(ArcPlayer.OnP2PBitrateChangedListener listener) {
		drm.p2pBitrateChangedListener = listener;
	}

	/**
	 * Posts what = method, arg1 = errorCode and arg2 = subCode, so listeners run on the
	 * NotifyDRMMsg thread rather than the caller's thread. The event is dropped while handler is
	 * still null, that is, before the first initDrm.
	 */
	private static void jniCallBack(int method, int errorCode, int subCode) {
		Log.d(TAG, "drmCallBack,method = " + method + ",errorCode = " + errorCode + ",subCode = " + subCode);

		if (drm.handler != null) {
			Message msg = Message.obtain(drm.handler, method, errorCode, subCode);
			msg.sendToTarget();
		}

	}
    private Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// HLS_BITRATE_CHANGED goes to the bitrate listener with arg1 and arg2. Any other what
			// goes to the error listener, and arg2 is not passed on. The player argument is null;
			// ArcPlayer's wrappers ignore it.
			if (msg.what == DRMErrCodeDef.HLS_BITRATE_CHANGED) {
				if (p2pBitrateChangedListener != null) {
					p2pBitrateChangedListener.onChanged(null, msg.arg1, msg.arg2);
				}
			} else {
				if (drmErrorListener != null) {
					drmErrorListener.onError(null, msg.what, msg.arg1);
				}

			}
			// Returning false lets Handler also call its own handleMessage, which does nothing for
			// a plain Handler.
			return false;
		}

	};

	private void startReceiveMsg() {
		if (msgThread == null) {
			msgThread = new HandlerThread("NotifyDRMMsg");
			msgThread.start();
			handler = new Handler(msgThread.getLooper(), callback);
		}
	}

	private void stopReceiveMsg() {
		if (msgThread != null) {
			msgThread.quit();
			try{
				msgThread.interrupt();
			}catch(Exception e){
				e.printStackTrace();
			}


			// Clearing msgThread lets the next startReceiveMsg build a fresh thread and handler;
			// while it is set, repeat calls reuse the existing ones.
			msgThread = null;
		}
	}

}
