package com.ibm.csm.server.session.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ESSGMDriverTest {

	@Test
	void driverStateFollowsTheMasterAndAPauseStillPendingKeepsIt() {
		assertEquals(ESSGMDriver.STATE_RUNNING, ESSGMDriver.toDriverState(1, ESSGMDriver.STATE_NO_SESSION));
		assertEquals(ESSGMDriver.STATE_PAUSED, ESSGMDriver.toDriverState(2, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_PAUSED_CONSISTENT, ESSGMDriver.toDriverState(7, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_PAUSED_NOT_CONSISTENT, ESSGMDriver.toDriverState(9, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_NO_SESSION, ESSGMDriver.toDriverState(0, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_RUNNING, ESSGMDriver.toDriverState(4, ESSGMDriver.STATE_RUNNING));
	}

	@Test
	void masterRoleIsTheRoleTheSequenceCopiesFrom() {
		assertEquals("H1", ESSGMDriver.getMasterRole("H1-J2"));
		assertEquals("H2", ESSGMDriver.getMasterRole("H2-J1"));
	}
}
