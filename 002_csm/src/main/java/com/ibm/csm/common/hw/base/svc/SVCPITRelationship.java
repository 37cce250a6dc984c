package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A FlashCopy mapping between two SVC vdisks.
 */
public class SVCPITRelationship extends Relationship<SVCVolumeIdentification, SVCVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    public SVCPITRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target) {
        super(source, target);
    }

    public SVCPITRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target, String pairState) {
        super(source, target, pairState);
    }

    /** Whether the mapping copies nothing: it is stopped, or there is no mapping ("Defined"). */
    public boolean isStopped() {
        return isPairState("PIT_STOPPED") || isPairState("Defined");
    }
}
