/*
 * Tests ArcPlayer with the P2P engine loaded by Common.LoadP2P, which then accepts connections on
 * loopback port 8081. startPlayer configures each player, gives it the plain source and prepares
 * it. Media info is registered for the loopback-prefixed form of that source, which P2P playback
 * uses. The tests let the main looper pass the 10 s report interval to produce buffer-time
 * reports, and check that buffering lowers the bitrate. They also check that stopP2p and closeApk
 * reach the engine, and that LoadP2P can start it again.
 */
package com.arcsoft.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.arcsoft.p2p.BufferMessagePool;
import com.arcsoft.p2p.P2PBufferTimeListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class P2PPlaybackTest {
	private static final String SOURCE = "http://media.example.com/live/index.m3u8";
	private static final String P2P_SOURCE = "http://127.0.0.1:8081/media.example.com/live/index.m3u8";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<ShadowMediaPlayer> shadows = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void watchPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadows.add(shadow));
		// 60000 ms keeps playback from completing during a 10 s report interval.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(P2P_SOURCE), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * The bitrate argument is parsed as a number, so non-numeric text throws
	 * NumberFormatException.
	 */
	private int loadP2P(String defaultBitrate) {
		return Common.LoadP2P(folder.getRoot().getPath(), false, defaultBitrate, "200", 50);
	}

	/**
	 * The DRM config is set before the source, so the type is in place when setDataSource runs;
	 * the player comes back prepared but not started.
	 */
	private ArcPlayer startPlayer(ArcPlayer.TYPE_DRM type) throws IOException {
		ArcPlayer player = new ArcPlayer();
		player.setDRMConfig(type, "product", "user", "token", "http://drm.example.com", 1, "content",
				folder.getRoot().getPath());
		player.setDataSource(SOURCE);
		player.prepare();
		return player;
	}

	private static void passReportInterval() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/**
	 * Connects to the engine's port 8081; a refused connection means the engine is not running.
	 */
	private static boolean engineListening() {
		try (Socket socket = new Socket("127.0.0.1", 8081)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void playsP2PStreamAndReportsBufferTime() throws Exception {
		try {
			loadP2P("fast");
			fail();
		} catch (NumberFormatException expected) {
		}
		assertEquals(0, loadP2P("0"));
		assertTrue(engineListening());

		ArcPlayer noDrm = startPlayer(ArcPlayer.TYPE_DRM.P2P_NODRM);
		noDrm.reset();
		noDrm.release();
		ArcPlayer player = startPlayer(ArcPlayer.TYPE_DRM.P2P_DRM);
		player.start();
		BlockingQueue<Integer> reports = new LinkedBlockingQueue<Integer>();
		// Registered on the shared pool instance; the next report's played value lands in the
		// queue.
		BufferMessagePool.instance.registBufferTimeListener((inTime, played) -> reports.add(played));
		passReportInterval();
		assertTrue(reports.poll(5, TimeUnit.SECONDS) != null);
		// Handling the report must log no error under the listener's tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("P2PBufferTimeListener")) {
			assertFalse(item.msg, item.type == Log.ERROR);
		}

		player.stop();
		// Stopping the player stops P2P, which shows in the result Common logs.
		assertTrue(ShadowLog.getLogsForTag("Common").stream().anyMatch(item -> item.msg.equals("stopP2p,res = 0")));
		player.release();
	}

	@Test
	public void bufferingLowersTheBitrate() throws Exception {
		assertEquals(0, loadP2P("800"));
		BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		ArcPlayer player = startPlayer(ArcPlayer.TYPE_DRM.P2P_DRM);
		player.setOnInfoListener((p, what, extra) -> false);
		player.setOnP2PBitrateChangedListener((p, oldBitrate, newBitrate) ->
				changes.add(oldBitrate + "->" + newBitrate + " " + (p == player)));
		player.start();

		shadows.get(0).invokeInfoListener(ArcPlayer.MEDIA_INFO_BUFFERING_START, 0);
		// Buffering time is measured on the wall clock, so the span between start and end has to
		// be real time.
		Thread.sleep(1500);
		shadows.get(0).invokeInfoListener(ArcPlayer.MEDIA_INFO_BUFFERING_END, 0);
		passReportInterval();
		// The report after that buffering lowers the default 800 to 600.
		assertEquals("800->600 true", changes.poll(5, TimeUnit.SECONDS));

		player.stop();
		player.release();
	}

	@Test
	public void stopAndCloseReachTheEngine() throws Exception {
		assertEquals(0, loadP2P("800"));
		BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		ArcPlayer player = new ArcPlayer();
		player.setDRMConfig(ArcPlayer.TYPE_DRM.P2P_DRM, "product", "user", "token", "http://drm.example.com", 1,
				"content", folder.getRoot().getPath());
		player.setOnP2PBitrateChangedListener((p, oldBitrate, newBitrate) -> changes.add(oldBitrate + "->" + newBitrate));

		// Calling notify directly skips the timer; a report of 10 and 5 lowers 800 to 600 for the
		// configured player, even though it was never prepared.
		new P2PBufferTimeListener().notify(10, 5);
		assertEquals("800->600", changes.poll(5, TimeUnit.SECONDS));
		assertEquals(0, Common.stopP2p());
		new P2PBufferTimeListener().notify(10, 5);
		// After stopP2p the same report again gives 800 to 600, while 10 and 10 changes nothing.
		assertEquals("800->600", changes.poll(5, TimeUnit.SECONDS));
		new P2PBufferTimeListener().notify(10, 10);
		assertNull(changes.poll(200, TimeUnit.MILLISECONDS));

		assertEquals(0, Common.closeApk());
		// closeApk stops the engine, and a second LoadP2P starts it again.
		assertFalse(engineListening());
		assertEquals(0, loadP2P("800"));
		assertTrue(engineListening());
		player.reset();
		player.release();
	}
}
