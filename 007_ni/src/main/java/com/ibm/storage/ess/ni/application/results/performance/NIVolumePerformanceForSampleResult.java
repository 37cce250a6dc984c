package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance counters of a volume for a performance sample.
 */
public interface NIVolumePerformanceForSampleResult extends NIResult {
}
