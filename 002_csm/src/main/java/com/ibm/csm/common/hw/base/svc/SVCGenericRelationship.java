package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A relationship between two SVC vdisks whose kind (remote copy or FlashCopy) is not known.
 */
public class SVCGenericRelationship extends Relationship<SVCVolumeIdentification, SVCVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    public SVCGenericRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target) {
        super(source, target);
    }
}
