/*
 * Changed PPRC path event: the path data lives in the path event base, and this class only adds
 * the path-changed listener in front of the base's listener list.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathChangedEventListener;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;

/**
 * The PPRC path changed event.
 */
public class NIPPRCPathChangedEventImpl extends NIPPRCPathEventImpl implements NIPPRCPathChangedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /**
     * Implicitly calls the base no-arg constructor, leaving the path data null.
     */
    public NIPPRCPathChangedEventImpl() {
    }

    public NIPPRCPathChangedEventImpl(NILogicalPPRCPath pathData) {
        // Handing the path to the base keeps getPPRCPathEventData working for this event.
        super(pathData);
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
        types[0] = NIPPRCPathChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }
}
