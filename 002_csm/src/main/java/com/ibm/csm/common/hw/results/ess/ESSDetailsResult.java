/*
 * Wraps one ESSInformation with a message key: either a caller's key with no details, or IWNH1000I
 * with details.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.results.HWCmdResult;

/**
 * The details of an ESS family box.
 */
public class ESSDetailsResult extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    private ESSInformation essDetails;

    /**
     * The details stay null with this constructor.
     */
    public ESSDetailsResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ESSDetailsResult(ESSInformation essDetails) {
        super("IWNH1000I", new String[0]);
        this.essDetails = essDetails;
    }

    public ESSInformation getEssDetails() {
        return essDetails;
    }
}
