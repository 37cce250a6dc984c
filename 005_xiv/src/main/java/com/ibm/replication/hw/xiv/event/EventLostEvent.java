package com.ibm.replication.hw.xiv.event;

/**
 * Events were lost: the device's log moved past the last event read before it could be read.
 */
public class EventLostEvent extends Event {

    public EventLostEvent(EventMetaData metaData) {
        super(metaData);
    }

    @Override
    public String toString() {
        return "Event Lost Event: " + getEventMetaData();
    }
}
