/*
 * Configures a three-site Metro Global Mirror session with a practice copy at site 3. H1-H2 is the
 * synchronous, HyperSwap-capable pair. H1 or H2 reaches site 3 through its own copy pair (H1-H3 or
 * H2-H3) and its own master (H1-I3 or H2-I3). Both masters share the journal pair H3-J3 and the
 * practice pair H3-I3, which is flashed from H3. The constructor declares pairs and seven starts,
 * then groups commands by production role: site switching, suspends, HyperSwap, the shared H3
 * recovery op, drain polling, journal release and practice flashing. After that come the freeze,
 * HyperSwap and ZOS options on H1-H2.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

/**
 * Metro Global Mirror with practice: as Metro Global Mirror, with practice volumes I3 flashed from H3.
 */
public class MGMPracticeOneSiteRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MGMPracticeOneSiteRules() {
        // The roles include I3 and J3 as well as the three sites. J3 appears only in the pairs
        // H3-J3, H1-J3 and H2-J3.
        super("Metro Global Mirror w/ Practice", "MGM", "Multi-Target", FeatureLicense.FEATURE_MGM, "MGMPracticeOneSiteCmdChecker", "H1", "H2", "H3", "I3", "J3");
        setSupportedHW(ESS, DS6000, DS8000);
        // H1-H2 is the only pair marked hyperswapable(). The HyperSwap commands, hyperswapEvents
        // and the H1-H2 options below all name this pair.
        seq("H1-H2", "MM").hyperswapable();
        seq("H1-H3", "GC").job("GM_XD_RELATIONSHIP").related("GM_MASTER_RELATIONSHIP", "H1-I3");
        seq("H2-H3", "GC").job("GM_XD_RELATIONSHIP").related("GM_MASTER_RELATIONSHIP", "H2-I3");
        seq("H3-J3", "FC").job("GM_FC_RELATIONSHIP");
        // Each master links to three pairs: its copy pair, the journal H3-J3, and the practice
        // pair H3-I3 under GM_FC_PRACTICE. The two masters differ only in their copy pair.
        seq("H1-I3", "GM").job("GM_MASTER_RELATIONSHIP").related("GM_XD_RELATIONSHIP", "H1-H3").related("GM_FC_RELATIONSHIP", "H3-J3").related("GM_FC_PRACTICE", "H3-I3");
        seq("H2-I3", "GM").job("GM_MASTER_RELATIONSHIP").related("GM_XD_RELATIONSHIP", "H2-H3").related("GM_FC_RELATIONSHIP", "H3-J3").related("GM_FC_PRACTICE", "H3-I3");
        // H1-J3 and H2-J3 are declared as GM but hidden, and no start, mirror or option in this
        // class names them. In MGMRules the same names are the masters.
        seq("H1-J3", "GM").hidden();
        seq("H2-J3", "GM").hidden();
        // H3-I3 carries job GM_FC_PRACTICE, the name the masters relate it under, with
        // jobNumber(4).
        seq("H3-I3", "FC").job("GM_FC_PRACTICE").jobNumber(4);
        // The cascaded start from H1 runs the synchronous pair H1-H2 plus H2's leg (H2-H3, H2-I3).
        // "Start H1->H3" instead runs H1's own leg with EXTENDED_DISTANCE.
        start("Start H1->H2->H3", "H1", new String[] {"H1-H2", "H2-H3", "H2-I3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H1->H3", "H1", new String[] {"H1-H3", "H1-I3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // The starts from H2 mirror those from H1 with the legs swapped, so the cascaded
        // H2->H1->H3 runs H1-H3 and H1-I3.
        start("Start H2->H1->H3", "H2", new String[] {"H1-H2", "H1-H3", "H1-I3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H2->H3", "H2", new String[] {"H2-H3", "H2-I3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // The start from H3 lists only H1-H3 and H1-H2.
        start("Start H3->H1->H2", "H3", new String[] {"H1-H3", "H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // The mirror call and endOtherSequencesAtStart take the same five pairs. Both leave out
        // H3-J3, H3-I3 and the hidden pairs.
        mirror(new String[] {"H1", "H2", "H3"}, new String[] {"H1-H2", "H1-H3", "H2-H3", "H1-I3", "H2-I3"}, true);
        endOtherSequencesAtStart(new String[] {"H1-H2", "H1-H3", "H2-H3", "H1-I3", "H2-I3"});
        recoverAt("H1", "H2", "H3");
        command("Set Production to Site 1", "H1", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        // The H1-H2 suspend runs freeze before thaw on the same pair. The trailing arguments are
        // PREPARING and PREPARED, and the target state is SUSPENDED.
        command("SuspendH1H2", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        // suspendLeg is given H2's copy and master pairs together with the name of the cascaded
        // start that runs them.
        suspendLeg("H1", "H2-H3", "H2-I3", "Start H1->H2->H3");
        command("HyperSwap", "H1", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        recoverAt("H2", "H1");
        command("Set Production to Site 2", "H2", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH2H1", "H2", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        suspendLeg("H2", "H1-H3", "H1-I3", "Start H2->H1->H3");
        command("HyperSwap", "H2", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        // with H1 or H2 in production, the leg that reaches H3 fails over to H3 with its Global Mirror, also where RecoverH1 or
        // RecoverH2 failed it over the other way; the failover passes by the Defined pairs of the other leg
        op("RecoverH3 H1 H2", TARGET_AVAILABLE, null, direction("H1-H3", true), run("failover", "H1-H3", ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS), direction("H2-H3", true),
                run("failover", "H2-H3", ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS), run("recover", "H1-I3"), run("recover", "H2-I3"), production("H3"), update());
        // The user command "RecoverH3" refers to the op above by its full name, "RecoverH3 H1 H2",
        // so the two strings must match. The same op is offered under H1 and under H2, and its
        // actions fail over both legs whichever role runs it.
        offer(cmd("RecoverH3", "RecoverH3 H1 H2"), "H1", SUSPENDED, TARGET_AVAILABLE);
        offer(cmd("RecoverH3", "RecoverH3 H1 H2"), "H2", SUSPENDED, TARGET_AVAILABLE);
        command("Set Production to Site 3", "H3", TARGET_AVAILABLE, new Action[] {production("H3"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        // From H3, each leg to site 3 is suspended on its own, by freezing and then thawing H1-H3
        // or H2-H3.
        command("SuspendH3H1", "H3", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        command("SuspendH3H2", "H3", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        // The lookup finds the command by the name "HyperSwap" in PREPARED, so it must come after
        // the HyperSwap commands above and use the same name.
        state(PREPARED, "H1").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H2").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        // Under H1, drain polling watches H2's leg (H2-H3, H2-I3), the leg that "Start H1->H2->H3"
        // runs. The block up to the next addFirstPassPoll repeats this with H1's leg for role H2.
        addFirstPassPoll("H2-H3", "H2-I3", "H1");
        command("Suspend When Drained", "H1", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H2-H3")}, PREPARED);
        // The event name is the polled pair plus "_OOS_DRAIN_COMPLETE": "H2-H3" gives
        // "H2-H3_OOS_DRAIN_COMPLETE".
        state(SUSPENDING, "H1").add(new Event("H2-H3_OOS_DRAIN_COMPLETE", "Suspend"));
        // The RPO thresholds are set to 0 for H2-I3, the master of the leg polled above.
        addOption(new RPOWarningLevelThresholdOption("H2-I3", 0));
        addOption(new RPOSevereLevelThresholdOption("H2-I3", 0));
        // Both production roles free space in the one shared journal, H3-J3.
        command("Free Journal Space", "H1", null, new Action[] {run("terminate", "H3-J3", ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)}, SUSPENDED, TARGET_AVAILABLE);
        addFirstPassPoll("H1-H3", "H1-I3", "H2");
        command("Suspend When Drained", "H2", SUSPENDING, new Action[] {new ThreadAction(OOS_DRAINED_POLLER, "H1-H3")}, PREPARED);
        state(SUSPENDING, "H2").add(new Event("H1-H3_OOS_DRAIN_COMPLETE", "Suspend"));
        addOption(new RPOWarningLevelThresholdOption("H1-I3", 0));
        addOption(new RPOSevereLevelThresholdOption("H1-I3", 0));
        command("Free Journal Space", "H2", null, new Action[] {run("terminate", "H3-J3", ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)}, SUSPENDED, TARGET_AVAILABLE);
        // Flash runs on the practice pair H3-I3 from PREPARED. For H3, SUSPENDED is also listed.
        command("Flash", "H1", PREPARING, new Action[] {run("flash", "H3-I3")}, PREPARED);
        // flashAndRestart is passed the practice pair, the copy pair of the leg H1 cascades
        // through (H2-H3), SUSPENDED and the name "SuspendedH2H3". For H2 the leg is H1-H3.
        flashAndRestart("H1", "H3-I3", "H2-H3", SUSPENDED, "SuspendedH2H3");
        command("Flash", "H2", PREPARING, new Action[] {run("flash", "H3-I3")}, PREPARED);
        flashAndRestart("H2", "H3-I3", "H1-H3", SUSPENDED, "SuspendedH1H3");
        command("Flash", "H3", PREPARING, new Action[] {run("flash", "H3-I3")}, PREPARED, SUSPENDED);
        // Each of the three production roles gets the PREVENT_FLASH_OFF action on H3-I3, with a
        // null target state, listed for TARGET_AVAILABLE and SUSPENDED.
        command("Allow Practice Flash", "H1", null, new Action[] {new SequenceAction("H3-I3", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE, SUSPENDED);
        command("Allow Practice Flash", "H2", null, new Action[] {new SequenceAction("H3-I3", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE, SUSPENDED);
        command("Allow Practice Flash", "H3", null, new Action[] {new SequenceAction("H3-I3", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE, SUSPENDED);
        command("TerminateH3I3", "H1", null, new Action[] {run("terminate", "H3-I3")}, TARGET_AVAILABLE, SUSPENDED);
        command("TerminateH3I3", "H2", null, new Action[] {run("terminate", "H3-I3")}, TARGET_AVAILABLE, SUSPENDED);
        command("TerminateH3I3", "H3", null, new Action[] {run("terminate", "H3-I3")}, TARGET_AVAILABLE, SUSPENDED);
        // Background copy is started by a terminate of H3-I3 with INITIATE_BACKGROUND_COPY. It
        // lists only TARGET_AVAILABLE, while TerminateH3I3 also lists SUSPENDED.
        command("Initiate Background Copy", "H1", null, new Action[] {run("terminate", "H3-I3", ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        command("Initiate Background Copy", "H2", null, new Action[] {run("terminate", "H3-I3", ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        command("Initiate Background Copy", "H3", null, new Action[] {run("terminate", "H3-I3", ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        addOption(new ESSFCOptions("H3-I3", new CmdFlagOption[] {ESSFCFlashCmdOption.INCREMENTAL, ESSFCFlashCmdOption.PERSISTENT}));
        addOption(new PreventReflashAfterFlashOrRecover(false));
        // All H1-H2 options are given false, except MMHyperswapOptions, which takes only the pair.
        addOption(new FreezePolicyOption("H1-H2", false));
        addOption(new MMHyperswapOptions("H1-H2"));
        addOption(new HyperswapOptions("H1-H2", false));
        addOption(new ZOSHardenedFreezeOption("H1-H2", false));
        addOption(new ResetSecondaryReserveOption("H1-H2", false));
        addOption(new MMFailIfTgtOnlineOption("H1-H2", false));
        // HyperswapOptions and ZOSHardenedFreezeOption are also added without a pair, both false,
        // alongside their H1-H2 forms.
        addOption(new HyperswapOptions(false));
        addOption(new ZOSHardenedFreezeOption(false));
        addOption(new ZOSSysplexOrSystemName(null));
        addOption(new HyperSwapPriorityOption(3));
        addOption(new ZOSHardwareReservesOption(false));
        // The option is named through ZOSHardwareReservesOption.NAME, which matches the option
        // added on the line above.
        addPropertyEnabledOption(ZOSHardwareReservesOption.NAME);
        setAllowFreeze(true);
        hyperswapEvents("H1-H2");
        // Recover under H1 runs recover on H1-H2 and sets production to H2; the H2 version sets
        // H1. Both list SUSPENDED and have TARGET_AVAILABLE as their target state.
        command("Recover", "H1", TARGET_AVAILABLE, runAll("recover", new String[] {"H1-H2"}, production("H2"), update()), SUSPENDED);
        command("Recover", "H2", TARGET_AVAILABLE, runAll("recover", new String[] {"H1-H2"}, production("H1"), update()), SUSPENDED);
    }
}
