package com.arcsoft.p2p;

import static com.arcsoft.p2p.P2PWrapper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
		Files.writeString(ini.toPath(), "[p2p]\nxmpp_server_ip=localhost\n");
		Files.writeString(new File(folder.getRoot(), CRT_FILE_NAME_STG).toPath(), "certificate");
		return ini.getPath();
	}

	private P2PWrapper loggedIn(String account) throws Exception {
		assertEquals(euRC_StartP2P_Success, p2p.StartP2P(writeIni(), CRT_FILE_NAME_STG, "product-key", null, 0, true));
		p2p.Logout(false);
		p2p.Register_ActivateUser(ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL, account, "secret", "nas-1", "NAS");
		assertEquals(euRC_LoginOK, p2p.Login(ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL, account, "secret", "dev", "phone", "NAS"));
		events.clear();
		return p2p;
	}

	@Test
	public void engineStartsFromIniAndCertificate() throws Exception {
		String ini = writeIni();
		assertEquals(euRC_StartP2P_InvalidINIPath, p2p.StartP2P(ini + ".missing", CRT_FILE_NAME_STG, "key", null, 0, true));
		assertEquals(euRC_StartP2P_EmptyProductKey, p2p.StartP2P(ini, CRT_FILE_NAME_STG, "", null, 0, true));
		assertEquals(euRC_StartP2P_NoPluginCertfile, p2p.StartP2P(ini, CRT_FILE_NAME_PRO, "key", null, 0, true));
		assertEquals(euRC_StartP2P_Success, p2p.StartP2P(ini, CRT_FILE_NAME_STG, "key", null, 0, true));
		p2p.SetLogMode(true, false);
		p2p.HideOtherProductNode(true);
		assertNotNull(p2p.GetSdkVersion());
		assertNotNull(p2p.GetSoftwareId());
		assertNotEquals(0, p2p.GetNativeP2PHandle());
		assertEquals("127.0.0.1", p2p.GetIpFrom());
		p2p.StopP2P();
		assertEquals(0, p2p.GetNativeP2PHandle());
	}

	@Test
	public void signInFollowsAccountState() throws Exception {
		loggedIn("first@example.com").Logout(false);
		String user = "new@example.com";
		int email = ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL;
		assertEquals(euRC_LoginUserNotExist, p2p.Login(email, user, "pw", "dev", "phone", "NAS"));
		assertEquals(euRC_RegisterWrongEmail, p2p.Register(email, "", "pw", "nas", "NAS"));
		assertEquals(euRC_RegisterOK, p2p.Register(email, user, "pw", "nas", "NAS"));
		assertEquals(euRC_RegisteredEmail, p2p.Register(email, user, "pw", "nas", "NAS"));
		assertEquals(euRC_ResendEmailOK, p2p.ResendEmail(user));
		assertEquals(euRC_ResendEmail_AlreadyActive, p2p.ResendEmail("first@example.com"));
		assertEquals(euRC_ForgetAcountNotActive, p2p.ForgetPassword(user));
		assertEquals(euRC_ForgetOK, p2p.ForgetPassword("first@example.com"));
		assertEquals(euRC_LoginWrongPassword, p2p.Login(email, user, "bad", "dev", "phone", "NAS"));
		assertEquals(euRC_LoginAcountNotActive, p2p.Login(email, user, "pw", "dev", "phone", "NAS"));
		assertEquals(euRC_UpdateNotLogin, p2p.UpdateClientStatus());
		assertEquals(euRC_NotLogin, p2p.SetNetworkStatus(true));
		assertNull(p2p.Getp2pId());

		loggedIn("first@example.com");
		assertEquals(euRC_LoginAlready, p2p.Login(email, "first@example.com", "secret", "dev", "phone", "NAS"));
		assertEquals("first@example.com/phone", p2p.Getp2pId());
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
		assertEquals(euRC_UpdateOK, p2p.UpdateDeviceInfo("renamed", "res7", 1, euDM_Common, euDP_Windows));
		assertEquals("renamed", p2p.GetNasDeviceInfo("res7").device);
		assertEquals(euRC_UpdateOK, p2p.RemoveDeviceInfo("res7"));
		assertEquals(euRC_UpdateOtherError, p2p.RemoveDeviceInfo("res7"));
		assertNull(p2p.GetNasDeviceInfo("res7"));
		assertEquals(99, p2p.GetDeviceList().length);
	}
}
