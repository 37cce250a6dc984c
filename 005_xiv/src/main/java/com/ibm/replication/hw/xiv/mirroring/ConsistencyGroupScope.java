package com.ibm.replication.hw.xiv.mirroring;

/**
 * A mirror command on a consistency group.
 */
public class ConsistencyGroupScope extends MirrorScope {

    public static final String TAG = "cg";

    public ConsistencyGroupScope(String cgName) {
        super(cgName);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
