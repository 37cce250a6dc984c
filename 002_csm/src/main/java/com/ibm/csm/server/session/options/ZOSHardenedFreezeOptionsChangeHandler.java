/*
 * Validates and applies a change to the hardened freeze option for one sequence. changeOptions
 * stores the new option in the option field, which changesSaved relies on, so it must run first.
 * It refuses turning freeze on in a session past Defined when the sequence has neither HSIB
 * enabled nor a z/OS connection. changesSaved skips the remote sequence of a four-site session.
 * Then, depending on shadowing and the HyperSwap option, it purges or loads z/OS configuration and
 * moves the sequence's IOS load state. Last, on a shadowing session where freeze and HyperSwap are
 * both off, it clears HyperSwap and freeze messages from the pairs' last results.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;

import java.util.Collection;
import java.util.Map;

public class ZOSHardenedFreezeOptionsChangeHandler extends OptionsChangedHandler {

    /**
     * Set by changeOptions only when it receives a ZOSHardenedFreezeOption; it stays null
     * otherwise, and changesSaved reads it.
     */
    private ZOSHardenedFreezeOption option = null;

    private final String sequenceName;

    public ZOSHardenedFreezeOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
        super(session, originalOptions);
        this.sequenceName = sequenceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.csm.server.session.OptionsChangedHandler#changeOptions(com.ibm.csm.common.options.
     * Options)
     */
    @Override
    public CmdResult changeOptions(Options newOptions) {
        if (newOptions instanceof ZOSHardenedFreezeOption) {
            option = (ZOSHardenedFreezeOption) newOptions;
        }
        // The original option is keyed "Hardened Freeze" with no sequence suffix.
        ZOSHardenedFreezeOption oldHFOption = (ZOSHardenedFreezeOption) getOriginalOptions().get("Hardened Freeze");
        String[] inserts = { getSession().getSessionName() };

        // The connection check applies only to an off-to-on change of an existing old option; a
        // missing old option skips it.
        if (oldHFOption != null && !oldHFOption.isSet()) {
            if (option != null && option.isSet()) {
                if (sessionIsNotDefined()) {
                    boolean isZOS = ZOSHyperswapManager.getInstance().isHsibEnabledOrZOSConnected(getSession().getSessionName(), sequenceName);
                    if (!isZOS) {
                        return new CmdResult("IWNR1824E", inserts);
                    }
                }
            }
        }
        return new CmdResult("IWNR1228I", new String[] { getSession().getSessionName() });
    }

    protected boolean sessionIsNotDefined() {
        return !getSession().getState().equals("Defined");
    }

    @Override
    public CmdResult changesSaved() {
        final String METHOD = "changesSaved";
        /************************************ Begin Trace **********************************/
        Log.keyEntry(this, METHOD, "changing HF options", getSession().getSessionName());
        /************************************ End Trace ************************************/
        StateMgr session = getSession();
        session.resetLastProcessedEvent();

        CmdResult result = null;

        final CopyRules rules = session.getCopyRules();

        // Decides which sequence of a four-site session is local; when null, the four-site filter
        // below is skipped.
        String startingProdRole = rules.getStartingProductionRole();

        Log.trace(this, METHOD, "startingProdRole: " + startingProdRole);

        // in a 4 site session the sequence at the remote site is not processed here

        if (is4SiteSession(rules) && startingProdRole != null) {

            // Example: starting role "H2" with sequence "H3-H4" clears this flag and returns null.
            // Role "H3" with "H1-H2" does the same. A role other than H1 to H4 keeps the flag
            // true.
            boolean updateHSHFOptions = true;

            if (startingProdRole.equals("H1") || startingProdRole.equals("H2")) {
                if (sequenceName.equals("H3-H4")) {
                    //for H1/H2 current prod role - H3-H4 should be ignored
                    updateHSHFOptions = false;
                }
            } else if (startingProdRole.equals("H3") || startingProdRole.equals("H4")) {
                if (sequenceName.equals("H1-H2")) {
                    //for H3/H4 current prod role - H1-H2 should be ignored
                    updateHSHFOptions = false;
                }
            }

            if (!updateHSHFOptions) {
                Log.trace(this, METHOD, "this is a 4 site session sequence at the remote site...don't need to process option change");
                return null;
            }
        }

        // check to see if the hyperswap options have been set
        Map<String, Options> currentOptions = session.getCopyRules().getOptions();
        // The plain "HYPERSWAP" key wins; the per-sequence key is tried only when the plain one is
        // absent.
        HyperswapOptions hsOpt = (HyperswapOptions) currentOptions.get("HYPERSWAP");
        if (hsOpt == null) {
            hsOpt = (HyperswapOptions) currentOptions.get("HYPERSWAP" + sequenceName);
        }

        // only do something if we are shadowing the session
        if ((session.isShadowing()) && (CSM.getZoshm() != null) && session.getParticipatingSequences().contains(sequenceName)) {
            Map<String, Options> originalOptions = getOriginalOptions();
            HyperswapOptions hsOrigOpt = (HyperswapOptions) originalOptions.get("HYPERSWAP");
            if (hsOrigOpt == null) {
                hsOrigOpt = (HyperswapOptions) originalOptions.get("HYPERSWAP" + sequenceName);
            }
            Log.debug(this, METHOD, "hsOrigOpt = " + hsOrigOpt + ", hsOpt = " + hsOpt);
            // Freeze on while HyperSwap is now off or absent. When HyperSwap is on, this branch
            // leaves everything unchanged.
            if (option != null && option.isSet() && isNullOrUnset(hsOpt)) {
                // check if hyperswap was enabled before
                if (hsOrigOpt != null) {
                    if (hsOrigOpt.isSet()) {
                        // purge the hyperswap configuration
                        CSM.getZoshm().purgeConfiguration(session.getSessionName(), sequenceName, IZOSHyperswapManager.PurgeType.HS, false);
                    }
                }
                // need to move into a loading load hf state
                session.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded,
                        SequenceInfo.NOT_HF_STATES);
                // retry an initial load
                CSM.getZoshm().getZOSHSContext(session.getSessionName(), sequenceName).setRetryLoad(true);
                CSM.getZoshm().loadOnStart(session.getSessionName(), false, sequenceName);
            } else if (option != null &&
                    !option.isSet() && isNullOrUnset(hsOpt)) {
                // Freeze off and HyperSwap off: the configuration is purged before the state
                // becomes TurnedOff.
                CSM.getZoshm().purgeMMConfiguration(session.getSessionName(), sequenceName);
                session.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
            }
        } else if (isNullOrUnset(hsOpt) && !option.isSet()) {
            session.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
        } else if (!option.isSet()) {
            // the hf option is off and hyperswap stays on
            session.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded,
                    SequenceInfo.NOT_HS_STATES);
        } else {
            // the hf option is on
            session.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded,
                    SequenceInfo.NOT_HF_STATES);
        }

        // The cleanup runs on any shadowing session, whichever branch ran above.
        if (session.isShadowing()) {
            // when the hf option is just set to off
            // check to see if the hs option is set to off as well
            if (option != null && !option.isSet()) {
                if (hsOpt == null || !hsOpt.isSet()) {
                    Collection<PairLocal> pairs = findPairsBySequence(sequenceName, session.getSessionName());
                    for (PairLocal pl : pairs) {
                        // Example: a pair whose last result key is IWNR5442E gets IWNH1000I
                        // stored; a pair with any key outside the list keeps its result.
                        if (isHSorHFMessage(pl.getLastResult().getMsgKey())) {
                            pl.setLastResult(new CmdResult("IWNH1000I", new String[0]));
                            Repository.pair.updatePairLastResult(pl);
                        }
                    }
                    // Refreshed once after all pairs are updated, and only when the cleanup path
                    // ran.
                    session.updateStateMgrInformation(false, true);
                }
            }
        }
        /************************************ Begin Trace ************************************/
        Log.keyExit(this, METHOD, session.getSessionName());
        /************************************ End Trace **************************************/
        return result;
    }

    // true for the 4 site multi-target policies
    private static boolean is4SiteSession(CopyRules rules) {
        // Only these two short names count as four-site; any other rules, including null names,
        // give false.
        if ("MT_MM_GM_4Site".equals(rules.getShortName()) || "MT_MM_MM_4Site".equals(rules.getShortName())) {
            return true;
        }

        return false;
    }

    /**
     * Repository lookup of the sequence's pairs in this session.
     */
    protected Collection<PairLocal> findPairsBySequence(String sequenceName, String sessionName) {
        return Repository.pair.findPairsBySequence(sequenceName, sessionName);
    }

    /**
     * A missing option counts the same as one that is off.
     */
    private boolean isNullOrUnset(HyperswapOptions hsOpt) {
        if (hsOpt == null) {
            return true;
        }
        return !hsOpt.isSet();
    }

    /**
     * Matches only the listed keys; a null key gives false because each comparison calls equals on
     * the literal.
     */
    public static boolean isHSorHFMessage(String msgKey) {
        if ("IWNR5442E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5443I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5425E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5403I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5402E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5400E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5401E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5420E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5433E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5412E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5411E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5413E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5424E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5417E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5415E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5414E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5423E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5422E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5419E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5418E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5416E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5410I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5428E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5426E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5427E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5405E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5404I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5432W".equals(msgKey)) {
            return true;
        }
        if ("IWNR5430I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5429E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5431W".equals(msgKey)) {
            return true;
        }
        if ("IWNR5437E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5438E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5441E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5439I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5440I".equals(msgKey)) {
            return true;
        }
        if ("IWNR5434E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5436E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5435E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5431W".equals(msgKey)) {
            return true;
        }
        if ("IWNR1248E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5449E".equals(msgKey)) {
            return true;
        }
        if ("IWNR5448W".equals(msgKey)) {
            return true;
        }
        return false;
    }
}
