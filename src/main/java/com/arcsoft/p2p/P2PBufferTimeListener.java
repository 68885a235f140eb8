/*
 * Reports each buffer-time message to the local P2P service on port 8081 as a single HTTP request
 * carrying the time length and play time. Failures are logged or printed and never rethrown. It
 * runs on BufferMessagePool's delivery thread, so a slow request delays the later messages.
 */
package com.arcsoft.p2p;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class P2PBufferTimeListener implements IBufferTimeListener{
	private static final String NOTIFY_URL = "http://127.0.0.1:8081/Interface.mfg?Cmd=UpdatePlayerStatus&TimeLength=%d&PlayTime=%d";
	private static final String TAG = "P2PBufferTimeListener";

	@Override
	public void notify(int inTime,int played) {
		HttpURLConnection conn = null;
		try {
			// The first %d receives inTime and the second receives played.
			String path = String.format(NOTIFY_URL, inTime, played);
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			
			// getResponseCode completes the request and reads the status line. Any status other
			// than 200 is only logged.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "notify failed:" + path + ",ResponseCode = " + conn.getResponseCode());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "notify failed:" + e.getMessage());
		} finally {
			if (conn != null) {
				// Runs on both success and failure, so every opened connection is released.
				conn.disconnect();
				conn = null;
			}
		}
	}
}
