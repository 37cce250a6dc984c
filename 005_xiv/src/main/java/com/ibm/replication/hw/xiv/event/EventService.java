package com.ibm.replication.hw.xiv.event;

/**
 * Delivers the events of a device to its listeners.
 */
public interface EventService {

    void addEventListener(EventListener listener);

    void removeEventListener(EventListener listener);
}
