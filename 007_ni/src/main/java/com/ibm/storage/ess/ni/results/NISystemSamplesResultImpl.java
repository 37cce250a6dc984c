package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NISystemSamplesResult;

import java.util.List;

/**
 * The system performance samples of a time range, oldest first.
 */
public class NISystemSamplesResultImpl extends NIConfigQueryResultImpl implements NISystemSamplesResult {
    private static final long serialVersionUID = 1L;

    public NISystemSamplesResultImpl(List samples, boolean successful, long code) {
        super(samples, successful, code);
    }
}
