/*
 * Validates and applies a change to a session's Manage With HyperSwap option for one sequence.
 * changeOptions runs against the session's original options. It tracks whether the option is being
 * turned on or off, moves the sequence's IOS load state unless hardened freeze manages it, and
 * refuses the change when the z/OS HyperSwap side cannot serve it or open swap is already on.
 * changesSaved reads the new options back from the session's copy rules. On a shadowing session it
 * purges an already loaded hardened freeze configuration when HyperSwap replaces it, then hands
 * old and new options to ZOSHyperswapManager; otherwise it only marks the sequence as HyperSwap
 * not loaded.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Hashtable;
import java.util.Map;

public class HyperswapOptionsChangeHandler extends OptionsChangedHandler {

    /**
     * Sequence both steps act on; it is the suffix of the per-sequence "HYPERSWAP" option keys.
     */
    private final String sequenceName;

    public HyperswapOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions) {
        this(session, originalOptions, findSequence(session));
    }

    /**
     * For MMPracticeOneSiteRules, returns the first participating sequence, in the order
     * getParticipatingSequences yields them, whose rules entry is hyperswapable. For any other
     * rules, or when no participating sequence qualifies, it falls back to "H1-H2".
     */
    private static String findSequence(StateMgr session) {
        if (session.getCopyRules() instanceof MMPracticeOneSiteRules) {
            for (String sequence : session.getParticipatingSequences()) {
                // Expects every participating sequence to have an entry in the rules' sequence
                // map.
                if (session.getCopyRules().getSequences().get(sequence).isHyperswapable()) {
                    return sequence;
                }
            }
        }
        return "H1-H2";
    }

    public HyperswapOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
        super(session, originalOptions);
        this.sequenceName = sequenceName;
    }

    @Override
    public CmdResult changeOptions(Options newOptions) {

        final String METHOD = "changeOptions";

        /***************************************************************************************
         * extract out the old and the new hyperswap options so we can determine what the change *
         * is 1 - an add 2 - a removal 3 - no change ***************************************
         ***/
        HyperswapOptions newHsOption = (HyperswapOptions) newOptions;
        HyperswapOptions oldHsOption;
        // A sequence-specific option is looked up under "HYPERSWAP" plus this handler's
        // sequenceName, not the option's own name. The entry may be missing.
        if (newOptions.getSequenceName() != null) {
            oldHsOption = (HyperswapOptions) getOriginalOptions().get("HYPERSWAP" + sequenceName);
        } else {
            oldHsOption = (HyperswapOptions) getOriginalOptions().get("HYPERSWAP");
        }

        // Logs "null" for the old value when the original map has no entry under the key used
        // above.
        Log.debug(this, METHOD,
                "changing Manage HyperSwap Option from " + (oldHsOption == null ? "null" : String.valueOf(oldHsOption.isSet())) + " to " + newHsOption.isSet() + " for session " + getSession().getSessionName() + " and sequence " + sequenceName);
        String[] inserts = { getSession().getSessionName() };

        // A missing old option counts as a transition in either direction: with old null, a set
        // new option makes wasHyperswapNowSet true, and an unset one makes wasHyperswapNowUnSet
        // true.
        boolean wasHyperswapNowSet = isHyperswapNowSet(oldHsOption, newHsOption);
        boolean wasHyperswapNowUnSet = isHyperswapNowUnSet(oldHsOption, newHsOption);
        // A sequence whose IOS state is HF_Managed keeps that state; only other states are moved
        // by the option change below.
        boolean isHFManaged = getSession().getSequenceInfo(sequenceName).getIOSLoadState() == SequenceInfo.IOSLoadState.HF_Managed;
        if (!isHFManaged) {
            if (wasHyperswapNowSet) {
                getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
            } else if (wasHyperswapNowUnSet) {
                getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
            }
        }

        // Runs after the IOS state update above, which stands even when this returns an error. The
        // check applies only when the option is newly on and the session has left the Defined
        // state.
        if (wasHyperswapNowSet && localServerIsInvalidForHyperswap(sequenceName) && !getSession().getState().equals("Defined")) {
            return new CmdResult("IWNR1824E", inserts);
        }

        // if we are setting the hyperswap option we need to check if there is
        // an open swap option
        // that is enabled
        if (newHsOption.isSet()) {
            // Open swap is read from the original options, so this compares against its value
            // before the change. The check fires whenever the new option is set, not only on an
            // off-to-on transition.
            OpenSwapOptions osOption = (OpenSwapOptions) getOriginalOptions().get("OPENSWAP");
            if (osOption != null) {
                if (osOption.isSet()) {
                    Log.debug(this, METHOD, "HS being enabled but OS is enabled at the current time");
                    // open swap option is currently enabled - bomb out
                    return new CmdResult("IWNR1315E", new String[] { newOptions.getOptionsName(), "OPENSWAP", getSession().getSessionName() });
                }
            }
        }

        return new CmdResult("IWNR1228I", inserts);
    }

    /**
     * True only when HyperSwap turns on, the session is past Defined, and the running-session
     * count has reached the limit.
     */
    protected boolean changeWouldExceedMaximumActiveSessions(HyperswapOptions oldOptions, HyperswapOptions newOptions) {
        return (isHyperswapNowSet(oldOptions, newOptions) && sessionIsNotDefined() && isMaximumHyperswapSessionsExceeded());
    }

    protected boolean sessionIsNotDefined() {
        return !getSession().getState().equals("Defined");
    }

    protected boolean isHyperswapNowSet(HyperswapOptions oldHsOption, HyperswapOptions newHsOption) {
        // Example: old set and new set gives false; old unset or missing and new set gives true.
        return newHsOption.isSet() && ((oldHsOption == null) || !oldHsOption.isSet());
    }

    protected boolean isHyperswapNowUnSet(HyperswapOptions oldHsOption, HyperswapOptions newHsOption) {
        // Example: old set and new unset gives true; old unset and new unset gives false.
        return !newHsOption.isSet() && ((oldHsOption == null) || oldHsOption.isSet());
    }

    protected boolean isMaximumHyperswapSessionsExceeded() {
        // The limit is one: any count of one or more returned for this session name counts as
        // exceeded.
        return ZOSHyperswapManager.countRunningHSSessions(getSession().getSessionName()) >= 1;
    }

    protected boolean localServerIsInvalidForHyperswap(String sequenceName) {
        // No z/OS HyperSwap manager makes the server invalid in every state. Otherwise it is
        // invalid only when HSIB is not enabled for this session and sequence and the session is
        // past Defined.
        return CSM.getZoshm() == null || (!ZOSHyperswapManager.getInstance().isHsibEnabled(getSession().getSessionName(), sequenceName) && sessionIsNotDefined());
    }

    @Override
    public CmdResult changesSaved() {
        final String METHOD = "changesSaved";
        /************************************ Begin Trace **********************************/
        Log.keyEntry(this, METHOD, "Saving changes for Manage With HyperSwap option on session " + getSession().getSessionName() + " and sequence " + sequenceName,
                getSession().getSessionName());
        /************************************ End Trace ************************************/
        StateMgr session = getSession();
        session.resetLastProcessedEvent();

        CmdResult result = null;

        // only do something if we are shadowing the session
        if ((session.isShadowing()) && (session.isSequenceParticipating(sequenceName))) {
            HyperswapOptions newHsOption;
            HyperswapOptions oldHsOption;
            // With several HyperSwap role pairs, the options are keyed per sequence; otherwise
            // both maps use the plain "HYPERSWAP" key.
            if (session.hasMultipleHSRolePairs()) {
                newHsOption = (HyperswapOptions) getNewOptions().get("HYPERSWAP" + sequenceName);
                oldHsOption = (HyperswapOptions) getOriginalOptions().get("HYPERSWAP" + sequenceName);
            } else {
                newHsOption = (HyperswapOptions) getNewOptions().get("HYPERSWAP");
                oldHsOption = (HyperswapOptions) getOriginalOptions().get("HYPERSWAP");
            }

            // Stays null when there is no z/OS HyperSwap manager, which keeps the purge below from
            // running.
            ZOSHardenedFreezeOption origZosHfOpt = CSM.getZoshm() != null
                    ? CSM.getZoshm().getHardenedFreezeOptions(session, sequenceName) : null;
            Log.debug(this, METHOD, "oldHsOption = " + oldHsOption + ", origZosHFOpt = " + origZosHfOpt);

            // The purge needs an existing old option that was off. Unlike isHyperswapNowSet, a
            // missing old option does not count here. Hardened freeze must also currently be on
            // for this sequence.
            if (newHsOption != null && newHsOption.isSet() && oldHsOption != null && !oldHsOption.isSet() && origZosHfOpt != null && origZosHfOpt.isSet()) {
                // check if we have already loaded hardened freeze config
                if (CSM.getZoshm() != null) {
                    boolean hasHFBeenLoaded = session.hasHardenedFreezeConfigBeenLoaded(sequenceName);
                    Log.debug(this, METHOD, "hasHFBeenLoaded: " + hasHFBeenLoaded);
                    if (hasHFBeenLoaded) {
                        // Purges only when hardened freeze was actually loaded for this sequence,
                        // so nothing is purged that was never loaded.
                        CSM.getZoshm().purgeMMConfiguration(session.getSessionName(), sequenceName);
                    }
                }
            }
            // The manager's result is what changesSaved returns on the shadowing path.
            result = ZOSHyperswapManager.changeHyperswapOptions(session.getSessionName(), getOriginalOptions(), getNewOptions(), false, sequenceName);
        } else {
            // check to see if we have the hyperswap option before we uncheck
            // the hf option
            HyperswapOptions newHsOption = (HyperswapOptions) getNewOptions().get("HYPERSWAP");
            // Multi-target rules replace the plain lookup with the per-sequence key.
            if (session.isMultiTargetRules()) {
                newHsOption = (HyperswapOptions) getNewOptions().get("HYPERSWAP" + sequenceName);
            }
            if (newHsOption != null && newHsOption.isSet()) {
                // The non-shadowing path returns a null result after at most this state change.
                getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
            }
        }

        /************************************ Begin Trace **********************************/
        Log.keyExit(this, METHOD, session.getSessionName());
        /************************************ End Trace ************************************/
        return result;
    }

    /**
     * The new options are the table now held by the session's copy rules, not a separate copy
     * passed in.
     */
    private Hashtable<String, Options> getNewOptions() {
        return getSession().getCopyRules().getOptions();
    }

}
