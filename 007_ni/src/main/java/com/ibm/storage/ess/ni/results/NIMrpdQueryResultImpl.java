package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIMrpdData;
import com.ibm.storage.ess.ni.application.results.NIMrpdQueryResult;

/**
 * The usage data (MRPD) collected on a management console.
 */
public class NIMrpdQueryResultImpl extends NIResultImpl implements NIMrpdQueryResult {
    private static final long serialVersionUID = 1L;

    private final NIMrpdData mrpdData;

    public NIMrpdQueryResultImpl(NIMrpdData mrpdData, boolean successful, long code) {
        super(successful, code);
        this.mrpdData = mrpdData;
    }

    public NIMrpdData getMrpdData() {
        return mrpdData;
    }
}
