/*
 * Configures a two-site Global Mirror session for SVC storage in a single constructor. It declares
 * one pair, H1-H2, of type "GMSVC", a start in each direction, one set of mirror commands, and the
 * commands that move copying and production between the sites. Both starts run the same pair, so
 * only the role each start is registered under sets the direction.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Global Mirror Failover/Failback on SVC systems.
 */
public class GMSVCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMSVCRules() {
        super("Global Mirror Failover/Failback (SVC)", "GM", "Global Mirror", FeatureLicense.FEATURE_ADVANCED, "GMCmdChecker", "H1", "H2");
        setSupportedHW(SVC);
        seq("H1-H2", "GMSVC");
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        // Copy toward site 1 is enabled by making H2 the start role, which is the role "Start
        // H2->H1" runs under. The next line does the same for site 2 with H1.
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        // Re-enable passes LAST_KNOWN_START_ROLE, where the Enable commands name a role outright.
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        // This command is listed under role H2 but sets production to H1, with update() placed
        // after production(...) in the action array.
        command("Set Production to Site 1", "H2", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, TARGET_AVAILABLE, DEFINED);
        command("Set Production to Site 2", "H1", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, TARGET_AVAILABLE, DEFINED);
        addOption(new EnableAutoRestartOption(false, 0));
        addOption(new ZOSSysplexOrSystemName(null));
    }
}
