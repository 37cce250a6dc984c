/*
 * Pairs a FlashCopy relationship with the attribute it had before a change, as one serializable
 * record. The constructor stores both references as given, with no null checks, and the getters
 * return those same references. Serializing an instance also serializes both referenced objects.
 */
package com.ibm.storage.ess.ni.application.event.data.cs;

import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;

import java.io.Serializable;

/**
 * A FlashCopy relationship as it is now, with its attributes from before the change.
 */
public class NIFlashCopyChangedEventData implements Serializable {
    /**
     * Kept at 1; changing it makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final NIRelationship relationship;
    private final NIFlashCopyAttribute oldAttribute;

    public NIFlashCopyChangedEventData(NIRelationship relationship, NIFlashCopyAttribute oldAttribute) {
        this.relationship = relationship;
        this.oldAttribute = oldAttribute;
    }

    public NIRelationship getRelationship() {
        return relationship;
    }

    public NIFlashCopyAttribute getOldAttribute() {
        return oldAttribute;
    }
}
