/*
 * Checks and applies changes to the HyperSwap options of a session, or of one role pair in
 * multi-target rules. changeOptions compares the new options with the original ones stored under
 * key(). It refuses to newly enable HyperSwap on a session that is not Defined unless the z/OS
 * HyperSwap manager is present and reports HSIB enabled for the session and sequence. After
 * saving, changesSaved sends the options to z/OS when the session is shadowing and the sequence
 * takes part. Otherwise it marks the sequence's IOS state HS_Not_Loaded if HyperSwap is now
 * enabled.
 */
package com.ibm.csm.server.session.options;

import java.util.Hashtable;
import java.util.Map;

import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * Reacts to a change of the HyperSwap options of a Basic HyperSwap or multi-target role pair
 * (MMHYPER): changeOptions checks that HyperSwap can be enabled, changesSaved sends the saved
 * options to z/OS when the session is shadowing.
 */
public class MMHyperswapOptionsChangeHandler extends OptionsChangedHandler {

    private static final String KEY = MMHyperswapOptions.NAME;

    private final String sequenceName;

    public MMHyperswapOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
        super(session, originalOptions);
        this.sequenceName = sequenceName;
    }

    /** Multi-target rules keep the options per role pair, under MMHYPER and the sequence name. */
    private String key() {
        // For example, with multi-target rules and sequence "H1H2" the key is KEY followed by
        // "H1H2"; with other rules it is KEY alone.
        return getSession().isMultiTargetMMRules() ? KEY + sequenceName : KEY;
    }

    @Override
    public CmdResult changeOptions(Options newOptions) {
        final String METHOD = "changeOptions";
        MMHyperswapOptions newHsOption = (MMHyperswapOptions) newOptions;
        MMHyperswapOptions oldHsOption = (MMHyperswapOptions) getOriginalOptions().get(key());
        String[] inserts = { getSession().getSessionName() };
        // True only for a change from off to on: enabled now, and previously absent or disabled.
        // Keeping HyperSwap enabled skips the z/OS check.
        boolean nowEnabled = newHsOption.isHyperswapEnabled()
                && (oldHsOption == null || !oldHsOption.isHyperswapEnabled());
        Log.debug(this, METHOD, "HyperSwap of " + getSession().getSessionName() + " " + sequenceName + " enabled: "
                + newHsOption.isHyperswapEnabled() + (nowEnabled ? " (newly)" : ""));
        // enabling HyperSwap on an active session needs a z/OS connection that can run it
        if (nowEnabled && !"Defined".equals(getSession().getState()) && (CSM.getZoshm() == null
                || !ZOSHyperswapManager.getInstance().isHsibEnabled(getSession().getSessionName(), sequenceName))) {
            return new CmdResult("IWNR1824E", inserts);
        }
        return new CmdResult("IWNR1228I", inserts);
    }

    @Override
    public CmdResult changesSaved() {
        final String METHOD = "changesSaved";
        StateMgr session = getSession();
        Log.keyEntry(this, METHOD, "Saving HyperSwap options of session " + session.getSessionName() + " and sequence "
                + sequenceName, session.getSessionName());
        session.resetLastProcessedEvent();
        CmdResult result = null;
        // These are the options as saved, read under the same key() as the originals.
        Hashtable<String, Options> newOptions = session.getCopyRules().getOptions();
        if (session.isShadowing() && session.isSequenceParticipating(sequenceName)) {
            // The z/OS result, which may be null, becomes the return value.
            result = ZOSHyperswapManager.changeHyperswapOptions(session.getSessionName(), getOriginalOptions(),
                    newOptions, false, sequenceName);
        } else {
            MMHyperswapOptions newHsOption = (MMHyperswapOptions) newOptions.get(key());
            if (newHsOption != null && newHsOption.isHyperswapEnabled()) {
                // Without a z/OS update, enabling only records that HyperSwap is not loaded, and
                // null is returned. Disabling leaves the IOS state unchanged.
                session.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
            }
        }
        Log.keyExit(this, METHOD, session.getSessionName());
        return result;
    }
}
