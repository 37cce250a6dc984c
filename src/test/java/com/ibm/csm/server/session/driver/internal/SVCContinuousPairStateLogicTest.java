/*
 * Checks how an SVC continuous pair reacts to a relationship report. Each test combines the pair's
 * state and group membership with the hardware state, native state and consistency group of the
 * relationship. It then reads the new state, whether the pair joins or leaves the hardware group,
 * consistency and the result message.
 */
package com.ibm.csm.server.session.driver.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.server.db.objects.PairLocal;

import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SVCContinuousPairStateLogicTest {

	/** A pair looks its volumes' sizes up on the server's CSMSEC threads. */
	@BeforeAll
	static void serverThreads() {
		try {
			ThreadService.getThreadService("CSMSEC");
		} catch (ThreadServiceNotFoundException e) {
			ThreadService.createThreadService("CSMSEC", null);
		}
	}

	/**
	 * The pair counts as consistent only when its state is Prepared; inCG says whether it already
	 * sits in the hardware consistency group.
	 */
	private static PairExtended pair(String state, boolean inCG) {
		return new PairExtended(new PairLocal("cs", "SVC:VOL:c1:1", null, "SVC:VOL:c2:1", null, state, "drv", "", "S",
				"H1-H2", false, "", true, "Prepared".equals(state), null, 0, inCG, true));
	}

	private static SVCContinuousRelationship rel(String hwState, int nativeState, String cg) {
		// The relationship's volumes are left null; only the hardware state, native state and
		// group name are set.
		SVCContinuousRelationship rel = new SVCContinuousRelationship(null, null, hwState);
		rel.setNativeState(nativeState);
		rel.setConsistencyGroup(cg);
		return rel;
	}

	@Test
	void synchronizedPairOutsideTheGroupIsAddedToIt() {
		// A DUPLEX relationship with native state 2 and no group makes a Preparing pair Prepared
		// and asks for it to be added to the group.
		SVCContinuousPairStateLogic logic = new SVCContinuousPairStateLogic("S", pair("Preparing", false), rel("DUPLEX", 2, ""));
		assertTrue(logic.addToHWCG());
		assertFalse(logic.isInHWConsistencyGroup());
		assertEquals("Prepared", logic.getPairState());
	}

	@Test
	void unexpectedStopOfACopyingPairReportsDisconnection() {
		// From Prepared, a BROKEN report with native state 3 suspends the pair but keeps it
		// consistent; from Preparing, SUSPENDED with native state 7 leaves it inconsistent, with a
		// different key.
		SVCContinuousPairStateLogic logic = new SVCContinuousPairStateLogic("S", pair("Prepared", false), rel("BROKEN", 3, ""));
		assertFalse(logic.isEventExpected());
		assertEquals("Suspended", logic.getPairState());
		assertTrue(logic.isConsistent());
		assertEquals("IWNR2061E", logic.getLastResultMessage().getMsgKey());
		SVCContinuousPairStateLogic stopped = new SVCContinuousPairStateLogic("S", pair("Preparing", false), rel("SUSPENDED", 7, ""));
		assertFalse(stopped.isConsistent());
		assertEquals("IWNR2062E", stopped.getLastResultMessage().getMsgKey());
	}

	@Test
	void relationshipGoneIsADeletionOutOfTheGroup() {
		// A Defined report with native state -1 and a null group counts as a deletion: the pair
		// leaves the group and is not to be added back.
		SVCContinuousPairStateLogic logic = new SVCContinuousPairStateLogic("S", pair("Prepared", true), rel("Defined", -1, null));
		assertTrue(logic.isDeletionEvent());
		assertFalse(logic.isInHWConsistencyGroup());
		assertEquals("Defined", logic.getPairState());
		assertFalse(logic.addToHWCG());
	}

	@Test
	void pairInTheGroupKeepsItsStateOnARelationshipReport() {
		// A pair already in the group keeps its Prepared state on a SUSPENDED report from group
		// cg1, and no message is made.
		SVCContinuousPairStateLogic logic = new SVCContinuousPairStateLogic("S", pair("Prepared", true), rel("SUSPENDED", 4, "cg1"));
		assertTrue(logic.isEventExpected());
		assertEquals("Prepared", logic.getPairState());
		assertNull(logic.getLastResultMessage());
	}
}
