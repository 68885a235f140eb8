/*
 * Mutable pair of ints passed from BufferTimeMessageNotifier to the pool listeners: the interval
 * length in seconds and the derived played value.
 */
package com.arcsoft.p2p;

/**
 * 缓冲时间消息	
 */
public class BufferMessage {
	private int inTime = 0;
	private int played = 0;
	
	public BufferMessage(int inTime, int played) {
		super();
		this.inTime = inTime;
		this.played = played;
	}
	
	public int getInTime() {
		return inTime;
	}
	public void setInTime(int inTime) {
		this.inTime = inTime;
	}
	public int getPlayed() {
		return played;
	}
	public void setPlayed(int played) {
		this.played = played;
	}	
	
	
}
