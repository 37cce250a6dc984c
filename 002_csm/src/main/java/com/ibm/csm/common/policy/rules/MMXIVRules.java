/*
 * Builds the XIV-only Metro Mirror failover/failback rule set over H1 and H2. It has the same
 * starts, mirror roles and role-change commands as MMRules. However, it has only one HyperSwap
 * command, for H1, which is checked with the XIV H1-to-H2 availability check, and its options are
 * limited to XIV HyperSwap and freeze policy.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Metro Mirror Failover/Failback on XIV systems.
 */
public class MMXIVRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MMXIVRules() {
        super("Metro Mirror Failover/Failback (XIV)", "MM", "Metro Mirror", FeatureLicense.FEATURE_ADVANCED, "MMCmdChecker", "H1", "H2");
        setSupportedHW(XIV);
        // No hyperswapable flag is set here, even though a HyperSwap command below acts on H1-H2.
        seq("H1-H2", "MM");
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        // Both options default to false.
        addOption(new XIVHyperSwapOptions(false));
        addOption(new FreezePolicyOption(false));
        // Only the H1 direction has a HyperSwap command, so no PREPARED state of H2 offers a swap.
        command("HyperSwap", "H1", PREPARED, new Action[] {new HyperswapAction("hyperswap", "H1-H2"), production("H2")}, PREPARED);
        // The lookup by name depends on the command call just above.
        state(PREPARED, "H1").getUserCommand("HyperSwap").checks(UserCommand.CHECK_XIV_HS_CMD_AVAILABLE_H1H2);
    }
}
