package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIPoolSamplesResult;

import java.util.List;

/**
 * The pool performance samples of a time range, oldest first.
 */
public class NIPoolSamplesResultImpl extends NIConfigQueryResultImpl implements NIPoolSamplesResult {
    private static final long serialVersionUID = 1L;

    public NIPoolSamplesResultImpl(List samples, boolean successful, long code) {
        super(samples, successful, code);
    }
}
