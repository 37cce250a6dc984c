package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NISoftwareInstallResult;

/**
 * Outcome of a software install request on one management console (0 when it names none).
 */
public class NISoftwareInstallResultImpl extends NIResultImpl implements NISoftwareInstallResult {
    private static final long serialVersionUID = 1L;

    private final int HMC;

    public NISoftwareInstallResultImpl(boolean successful, long code, int HMC) {
        super(successful, code);
        this.HMC = HMC;
    }

    public int getHMC() {
        return HMC;
    }

    public NISoftwareInstallResultImpl(boolean successful, long code) {
        this(successful, code, 0);
    }
}
