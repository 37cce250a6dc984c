package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryVolSfStatusResult;
import com.ibm.storage.ess.ni.identifiers.NILSSID;

/**
 * Outcome of a soft fence status query for one LSS.
 */
public class NIQueryVolSfStatusResultImpl extends NIConfigResultImpl implements NIQueryVolSfStatusResult {
    private static final long serialVersionUID = 1L;

    public NIQueryVolSfStatusResultImpl(NILSSID lssID, boolean successful, long code) {
        super(lssID, successful, code);
    }
}
