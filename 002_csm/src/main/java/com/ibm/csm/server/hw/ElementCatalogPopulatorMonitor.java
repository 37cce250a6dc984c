package com.ibm.csm.server.hw;

import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.server.communication.EventService;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets a caller wait until the population it asked for has been written to the element catalog.
 */
public class ElementCatalogPopulatorMonitor {
	private static final ElementCatalogPopulatorMonitor instance = new ElementCatalogPopulatorMonitor();

	/** The longest a caller waits, in milliseconds. */
	private static final long MAX_WAIT_MILLIS = 30 * 60 * 1000L;

	private final Set<ElementCatalogPopulationID> finished = new HashSet<ElementCatalogPopulationID>();

	private ElementCatalogPopulatorMonitor() {
		// a box's communicator posts the event of a population once it has written its elements
		EventService.register(ElementCatalogPopulationEvent.class, null,
				event -> populationFinished(((ElementCatalogPopulationEvent) event).getPopulationID()));
	}

	public static ElementCatalogPopulatorMonitor getInstance() {
		return instance;
	}

	/** Called when the population of the id has been written (or has failed). */
	public synchronized void populationFinished(ElementCatalogPopulationID populationID) {
		finished.add(populationID);
		notifyAll();
	}

	public synchronized void blockForEvent(ElementCatalogPopulationID populationID) {
		long end = System.currentTimeMillis() + MAX_WAIT_MILLIS;
		try {
			while (!finished.contains(populationID)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return;
				}
				wait(left);
			}
			finished.remove(populationID);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
