package com.ibm.csm.server.hw.ess;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The ESS hardware layer as the ESS manager sees it.
 */
public interface IESSHardwareLayer {

	/**
	 * Guards the stored ESS server locations: readers look a location up, a writer adds, changes or
	 * removes one.
	 */
	public static final LocationLock LOCK_ESS_LOCATION = new LocationLock();

	/**
	 * A reader/writer lock on the stored server locations. Each obtain must be paired with its
	 * release on the same thread.
	 */
	public static final class LocationLock {

		private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

		public void obtainReaderLock() {
			lock.readLock().lock();
		}

		public void releaseReaderLock() {
			lock.readLock().unlock();
		}

		public void obtainWriterLock() {
			lock.writeLock().lock();
		}

		public void releaseWriterLock() {
			lock.writeLock().unlock();
		}
	}
}
