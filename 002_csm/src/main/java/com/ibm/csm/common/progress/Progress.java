package com.ibm.csm.common.progress;

import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;

/**
 * How far a role pair (sequence) or a pair has got, as a percentage, with a message and an
 * estimate of when it will be done.
 */
public abstract class Progress implements Serializable {
	private static final long serialVersionUID = 1L;

	/** {@link #getPercentComplete()} when a percentage does not apply. */
	public static final int NOT_APPLICABLE = Integer.MIN_VALUE;
	/** {@link #getPercentComplete()} when the percentage is not known. */
	public static final int UNKNOWN = Integer.MIN_VALUE + 1;

	private String sequenceName;
	private boolean seqDirection;
	private CmdResult message;
	private TimeEstimate timeEstimate;

	/** 0 to 100, or {@link #NOT_APPLICABLE} or {@link #UNKNOWN}. */
	public abstract int getPercentComplete();

	/** Whole percent of part in whole; 100 when whole is 0. */
	protected static int percent(long part, long whole) {
		if (whole <= 0) {
			return 100;
		}
		return (int) (part * 100 / whole);
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}

	/** The direction the role pair copies in: true from its first role to its second. */
	public boolean getSeqDirection() {
		return seqDirection;
	}

	public void setSeqDirection(boolean seqDirection) {
		this.seqDirection = seqDirection;
	}

	public CmdResult getMessage() {
		return message;
	}

	public void setMessage(CmdResult message) {
		this.message = message;
	}

	/** When copying will be done, or null when not estimated. */
	public TimeEstimate getTimeEstimate() {
		return timeEstimate;
	}

	public void setTimeEstimate(TimeEstimate timeEstimate) {
		this.timeEstimate = timeEstimate;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + sequenceName + " " + getPercentComplete() + "%]";
	}
}
