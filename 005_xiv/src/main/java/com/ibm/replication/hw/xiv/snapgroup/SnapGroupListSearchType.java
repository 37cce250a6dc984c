package com.ibm.replication.hw.xiv.snapgroup;

/**
 * What a snap group listing is narrowed to, and the argument that names it.
 */
public enum SnapGroupListSearchType {
    CG("cg"),
    SNAP_GROUP("snap_group");

    private final String tag;

    SnapGroupListSearchType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
