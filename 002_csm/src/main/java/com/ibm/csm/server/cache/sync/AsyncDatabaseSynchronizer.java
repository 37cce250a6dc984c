package com.ibm.csm.server.cache.sync;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The default synchronizer of the site topology repository.
 */
public class AsyncDatabaseSynchronizer implements DatabaseSynchronizer {

    private final AtomicBoolean stopped = new AtomicBoolean(false);

    @Override
    public void shutdown() {
        stopped.set(true);
    }
}
