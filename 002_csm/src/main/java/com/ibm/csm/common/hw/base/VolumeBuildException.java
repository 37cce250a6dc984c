package com.ibm.csm.common.hw.base;

/**
 * A volume identification could not be built from the given volume id.
 */
public class VolumeBuildException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String volumeId;

    public VolumeBuildException(String message, String volumeId) {
        super(message);
        this.volumeId = volumeId;
    }

    public String getVolumeId() {
        return volumeId;
    }
}
