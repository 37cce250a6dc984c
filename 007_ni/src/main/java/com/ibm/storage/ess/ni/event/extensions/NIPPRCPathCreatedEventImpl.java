/*
 * Created PPRC path event whose listener list is the path-created listener, the path listener and
 * then the copy services event's types; the path itself is kept by the base class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathCreatedEventListener;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;

/**
 * The PPRC path created event.
 */
public class NIPPRCPathCreatedEventImpl extends NIPPRCPathEventImpl implements NIPPRCPathCreatedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /**
     * The path data stays null with this constructor.
     */
    public NIPPRCPathCreatedEventImpl() {
    }

    public NIPPRCPathCreatedEventImpl(NILogicalPPRCPath pathData) {
        super(pathData);
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    /**
     * Built on the first getListenerTypes call and reused by all later instances.
     */
    private void buildListenerTypes() {
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIPPRCPathCreatedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }
}
