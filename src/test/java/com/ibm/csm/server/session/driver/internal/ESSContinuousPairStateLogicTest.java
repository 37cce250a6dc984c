/*
 * Checks how a DS8000 continuous pair reacts to a relationship report. The two helpers build a
 * stored pair and a hardware relationship, each test builds a state logic from them, and the test
 * then reads the result. The results checked are the new pair state, whether to freeze,
 * consistency, the result message, and whether the event was expected, new or a duplicate.
 */
package com.ibm.csm.server.session.driver.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.db.objects.PairLocal;

import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ESSContinuousPairStateLogicTest {

	/** A pair looks its volumes' sizes up on the server's CSMSEC threads. */
	@BeforeAll
	static void serverThreads() {
		try {
			// The thread service is created only if it is missing, so the setup also works when
			// another test class has already created it.
			ThreadService.getThreadService("CSMSEC");
		} catch (ThreadServiceNotFoundException e) {
			ThreadService.createThreadService("CSMSEC", null);
		}
	}

	/**
	 * Only the state, the pending state, and the shadowing and consistent flags vary; the volumes,
	 * driver, session and role pair are fixed.
	 */
	private static PairExtended pair(String state, String pending, boolean shadowing, boolean consistent) {
		return new PairExtended(new PairLocal("cs", "DS8000:2107.A:0:1", null, "DS8000:2107.B:0:1", null, state, "drv",
				pending, "S", "H1-H2", false, "", shadowing, consistent, null, 0, false, true));
	}

	private static ESSContinuousRelationship rel(String hwState) {
		// Every relationship carries reason code 3, which the first test expects back as the
		// suspend reason.
		ESSContinuousRelationship rel = new ESSContinuousRelationship(new ESSVolumeIdentification("2107.A", 0, 1),
				new ESSVolumeIdentification("2107.B", 0, 1), hwState);
		rel.setStateChangeReasonCode(3);
		return rel;
	}

	@Test
	void unexpectedSuspendOfAPreparedPairFreezesAndStaysConsistentWhileTheTargetIsDuplex() {
		// The third argument is the target's state; a DUPLEX target keeps the suspended pair
		// consistent, and a freeze is asked for because nothing was pending.
		ESSContinuousPairStateLogic logic = new ESSContinuousPairStateLogic(pair("Prepared", "", true, true), rel("SUSPENDED"), "DUPLEX");
		assertEquals("Suspended", logic.getPairState());
		assertTrue(logic.getDoFreeze());
		assertTrue(logic.isConsistent());
		assertFalse(logic.isShadowing());
		assertEquals("IWNR2052E", logic.getLastResultMessage());
		assertEquals(3, logic.getSusReason());
	}

	@Test
	void unexpectedSuspendOfACopyingPairWithoutTargetStateIsInconsistent() {
		// A pair still Preparing that suspends with no target state given is not consistent, and
		// it gets a different error key than a Prepared one.
		ESSContinuousPairStateLogic logic = new ESSContinuousPairStateLogic(pair("Preparing", "", true, false), rel("SUSPENDED"), null);
		assertTrue(logic.getDoFreeze());
		assertFalse(logic.isConsistent());
		assertEquals("IWNR2051E", logic.getLastResultMessage());
	}

	@Test
	void suspendTheSessionAskedForNeedsNoFreeze() {
		// When the pending state already says Suspended, the event is expected, needs no freeze
		// and produces no message, and the pending state is cleared to "".
		ESSContinuousPairStateLogic logic = new ESSContinuousPairStateLogic(pair("Prepared", "Suspended", true, true), rel("SUSPENDED"), null);
		assertEquals("Suspended", logic.getPairState());
		assertFalse(logic.getDoFreeze());
		assertTrue(logic.isExpected());
		assertTrue(logic.isConsistent());
		assertNull(logic.getLastResultMessage());
		assertEquals("", logic.getPendingState());
	}

	@Test
	void hyperswapSuspendIsConsistent() {
		// The extra true argument marks the suspend as a hyperswap; the pair stays consistent
		// while the message key is the same as for a plain unexpected suspend.
		ESSContinuousPairStateLogic logic = new ESSContinuousPairStateLogic(pair("Prepared", "", true, true), rel("SUSPENDED"), null, true);
		assertTrue(logic.isConsistent());
		assertEquals("IWNR2052E", logic.getLastResultMessage());
	}

	@Test
	void sameStateAgainIsADuplicate() {
		// DUPLEX on a Prepared pair repeats its state, but on a Preparing pair it is a change and
		// not a duplicate.
		assertTrue(new ESSContinuousPairStateLogic(pair("Prepared", "", true, true), rel("DUPLEX"), null).isDuplicateEvent());
		assertFalse(new ESSContinuousPairStateLogic(pair("Preparing", "", true, false), rel("DUPLEX"), null).isDuplicateEvent());
	}

	@Test
	void relationshipGoneWithoutATerminateIsUnexpected() {
		// A relationship reported as Defined turns the pair back to Defined and marks it new;
		// without a pending Defined this is unexpected.
		ESSContinuousPairStateLogic logic = new ESSContinuousPairStateLogic(pair("Prepared", "", true, true), rel("Defined"), null);
		assertEquals("Defined", logic.getPairState());
		assertTrue(logic.isNew());
		assertFalse(logic.isExpected());
		assertEquals("IWNR2050E", logic.getLastResultMessage());
		assertTrue(new ESSContinuousPairStateLogic(pair("Prepared", "Defined", true, true), rel("Defined"), null).isExpected());
	}

	@Test
	void suspendOfATargetAvailablePairIsIgnored() {
		// A pair that is Target Available and not shadowing ignores a suspend, which is treated as
		// a duplicate.
		assertTrue(new ESSContinuousPairStateLogic(pair("Target Available", "", false, true), rel("SUSPENDED"), null).isDuplicateEvent());
	}
}
