/*
 * Checks how a grouped PPRC event of type 1010 expands into one sub-event per pair row. Each row
 * holds the stored source and target volume IDs, the target unit and a Boolean. The group carries
 * its source unit and a count of 2. getSubSystemEvents numbers the sub-events after the group's
 * own ID and gives them type 99, the group's time and unit, a source/target volume pair, and a
 * copy kind taken from the row's Boolean.
 */
package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.resource.NIGroupedSystemEventImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class NIPPRCEstablishedSeExtractorTest {

    @Test
    void eachPairOfTheGroupBecomesAnEventWithTheNextIDAndItsTargetOnTheTargetUnit() {
        NIESSID source = new NIESSID("2107-75NR571");
        NIESSID target = new NIESSID("2107-75AB123");
        // The test expects TRUE in the fourth column to read as global copy and FALSE as metro
        // mirror.
        Object[] rows = {
            new Object[] { NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(source, "1a05")),
                NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(target, "0201")), target, Boolean.TRUE },
            new Object[] { NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(source, "1a06")),
                NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(target, "0202")), target, Boolean.FALSE } };
        // as the PPRC generator groups them: the source unit first, then the count
        NIGroupedSystemEventImpl group = new NIGroupedSystemEventImpl(1010, 1, new Object[] { source, Integer.valueOf(2) },
                new String[] { source.toString(), "2" }, rows, 2);
        // With group ID 100, the sub-events are expected to be 101 and 102.
        group.setID(new NISystemEventID(100));
        // This unit is expected back as each sub-event's ESSID.
        group.setESSID(source);

        List events = group.getSubSystemEvents();

        assertEquals(2, events.size());
        NISystemEventImpl first = (NISystemEventImpl) events.get(0);
        NISystemEventImpl second = (NISystemEventImpl) events.get(1);
        assertEquals(101, first.getID().getEventNumber());
        assertEquals(102, second.getID().getEventNumber());
        assertEquals(99, first.getEventType());
        assertEquals(group.getTime(), first.getTime());
        assertEquals(source, first.getESSID());
        NIResourceIDPair pair = (NIResourceIDPair) first.getResource();
        assertEquals(new NIVolumeID(source, "1a05"), pair.getSource());
        // The target volume comes back on the target unit from the row, not on the group's source
        // unit.
        assertEquals(new NIVolumeID(target, "0201"), pair.getTarget());
        assertEquals("global copy", first.getParameter(3));
        assertEquals("metro mirror", second.getParameter(3));
    }
}
