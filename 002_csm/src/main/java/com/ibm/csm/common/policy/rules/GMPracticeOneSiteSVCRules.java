/*
 * Defines two-direction SVC Global Mirror with a practice copy: the GMSVC pair H1-H2 and the
 * FlashCopy pair H2-I2, with no journal and no job-name links. Either site can start H1-H2, and
 * the role-change commands match those of the other failover rule sets. Flash from H1 freezes and
 * recovers H1-H2 before it flashes H2-I2 and ends in Target Available.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Global Mirror Failover/Failback with practice on SVC systems: practice volumes I2 flashed from H2.
 */
public class GMPracticeOneSiteSVCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMPracticeOneSiteSVCRules() {
        super("Global Mirror Failover/Failback w/ Practice (SVC)", "GM", "Global Mirror", FeatureLicense.FEATURE_ADVANCED, "GMPracticeOneSiteCmdChecker", "H1", "H2", "I2");
        setSupportedHW(SVC);
        seq("H1-H2", "GMSVC");
        seq("H2-I2", "FC");
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Set Production to Site 1", "H2", TARGET_AVAILABLE, new Action[] {production("H1"), update()}, TARGET_AVAILABLE, DEFINED);
        command("Set Production to Site 2", "H1", TARGET_AVAILABLE, new Action[] {production("H2"), update()}, TARGET_AVAILABLE, DEFINED);
        // Without a journal pair, Flash has three steps instead of the ESS version's six: there is
        // no H1-J2 to freeze or recover and no thaw of H1-H2 between freeze and recover.
        command("Flash", "H1", TARGET_AVAILABLE, new Action[] {run("freeze", "H1-H2"), run("recover", "H1-H2"), run("flash", "H2-I2")}, PREPARED, SUSPENDED);
        // Allow Practice Flash sends PREVENT_FLASH_OFF to H2-I2, is offered only from Target
        // Available and passes null as its target state.
        command("Allow Practice Flash", "H1", null, new Action[] {new SequenceAction("H2-I2", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE);
        // The practice commands are registered for H1 only, and no Initiate Background Copy is
        // offered, in line with the FCRules note that an svc mapping's background copy is its copy
        // rate option.
        command("TerminateH2I2", "H1", null, new Action[] {run("terminate", "H2-I2")}, TARGET_AVAILABLE, SUSPENDED);
        // the copy rate and incremental of the practice maps, which the svc FlashCopy driver of H2-I2 reads
        addOption(new SVCFCOptions(50, "H2-I2"));
        // Reflash prevention starts false, and auto-restart is created with false and 0 as in the
        // other SVC Global Mirror rule sets.
        addOption(new PreventReflashAfterFlashOrRecover(false));
        addOption(new EnableAutoRestartOption(false, 0));
        addOption(new ZOSSysplexOrSystemName(null));
    }
}
