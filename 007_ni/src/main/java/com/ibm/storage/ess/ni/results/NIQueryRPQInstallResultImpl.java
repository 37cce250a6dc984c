package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryRPQInstallResult;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Result of asking whether an RPQ is installed, added on top of the common config result fields.
 */
public class NIQueryRPQInstallResultImpl extends NIConfigResultImpl implements
    NIQueryRPQInstallResult {

    /** the serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** Boolean flag to indicate if the RPQ is installed */
    private boolean isInstalled;
    /**
     * Construct a NIQueryRPQInstallResultImpl.
     * 
     * @param resourceID
     *            the ID of the resource that this result was generated for.
     * @param isSuccessful
     *            true if the request that this result is being generated for was
     *            successful.
     * @param timestamp
     *            the time that this result is generated.
     * @param isInstalled
     *            boolean flag to indicate if the RPQ is installed.
     */
    public NIQueryRPQInstallResultImpl(
        NIResourceID resourceID, 
        boolean isSuccessful,
        long timestamp,
        boolean isInstalled) {
        super(resourceID, isSuccessful, timestamp);
        this.isInstalled = isInstalled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRPQInstalled() {
        return isInstalled;
    }
    /**
     * This method return a printable representation of the object.
     * 
     * @return a String representing the object.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString());
        // The flag is printed only for a successful query, so a failed one prints just the base
        // text. isRPQInstalled still returns the stored value in that case.
        if (super.isSuccessful()) {
            sb.append("; isInstalled = " + this.isInstalled);
        }
        return sb.toString();
    }

}
