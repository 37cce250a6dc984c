/*
 * Carries the data for changed PPRC pairs as a list and names its listener interfaces: the
 * pair-changed listener, then the pair event's list, which in turn adds the pair listener before
 * the copy services event's types.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.data.cs.NIPPRCPairChangedEventData;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairChangedEventListener;

import java.util.List;

/**
 * The PPRC pair changed event.
 */
public class NIPPRCPairChangedEventImpl extends NIPPRCPairEventImpl implements NIPPRCPairChangedEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private List<NIPPRCPairChangedEventData> changedEventData;

    /**
     * Leaves the list null, so getPPRCPairChangedEventData returns null.
     */
    public NIPPRCPairChangedEventImpl() {
    }

    public NIPPRCPairChangedEventImpl(List<NIPPRCPairChangedEventData> changedEventData) {
        // The list is kept by reference, not copied, so later changes by the caller show through
        // the getter.
        this.changedEventData = changedEventData;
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
        types[0] = NIPPRCPairChangedEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public List<NIPPRCPairChangedEventData> getPPRCPairChangedEventData() {
        return changedEventData;
    }
}
