/*
 * Deleted PPRC path event: stores the path through the base class and reports the path-deleted
 * listener ahead of the path event's cached listener types.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathDeletedEventListener;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;

/**
 * The PPRC path deleted event.
 */
public class NIPPRCPathDeletedEventImpl extends NIPPRCPathEventImpl implements NIPPRCPathDeletedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    public NIPPRCPathDeletedEventImpl() {
    }

    /**
     * The base keeps the path by reference.
     */
    public NIPPRCPathDeletedEventImpl(NILogicalPPRCPath pathData) {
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
        // Sized one larger than the parent's array, e.g. a parent list of 3 gives 4 slots with the
        // deleted listener at 0.
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIPPRCPathDeletedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }
}
