/*
 * Checks the static mappings from numeric connection states to overall state names and to status
 * names. Also checks how an HMC server configuration derives its own state from the states of its
 * two HMC connections. The test fixes which numbers map to which name; it does not say what the
 * numbers stand for.
 */
package com.ibm.csm.common.hw.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;

class ServerConfigTest {

    @Test
    void connectionStatesMapToTheOverallStatesThePanelCounts() {
        assertEquals("NORMAL", ServerConfig.getState(0));
        // 19, the state the HMC test below gets when one of two HMCs answers, maps to WARNING
        // rather than ERROR.
        assertEquals("WARNING", ServerConfig.getState(19));
        assertEquals("PENDING", ServerConfig.getState(20));
        assertEquals("INACTIVE", ServerConfig.getState(13));
        // -1 reads as UNKNOWN, while 1 and 32 both fall to ERROR.
        assertEquals("UNKNOWN", ServerConfig.getState(-1));
        assertEquals("ERROR", ServerConfig.getState(1));
        assertEquals("ERROR", ServerConfig.getState(32));

        // every state the message table lists has a name of its own, the authentication failures share one
        assertNotEquals(ServerConfig.getStatus(0), ServerConfig.getStatus(1));
        assertEquals(ServerConfig.getStatus(3), ServerConfig.getStatus(33));
        // 99 has no status name of its own and reads as UNKNOWN.
        assertEquals("UNKNOWN", ServerConfig.getStatus(99));
    }

    @Test
    void anHmcConnectionIsDegradedWhileOnlyOneOfTwoHmcsAnswers() {
        // Only the fifth and sixth arguments differ across the four cases, and the server state
        // follows from them: (0,0) gives 0, (0,1) gives 19 and (4,1) gives 4.
        HmcServerConfig both = new HmcServerConfig("HMC:a:b", "a", "b", "user", 0, 0, null, new HmcEssServerConfig[0]);
        HmcServerConfig one = new HmcServerConfig("HMC:a:b", "a", "b", "user", 0, 1, null, new HmcEssServerConfig[0]);
        HmcServerConfig none = new HmcServerConfig("HMC:a:b", "a", "b", "user", 4, 1, null, new HmcEssServerConfig[0]);
        // With no second name, the second state of 1 does not count and the server stays at 0.
        HmcServerConfig single = new HmcServerConfig("HMC:a", "a", null, "user", 0, 1, null, new HmcEssServerConfig[0]);
        assertEquals(0, both.getServerState());
        assertEquals(19, one.getServerState());
        assertEquals(4, none.getServerState());
        assertEquals(0, single.getServerState());
    }
}
