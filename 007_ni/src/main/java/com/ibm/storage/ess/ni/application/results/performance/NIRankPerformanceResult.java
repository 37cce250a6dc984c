package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

import java.util.Calendar;

/**
 * The performance counters of a rank at one time; the difference of two readings makes a sample.
 */
public interface NIRankPerformanceResult extends NIResult {
    Calendar getTime();

    long getBytesRead();

    long getBytesWritten();

    long getReadOperations();

    long getWriteOperations();

    long getRankReadResponseTime();

    long getRankWriteResponseTime();

    long getRankLoadingTime();
}
