/*
 * Exposes a native P2P library to Java through one shared instance. Most public methods pass their
 * arguments straight to a matching native method and return its code, string, handle or array
 * unchanged. Events flow the other way through the CBHandle methods, which forward them to the
 * single P2PWrapperCallback captured when the instance is first created. Per-connection methods
 * take a long appObj handle, which comes from CreateAppObjByFullId or arrives through
 * CBHandleRemoteConnect and is released with DestroyAppObj. The int constants are the result and
 * status codes these calls use, grouped per operation.
 */
package com.arcsoft.p2p;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.InetAddress;
import java.util.ArrayList;

public class P2PWrapper{
	/**
	 * Shared instance returned by every getInstance call and passed as the first argument of every
	 * callback method.
	 */
	private static P2PWrapper wrapper = null;
	/**
	 * Receiver of all forwarded events. It is set only together with wrapper and never replaced,
	 * so if it is null every CBHandle method drops its event, and incoming connections are
	 * destroyed.
	 */
	private static P2PWrapperCallback callback = null;
	private static GoogleAnalyticsTracker tracker = null;
	private static final boolean bTrack = false;

	public static final String INI_FILE_NAME = "cloud.ini";
	public static final String CRT_FILE_NAME_PRO = "p2pplugin_pro.crt";
	public static final String CRT_FILE_NAME_STG = "p2pplugin_stg.crt";
	public static final int ACCOUNT_TYPE_ARCSOFT_XMPP = 0;
	public static final int ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL = 1;
	public static final int ACCOUNT_TYPE_ARCSOFT_CORE_UNIFIED_ID = 2;
	public static final int CONNECT_TYPE_INVALID = -1;
	public static final int CONNECT_TYPE_RELAY = 0;
	public static final int CONNECT_TYPE_DIRECT = 1;
	public static final int NOT_STOPPED = 0;
	public static final int STOP_BY_SELF = 1;
	public static final int STOP_BY_REMOTE = 2;
	public static final int STOP_BY_OFFLINE = 3;
	/**
	 * Result codes are grouped per operation and reuse values, such as 0 for success and -1 in
	 * several groups, so a value has to be read against the group of the call that returned it.
	 */
	public static final int euRC_OK = 0;
	public static final int euRC_FAIL = -1;
	public static final int euRC_INTERNAL_FAIL = 1;
	public static final int euRC_InvalidArg = 61440;
	public static final int euRC_TooShortList = 61441;
	public static final int euRC_NetAccessError = 61443;
	public static final int euRC_NotLogin = 61444;
	public static final int euRC_TooShortBuff = 61445;
	public static final int euRC_CurlCouldntResolveHost = 61446;
	public static final int euRC_CurlCouldntConnect = 61447;
	public static final int euRC_SystemError = 65280;
	public static final int euRC_InvalidKey = 65281;
	public static final int euRC_KeyExpired = 65282;
	/**
	 * Values returned by StartP2P. StartP2P compares its result with euRC_StartP2P_Success to
	 * decide whether to cache the software id.
	 */
	public static final int euRC_StartP2P_Success = 0;
	public static final int euRC_StartP2P_InvalidINIPath = -1;
	public static final int euRC_StartP2P_InvalidINIContent = -2;
	public static final int euRC_StartP2P_DefaultININotExist = -3;
	public static final int euRC_StartP2P_EmptyProductKey = -4;
	public static final int euRC_StartP2P_NoPluginCertfile = -5;
	public static final int euRC_LoginOK = 0;
	public static final int euRC_LoginWrongPassword = -1;
	public static final int euRC_LoginAlready = -2;
	public static final int euRC_LoginInitFailed = -3;
	public static final int euRC_LoginNetworkTimeOut = -4;
	public static final int euRC_LoginWrongEmail = -5;
	public static final int euRC_LoginAcountNotActive = -6;
	public static final int euRC_LoginGetTokenFailed = -7;
	public static final int euRC_LoginUserNotExist = -8;
	public static final int euRC_LoginDeviceIdWrong = -9;
	public static final int euRC_LoginDeviceNameInvalid = -10;
	public static final int euRC_LoginResourceIdInvalid = -11;
	public static final int euRC_LoginNotAllowXMPPAccount = -12;
	public static final int euRC_LoginTokenInvalid = -20;
	public static final int euRC_LoginNotSupportToken = -21;
	public static final int euRC_LoginUndefined = -100;
	public static final int euRC_LogoutOK = 0;
	public static final int euRC_LogoutFail = -1;
	public static final int euRC_RegisterOK = 0;
	public static final int euRC_RegisteredEmail = -1;
	public static final int euRC_RegisterWrongEmail = -2;
	public static final int euRC_RegisterWrongPwd = -3;
	public static final int euRC_RegisterInvalidPwdLen = -4;
	public static final int euRC_RegisterDeviceIdWrong = -5;
	public static final int euRC_RegisterDeviceNameInvalid = -6;
	public static final int euRC_RegisterDeviceIdExists = -7;
	public static final int euRC_RegisterNotSupportType = -8;
	public static final int euRC_RegisterNotAllowXMPPAccount = -9;
	public static final int euRC_RegisterOther = -100;
	public static final int euRC_ResendEmailOK = 0;
	public static final int euRC_ResendEmail_UserNotFound = -1;
	public static final int euRC_ResendEmail_WrongEmail = -2;
	public static final int euRC_ResendEmail_AlreadyActive = -3;
	public static final int euRC_ResendEmail_Other = -4;
	public static final int euRC_ForgetOK = 0;
	public static final int euRC_ForgetUserNotFind = -1;
	public static final int euRC_ForgetLockedUser = -2;
	public static final int euRC_ForgetBadUserState = -3;
	public static final int euRC_ForgetWrongEmail = -4;
	public static final int euRC_ForgetOther = -5;
	public static final int euRC_ForgetAcountNotActive = -6;
	public static final int euRC_GetNasOK = 0;
	public static final int euRC_WrongNasID = -1;
	public static final int euRC_FriendOK = 0;
	public static final int euRC_FriendNotInited = -1;
	public static final int euRC_FriendInvalidParam = -2;
	public static final int euRC_FriendNotLogin = -3;
	public static final int euRC_FriendName = -4;
	public static final int euRC_FriendHaveNone = -5;
	public static final int euRC_FriendSelf = -6;
	public static final int euRC_FriendAlreadyExist = -7;
	public static final int euRC_FriendOther = -8;
	public static final int euRC_MessageOK = 0;
	public static final int euRC_EngineNotInited = -1;
	public static final int euRC_MessageInvalidParam = -2;
	public static final int euRC_MessageTimeout = -3;
	public static final int euRC_MessageTimeoutOffline = -4;
	public static final int euRC_LocalOffline = -5;
	public static final int euRC_MessageFailed = -6;
	public static final int euRC_MessageUnKnown = -10;
	public static final int euRC_UpdateOK = 0;
	public static final int euRC_UpdateInitFailed = -1;
	public static final int euRC_UpdateNotLogin = -2;
	public static final int euRC_UpdateOtherError = -3;
	public static final int euRC_CheckUser_Find_OK = 0;
	public static final int euRC_CheckUser_Not_Find = -1;
	public static final int euRC_CheckUser_InitFailed = -2;
	public static final int euRC_CheckUser_NotLogin = -3;
	public static final int euRC_CheckUser_InvalidParam = -4;
	public static final int euRC_CheckUser_OtherError = -5;
	public static final int euLR_Null = 0;
	public static final int euLR_NASDev = 1;
	public static final int euLR_NASUser = 2;
	public static final int euDM_Common = 0;
	public static final int euDM_Toshiba = 1;
	public static final int euDM_Dell = 2;
	public static final int euDP_Unknown = 0;
	public static final int euDP_Windows = 1;
	public static final int euDP_AndroidPhone = 2;
	public static final int euDP_Linux = 3;
	public static final int euRC_SetStatusOK = 0;
	public static final int euRC_SetStatusInitFailed = -3;
	public static final int NET_MODE_NO_NAGLE = 1;
	public static final int NET_MODE_NO_ACK = 16;
	public static final int FILESTATE_NONE = 0;
	public static final int FILESTATE_SEND = 1;
	public static final int FILESTATE_RECV = 2;
	public static final int FILESTATE_TRANSFER = 3;
	public static final int FILESTATE_COMPLETE = 4;
	public static final int FILESTATE_LOCAL_CANCEL = 5;
	public static final int FILESTATE_REMOTE_CANCEL = 6;
	public static final int FILESTATE_FAILURE = 7;
	public static final int FRIEND_NONE = 0;
	public static final int FRIEND_ADD = 1;
	public static final int FRIEND_REMOVE = 2;

	static {
		// The native library is loaded when the class is first initialised, so it is present
		// before any native method, including the callback path, can run.
		System.loadLibrary("P2PWrapper");
	}

	private P2PWrapper()
	{
	}	
	/**
	 * Creates the instance on the first call only and stores cb with it. Later calls return the
	 * same object and ignore their cb, so the callback can be set only once; passing null on the
	 * first call leaves every later event unhandled.
	 */
	public static P2PWrapper getInstance(P2PWrapperCallback cb)
	{
		if(wrapper == null)
		{
			wrapper = new P2PWrapper();
			if(wrapper != null)
				callback = cb;
		}
		return wrapper;
	}	
	
	public native void SetLogMode(boolean logLib, boolean detailMode);
	private native String GetGoogleTrackingID();
	
	public native String GetSdkVersion();
	public native String GetSoftwareId();
	public native String GetIpFrom();
	
	public native String NewMuc();
	public native boolean JoinMuc(String fullId);
	public native boolean RejectMuc(String fullId, String reason, String account);
	public native boolean Invite2Muc(String fullId, String info, String account);
	public native int SendGroupMessage(String fullId, String msg);
	
	public int AddFriend(String account, String strMessage) {
		return AddFriendNative(account, strMessage);
	}
	private native int AddFriendNative(String account, String strMessage);
	public int RemoveFriend(String account, int code) {
		return RemoveFriendNative(account, code);
	}
	private native int RemoveFriendNative(String account, int code);
	public native int FriendAccept(String account, boolean isAccepted);
	public native int CheckUserExist(String account);
	
	public String[] GetFriendList() {
		return GetFriendListNative();
	}
	private native String[] GetFriendListNative();
	
	public native int SetNetworkStatus(boolean isOnline);
	public native int SendMessage(String fullPeerId, String msg, int result, boolean is_synchronism, boolean bg_save);
	public native void HideOtherProductNode(boolean hide);
	/**
	 * Synchronized on the shared instance, as StopP2P is, so a start and a stop never run at the
	 * same time. When isTestServer is set, the host named by the xmpp_server_ip entry of the ini
	 * file is resolved to a numeric address and given to the native start. If reading or resolving
	 * fails, the exception is printed and null is passed instead, just as when isTestServer is
	 * false.
	 */
	public synchronized int StartP2P(String iniFile, String crtFileName, String appContractId, Context context, int loginPhase, boolean isTestServer) {
		String xmppServer = null;
		if (isTestServer) {
			// resolve the XMPP server host from the ini file to an IP address
			try {
				String xmppHost = AnalyzeConfFile(iniFile, "xmpp_server_ip");
				xmppServer = InetAddress.getByName(xmppHost).getHostAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The native start receives the resolved address or null; its result is returned unchanged
		// whether or not the software id gets cached.
		int iCreateP2P = StartP2PNative(iniFile, crtFileName, appContractId, loginPhase, xmppServer);
		// The software id is fetched only after a successful start. It is fetched only while none
		// is cached, so it is kept for the life of the shared instance.
		if (iCreateP2P == euRC_StartP2P_Success && wrapper.SoftwareId == null) {
			wrapper.SoftwareId = wrapper.GetSoftwareId();
		}
		
		return iCreateP2P;
	}
	private native int StartP2PNative(String iniFile, String crtFileName, String appContractId, int loginPhase, String xmppServer);
	private native String AnalyzeConfFile(String iniFile, String cmd);
	public native long GetNativeP2PHandle();
	/**
	 * Shares the instance monitor with StartP2P, so a stop waits for any start in progress to
	 * return.
	 */
	public synchronized void StopP2P(){
		StopP2PNative();
	}
	private native void StopP2PNative();
	
	public int Register(int accountType, String account, String token, String NasId, String NasName) {
		// Sends activate as false; Register_ActivateUser makes the same native call with true, and
		// both return the native register code unchanged.
		return RegisterNative(accountType, false, account, token, NasId, NasName);
	}
	private native int RegisterNative(int accountType, boolean activate, String account, String token, String NasId, String NasName);
	
	public int Register_ActivateUser(int accountType, String account, String token, String NasId, String NasName) {
		return RegisterNative(accountType, true, account, token, NasId, NasName);
	}
	
	public int ResendEmail(String account) {
		return ResendEmailNative(account);
	}
	private native int ResendEmailNative(String email);
	public int ForgetPassword(String account) {
		return ForgetPasswordNative(account);
	}
	private native int ForgetPasswordNative(String email);
	public int Login(int accountType, String account, String token, String DeviceId, String strResource, String NasName) {
		return LoginNative(accountType, account, token, DeviceId, strResource, NasName);
	}
	private native int LoginNative(int accountType, String account, String token, String DeviceId,String strResource, String NasName);
	public native String GetToken();
	public native int UpdateClientStatus();
	
	public int AccessToken(int accountType, String account, String cachedToken, String token) {
		return AccessTokenNative(accountType, account, cachedToken, token);
	}
	private native int AccessTokenNative(int accountType, String account, String cachedToken, String token);
	
	public int UpdateDeviceInfo(String device, String resourceId, int regionId, int product, int os) {
		return UpdateDeviceInfoNative(device, resourceId, regionId, product, os);
	}
	private native int UpdateDeviceInfoNative(String device, String resourceId, int regionId, int product, int os);
	
	public int RemoveDeviceInfo(String resourceId) {
		// Removes only the given resource; RemoveAllDeviceInfo makes the same native call with
		// isDeleteAll set to true.
		return RemoveDeviceInfoNative(resourceId, false);
	}
	public int RemoveAllDeviceInfo(String resourceId) {
		return RemoveDeviceInfoNative(resourceId, true);
	}
	private native int RemoveDeviceInfoNative(String resourceId, boolean isDeleteAll);
	
	/**
	 * Calls GetDeviceListNative repeatedly, treating each result as a further batch, and takes a
	 * batch of exactly 100 to mean more may follow. A first result that is null or shorter than
	 * 100 is returned as it is. Otherwise batches are collected until one comes back null or
	 * shorter than 100, and all of them are copied into a single array.
	 */
	public DeviceInfo[] GetDeviceList() {
		DeviceInfo[] deviceList = GetDeviceListNative();
		ArrayList<DeviceInfo[]> totalList = null;
		int iCount = 0;

		// the native call returns at most 100 devices; keep fetching while a batch is full
		while (deviceList != null && deviceList.length == 100)
		{	
			// The first full batch is saved only on entering the loop, which is why iCount starts
			// at 100 rather than at zero.
			if (totalList == null) {
				totalList = new ArrayList<DeviceInfo[]>();
				totalList.add(deviceList);
				iCount = 100;
			}
			deviceList = GetDeviceListNative();
			// A null batch is not stored and also ends the loop, so the result holds only the
			// batches received before it.
			if (deviceList != null) {
				totalList.add(deviceList);
				iCount += deviceList.length;
			}
		}
		
		if (totalList != null) {
			// The combined array is sized from the running total. For batches of 100, 100 and 37,
			// iCount is 237.
			deviceList = new DeviceInfo[iCount];
			for (int i = 0; i < totalList.size(); i++) {
				DeviceInfo[] sublist = totalList.get(i);
				for (int j = 0; j < sublist.length; j++) {
					// Each batch starts at 100 times its index, because every batch but the last
					// has exactly 100 entries. For the batches of 100, 100 and 37, the third batch
					// fills slots 200 to 236; a final empty batch adds nothing.
					deviceList[100*i+j] = sublist[j];
				}
			}
		}

		return deviceList;
	}
	private native DeviceInfo[] GetDeviceListNative();
	
	public DeviceInfo GetNasDeviceInfo(String nasId) {
		return GetNasDeviceInfoNative(nasId);
	}
	private native DeviceInfo GetNasDeviceInfoNative(String nasId);
	public int Logout(boolean needLogin) {
		return LogoutNative(needLogin);
	}
	private native int LogoutNative(boolean needLogin);
	public String Getp2pId() {
		return Getp2pIdNative();
	}
	private native String Getp2pIdNative();
	public long SendFileTo(String DstP2pId, String filePathName, long AppId, boolean need_compress) {
		// Always sends force_use_tcp as false, so callers of this method cannot request it; the
		// native long result is returned unchanged.
		return SendFileToNative(DstP2pId, filePathName, AppId, false, need_compress);
	}
	private native long SendFileToNative(String DstP2pId, String filePathName, long AppId, boolean force_use_tcp, boolean need_compress);
	
	public TransSessionStatus GetFileSessionStatus(long session_id) {
		return GetFileSessionStatusNative(session_id);
	}
	private native TransSessionStatus GetFileSessionStatusNative(long session_id);
	public boolean CancelFileSession(long session_id) {
		
		return CancelFileSessionNative(session_id);
	}
	private native boolean CancelFileSessionNative(long session_id);
	
	/**
	 * Cached by StartP2P after the first successful start and then left unchanged for the life of
	 * the shared instance.
	 */
	private String SoftwareId = null;
	public boolean IsLANP2PNode(String pccuid) {
		return IsLANP2PNodeNative(pccuid);
	}
	private native boolean IsLANP2PNodeNative(String pccuid);
	public native int StartLANPattern(String IPAddress, String IPPort);
	public native void StopLANPattern();
	
	public long CreateAppObjByFullId(String FullP2pIdName)
	{
		return CreateAppObjByFullIdNative(FullP2pIdName);
	}
	private native long CreateAppObjByFullIdNative(String FullP2pIdName);
	public void DestroyAppObj(long appObj)
	{
		DestroyAppObjNative(appObj);
	}
	private native void DestroyAppObjNative(long appObj);
	public int GetConnectType(long appObj)
	{
		return GetConnectTypeNative(appObj);
	}
	private native int GetConnectTypeNative(long appObj);
	public void Stop(long appObj)
	{
		StopNative(appObj);
	}
	private native void StopNative(long appObj);
	public native int IsStopped(long appObj);
	public boolean SendData(long appObj, byte[] pData, boolean need_compress)
	{
		// Supplies a default dwTimeOut of 30000 and otherwise behaves like the four-argument
		// overload.
		return SendData(appObj, pData, 30000, need_compress);
	}
	public boolean SendData(long appObj, byte[] pData, int dwTimeOut, boolean need_compress)
	{
		return SendDataNative(appObj, pData, dwTimeOut, need_compress);
	}
	private native boolean SendDataNative(long appObj, byte[] pData, int dwTimeOut, boolean need_compress);
	public byte[] RecvData(long appObj, int dwLen, int dwTimeOut)
	{
		// RecvData and RecvStructedData share one native call and differ only in the bStructed
		// flag, false here and true in RecvStructedData. Each returns the array the native side
		// produces.
		return RecvDataNative(appObj, dwLen, false, dwTimeOut);
	}
	public byte[]  RecvStructedData(long appObj, int dwLen, int dwTimeOut)
	{
		return RecvDataNative(appObj, dwLen, true, dwTimeOut);
	}
	private native byte[] RecvDataNative(long appObj, int dwLen, boolean bStructed, int dwTimeOut);
	
	public boolean RecvDataWithBuf(long appObj, byte[] pData, int dwLen, int dwTimeOut)
	{
		// Unlike RecvData, this reads into the caller's pData buffer for up to dwLen bytes and
		// reports only success as a boolean; RecvStructedDataWithBuf is the same call with
		// bStructed set.
		return RecvData1Native(appObj, pData, dwLen, false, dwTimeOut);
	}
	public boolean RecvStructedDataWithBuf(long appObj, byte[] pData, int dwLen, int dwTimeOut)
	{
		return RecvData1Native(appObj, pData, dwLen, true, dwTimeOut);
	}
	private native boolean RecvData1Native(long appObj, byte[] pData, int dwLen, boolean bStructed, int dwTimeOut);
	public String GetPeerId(long appObj)
	{
		return GetPeerIdNative(appObj);
	}
	private native String GetPeerIdNative(long appObj);
	public long GetAppId(long appObj)
	{
		return GetAppIdNative(appObj);
	}
	private native long GetAppIdNative(long appObj);
	public long GetSpeed(long appObj)
	{
		return GetSpeedNative(appObj);
	}
	private native long GetSpeedNative(long appObj);
	public long GetReceivedLen(long appObj)
	{
		return GetReceivedLenNative(appObj);
	}
	private native long GetReceivedLenNative(long appObj);
	
	/**
	 * Hands a new connection handle to the callback, which is then responsible for it. With no
	 * callback the handle is destroyed at once, so the native connection object is not left open.
	 */
	private void CBHandleRemoteConnect(long appObj)
	{
		if(callback != null)
			callback.CBHandleRemoteConnect(wrapper, appObj);
		else {
			DestroyAppObj(appObj);
		}
			
	}
	
	private void CBHandleUserEvent(String FullP2PId, int status)
	{
		// When no callback is set, both user events and connection events are dropped.
		if(callback != null)
		{
			// statuses from 100 upward report connection events, offset by 100
			if(status >= 100)
				callback.CBHandleConnectionEvent(wrapper, FullP2PId, (status - 100));
			else
				callback.CBHandleUserEvent(wrapper, FullP2PId, status);
		}
	}
	private void CBHandleMessageEvent(String FullP2PId, String Msg, boolean is_synchronism, int result)
	{
		if(callback != null)
		{
			callback.CBHandleMessageEvent(wrapper, FullP2PId, Msg, is_synchronism, result);
		}
	}
	private void CBHandleMUCEvent(String fullId, String info, String account, int status)
	{
		if(callback != null)
		{
			callback.CBHandleMUCEvent(wrapper, fullId, info, account, status);
		}
	}
	 
	/**
	 * Returns whatever the callback produces for this file session, which can be null. With no
	 * callback it always returns null.
	 */
	private TransSessionEvent CBHandleFileEvent(long session_id, String DstFullP2PId, long AppId, int status,
			String filePathName, boolean bIsSendFile)
	{
		TransSessionEvent event = null;
		if(callback != null)
		{
			event = callback.CBHandleFileEvent(wrapper, session_id, DstFullP2PId, AppId, status, filePathName, bIsSendFile);
		}
		return event;
	}
	/**
	 * Unlike the other CBHandle methods this one is public; it forwards the friend event as it is
	 * and does nothing when no callback is set.
	 */
	public void CBHandleFriendEvent(String account, int code, String strMessage) {
		if(callback != null)
		{
			callback.CBHandleFriendEvent(wrapper, account, code, strMessage);
		}
	}
	/**
	 * Passes the handle and thread id on unchanged. Unlike CBHandleRemoteConnect, it does not
	 * destroy the handle when no callback is set.
	 */
	private void CBHandleRemoteData(long appObj, int dwThreadId)
	{
		if(callback != null)
			callback.CBHandleRemoteData(wrapper, appObj, dwThreadId);
	}
}
