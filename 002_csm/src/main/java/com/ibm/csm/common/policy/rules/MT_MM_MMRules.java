/*
 * Defines a three-host session in which all three host pairs are Metro Mirror and hyperswapable,
 * and each host can start as production, with the two pairs that include it as its copies. The
 * constructor alone builds it, calling inherited builder methods in this order: sequences, then
 * two start commands per host, then the mirror and end-at-start settings. After those come a block
 * of recovery and site commands per host and the HyperSwap checks that look those commands up by
 * name. The per-pair and session options follow, and last the inactive sequence proposed for each
 * host.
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
 * Metro Mirror - Metro Mirror: the volumes in production mirrored synchronously to both other sites.
 */
public class MT_MM_MMRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MT_MM_MMRules() {
        // The short type MT and the MT_MMCmdChecker name differ from the Metro Mirror - Global
        // Mirror sessions, which pass MT-MM-GM and MT_MM_GM_CmdChecker.
        super("Metro Mirror - Metro Mirror", "MT", "Multi-Target", FeatureLicense.FEATURE_MGM, "MT_MMCmdChecker", "H1", "H2", "H3");
        setSupportedHW(ESS, DS6000, DS8000);
        seq("H1-H2", "MM").hyperswapable();
        seq("H1-H3", "MM").hyperswapable();
        seq("H2-H3", "MM").hyperswapable();
        // Each host has a Start and a StartGC over the same two pairs, the ones that include that
        // host, and only the continuous option differs between them: synchronous versus extended
        // distance. For H3, for example, the pairs are H1-H3 and H2-H3.
        start("Start", "H1", new String[] {"H1-H2", "H1-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H1", new String[] {"H1-H2", "H1-H3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start", "H2", new String[] {"H1-H2", "H2-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H2", new String[] {"H1-H2", "H2-H3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start", "H3", new String[] {"H1-H3", "H2-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H3", new String[] {"H1-H3", "H2-H3"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // All three pairs are passed to both mirror and endOtherSequencesAtStart.
        mirror(new String[] {"H1", "H2", "H3"}, new String[] {"H1-H2", "H1-H3", "H2-H3"}, false);
        endOtherSequencesAtStart(new String[] {"H1-H2", "H1-H3", "H2-H3"});
        // The per-host blocks differ only in the host. recoverAt lists the host followed by the
        // other two, and the two Suspend commands name the pairs that include the host.
        recoverAt("H1", "H2", "H3");
        command("Set Production to Site 1", "H1", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        // A Suspend freezes one pair and then thaws it, in the order of the action array.
        command("SuspendH1H2", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        command("SuspendH1H3", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        // Every host gets a HyperSwap command here, which matches all three pairs being
        // hyperswapable.
        command("HyperSwap", "H1", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        recoverAt("H2", "H1", "H3");
        command("Set Production to Site 2", "H2", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH2H1", "H2", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        command("SuspendH2H3", "H2", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        command("HyperSwap", "H2", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        recoverAt("H3", "H1", "H2");
        command("Set Production to Site 3", "H3", TARGET_AVAILABLE, new Action[] {production("H3"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH3H1", "H3", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        command("SuspendH3H2", "H3", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        command("HyperSwap", "H3", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        // These look up each host's HyperSwap command in its Prepared state by name, so they must
        // follow all three command blocks.
        state(PREPARED, "H1").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H2").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H3").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        // Every pair gets the same six options in the same order, from freeze policy through
        // fail-if-target-online, with false wherever a flag is passed.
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
        // The session-wide options that follow take no pair name: the sysplex or system name is
        // given as null, and the HyperSwap priority is given the value 3.
        addOption(new HyperswapOptions(false));
        addOption(new ZOSHardenedFreezeOption(false));
        addOption(new ZOSSysplexOrSystemName(null));
        addOption(new HyperSwapPriorityOption(3));
        addOption(new ZOSHardwareReservesOption(false));
        addPropertyEnabledOption(ZOSHardwareReservesOption.NAME);
        setAllowFreeze(true);
        // Each host's proposed inactive sequence is the one pair that does not include it.
        setProposedInactiveSequence("H1", "H2-H3");
        setProposedInactiveSequence("H2", "H1-H3");
        setProposedInactiveSequence("H3", "H1-H2");
    }
}
