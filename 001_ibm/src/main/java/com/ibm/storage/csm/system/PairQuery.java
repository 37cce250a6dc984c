package com.ibm.storage.csm.system;

import com.ibm.csm.common.results.query.PairInfo;

/**
 * The pairs of a session's role pair, and whether they came from the GUI cache.
 */
public class PairQuery {
	private final PairInfo pairInfo;
	private final boolean inCache;

	public PairQuery(PairInfo pairInfo, boolean inCache) {
		this.pairInfo = pairInfo;
		this.inCache = inCache;
	}

	public PairInfo getPairInfo() {
		return pairInfo;
	}

	public boolean wasInCache() {
		return inCache;
	}
}
