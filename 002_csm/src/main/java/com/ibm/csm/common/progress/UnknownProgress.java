package com.ibm.csm.common.progress;

/**
 * The progress cannot be told, e.g. because a pair's state is unknown.
 */
public class UnknownProgress extends Progress {
	private static final long serialVersionUID = 1L;

	@Override
	public int getPercentComplete() {
		return UNKNOWN;
	}
}
