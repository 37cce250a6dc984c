package com.ibm.replication.hw.xiv.volume;

/**
 * What a volume listing is narrowed to, and the argument that names it.
 */
public enum VolumeListSearchType {
    CG("cg"),
    POOL("pool"),
    VOLUME("vol");

    private final String tag;

    VolumeListSearchType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
