package com.ibm.replication.hw;

/**
 * A SAN volume controller cluster, known by its element id, its cluster name and its cluster id
 * (alias).
 */
public class SANVolumeController extends StorageSystem {

    private static final long serialVersionUID = 1L;

    private final String aliasID;

    public SANVolumeController(String uniqueIdentifier, String name, String aliasID) {
        super(uniqueIdentifier, aliasID, name);
        this.aliasID = aliasID;
    }

    public String getAliasID() {
        return aliasID;
    }

    @Override
    public StorageSystemType getStorageSystemType() {
        return StorageSystemType.SVC;
    }
}
