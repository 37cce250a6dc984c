package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance counters of an I/O port at one time.
 */
public interface NIPortPerformanceResult extends NIResult {
}
