package com.ibm.replication.hw.xiv.mirroring;

/**
 * Synchronization states a mirror can report.
 */
public enum SyncState {
    Initializing,
    Synchronized,
    Unsynchronized,
    Consistent,
    Inconsistent,
    RPO_OK,
    RPO_Lagging,
    Change_Tracking,
    Unknown;
}
