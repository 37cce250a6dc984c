package com.ibm.storage.ess.ni.application.resource;

/**
 * The lock that keeps the backup volumes of a storage unit from being changed.
 */
public interface NIBackupVolumeLock extends NIResource {
    int getBackupVolumeLockValue();
}
