/*
 * Wraps an Android MediaPlayer, forwarding playback calls and adapting each MediaPlayer callback
 * into this class's own listener types. It also carries a DRM mode. setDRMConfig records the mode
 * and configures ArcDrm, and setDataSource rewrites the address through Common.formatProxyUri for
 * every mode except NO_DRM. start starts a buffer-time notifier, and stop, reset and release call
 * resetDRM to tear that down and return to NO_DRM. So setDRMConfig must come before setDataSource,
 * and again after each stop, reset or release. DRM error and bitrate events arrive through
 * ArcDrm's shared static instance rather than through MediaPlayer.
 */
package com.arcsoft.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import com.arcsoft.p2p.BufferMessagePool;
import com.arcsoft.p2p.BufferTimeMessageNotifier;
import com.arcsoft.p2p.InternerInfoListener;
import com.arcsoft.p2p.P2PBufferTimeListener;

import java.io.IOException;

public class ArcPlayer{
	
	public static final String VERSION_NUM = "1.0.17";

	public enum TYPE_DRM
	{
		NO_DRM,  	 //不加密
		DRM,	 	 //普通DRM
		P2P_DRM,	 //P2P DRM
		P2P_NODRM, 	 //P2P 无DRM
	};
	
	/**
	 * True from the first ArcDrm.initDrm in setDRMConfig until ArcDrm.unInitDrm in resetDRM, so
	 * native DRM is initialised once however often setDRMConfig runs.
	 */
	private boolean bDRMInited = false;
	/**
	 * Read by setDataSource to decide on rewriting, by start to choose P2P buffer listening, and
	 * by resetDRM to choose what to stop.
	 */
	private TYPE_DRM DRMType = TYPE_DRM.NO_DRM;

	
	private static final String TAG = "ArcPlayer";
	
	/**
	 * Non-null on every instance returned by the public constructor or by create, which the
	 * forwarding methods below rely on.
	 */
	private MediaPlayer nativePlayer = null;
	
	/**
	 * Same values as the matching MediaPlayer constants, so codes passed unchanged by the error
	 * and info adapters compare directly against them.
	 */
	public final static int MEDIA_ERROR_UNKNOWN = 1;
	public final static int MEDIA_ERROR_SERVER_DIED = 100;
	public final static int MEDIA_INFO_UNKNOWN = 1;
	
	public final static int MEDIA_INFO_VIDEO_TRACK_LAGGING 	= 700;
	public final static int MEDIA_INFO_BUFFERING_START 		= 701;
	public final static int MEDIA_INFO_BUFFERING_END 		= 702;
	public final static int MEDIA_INFO_BAD_INTERLEAVING 	= 800;
	public final static int MEDIA_INFO_NOT_SEEKABLE 		= 801;
	public final static int MEDIA_INFO_METADATA_UPDATE 		= 802;
	
	public interface OnVideoSizeChangedListener{
		void onVideoSizeChanged(ArcPlayer player, int width, int height);
	}
	
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	
	public interface OnSeekCompleteListener{
		void onSeekComplete(ArcPlayer player);
	}
	
	private OnSeekCompleteListener mOnSeekCompleteListener;
	
	public interface OnInfoListener{
		boolean onInfo(ArcPlayer player, int what, int extra);
	}
	
	private OnInfoListener mOnInfoListener;
	
	public interface OnErrorListener{
		boolean onError(ArcPlayer player, int what, int extra);
	}
	
	private OnErrorListener mOnErrorListener;
	
	public interface OnPreparedListener{
		void onPrepared(ArcPlayer player);
	}
	
	private OnPreparedListener mOnPreparedListener;
	
	public interface OnDRMErrorListener{
		void onError(ArcPlayer player, int method, int errCode);
	}
	
	private OnDRMErrorListener mOnDRMErrorListener;
	
	public interface OnCompletionListener{
		void onCompletion(ArcPlayer player);
	}
	
	private OnCompletionListener mOnCompletionListener;
	
	public interface OnBufferingUpdateListener{
		void onBufferingUpdate(ArcPlayer player, int percent);
	}
	
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	
	public interface OnP2PBitrateChangedListener{
		void onChanged(ArcPlayer player, int oldBitrate, int newBitrate);
	}
	
	private OnP2PBitrateChangedListener mOnP2PBitrateChangedListener;
	
	  ///记录网络状态信息的类
    private InternerInfoListener internerInfoListener;
        
    /**
     * Set from the first start until resetDRM; start checks it so that it does not build a second
     * notifier.
     */
    private BufferTimeMessageNotifier bufferNotifier = null;
    
    public ArcPlayer() {
    	Log.d(TAG, "ArcPlayer()");
    	nativePlayer = new MediaPlayer();
    	initNativeMediaPlayer();
    }
    
    /**
     * uri must be non-null, since the log line calls toString on it; delegates with no
     * SurfaceHolder.
     */
    public static ArcPlayer create(Context context, Uri uri) {
    	Log.d(TAG, "create(context = " + context + ", uri = " + uri.toString() + ")");
        return create(context, uri, null);
    }

    /**
     * The null check covers the private constructor, where MediaPlayer.create may return null.
     */
    private void initNativeMediaPlayer(){
    	 Log.d(TAG, "ArcPlayer Version:" + VERSION_NUM);
    		
		if (nativePlayer != null){						
			nativePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			nativePlayer.setScreenOnWhilePlaying(true);			
		}
    }
    
    /**
     * Leaves nativePlayer null when MediaPlayer.create returns null or throws one of the two
     * caught exceptions, so create can report failure.
     */
    private ArcPlayer(Context context, Uri uri, SurfaceHolder holder) {
    	
    	Log.d(TAG, "ArcPlayer(context = " + context + ", uri = " + uri.toString() + ",holder = " + holder + ")");
    	
    	try{
    		nativePlayer = MediaPlayer.create(context, uri, holder);
    		initNativeMediaPlayer();
    	}catch (IllegalArgumentException ex) {
			Log.d(TAG, "create failed:", ex);
		} catch (SecurityException ex) {
			Log.d(TAG, "create failed:", ex);
		}
        
    }
    
    public static ArcPlayer create(Context context, Uri uri, SurfaceHolder holder) {
    	
    	Log.d(TAG, "create(context = " + context + ", uri = " + uri.toString() + ",holder = " + holder + ")");
        ArcPlayer ap = new ArcPlayer(context, uri, holder);
        // Returns null rather than an instance without a MediaPlayer, so callers must check the
        // result.
        if(ap.nativePlayer == null){
        	return null;
        }else{
        	return ap;
        }

    }    
    
	public int getCurrentPosition() {
		Log.d(TAG, "getCurrentPosition()");
		return nativePlayer.getCurrentPosition();
	}

	public int getDuration() {
		Log.d(TAG, "getDuration()");
		return nativePlayer.getDuration();
	}

	public int getVideoHeight() {
		Log.d(TAG, "getVideoHeight()");
		return nativePlayer.getVideoHeight();
	}

	public int getVideoWidth() {
		Log.d(TAG, "getVideoWidth()");
		return nativePlayer.getVideoWidth();
	}

	public boolean isPlaying() {
		Log.d(TAG, "isPlaying()");
		return nativePlayer.isPlaying();
	}

	public void pause() throws IllegalStateException {
		Log.d(TAG, "pause()");
		nativePlayer.pause();
	}

	public void prepareAsync() {
		Log.d(TAG, "prepareAsync()");
		nativePlayer.prepareAsync();
	}
	
	public void prepare() throws IllegalStateException, IOException {
		Log.d(TAG, "prepare()");
		nativePlayer.prepare();
	}	

	public void release() {
		Log.d(TAG, "release()");
		nativePlayer.release();
		// Runs after the MediaPlayer is gone: it stops the proxy or P2P session, uninitialises DRM
		// and stops the buffer notifier.
		resetDRM();
	}

	public void reset() {
		Log.d(TAG, "reset()");
		nativePlayer.reset();
		resetDRM();
	}

	public void seekTo(int msec) throws IllegalStateException {
		Log.d(TAG, "seekTo(msec = " + msec + ")");
		nativePlayer.seekTo(msec);
	}

	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException {
		
		Log.d(TAG, "setDataSource(path = " + path + ")");
		
		// In DRM, P2P_DRM and P2P_NODRM the path is replaced by the string that
		// Common.formatProxyUri builds from the mode and the path; NO_DRM passes it through.
		if(DRMType == TYPE_DRM.DRM || DRMType == TYPE_DRM.P2P_DRM || DRMType == TYPE_DRM.P2P_NODRM){
			path = Common.formatProxyUri(DRMType, path);
		}
	
		nativePlayer.setDataSource(path);
		nativePlayer.setScreenOnWhilePlaying(true);
	}

	public void setDataSource(Context context, Uri uri) throws IOException,
			IllegalArgumentException, IllegalStateException {
		
		Log.d(TAG, "setDataSource(context = " + context + ",uri = " + uri.toString() + ")");

		if(DRMType == TYPE_DRM.DRM || DRMType == TYPE_DRM.P2P_DRM || DRMType == TYPE_DRM.P2P_NODRM)
			uri = Uri.parse(Common.formatProxyUri(DRMType, uri.toString()));
		
		nativePlayer.setDataSource(context, uri);
	}

	public void setDisplay(SurfaceHolder sh) {
		Log.d(TAG, "setDisplay(sh = " + sh + ")");
		nativePlayer.setDisplay(sh);
	}

	public void setOnBufferingUpdateListener(
			OnBufferingUpdateListener listener) {
		
		// Each listener setter stores the listener in a field and installs an adapter that reads
		// the field at callback time. Passing null mutes the callback without removing the
		// adapter, and the adapter passes this ArcPlayer in place of the MediaPlayer.
		mOnBufferingUpdateListener = listener;
		
		MediaPlayer.OnBufferingUpdateListener nativeOnBufferingUpdateListener =
			new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
					 Log.d(TAG, "onBufferingUpdate(i = " + i + ")");
					 if(mOnBufferingUpdateListener != null){
						 mOnBufferingUpdateListener.onBufferingUpdate(ArcPlayer.this, i);						 
					 }
				}
			};
			
		nativePlayer.setOnBufferingUpdateListener(nativeOnBufferingUpdateListener);
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
		
		 MediaPlayer.OnCompletionListener nativeOnCompletionListener =
			 new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
				    Log.d(TAG, "onCompletion()");
					if(mOnCompletionListener != null){
						mOnCompletionListener.onCompletion(ArcPlayer.this);						
					}
				}
			};
			
		nativePlayer.setOnCompletionListener(nativeOnCompletionListener);
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
		
		MediaPlayer.OnErrorListener nativeOnErrorListener = 
			new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					Log.d(TAG, "onError(what = " + what + ",extra = " + extra + ")");
					if(mOnErrorListener != null){
						return mOnErrorListener.onError(ArcPlayer.this, what, extra);						
					}else{
						// With no listener the adapter reports the error as unhandled, and
						// MediaPlayer then goes on to call its completion listener.
						return false;
					}
				}
		};
		nativePlayer.setOnErrorListener(nativeOnErrorListener);
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
		
		MediaPlayer.OnInfoListener nativeOnInfoListener =  
			new MediaPlayer.OnInfoListener() {
				public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
					Log.d(TAG, "onInfo(what = " + what + ",extra = " + extra + ")");
					// The network-status listener created in start sees every info event first,
					// whatever the caller's listener returns; before start it is null and skipped.
					if(internerInfoListener != null){
						internerInfoListener.onInfo(ArcPlayer.this, what, extra);	
					}	
					if(mOnInfoListener != null){
						return mOnInfoListener.onInfo(ArcPlayer.this, what, extra);						
					}else{
						return false;
					}					
				}
		};
		
		nativePlayer.setOnInfoListener( nativeOnInfoListener );
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;

		MediaPlayer.OnPreparedListener nativeOnPreparedListener =  new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				Log.d(TAG, "onPrepared()");
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(ArcPlayer.this);
				} 
			}
		};
		
		nativePlayer.setOnPreparedListener(nativeOnPreparedListener);
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;

		MediaPlayer.OnSeekCompleteListener nativeOnSeekCompleteListener =  new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mediaPlayer) {
				Log.d(TAG, "onPrepared()");
				if (mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete(ArcPlayer.this);
				} 
			}
		};
		
		nativePlayer.setOnSeekCompleteListener(nativeOnSeekCompleteListener);
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
		 
		MediaPlayer.OnVideoSizeChangedListener nativeOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
				Log.d(TAG, "onVideoSizeChanged" + "(width = " + width 
						+ ",height = " + height + ")");
				if (mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(ArcPlayer.this, width, height);
				} 
			}
		};
		
		nativePlayer.setOnVideoSizeChangedListener( nativeOnVideoSizeChangedListener );
	}
	
	public void setOnDRMErrorListener(OnDRMErrorListener listener) {
		mOnDRMErrorListener = listener;
		 
		// ArcDrm keeps one listener field on its shared static instance, so the newest
		// registration from any ArcPlayer replaces earlier ones. This adapter runs on ArcDrm's
		// message thread.
		ArcDrm.setDrmErrListener( 
				new ArcPlayer.OnDRMErrorListener(){

					@Override
					public void onError(ArcPlayer player, int method,
							int errCode) {
						Log.d(TAG, "OnDRMErrorListener,onError(methot = " + method 
							+ ",errCode = " + errCode + ")");
						
						if(mOnDRMErrorListener != null){
							mOnDRMErrorListener.onError(ArcPlayer.this, method, errCode);
						}
						
					}
				});
				
	}
	
	public void setOnP2PBitrateChangedListener(OnP2PBitrateChangedListener listener) {
		mOnP2PBitrateChangedListener = listener;
		
		// Uses the same single slot on ArcDrm's shared instance as the DRM error listener, so only
		// the latest registration across players receives HLS_BITRATE_CHANGED events.
		ArcDrm.setP2PBitrateChangedListener( 
				new ArcPlayer.OnP2PBitrateChangedListener(){

					@Override
					public void onChanged(ArcPlayer player, int oldBitrate,
							int newBitrate) {
						Log.d(TAG, "OnP2PBitrateChangedListener,onChanged(oldBitrate = " + oldBitrate 
								+ ",newBitrate = " + newBitrate + ")");
						if(mOnP2PBitrateChangedListener != null){
							mOnP2PBitrateChangedListener.onChanged(ArcPlayer.this, oldBitrate, newBitrate);
						}
					}
					
				});
				
	}

	public void setVolume(float leftVolume, float rightVolume) {
		Log.d(TAG, "setVolume(leftVolume = " + leftVolume + ",rightVolume = " + rightVolume + ")");
		nativePlayer.setVolume(leftVolume, rightVolume);
	}

	public void start() {
		Log.d(TAG, "start()");
		// Setup runs once per session: a repeat start, for example after pause, finds
		// bufferNotifier set and only resumes the MediaPlayer.
		if(bufferNotifier == null){
	        if(DRMType == TYPE_DRM.P2P_DRM || DRMType == TYPE_DRM.P2P_NODRM){
	            // Only the two P2P modes register a P2PBufferTimeListener with the shared
	            // BufferMessagePool.
	            BufferMessagePool.instance.registBufferTimeListener(new P2PBufferTimeListener());
	     	}
	        
	        internerInfoListener = new InternerInfoListener();
	        // Seeds the network-status listener with the current time before the notifier, which
	        // holds it and this player, starts sending messages.
	        internerInfoListener.setLastGetTime(System.currentTimeMillis());

	         bufferNotifier = new BufferTimeMessageNotifier();
	         bufferNotifier.setInfoListener(internerInfoListener);	
	         bufferNotifier.setArcPlayer(this);
	         bufferNotifier.startNotifyMsg();			
		}

		nativePlayer.start();
	}
	
	public void stop() {
		Log.d(TAG, "stop()");
		
		nativePlayer.stop();
		
		// Stopping also drops the DRM mode, so DRM playback after stop needs setDRMConfig again
		// before the next setDataSource.
		resetDRM();
		
	}
	
	private void resetDRM(){
		Log.d(TAG, "resetDRM()");
		
		// DRM mode stops the native proxy, the P2P modes stop P2P through Common, and NO_DRM stops
		// neither.
		if(DRMType == TYPE_DRM.DRM){
			ArcProxy.stopDrm();
		}else if (DRMType == TYPE_DRM.P2P_DRM || DRMType == TYPE_DRM.P2P_NODRM){
			Common.stopP2p();
		}
					
		// The flag limits ArcDrm.unInitDrm to one call per initDrm; P2P_NODRM never sets it, so
		// nothing is uninitialised for that mode.
		if (bDRMInited) {
			bDRMInited = false;
			ArcDrm.unInitDrm();
		}
		
		//说明是通过start函数进入的
		if(bufferNotifier != null){			
			bufferNotifier.stopNotifyMsg();
			bufferNotifier = null;
		}
		
		// Cleared last because the branches above read the old mode.
		DRMType = TYPE_DRM.NO_DRM;
		
	}
	
	
	/**
	 * For DRM and P2P_DRM, sends rights info and then user info to ArcDrm. On the first such call
	 * only, it runs ArcDrm.initFlash with flashPath and then ArcDrm.initDrm. P2P_NODRM only
	 * records the mode. The result is false only when setDRMUserInfo sees a set low bit; rights
	 * info and flash init outcomes do not affect it.
	 */
	public boolean setDRMConfig(TYPE_DRM drmType, String ProductID, String userID, String tokenID, String drmSrvUrl,
			int contentType, String contentID, String flashPath) {
		Log.d(TAG, "setDRMConfig(drmType = " + drmType 
				+ ",ProductID = " + ProductID
				+ ",userID = " + userID 
				+ ",tokenID = " + tokenID 
				+ ",drmSrvUrl = " + drmSrvUrl
				+ ",contentType = " + contentType
				+ ",contentID = " + contentID
				+ ",flashPath = " + flashPath + ")");

		boolean res = true;
				
		if (drmType != TYPE_DRM.NO_DRM) {
			DRMType = drmType;
			if(DRMType != TYPE_DRM.P2P_NODRM){
				ArcDrm.setDRMRightsInfo(contentID, ProductID, contentType);
				res = ArcDrm.setDRMUserInfo(userID, tokenID, drmSrvUrl);	
				if (!bDRMInited) {
					ArcDrm.initFlash(flashPath);
					ArcDrm.initDrm();
					bDRMInited = true;
				}
			}			
		} else {
			// DRMType still holds the earlier type here, so resetDRM stops its proxy or P2P
			// session.
			resetDRM();
		}

		return res;
	}
    /**
     *设置apk目录
     *
     * @throws NullPointerException
     */
	public int setApkDirectory(String apkDir){
		Log.d(TAG, "setApkDirectory,apkDir = " + apkDir);
		
		if(apkDir == null)
			throw new NullPointerException("apkDir is null");
		
		// Returns the native setParam code unchanged, with no mapping to a boolean.
		return ArcDrm.setApkDirectory(apkDir);
	}
    
   /** 
    * 设置deviceID
    * 
    * @throws NullPointerException
    */
   public void setDeviceID(String deviceID){
	   Log.d(TAG, "setDeviceID(deviceID = " + deviceID + ")");
	   if(deviceID == null)
		   throw new NullPointerException("deviceID is null");
	   
	   // ArcDrm only logs the native result, so this method gives no sign of failure.
	   ArcDrm.setDeviceID(deviceID);
   }

}
