package com.ibm.csm.server.session.driver;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Counts the automatic restarts of an SVC Global Mirror session in a sliding time window: at
 * most getRetryLimit() restarts within getTimeLimit() seconds. The limits can be overridden per
 * session in rmserver.properties, and the window is never shorter than the system's GM link
 * tolerance.
 */
public class RetryLimitValidator {

	/** Restarts allowed in the window by default. */
	public static final int DEFAULT_RETRY_LIMIT = 3;

	/** Length of the window in seconds by default. */
	public static final int DEFAULT_TIME_LIMIT = 1800;

	private int retryLimit = DEFAULT_RETRY_LIMIT;

	private int timeLimit = DEFAULT_TIME_LIMIT;

	private final LinkedList<Date> retries = new LinkedList<Date>();

	public int getRetryLimit() {
		return retryLimit;
	}

	/** @return the window in seconds */
	public int getTimeLimit() {
		return timeLimit;
	}

	/**
	 * @param linkTolerance the GM link tolerance of the system in seconds, -1 if unknown
	 * @param retryLimitOverride the retry limit from the properties, -1 if not set
	 * @param timeLimitOverride the window in seconds from the properties, -1 if not set
	 */
	public synchronized void updateLimits(int linkTolerance, int retryLimitOverride, int timeLimitOverride) {
		retryLimit = retryLimitOverride >= 0 ? retryLimitOverride : DEFAULT_RETRY_LIMIT;
		timeLimit = timeLimitOverride >= 0 ? timeLimitOverride : DEFAULT_TIME_LIMIT;
		if (linkTolerance > timeLimit) {
			timeLimit = linkTolerance;
		}
	}

	public synchronized boolean isRetryAllowed(Date now) {
		expire(now);
		return retries.size() < retryLimit;
	}

	public synchronized void addRetry(Date now) {
		retries.add(now);
	}

	public synchronized int getRemainingRetries() {
		expire(new Date());
		return Math.max(0, retryLimit - retries.size());
	}

	private void expire(Date now) {
		long oldest = now.getTime() - timeLimit * 1000L;
		for (Iterator<Date> it = retries.iterator(); it.hasNext();) {
			if (it.next().getTime() <= oldest) {
				it.remove();
			}
		}
	}
}
