package com.ibm.replication.hw.xiv.mirroring;

/**
 * Synchronous or asynchronous mirroring, by their device names.
 */
public enum SyncType {
    sync_best_effort,
    async_interval;
}
