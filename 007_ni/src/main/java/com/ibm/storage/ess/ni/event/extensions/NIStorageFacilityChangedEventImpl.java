/*
 * Carries the storage facility as it was before a change and as it is after, and puts
 * NIStorageFacilityChangedEventListener ahead of the facility event's listener types. The listener
 * array is built on the first getListenerTypes call and cached in a static field of this class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityChangedEventListener;
import com.ibm.storage.ess.ni.application.resource.NIStorageFacility;

/**
 * The storage facility changed event.
 */
public class NIStorageFacilityChangedEventImpl extends NIStorageFacilityEventImpl implements NIStorageFacilityChangedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private NIStorageFacility oldResource;
    private NIStorageFacility newResource;

    /**
     * Leaves both resources null, so the getters return null.
     */
    public NIStorageFacilityChangedEventImpl() {
    }

    /**
     * Stores only the two references. The implicit super() call takes nothing from them, and
     * either may be null.
     */
    public NIStorageFacilityChangedEventImpl(NIStorageFacility oldResource, NIStorageFacility newResource) {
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
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIStorageFacilityChangedEventListener.class;
        // Slot 0 holds this class's listener, and the facility event's types follow in their
        // original order.
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public NIStorageFacility getOldResource() {
        return oldResource;
    }

    public NIStorageFacility getNewResource() {
        return newResource;
    }
}
