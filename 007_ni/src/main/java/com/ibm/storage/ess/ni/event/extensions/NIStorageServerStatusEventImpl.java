/*
 * Carries a storage server status change as an event type number and the server's ID, readable
 * through the status event interface. It reaches the status listener first, then the storage
 * server listeners, then those of NIEventImpl.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerStatusEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerStatusEventListener;
import com.ibm.storage.ess.ni.identifiers.NIStorageServerID;

/**
 * The storage server status event.
 */
public class NIStorageServerStatusEventImpl extends NIStorageServerEventImpl implements NIStorageServerStatusEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private int eventType;
    private NIStorageServerID storageServerID;

    /**
     * Leaves eventType at 0 and storageServerID null; only the two-argument constructor sets them.
     */
    public NIStorageServerStatusEventImpl() {
    }

    public NIStorageServerStatusEventImpl(int eventType, NIStorageServerID storageServerID) {
        this.eventType = eventType;
        this.storageServerID = storageServerID;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // Resolves to NIStorageServerEventImpl's cached array, so the result here is the status
        // listener followed by the storage server listener and NIEventImpl's types.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIStorageServerStatusEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public int getEventType() {
        return eventType;
    }

    public NIStorageServerID getStorageServerID() {
        return storageServerID;
    }
}
