package com.ibm.csm.common.hw.results.ess;

/**
 * What an ESS family box answered to the query of its feature codes: the return code, the raw
 * answer, and the microcode level (version, release, maintenance release, fix).
 */
public interface IReadFeatureCodesQueryResult {

    int getReturnCode();

    byte[] getResponseData();

    int getMicrocodeVersionNumber();

    int getMicrocodeReleaseNumber();

    int getMicrocodeMaintenanceReleaseNumber();

    int getMicrocodeFixNumber();
}
