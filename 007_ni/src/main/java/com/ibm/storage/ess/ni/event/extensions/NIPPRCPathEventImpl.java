/*
 * Base PPRC path event: keeps one logical path for the created, changed and deleted path events
 * and builds a listener list of the path listener followed by the copy services event's types.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathEventListener;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;

/**
 * The PPRC path event.
 */
public class NIPPRCPathEventImpl extends NICopyServicesEventImpl implements NIPPRCPathEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /**
     * Set only by the one-argument constructor; otherwise null.
     */
    private NILogicalPPRCPath pathData;

    public NIPPRCPathEventImpl() {
    }

    public NIPPRCPathEventImpl(NILogicalPPRCPath pathData) {
        this.pathData = pathData;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // The super call here means the copy services event's version.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIPPRCPathEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    /**
     * Returns the stored path itself.
     */
    public NILogicalPPRCPath getPPRCPathEventData() {
        return pathData;
    }
}
