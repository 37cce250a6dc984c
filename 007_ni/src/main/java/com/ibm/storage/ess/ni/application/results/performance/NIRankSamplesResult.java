package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance samples of a rank over a time span.
 */
public interface NIRankSamplesResult extends NIResult {
}
