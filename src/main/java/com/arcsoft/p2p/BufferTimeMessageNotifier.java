/*
 * Every INTERVAL ms, on its own HandlerThread, measures the whole seconds since the previous tick,
 * subtracts the whole seconds of buffering reported by InternerInfoListener, and pushes the pair
 * into BufferMessagePool. setArcPlayer and setInfoListener must be called before startNotifyMsg:
 * the player is read at start and the info listener on the first tick. startNotifyMsg also starts
 * the pool's delivery thread, and stopNotifyMsg stops it and quits the handler thread.
 */
package com.arcsoft.p2p;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.arcsoft.media.ArcPlayer;

/**
 * 生成通知消息,并放入到消息池中
 *
 */
public class BufferTimeMessageNotifier {
	private static final int MESSAGE_NOTIFY_BUFFER_TIME = 0;
	private static final int INTERVAL = 10*1000;
	private HandlerThread msgThread = null;
	private Handler handler;
	private ArcPlayer player = null;
	private long playedTime = 0;//播放进度(单位:毫秒)
	private long lastPosition = 0;//上一次播放器进度
	private long time = System.currentTimeMillis();
	private InternerInfoListener infoListener;
	
	
	public void setInfoListener(InternerInfoListener infoListener) {
		this.infoListener = infoListener;
	}

	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_NOTIFY_BUFFER_TIME:
				if (handler != null) {
					// Integer division truncates. Example: ticks 10.4 s apart give an interval of
					// 10, and 3200 ms of buffering gives 3, so playedTime is 7.
					int interval = (int) ((System.currentTimeMillis() - time)/1000);
					long playedTime = interval - (infoListener.getBufferedTime()/1000);
					Log.d("BufferTimeMessageNotifier","handleMessage,playedTime = " + playedTime +
							",interval = " + interval);
					// Reset after the interval is read, so the next tick measures only its own
					// period.
					time = System.currentTimeMillis();
					if (playedTime != -1) {
						BufferMessage bufferMessage = new BufferMessage(interval, (int)playedTime);
						//放入到消息管理池中
						BufferMessagePool.instance.push(bufferMessage);
					} 	
							
					//设置下一个INTERVAL时刻调用
					handler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_BUFFER_TIME, INTERVAL);
				}
				break;
	
			default:
				break;
		}
		// Returning false lets the plain Handler run its own handleMessage as well; that method
		// does nothing here.
		return false;
	}};
	
	/**
	 * 启动周期性的通知
	 */
	public void startNotifyMsg() {
		// A second call while the thread exists does nothing, so only one tick chain runs at a
		// time.
		if (msgThread == null) {
			time = System.currentTimeMillis();
			BufferMessagePool.instance.startNotify();
			msgThread = new HandlerThread("NotifyBufferTimeMsg");
			msgThread.start();
			lastPosition = player.getCurrentPosition();
			handler = new Handler(msgThread.getLooper(), callback);
			handler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_BUFFER_TIME, INTERVAL);
		}
	}
	
	/**
	 *停止周期性的通知
	 */
	public void stopNotifyMsg() {
		if (msgThread != null) {				
			BufferMessagePool.instance.stopNotify();
			// quit also discards the pending delayed tick, which ends the repeating chain.
			msgThread.quit();
			msgThread = null;
		}
	}

	public void setArcPlayer(ArcPlayer player) {
		this.player = player;	
	}
	
	/**
	 * 计算播放进度
	 * @return 自上次计算以来的播放进度,未在播放时为-1
	 */
	private long getPlayedTime() {
		if (player != null) {
			if (player.isPlaying()) {
				// Example: position 25000 against a lastPosition of 15000 returns 10000. When the
				// player is not playing, the method returns -1 and only resynchronises
				// lastPosition.
				this.playedTime = player.getCurrentPosition() - lastPosition;
				long time = this.playedTime;
				this.playedTime = -1;
				lastPosition = player.getCurrentPosition();
				return time;
			}
			
		}
		this.playedTime = -1;
		lastPosition = player.getCurrentPosition();
		return this.playedTime;
	}
}
