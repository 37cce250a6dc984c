package com.ibm.storage.csm.gui.event;

/**
 * Receives the events posted to it by the EventService.
 */
public interface EventListener {

	void eventFired(Event event);
}
