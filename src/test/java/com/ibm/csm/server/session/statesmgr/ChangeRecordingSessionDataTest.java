/*
 * Checks that the wrapper keeps the values from before the first change until
 * resetChangeRecording, which makes the values at that moment the new baseline.
 */
package com.ibm.csm.server.session.statesmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChangeRecordingSessionDataTest {

    @Test
    void previousValuesStayUntilTheOverviewIsReset() {
        ChangeRecordingSessionData data = new ChangeRecordingSessionData(new SessionData("s1", "d", "H1"));
        // setState returns true only when the state actually changes, so setting "Preparing" again
        // returns false.
        assertTrue(data.setState("Preparing"));
        assertFalse(data.setState("Preparing"));
        data.setCopySetCount(3);
        assertEquals("Defined", data.getPrevious().getState());
        // The starting count was 0, so the difference is 3 - 0 = 3.
        assertEquals(3, data.getCopySetCount() - data.getPrevious().getCopySetCount());

        data.resetChangeRecording();
        data.setState("Prepared");
        // After the reset, the previous values are the ones at the reset ("Preparing" and 3), not
        // the original "Defined" and 0.
        assertEquals("Preparing", data.getPrevious().getState());
        assertEquals(3, data.getPrevious().getCopySetCount());
    }
}
