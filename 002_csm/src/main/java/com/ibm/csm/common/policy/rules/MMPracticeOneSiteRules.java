/*
 * Builds a Metro Mirror failover/failback rule set with a practice copy on ESS, DS6000 and DS8000.
 * H1-H2 is mirrored in either direction, and a FlashCopy sequence copies H2 to practice volumes
 * I2. It carries the same start, role-change and HyperSwap commands as MMRules, plus Flash, Allow
 * Practice Flash and two ways of terminating H2-I2. A separate checker,
 * MMPracticeOneSiteCmdChecker, is named for it.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

/**
 * Metro Mirror Failover/Failback with practice: as Metro Mirror, with practice volumes I2 flashed
 * from H2 at site 2.
 */
public class MMPracticeOneSiteRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MMPracticeOneSiteRules() {
        super("Metro Mirror Failover/Failback w/ Practice", "MM", "Metro Mirror", FeatureLicense.FEATURE_ADVANCED, "MMPracticeOneSiteCmdChecker", "H1", "H2", "I2");
        setSupportedHW(ESS, DS6000, DS8000);
        seq("H1-H2", "MM").hyperswapable();
        // H2-I2 is not flagged hyperswapable, so only H1-H2 takes part in the HyperSwap commands.
        seq("H2-I2", "FC");
        start("Start H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        start("Start H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        // The StartGC variants start the same H1-H2 sequence, using EXTENDED_DISTANCE in place of
        // SYNCHRONOUS.
        start("StartGC H1->H2", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        start("StartGC H2->H1", "H2", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        // Offers each StartGC command, under the role that starts it, in PREPARING and PREPARED.
        offer(cmd("StartGC H1->H2", "StartGC H1->H2 H1"), "H1", PREPARING, PREPARED);
        offer(cmd("StartGC H2->H1", "StartGC H2->H1 H2"), "H2", PREPARING, PREPARED);
        mirror(new String[] {"H1", "H2"}, new String[] {"H1-H2"}, true);
        command("Enable Copy to Site 1", "H2", null, new Action[] {new SessionStartRoleChangeAction("H2")}, TARGET_AVAILABLE);
        command("Enable Copy to Site 2", "H1", null, new Action[] {new SessionStartRoleChangeAction("H1")}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 1", "H1", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        command("Re-enable Copy to Site 2", "H2", null, new Action[] {new SessionStartRoleChangeAction(SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE)}, TARGET_AVAILABLE);
        // Each HyperSwap command swaps H1-H2 and then moves production to the other role. The
        // checks attached below look these commands up by name, so they must come after this pair.
        command("HyperSwap", "H1", PREPARED, new Action[] {new HyperswapAction("hyperswap", "H1-H2"), production("H2")}, PREPARED);
        command("HyperSwap", "H2", PREPARED, new Action[] {new HyperswapAction("hyperswap", "H1-H2"), production("H1")}, PREPARED);
        state(PREPARED, "H1").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        state(PREPARED, "H2").getUserCommand("HyperSwap").checks(UserCommand.CHECK_HS_CMD_AVAILABLE);
        // The steps run in list order: freeze and thaw H1-H2, recover it, and only then flash H2
        // to I2, so the practice copy is taken from H2 after the recover. Flash is listed for
        // PREPARED and SUSPENDED, with TARGET_AVAILABLE as its target.
        command("Flash", "H1", TARGET_AVAILABLE, new Action[] {run("freeze", "H1-H2"), run("thaw", "H1-H2"), run("recover", "H1-H2"), run("flash", "H2-I2")}, PREPARED, SUSPENDED);
        // Applies PREVENT_FLASH_OFF to H2-I2 with no target state. It is listed only for
        // TARGET_AVAILABLE.
        command("Allow Practice Flash", "H1", null, new Action[] {new SequenceAction("H2-I2", SequenceAction.PREVENT_FLASH_OFF)}, TARGET_AVAILABLE);
        command("TerminateH2I2", "H1", null, new Action[] {run("terminate", "H2-I2")}, TARGET_AVAILABLE, SUSPENDED);
        // Also terminates H2-I2, but with the INITIATE_BACKGROUND_COPY flag, and is listed only
        // for TARGET_AVAILABLE. TerminateH2I2 above runs a plain terminate and is also listed for
        // SUSPENDED.
        command("Initiate Background Copy", "H1", null, new Action[] {run("terminate", "H2-I2", ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)}, TARGET_AVAILABLE);
        // Sets the H2-I2 flash flags to INCREMENTAL and PERSISTENT.
        addOption(new ESSFCOptions("H2-I2", new CmdFlagOption[] {ESSFCFlashCmdOption.INCREMENTAL, ESSFCFlashCmdOption.PERSISTENT}));
        addOption(new PreventReflashAfterFlashOrRecover(false));
        addOption(new FreezePolicyOption(false));
        addOption(new HyperswapOptions(false));
        addOption(new ZOSHardenedFreezeOption(false));
        addOption(new ResetSecondaryReserveOption(false));
        addOption(new MMFailIfTgtOnlineOption(false));
        addOption(new OpenSwapOptions(false, true));
        addOption(new ZOSHardwareReservesOption(false));
        addPropertyEnabledOption(ZOSHardwareReservesOption.NAME);
        addOption(new ZOSSysplexOrSystemName(null));
        setAllowFreeze(true);
        // HyperSwap events are tied to H1-H2. Unlike MMHyperswapRules, there is no
        // MMHyperswapOptions and no setSeqForOptions call.
        hyperswapEvents("H1-H2");
    }
}
