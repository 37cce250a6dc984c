/*
 * Builds a one-way Metro Mirror rule set over roles H1 and H2. The constructor hands the session
 * name, short type, license feature, checker name and roles to BaseRules, then uses inherited
 * builder calls to declare one H1-H2 sequence, two start commands, the mirroring roles, a Recover
 * command and the session options; nothing is added after construction.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Metro Mirror Single Direction: H1 mirrored synchronously to H2, in one direction only.
 */
public class MMBasicRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public MMBasicRules() {
        super("Metro Mirror Single Direction", "MM", "Metro Mirror", FeatureLicense.FEATURE_BASIC, "MMCmdChecker", "H1", "H2");
        setSupportedHW(ESS, DS6000, DS8000, SVC);
        seq("H1-H2", "MM");
        start("Start", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.SYNCHRONOUS);
        start("StartGC", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        offer(cmd("StartGC", "StartGC H1"), "H1", PREPARING, PREPARED);
        // Only H1 is given as a source, and the last argument is false, where the
        // failover/failback sets list both roles and pass true.
        mirror(new String[] {"H1"}, new String[] {"H1-H2"}, false);
        // The state passed before the actions, TARGET_AVAILABLE, is where Recover leads. The
        // trailing SUSPENDED is the one state it is listed for.
        command("Recover", "H1", TARGET_AVAILABLE, new Action[] {run("recover", "H1-H2")}, SUSPENDED);
        addOption(new FreezePolicyOption(false));
        addOption(new HyperswapOptions(false));
        addOption(new ZOSHardenedFreezeOption(false));
        addOption(new ResetSecondaryReserveOption(false));
        addOption(new MMFailIfTgtOnlineOption(false));
        addOption(new OpenSwapOptions(false, true));
        addOption(new ZOSHardwareReservesOption(false));
        // Names the hardware-reserves option by its NAME constant, so it sits after the addOption
        // call that adds that option.
        addPropertyEnabledOption(ZOSHardwareReservesOption.NAME);
        addOption(new ZOSSysplexOrSystemName(null));
        setAllowFreeze(true);
    }
}
