package com.ibm.csm.server.session.driver.internal;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What ESSMMDriver.assumeSuspendedPairs did with the pairs the hardware reported suspended:
 * whether a pair was established again, the pairs to establish again with incremental resync and
 * the pairs to terminate with force (none are marked by the suspended-pair handling).
 */
public class ESSSuspendedPairAssimilationResult {

	private boolean onePairEstablished;

	private final Collection<PairExtended> pairsForIncrementalResync = new ArrayList<PairExtended>();

	private final Collection<PairExtended> pairsToForceTerminate = new ArrayList<PairExtended>();

	public boolean didOnePairEstablish() {
		return onePairEstablished;
	}

	public void setOnePairEstablished(boolean onePairEstablished) {
		this.onePairEstablished = onePairEstablished;
	}

	public void markForIncrementalResync(PairExtended pair) {
		pairsForIncrementalResync.add(pair);
	}

	public Collection<PairExtended> getPairsForIncrementalResync() {
		return pairsForIncrementalResync;
	}

	public Collection<PairExtended> getPairsToForceTerminate() {
		return pairsToForceTerminate;
	}
}
