/*
 * Defines a three-host Metro Mirror plus Global Mirror session for XIV storage, built entirely in
 * the constructor through inherited builder calls. Those calls set up sequences and their
 * relations, start commands, explicit recover and site commands for each host, HyperSwap checks
 * and options. Once every state exists, the constructor walks all of them and drops the proposed
 * inactive sequence of each state's production role from the sequences taking part. That pass
 * therefore has to stay last, after setProposedInactiveSequence and after every call that creates
 * states.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

import java.util.Hashtable;

/**
 * Metro Mirror - Global Mirror on XIV systems.
 */
public class MT_MM_GM_XIVRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MT_MM_GM_XIVRules() {
        // Only the three host roles are passed, and none of the sequences below use a journal.
        super("Metro Mirror - Global Mirror (XIV)", "MT-MM-GM", "Multi-Target", FeatureLicense.FEATURE_MGM, "MT_MM_GM_CmdChecker", "H1", "H2", "H3");
        setSupportedHW(XIV);
        // The relations form a triangle. The Metro Mirror pair names both Global Mirror pairs, and
        // each Global Mirror pair names the Metro Mirror pair plus the other Global Mirror pair as
        // its GM_MASTER_IR_RELATIONSHIP.
        seq("H1-H2", "MM").hyperswapable().related("GM_MASTER_RELATIONSHIP", "H1-H3").related("GM_MASTER_REVERSE_RELATIONSHIP", "H2-H3");
        seq("H1-H3", "GM").jobNumber(2).related("MM_RELATIONSHIP", "H1-H2").related("GM_MASTER_IR_RELATIONSHIP", "H2-H3");
        seq("H2-H3", "GM").jobNumber(5).related("MM_RELATIONSHIP", "H1-H2").related("GM_MASTER_IR_RELATIONSHIP", "H1-H3");
        // Starts from H1 and H2 cover the Metro Mirror pair and the Global Mirror from that host.
        // Each start from H3 runs a single Global Mirror, asynchronously.
        start("Start H1->H2 H1->H3", "H1", new String[] {"H1-H2", "H1-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H2->H1 H2->H3", "H2", new String[] {"H1-H2", "H2-H3"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGM H3->H1", "H3", new String[] {"H1-H3"}, ContinuousCmdOption.ASYNCHRONOUS);
        start("StartGM H3->H2", "H3", new String[] {"H2-H3"}, ContinuousCmdOption.ASYNCHRONOUS);
        // The final argument here is true, whereas the other sessions in this package pass false.
        mirror(new String[] {"H1", "H2", "H3"}, new String[] {"H1-H2", "H1-H3", "H2-H3"}, true);
        // Recovery is spelled out per host instead of going through recoverAt. runAll applies
        // recover to the sequences that sequencesOf returns for this host out of the three pairs,
        // and production and update follow in the same action list.
        command("RecoverH1", "H1", TARGET_AVAILABLE, runAll("recover", sequencesOf("H1", new String[] {"H1-H2", "H1-H3", "H2-H3"}), production("H1"), update()), SUSPENDED, TARGET_AVAILABLE);
        command("Set Production to Site 1", "H1", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH1H2", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        command("SuspendH1H3", "H1", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        command("HyperSwap", "H1", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        command("RecoverH2", "H2", TARGET_AVAILABLE, runAll("recover", sequencesOf("H2", new String[] {"H1-H2", "H1-H3", "H2-H3"}), production("H2"), update()), SUSPENDED, TARGET_AVAILABLE);
        command("Set Production to Site 2", "H2", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH2H1", "H2", SUSPENDED, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2")}, PREPARING, PREPARED);
        command("SuspendH2H3", "H2", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        command("HyperSwap", "H2", PREPARED, new Action[] {new HyperswapAction("hyperswap", null)}, PREPARED);
        command("RecoverH3", "H3", TARGET_AVAILABLE, runAll("recover", sequencesOf("H3", new String[] {"H1-H2", "H1-H3", "H2-H3"}), production("H3"), update()), SUSPENDED, TARGET_AVAILABLE);
        command("Set Production to Site 3", "H3", TARGET_AVAILABLE, new Action[] {production("H3"), update()}, DEFINED, TARGET_AVAILABLE);
        command("Confirm Production at Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction("H3")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 3", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Original Direction", "H3", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE, SUSPENDED);
        command("SuspendH3H1", "H3", SUSPENDED, new Action[] {run("freeze", "H1-H3"), run("thaw", "H1-H3")}, PREPARING, PREPARED);
        command("SuspendH3H2", "H3", SUSPENDED, new Action[] {run("freeze", "H2-H3"), run("thaw", "H2-H3")}, PREPARING, PREPARED);
        // Both Prepared HyperSwap checks use the H1H2 XIV check, matching H1-H2 being the only
        // hyperswapable sequence. The lookups need the HyperSwap commands defined above.
        state(PREPARED, "H1").getUserCommand("HyperSwap").checks(UserCommand.CHECK_XIV_HS_CMD_AVAILABLE_H1H2);
        state(PREPARED, "H2").getUserCommand("HyperSwap").checks(UserCommand.CHECK_XIV_HS_CMD_AVAILABLE_H1H2);
        addOption(new XIVHyperSwapOptions(false));
        // RPO and schedule options are set per Global Mirror pair, and each RPO starts at 30.
        addOption(new RPOXIVOption(30, "H1-H3"));
        addOption(new RPOXIVOption(30, "H2-H3"));
        addOption(new ScheduleOption("H1-H3"));
        addOption(new ScheduleOption("H2-H3"));
        // Only H1 and H2 get a proposed inactive sequence, namely the Global Mirror pair that
        // starts from the other host; H3 gets none.
        setProposedInactiveSequence("H1", "H2-H3");
        setProposedInactiveSequence("H2", "H1-H3");
        // once started, the role's inactive sequence holds the multisite standby mirror, its pairs
        // Suspended: it takes no part in the role's states
        for (Hashtable<String, State> byRole : getStates().values()) {
            // For example, a Prepared state whose production role is H1 loses H2-H3 from its
            // participating sequences, while a DEFINED state keeps what it lists.
            for (State state : byRole.values()) {
                if (!DEFINED.equals(state.getName())) {
                    state.getParticipatingSeqs().remove(getProposedInactiveSequence(state.getProductionRole()));
                }
            }
        }
    }
}
