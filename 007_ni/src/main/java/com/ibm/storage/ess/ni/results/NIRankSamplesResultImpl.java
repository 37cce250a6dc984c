package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIRankSamplesResult;

import java.util.List;

/**
 * The rank performance samples of a time range, oldest first.
 */
public class NIRankSamplesResultImpl extends NIConfigQueryResultImpl implements NIRankSamplesResult {
    private static final long serialVersionUID = 1L;

    public NIRankSamplesResultImpl(List samples, boolean successful, long code) {
        super(samples, successful, code);
    }
}
