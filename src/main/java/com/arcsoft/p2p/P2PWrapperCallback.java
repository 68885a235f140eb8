/*
 * Receives every event P2PWrapper forwards, and each method gets the shared wrapper as its first
 * argument. Only CBHandleFileEvent returns a value, which the wrapper hands back to its own
 * caller. Connection events arrive with their status already reduced by 100.
 */
package com.arcsoft.p2p;

public interface P2PWrapperCallback {
	void CBHandleRemoteConnect(P2PWrapper wrapper, long appObj);
	void CBHandleUserEvent(P2PWrapper wrapper, String FullP2PId, int status);
	TransSessionEvent CBHandleFileEvent(P2PWrapper wrapper, long session_id, String DstFullP2PId, long AppId, int status, String fileName, boolean bIsSendFile);
	void CBHandleRemoteData(P2PWrapper wrapper, long appObj, int dwThreadId);
	void CBHandleConnectionEvent(P2PWrapper wrapper, String FullP2PId, int status);
	void CBHandleFriendEvent(P2PWrapper wrapper, String account, int code, String strMessage);
	void CBHandleMessageEvent(P2PWrapper wrapper, String FullP2PId, String Msg, boolean is_synchronism, int result);
	void CBHandleMUCEvent(P2PWrapper wrapper, String fullId, String info, String account, int status);
}
