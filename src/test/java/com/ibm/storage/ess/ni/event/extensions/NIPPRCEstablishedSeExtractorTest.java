package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class NIPPRCEstablishedSeExtractorTest {

    /** A grouped event as the PPRC generator makes it: the source ESS first, then the count. */
    static class Grouped extends NISystemEventImpl implements NIGroupedSystemEvent {
        Grouped(NIESSID ess, int count) {
            super(1010, 1, new Object[] { ess, Integer.valueOf(count) }, new String[] { ess.toString(), String.valueOf(count) }, 5000L);
        }

        public int getSubEvtNum() {
            return 0;
        }

        public List getSubSystemEvents() {
            return null;
        }
    }

    @Test
    void eachPairOfTheGroupBecomesAnEventWithTheNextIDAndItsTargetOnTheTargetUnit() {
        NIESSID source = new NIESSID("2107-75NR571");
        NIESSID target = new NIESSID("2107-75AB123");
        Grouped group = new Grouped(source, 2);
        group.setID(new NISystemEventID(100));
        group.setESSID(source);
        Object[] rows = {
            new Object[] { NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(source, "1a05")),
                NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(target, "0201")), target, Boolean.TRUE },
            new Object[] { NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(source, "1a06")),
                NISystemEventExtractorUtil.storeVolumeID(new NIVolumeID(target, "0202")), target, Boolean.FALSE } };

        List events = new NIPPRCEstablishedSeExtractor().extractEvents(rows, group);

        assertEquals(2, events.size());
        NISystemEventImpl first = (NISystemEventImpl) events.get(0);
        NISystemEventImpl second = (NISystemEventImpl) events.get(1);
        assertEquals(101, first.getID().getEventNumber());
        assertEquals(102, second.getID().getEventNumber());
        assertEquals(99, first.getEventType());
        assertEquals(5000L, first.getTime().getTime());
        assertEquals(source, first.getESSID());
        NIResourceIDPair pair = (NIResourceIDPair) first.getResource();
        assertEquals(new NIVolumeID(source, "1a05"), pair.getSource());
        assertEquals(new NIVolumeID(target, "0201"), pair.getTarget());
        assertEquals("global copy", first.getParameter(3));
        assertEquals("metro mirror", second.getParameter(3));
    }
}
