/*
 * Builds an SVC-only Metro Mirror failover/failback rule set over H1, H2 and change volumes C1 and
 * C2. Besides the H1-H2 mirror it declares two FlashCopy sequences that the mirror names as
 * related and that are marked hidden. Starts and role-change commands exist for both directions.
 * Change volumes are switched on twice: through setChangeVolumes, and through an option whose
 * default is true, with a cycle period default of 300.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Metro Mirror Failover/Failback on SVC systems, with change volumes C1 and C2 holding consistent
 * copies while the mirror resynchronizes.
 */
public class MMCVSVCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MMCVSVCRules() {
        super("Metro Mirror Failover/Failback with Change Volumes", "MM", "Metro Mirror", FeatureLicense.FEATURE_ADVANCED, "MMCmdChecker", "H1", "H2", "C1", "C2");
        setSupportedHW(SVC);
        // C1 and C2 of each copy set are the master and aux change volumes of its relationship
        seq("H1-H2", "MM").related("GM_MASTER_CHANGE_RELATIONSHIP", "H1-C1").related("GM_AUX_CHANGE_RELATIONSHIP", "H2-C2");
        // The sequence names here must stay identical to the ones passed to related on the H1-H2
        // sequence above.
        seq("H1-C1", "FC").hidden();
        seq("H2-C2", "FC").hidden();
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        // The role-change commands pass null where other commands give a target state, and each
        // lists only TARGET_AVAILABLE. The Re-enable pair below passes LAST_KNOWN_START_ROLE
        // rather than a fixed role.
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        // Auto restart defaults to off, with 0 as its second argument.
        addOption(new EnableAutoRestartOption(false, 0));
        addOption(new ZOSSysplexOrSystemName(null));
        setChangeVolumes(true);
        addOption(new EnableChangeVolumeOption(true));
        addOption(new CyclePeriodOption(300));
    }
}
