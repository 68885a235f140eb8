/*
 * Tests ArcPlayer on Robolectric's ShadowMediaPlayer. A create listener records each platform
 * MediaPlayer and its shadow, so tests can read inner state and fire callbacks from below. This
 * checks that ArcPlayer forwards each callback with itself as the player argument. The DRM tests
 * check that setDataSource gives the platform player a loopback proxy URL on a port above 55000.
 * They also check that stop, reset, a switch to NO_DRM and release close that proxy, and that the
 * original URL stays when no port can be bound.
 */
package com.arcsoft.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ArcPlayerTest {
	private static final String SOURCE = "http://media.example.com/live/index.m3u8";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in creation order, so index 0 is the first player a test builds.
	 */
	private final List<MediaPlayer> created = new ArrayList<MediaPlayer>();
	private final List<ShadowMediaPlayer> shadows = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void watchPlayers() {
		// Set before each test so players go into that test instance's lists.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			created.add(player);
			shadows.add(shadow);
		});
	}

	/**
	 * Advances the main looper's clock so the shadow player's scheduled callbacks, such as
	 * prepared, seek complete and completion, run; idle(0) runs only those already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Varies only type and token; the DRM test shows an empty token is refused with false.
	 */
	private boolean setDrm(ArcPlayer player, ArcPlayer.TYPE_DRM type, String token) throws IOException {
		return player.setDRMConfig(type, "product", "user", token, "http://drm.example.com", 1, "content",
				folder.getRoot().getPath());
	}

	@Test
	public void playsPlainStreamAndReportsItself() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<String> events = new ArrayList<String>();
		ArcPlayer player = new ArcPlayer();
		// Each listener records whether it got the ArcPlayer itself rather than the inner
		// MediaPlayer.
		player.setOnPreparedListener(p -> events.add("prepared " + (p == player)));
		player.setOnSeekCompleteListener(p -> events.add("seek " + (p == player)));
		player.setOnCompletionListener(p -> events.add("completion " + (p == player)));
		player.setOnErrorListener((p, what, extra) -> events.add("error " + what + " " + (p == player)));
		player.setOnInfoListener((p, what, extra) -> events.add("info " + what + " " + (p == player)));
		player.setOnBufferingUpdateListener((p, percent) -> events.add("buffering " + percent + " " + (p == player)));
		player.setOnVideoSizeChangedListener((p, w, h) -> events.add("size " + w + "x" + h + " " + (p == player)));

		player.setDataSource(SOURCE);
		player.prepareAsync();
		idle(0);
		player.start();
		assertTrue(player.isPlaying());
		player.seekTo(2000);
		idle(0);
		assertEquals(2000, player.getCurrentPosition());
		assertEquals(5000, player.getDuration());
		player.getVideoWidth();
		player.getVideoHeight();
		player.setVolume(0.5f, 0.25f);
		assertEquals(0.25f, shadows.get(0).getRightVolume(), 0f);
		player.pause();
		assertFalse(player.isPlaying());

		MediaPlayer mediaPlayer = created.get(0);
		// Error and info go through the shadow's invokers; buffering and size are raised by
		// reading the inner MediaPlayer's listener fields by reflection and calling them.
		shadows.get(0).invokeErrorListener(ArcPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		shadows.get(0).invokeInfoListener(ArcPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mediaPlayer, "mOnBufferingUpdateListener")
				.onBufferingUpdate(mediaPlayer, 40);
		ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mediaPlayer, "mOnVideoSizeChangedListener")
				.onVideoSizeChanged(mediaPlayer, 640, 360);
		// Restarted at 2000 ms of a 5000 ms clip, 3000 ms of looper time reaches the end and fires
		// completion, the last expected event.
		player.start();
		idle(3000);
		assertEquals(List.of("prepared true", "seek true", "error 100 true", "info 802 true", "buffering 40 true",
				"size 640x360 true", "completion true"), events);

		player.stop();
		player.reset();
		player.setDataSource(SOURCE);
		player.prepare();
		player.release();

		Uri uri = Uri.parse(SOURCE);
		// A context and Uri make a different DataSource key from the string form, so the same clip
		// is registered again under it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ArcPlayer fromUri = ArcPlayer.create(context, uri);
		assertNotNull(fromUri);
		assertEquals(5000, fromUri.getDuration());
		fromUri.release();
	}

	@Test
	public void playsDrmStreamThroughProxyOnFreePort() throws Exception {
		// Every source gets the same info, since the proxied URL's port is not known in advance.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Pattern proxied = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/media\\.example\\.com/live/index\\.m3u8");
		ArcPlayer player = new ArcPlayer();
		assertFalse(setDrm(player, ArcPlayer.TYPE_DRM.DRM, ""));
		assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.DRM, "token"));

		player.setDataSource(context, Uri.parse(SOURCE));
		Matcher first = proxied.matcher(shadows.get(0).getSourceUri().toString());
		assertTrue(first.matches());
		int port = Integer.parseInt(first.group(1));
		// The proxy port lies above 55000, and connecting to it proves it accepts.
		assertTrue(port > 55000);
		new Socket("127.0.0.1", port).close();

		player.stop();
		assertFalse(listening(port));
		// Holding the next port forces a skip: the test expects the search to resume one above the
		// last port used, landing on port + 2, with later sources taking port + 3 and port + 4.
		try (ServerSocket taken = new ServerSocket(port + 1, 1, InetAddress.getByName("127.0.0.1"))) {
			player.reset();
			assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.DRM, "token"));
			player.setDataSource(context, Uri.parse(SOURCE));
			Matcher second = proxied.matcher(shadows.get(0).getSourceUri().toString());
			assertTrue(second.matches());
			assertEquals(port + 2, Integer.parseInt(second.group(1)));
		}
		player.reset();
		assertFalse(listening(port + 2));
		assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.DRM, "token"));
		player.setDataSource(context, Uri.parse(SOURCE));
		assertTrue(listening(port + 3));
		// Switching the type to NO_DRM closes the proxy that is running.
		assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.NO_DRM, "token"));
		assertFalse(listening(port + 3));
		player.reset();
		assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.DRM, "token"));
		player.setDataSource(context, Uri.parse(SOURCE));
		player.prepare();
		player.start();
		player.release();
		// Release closes the proxy opened for the last source.
		assertFalse(listening(port + 4));
	}

	@Test
	public void drmSourceStaysWhenEveryProxyPortFails() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<ServerSocket> taken = new ArrayList<ServerSocket>();
		try {
			// Binds every free port from 55000 to 65535; ports already in use are taken anyway, so
			// their failures are ignored.
			for (int port = 55000; port <= 65535; port++) {
				try {
					taken.add(new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")));
				} catch (IOException inUse) {
				}
			}
			ArcPlayer player = new ArcPlayer();
			assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.DRM, "token"));
			// Runs on another thread with a 60 s limit, so a port search that never ends fails the
			// test instead of hanging it.
			FutureTask<Void> setSource = new FutureTask<Void>(() -> {
				player.setDataSource(context, Uri.parse(SOURCE));
				return null;
			});
			new Thread(setSource).start();
			setSource.get(60, TimeUnit.SECONDS);
			// With no proxy, the platform player keeps the original source.
			assertEquals(SOURCE, shadows.get(0).getSourceUri().toString());
			player.release();
		} finally {
			// Frees every port even when an assertion fails, so later tests can bind them.
			for (ServerSocket socket : taken) {
				socket.close();
			}
		}
	}

	/**
	 * True only when a connection is accepted; a refused connection throws and gives false.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void drmErrorListenerReceivesInitAndRefusedRights() throws Exception {
		// A blocking queue, since DRM errors may arrive off the test thread, and poll waits up to
		// 5 s for each.
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ArcPlayer player = new ArcPlayer();
		player.setOnDRMErrorListener((p, method, errCode) -> events.add(method + " " + errCode + " " + (p == player)));
		assertTrue(setDrm(player, ArcPlayer.TYPE_DRM.DRM, "token"));

		// Init reports MOD_SUCCESS first, then the rights check reports DRM_DEC_RIGHTERROR, in
		// that order.
		assertEquals(DRMErrCodeDef.DRM_METHOD_INIT + " " + DRMErrCodeDef.MOD_SUCCESS + " true",
				events.poll(5, TimeUnit.SECONDS));
		assertEquals(DRMErrCodeDef.DRM_METHOD_CHECK_RIGHTS + " " + DRMErrCodeDef.DRM_DEC_RIGHTERROR + " true",
				events.poll(5, TimeUnit.SECONDS));
		player.reset();
		player.release();
	}

	@Test
	public void apkDirectoryAndDeviceIdReachTheAgent() throws Exception {
		ArcPlayer player = new ArcPlayer();
		// An existing directory gives MOD_SUCCESS and a missing one MOD_SET_APK_DIR_ERROR; both
		// setters throw NullPointerException on null.
		assertEquals(DRMErrCodeDef.MOD_SUCCESS, player.setApkDirectory(folder.getRoot().getPath()));
		assertEquals(DRMErrCodeDef.MOD_SET_APK_DIR_ERROR, player.setApkDirectory(folder.getRoot().getPath() + "/none"));
		player.setDeviceID("device-1");
		try {
			player.setApkDirectory(null);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			player.setDeviceID(null);
			fail();
		} catch (NullPointerException expected) {
		}
		player.release();
	}
}
