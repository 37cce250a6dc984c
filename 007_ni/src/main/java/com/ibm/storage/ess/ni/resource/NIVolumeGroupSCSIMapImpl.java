package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupSCSIMap;
import com.ibm.storage.ess.ni.application.resource.NIVolumeMap;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.util.List;

/**
 * The volumes of a SCSI Map256 volume group, each at the LUN of the same index (-1 for a volume
 * not in the map).
 */
public class NIVolumeGroupSCSIMapImpl extends NIVolumeGroupMaskImpl implements NIVolumeGroupSCSIMap, NIVolumeMap {
    private static final long serialVersionUID = 1L;

    private final int[] luns;

    public NIVolumeGroupSCSIMapImpl(List volumes, int[] luns) {
        super(volumes);
        this.luns = luns;
    }

    public int getLunID(NIVolumeID volume) {
        int i = getVolumesInVolumeGroup().indexOf(volume);
        return i < 0 ? -1 : luns[i];
    }

    public NIVolumeID[] toArray() {
        return (NIVolumeID[]) getVolumesInVolumeGroup().toArray(new NIVolumeID[0]);
    }
}
