package com.ibm.replication.hw.xiv.mirroring;

/**
 * A mirror command on a volume.
 */
public class VolumeScope extends MirrorScope {

    public static final String TAG = "vol";

    public VolumeScope(String volumeName) {
        super(volumeName);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
