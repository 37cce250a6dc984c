package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.PairEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pair events grouped by the driver of their pair, in the order the drivers first appear, so each
 * driver gets its own events in one call. Events whose pair has no driver are dropped.
 */
public class EventByDriverMap implements Iterable<Map.Entry<DriverLocal, Collection<PairEvent>>> {

	private final Map<DriverLocal, Collection<PairEvent>> eventsByDriver = new LinkedHashMap<DriverLocal, Collection<PairEvent>>();

	public EventByDriverMap(Collection<PairEvent> pairEvents) {
		if (pairEvents == null) {
			return;
		}
		for (PairEvent event : pairEvents) {
			DriverLocal driver = event.getPair() == null ? null : Repository.driver.findDriver(event.getPair().getDriverIdentifier());
			if (driver == null) {
				Log.warning(this, "EventByDriverMap", "No driver for the pair of " + event);
				continue;
			}
			Collection<PairEvent> events = eventsByDriver.get(driver);
			if (events == null) {
				events = new ArrayList<PairEvent>();
				eventsByDriver.put(driver, events);
			}
			events.add(event);
		}
	}

	public boolean isEmpty() {
		return eventsByDriver.isEmpty();
	}

	/** @return the number of drivers */
	public int size() {
		return eventsByDriver.size();
	}

	@Override
	public Iterator<Map.Entry<DriverLocal, Collection<PairEvent>>> iterator() {
		return eventsByDriver.entrySet().iterator();
	}
}
