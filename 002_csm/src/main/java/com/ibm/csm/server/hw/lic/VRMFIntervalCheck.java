package com.ibm.csm.server.hw.lic;

import java.util.Collection;

/**
 * Checks a code level against the intervals in which a feature is supported.
 */
public class VRMFIntervalCheck {
	private Collection<CodeLevelInterval> intervals;

	public VRMFIntervalCheck(Collection<CodeLevelInterval> intervals) {
		this.intervals = intervals;
	}

	public boolean isWithinRange(CodeLevel level) {
		if (intervals == null) {
			return false;
		}
		for (CodeLevelInterval interval : intervals) {
			if (interval.contains(level)) {
				return true;
			}
		}
		return false;
	}
}
