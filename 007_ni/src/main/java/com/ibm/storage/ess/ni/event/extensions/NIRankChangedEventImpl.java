/*
 * Holds a rank before and after a change and reports the rank-changed listener ahead of the rank
 * event's listener types.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIRankChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRankChangedEventListener;
import com.ibm.storage.ess.ni.application.resource.NIRank;

/**
 * The rank changed event.
 */
public class NIRankChangedEventImpl extends NIRankEventImpl implements NIRankChangedEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Class-wide cache filled by the first getListenerTypes call on any instance.
     */
    private static volatile Class[] listenerTypes = null;

    private NIRank oldResource;
    private NIRank newResource;

    /**
     * Both ranks remain null with this constructor.
     */
    public NIRankChangedEventImpl() {
    }

    public NIRankChangedEventImpl(NIRank oldResource, NIRank newResource) {
        // The two ranks are stored as given; they are not compared or copied.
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
        // Takes the rank event's list, then widens it by one slot for this listener.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIRankChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public NIRank getOldResource() {
        return oldResource;
    }

    public NIRank getNewResource() {
        return newResource;
    }
}
