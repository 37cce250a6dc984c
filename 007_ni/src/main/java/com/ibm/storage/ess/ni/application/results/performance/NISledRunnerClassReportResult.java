package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * A report of the data movement of a class of extents between tiers.
 */
public interface NISledRunnerClassReportResult extends NIResult {
}
