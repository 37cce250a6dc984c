package com.ibm.replication.hw.xiv.event;

/**
 * A volume or consistency group moved to another pool; the configuration must be read again.
 */
public class MovedEvent extends Event {

    public MovedEvent(EventMetaData metaData) {
        super(metaData);
    }

    @Override
    public String toString() {
        return "Moved Event: " + getEventMetaData();
    }
}
