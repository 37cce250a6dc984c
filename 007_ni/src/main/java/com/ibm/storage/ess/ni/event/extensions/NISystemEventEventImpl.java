package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

/**
 * Something happened to a system event: it was created, expired or its severity changed.
 */
public class NISystemEventEventImpl extends NIEventImpl {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /** The system event the event is about. */
    protected NISystemEventID systemEventID;

    public NISystemEventEventImpl() {
    }

    public NISystemEventEventImpl(NISystemEventID systemEventID) {
        this.systemEventID = systemEventID;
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
        types[0] = NISystemEventEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public NISystemEventID getSystemEventID() {
        return systemEventID;
    }

    /** The ID the event is kept under: that of its system event. */
    public NISystemEventID getID() {
        return systemEventID;
    }
}
