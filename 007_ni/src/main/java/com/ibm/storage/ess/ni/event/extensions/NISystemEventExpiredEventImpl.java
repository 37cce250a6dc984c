/*
 * Reports that one or more system events expired. It keeps all their IDs, and the first ID also
 * serves as the event's own ID in NISystemEventEventImpl.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventExpiredEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventExpiredEventListener;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

/**
 * System events expired.
 */
public class NISystemEventExpiredEventImpl extends NISystemEventEventImpl implements NISystemEventExpiredEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private NISystemEventID[] systemEventIDs;

    public NISystemEventExpiredEventImpl() {
    }

    public NISystemEventExpiredEventImpl(NISystemEventID systemEventID) {
        // Wraps a single ID in a one-element array so that both constructors store the same form.
        this(new NISystemEventID[] { systemEventID });
    }

    /** The first of the system events names the event. */
    public NISystemEventExpiredEventImpl(NISystemEventID[] systemEventIDs) {
        // An empty array gives a null event ID, and a null array throws NullPointerException on
        // its length. For IDs [a, b] the event is kept under a.
        super(systemEventIDs.length == 0 ? null : systemEventIDs[0]);
        this.systemEventIDs = systemEventIDs;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NISystemEventExpiredEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public NISystemEventID[] getSystemEventIDs() {
        return systemEventIDs;
    }
}
