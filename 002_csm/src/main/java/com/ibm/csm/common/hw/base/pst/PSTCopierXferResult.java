package com.ibm.csm.common.hw.base.pst;

import com.ibm.csm.common.results.CmdResult;
import java.io.Serializable;
import java.util.Date;

/**
 * The transfers of heat map data from one source box to one target box: how many were tried,
 * succeeded and failed, when the last one started and stopped, when the next is due, and the result
 * of the last one.
 */
public class PSTCopierXferResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tgtBoxName;

    private int attempts;

    private int successfulXfers;

    private int failedXfers;

    private Date lastXferStartTime;

    private Date lastXferStopTime;

    private Date nextXferTime;

    private CmdResult cmdResult;

    public String getTgtBoxName() {
        return tgtBoxName;
    }

    public void setTgtBoxName(String tgtBoxName) {
        this.tgtBoxName = tgtBoxName;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getSuccessfulXfers() {
        return successfulXfers;
    }

    public void setSuccessfulXfers(int successfulXfers) {
        this.successfulXfers = successfulXfers;
    }

    public int getFailedXfers() {
        return failedXfers;
    }

    public void setFailedXfers(int failedXfers) {
        this.failedXfers = failedXfers;
    }

    public Date getLastXferStartTime() {
        return lastXferStartTime;
    }

    public void setLastXferStartTime(Date lastXferStartTime) {
        this.lastXferStartTime = lastXferStartTime;
    }

    public Date getLastXferStopTime() {
        return lastXferStopTime;
    }

    public void setLastXferStopTime(Date lastXferStopTime) {
        this.lastXferStopTime = lastXferStopTime;
    }

    public Date getNextXferTime() {
        return nextXferTime;
    }

    public void setNextXferTime(Date nextXferTime) {
        this.nextXferTime = nextXferTime;
    }

    public CmdResult getCmdResult() {
        return cmdResult;
    }

    public void setCmdResult(CmdResult cmdResult) {
        this.cmdResult = cmdResult;
    }
}
