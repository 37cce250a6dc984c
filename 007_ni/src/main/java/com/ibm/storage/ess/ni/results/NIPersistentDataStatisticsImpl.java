/*
 * Reports the HMC's client data space split into unrecoverable and recoverable areas, giving for
 * each the bytes available, the bytes used and the index names in use. All values come from the
 * constructor and never change afterwards.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIPersistentDataStatistics;

import java.util.Arrays;

/**
 * The space the HMC keeps for clients' data and the indexes in use.
 */
public class NIPersistentDataStatisticsImpl extends NIResultImpl implements NIPersistentDataStatistics {
    private static final long serialVersionUID = 1L;

    private final long unrecoverableBytesAvailable;
    private final long recoverableBytesAvailable;
    private final long unrecoverableBytesUsed;
    private final long recoverableBytesUsed;
    private final String[] unrecoverableIndexes;
    private final String[] recoverableIndexes;

    /**
     * Argument order matters: unrecoverable available, recoverable available, unrecoverable used,
     * recoverable used, then the two index arrays. Swapping two of the longs compiles but mixes up
     * the figures.
     */
    public NIPersistentDataStatisticsImpl(boolean successful, long code, long unrecoverableBytesAvailable,
            long recoverableBytesAvailable, long unrecoverableBytesUsed, long recoverableBytesUsed,
            String[] unrecoverableIndexes, String[] recoverableIndexes) {
        super(successful, code);
        this.unrecoverableBytesAvailable = unrecoverableBytesAvailable;
        this.recoverableBytesAvailable = recoverableBytesAvailable;
        this.unrecoverableBytesUsed = unrecoverableBytesUsed;
        this.recoverableBytesUsed = recoverableBytesUsed;
        this.unrecoverableIndexes = unrecoverableIndexes;
        this.recoverableIndexes = recoverableIndexes;
    }

    public long getUnrecoverableBytesAvailable() {
        return unrecoverableBytesAvailable;
    }

    public long getRecoverableBytesAvailable() {
        return recoverableBytesAvailable;
    }

    public long getUnrecoverableBytesUsed() {
        return unrecoverableBytesUsed;
    }

    public long getRecoverableBytesUsed() {
        return recoverableBytesUsed;
    }

    /**
     * Both index getters return the array references passed to the constructor, so changing an
     * element changes this result.
     */
    public String[] getUnrecoverableIndexes() {
        return unrecoverableIndexes;
    }

    public String[] getRecoverableIndexes() {
        return recoverableIndexes;
    }

    public String toString() {
        // Prints available before used for each area, for example 1000/200, then both index arrays
        // back to back; Arrays.toString prints a null array as "null".
        return super.toString() + "unrecoverable available/used = " + unrecoverableBytesAvailable + "/"
                + unrecoverableBytesUsed + ", recoverable available/used = " + recoverableBytesAvailable + "/"
                + recoverableBytesUsed + ", indexes = " + Arrays.toString(unrecoverableIndexes)
                + Arrays.toString(recoverableIndexes);
    }
}
