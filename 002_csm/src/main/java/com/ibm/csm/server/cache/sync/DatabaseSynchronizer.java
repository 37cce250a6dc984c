package com.ibm.csm.server.cache.sync;

/**
 * Keeps a repository's cache in step with the database.
 */
public interface DatabaseSynchronizer {

    /** Stops the synchronizer; a second call does nothing. */
    void shutdown();
}
