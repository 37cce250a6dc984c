/*
 * Chooses which options-changed handler a session gets by matching the options' name against a
 * fixed list of known names, each mapped to one handler class, and falls back to a generic handler
 * for any other name. Before matching, a sequence name is settled: the options' own one if set,
 * else one found by findHSSequence, which returns the first participating sequence marked
 * hyperswapable when the session's copy rules are MMPracticeOneSiteRules, and "H1-H2" otherwise or
 * when none qualifies. Some handlers receive that sequence name; the rest get only the session and
 * the original options map.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.options.GenericOptionChangedHandler;
import com.ibm.csm.server.session.options.HyperswapOptionsChangeHandler;
import com.ibm.csm.server.session.options.MMHyperswapOptionsChangeHandler;
import com.ibm.csm.server.session.options.OpenSwapOptionsHandler;
import com.ibm.csm.server.session.options.XIVHyperSwapOptionsHandler;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.options.ZOSHarewareReservesOptionChangedHandler;
import com.ibm.csm.server.session.options.ZOSHyperSwapPriorityOptionChangedHandler;
import com.ibm.csm.server.session.options.ZOSSysplexOrSystemNameChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * Class to keep the logic of determining which type of handler to return when a options change occurs.
 */
public class OptionsChangeHandlerFactory {

    /**
     * Returns a specific options change handler based on contents of options object. May return a generic
     * options change handler.
     */
    public static OptionsChangedHandler getOptionsChangeHandler(StateMgr session, Options options, Map<String, Options> originalOptions) {
        // Only the XIVHYPERSWAP branch passes this constant to the log; the other branches repeat
        // the method name as a literal.
        final String METHOD = "getOptionsChangeHandler";
        // The sequence is resolved before the name is checked, so the fallback lookup runs even
        // for branches that ignore it, such as OPENSWAP or the generic case. Example: a null
        // sequence in the options with copy rules that are not MMPracticeOneSiteRules gives
        // "H1-H2".
        String sequenceName = options.getSequenceName();
        if (sequenceName == null)
            sequenceName = findHSSequence(session);

        String optionsName = options.getOptionsName();
        // Calling equals on the literal means a null options name matches no branch and reaches
        // the generic handler instead of throwing.
        if ("MMHYPER".equals(optionsName)) {
            // Every branch logs its exit with the chosen handler's name just before returning it.
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "MMHyperSwapOptionsChangeHandler");
            return new MMHyperswapOptionsChangeHandler(session, originalOptions, sequenceName);

        } else if ("HYPERSWAP".equals(optionsName)) {
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "HyperswapOptionsChangeHandler");
            // This tests the options' own sequence, not the resolved one, so when the options
            // carry none the handler is built without a sequence and the value from findHSSequence
            // goes unused here.
            if (options.getSequenceName() == null) {
                return new HyperswapOptionsChangeHandler(session, originalOptions);
            }
            return new HyperswapOptionsChangeHandler(session, originalOptions, sequenceName);

        } else if ("OPENSWAP".equals(optionsName)) {
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "OpenSwapOptionsHandler");
            return new OpenSwapOptionsHandler(session, originalOptions);

        } else if ("XIVHYPERSWAP".equals(optionsName)) {
            Log.exit(XIVHyperSwapOptionsHandler.class, METHOD, "returning change handler: " + "XIVHyperSwapOptionsHandler");
            return new XIVHyperSwapOptionsHandler(session, originalOptions, sequenceName);

        } else if ("Hardened Freeze".equals(optionsName)) {
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "ZOSHardenedFreezeOptionsChangeHandler");
            return new ZOSHardenedFreezeOptionsChangeHandler(session, originalOptions, sequenceName);

        } else if ("Hardware Reserves".equals(optionsName)) {
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "ZOSHardwareReserversOptionsChangeHandler");
            return new ZOSHarewareReservesOptionChangedHandler(session, originalOptions);

        } else if ("ZOSSysplexOrSystemName".equals(optionsName)) {
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "ZOSSysplexOrSystemNameChangeHandler");
            return new ZOSSysplexOrSystemNameChangeHandler(session, originalOptions);

        } else if ("HyperSwapPriorityOption".equals(optionsName)) {
            Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "ZOSHyperSwapPriorityOptionChangedHandler");
            return new ZOSHyperSwapPriorityOptionChangedHandler(session, originalOptions);
        }
        
        // Reached for any name not listed above, including null.
        Log.exit(OptionsChangedHandler.class, "getOptionsChangeHandler", "returning change handler: " + "GenericOptionChangedHandler");
        return new GenericOptionChangedHandler(session, originalOptions);
    }

    /**
     * Helper method to help us find the appropriate HS sequence when undefined (eg, hw->hs when consy config=MM)
     * 
     */
    private static String findHSSequence(StateMgr session) {      
        // if in MMcons mode, search consy's sequences for a HS seq
        if(session.getCopyRules() instanceof MMPracticeOneSiteRules)
            for(String sequence : session.getParticipatingSequences())
                if (session.getCopyRules().getSequences().get(sequence).isHyperswapable())
                    return sequence;
        //else assumed config = FB-consy, so just return default of H1-H2
        return "H1-H2";
    }
}
