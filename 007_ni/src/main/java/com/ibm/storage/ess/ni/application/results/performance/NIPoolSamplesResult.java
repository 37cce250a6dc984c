package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance samples of an extent pool over a time span.
 */
public interface NIPoolSamplesResult extends NIResult {
}
