/*
 * Tests two parts of the buffer-report path without the engine. BufferMessagePool hands pushed
 * messages to its listeners asynchronously and in push order. InternerInfoListener sums the time
 * between buffering start and end info codes since it was last asked.
 */
package com.arcsoft.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BufferRulesTest {

	@Test
	public void poolDeliversInOrderToEachListenerOnceUntilStopped() throws Exception {
		BufferMessagePool pool = new BufferMessagePool();
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		IBufferTimeListener listener = (inTime, played) -> got.add(inTime + "/" + played);
		// Registering the same listener twice, and registering null, are tolerated: each message
		// still reaches the listener once.
		pool.registBufferTimeListener(listener);
		pool.registBufferTimeListener(listener);
		pool.registBufferTimeListener(null);
		pool.startNotify();
		pool.push(new BufferMessage(10, 7));
		pool.push(new BufferMessage(10, 10));
		assertEquals("10/7", got.poll(5, TimeUnit.SECONDS));
		assertEquals("10/10", got.poll(5, TimeUnit.SECONDS));
		assertNull(got.poll(100, TimeUnit.MILLISECONDS));

		BlockingQueue<String> other = new LinkedBlockingQueue<String>();
		pool.registBufferTimeListener((inTime, played) -> other.add(inTime + "/" + played));
		// After unregistering, only the new listener hears the next push.
		pool.unRegistBufferTimeListener(listener);
		pool.push(new BufferMessage(10, 2));
		assertEquals("10/2", other.poll(5, TimeUnit.SECONDS));
		assertNull(got.poll(100, TimeUnit.MILLISECONDS));

		// The listener registered before stopNotify hears neither the push made while stopped nor
		// the one after restart; only a listener registered after startNotify does.
		pool.stopNotify();
		pool.push(new BufferMessage(10, 3));
		pool.startNotify();
		pool.registBufferTimeListener(listener);
		pool.push(new BufferMessage(10, 4));
		assertEquals("10/4", got.poll(5, TimeUnit.SECONDS));
		assertNull(other.poll(100, TimeUnit.MILLISECONDS));
		pool.stopNotify();
	}

	@Test
	public void bufferedTimeCountsClosedAndOpenSpans() throws Exception {
		InternerInfoListener listener = new InternerInfoListener();
		// With no buffering since the last query, five seconds of elapsed time still count as 0.
		listener.setLastGetTime(System.currentTimeMillis() - 5000);
		assertEquals(0, listener.getBufferedTime());

		// 701 opens a span and 702 closes it, about 300 ms here.
		listener.onInfo(null, 701, 0);
		Thread.sleep(300);
		listener.onInfo(null, 702, 0);
		listener.onInfo(null, 700, 0);
		long closed = listener.getBufferedTime();
		assertTrue(String.valueOf(closed), closed >= 300 && closed < 1300);

		Thread.sleep(300);
		listener.onInfo(null, 701, 0);
		// An open span counts up to the query time, and each query counts only what came after the
		// previous one; the test bounds each result to 300 to 1300 ms.
		long open = listener.getBufferedTime();
		assertTrue(String.valueOf(open), open < 300);
		Thread.sleep(300);
		long stillOpen = listener.getBufferedTime();
		assertTrue(String.valueOf(stillOpen), stillOpen >= 300 && stillOpen < 1300);

		Thread.sleep(300);
		listener.onInfo(null, 702, 0);
		long endedSinceLastCall = listener.getBufferedTime();
		assertTrue(String.valueOf(endedSinceLastCall), endedSinceLastCall >= 300 && endedSinceLastCall < 1300);
		// Once a span has ended and been counted, the next query gives 0.
		assertEquals(0, listener.getBufferedTime());
	}
}
