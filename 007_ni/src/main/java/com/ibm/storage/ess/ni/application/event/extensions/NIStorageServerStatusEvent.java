package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.identifiers.NIStorageServerID;

/**
 * The storage server status event.
 */
public interface NIStorageServerStatusEvent extends NIEvent {
    /** 0 when the storage server went offline. */
    int getEventType();

    NIStorageServerID getStorageServerID();
}
