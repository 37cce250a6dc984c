/*
 * Checks the repository's static alert map. The copy-set alert throttles by session name: a send
 * for one session holds back only that session for a while, and the "Defined" state entry is not
 * held back. It also checks that both communication-failure traps map each server name to its own
 * argument OID. The entries are shared static objects, so last-sent times set here stay in them
 * for later code in the same JVM.
 */
package com.ibm.csm.server.session.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AlertNotificationMsgRepositoryTest {

    @Test
    void copysetAlertIsThrottledPerSessionAndSessionStatesAreNot() {
        AlertNotificationInfo copyset = AlertNotificationMsgRepository.alertNotificationMap.get("ibmTPCRMccCopySet");
        // Any base works, since only offsets are compared. s1 is still held back at 1000 ms and no
        // longer at 16000 ms, so the window lies between 1 and 16 seconds. s2 was never sent, so
        // it is not held back.
        long now = 1_000_000L;
        copyset.updateLastSentMillis("s1", now);
        assertTrue(copyset.notEnoughTimeElapsed("s1", now + 1000));
        assertFalse(copyset.notEnoughTimeElapsed("s2", now + 1000));
        assertFalse(copyset.notEnoughTimeElapsed("s1", now + 16000));
        // a deleted session's time is reset to 0, so a new session of that name is not held back
        copyset.updateLastSentMillis("s1", 0);
        assertFalse(copyset.notEnoughTimeElapsed("s1", now + 1000));

        AlertNotificationInfo defined = AlertNotificationMsgRepository.alertNotificationMap.get("Defined");
        defined.updateLastSentMillis(null, now);
        // One millisecond after a send with a null session name, the state entry still reports
        // enough time elapsed.
        assertFalse(defined.notEnoughTimeElapsed(null, now + 1));
        assertEquals("IWNR1950I", defined.getMsgInfo().getMsgID());
        // An unknown key gives null from the map rather than a default entry.
        assertNull(AlertNotificationMsgRepository.alertNotificationMap.get("no such state"));
    }

    @Test
    void communicationFailureTrapsSendEachServerNameUnderItsOwnOid() {
        for (String key : new String[] {"ibmTPCRMcfActiveError", "ibmTPCRMcfStandbyError"}) {
            SnmpNotificationInfo snmp = AlertNotificationMsgRepository.alertNotificationMap.get(key).getSnmpInfo();
            // indexOf finds where the active-server OID sits among the argument OIDs, and the hash
            // name at that same position must be "activeServerName". The key is the failure
            // message.
            assertEquals("activeServerName", snmp.getHashNames()[Arrays.asList(snmp.getArgOIDs()).indexOf(AlertNotificationMsgRepository.activeServer)], key);
            assertEquals("standbyServerName", snmp.getHashNames()[Arrays.asList(snmp.getArgOIDs()).indexOf(AlertNotificationMsgRepository.standbyServer)], key);
        }
    }
}
