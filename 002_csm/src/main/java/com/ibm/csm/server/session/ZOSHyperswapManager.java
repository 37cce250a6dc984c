package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ZOSFICONConnection;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent,
        IZOSEventManager {

    /**
     * Class name passed as the tag on log calls.
     */
    private static final String    CLASS                                 = ZOSHyperswapManager.class.getName();

    // the following are try/env variables to help work through issues / development
    private static final String    ALLOW_NON_MULI_TARGET_SYSTEM          = "com.ibm.csm.server.session.ZOSHyperswapManager.allowNonMultiTargetSystem";
    private static final String    ENABLE_OTHER_HS_SEQ_RELOAD_PROP       = "com.ibm.csm.server.session.ZOSHyperswapManager.reloadOtherHSSequence";
    // a flag that is set after the migration of the HyperSwap configuration names has completed
    private static final String    UPDATED_Z_CONFIG                      = "CompletedConfigNameMigration";
    // function for set up runs
    private static final String    USE_MOCK_VALUES                       = "com.ibm.csm.server.session.ZOSHyperswapManager.useMockValues";
    private static final String    RESET_IN_USE_SECONDARIES              = "com.ibm.csm.server.session.ZOSHyperswapManager.resetInUseSecondaries";
    private static final String    UNBOX_SECONDARIES                     = "com.ibm.csm.server.session.ZOSHyperswapManager.unboxSecondaries";

    private static final String    HYPERSWAP_SSID_ARRAY_HEADER           = "HyperSwap SSID Array    ";
    private static final String    HYPERSWAP_SWAP_ARRAY_HEADER           = "HyperSwap Swap Array    ";
    private static final String    EBCDIC_ENCODING                       = "Cp1047";
    public static final byte[]     SESSION_NAME_BYTES                    = getSessionBlankAsEBCDIC();
    protected static final int     SSID_ARRAY_HEADER_SIZE                = 92;
    private static final int       SWAP_ARRAY_HEADER_SIZE                = 48;
    protected static final int     SSID_ARRAY_ELEMENT_SIZE               = 84;
    private static final int       TOKEN_NED_ARRAY_SIZE                  = 32;
    private static final int       SWAP_ARRAY_ELEMENT_SIZE               = 92;
    // Low level function codes GDPS ZOS API
    private static final byte      LOAD_CONFIGURATION_FUNCTION_CODE      = 0x01;
    private static final byte      PERFORM_SWAP_FUNCTION_CODE            = 0x03;
    private static final byte      PURGE_CONFIGURATION_FUNCTION_CODE     = 0x04;
    private static final byte      DISABLE_HYPERSWAP_FUNCTION_CODE       = 0x14;
    private static final byte      ENABLE_HYPERSWAP_FUNCTION_CODE        = 0x15;
    private static final byte      PING_HSIB_FUNCTION_CODE               = 0x21;
    private static final byte      GET_DIRECTION_FUNCTION_CODE           = 0x22;
    private static final byte      SUSPEND_HS_FUNCTION_CODE              = 0x23;


    protected static final byte    ZOS_FICON_HDS_DISCOVER_QUERY          = 44;
    /**
     * Each HSID flag is a separate single bit, so several can be combined in one byte. For
     * example, HSID_PURGE_ALL | HSID_SECONDARY_FREEZE = 0x80 | 0x40 = 0xC0.
     */
    public static final byte       HSID_PURGE_ALL                        = (byte) 0x80;
    public static final byte       HSID_SECONDARY_FREEZE                 = (byte) 0x40;
    public static final byte    HSID_SELECT_HIGHEST_PRIORITY    = (byte) 0x20;
     // blocks HyperSwap from recognizing non multi-target systems
    public static final byte    HSID_DISALLOW_NONMULTITARGETSYSTEM = (byte) 0x10;

    private static long            requestCount                          = 1;
    private static final String    FILLER_CONSTANT                       = "_";
    private static final Object    asyncLoadHelperLock                   = new Object();
    private static final Set<AsyncLoadHelper> runningHelpers              = new HashSet<AsyncLoadHelper>();
    private static final AtomicInteger asyncLoadHelperId                 = new AtomicInteger(0);

    private static final int       SESSION_SHORT_NAME_INDEX              = 48;
    private static final int       SESSION_SHORT_NAME_FULL_LENGTH        = 16;
    private static final int       SESSION_SHORT_NAME_LENGTH             = 12;
    private static final int       SEQUENCE_SHORT_NAME_LENGTH            = 4;
    private static final int       SSID_COUNT_INDEX                      = 36;
    private static final int       SWAP_ARRAY_COUNT_INDEX                = 36;
    private static final int       SOURCE_NED_INDEX                      = 24;
    private static final int       TARGET_NED_INDEX                      = 56;
    private static final int       NED_RETURN_CODE_INDEX                 = 16;
    private static final int       NED_REASON_CODE_INDEX                 = 20;
    private static final int       DFSMSNED_BYTES_INDEX                  = 8;
    private static final String    DFSMSNED_VALUE                        = "dfsmsned";
    // MUST be a number greater than 0
    public static final int           MAXIMUM_HS_SESSIONS                = 1;

    // versions of the z/OS interface
    private static final byte ZOS_VERSION_HARDENED_FREEZE = 2;
    private static final byte ZOS_VERSION__HS = 1;

    private final static int HS_MM_TYPE_INDEX = 86;

    /**
     * This singleton is built eagerly when the class is initialized. Because the constructor is
     * protected, only subclasses and classes in the same package can create other instances.
     */
    private static final ZOSHyperswapManager    instance                      = new ZOSHyperswapManager();

    private static final int       RETURN_CODE_SUCCESSFUL                = 0;
    private static final int       RETURN_CODE_NO_CONFIG                 = 12;
    private static final int       REASON_CODE_HS_CONFIG                 = 0;
    private static final int       REASON_CODE_MM_CONFIG                 = 30;

    // suffix for sequence names when HyperSwap is degraded
    public static final String HS_DEGRADED_SUFFIX = "HS_DEGRADED";
    public static final String NO_CONFIG_BEING_LOADED = "";
    public static final String NOT_USER_DEFINED = "NOT_USER_DEFINED";

    private PeriodicPinger         pinger                                = null;
    private PeriodicPathPinger     pathPinger                            = new PeriodicPathPinger();
    /**
     * Starts cleared. configNameBeingLoaded starts at NO_CONFIG_BEING_LOADED.
     */
    private AtomicBoolean               loadLock                              = new AtomicBoolean( false );
    private String                      configNameBeingLoaded                 = NO_CONFIG_BEING_LOADED;
    // hyperswapHandlers matches up a zosid to a hyperswapHandler
    // zosHSContextes matches up the session / sequence combination to a zos hyperswap context
    private final ConcurrentHashMap<String, ZOSHyperswapContext> zosHSContextes    = new ConcurrentHashMap<String, ZOSHyperswapContext>();
    private final ZOSShortNameMap  shortNameMap = new ZOSShortNameMap();
    /**
     * Hashtable synchronizes each single call. A check-then-put across two calls is still not
     * atomic.
     */
    private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers                = new Hashtable<ZOSID, ZOSHyperswapHandler>();
    private Map<ZOSID, ZOSFICONConnection> zosConnections = new Hashtable<ZOSID, ZOSFICONConnection>();

    protected ZOSHyperswapManager() {
        Log.debug(this, CLASS, "Constructor has been run successfully");
    }

    public static ZOSHyperswapManager getInstance() {
        return instance;
    }

    public void updateRetryLoad(String session, String sequence) {
        Log.info(this,"updateRetryLoad", session + " : "+ sequence);
        ZOSHyperswapContext context = getZOSHSContext(session, sequence);
        context.setRetryLoad(true);
    }

    /**
     * Runs the HyperSwap configuration name migration once per session and sequence, while the
     * CompletedConfigNameMigration setting is absent or false. Returns true only if a reload
     * succeeded or the configuration already uses the current naming. Returns false without doing
     * anything once the setting is true.
     */
    private boolean updateLoadedConfigOnce(String sessionName, String sequenceName) {
        final String METHOD = "updateLoadedConfigOnce";
        boolean useOldHSConfigName = true;
        boolean updated = false;
        // A missing setting defaults to false, which means the migration still has to run.
        boolean doProcess = !CSMConfiguration.get(UPDATED_Z_CONFIG, false);
        Log.entry(this, METHOD, "CompletedConfigNameMigration for session " + sessionName + " and sequence "
                + sequenceName + " process? " + doProcess);
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
        SequenceInfo sequenceInfo = CSM.getCSM().getSessionManager().getSequenceInfo(sessionName, sequenceName);
        StateMgr stateMgr = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
        ZOSHardenedFreezeOption opt = getHardenedFreezeOptions(stateMgr, sequenceName);
        if (doProcess) {
            Log.debug(this, "updateLoadedConfigOnce",
                    "option " + (null != opt ? opt : "opt==NULL") + " isHSEnabled " + hyperswapHandler.isHsibEnabled()
                            + " isShadowing " + sequenceInfo.isShadowing());
            // The purge and reload are done only for the "Hardened Freeze" option, when HSIB is
            // not enabled on the handler and the sequence is shadowing. The reload is attempted
            // even if the purge fails. The naming check below runs in either case.
            if (null != opt && "Hardened Freeze".equals(opt.getOptionsName()) && !hyperswapHandler.isHsibEnabled()
                    && sequenceInfo.isShadowing()) {
                CmdResult hsResult = purgeConfiguration(sessionName, sequenceName, true);
                if (!hsResult.isSuccessful()) {
                    Log.debug(this, "updateLoadedConfigOnce", "purge failed." + hsResult);
                }
                // Marks the context for retry so that the following loadOnStart is not blocked.
                updateRetryLoad(sessionName, sequenceName);
                hsResult = loadOnStart(sessionName,true, sequenceName);
                Log.debug(this, "updateLoadedConfigOnce", "Hardened Freeze load result." + hsResult);
                if (hsResult.isSuccessful()) {
                    updated = true;
                }
            }

            // test whether the configuration is loaded under the new or the old naming convention
            boolean direction = true;
            // Both directions are tested, because the configuration may be loaded for either one.
            // A successful load in either direction under the new name counts as current.
            HSIBCommandResult resultForwardNewName = hyperswapHandler.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(), direction, sequenceName, false);
            HSIBCommandResult resultReverseNewName = hyperswapHandler.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(), !direction, sequenceName, false);
            if (!resultForwardNewName.isSuccessfulLoad() && !resultReverseNewName.isSuccessfulLoad()) {
                // Reached only when neither direction loads under the new name. If the old name
                // also fails in both directions, nothing is purged and the result stays false.
                HSIBCommandResult resultForwardOldName = hyperswapHandler.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(), direction, sequenceName, true);
                HSIBCommandResult resultReverseOldName = hyperswapHandler.loadTest(sessionName, hyperswapHandler.getDefaultTimeout(), !direction, sequenceName, true);
                // if either of these work, then it is using an old name, so purge and reload it.
                if (resultForwardOldName.isSuccessfulLoad() || resultReverseOldName.isSuccessfulLoad()) {
                    CmdResult hsResult = purgeConfiguration(sessionName, sequenceName, true);
                    // If this purge fails, no reload is attempted and the result stays false.
                    if (hsResult.isSuccessful()) {
                        // setup context so next load is not blocked.
                        updateRetryLoad(sessionName, sequenceName);
                        hsResult = loadOnStart(sessionName, true, sequenceName);
                        if (hsResult.isSuccessful()) {
                            updated = true;
                        }
                    }
                }
            }
            else {
                Log.debug(this, "updateLoadedConfigOnce", "Already using the current methodology for naming of HS sessions.");
                updated = true;
            }
        }
        Log.exit(this, METHOD);
        return updated;
    }


    /**
     * Like getSsidMap, but it covers the sequences already loaded rather than the ones about to be
     * loaded.
     */
    protected Map<SSIDPair, List<Pair>> getSsidMapFromLoadedSeqs(String sessionName, boolean preparedOnly, boolean ignoreNew, String sequenceName) {
        return getSsidMap(sessionName, preparedOnly, ignoreNew, sequenceName, findAllLoadedSequences(sessionName, sequenceName));
    }

    protected Map<SSIDPair, List<Pair>> getSsidMap(String sessionName, boolean preparedOnly, boolean ignoreNew, String sequenceName) {
        return getSsidMap(sessionName, preparedOnly, ignoreNew, sequenceName, findSequencesToLoad(sessionName, sequenceName));
    }

    /**
     * Groups the pairs of every sequence in seqsToLoad by their source/target SSID pair. The
     * LinkedHashMap keeps the SSID pairs in the order they are first seen. Entries whose list ends
     * up empty are removed before returning, so a caller never gets an SSID pair with no pairs.
     */
    protected Map<SSIDPair, List<Pair>> getSsidMap(String sessionName, boolean preparedOnly, boolean ignoreNew, String sequenceName, ArrayList<SequenceInfo> seqsToLoad) {
        final String METHOD = "getSsidMap";
        Log.entry(this, METHOD, "preparedOnly = " + preparedOnly + ", ignoreNew = " + ignoreNew);

        Map<SSIDPair, List<Pair>> ssids = new LinkedHashMap<SSIDPair, List<Pair>>();

        // With no sequence list, only the named session and sequence are used, taken from that
        // session's state manager.
        if (seqsToLoad == null || seqsToLoad.isEmpty()) {
            // no sequences given, so build a list of one from the state manager
            ArrayList<SequenceInfo> newSeqArray = new ArrayList<SequenceInfo>();
            // This takes the state manager by session name. The caller's sessionName is used here,
            // not the name from any SequenceInfo.
            newSeqArray.add(StateMgr.getStateMgr(sessionName).getSequenceInfo(sequenceName));
            seqsToLoad = newSeqArray;
        }

        // iterate over all sequences in the group
        for (SequenceInfo seq : seqsToLoad) {
            Log.info(this, METHOD, "retrieving pair configuration for session " + seq.getSessionName() + " and sequence " + seq.getSequenceName());
            PairInfo allPairInfo = getSessionMgr().getPairInfo(seq.getSessionName(), seq.getSequenceName());

            Pair[] pairs = allPairInfo.getPairs();

            // A sequence with no pairs adds nothing, and the other sequences are still processed.
            if (pairs == null) {
                Log.warning(this, METHOD, "pairs are null");
                continue;
            }

            Log.info(this, METHOD, "number pairs: " + pairs.length + " Pairs: " + pairs.toString());
            // do not want to filter new pairs if any pair is in HW CG.

            boolean isInHWCG = setIsHWCG(seq.getSessionName(), seq.getSequenceName());

            int len = pairs.length;
            for (int i = 0; i < len; i++) {
                try {
                    ESSVolumeIdentification srcId = new ESSVolumeIdentification(pairs[i].getSourceID());
                    ESSVolumeIdentification tgtId = new ESSVolumeIdentification(pairs[i].getTargetID());
                    // An SSID of -1 means the identifier did not carry one, so it is derived from
                    // the box name and LSS.
                    if (srcId.getSsid() == -1) {
                        srcId.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(srcId.getBoxName(), srcId.getLss()));
                    }
                    if (tgtId.getSsid() == -1) {
                        tgtId.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(tgtId.getBoxName(), tgtId.getLss()));
                    }
                    SSIDPair pair = new SSIDPair(srcId, tgtId);
                    List<Pair> pairList = null;
                    // Pairs from different sequences that share an SSID pair go into the same
                    // list.
                    if (ssids.get(pair) != null) {
                        pairList = ssids.get(pair);
                    } else {
                        pairList = new LinkedList<Pair>();
                    }
                    boolean addPair = true;
                    // filter by prepared state and by new pairs as requested
                    if (preparedOnly || ignoreNew) {
                        if (preparedOnly && (pairs[i].getState().equalsIgnoreCase("Prepared"))) {
                            addPair = true;
                        } else if (preparedOnly) {
                            addPair = false;
                        }

                        // if not in HWCG and ignoring new pairs they only want to know if the pair is new
                        if (!isInHWCG && ignoreNew && pairs[i].isNew()) {
                            addPair = false;
                        }
                        else if (isInHWCG && ignoreNew) {
                            // if it is in HWCG then we have to look it up
                            // is in HW hardened freeze of any kind?
                            PairLocal pl = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), sessionName);
                            if (null == pl || !pl.getIsInHWConsistencyGroup()) {
                                addPair = false;
                            }
                        }
                    }
                    if (addPair) {
                        Log.info(this, METHOD, "adding pair with source " + pairs[i].getSourceID() + " and target " + pairs[i].getTargetID() + " to ssid map");
                        pairList.add(pairs[i]);
                    }
                    // The entry is stored even when the pair was filtered out. The pass after the
                    // loop removes SSID pairs whose lists stayed empty.
                    ssids.put(pair, pairList);
                }
                catch (VolumeBuildException e1) {
                    Log.exception(this, METHOD, e1);
                }
            }
        }

        Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
            List<Pair> l = entry.getValue();
            if (l.isEmpty()) {
                itr.remove();
            }
        }
        Log.exit(this, METHOD);
        return ssids;
    }

    /**
     * Flattens the grouped pairs in the map's key order. For a map from getSsidMap, that is the
     * order in which SSID pairs were first seen.
     */
    protected List<Pair> getPairs(Map<SSIDPair, List<Pair>> ssids) {
        List<Pair> pairs = new LinkedList<Pair>();
        Iterator<SSIDPair> itr = ssids.keySet().iterator();
        while (itr.hasNext()) {
            pairs.addAll(ssids.get(itr.next()));
        }
        return pairs;
    }

    protected byte[] getSsidArrayHeader(Map<SSIDPair, List<Pair>> ssids, List<Pair> pairs, String sessionName,
            byte functionCode, byte policy, int size, String sequenceName, boolean useOldHSConfigName)
            throws UnsupportedEncodingException {
        boolean sessionDirection = true;
        // An empty session name always gives the forward direction (true) without a database
        // lookup. Any other name reads the direction stored for that session and sequence.
        if ( sessionName.equals("") ) {
            sessionDirection = true;
        }
        else {
            sessionDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
        }
        return getSsidArrayHeader(ssids, pairs, sessionName, functionCode, policy, size, sessionDirection,
                sequenceName, useOldHSConfigName, findSequencesToLoad(sessionName, sequenceName));
    }

}
