package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupVolumeList;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.util.List;

/**
 * The volumes of a volume group kept as a mask: the group holds them, without LUNs.
 */
public class NIVolumeGroupMaskImpl implements NIVolumeGroupVolumeList {
    private static final long serialVersionUID = 1L;

    private final List volumes;

    public NIVolumeGroupMaskImpl(List volumes) {
        this.volumes = volumes;
    }

    public List getVolumesInVolumeGroup() {
        return volumes;
    }

    public boolean contains(NIVolumeID volume) {
        return volumes.contains(volume);
    }
}
