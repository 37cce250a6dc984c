package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.results.CmdResult;

/**
 * Works out what an SVC remote copy relationship state reported by the cluster means for the pair
 * of a session. A pair is copied on its own until it is DUPLEX and is then added to the hardware
 * consistency group (addToHWCG); once in the group its states follow the group's events, so only
 * a deletion or a removal from the group is taken from the relationship. The native states are
 * those of the cluster: 0 idling, 1 idling disconnected, 2 consistent synchronized, 3 consistent
 * disconnected, 4 consistent stopped, 5 inconsistent copying, 6 inconsistent disconnected, 7
 * inconsistent stopped, 9 consistent copying.
 */
public class SVCContinuousPairStateLogic {

	private final String sessionName;
	private final PairExtended pair;
	private final String hwState;
	private final int nativeState;

	private String pairState;
	private String pendingState = "";
	private boolean shadowing;
	private boolean consistent;
	private boolean isNew;
	private boolean inHWCG;
	private boolean expected = true;
	private boolean duplicate;
	private CmdResult lastResultMessage;

	public SVCContinuousPairStateLogic(String sessionName, PairExtended pair, Relationship<?, ?> newRel) {
		this.sessionName = sessionName;
		this.pair = pair;
		this.hwState = newRel == null ? null : newRel.getPairState();
		String cg = null;
		if (newRel instanceof SVCContinuousRelationship) {
			SVCContinuousRelationship rel = (SVCContinuousRelationship) newRel;
			nativeState = rel.getNativeState();
			cg = rel.getConsistencyGroup();
		} else {
			nativeState = -1;
		}
		// a relationship that names no group (null) leaves the pair's membership as it was
		inHWCG = cg == null ? pair.getIsInHWConsistencyGroup() : cg.trim().length() > 0;
		decide();
	}

	private void decide() {
		String oldState = pair.getState();
		String oldPending = pair.getPendingState() == null ? "" : pair.getPendingState();
		boolean wasCopying = "Prepared".equals(oldState) || "Preparing".equals(oldState);
		shadowing = pair.getIsShadowing();
		consistent = pair.getIsConsistent();
		pairState = oldState;
		if (isDeletionEvent()) {
			pairState = "Defined";
			shadowing = false;
			consistent = false;
			isNew = true;
			inHWCG = false;
			expected = "Defined".equals(oldState) || "Defined".equals(oldPending) || "Terminating".equals(oldState);
		} else if (pair.getIsInHWConsistencyGroup() && inHWCG) {
			// in the group the pair follows the group's events, so its state is left as it is
		} else if ("DUPLEX".equals(hwState)) {
			pairState = "Prepared";
			shadowing = true;
			consistent = true;
		} else if ("SYNCHRONIZING".equals(hwState)) {
			pairState = "Preparing";
			shadowing = true;
			consistent = false;
		} else if ("IDLE".equals(hwState) || "FRACTURED_IDLE".equals(hwState)) {
			// both sides are writable: the target was made available
			expected = "Target Available".equals(oldPending) || "Target Available".equals(oldState);
			pairState = "Target Available";
			shadowing = false;
			consistent = expected ? pair.getIsConsistent() : "Prepared".equals(oldState);
			if (!expected) {
				lastResultMessage = new CmdResult("Suspended".equals(oldState) ? "IWNR2746E" : "IWNR2745E", new String[0]);
			}
		} else if ("SUSPENDED".equals(hwState) || "BROKEN".equals(hwState)) {
			pairState = "Suspended";
			shadowing = false;
			consistent = isNativeStateConsistent();
			expected = "Suspended".equals(oldPending) || "Suspended".equals(oldState) || "Target Available".equals(oldState);
			if ("Target Available".equals(oldState)) {
				pairState = oldState;
			} else if (!expected && wasCopying) {
				lastResultMessage = new CmdResult(isNativeStateDisconnected() ? "IWNR2061E" : "IWNR2062E", new String[0]);
			}
		} else {
			pairState = "Unknown";
			expected = false;
		}
		if (oldPending.length() > 0 && !oldPending.equals(pairState) && !"Defined".equals(pairState)) {
			pendingState = oldPending;
		}
		duplicate = pairState.equals(oldState) && shadowing == pair.getIsShadowing() && consistent == pair.getIsConsistent()
				&& pendingState.equals(oldPending) && inHWCG == pair.getIsInHWConsistencyGroup() && lastResultMessage == null;
	}

	private boolean isNativeStateConsistent() {
		return nativeState == 2 || nativeState == 3 || nativeState == 4 || nativeState == 9
				|| nativeState == -1 && pair.getIsConsistent();
	}

	private boolean isNativeStateDisconnected() {
		return nativeState == 1 || nativeState == 3 || nativeState == 6;
	}

	public boolean isDuplicateEvent() {
		return duplicate;
	}

	/** @return false if the change was not caused by a command of the session, so the driver queries again */
	public boolean isEventExpected() {
		return expected;
	}

	/** @return true if the relationship is gone from the cluster */
	public boolean isDeletionEvent() {
		return "Defined".equals(hwState);
	}

	/** @return true if the pair was in the hardware consistency group and the relationship no longer is */
	public boolean isCGRemovalEvent() {
		return pair.getIsInHWConsistencyGroup() && !inHWCG;
	}

	/** @return true if the pair is synchronized and not yet in the hardware consistency group */
	public boolean addToHWCG() {
		return "DUPLEX".equals(hwState) && !inHWCG;
	}

	public boolean isInHWConsistencyGroup() {
		return inHWCG;
	}

	public String getPairState() {
		return pairState;
	}

	public String getPendingState() {
		return pendingState;
	}

	public boolean isShadowing() {
		return shadowing;
	}

	public boolean isConsistent() {
		return consistent;
	}

	public boolean isNew() {
		return isNew;
	}

	/** @return the new last result of the pair, null to leave it */
	public CmdResult getLastResultMessage() {
		return lastResultMessage;
	}

	@Override
	public String toString() {
		return sessionName + ": hw=" + hwState + "(" + nativeState + ") " + pair.getState() + " -> " + pairState
				+ " inCG=" + inHWCG + " expected=" + expected + " duplicate=" + duplicate + " msg=" + lastResultMessage;
	}
}
