package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIBackupVolumeLock;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * The backup volume lock of the storage unit changed.
 */
public interface NIBackupVolumeLockChangeEvent extends NIEvent {
    NIBackupVolumeLock getOldResource();

    NIBackupVolumeLock getNewResource();
}
