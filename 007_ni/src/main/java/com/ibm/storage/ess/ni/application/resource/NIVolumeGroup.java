package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.option.config.NIVolumeGroupType;

/**
 * A volume group: its type and its volumes, in the list form of its type and as a volume map.
 */
public interface NIVolumeGroup extends NIResource {
    NIVolumeGroupType getType();

    NIVolumeGroupVolumeList getVolumeGroupList();

    void setVolumeGroupList(NIVolumeGroupVolumeList volumeGroupList);

    NIVolumeMap getVolumeMap();
}
