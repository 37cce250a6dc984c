package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.event.NIEventImpl;

import java.util.List;

/**
 * Makes the system events (NISystemEvent) that an event of the storage system gives; an event of
 * a kind the generator does not handle gives none. A generator that owns the event's resource
 * on this server generates even where the peer server is the one that reports.
 */
public interface NISystemEventGenerator {
    List generateFromEvent(NIEventImpl event);

    boolean ownResourceLocally(NIEventImpl event);
}
