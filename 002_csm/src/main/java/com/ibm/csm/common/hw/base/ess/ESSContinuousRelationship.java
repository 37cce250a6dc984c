package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A PPRC (Metro/Global Copy) relationship between two ESS volumes.
 */
public class ESSContinuousRelationship extends Relationship<ESSVolumeIdentification, ESSVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    /** A relationship built from the two volumes alone: the pair is Defined (not found on the box). */
    public ESSContinuousRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target) {
        super(source, target, "Defined");
    }

    public ESSContinuousRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target,
            String pairState) {
        super(source, target, pairState);
    }
}
