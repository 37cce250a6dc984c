package com.ibm.storage.ess.ni.application.resource;

/**
 * Whether a volume is a regular volume or a backup volume of the same number.
 */
public enum NIVolumeBackupType {
    REGULAR, BACKUP
}
