package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.policy.Action;

/**
 * Snapshot: snapshot groups of the H1 volumes of XIV systems; the snapshot groups are worked on
 * through the snapshot group commands.
 */
public class SnapshotRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public SnapshotRules() {
        super("Snapshot", "Snapshot", "Snapshots", FeatureLicense.FEATURE_BASIC, "SnapshotCmdChecker", "H1");
        setSupportedHW(XIV);
        seq("H1-H1", "Snap");
        state(DEFINED, "H1");
        command("Create Snapshot", "H1", DEFINED, new Action[] {run("flash", "H1-H1"), update()}, DEFINED);
        setBackupSupported(false);
    }
}
