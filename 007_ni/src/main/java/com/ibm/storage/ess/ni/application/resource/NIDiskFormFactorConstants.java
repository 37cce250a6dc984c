package com.ibm.storage.ess.ni.application.resource;

/**
 * Codes of the form factors of disks, as the hardware resources report them.
 */
public interface NIDiskFormFactorConstants {
    int DISK_FORM_FACTOR_3_5_INCH = 0;
    int DISK_FORM_FACTOR_2_5_INCH = 1;
    int DISK_FORM_FACTOR_1_8_INCH = 2;
}
