package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupVolumeList;
import com.ibm.storage.ess.ni.application.resource.NIVolumeMap;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupType;

/**
 * A volume group: its type, its name and its volumes, kept as a mask or, for the Map256 types,
 * as a map.
 */
public class NIVolumeGroupImpl extends NIResourceImpl implements NIVolumeGroup {
    private static final long serialVersionUID = 1L;

    private final NIVolumeGroupID id;
    private final NIVolumeGroupType type;
    private String name;
    private NIVolumeGroupVolumeList volumeGroupList;

    public NIVolumeGroupImpl(NIVolumeGroupID id, NIVolumeGroupType type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public NIVolumeGroupID getID() {
        return id;
    }

    public NIVolumeGroupType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        addChangedMethod("setName");
    }

    public NIVolumeGroupVolumeList getVolumeGroupList() {
        return volumeGroupList;
    }

    public void setVolumeGroupList(NIVolumeGroupVolumeList volumeGroupList) {
        this.volumeGroupList = volumeGroupList;
        addChangedMethod("setVolumeGroupList");
    }

    /** The volumes as a map, when the group keeps them so. */
    public NIVolumeMap getVolumeMap() {
        return volumeGroupList instanceof NIVolumeMap ? (NIVolumeMap) volumeGroupList : null;
    }
}
