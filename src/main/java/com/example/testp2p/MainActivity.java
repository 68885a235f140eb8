/*
 * Exposes a native P2P library through static calls. Class initialization loads six native
 * libraries, and one shared instance forwards each call to its native method. setStorePath builds
 * a "[Config]" block of key=value lines, each ended by a carriage return, and passes it to
 * initP2P. stopP2P and closeApk return the native result.
 */
package com.example.testp2p;

import android.util.Log;

public class MainActivity {
    private final static String TAG = "MainActivity";
    static {
        // Any library that fails to load throws UnsatisfiedLinkError during class initialization,
        // so no method here can be used.
        System.loadLibrary("device");
        System.loadLibrary("drm_client");
        System.loadLibrary("TY_DAlib");
        System.loadLibrary("UDRMAgent");
        System.loadLibrary("mv3_arcdrm");
        System.loadLibrary("NetEastP2P");
    }

    private final static MainActivity instance = new MainActivity();

    private final native int initP2P(String str);

    private final native int StopPlayP2P();

    private final native int CloseApk();

    public static int setStorePath(String StorePath, boolean isDebug,
                                   String defaultBitrate, String overheadBitrate,
                                   int localBitratePercent){
        // Long.decode also accepts hex or octal forms and throws NumberFormatException on other
        // text; "0x10" becomes DefaultBitrate=16, and only zero turns auto change off.
        long lDefaultBitRate = Long.decode(defaultBitrate);
        int isAutoChangeBitRate = (lDefaultBitRate != 0)?1:0;
        //拼接参数，以"[Config]"字段开头
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("[Config]");
        strBuf.append("\r");

        strBuf.append("TempPath=");
        strBuf.append(StorePath);
        strBuf.append("\r");

        strBuf.append("Debug=");
        if(isDebug){
            strBuf.append(1);
        } else {
            strBuf.append(0);
        }
        strBuf.append("\r");

        strBuf.append("DefaultBitrate=");
        strBuf.append(lDefaultBitRate);
        strBuf.append("\r");

        strBuf.append("ChangeBitrateOverhead=");
        // Unlike the default bitrate, this value is written exactly as given, with no parsing.
        strBuf.append(overheadBitrate);
        strBuf.append("\r");

        strBuf.append("IsAutoChangeBitrate=");
        strBuf.append(isAutoChangeBitRate);
        strBuf.append("\r");

        strBuf.append("StartSendLocalPercent=");
        strBuf.append(localBitratePercent);
        strBuf.append("\r");

        String str = strBuf.toString();
        Log.d(TAG,"initP2P,str:"+str);

        return instance.initP2P(str);
    }

    public static int stopP2P(){
        int res = instance.StopPlayP2P();
        Log.d(TAG,"stopP2P,res = "+res);
        return res;
    }

    public static int closeApk() {
        int res = -1;
        if (instance != null) {
            res = instance.CloseApk();
            Log.d(TAG, "stopP2P,res = " + res);
        }
        return res;
    }
}
