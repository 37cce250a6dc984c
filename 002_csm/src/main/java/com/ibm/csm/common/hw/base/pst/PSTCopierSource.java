package com.ibm.csm.common.hw.base.pst;

import com.ibm.csm.common.results.CmdResult;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A box that is a source of heat map transfers: its connection status, the number of target boxes,
 * how many of them failed last, the transfer results per target and the result of the last check.
 */
public class PSTCopierSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String boxName;

    private String status;

    private CmdResult cmdResult;

    private int targetSystems;

    private int systemsLastFailed;

    private List<PSTCopierXferResult> xferResults = new ArrayList<PSTCopierXferResult>();

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public CmdResult getCmdResult() {
        return cmdResult;
    }

    public void setCmdResult(CmdResult cmdResult) {
        this.cmdResult = cmdResult;
    }

    public int getTargetSystems() {
        return targetSystems;
    }

    public void setTargetSystems(int targetSystems) {
        this.targetSystems = targetSystems;
    }

    public int getSystemsLastFailed() {
        return systemsLastFailed;
    }

    public void setSystemsLastFailed(int systemsLastFailed) {
        this.systemsLastFailed = systemsLastFailed;
    }

    public void addResult(PSTCopierXferResult result) {
        xferResults.add(result);
    }

    public PSTCopierXferResult[] getXferResults() {
        return xferResults.toArray(new PSTCopierXferResult[xferResults.size()]);
    }
}
