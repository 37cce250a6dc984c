/*
 * Defines a two-direction Global Mirror session for SVC hardware in which each copy set also
 * carries change volumes. H1-H2 is the GMSVC mirror, related by job name to two hidden FlashCopy
 * pairs, H1-C1 and H2-C2. Either H1 or H2 can start the mirror over H1-H2, and the Enable,
 * Re-enable and Set Production commands switch which site leads. Change-volume, cycle-period and
 * RPO threshold options are added for H1-H2.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Global Mirror Failover/Failback with change volumes on SVC systems: the mirror cycles, consistent on
 * the change volumes C1 and C2.
 */
public class GMCVSVCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMCVSVCRules() {
        super("Global Mirror Failover/Failback with Change Volumes", "GM", "Global Mirror", FeatureLicense.FEATURE_ADVANCED, "GMCmdChecker", "H1", "H2", "C1", "C2");
        setSupportedHW(SVC);
        // The two related calls tie H1-H2 to H1-C1 and H2-C2 under separate job names, one for
        // each site.
        seq("H1-H2", "GMSVC").related("GM_MASTER_CHANGE_RELATIONSHIP", "H1-C1").related("GM_AUX_CHANGE_RELATIONSHIP", "H2-C2");
        // the change volumes' role pairs, so that each copy set has a C1 and a C2 pair for them
        seq("H1-C1", "FC").hidden();
        seq("H2-C2", "FC").hidden();
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // Passes true, as every failover rule set in this package does, where the single-direction
        // sets pass false.
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        // Enable names a fixed start role, the one issuing it; Re-enable passes
        // LAST_KNOWN_START_ROLE instead.
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        // Set Production runs production with the other site's role and then update, in that
        // order, and is offered from Target Available or Defined.
        command("Set Production to Site 1", "H2", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, TARGET_AVAILABLE, DEFINED);
        command("Set Production to Site 2", "H1", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, TARGET_AVAILABLE, DEFINED);
        addOption(new EnableAutoRestartOption(false, 0));
        addOption(new ZOSSysplexOrSystemName(null));
        // The change-volume flag is set and the EnableChangeVolumeOption is also created with
        // true; the cycle period option is then created with 300.
        setChangeVolumes(true);
        addOption(new EnableChangeVolumeOption(true));
        addOption(new CyclePeriodOption(300));
        // The threshold options name H1-H2 themselves, because this session has no H1-J2 Global
        // Mirror pair.
        addOption(new RPOWarningLevelThresholdOption("H1-H2", 0));
        addOption(new RPOSevereLevelThresholdOption("H1-H2", 0));
        setSeqForOptions("H1-H2");
    }
}
