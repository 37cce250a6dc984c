package com.ibm.replication.hw.xiv.event;

import java.util.List;

/**
 * Receives the events of a device, in the order they happened.
 */
public interface EventListener {

    void events(List<Event> events);
}
