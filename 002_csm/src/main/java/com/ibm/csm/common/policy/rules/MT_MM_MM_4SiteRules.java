/*
 * Defines a four-host session in which all five host pairs are Metro Mirror and hyperswapable. It
 * is built in the constructor through inherited builder calls, in the same order as the three-host
 * variant: sequences, start commands, mirror settings, one block per host, HyperSwap checks,
 * per-pair and session options, and proposed inactive sequences. Not every host pairs with every
 * other: H2 pairs only with H1 and H3, H4 pairs only with H3 and H1, and there is no H2-H4 pair.
 * The Suspend commands in each host's block cover exactly the pairs that include that host.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Metro Mirror - Metro Mirror on four sites: the volumes in production mirrored synchronously to the
 * other sites, with site 4 cascaded from site 3.
 */
public class MT_MM_MM_4SiteRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MT_MM_MM_4SiteRules() {
        // Four host roles are passed, with the same short type and checker name as the three-host
        // Metro Mirror - Metro Mirror session.
        super("Metro Mirror - Metro Mirror 4 Site", "MT", "Multi-Target", FeatureLicense.FEATURE_MGM, "MT_MMCmdChecker", "H1", "H2", "H3", "H4");
        setSupportedHW(ESS, DS6000, DS8000);
        seq("H1-H2", "MM").hyperswapable();
        seq("H1-H3", "MM").hyperswapable();
        seq("H2-H3", "MM").hyperswapable();
        seq("H3-H4", "MM").hyperswapable();
        // H1-H4 is the only pair here that is given a job number.
        seq("H1-H4", "MM").hyperswapable().jobNumber(15);
        // Each host has a Start and a StartGC over the same pair list, differing only in the
        // continuous option. H1 starts H1-H2 and H1-H3, H2 starts H1-H2 and H2-H3, H3 starts H3-H4
        // and H1-H3, and H4 starts H3-H4 and H1-H4.
        start("Start", "H1", new String[] {"H1-H2", "H1-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H1", new String[] {"H1-H2", "H1-H3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start", "H2", new String[] {"H1-H2", "H2-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H2", new String[] {"H1-H2", "H2-H3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start", "H3", new String[] {"H3-H4", "H1-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H3", new String[] {"H3-H4", "H1-H3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start", "H4", new String[] {"H3-H4", "H1-H4"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H4", new String[] {"H3-H4", "H1-H4"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // All five pairs go to both mirror and endOtherSequencesAtStart.
        mirror(new String[] {"H1", "H2", "H3", "H4"}, new String[] {"H1-H2", "H1-H3", "H2-H3", "H3-H4", "H1-H4"}, false);
        endOtherSequencesAtStart(new String[] {"H1-H2", "H1-H3", "H2-H3", "H3-H4", "H1-H4"});
        // The recoverAt lists differ per host: H1 and H3 list the three other hosts, H2 lists only
        // H1, and H4 lists only H3.
        recoverAt("H1", "H2", "H3", "H4");
        command("Set Production to Site 1", "H1", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        // H1 has three Suspend commands, one for each pair that includes it, H1-H4 among them.
        command("SuspendH1H2", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        command("SuspendH1H3", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        command("SuspendH1H4", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H4"), run("thaw", "H1-H4")}, PREPARING, PREPARED);
        command("HyperSwap", "H1", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        recoverAt("H2", "H1");
        command("Set Production to Site 2", "H2", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        // H2 is in two pairs, so it has two Suspend commands.
        command("SuspendH2H1", "H2", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        command("SuspendH2H3", "H2", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        command("HyperSwap", "H2", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        recoverAt("H3", "H1", "H2", "H4");
        command("Set Production to Site 3", "H3", TARGET_AVAILABLE, new Action[] {production("H3"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH3H1", "H3", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        command("SuspendH3H2", "H3", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        // H3 is in three pairs and can suspend toward H1, H2 and H4.
        command("SuspendH3H4", "H3", SUSPENDED, new Action[] {run("freeze", "H3-H4"), run("thaw", "H3-H4")}, PREPARING, PREPARED);
        command("HyperSwap", "H3", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        recoverAt("H4", "H3");
        command("Set Production to Site 4", "H4", TARGET_AVAILABLE, new Action[] {production("H4"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 4", "H4", null, new Action[] {new SessionStartRoleChangeAction("H4")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 4", "H4", null, new Action[] {new SessionStartRoleChangeAction("H4")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 4", "H4", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H4", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        // H4 suspends H3-H4 and H1-H4, the two pairs that include it.
        command("SuspendH4H3", "H4", SUSPENDED, new Action[] {run("freeze", "H3-H4"), run("thaw", "H3-H4")}, PREPARING, PREPARED);
        command("SuspendH4H1", "H4", SUSPENDED, new Action[] {run("freeze", "H1-H4"), run("thaw", "H1-H4")}, PREPARING, PREPARED);
        command("HyperSwap", "H4", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        // These look up each host's HyperSwap command in its Prepared state, so they follow all
        // four blocks; each of the four hosts defines one.
        state(PREPARED, "H1").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H2").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H3").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H4").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        // Each of the five pairs gets the same six options in the same order, with false wherever
        // a flag is passed.
        addOption(new FreezePolicyOption("H1-H2", false));
        addOption(new MMHyperswapOptions("H1-H2"));
        addOption(new HyperswapOptions("H1-H2", false));
        addOption(new ZOSHardenedFreezeOption("H1-H2", false));
        addOption(new ResetSecondaryReserveOption("H1-H2", false));
        addOption(new MMFailIfTgtOnlineOption("H1-H2", false));
        addOption(new FreezePolicyOption("H1-H3", false));
        addOption(new MMHyperswapOptions("H1-H3"));
        addOption(new HyperswapOptions("H1-H3", false));
        addOption(new ZOSHardenedFreezeOption("H1-H3", false));
        addOption(new ResetSecondaryReserveOption("H1-H3", false));
        addOption(new MMFailIfTgtOnlineOption("H1-H3", false));
        addOption(new FreezePolicyOption("H2-H3", false));
        addOption(new MMHyperswapOptions("H2-H3"));
        addOption(new HyperswapOptions("H2-H3", false));
        addOption(new ZOSHardenedFreezeOption("H2-H3", false));
        addOption(new ResetSecondaryReserveOption("H2-H3", false));
        addOption(new MMFailIfTgtOnlineOption("H2-H3", false));
        addOption(new FreezePolicyOption("H3-H4", false));
        addOption(new MMHyperswapOptions("H3-H4"));
        addOption(new HyperswapOptions("H3-H4", false));
        addOption(new ZOSHardenedFreezeOption("H3-H4", false));
        addOption(new ResetSecondaryReserveOption("H3-H4", false));
        addOption(new MMFailIfTgtOnlineOption("H3-H4", false));
        addOption(new FreezePolicyOption("H1-H4", false));
        addOption(new MMHyperswapOptions("H1-H4"));
        addOption(new HyperswapOptions("H1-H4", false));
        addOption(new ZOSHardenedFreezeOption("H1-H4", false));
        addOption(new ResetSecondaryReserveOption("H1-H4", false));
        addOption(new MMFailIfTgtOnlineOption("H1-H4", false));
        // The three-host session passes null for this option, whereas here it is added twice, once
        // for H1-H2 and once for H3-H4.
        addOption(new ZOSSysplexOrSystemName("H1-H2"));
        addOption(new ZOSSysplexOrSystemName("H3-H4"));
        // HyperSwap priority is given the value 4 here, against 3 in the three-host sessions.
        addOption(new HyperSwapPriorityOption(4));
        addOption(new ZOSHardwareReservesOption(false));
        addPropertyEnabledOption(ZOSHardwareReservesOption.NAME);
        setAllowFreeze(true);
        // H1 gets H2-H3 and H2 gets H1-H3, as in the three-host session. H3 gets H1-H4 and H4 gets
        // H1-H3, and each of these is a pair that does not include the host it is proposed for.
        setProposedInactiveSequence("H1", "H2-H3");
        setProposedInactiveSequence("H2", "H1-H3");
        setProposedInactiveSequence("H3", "H1-H4");
        setProposedInactiveSequence("H4", "H1-H3");
    }
}
