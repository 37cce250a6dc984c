package com.ibm.storage.ess.ni.option.config;

/**
 * SCSI 520 map of 256 volumes.
 */
public class NIVolumeGroupTypeSCSI520Map256 extends NIVolumeGroupType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeGroupTypeSCSI520Map256 Option = new NIVolumeGroupTypeSCSI520Map256();

    private NIVolumeGroupTypeSCSI520Map256() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "SCSI520Map256";
    }
}
