package com.ibm.storage.ess.ni.application.resource;

/**
 * Codes of the classes of disks, as the hardware resources report them.
 */
public interface NIDiskClassConstants {
    int DISK_CLASS_ENTERPRISE = 1;
    int DISK_CLASS_NEARLINE = 2;
    int DISK_CLASS_SSD = 4;
    int DISK_CLASS_SATA = 5;
    int DISK_CLASS_ENTERPRISE_4K = 6;
    int DISK_CLASS_NEARLINE_4K = 7;
    int DISK_CLASS_SSD_HIGH_CAPACITY = 8;
    int DISK_CLASS_SSD_BH = 10;
    int DISK_CLASS_FLASH = 11;
}
