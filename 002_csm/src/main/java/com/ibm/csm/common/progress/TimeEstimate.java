package com.ibm.csm.common.progress;

import java.io.Serializable;

/**
 * When a copy is expected to be done: a time, "never" ({@link Long#MAX_VALUE}), or not yet known
 * because the rate is still being measured.
 */
public class TimeEstimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long estimatedCompletionTime;
	private final boolean calculating;

	/** @param estimatedCompletionTime epoch milliseconds, or Long.MAX_VALUE when it will not complete */
	public TimeEstimate(long estimatedCompletionTime) {
		this.estimatedCompletionTime = estimatedCompletionTime;
		this.calculating = false;
	}

	/** @param calculating true while there is not enough data for an estimate */
	public TimeEstimate(boolean calculating) {
		this.estimatedCompletionTime = Long.MAX_VALUE;
		this.calculating = calculating;
	}

	public boolean isCalculating() {
		return calculating;
	}

	/** Whether a completion time is known. */
	public boolean willComplete() {
		return !calculating && estimatedCompletionTime != Long.MAX_VALUE;
	}

	public long getEstimatedCompletionTime() {
		return estimatedCompletionTime;
	}

	/** The time left as "H:MM:SS" (0:00:00 once passed), or "" when no completion time is known. */
	public String getTimeUntilEstimatedCompletionAsString() {
		if (!willComplete()) {
			return "";
		}
		long seconds = Math.max(0, (estimatedCompletionTime - System.currentTimeMillis()) / 1000);
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	@Override
	public String toString() {
		return calculating ? "calculating" : willComplete() ? getTimeUntilEstimatedCompletionAsString() : "never";
	}
}
