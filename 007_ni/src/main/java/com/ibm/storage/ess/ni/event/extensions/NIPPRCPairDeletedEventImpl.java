/*
 * Holds the relationships of deleted PPRC pairs and lists its listener interfaces as the
 * pair-deleted listener ahead of the pair event's types, e.g. [deleted, pair, copy services
 * types...].
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairDeletedEventListener;
import com.ibm.storage.ess.ni.application.results.NIRelationship;

import java.util.List;

/**
 * The PPRC pair deleted event.
 */
public class NIPPRCPairDeletedEventImpl extends NIPPRCPairEventImpl implements NIPPRCPairDeletedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private List<NIRelationship> relationships;

    /**
     * Relationships stay null with this constructor.
     */
    public NIPPRCPairDeletedEventImpl() {
    }

    public NIPPRCPairDeletedEventImpl(List<NIRelationship> relationships) {
        // The list is not copied, so the event shares it with the caller.
        this.relationships = relationships;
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
        // Index 0 holds this class's listener; the parent's entries shift up by one.
        types[0] = NIPPRCPairDeletedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public List<NIRelationship> getRelationships() {
        return relationships;
    }
}
