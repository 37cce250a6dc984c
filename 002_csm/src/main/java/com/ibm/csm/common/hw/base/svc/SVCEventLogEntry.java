/*
 * Holds one entry of an SVC cluster's event log as an immutable record. The constructor fixes all
 * eleven fields, and only the last timestamp and the error code have getters, while toString
 * prints every field.
 */
package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

/**
 * An entry of the event log of an SVC cluster.
 */
public class SVCEventLogEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String just as received; nothing here parses it as a number.
     */
    private final String sequenceNumber;

    private final String lastTimestamp;

    private final String objectType;

    private final int objectId;

    private final String objectName;

    private final int copyId;

    private final String status;

    /**
     * Stored as a String, not a boolean, exactly as passed in.
     */
    private final String fixed;

    private final int eventId;

    private final int errorCode;

    private final String description;

    public SVCEventLogEntry(String sequenceNumber, String lastTimestamp, String objectType, int objectId,
            String objectName, int copyId, String status, String fixed, int eventId, int errorCode,
            String description) {
        this.sequenceNumber = sequenceNumber;
        this.lastTimestamp = lastTimestamp;
        this.objectType = objectType;
        this.objectId = objectId;
        this.objectName = objectName;
        this.copyId = copyId;
        this.status = status;
        this.fixed = fixed;
        this.eventId = eventId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getLastTimestamp() {
        return lastTimestamp;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // For example, object type vdisk, id 3, name v3 and copy 0 print as "vdisk 3 v3 copy 0";
        // null strings print as "null".
        return "SVCEventLogEntry[" + sequenceNumber + ", " + lastTimestamp + ", " + objectType + " " + objectId + " "
                + objectName + " copy " + copyId + ", " + status + ", fixed " + fixed + ", event " + eventId
                + ", error " + errorCode + ", " + description + "]";
    }
}
