package com.ibm.csm.server.session.driver.internal;

/**
 * A time limit that starts when it is created.
 */
public class Timeout {

	private final long duration;

	private final long start = System.currentTimeMillis();

	/**
	 * @param duration the limit in milliseconds
	 */
	public Timeout(long duration) {
		this.duration = duration;
	}

	/** @return the limit in milliseconds */
	public long getDuration() {
		return duration;
	}

	public boolean hasTimedOut() {
		return System.currentTimeMillis() - start >= duration;
	}
}
