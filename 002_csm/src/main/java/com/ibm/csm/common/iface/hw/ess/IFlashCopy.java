package com.ibm.csm.common.iface.hw.ess;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;

/**
 * The FlashCopy functions of an ESS family box: the query of FlashCopy (and safeguarded copy)
 * relationships through the HMC.
 */
public interface IFlashCopy {

    RelationshipResult queryFCRelationshipsESSNI(String connectionLocation, String sourceBoxName,
            ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes, boolean isSGC);
}
