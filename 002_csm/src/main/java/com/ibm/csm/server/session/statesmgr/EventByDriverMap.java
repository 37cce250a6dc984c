package com.ibm.csm.server.session.statesmgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.events.PairEvent;

/**
 * Pair events grouped by the driver of their pair, in the order they came. Events whose driver is
 * no longer there (the pair was removed) are dropped.
 */
public class EventByDriverMap implements Iterable<Map.Entry<DriverLocal, Collection<PairEvent>>> {

    private final Map<DriverLocal, Collection<PairEvent>> map = new LinkedHashMap<DriverLocal, Collection<PairEvent>>();

    public EventByDriverMap(Collection<PairEvent> pairEvents) {
        if (pairEvents == null) {
            return;
        }
        for (PairEvent event : pairEvents) {
            DriverLocal driver = Repository.driver.findDriver(event.getPair().getDriverIdentifier());
            if (driver == null) {
                RMLog.log.trace(this, "EventByDriverMap", "no driver for pair " + event + ", event dropped");
                continue;
            }
            Collection<PairEvent> events = map.get(driver);
            if (events == null) {
                events = new ArrayList<PairEvent>();
                map.put(driver, events);
            }
            events.add(event);
        }
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** @return the number of drivers */
    public int size() {
        return map.size();
    }

    @Override
    public Iterator<Map.Entry<DriverLocal, Collection<PairEvent>>> iterator() {
        return map.entrySet().iterator();
    }
}
