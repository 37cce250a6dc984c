package com.ibm.storage.ess.ni.results;

/**
 * Outcome of a request carried out on one HMC of the domain.
 */
public class NIHMCDomainResult extends NIResultImpl {
    private static final long serialVersionUID = 1L;

    public NIHMCDomainResult(boolean successful, long code) {
        super(successful, code);
    }
}
