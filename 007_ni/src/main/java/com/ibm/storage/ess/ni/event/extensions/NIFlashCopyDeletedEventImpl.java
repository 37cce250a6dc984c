/*
 * FlashCopy deletion event carrying a raw list of relationships; getListenerTypes returns
 * NIFlashCopyDeletedEventListener followed by the list NIFlashCopyEventImpl reports, cached per
 * class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyDeletedEventListener;

import java.util.List;

/**
 * The flash copy deleted event.
 */
public class NIFlashCopyDeletedEventImpl extends NIFlashCopyEventImpl implements NIFlashCopyDeletedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /**
     * Kept by reference exactly as passed, so later changes by the caller show through
     * getRelationships; null after the no-arg constructor.
     */
    private List relationships;

    public NIFlashCopyDeletedEventImpl() {
    }

    public NIFlashCopyDeletedEventImpl(List relationships) {
        this.relationships = relationships;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // Resolves to NIFlashCopyEventImpl, which in turn draws on NICopyServicesEventImpl; with 3
        // types from NIEventImpl this array has 6.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIFlashCopyDeletedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public List getRelationships() {
        return relationships;
    }
}
