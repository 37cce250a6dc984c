package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

/**
 * FlashCopy: point-in-time copies of H1 on T1, flashed on command; a persistent relationship keeps
 * them incremental.
 */
public class FCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public FCRules() {
        super("FlashCopy", "FC", "Snapshots", FeatureLicense.FEATURE_BASIC, "FCCmdChecker", "H1", "T1");
        setSupportedHW(ESS, DS6000, DS8000, SVC);
        seq("H1-T1", "FC");
        start("Start", "H1", new String[] {"H1-T1"}, ESSFCFlashCmdOption.INCREMENTAL, ESSFCFlashCmdOption.PERSISTENT);
        // a copy set added to a Prepared session leaves it Preparing; the next Start or Flash makes its mapping
        offer(cmd("Start", "Start H1"), "H1", PREPARING);
        command("Flash", "H1", TARGET_AVAILABLE, new Action[] {run("flash", "H1-T1")}, DEFINED, PREPARING, PREPARED, TARGET_AVAILABLE);
        command("Initiate Background Copy", "H1", null, new Action[] {run("terminate", "H1-T1", ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        // ESS, DS6000 and DS8000 volumes only: an svc mapping's background copy is its copy rate option
        state(TARGET_AVAILABLE, "H1").getUserCommand("Initiate Background Copy").checks(UserCommand.CHECK_ESS_VOLUMES);
        command("Discover", "H1", null, new Action[] {run("discover", "H1-T1")}, DEFINED);
        command("Restore", "H1", "Restored", new Action[] {run("flash", "H1-T1", ESSFCFlashCmdOption.REVERSE_RESTORE)}, TARGET_AVAILABLE);
        command("Terminate", "H1", DEFINED, new Action[] {run("terminate", "H1-T1")}, PREPARING, PREPARED, TARGET_AVAILABLE, "Restored");
        followPairs("H1", new String[] {"H1-T1"}, PREPARING, PREPARED, TARGET_AVAILABLE);
        // session-wide, as the GUI's session properties set it: incremental and persistent; a change
        // reaches the drivers of H1-T1 (an svc map's copy rate)
        addOption(new ESSFCOptions());
        addOption(new SVCFCOptions(50));
        setSeqForOptions("H1-T1");
        addOption(new ZOSSysplexOrSystemName(null));
    }
}
