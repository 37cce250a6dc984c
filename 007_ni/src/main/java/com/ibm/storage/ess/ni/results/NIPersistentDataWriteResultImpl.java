/*
 * Records the index under which client data was written, with the base success flag and code.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIPersistentDataWriteResult;

/**
 * Outcome of saving a client's data on the HMC.
 */
public class NIPersistentDataWriteResultImpl extends NIResultImpl implements NIPersistentDataWriteResult {
    private static final long serialVersionUID = 1L;

    private final String index;

    /**
     * The index is stored as passed, null included, and toString prints it after the base text.
     */
    public NIPersistentDataWriteResultImpl(boolean successful, long code, String index) {
        super(successful, code);
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public String toString() {
        return super.toString() + "index = " + index;
    }
}
