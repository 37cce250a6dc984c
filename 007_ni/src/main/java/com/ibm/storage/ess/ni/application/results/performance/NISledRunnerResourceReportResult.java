package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * A report of the data movement of the extents of a resource between tiers.
 */
public interface NISledRunnerResourceReportResult extends NIResult {
}
