package com.ibm.csm.server.session.driver.gm;

import java.util.concurrent.Semaphore;

/**
 * Serializes the sessions that share the Global Mirror master of one consistency group: one
 * session at a time may change the shared master. The lock is not bound to a thread, so the
 * session that locked it may release it from another one.
 */
public class GMSharedMasterLock {

	private final String cgName;

	private final Semaphore permit = new Semaphore(1, true);

	private volatile String owner;

	public GMSharedMasterLock(String cgName) {
		this.cgName = cgName;
	}

	/**
	 * Waits until the shared master is free and takes it for the given session.
	 */
	public void lockSharedMaster(String sessionName) {
		permit.acquireUninterruptibly();
		owner = sessionName;
	}

	/**
	 * Frees the shared master; does nothing if it is not locked.
	 */
	public void unlockSharedMaster() {
		synchronized (this) {
			if (permit.availablePermits() > 0) {
				return;
			}
			owner = null;
			permit.release();
		}
	}
}
