package com.ibm.storage.ess.ni.results;

import java.io.Serializable;

/**
 * Base of the performance samples: the time the sample was taken (epoch milliseconds) and the
 * interval it covers.
 */
public class NISampleDataImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long time;
    private final int sampleInterval;

    public NISampleDataImpl(long time, int sampleInterval) {
        this.time = time;
        this.sampleInterval = sampleInterval;
    }

    public long getTime() {
        return time;
    }

    public int getSampleInterval() {
        return sampleInterval;
    }

    /** The change of a counter between two readings. */
    protected static long computeDelta(long current, long previous) {
        return current - previous;
    }

    /** Whether a counter value is out of range: negative or at its maximum. */
    protected static boolean checkLimits(long value) {
        return value < 0 || value == Long.MAX_VALUE;
    }

    public String toString() {
        return "time = " + time + ", interval = " + sampleInterval;
    }
}
