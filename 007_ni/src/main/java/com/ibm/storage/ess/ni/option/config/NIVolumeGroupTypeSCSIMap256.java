package com.ibm.storage.ess.ni.option.config;

/**
 * SCSI map of 256 volumes.
 */
public class NIVolumeGroupTypeSCSIMap256 extends NIVolumeGroupType {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIVolumeGroupTypeSCSIMap256 Option = new NIVolumeGroupTypeSCSIMap256();

    private NIVolumeGroupTypeSCSIMap256() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "SCSIMap256";
    }
}
