package com.ibm.replication.hw.xiv.event;

/**
 * Something that happened on a device.
 */
public abstract class Event {

    private final EventMetaData metaData;

    protected Event(EventMetaData metaData) {
        this.metaData = metaData;
    }

    public EventMetaData getEventMetaData() {
        return metaData;
    }
}
