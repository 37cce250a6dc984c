package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

import java.util.Date;

/**
 * An event of the storage system kept in the system event log: its type, severity, parameters
 * and the resource it is about.
 */
public interface NISystemEvent extends NIResource {
    NISystemEventID getID();

    int getSeverity();

    /** When the event happened. */
    Date getTime();
}
