package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.event.NIEventImpl;

import java.util.List;

/**
 * Makes the system events (NISystemEvent) that an event of the storage system gives; an event of
 * a kind the generator does not handle gives none.
 */
public interface NISystemEventGenerator {
    List generateFromEvent(NIEventImpl event);
}
