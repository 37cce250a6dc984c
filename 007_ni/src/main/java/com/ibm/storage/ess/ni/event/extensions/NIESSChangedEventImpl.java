/*
 * ESS change event holding the ESS resource before and after the change; its listener list starts
 * with NIESSChangedEventListener and then repeats, in order, the list NIESSEventImpl reports,
 * built on first request and cached for this class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIESSChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIESSChangedEventListener;
import com.ibm.storage.ess.ni.application.resource.NIESS;

/**
 * The ESS changed event.
 */
public class NIESSChangedEventImpl extends NIESSEventImpl implements NIESSChangedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private NIESS oldResource;
    private NIESS newResource;

    /**
     * Leaves both resources null, so both getters return null for an instance made this way.
     */
    public NIESSChangedEventImpl() {
    }

    public NIESSChangedEventImpl(NIESS oldResource, NIESS newResource) {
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
        // Resolves to NIESSEventImpl's getListenerTypes, which fills its own separate cache.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIESSChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public NIESS getOldResource() {
        return oldResource;
    }

    public NIESS getNewResource() {
        return newResource;
    }
}
