package com.ibm.csm.server.hw;

/**
 * Wakes a waiting worker thread. With the cache turned on, a notify that comes while nobody waits
 * is kept, and the next wait returns at once, so a worker that was busy does not miss a request.
 */
public class ConcurentRefreshCache {

	private boolean cacheNotify = false;

	private boolean notified = false;

	/** Keeps notifies that come while no thread waits. */
	public synchronized void turnCacheNotifyOn() {
		cacheNotify = true;
	}

	/** Wakes one waiting thread. */
	public synchronized void callNotify() {
		notified = cacheNotify;
		notify();
	}

	/** Wakes every waiting thread. */
	public synchronized void callNotifyAll() {
		notified = cacheNotify;
		notifyAll();
	}

	/** Waits until notified. */
	public void callWait() {
		callWait(0);
	}

	/**
	 * Waits until notified or the time is up; 0 waits with no limit. An interrupt ends the wait
	 * and stays set on the thread.
	 *
	 * @param millis the longest wait in milliseconds
	 */
	public synchronized void callWait(long millis) {
		if (!notified) {
			try {
				wait(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		notified = false;
	}
}
