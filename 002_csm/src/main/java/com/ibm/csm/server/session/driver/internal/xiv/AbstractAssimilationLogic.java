package com.ibm.csm.server.session.driver.internal.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This is the abstract case that must be subclassed, one subclass for each type of xiv copy type.
 * The logic is similar for all assimilate actions. If there are no existing pairs, nothing is done.
 * 
 * Otherwise the hardware is queried (in hwQueryPairs()) and the results of that query are
 * correlated against the existing pairs. The pairs are marked with appropriate state changes,
 * messages, etc.
 */
public abstract class AbstractAssimilationLogic {

	/**
	 * Held for the hardware query in assimilatePairs. The constructor refuses null so that the
	 * failure happens at construction rather than partway through assimilation.
	 */
	private final XIVRemoteCopyDriver driver;

	public AbstractAssimilationLogic(XIVRemoteCopyDriver driver) {
		if (driver == null)
			throw new NullPointerException("Driver cannot be null");
		this.driver = driver;
	}

	/**
	 * Sets the new state, consistency, shadowing and message on pairs that hardware reports, and
	 * never removes pairs from the list. An empty list returns before any hardware query.
	 */
	public void assimilatePairs(List<PairExtended> existing_pairs, Date assim_ts)
			throws ControlException {
		final String METHOD = "assimilatePairs";
		Log.entry(this, METHOD);

		// If the list is empty, there is nothing to assimilate. We're done.
		if (existing_pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to assimilate");
			return;
		}

		// The list has some pairs in it. We will need to find some more data
		// (from hardware query) which is
		// needed for us to make decisions.
		Log.debug(this, METHOD, "There were existing pairs, querying hardware "
				+ "to determine more details.");
		// Pairs are looked up by the same objects passed in. A pair missing from the returned map
		// is skipped with no state and no message.
		Map<PairExtended, XIVContinuousRelationship> map = driver.hwQueryPairs(existing_pairs);

		for (PairExtended pEx : existing_pairs) {
			XIVContinuousRelationship relation = map.get(pEx);
			if (relation == null) {
				continue;
			}
			if ("Defined".equals(relation.getPairState())) {
				Log.debug(this, METHOD, "Pair state is not in original relationship.");
				// So if it was only defined just ignore
				// the pair because it was not
				// in the original relationship.
				continue;
			}
			// Checks run in this order: defined-only pairs are skipped silently, then a wrong copy
			// type, then reverse direction. The last two each set their own message and change no
			// state.
			if (relation.getCopyType() != this.getCopyType()) {
				// The relationship on hardware is of a different mirror type.
				Log.debug(this, METHOD,
						"Relationship on hardware is not the right mirror type: expected = "
								+ getCopyType() + ", found = " + relation.getCopyType());
				pEx.setNewMsgID("IWNR2512E", assim_ts);
				continue;
			}
			if (relation.getSourceRole() == XIVMirrorRole.Slave) {
				// The relationship on hardware is a reverse relationship
				Log.debug(this, METHOD, "Relationship on hardware is in the reverse direction.");
				// And our logic is to not assimilate reverse relationships.
				pEx.setNewMsgID("IWNR2513E", assim_ts);
				continue;
			}
			// We now have a pair where:
			// Relationship type is this type of relationship we subclassed this
			// class for
			// the relationship is forward, from the correct source.

			// Allow subclass to do additional checking, and even take corrective
			// action (like
			// change schedule)
			CommandResult result = performAdditionalChecks(pEx, relation, assim_ts);
			// A failed subclass check leaves state unset. Any message on the pair comes from the
			// subclass.
			if (!result.isSuccessful())
				continue;

			// We have a pair that is valid, so we can accept this pair and
			// apply state to it from the xiv details.
			if ("Prepared".equals(relation.getPairState())) {
				// Hardware state Prepared is recorded as Preparing and marked not consistent.
				pEx.setNewState("Preparing");
				pEx.setNewIsConsistent(false);
			} else {
				// Set whatever the state is it.
				pEx.setNewState(relation.getPairState());
			}

			// A pair that is preparing or prepared is shadowing
			if ("Prepared".equals(pEx.getNewState())
					|| "Preparing".equals(pEx.getNewState())) {
				// Shadowing is only ever set to true here and is never cleared by this method.
				pEx.setNewIsShadowing(true);
			}

			// Set last, so only pairs that pass every check get this message.
			pEx.setNewMsgID("IWNR2510I", assim_ts);
		}

	}

	/**
	 * Returns the copy type of the relationships handled by this subclass.
	 * 
	 * @return the copy type.
	 */
	protected abstract int getCopyType();

	/**
	 * Subclass will perform additional checks at whatever protocol it needs for its type. Additional
	 * fields on the pair can be set here but basic state will be set by the caller.
	 * 
	 * @param pair
	 *            the pair in the session already existing
	 * @param detailedPair
	 *            the pair from hardware.
	 * @return CommandResult which must report success for the pair to be assimilated
	 * @throws ControlException
	 */
	protected abstract CommandResult performAdditionalChecks(PairExtended pair,
			XIVContinuousRelationship detailedPair, Date assim_ts) throws ControlException;

}
