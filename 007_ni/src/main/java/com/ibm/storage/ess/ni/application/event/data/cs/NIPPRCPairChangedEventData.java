/*
 * Pairs a PPRC relationship with the attribute it had before a change, as one serializable record.
 * Both references are stored as given, with no null checks, in final fields that the getters
 * return unchanged. Serializing an instance also writes both referenced objects.
 */
package com.ibm.storage.ess.ni.application.event.data.cs;

import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;

import java.io.Serializable;

/**
 * A PPRC pair as it is now, with its attributes from before the change.
 */
public class NIPPRCPairChangedEventData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NIRelationship relationship;
    private final NIPPRCAttribute oldAttribute;

    public NIPPRCPairChangedEventData(NIRelationship relationship, NIPPRCAttribute oldAttribute) {
        this.relationship = relationship;
        this.oldAttribute = oldAttribute;
    }

    public NIRelationship getRelationship() {
        return relationship;
    }

    public NIPPRCAttribute getOldAttribute() {
        return oldAttribute;
    }
}
