/*
 * Reports a newly created system event. It keeps the whole system event and, through
 * NISystemEventEventImpl, that event's ID; it reaches the created listener first, then the system
 * event listeners, then those of NIEventImpl.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventCreatedEventListener;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;

/**
 * A system event was created.
 */
public class NISystemEventCreatedEventImpl extends NISystemEventEventImpl implements NISystemEventCreatedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private NISystemEvent systemEvent;

    /**
     * Leaves both the ID and the system event null.
     */
    public NISystemEventCreatedEventImpl() {
    }

    public NISystemEventCreatedEventImpl(NISystemEvent systemEvent) {
        // Reads the ID before storing the event, so a null systemEvent throws NullPointerException
        // here.
        super(systemEvent.getID());
        this.systemEvent = systemEvent;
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
        types[0] = NISystemEventCreatedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public NISystemEvent getSystemEvent() {
        return systemEvent;
    }
}
