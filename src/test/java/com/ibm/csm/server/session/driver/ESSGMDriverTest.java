/*
 * Tests the pure helpers of the Global Mirror driver: mapping a master state number onto a driver
 * state, and taking the master role from a sequence name. A last test runs a pause poller against
 * a driver that has no master. Its wait must return within ten seconds instead of blocking.
 */
package com.ibm.csm.server.session.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.csm.server.session.driver.gm.PausePoller;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ESSGMDriverTest {

	@Test
	void driverStateFollowsTheMasterAndAPauseStillPendingKeepsIt() {
		// The first argument is the master's state and the second the current driver state; codes
		// 1, 2, 7, 9 and 0 each pick a state of their own.
		assertEquals(ESSGMDriver.STATE_RUNNING, ESSGMDriver.toDriverState(1, ESSGMDriver.STATE_NO_SESSION));
		assertEquals(ESSGMDriver.STATE_PAUSED, ESSGMDriver.toDriverState(2, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_PAUSED_CONSISTENT, ESSGMDriver.toDriverState(7, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_PAUSED_NOT_CONSISTENT, ESSGMDriver.toDriverState(9, ESSGMDriver.STATE_RUNNING));
		assertEquals(ESSGMDriver.STATE_NO_SESSION, ESSGMDriver.toDriverState(0, ESSGMDriver.STATE_RUNNING));
		// With code 4 the current state is returned unchanged.
		assertEquals(ESSGMDriver.STATE_RUNNING, ESSGMDriver.toDriverState(4, ESSGMDriver.STATE_RUNNING));
	}

	@Test
	void masterRoleIsTheRoleTheSequenceCopiesFrom() {
		// The master role is the part of the sequence name before the '-'.
		assertEquals("H1", ESSGMDriver.getMasterRole("H1-J2"));
		assertEquals("H2", ESSGMDriver.getMasterRole("H2-J1"));
	}

	@Test
	void aPauseOfADriverWithoutMasterDoesNotLeaveTheCallerWaiting() {
		// The poller schedules its work on the CSMSRV scheduler, so that scheduler must exist
		// before start.
		SchedulerService.createScheduler("CSMSRV", ThreadService.createThreadService("CSMSRV", null), null);
		ESSGMDriver driver = new ESSGMDriver("ESS:B:1:2::ESS:C:3:4", "S", "H1-J2");
		// getDriver is overridden to hand back this driver directly, without looking it up on the
		// server.
		PausePoller poller = new PausePoller(driver, "2024/01/01 00:00:00", null, true, true, false) {
			@Override
			protected ESSGMDriver getDriver() {
				return driver;
			}
		};
		poller.start();
		assertTimeoutPreemptively(Duration.ofSeconds(10), poller::waitForComplete);
	}
}
