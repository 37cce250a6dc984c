/*
 * FlashCopy creation event carrying a raw list of relationships; its listener list puts
 * NIFlashCopyCreatedEventListener ahead of the NIFlashCopyEventImpl and NICopyServicesEventImpl
 * chain, built once per class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyCreatedEventListener;

import java.util.List;

/**
 * The flash copy created event.
 */
public class NIFlashCopyCreatedEventImpl extends NIFlashCopyEventImpl implements NIFlashCopyCreatedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /**
     * Untyped List stored by reference as given; null when the no-arg constructor is used, and
     * getRelationships then returns null.
     */
    private List relationships;

    public NIFlashCopyCreatedEventImpl() {
    }

    public NIFlashCopyCreatedEventImpl(List relationships) {
        this.relationships = relationships;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // With 1 type from NIEventImpl, the chain gives 4: this listener,
        // NIFlashCopyEventListener, NICopyServicesEventListener, then that type.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIFlashCopyCreatedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public List getRelationships() {
        return relationships;
    }
}
