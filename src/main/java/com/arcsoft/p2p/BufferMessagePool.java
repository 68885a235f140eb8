/*
 * Holds a FIFO queue of BufferMessage objects and delivers them on one background thread to every
 * registered IBufferTimeListener. push appends a message and wakes the thread. The thread takes
 * the oldest message and calls each listener with its two values, then waits on lock when the
 * queue is empty. Messages are delivered only after startNotify. stopNotify sets stopped, drops
 * the queued messages and all listeners, wakes the thread and interrupts it. A single shared
 * instance is exposed as instance.
 */
package com.arcsoft.p2p;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class BufferMessagePool {
	private Vector<BufferMessage> pool = new Vector<BufferMessage>();
	/**
	 * CopyOnWriteArrayList lets the delivery loop iterate over a snapshot while other threads
	 * register or unregister listeners, without a ConcurrentModificationException.
	 */
	private List<IBufferTimeListener> bufferTimeListenerList = new CopyOnWriteArrayList<IBufferTimeListener>();
	private volatile Thread notifyThread = null;
	private boolean stopped = false;
	private Object lock = new Object();
	
	
	public void registBufferTimeListener(IBufferTimeListener listener) {
		if (listener != null) {
			if (!bufferTimeListenerList.contains(listener)) {
				bufferTimeListenerList.add(listener);
			}
		}
	}
	
	public void unRegistBufferTimeListener(IBufferTimeListener listener) {
		bufferTimeListenerList.remove(listener);
	}
	
	/**
	 * 单例模式
	 */
	public static final BufferMessagePool instance = new BufferMessagePool();
	
	public void push(BufferMessage msg) {
		synchronized (lock) {
			// After stopNotify, pushed messages are dropped until startNotify clears stopped
			// again.
			if ((msg != null) && !stopped) {
				pool.add(msg);
				lock.notifyAll();
			}
		}
		
	}
	
	private BufferMessage pull() {
		synchronized (lock) {
			if (pool.size() > 0) {
				// Removing index 0 delivers messages in the order they were pushed.
				return pool.remove(0);
			}
			return null;
		}
	}
	
	public void stopNotify() {
		synchronized (lock) {
			stopped = true;
			// clear also removes every listener, so after a later startNotify the listeners have
			// to register again.
			clear();
			lock.notifyAll();
		}
		if (notifyThread != null) {
			notifyThread.interrupt();
			notifyThread = null;
		}
	}
	
	public void clear() {
		bufferTimeListenerList.clear();
		pool.clear();
	}
	
	public void startNotify() {
		stopped = false;
		if (notifyThread == null) {
			notifyThread = new Thread(notifyRunnable);
			notifyThread.start();
		}
	}
	
	//把缓冲时间消息分发给已注册的监听者
	private Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			// The identity check ends this thread once stopNotify has nulled notifyThread or a
			// newer thread has replaced it.
			while (!stopped && notifyThread == Thread.currentThread()) {
				BufferMessage message = pull();
				if (message != null) {
					for (IBufferTimeListener listener : bufferTimeListenerList) {
						listener.notify(message.getInTime(), message.getPlayed());
					}
				} else {
					try {
						synchronized (lock) {
							// Sleeps until push or stopNotify calls notifyAll on the same lock, unless a
							// push came after pull.
							if (pool.isEmpty()) {
								lock.wait();
							}
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	};
}
