package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance counters of an extent pool at one time.
 */
public interface NIExtentPoolPerformanceResult extends NIResult {
}
