package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance counters of a volume at one time.
 */
public interface NIVolumePerformanceResult extends NIResult {
}
