package com.ibm.csm.server.hw;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The lock of a hardware layer's server locations: readers of the location mappings share it,
 * while adding, updating or removing a location holds it alone.
 */
public class HardwareLayerLock {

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

	public boolean isWriteLockedByCurrentThread() {
		return lock.isWriteLockedByCurrentThread();
	}
}
