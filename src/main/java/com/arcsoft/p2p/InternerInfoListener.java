/*
 * Records the player's buffering start and end events with timestamps under a lock.
 * getBufferedTime drains these events and totals the milliseconds spent buffering since its
 * previous call. lastGetTime marks the start of each measuring window, and lastStatus carries over
 * between calls, so a buffering period that spans a call keeps being counted. The first buffering
 * start in the process is backdated to lastGetTime.
 */
package com.arcsoft.p2p;

import android.util.Log;

import com.arcsoft.media.ArcPlayer;

import java.util.ArrayList;
import java.util.List;

public class InternerInfoListener implements ArcPlayer.OnInfoListener{
	private static final String TAG = "InternerInfoListener";
	private long playedTime = 0;//播放进度(单位:毫秒)
	private ArcPlayer player;
	private Object lock = new Object();
	/**
	 * Starts at MEDIA_INFO_BUFFERING_END, so no buffering is assumed before the first event.
	 */
	private int lastStatus = ArcPlayer.MEDIA_INFO_BUFFERING_END;
	private List<BufferInfo> infoList = new ArrayList<BufferInfo>();
	private long lastGetTime = 0;
	/**
	 * Static, so it is shared across all instances: only the first start seen by any instance is
	 * backdated.
	 */
	private static boolean isFirstStart = true;
	
	class BufferInfo {
		int status = 0;//701-开始缓冲;702-停止缓冲
		long timestamp = 0;//操作时间戳(单位:毫秒)
		
		public BufferInfo(int status, long timestamp) {
			super();
			this.status = status;
			this.timestamp = timestamp;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(int timestamp) {
			this.timestamp = timestamp;
		}
	}
	
	@Override
	public boolean onInfo(ArcPlayer ap, int what, int extra) {
		long timestamp = System.currentTimeMillis();
		this.player = ap;
		switch (what) {
		case ArcPlayer.MEDIA_INFO_BUFFERING_START:
			if (isFirstStart) {
				// Backdated to lastGetTime, which setLastGetTime or the previous getBufferedTime
				// call set.
				timestamp = this.lastGetTime;	
			}
			isFirstStart = false;
			
			synchronized (lock) {
				infoList.add(new BufferInfo(ArcPlayer.MEDIA_INFO_BUFFERING_START, timestamp));
			}
			
			Log.d(TAG,"MEDIA_INFO_BUFFERING_START,extra = " + extra);
			break;
		case ArcPlayer.MEDIA_INFO_BUFFERING_END:
			synchronized (lock) {
				infoList.add(new BufferInfo(ArcPlayer.MEDIA_INFO_BUFFERING_END, System.currentTimeMillis()));
			}
			Log.d(TAG,"MEDIA_INFO_BUFFERING_END,extra = " + extra);
			break;
		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * 判断当前连续的start与end是否构成了闭区间,如果构成则求取中间缓冲时间,并清空infoList
	 * @return 缓冲时间(单位:毫秒)
	 */
	public long getBufferedTime() {
		long lastBufferTime = lastGetTime;
		/*获取infoList数据*/
		long bufferTime = 0;
		// Copying and clearing under the lock means events that arrive during the computation are
		// counted by the next call.
		List<BufferInfo> copyList = new ArrayList<BufferInfo>();
		synchronized (lock) {
			copyList.addAll(infoList);
			infoList.clear();
		}
		
		
		for (int i=0; i<copyList.size(); i++) {
			BufferInfo info = copyList.get(i);
			if (info.status == ArcPlayer.MEDIA_INFO_BUFFERING_START) {
				//如果是最后一个,则与当前时间相减,计算出缓冲时间
				if (i == copyList.size() - 1) {
					bufferTime += (System.currentTimeMillis() - info.getTimestamp());
				} 
				lastBufferTime = info.getTimestamp();
			} else if (info.status == ArcPlayer.MEDIA_INFO_BUFFERING_END) {
				// Measured from the latest start in this batch or, if none, from lastGetTime,
				// which covers buffering that began before the previous call. Example: lastGetTime
				// 1000 and an end at 4000 add 3000.
				bufferTime += (info.getTimestamp() - lastBufferTime);
			}
			lastStatus = info.getStatus();
		}
		
		if (copyList.size() == 0) {
			// With no new events but buffering still in progress, the whole window since
			// lastGetTime counts as buffering.
			if (lastStatus == ArcPlayer.MEDIA_INFO_BUFFERING_START) {
				bufferTime = System.currentTimeMillis() - lastGetTime;
			}
		} 
		
		
		Log.d(TAG,"getBufferedTime,interval = " + (System.currentTimeMillis() - this.lastGetTime) + 
				",bufferTime = " + bufferTime + ",lastStatus = " + lastStatus);
		// The next window begins here, so time already counted by an open start is not counted
		// twice.
		this.lastGetTime = System.currentTimeMillis();
		return bufferTime;
	}
	
	/**
	 * 设置上次获取缓冲时间的时刻
	 * @param time 
	 */
	public void setLastGetTime(long time) {
		lastGetTime = time;
	}

	
}
