package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryRsControlsResult;

/**
 * The value of one of a storage image's RS controls (an RPQ or switch setting), as the image's
 * query action reads it.
 */
public class NIQueryRsControlsResultImpl extends NIResultImpl implements NIQueryRsControlsResult {
    private static final long serialVersionUID = 1L;

    private final int rsControlValue;

    public NIQueryRsControlsResultImpl(boolean successful, long code, int rsControlValue) {
        super(successful, code);
        this.rsControlValue = rsControlValue;
    }

    public int getRsControlValue() {
        return rsControlValue;
    }
}
