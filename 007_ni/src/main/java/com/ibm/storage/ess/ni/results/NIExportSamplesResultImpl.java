/*
 * Records the name of the file the samples went to, next to the success flag and code.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIExportSamplesResult;

/**
 * The file the performance samples were exported to.
 */
public class NIExportSamplesResultImpl extends NIResultImpl implements NIExportSamplesResult {
    private static final long serialVersionUID = 1L;

    private final String fileName;

    public NIExportSamplesResultImpl(boolean successful, long code, String fileName) {
        super(successful, code);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
