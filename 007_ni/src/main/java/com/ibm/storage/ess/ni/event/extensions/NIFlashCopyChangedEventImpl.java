/*
 * FlashCopy change event carrying a raw list of change data; its listener list is
 * NIFlashCopyChangedEventListener ahead of the chain built by NIFlashCopyEventImpl and
 * NICopyServicesEventImpl, cached per class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyChangedEventListener;

import java.util.List;

/**
 * The flash copy changed event.
 */
public class NIFlashCopyChangedEventImpl extends NIFlashCopyEventImpl implements NIFlashCopyChangedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    /**
     * Untyped List kept by reference as passed; it is null when the no-arg constructor is used.
     */
    private List changedEventData;

    public NIFlashCopyChangedEventImpl() {
    }

    public NIFlashCopyChangedEventImpl(List changedEventData) {
        this.changedEventData = changedEventData;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // With n types from NIEventImpl, the chain yields n + 3: this listener,
        // NIFlashCopyEventListener, NICopyServicesEventListener, then NIEventImpl's types.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIFlashCopyChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public List getFlashCopyChangedEventData() {
        return changedEventData;
    }
}
