package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The volumes a host sees and the LUN of each. A map volume group gives each volume its LUN; in
 * any other group a volume's LUN is its position in the group.
 */
public class NIHostVolumeMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List volumes;
    private final NIVolumeGroupVolumeList list;

    public NIHostVolumeMap(NIVolumeGroupVolumeList list) {
        this.list = list;
        this.volumes = new ArrayList(list.getVolumesInVolumeGroup());
    }

    public List getVolumes() {
        return volumes;
    }

    /** The LUN of the volume, or -1 when the host does not see it. */
    public int getLun(NIVolumeID volume) {
        if (!volumes.contains(volume)) {
            return -1;
        }
        return list instanceof NIVolumeGroupSCSIMap ? ((NIVolumeGroupSCSIMap) list).getLunID(volume) : volumes.indexOf(volume);
    }
}
