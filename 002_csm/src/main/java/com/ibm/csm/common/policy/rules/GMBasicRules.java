/*
 * Builds the rule set of a one-way Global Mirror session on ESS, DS6000 and DS8000 hardware, all
 * registered in the constructor through BaseRules helpers. Three role pairs are wired together by
 * job names: H1-H2 as Global Copy, H2-J2 as FlashCopy, and H1-J2 as the Global Mirror master that
 * refers back to both. Commands are offered only from H1, and the drain commands hand H1-H2 to a
 * poller thread whose completion event is mapped to Suspend.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

/**
 * Global Mirror Single Direction: H1 mirrored asynchronously to H2, with consistent copies kept on the
 * journal J2.
 */
public class GMBasicRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMBasicRules() {
        super("Global Mirror Single Direction", "GM", "Global Mirror", FeatureLicense.FEATURE_BASIC, "GMCmdChecker", "H1", "H2", "J2");
        setSupportedHW(ESS, DS6000, DS8000);
        seq("H1-H2", "GC").job("GM_XD_RELATIONSHIP").related("GM_MASTER_RELATIONSHIP", "H1-J2");
        seq("H2-J2", "FC").job("GM_FC_RELATIONSHIP");
        // Each related call links a job name to the role pair that carries it, so H1-H2 and H1-J2
        // point at each other and H1-J2 also reaches the journal pair H2-J2.
        seq("H1-J2", "GM").job("GM_MASTER_RELATIONSHIP").related("GM_XD_RELATIONSHIP", "H1-H2").related("GM_FC_RELATIONSHIP", "H2-J2");
        start("Start", "H1", new String[] {"H1-H2", "H1-J2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        mirror(new String[] {"H1"}, new String[] {"H1-H2", "H1-J2"}, false);
        command("Recover", "H1", TARGET_AVAILABLE, runAll("recover", new String[] {"H1-H2", "H1-J2"}), SUSPENDED);
        addFirstPassPoll("H1-H2", "H1-J2", "H1");
        // Both drain commands start the same OOS_DRAINED_POLLER thread on H1-H2 from Prepared;
        // only the event added to the Suspending state on the next line turns drain completion
        // into Suspend.
        command("Suspend When Drained", "H1", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H2")}, PREPARED);
        state(SUSPENDING, "H1").add(new Event("H1-H2_OOS_DRAIN_COMPLETE", "Suspend"));
        command("Stop When Drained", "H1", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H2")}, PREPARED);
        command("ResumeGM", "H1", PREPARING, new Action[] {run("start", "H1-J2")}, SUSPENDED);
        // Free Journal Space terminates only the H2-J2 FlashCopy, with TERM_LEAVE_TGT_AVAIL, and
        // passes null where other commands name a target state.
        command("Free Journal Space", "H1", null, new Action[] {run("terminate", "H2-J2", ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)}, SUSPENDED, TARGET_AVAILABLE);
        addOption(new RPOOption(0));
        setSeqForOptions("H1-J2");
        addOption(new RPOWarningLevelThresholdOption(0));
        addOption(new RPOSevereLevelThresholdOption(0));
        addOption(new MaxCGDrainTimeOption(30));
        addOption(new XDCCoordinationIntervalOption(50));
        addOption(new ZOSSysplexOrSystemName(null));
    }
}
