/*
 * Keeps the answer a feature code read got from an ESS family box. It holds the return code, the
 * raw response bytes, the four parts of the microcode level and four capability flags, all set
 * once by the constructor. Getters expose the return code, the response and the microcode parts.
 */
package com.ibm.csm.common.hw.results.ess;

import java.io.Serializable;

/**
 * The feature codes and microcode level an ESS family box reported, kept for the feature code checks.
 */
public class ReadFeatureCodesQueryResultImpl implements IReadFeatureCodesQueryResult, Serializable {

    private static final long serialVersionUID = 1L;

    private int returnCode;

    /**
     * The array passed in is stored and handed out as is, so changes made by the caller or a
     * reader show in this object.
     */
    private byte[] responseData;

    /**
     * Version, release, maintenance release and fix are held as separate numbers, each as
     * reported, and no combined level is kept.
     */
    private int microcodeVersionNumber;

    private int microcodeReleaseNumber;

    private int microcodeMaintenanceReleaseNumber;

    private int microcodeFixNumber;

    /**
     * Kept apart for CKD and FB volumes.
     */
    private boolean multipleGMPhaseOneSupportedCKD;

    private boolean multipleGMPhaseOneSupportedFB;

    private boolean gmPauseWithConsistencySupported;

    private boolean multiTargetSupported;

    /**
     * The arguments are positional and many share a type, so swapping two int or two boolean
     * arguments compiles and silently stores the wrong value.
     */
    public ReadFeatureCodesQueryResultImpl(int returnCode, byte[] responseData, int microcodeVersionNumber, int microcodeReleaseNumber, int microcodeMaintenanceReleaseNumber, int microcodeFixNumber, boolean multipleGMPhaseOneSupportedCKD, boolean multipleGMPhaseOneSupportedFB, boolean gmPauseWithConsistencySupported, boolean multiTargetSupported) {
        this.returnCode = returnCode;
        this.responseData = responseData;
        this.microcodeVersionNumber = microcodeVersionNumber;
        this.microcodeReleaseNumber = microcodeReleaseNumber;
        this.microcodeMaintenanceReleaseNumber = microcodeMaintenanceReleaseNumber;
        this.microcodeFixNumber = microcodeFixNumber;
        this.multipleGMPhaseOneSupportedCKD = multipleGMPhaseOneSupportedCKD;
        this.multipleGMPhaseOneSupportedFB = multipleGMPhaseOneSupportedFB;
        this.gmPauseWithConsistencySupported = gmPauseWithConsistencySupported;
        this.multiTargetSupported = multiTargetSupported;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public int getMicrocodeVersionNumber() {
        return microcodeVersionNumber;
    }

    public int getMicrocodeReleaseNumber() {
        return microcodeReleaseNumber;
    }

    public int getMicrocodeMaintenanceReleaseNumber() {
        return microcodeMaintenanceReleaseNumber;
    }

    public int getMicrocodeFixNumber() {
        return microcodeFixNumber;
    }
}
