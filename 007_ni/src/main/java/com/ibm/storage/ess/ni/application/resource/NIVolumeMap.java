package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * The volumes of a volume group by their virtual IDs.
 */
public interface NIVolumeMap extends java.io.Serializable {
    NIVolumeID[] toArray();

    boolean contains(NIVolumeID volume);
}
