/*
 * Configures a two-site Global Mirror session for XIV storage with one pair, H1-H2, of type "GM",
 * where the SVC rules use "GMSVC". Its starts, mirror commands and site-switch commands follow the
 * same two-site layout. It also adds an RPO option of 30 and a schedule option, and calls
 * setSeqForOptions("H1-H2") only after both options are added.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Global Mirror Failover/Failback on XIV systems: an asynchronous mirror synchronized on a schedule.
 */
public class GMXIVRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMXIVRules() {
        super("Global Mirror Failover/Failback (XIV)", "GM", "Global Mirror", FeatureLicense.FEATURE_ADVANCED, "GMCmdChecker", "H1", "H2");
        setSupportedHW(XIV);
        seq("H1-H2", "GM");
        // Both starts list only H1-H2, so the role argument alone separates H1->H2 from H2->H1.
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // A single mirror call covers both roles and the single pair.
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        // This command is listed under role H2 and sets production to H1, with update() after
        // production(...).
        command("Set Production to Site 1", "H2", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, TARGET_AVAILABLE, DEFINED);
        command("Set Production to Site 2", "H1", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, TARGET_AVAILABLE, DEFINED);
        // RPOXIVOption is given 30. Unlike GMTwoSiteRules, setSeqForOptions comes after every
        // option here, not before some of them.
        addOption(new RPOXIVOption(30));
        addOption(new ScheduleOption());
        setSeqForOptions("H1-H2");
    }
}
