package com.ibm.storage.ess.ni.agent.sfiserver.config;

/**
 * The summary of an extent pool in the answer to query 53 (logical configuration): its number,
 * the warning and threshold percentages and the state of its repository and real capacity.
 */
public class NIMcQuery53ResponseSummaryInfo {
    int extentPoolID;
    int repCapAvailableWarningPercentage;
    int realExtThresholdPercentage;
    boolean repositoryConfigured;
    boolean poolOfFBType;
    boolean eseVolsConfigured;
    boolean realCapAtWarningPercentage;
    boolean repAtWarningPercentage;
    boolean noAvailableRealCap;

    public int getExtentPoolID() {
        return extentPoolID;
    }

    public int getRepCapAvailableWarningPercentage() {
        return repCapAvailableWarningPercentage;
    }

    public int getRealExtThresholdPercentage() {
        return realExtThresholdPercentage;
    }

    public boolean repositoryConfigured() {
        return repositoryConfigured;
    }

    public boolean isPoolOfFBType() {
        return poolOfFBType;
    }

    public boolean eseVolsConfigured() {
        return eseVolsConfigured;
    }

    public boolean isRealCapAtWarningPercentage() {
        return realCapAtWarningPercentage;
    }

    public boolean isRepAtWarningPercentage() {
        return repAtWarningPercentage;
    }

    public boolean noAvailableRealCap() {
        return noAvailableRealCap;
    }
}
