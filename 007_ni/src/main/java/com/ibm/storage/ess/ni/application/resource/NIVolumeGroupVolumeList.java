package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.io.Serializable;
import java.util.List;

/**
 * The volumes of a volume group, in the form its type keeps them (a mask or a map).
 */
public interface NIVolumeGroupVolumeList extends Serializable {
    /** The IDs of the volumes in the group. */
    List getVolumesInVolumeGroup();

    boolean contains(NIVolumeID volume);
}
