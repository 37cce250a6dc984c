package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

import java.util.Calendar;

/**
 * An event of the storage system kept in the system event log: its type, severity, parameters
 * and the resource it is about.
 */
public interface NISystemEvent extends NIResource {
    NISystemEventID getID();

    int getSeverity();

    /** When the event happened. */
    Calendar getTime();

    /** The events that a removed hardware resource makes inactive. */
    interface HardwareResourceRemoved {
        /** No event type is named for it here. */
        int[] ASSOCIATE_EVTS_FOR_SET_INACTIVE = {};
    }
}
