package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A PPRC (Metro/Global Copy) relationship between two ESS volumes.
 */
public class ESSContinuousRelationship extends Relationship<ESSVolumeIdentification, ESSVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    public ESSContinuousRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target) {
        super(source, target);
    }

    public ESSContinuousRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target,
            String pairState) {
        super(source, target, pairState);
    }
}
