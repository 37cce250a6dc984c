/*
 * Wraps one NIMrpdData object with the base result's success flag and code; the data is stored as
 * passed, null included, and getMrpdData returns the same reference.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIMrpdData;
import com.ibm.storage.ess.ni.application.results.NIMrpdQueryResult;

public class NIMrpdQueryResultImpl extends NIResultImpl implements NIMrpdQueryResult {
    private static final long serialVersionUID = 1L;

    private final NIMrpdData data;

    public NIMrpdQueryResultImpl(NIMrpdData data, boolean successful, long code) {
        super(successful, code);
        this.data = data;
    }

    public NIMrpdData getMrpdData() {
        return data;
    }
}
