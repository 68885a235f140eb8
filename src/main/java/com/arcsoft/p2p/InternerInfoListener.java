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
	 * Starts at 702, so no buffering is assumed before the first event.
	 */
	private int lastStatus = 702;//MEDIA_INFO_BUFFERING_END
	private List<BufferInfo> infoList = new ArrayList<BufferInfo>();
	private long lastGetTime = 0;
	/**
	 * Static, so only the first 701 in the whole process is backdated to lastGetTime. That counts
	 * the time since setLastGetTime as buffering.
	 */
	private static boolean isFirstStart = true;
	
	class BufferInfo {
		int status = 0;//701-开始缓冲;702-停止缓冲
		long timeStack = 0;//操作时间戳(单位:毫秒)
		
		public BufferInfo(int status, long timeStack) {
			super();
			this.status = status;
			this.timeStack = timeStack;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public long getTimeStack() {
			return timeStack;
		}
		public void setTimeStack(int timeStack) {
			this.timeStack = timeStack;
		}
	}
	
	@Override
	public boolean onInfo(ArcPlayer ap, int what, int extra) {
		// Only 701 and 702 are recorded, each with wall-clock time. Other codes are ignored.
		long timeStack = System.currentTimeMillis();
		this.player = ap;
		switch (what) {
		case 701://MEDIA_INFO_BUFFERING_START
			if (isFirstStart) {
				timeStack = this.lastGetTime;	
			}
			isFirstStart = false;
			
			synchronized (lock) {
				infoList.add(new BufferInfo(701, timeStack));
			}
			
			Log.d(TAG,"MEDIA_INFO_BUFFERING_START,extra = " + extra);
			break;
		case 702://MEDIA_INFO_BUFFERING_END
			synchronized (lock) {
				infoList.add(new BufferInfo(702, System.currentTimeMillis()));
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
		// The list is copied and cleared under the lock, so onInfo can keep appending while this
		// call sums the copy.
		List<BufferInfo> copyList = new ArrayList<BufferInfo>();
		synchronized (lock) {
			copyList.addAll(infoList);
			infoList.clear();
		}
		
		
		// Example: lastGetTime = 0, events 701@1000, 702@4000, 701@8000, now = 10000. The result
		// is 3000 + 2000 = 5000 ms.
		for (int i=0; i<copyList.size(); i++) {
			BufferInfo info = copyList.get(i);
			if (info.status == 701) {
				//如果是最后一个,则与当前时间相减,计算出缓冲时间
				if (i == copyList.size() - 1) {
					bufferTime += (System.currentTimeMillis() - info.getTimeStack());
				} 
				lastBufferTime = info.getTimeStack();
			} else if (info.status == 702) {
				// A 702 with no earlier 701 in this batch measures from lastGetTime, which covers
				// buffering that began before the previous call.
				bufferTime += (info.getTimeStack() - lastBufferTime);
			}
			lastStatus = info.getStatus();
		}
		
		if (copyList.size() == 0) {
			// With no new events while still buffering, the whole span since the last call counts.
			if (lastStatus == 701) {
				bufferTime = System.currentTimeMillis() - lastGetTime;
			}
		} 
		
		
		Log.d(TAG,"getBufferedTime,interval = " + (System.currentTimeMillis() - this.lastGetTime) + 
				",bufferTime = " + bufferTime + ",lastStatus = " + lastStatus);
		// The next call measures from here.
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
