/*
 * Reports that a system event's severity moved from one level to another, along with who changed
 * it. The event is kept under that system event's ID, and its listener types put the
 * severity-changed listener ahead of the system event ones.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventSeverityChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventSeverityChangedEventListener;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;

/**
 * The severity of a system event changed.
 */
public class NISystemEventSeverityChangedEventImpl extends NISystemEventEventImpl implements NISystemEventSeverityChangedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private int oldSeverity;
    private int newSeverity;
    /** Who changed the severity; 0 when not known. */
    private int changedBy;

    /**
     * All fields stay 0 or null.
     */
    public NISystemEventSeverityChangedEventImpl() {
    }

    public NISystemEventSeverityChangedEventImpl(NISystemEventID systemEventID, int oldSeverity, int newSeverity) {
        // Passes 0 for changedBy, the value that marks an unknown changer.
        this(systemEventID, oldSeverity, newSeverity, 0);
    }

    public NISystemEventSeverityChangedEventImpl(NISystemEventID systemEventID, int oldSeverity, int newSeverity, int changedBy) {
        super(systemEventID);
        this.oldSeverity = oldSeverity;
        this.newSeverity = newSeverity;
        this.changedBy = changedBy;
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
        types[0] = NISystemEventSeverityChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public int getNewSeverity() {
        return newSeverity;
    }

    public int getChangedBy() {
        return changedBy;
    }

    public String toString() {
        // Appends the ID and the severity move to the inherited text. With oldSeverity 2 and
        // newSeverity 4 the tail reads [id: 2 -> 4], where id is systemEventID's own text.
        return super.toString() + " [" + systemEventID + ": " + oldSeverity + " -> " + newSeverity + "]";
    }
}
