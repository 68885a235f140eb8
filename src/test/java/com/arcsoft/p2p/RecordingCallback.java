/*
 * Turns each callback into one line of text in a thread-safe FIFO queue. A test reads the lines in
 * arrival order with next(), and calls clear() between steps so that earlier events don't match
 * later checks.
 */
package com.arcsoft.p2p;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records each event that P2PWrapper hands on, as one line of text.
 */
class RecordingCallback implements P2PWrapperCallback {
	/**
	 * The queue is unbounded, so add never blocks or fails on the calling thread.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	String next() throws InterruptedException {
		// Returns null if nothing arrives within five seconds, so a null result means the event
		// never came.
		return events.poll(5, TimeUnit.SECONDS);
	}

	void clear() {
		events.clear();
	}

	public void CBHandleRemoteConnect(P2PWrapper wrapper, long appObj) {
		events.add("connect " + appObj);
	}

	public void CBHandleUserEvent(P2PWrapper wrapper, String FullP2PId, int status) {
		events.add("user " + FullP2PId + " " + status);
	}

	public TransSessionEvent CBHandleFileEvent(P2PWrapper wrapper, long session_id, String DstFullP2PId, long AppId,
			int status, String fileName, boolean bIsSendFile) {
		// Session 7 with status 2 while sending gives "file 7 2 sent"; the file name is not
		// recorded.
		events.add("file " + session_id + " " + status + " " + (bIsSendFile ? "sent" : "received"));
		// Always returns null, so no session event is given back.
		return null;
	}

	public void CBHandleRemoteData(P2PWrapper wrapper, long appObj, int dwThreadId) {
		events.add("data " + appObj);
	}

	public void CBHandleConnectionEvent(P2PWrapper wrapper, String FullP2PId, int status) {
		events.add("connection " + FullP2PId + " " + status);
	}

	public void CBHandleFriendEvent(P2PWrapper wrapper, String account, int code, String strMessage) {
		// strMessage is left out, so tests can check only the account and the code.
		events.add("friend " + account + " " + code);
	}

	public void CBHandleMessageEvent(P2PWrapper wrapper, String FullP2PId, String Msg, boolean is_synchronism,
			int result) {
		events.add("message " + FullP2PId + " " + Msg);
	}

	public void CBHandleMUCEvent(P2PWrapper wrapper, String fullId, String info, String account, int status) {
		events.add("muc " + fullId + " " + account + " " + status);
	}
}
