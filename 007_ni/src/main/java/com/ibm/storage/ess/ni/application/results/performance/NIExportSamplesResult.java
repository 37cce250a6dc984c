package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * Outcome of an export of performance samples: the file they were written to.
 */
public interface NIExportSamplesResult extends NIResult {
    String getFileName();
}
