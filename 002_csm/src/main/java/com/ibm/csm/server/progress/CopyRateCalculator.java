package com.ibm.csm.server.progress;

import com.ibm.csm.server.db.objects.PairLocal;

import java.util.Collection;

/**
 * Works out how fast a set of pairs copies from the out-of-sync counts kept with each pair: per
 * pair, the drop from its oldest to its newest count over the time between them; the pairs copy
 * side by side, so their rates add up.
 */
public class CopyRateCalculator {

    private final Collection<PairLocal> pairs;

    public CopyRateCalculator(Collection<PairLocal> pairs) {
        this.pairs = pairs;
    }

    /**
     * @throws NotEnoughDataPointsException when no pair has two measurements at different times
     */
    public CopyRate getCopyRate() throws NotEnoughDataPointsException {
        double rate = 0;
        boolean measured = false;
        for (PairLocal pair : pairs) {
            long[] counts = pair.getOutOfSyncCounts();
            long[] times = pair.getOutOfSyncTimestamps();
            int oldest = counts.length - 1;
            if (counts[0] < 0 || counts[oldest] < 0 || times[0] <= 0 || times[oldest] <= 0 || times[0] <= times[oldest]) {
                continue;
            }
            rate += (double) (counts[oldest] - counts[0]) / (times[0] - times[oldest]);
            measured = true;
        }
        if (!measured) {
            throw new NotEnoughDataPointsException("No pair has two out of sync counts measured at different times.");
        }
        // Pairs that fall further behind do not copy backwards.
        return new CopyRate(Math.max(0, rate));
    }
}
