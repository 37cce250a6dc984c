package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * The performance samples of an I/O port over a time span.
 */
public interface NIPortSamplesResult extends NIResult {
}
