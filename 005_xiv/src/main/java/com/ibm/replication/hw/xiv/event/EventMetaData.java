package com.ibm.replication.hw.xiv.event;

/**
 * What every device event carries: its index in the device's event log, its type, when it
 * happened and on which box.
 */
public class EventMetaData {

    private final long index;

    private final EventType eventType;

    private final String timestamp;

    private final String severity;

    private final String boxSerialNumber;

    public EventMetaData(long index, EventType eventType, String timestamp, String severity,
            String boxSerialNumber) {
        this.index = index;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.severity = severity;
        this.boxSerialNumber = boxSerialNumber;
    }

    public long getIndex() {
        return index;
    }

    /**
     * @return the type, or null for events this library raises itself
     */
    public EventType getEventType() {
        return eventType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSeverity() {
        return severity;
    }

    public String getBoxSerialNumber() {
        return boxSerialNumber;
    }

    @Override
    public String toString() {
        return "#" + index + " " + eventType + " " + timestamp + " on " + boxSerialNumber;
    }
}
