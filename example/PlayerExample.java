/*
 * Runs the SDK start to finish the way an app would, on Robolectric's shadows. The media half
 * loads the P2P engine and builds an ArcPlayer with printing listeners and a P2P_DRM config. It
 * then prepares and plays, lets one report interval pass on the main looper, and tears down with
 * stop, release and closeApk. The messaging half gets a P2PWrapper whose callback prints only
 * incoming messages, and writes an ini and a certificate into the temporary folder. It then starts
 * the engine, signs in, registers and lists a device, and messages its own p2p id before StopP2P.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.arcsoft.media.ArcPlayer;
import com.arcsoft.media.Common;
import com.arcsoft.p2p.DeviceInfo;
import com.arcsoft.p2p.P2PWrapper;
import com.arcsoft.p2p.P2PWrapperCallback;
import com.arcsoft.p2p.TransSessionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The SDK in use, as an app would use it, on Robolectric as the Android host. Run it with
 * mvn test -Dtest=PlayerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to the console, so the SDK's own log lines appear between
		// the printed results.
		ShadowLog.stream = System.out;
		// The host's part: the media that the player ends up with.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8081/media.example.com/live/index.m3u8"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));

		// The third argument is the starting bitrate that later changes are reported from;
		// P2PPlaybackTest expects 0 on success and a NumberFormatException when it is not numeric.
		System.out.println("LoadP2P: " + Common.LoadP2P(folder.getRoot().getPath(), false, "800", "200", 50));
		ArcPlayer player = new ArcPlayer();
		player.setOnPreparedListener(p -> System.out.println("prepared"));
		player.setOnInfoListener((p, what, extra) -> {
			System.out.println("info " + what);
			return false;
		});
		player.setOnDRMErrorListener((p, method, errCode) -> System.out.println("DRM method " + method + ": " + errCode));
		player.setOnP2PBitrateChangedListener((p, oldBitrate, newBitrate) ->
				System.out.println("bitrate " + oldBitrate + " -> " + newBitrate));
		// Comes before setDataSource, so the configured type is in place when the source is set;
		// an empty token makes this return false.
		System.out.println("setDRMConfig: " + player.setDRMConfig(ArcPlayer.TYPE_DRM.P2P_DRM, "product", "user",
				"token", "http://drm.example.com", 1, "content", folder.getRoot().getPath()));
		player.setDataSource("http://media.example.com/live/index.m3u8");
		player.prepare();
		player.start();
		// The host's clock: one buffer-time report, sent to the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Buffer reports reach listeners asynchronously, so this pause lets the report and any
		// bitrate change print before stop.
		Thread.sleep(500);
		player.stop();
		player.release();
		// Shuts the engine down; P2PPlaybackTest sees its port stop accepting afterwards.
		System.out.println("closeApk: " + Common.closeApk());

		P2PWrapper p2p = P2PWrapper.getInstance(new P2PWrapperCallback() {
			public void CBHandleMessageEvent(P2PWrapper wrapper, String FullP2PId, String Msg, boolean is_synchronism,
					int result) {
				System.out.println("message from " + FullP2PId + ": " + Msg);
			}

			public void CBHandleRemoteConnect(P2PWrapper wrapper, long appObj) {
			}

			public void CBHandleUserEvent(P2PWrapper wrapper, String FullP2PId, int status) {
			}

			public TransSessionEvent CBHandleFileEvent(P2PWrapper wrapper, long session_id, String DstFullP2PId,
					long AppId, int status, String fileName, boolean bIsSendFile) {
				return null;
			}

			public void CBHandleRemoteData(P2PWrapper wrapper, long appObj, int dwThreadId) {
			}

			public void CBHandleConnectionEvent(P2PWrapper wrapper, String FullP2PId, int status) {
			}

			public void CBHandleFriendEvent(P2PWrapper wrapper, String account, int code, String strMessage) {
			}

			public void CBHandleMUCEvent(P2PWrapper wrapper, String fullId, String info, String account, int status) {
			}
		});
		File ini = new File(folder.getRoot(), P2PWrapper.INI_FILE_NAME);
		Files.writeString(ini.toPath(), "xmpp_server_ip=localhost\n");
		// StartP2P is given only this file name and expects the file beside the ini; naming a
		// certificate that is not there returns euRC_StartP2P_NoPluginCertfile.
		Files.writeString(new File(folder.getRoot(), P2PWrapper.CRT_FILE_NAME_STG).toPath(), "certificate");
		System.out.println("StartP2P: " + p2p.StartP2P(ini.getPath(), P2PWrapper.CRT_FILE_NAME_STG, "example-product",
				RuntimeEnvironment.getApplication(), 0, true));
		int email = P2PWrapper.ACCOUNT_TYPE_ARCSOFT_CORE_EMAIL;
		// Registering with activation lets the Login below succeed; a plain Register leaves the
		// account inactive and Login refused.
		System.out.println("Register_ActivateUser: " + p2p.Register_ActivateUser(email, "me@example.com", "secret", "nas-1", "NAS"));
		System.out.println("Login: " + p2p.Login(email, "me@example.com", "secret", "device-1", "phone", "NAS"));
		System.out.println("UpdateDeviceInfo: " + p2p.UpdateDeviceInfo("Living room NAS", "nas-1", 1,
				P2PWrapper.euDM_Common, P2PWrapper.euDP_Linux));
		for (DeviceInfo device : p2p.GetDeviceList()) {
			System.out.println("device " + device.resourceId + ": " + device.device);
		}
		// A message to its own p2p id comes back through CBHandleMessageEvent above.
		System.out.println("SendMessage: " + p2p.SendMessage(p2p.Getp2pId(), "hello", 0, false, false));
		p2p.StopP2P();
	}
}
