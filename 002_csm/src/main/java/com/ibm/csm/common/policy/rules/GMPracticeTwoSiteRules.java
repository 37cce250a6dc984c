/*
 * Builds a Global Mirror session on ESS, DS6000 and DS8000 hardware that can run in either
 * direction, with a journal and practice volumes at each site. H1-H2 is the shared Global Copy,
 * marked multiGM and related to two masters: H1-J2, journaling into H2-J2 with practice pair
 * H2-I2, and H2-J1, journaling into H1-J1. H1 drives the H1-J2 leg and H2 drives the H2-J1 leg for
 * Start, drain, ResumeGM, Free Journal Space and Flash. Each leg has its own set of RPO,
 * drain-time and coordination options.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

/**
 * Global Mirror Either Direction with practice at both sites: journals and practice volumes at site 1
 * and site 2.
 */
public class GMPracticeTwoSiteRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMPracticeTwoSiteRules() {
        super("Global Mirror Either Direction w/ Two Site Practice", "GM", "Global Mirror", FeatureLicense.FEATURE_ADVANCED, "GMPracticeTwoSiteCmdChecker", "H1", "I1", "J1", "H2", "I2", "J2");
        setSupportedHW(ESS, DS6000, DS8000);
        // Among these rule sets, multiGM is called only here, on the one Global Copy that both
        // masters share.
        seq("H1-H2", "GC").job("GM_XD_RELATIONSHIP").related("GM_MASTER_RELATIONSHIP", "H1-J2").related("GM_MASTER_REVERSE_RELATIONSHIP", "H2-J1").multiGM();
        seq("H2-J2", "FC").job("GM_FC_RELATIONSHIP");
        // Both journal FlashCopy pairs use the job name GM_FC_RELATIONSHIP, and each master tells
        // them apart through its own related call: H1-J2 points to H2-J2 and H2-J1 points to
        // H1-J1.
        seq("H1-J1", "FC").job("GM_FC_RELATIONSHIP");
        seq("H1-J2", "GM").job("GM_MASTER_RELATIONSHIP").related("GM_XD_RELATIONSHIP", "H1-H2").related("GM_FC_RELATIONSHIP", "H2-J2").related("GM_FC_PRACTICE", "H2-I2");
        seq("H2-J1", "GM").job("GM_MASTER_REVERSE_RELATIONSHIP").related("GM_XD_RELATIONSHIP", "H1-H2").related("GM_FC_RELATIONSHIP", "H1-J1");
        seq("H2-I2", "FC").job("GM_FC_PRACTICE");
        // H1-I1 gets no job name and no master refers to it, whereas H2-I2 is GM_FC_PRACTICE under
        // H1-J2.
        seq("H1-I1", "FC");
        start("Start H1->H2", "H1", new String[] {"H1-H2", "H1-J2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start H2->H1", "H2", new String[] {"H1-H2", "H2-J1"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // each role in production follows the role pairs its own Start runs (its Global Mirror leg);
        // Suspend, Stop, Release I/O and Terminate run on all three
        mirror(new String[] {"H1"}, new String[] {"H1-H2", "H1-J2"}, true);
        mirror(new String[] {"H2"}, new String[] {"H1-H2", "H2-J1"}, true);
        mirror(new String[0], new String[] {"H1-H2", "H1-J2", "H2-J1"}, true);
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Set Production to Site 1", "H2", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, TARGET_AVAILABLE, DEFINED);
        command("Set Production to Site 2", "H1", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, TARGET_AVAILABLE, DEFINED);
        addFirstPassPoll("H1-H2", "H1-J2", "H1");
        command("Suspend When Drained", "H1", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H2")}, PREPARED);
        state(SUSPENDING, "H1").add(new Event("H1-H2_OOS_DRAIN_COMPLETE", "Suspend"));
        command("Stop When Drained", "H1", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H2")}, PREPARED);
        command("ResumeGM", "H1", PREPARING, new Action[] {run("start", "H1-J2")}, SUSPENDED);
        command("Free Journal Space", "H1", null, new Action[] {run("terminate", "H2-J2", ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)}, SUSPENDED, TARGET_AVAILABLE);
        // The H2 block mirrors the H1 block with the reverse master H2-J1 in place of H1-J2 and
        // the journal H1-J1 in place of H2-J2, while the drain poller still watches H1-H2, which
        // both directions share.
        addFirstPassPoll("H1-H2", "H2-J1", "H2");
        command("Suspend When Drained", "H2", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H2")}, PREPARED);
        state(SUSPENDING, "H2").add(new Event("H1-H2_OOS_DRAIN_COMPLETE", "Suspend"));
        command("Stop When Drained", "H2", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H2")}, PREPARED);
        command("ResumeGM", "H2", PREPARING, new Action[] {run("start", "H2-J1")}, SUSPENDED);
        // Free Journal Space from H2 terminates the site 1 journal H1-J1 with
        // TERM_LEAVE_TGT_AVAIL, the counterpart of H1 terminating H2-J2.
        command("Free Journal Space", "H2", null, new Action[] {run("terminate", "H1-J1", ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)}, SUSPENDED, TARGET_AVAILABLE);
        // RPOOption is added twice: once under its bare name, the form the H1-J2 leg uses, and
        // once naming H2-J1.
        addOption(new RPOOption(0));
        addOption(new RPOOption(0, "H2-J1"));
        addOption(new RPOWarningLevelThresholdOption("H2-J1", 0));
        addOption(new RPOSevereLevelThresholdOption("H2-J1", 0));
        // H2-J1 gets a drain time of 30 and a coordination interval of 50, the same values the
        // bare options get later for H1-J2.
        addOption(new MaxCGDrainTimeOption("H2-J1", 30));
        addOption(new XDCCoordinationIntervalOption("H2-J1", 50));
        setSeqForOptions("H1-J2");
        addOption(new RPOWarningLevelThresholdOption(0));
        addOption(new RPOSevereLevelThresholdOption(0));
        // the Global Copy is suspended and its target failed over (as Recover does) before that target is flashed
        command("Flash", "H1", TARGET_AVAILABLE, new Action[] {run("freeze", "H1-J2"), run("freeze", "H1-H2"), run("thaw", "H1-H2"),
                run("recover", "H1-H2"), run("recover", "H1-J2"), run("flash", "H2-I2")}, PREPARED, SUSPENDED);
        // Flash from H2 is the H1 Flash mirrored: it freezes H2-J1 and H1-H2, thaws and recovers
        // H1-H2, recovers H2-J1, and then flashes the site 1 practice pair H1-I1.
        command("Flash", "H2", TARGET_AVAILABLE, new Action[] {run("freeze", "H2-J1"), run("freeze", "H1-H2"), run("thaw", "H1-H2"),
                run("recover", "H1-H2"), run("recover", "H2-J1"), run("flash", "H1-I1")}, PREPARED, SUSPENDED);
        command("Allow Practice Flash", "H1", null, new Action[] {new SequenceAction("H2-I2", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE);
        command("Allow Practice Flash", "H2", null, new Action[] {new SequenceAction("H1-I1", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE);
        // TerminateH2I2 and Initiate Background Copy are offered from H1 only; the site 1
        // counterpart, TerminateH1I1, is registered last for H2, and site 1 has no background-copy
        // command.
        command("TerminateH2I2", "H1", null, new Action[] {run("terminate", "H2-I2")}, TARGET_AVAILABLE, SUSPENDED);
        command("Initiate Background Copy", "H1", null, new Action[] {run("terminate", "H2-I2", ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        // Both practice pairs get incremental and persistent flash flags, each option bound to its
        // own pair.
        addOption(new ESSFCOptions("H1-I1", new CmdFlagOption[] {ESSFCFlashCmdOption.INCREMENTAL, ESSFCFlashCmdOption.PERSISTENT}));
        addOption(new ESSFCOptions("H2-I2", new CmdFlagOption[] {ESSFCFlashCmdOption.INCREMENTAL, ESSFCFlashCmdOption.PERSISTENT}));
        addOption(new PreventReflashAfterFlashOrRecover(false));
        addOption(new MaxCGDrainTimeOption(30));
        addOption(new XDCCoordinationIntervalOption(50));
        addOption(new ZOSSysplexOrSystemName(null));
        command("TerminateH1I1", "H2", null, new Action[] {run("terminate", "H1-I1")}, TARGET_AVAILABLE, SUSPENDED);
    }
}
