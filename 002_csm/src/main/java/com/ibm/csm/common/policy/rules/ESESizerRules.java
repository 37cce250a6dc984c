/*
 * Defines the ESE Sizer session type for ESS, DS6000 and DS8000 hardware: the single H1 role is
 * paired with itself as a Monitor sequence, and three commands run start, reset and stop on that
 * pair, moving the session between Defined and Running.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.policy.Action;

/**
 * ESE sizer: monitors how much of the H1 volumes changes, to size extent space-efficient targets.
 */
public class ESESizerRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public ESESizerRules() {
        super("ESE Sizer", "Monitor", "Snapshots", FeatureLicense.FEATURE_BASIC, "MonitorCmdChecker", "H1");
        setSupportedHW(ESS, DS6000, DS8000);
        seq("H1-H1", "Monitor");
        command("Start Monitor", "H1", "Running", new Action[] {run("start", "H1-H1")}, DEFINED);
        // Reset Monitor both starts from and ends in Running, so it can be issued again while
        // monitoring goes on.
        command("Reset Monitor", "H1", "Running", new Action[] {run("reset", "H1-H1")}, "Running");
        command("Stop Monitor", "H1", DEFINED, new Action[] {run("stop", "H1-H1")}, "Running");
    }
}
