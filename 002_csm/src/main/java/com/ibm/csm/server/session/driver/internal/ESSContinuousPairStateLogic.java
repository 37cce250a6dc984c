package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * Works out what an ESS Metro/Global Copy relationship state reported by the hardware means for
 * the pair of a session: DUPLEX is Prepared, SYNCHRONIZING is Preparing, SUSPENDED is Suspended
 * (consistent when the target still reports DUPLEX, when a freeze was expected or when HyperSwap
 * froze the pair) and Defined means the relationship is gone. A suspend the session did not ask
 * for makes the session freeze (getDoFreeze).
 */
public class ESSContinuousPairStateLogic {

	/** getSusReason when there is no suspend reason to store. */
	public static final int NO_REASON = -3;

	private final PairExtended pair;
	private final String hwState;
	private final String targetHWState;
	private final boolean hyperswap;

	private String pairState;
	private String pendingState = "";
	private boolean shadowing;
	private boolean consistent;
	private boolean isNew;
	private boolean duplicate;
	private boolean expected = true;
	private boolean doFreeze;
	private int susReason = NO_REASON;
	private String lastResultMessage;

	public ESSContinuousPairStateLogic(PairExtended pair, Relationship<?, ?> newRel, String targetHWState) {
		this(pair, newRel, targetHWState, false);
	}

	/**
	 * @param hyperswap true for HyperSwap sessions, whose unexpected suspends are frozen by the
	 *            HyperSwap manager and so leave the pairs consistent
	 */
	public ESSContinuousPairStateLogic(PairExtended pair, Relationship<?, ?> newRel, String targetHWState, boolean hyperswap) {
		this.pair = pair;
		this.hwState = newRel == null ? null : newRel.getPairState();
		this.targetHWState = targetHWState;
		this.hyperswap = hyperswap;
		decide(newRel);
	}

	private void decide(Relationship<?, ?> rel) {
		String oldState = pair.getState();
		String oldPending = pair.getPendingState() == null ? "" : pair.getPendingState();
		shadowing = pair.getIsShadowing();
		consistent = pair.getIsConsistent();
		pairState = oldState;
		if ("DUPLEX".equals(hwState)) {
			pairState = "Prepared";
			shadowing = true;
			consistent = true;
		} else if ("SYNCHRONIZING".equals(hwState)) {
			pairState = "Preparing";
			shadowing = true;
			consistent = false;
		} else if ("SUSPENDED".equals(hwState)) {
			if ("Target Available".equals(oldState)) {
				// a recovered pair stays suspended on the hardware
				duplicate = true;
				return;
			}
			pairState = "Suspended";
			shadowing = false;
			susReason = rel.getStateChangeReasonCode();
			boolean wasCopying = "Prepared".equals(oldState) || "Preparing".equals(oldState) || "Unknown".equals(oldState);
			expected = "Suspended".equals(oldPending) || "Suspended".equals(oldState);
			if (expected) {
				consistent = "Suspended".equals(oldState) ? pair.getIsConsistent() : "Prepared".equals(oldState) || !wasCopying;
			} else if ("DUPLEX".equals(targetHWState) || hyperswap) {
				consistent = "Prepared".equals(oldState) || "Unknown".equals(oldState) && pair.getIsConsistent();
				lastResultMessage = consistent ? "IWNR2052E" : "IWNR2051E";
				doFreeze = wasCopying;
			} else {
				consistent = false;
				lastResultMessage = "IWNR2051E";
				doFreeze = wasCopying;
			}
		} else if ("Defined".equals(hwState)) {
			pairState = "Defined";
			shadowing = false;
			consistent = false;
			isNew = true;
			expected = "Defined".equals(oldState) || "Defined".equals(oldPending) || "Terminating".equals(oldState)
					|| "Tgt_Defined".equals(oldPending);
			if (!expected && !"Unknown".equals(oldState)) {
				lastResultMessage = "IWNR2050E";
			}
		} else {
			pairState = "Unknown";
			expected = false;
		}
		if (!"SUSPENDED".equals(hwState) && !isPendingReached(oldPending)) {
			pendingState = oldPending;
		}
		duplicate = pairState.equals(oldState) && shadowing == pair.getIsShadowing() && consistent == pair.getIsConsistent()
				&& pendingState.equals(oldPending) && lastResultMessage == null;
	}

	/** A pending state ends when the pair reaches it (or is no longer copying). */
	private boolean isPendingReached(String oldPending) {
		return oldPending.length() == 0 || oldPending.equals(pairState) || oldPending.equals(hwState) || "Defined".equals(pairState);
	}

	public boolean isDuplicateEvent() {
		return duplicate;
	}

	/** @return false if the change was not caused by a command of the session */
	public boolean isExpected() {
		return expected;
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

	/** @return the suspend reason code of the hardware, or NO_REASON */
	public int getSusReason() {
		return susReason;
	}

	/** @return the message for the pair's last result, null to leave it */
	public String getLastResultMessage() {
		return lastResultMessage;
	}

	/** @return true if the session must freeze its pairs to keep the targets consistent */
	public boolean getDoFreeze() {
		return doFreeze;
	}

	@Override
	public String toString() {
		return "hw=" + hwState + " target hw=" + targetHWState + " " + pair.getState() + " -> " + pairState + " pending="
				+ pendingState + " shadowing=" + shadowing + " consistent=" + consistent + " expected=" + expected
				+ " freeze=" + doFreeze + " reason=" + susReason + " msg=" + lastResultMessage + " duplicate=" + duplicate;
	}
}
