/*
 * Carries the snapshot volumes that a query returns, added to CommandResult's message key and
 * inserts. The no-argument constructor uses IWNH1000I with no inserts.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.CommandResult;
import java.util.ArrayList;

/**
 * The snapshot volumes of an XIV snapshot group.
 */
public class XIVQuerySnapshotResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    /**
     * Empty until setSnapshots replaces it by reference, so the getter returns the caller's own
     * list object, or null if null was set.
     */
    private ArrayList<XIVVolume> snapshots = new ArrayList<XIVVolume>();

    public XIVQuerySnapshotResult() {
        super("IWNH1000I", new String[0]);
    }

    public XIVQuerySnapshotResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ArrayList<XIVVolume> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(ArrayList<XIVVolume> snapshots) {
        this.snapshots = snapshots;
    }
}
