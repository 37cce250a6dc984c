package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIPortSamplesResult;

import java.util.List;

/**
 * The port performance samples of a time range, oldest first.
 */
public class NIPortSamplesResultImpl extends NIConfigQueryResultImpl implements NIPortSamplesResult {
    private static final long serialVersionUID = 1L;

    public NIPortSamplesResultImpl(List samples, boolean successful, long code) {
        super(samples, successful, code);
    }
}
