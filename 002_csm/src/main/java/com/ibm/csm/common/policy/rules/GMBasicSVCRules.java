/*
 * Sets up one-way Global Mirror for SVC hardware with a single GMSVC role pair, H1-H2, and no
 * journal. Start, the mirror commands and Recover all act on that pair from H1, and an
 * auto-restart option is added, created with false and 0.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * Global Mirror Single Direction on SVC systems.
 */
public class GMBasicSVCRules extends BaseRules {

    private static final long serialVersionUID = 1L;

    public GMBasicSVCRules() {
        super("Global Mirror Single Direction (SVC)", "GM", "Global Mirror", FeatureLicense.FEATURE_BASIC, "GMCmdChecker", "H1", "H2");
        setSupportedHW(SVC);
        seq("H1-H2", "GMSVC");
        start("Start", "H1", new String[] {"H1-H2"}, ContinuousCmdOption.EXTENDED_DISTANCE);
        mirror(new String[] {"H1"}, new String[] {"H1-H2"}, false);
        command("Recover", "H1", TARGET_AVAILABLE, runAll("recover", new String[] {"H1-H2"}), SUSPENDED);
        addOption(new EnableAutoRestartOption(false, 0));
        addOption(new ZOSSysplexOrSystemName(null));
    }
}
