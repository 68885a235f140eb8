/*
 * Tests P2PWrapper with every peer being the node's own p2p id, so both ends of each message, file
 * or channel are local. All instances share one static RecordingCallback, whose events are read in
 * arrival order with next(). loggedIn starts the engine from a written ini and staging
 * certificate, ends any earlier session, and registers and activates the account. It then logs in
 * and clears recorded events, so each test begins signed in with nothing pending.
 */
package com.arcsoft.p2p;

import static com.arcsoft.p2p.P2PWrapper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class P2PWrapperTest {
	private static final RecordingCallback events = new RecordingCallback();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final P2PWrapper p2p = P2PWrapper.getInstance(events);

	private String writeIni() throws Exception {
		File ini = new File(folder.getRoot(), INI_FILE_NAME);
		// The ini carries a [p2p] section; the certificate has to sit beside it under the staging
		// name that StartP2P is given.
		Files.writeString(ini.toPath(), "[p2p]\nxmpp_server_ip=localhost\n");
		Files.writeString(new File(folder.getRoot(), CRT_FILE_NAME_STG).toPath(), "certificate");
		return ini.getPath();
	}

	private P2PWrapper loggedIn(String account) throws Exception {
		assertEquals(euRC_StartP2P_Success, p2p.StartP2P(writeIni(), CRT_FILE_NAME_STG, "product-key", null, 0, true));
		// Ends a session left by an earlier test, since logging in while already signed in returns
		// euRC_LoginAlready.
		p2p.Logout(false);
		p2p.Register_ActivateUser(ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL, account, "secret", "nas-1", "NAS");
		assertEquals(euRC_LoginOK, p2p.Login(ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL, account, "secret", "dev", "phone", "NAS"));
		// Clears what was recorded so far, so next() begins with the test's own events.
		events.clear();
		return p2p;
	}

	@Test
	public void engineStartsFromIniAndCertificate() throws Exception {
		String ini = writeIni();
		// A missing ini path, an empty product key, and a certificate name with no file beside the
		// ini each fail with their own code.
		assertEquals(euRC_StartP2P_InvalidINIPath, p2p.StartP2P(ini + ".missing", CRT_FILE_NAME_STG, "key", null, 0, true));
		assertEquals(euRC_StartP2P_EmptyProductKey, p2p.StartP2P(ini, CRT_FILE_NAME_STG, "", null, 0, true));
		assertEquals(euRC_StartP2P_NoPluginCertfile, p2p.StartP2P(ini, CRT_FILE_NAME_PRO, "key", null, 0, true));
		assertEquals(euRC_StartP2P_Success, p2p.StartP2P(ini, CRT_FILE_NAME_STG, "key", null, 0, true));
		p2p.SetLogMode(true, false);
		p2p.HideOtherProductNode(true);
		assertNotNull(p2p.GetSdkVersion());
		assertNotNull(p2p.GetSoftwareId());
		// The native handle is nonzero while running and 0 after StopP2P; GetIpFrom gives loopback
		// until a LAN pattern is set.
		assertNotEquals(0, p2p.GetNativeP2PHandle());
		assertEquals("127.0.0.1", p2p.GetIpFrom());
		p2p.StopP2P();
		assertEquals(0, p2p.GetNativeP2PHandle());
	}

	@Test
	public void signInFollowsAccountState() throws Exception {
		// Creates and activates the first account, then signs out so the checks below run signed
		// out.
		loggedIn("first@example.com").Logout(false);
		String user = "new@example.com";
		int email = ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL;
		assertEquals(euRC_LoginUserNotExist, p2p.Login(email, user, "pw", "dev", "phone", "NAS"));
		assertEquals(euRC_RegisterWrongEmail, p2p.Register(email, "", "pw", "nas", "NAS"));
		assertEquals(euRC_RegisterOK, p2p.Register(email, user, "pw", "nas", "NAS"));
		assertEquals(euRC_RegisteredEmail, p2p.Register(email, user, "pw", "nas", "NAS"));
		// Resending an activation mail works only for the inactive account, and a password reset
		// only for the active one.
		assertEquals(euRC_ResendEmailOK, p2p.ResendEmail(user));
		assertEquals(euRC_ResendEmail_AlreadyActive, p2p.ResendEmail("first@example.com"));
		assertEquals(euRC_ForgetAcountNotActive, p2p.ForgetPassword(user));
		assertEquals(euRC_ForgetOK, p2p.ForgetPassword("first@example.com"));
		// The password is checked before activation: a wrong one gives WrongPassword even though
		// the account is inactive.
		assertEquals(euRC_LoginWrongPassword, p2p.Login(email, user, "bad", "dev", "phone", "NAS"));
		assertEquals(euRC_LoginAcountNotActive, p2p.Login(email, user, "pw", "dev", "phone", "NAS"));
		assertEquals(euRC_UpdateNotLogin, p2p.UpdateClientStatus());
		assertEquals(euRC_NotLogin, p2p.SetNetworkStatus(true));
		assertNull(p2p.Getp2pId());

		loggedIn("first@example.com");
		assertEquals(euRC_LoginAlready, p2p.Login(email, "first@example.com", "secret", "dev", "phone", "NAS"));
		// The p2p id is the account, a slash and the fifth Login argument.
		assertEquals("first@example.com/phone", p2p.Getp2pId());
		// AccessToken signs in again with the current token; any other token is invalid.
		assertEquals(euRC_LoginOK, p2p.AccessToken(email, "first@example.com", p2p.GetToken(), "secret"));
		assertEquals(euRC_LoginTokenInvalid, p2p.AccessToken(email, "first@example.com", "stale", "secret"));
		assertEquals(euRC_UpdateOK, p2p.UpdateClientStatus());
		assertEquals(euRC_LogoutOK, p2p.Logout(false));
		assertEquals(euRC_LogoutFail, p2p.Logout(false));
		assertNull(p2p.GetToken());
	}

	@Test
	public void deviceListJoinsBatchesOfAHundred() throws Exception {
		loggedIn("devices@example.com");
		// 237 devices span three batches of 100, 100 and 37, and 100 fills exactly one; both
		// counts must come back complete and in insertion order.
		for (int count : new int[] {237, 100}) {
			assertEquals(euRC_UpdateOK, p2p.RemoveAllDeviceInfo(null));
			for (int i = 0; i < count; i++) {
				assertEquals(euRC_UpdateOK, p2p.UpdateDeviceInfo("nas" + i, "res" + i, 1, euDM_Common, euDP_Linux));
			}
			DeviceInfo[] list = p2p.GetDeviceList();
			assertEquals(count, list.length);
			for (int i = 0; i < count; i++) {
				assertEquals("res" + i, list[i].resourceId);
			}
		}
		// A known resourceId updates that entry in place.
		assertEquals(euRC_UpdateOK, p2p.UpdateDeviceInfo("renamed", "res7", 1, euDM_Common, euDP_Windows));
		assertEquals("renamed", p2p.GetNasDeviceInfo("res7").device);
		assertEquals(euRC_UpdateOK, p2p.RemoveDeviceInfo("res7"));
		assertEquals(euRC_UpdateOtherError, p2p.RemoveDeviceInfo("res7"));
		assertNull(p2p.GetNasDeviceInfo("res7"));
		// The 100 devices of the last round, minus the removed one, leave 99.
		assertEquals(99, p2p.GetDeviceList().length);
	}

	@Test
	public void friendsAreAddedAndRemovedWithEvents() throws Exception {
		// The friend account must exist before AddFriend, and registering needs no login.
		p2p.Register_ActivateUser(ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL, "pal@example.com", "pw", "nas", "NAS");
		loggedIn("friendly@example.com");
		assertEquals(euRC_CheckUser_Find_OK, p2p.CheckUserExist("pal@example.com"));
		assertEquals(euRC_CheckUser_Not_Find, p2p.CheckUserExist("ghost@example.com"));
		// An unknown account gives euRC_FriendName and one's own account gives euRC_FriendSelf;
		// each success raises a friend event.
		assertEquals(euRC_FriendName, p2p.AddFriend("ghost@example.com", "hi"));
		assertEquals(euRC_FriendSelf, p2p.AddFriend("friendly@example.com", "hi"));
		assertEquals(euRC_FriendOK, p2p.AddFriend("pal@example.com", "hi"));
		assertEquals("friend pal@example.com " + FRIEND_ADD, events.next());
		assertEquals(euRC_FriendAlreadyExist, p2p.AddFriend("pal@example.com", "hi"));
		assertArrayEquals(new String[] {"pal@example.com"}, p2p.GetFriendList());
		assertEquals(euRC_FriendOK, p2p.RemoveFriend("pal@example.com", 0));
		assertEquals("friend pal@example.com " + FRIEND_REMOVE, events.next());
		assertEquals(euRC_FriendHaveNone, p2p.RemoveFriend("pal@example.com", 0));
		// Accepting a request from the removed friend adds it back with FRIEND_ADD.
		assertEquals(euRC_FriendOK, p2p.FriendAccept("pal@example.com", true));
		assertEquals("friend pal@example.com " + FRIEND_ADD, events.next());
	}

	@Test
	public void messagesPresenceAndGroupChatReachThisNode() throws Exception {
		String self = loggedIn("talker@example.com").Getp2pId();
		assertEquals(euRC_MessageOK, p2p.SendMessage(self, "hello", 0, false, false));
		assertEquals("message " + self + " hello", events.next());
		assertEquals(euRC_MessageTimeoutOffline, p2p.SendMessage("other@example.com/pc", "hello", 0, false, false));
		// Going offline raises a user event with status 0 and makes local sends fail with
		// euRC_LocalOffline; going online raises status 1.
		assertEquals(euRC_SetStatusOK, p2p.SetNetworkStatus(false));
		assertEquals("user " + self + " 0", events.next());
		assertEquals(euRC_LocalOffline, p2p.SendMessage(self, "hello", 0, false, false));
		assertEquals(euRC_SetStatusOK, p2p.SetNetworkStatus(true));
		assertEquals("user " + self + " 1", events.next());

		// Invite, join, reject and group message raise MUC events with status 1 to 4 in that
		// order, each naming the account involved.
		String room = p2p.NewMuc();
		assertTrue(p2p.Invite2Muc(room, "join us", "pal@example.com"));
		assertEquals("muc " + room + " pal@example.com 1", events.next());
		assertTrue(p2p.JoinMuc(room));
		assertEquals("muc " + room + " talker@example.com 2", events.next());
		assertTrue(p2p.RejectMuc(room, "busy", "pal@example.com"));
		assertEquals("muc " + room + " pal@example.com 3", events.next());
		assertEquals(euRC_MessageOK, p2p.SendGroupMessage(room, "hi all"));
		assertEquals("muc " + room + " talker@example.com 4", events.next());
		assertFalse(p2p.JoinMuc(room + "-missing"));
		assertEquals(euRC_MessageFailed, p2p.SendGroupMessage(room + "-missing", "hi"));
	}

	@Test
	public void fileSentToThisNodeIsDelivered() throws Exception {
		String self = loggedIn("sender@example.com").Getp2pId();
		File file = folder.newFile("clip.bin");
		Files.write(file.toPath(), new byte[100000]);
		// Sending to itself raises a sent event and then a received event, both complete.
		long session = p2p.SendFileTo(self, file.getPath(), 7, false);
		assertEquals("file " + session + " " + FILESTATE_COMPLETE + " sent", events.next());
		assertEquals("file " + session + " " + FILESTATE_COMPLETE + " received", events.next());
		TransSessionStatus status = p2p.GetFileSessionStatus(session);
		assertEquals(FILESTATE_COMPLETE, status.status);
		assertEquals(100000, status.transferredLen);
		// A finished session and an unknown id both refuse cancelling.
		assertFalse(p2p.CancelFileSession(session));
		assertFalse(p2p.CancelFileSession(-1));

		// A missing file still gets a session id, with a failure event and status.
		long failed = p2p.SendFileTo(self, file.getPath() + ".missing", 7, false);
		assertEquals("file " + failed + " " + FILESTATE_FAILURE + " sent", events.next());
		assertEquals(FILESTATE_FAILURE, p2p.GetFileSessionStatus(failed).status);
		assertEquals(0, p2p.SendFileTo("other@example.com/pc", file.getPath(), 7, false));
	}

	@Test
	public void dataChannelToThisNodeCarriesBytes() throws Exception {
		String self = loggedIn("channel@example.com").Getp2pId();
		long near = p2p.CreateAppObjByFullId(self);
		assertEquals("connection " + self + " " + CONNECT_TYPE_DIRECT, events.next());
		// The first event names the connection type; the second, "connect" followed by a handle,
		// gives the far end, parsed from after the prefix.
		long far = Long.parseLong(events.next().substring("connect ".length()));
		assertEquals(CONNECT_TYPE_DIRECT, p2p.GetConnectType(near));
		assertEquals(self, p2p.GetPeerId(far));
		assertEquals(p2p.GetAppId(near), p2p.GetAppId(far));

		assertTrue(p2p.SendData(near, "abc".getBytes(), false));
		assertEquals("data " + far, events.next());
		assertTrue(p2p.SendData(near, "defg".getBytes(), 1000, false));
		// RecvStructedData returns the whole 3-byte message although 10 bytes are allowed.
		// RecvData reads the 4-byte send as a stream: 2 bytes, then 2 more into the buffer, then
		// null after 50 ms with nothing left.
		assertArrayEquals("abc".getBytes(), p2p.RecvStructedData(far, 10, 1000));
		assertArrayEquals("de".getBytes(), p2p.RecvData(far, 2, 1000));
		byte[] buf = new byte[3];
		assertTrue(p2p.RecvDataWithBuf(far, buf, 2, 1000));
		assertEquals("fg", new String(buf, 0, 2));
		assertNull(p2p.RecvData(far, 2, 50));
		assertTrue(p2p.SendData(far, "xyz".getBytes(), false));
		// A buffer length of 2 is too short for the 3-byte message and fails without consuming it,
		// so a length of 3 then reads all of it.
		assertFalse(p2p.RecvStructedDataWithBuf(near, buf, 2, 1000));
		assertTrue(p2p.RecvStructedDataWithBuf(near, buf, 3, 1000));
		assertEquals("xyz", new String(buf));
		assertEquals(7, p2p.GetReceivedLen(far));
		assertTrue(p2p.GetSpeed(far) > 0);

		p2p.Stop(near);
		// The stopping end reads STOP_BY_SELF and its peer STOP_BY_REMOTE; a stopped end rejects
		// sends.
		assertEquals(STOP_BY_SELF, p2p.IsStopped(near));
		assertEquals(STOP_BY_REMOTE, p2p.IsStopped(far));
		assertFalse(p2p.SendData(near, "abc".getBytes(), false));
		p2p.DestroyAppObj(near);
		p2p.DestroyAppObj(far);
		assertEquals(CONNECT_TYPE_INVALID, p2p.GetConnectType(near));

		// The LAN pattern makes GetIpFrom report the given address until StopLANPattern restores
		// loopback.
		assertTrue(p2p.IsLANP2PNode(self));
		assertEquals(euRC_OK, p2p.StartLANPattern("127.0.0.5", "7000"));
		assertEquals("127.0.0.5", p2p.GetIpFrom());
		p2p.StopLANPattern();
		assertEquals("127.0.0.1", p2p.GetIpFrom());
	}
}
