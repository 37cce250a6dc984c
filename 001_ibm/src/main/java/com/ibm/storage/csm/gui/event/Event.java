package com.ibm.storage.csm.gui.event;

/**
 * An event of the GUI model, posted to EventListeners by the EventService.
 */
public abstract class Event {
}
