/*
 * Rewrites a stream URL so the player fetches it through a local proxy, and wraps the P2P engine
 * calls with logging. For the two P2P types the URL is pointed at the fixed local P2P port. For
 * DRM, the native DRM proxy is started on the next free port from a rotating range, and the URL is
 * pointed at that port. The static port counter is shared: getNextPort advances it, and
 * getProxyUrl reads it after startDrm has succeeded on it. Load, stop and close pass straight
 * through to MainActivity and return its result.
 */
package com.arcsoft.media;

import android.util.Log;

import com.example.testp2p.MainActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class Common {
	private static final int MIN_PORT = 55000;//PC上HLD播放器端口号的最小值,该值需要大于P2P服务端口号
	private static final int MAX_PORT = 65535;//PC上HLD播放器端口号的最大值
	private static final int P2P_PORT = 8081;//PC上P2P服务对应的端口号
	/**
	 * Shared by every caller. Because getNextPort increments before returning, the first DRM port
	 * tried is 55001, and 55000 is reached only after a wrap.
	 */
	private static int port = MIN_PORT;
	private static final String LOCAL_IP = "127.0.0.1";//主机IP
	private static final String TAG = "Common";
	
	/**
	 * 返回下一个代理端口号,并更新
	 * @return 下一个代理端口号
	 */
	private static int getNextPort() {
		port++;
		// Example: a counter at 65535 becomes 65536, which is over MAX_PORT, so 55000 is returned.
		if (port > MAX_PORT) {
			port = MIN_PORT;
		}
		return port;
	}
	
	/**
	 * 返回当前端口号
	 * @return 返回当前端口号
	 */
	private static int getCurPort() {
		return port;
	}
	
	/**
	 * 返回代理url:http://127.0.0.1:port
	 * @return 返回代理url:http://127.0.0.1:port
	 */
	private static String getProxyUrl() {
		try {
			// The port read here is the last one getNextPort handed out, which is the one startDrm
			// accepted. The empty path gives no trailing slash, so the caller appends '/'.
			return new URL("http", LOCAL_IP, getCurPort(), "").toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	protected static String formatProxyUri(ArcPlayer.TYPE_DRM drmType,String sHttp){
		if(null == sHttp) {
			return null;
		}
		String rHttp = sHttp;
		int iHeaderLen = "http://".length();//头长度
		try{
			// Any type other than the three named here keeps rHttp equal to sHttp.
			if (drmType == ArcPlayer.TYPE_DRM.P2P_DRM || drmType == ArcPlayer.TYPE_DRM.P2P_NODRM) {
				rHttp = new URL("http",LOCAL_IP,P2P_PORT,"").toString() + '/' + sHttp.substring(iHeaderLen);			
			} else if (drmType == ArcPlayer.TYPE_DRM.DRM){
				//端口已占用时换下一个端口重试
				for (int port = getNextPort(), tries = 1; ArcProxy.startDrm(port) != 0; port = getNextPort(), tries++) {
					// Runs after each nonzero startDrm result, before the next port is tried. Once
					// every port has failed, the catch below returns sHttp unchanged.
					ArcProxy.stopDrm();
					// MAX_PORT - MIN_PORT is 10535, so the loop ends after that many ports have
					// been tried.
					if (tries > MAX_PORT - MIN_PORT) {
						throw new IllegalStateException("DRM proxy failed on every port");
					}
				}
				rHttp = getProxyUrl() + '/' + sHttp.substring(iHeaderLen);							
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return rHttp;
    }	
	
	/**
	 * Every argument goes unchanged to MainActivity.setStorePath, and its result is returned.
	 * sendPercent is passed on but is not logged.
	 */
	public static int LoadP2P(String storePath,boolean bDebug,String defaultBitrate,String changeBitrateOverhead,int sendPercent) {
		Log.d(TAG,"LoadP2P(storePath = " + storePath + ",bDebug = " + bDebug 
											  + ",defaultBitrate = " + defaultBitrate 
											  + ",changeBitrateOverhead = " + changeBitrateOverhead + ")");
		return MainActivity.setStorePath(storePath,bDebug,defaultBitrate,changeBitrateOverhead,sendPercent);
	}
	
    /**
     * stopP2p(终止播放时调用本接口)
     * @return 停止P2P的结果
     */
    public static int stopP2p() {
    	int res = MainActivity.stopP2P();     
    	Log.d(TAG,"stopP2p,res = " + res);
    	return res;
    }   
    
    /**
     * closeApk(程序退出前调用)
     * @return 关闭P2P引擎的结果
     */
    public static int closeApk() {
    	int res = MainActivity.closeApk();     
    	Log.d(TAG,"closeApk,res = " + res);
    	return res;
    }       
	
	
}
