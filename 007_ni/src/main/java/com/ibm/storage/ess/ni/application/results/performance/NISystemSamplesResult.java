package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance samples of a storage image over a time span.
 */
public interface NISystemSamplesResult extends NIResult {
}
