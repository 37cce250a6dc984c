/*
 * Checks that a grouped session-member event of type 1012 carrying a volume bitmap expands into
 * one sub-event per set bit. The group's parameters are the session, its LSS and a member count of
 * 2. Each set bit becomes a volume ID on that LSS. Bits are read most significant first and
 * numbered across bytes, so byte 3, bit 2 is position 3 * 8 + 2 = 26, which is 0x1a.
 */
package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.resource.NIGroupedSystemEventImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class NISessionMemberAddedSeExtractorTest {

    @Test
    void eachBitOfTheBitmapIsAMemberVolumeOfTheSessionLss() {
        NILSSID lss = new NILSSID(new NIESSID("2107-75NR571"), 0x1a);
        // byte 0 bit 0 is volume 00; byte 3 bit 2 is volume 1a
        byte[] bitmap = { (byte) 0x80, 0, 0, 0x20 };
        // as the session generator groups them: session, LSS, member count
        NIGroupedSystemEventImpl group = new NIGroupedSystemEventImpl(1012, 1,
                new Object[] { new NISessionID(0, 1), lss, Integer.valueOf(2) }, new String[] { "1", "1A", "2" }, bitmap, 2);
        // The sub-event IDs are not consecutive: the member in byte 0 is expected as 501 and the
        // one in byte 3 as 504.
        group.setID(new NISystemEventID(500));

        List events = group.getSubSystemEvents();

        assertEquals(2, events.size());
        NISystemEventImpl first = (NISystemEventImpl) events.get(0);
        NISystemEventImpl second = (NISystemEventImpl) events.get(1);
        assertEquals(new NIVolumeID(lss, 0x00), first.getParameter(2));
        assertEquals(new NIVolumeID(lss, 0x1a), second.getParameter(2));
        // Sub-events carry type 277, not the group's 1012.
        assertEquals(277, second.getEventType());
        assertEquals(501, first.getID().getEventNumber());
        assertEquals(504, second.getID().getEventNumber());
    }
}
