package com.ibm.replication.hw.xiv;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives each command sent on a connection its own id.
 */
public class CommandIDGenerator {

    private final AtomicLong counter = new AtomicLong();

    public String next() {
        return Long.toString(counter.incrementAndGet());
    }
}
