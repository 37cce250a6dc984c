package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * The volumes of a SCSI map volume group, each with the LUN the hosts see it as.
 */
public interface NIVolumeGroupSCSIMap extends NIVolumeGroupVolumeList {
    int getLunID(NIVolumeID volume);
}
