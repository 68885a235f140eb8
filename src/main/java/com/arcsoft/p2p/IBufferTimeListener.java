/*
 * Callback that BufferMessagePool's delivery thread calls with each message's inTime and played
 * values.
 */
package com.arcsoft.p2p;

public interface IBufferTimeListener {
	public void notify(int inTime,int played);
}
