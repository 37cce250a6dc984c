package com.ibm.csm.common.progress;

/**
 * How many pairs of a Global Mirror role pair have joined (are prepared).
 */
public class JoinProgress extends Progress {
	private static final long serialVersionUID = 1L;

	private final int joined;
	private final int total;

	public JoinProgress(int joined, int total) {
		this.joined = joined;
		this.total = total;
	}

	@Override
	public int getPercentComplete() {
		return percent(joined, total);
	}
}
