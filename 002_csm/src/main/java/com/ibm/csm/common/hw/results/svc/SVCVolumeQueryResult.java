package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a query of the virtual disks of an SVC cluster.
 */
public class SVCVolumeQueryResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    public SVCVolumeQueryResult(String code) {
        super(code);
    }

    public SVCVolumeQueryResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }
}
