/*
 * Holds an MArray before and after a change and names its listener interfaces, the changed
 * listener first and then the MArray event's list.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIMArrayChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIMArrayChangedEventListener;
import com.ibm.storage.ess.ni.application.resource.NIMArray;

/**
 * The MArray changed event.
 */
public class NIMArrayChangedEventImpl extends NIMArrayEventImpl implements NIMArrayChangedEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every instance of this class and filled on the first getListenerTypes call.
     */
    private static volatile Class[] listenerTypes = null;

    private NIMArray oldResource;
    private NIMArray newResource;

    /**
     * Leaves both resources null, so both getters return null.
     */
    public NIMArrayChangedEventImpl() {
    }

    /**
     * References are stored as passed, and either may be null.
     */
    public NIMArrayChangedEventImpl(NIMArray oldResource, NIMArray newResource) {
        this.oldResource = oldResource;
        this.newResource = newResource;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // Asks the MArray event for its own cached list first.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIMArrayChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public NIMArray getOldResource() {
        return oldResource;
    }

    public NIMArray getNewResource() {
        return newResource;
    }
}
