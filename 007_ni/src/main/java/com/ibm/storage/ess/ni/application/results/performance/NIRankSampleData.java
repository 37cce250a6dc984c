package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;
/**
 * The rank sample data as the NI services hand it out; NIRankSampleDataImpl implements it.
 */
public interface NIRankSampleData extends Serializable {
    void updateWithRankPerformanceData(NIRankPerformanceResult current, NIRankPerformanceResult previous);

    String toSimpleString();

    int getRankNumber();

    int getMArrayNumber();

    long getBytesRead();

    long getBytesWritten();

    long getReadOperations();

    long getWriteOperations();

    long getReadResponseTime();

    long getWriteResponseTime();

    long getUtilizationPercentage();
}
