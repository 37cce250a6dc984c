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
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.csm.server.log.RMLog;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.util.Collection;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import java.util.Date;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import java.util.stream.Collectors;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.HSRPPathElement;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRAHeader;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.ess.api.client.hyperswap.HSRPSSIDElement;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.ha.HaManager;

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

    private byte[] getSsidArrayHeader(Map<SSIDPair, List<Pair>> ssids, List<Pair> pairs, String sessionName, byte functionCode,
            byte policy, int size, boolean sessionDirection, String sequenceName, boolean useOldHSConfigName,
            ArrayList<SequenceInfo> seqsToLoad) throws UnsupportedEncodingException {
        final String METHOD = "getSsidArrayHeader";
        Log.entry(this, METHOD);

        // The fields below add up to exactly 92 bytes: 24 + 1 + 1 + 1 + 1 + 4 + 4 + 4 + 8 + 16 + 8
        // + 8 + 4 + 2 + 1 + 1 + 4. Adding or resizing a field shifts every later offset and breaks
        // the 92-byte size that getSSIDArray assumes. The asserts only check lengths when the JVM
        // runs with assertions enabled.
        byte[] loadStruct = new byte[SSID_ARRAY_HEADER_SIZE];
        int arrayOffset = 0;
        boolean isUserDefinedCGName = false;
        String iosSessionName = sessionName;
        
        // A user-defined consistency group name, when present, replaces the session name sent to
        // IOS and switches the config token and short name to that mode. A non-empty sessionName
        // needs a known state manager and sequence, or this throws.
        if (sessionName != null && !sessionName.equals("")) {
            StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
            SequenceInfo sq = sm.getSequenceInfo(sequenceName);
            String userDefinedCG = sq.getUserDefinedCGName(); 
            
            if (userDefinedCG != null && !userDefinedCG.equals("")) {
                iosSessionName = userDefinedCG;
                isUserDefinedCGName = true;
            }
        }
        
        // CommandCode
        byte[] header = HYPERSWAP_SSID_ARRAY_HEADER.getBytes(EBCDIC_ENCODING);
        assert header.length == 24;
        System.arraycopy(header, 0, loadStruct, arrayOffset, header.length);
        arrayOffset += header.length;

        // Version
        loadStruct[arrayOffset] = getVersion(sessionName, sequenceName);
        arrayOffset++;

        // FunctionCode
        loadStruct[arrayOffset] = functionCode;
        arrayOffset++;

        // Policy
        loadStruct[arrayOffset] = policy;
        arrayOffset++;

        // Hyperswap and Policy byte2
        loadStruct[arrayOffset] = 0;
        byte hsid_policyByte2[] = new byte[1];
        hsid_policyByte2[0] = 0;
        // The three flag values are distinct bits (0x40, 32 and 16), so OR-ing them lets any
        // combination be set in the one byte.
        if (isAvoidFullCopyBitNeeded(sessionName, functionCode, sequenceName, seqsToLoad)) {
            /* Avoid full copy bit */
            hsid_policyByte2[0] |= 0x40;
        }
        /* Set the state of this bit based on whether the resetInUseSecondary was specified by user */
        hsid_policyByte2[0] |= getResetUCBNALOCOption(sessionName, sequenceName);
        hsid_policyByte2[0] |= getUnboxSecondaryOption(sessionName, sequenceName);
        // This copy overwrites the zero placed at this offset just above.
        System.arraycopy(hsid_policyByte2, 0, loadStruct, arrayOffset, hsid_policyByte2.length);
        arrayOffset++;

        // Load Length
        byte[] loadLength = ByteArrayConverter.buildByteArrayFromInteger(size);
        assert loadLength.length == 4;
        System.arraycopy(loadLength, 0, loadStruct, arrayOffset, loadLength.length);
        arrayOffset += loadLength.length;

        // SSID Array Size
        byte[] ssidSize = ByteArrayConverter.buildByteArrayFromInteger(ssids.values().size() * SSID_ARRAY_ELEMENT_SIZE);
        assert ssidSize.length == 4;
        System.arraycopy(ssidSize, 0, loadStruct, arrayOffset, ssidSize.length);
        arrayOffset += ssidSize.length;

        // # of SSIDs
        byte[] ssidCount = ByteArrayConverter.buildByteArrayFromInteger(ssids.values().size());
        assert ssidCount.length == 4;
        System.arraycopy(ssidCount, 0, loadStruct, arrayOffset, ssidCount.length);
        arrayOffset += ssidCount.length;

        // Configuration Name Token
        byte[] configToken = buildConfigurationToken(pairs, sessionName, sessionDirection, sequenceName, isUserDefinedCGName);
        assert configToken.length == 8;
        System.arraycopy(configToken, 0, loadStruct, arrayOffset, configToken.length);
        arrayOffset += configToken.length;

        // The configuration flag forces the old config name format even when the caller did not
        // ask for it.
        if (CSMConfiguration.get("testOldSessionName", false)) {
            Log.debug(this, METHOD, "Testing old config name. ");
            useOldHSConfigName = true;
        }
        
        // Config Name - used for abridged name, used internally
        byte[] sessionShortName = getSessionShortName(sessionName, sequenceName, useOldHSConfigName, iosSessionName, isUserDefinedCGName).getBytes(EBCDIC_ENCODING);
        assert sessionShortName.length == SESSION_SHORT_NAME_FULL_LENGTH;
        System.arraycopy(sessionShortName, 0, loadStruct, arrayOffset, sessionShortName.length);
        arrayOffset += sessionShortName.length;

        // Request Token
        long requestToken = getAndIncRequestCount();
        byte[] requestTokenBytes = ByteArrayConverter.buildByteArrayFromLong(requestToken);
        assert requestTokenBytes.length == 8;
        System.arraycopy(requestTokenBytes, 0, loadStruct, arrayOffset, requestTokenBytes.length);
        arrayOffset += requestTokenBytes.length;

        // Source system serial number
        long sourceSystemNumber = 0;
        byte[] sourceSystemNumberBytes = ByteArrayConverter.buildByteArrayFromLong(sourceSystemNumber);
        assert sourceSystemNumberBytes.length == 8;
        System.arraycopy(sourceSystemNumberBytes, 0, loadStruct, arrayOffset, sourceSystemNumberBytes.length);
        arrayOffset += sourceSystemNumberBytes.length;

        // Input parameter list
        int inputParmList = 0;
        byte[] inputParmListBytes = ByteArrayConverter.buildByteArrayFromInteger(inputParmList);
        assert inputParmListBytes.length == 4;
        System.arraycopy(inputParmListBytes, 0, loadStruct, arrayOffset, inputParmListBytes.length);
        arrayOffset += inputParmListBytes.length;

        // Subchannel
        byte[] subchannelBytes = new byte[2];
        System.arraycopy(subchannelBytes, 0, loadStruct, arrayOffset, subchannelBytes.length);
        arrayOffset += subchannelBytes.length;

        //Check HS command for Freeze/Hardened Freeze
        byte[] hsOrFreezeByte = new byte[1];
        hsOrFreezeByte[0] = getHardenedFreezeOption(sessionName, sequenceName);
        System.arraycopy(hsOrFreezeByte, 0, loadStruct, arrayOffset, hsOrFreezeByte.length);
        arrayOffset += hsOrFreezeByte.length;
        
        // for MT hyperswaps, priority byte
        byte priority = getMultiTargetPriority(sessionName, sequenceName, sessionDirection);
        loadStruct[arrayOffset] = priority;
        arrayOffset++;

        // Reserved
        byte[] reserved = new byte[4];
        System.arraycopy(reserved, 0, loadStruct, arrayOffset, reserved.length);
        arrayOffset += reserved.length;

        Log.exit(this, METHOD, loadStruct.length);
        return loadStruct;
    }

    /**
     * Only the first 72 bytes are written. The remaining 20 bytes of the 92-byte header stay zero,
     * as a new Java array is zero-filled. The version is fixed at 1 instead of coming from the
     * session.
     */
    protected byte[] getDeviceSsidArrayHeader(String[] essVolIDs, byte functionCode, byte policy, int size)
            throws UnsupportedEncodingException {
        final String METHOD = "getDeviceSsidArrayHeader";
        
        byte[] loadStruct = new byte[SSID_ARRAY_HEADER_SIZE];
        int arrayOffset = 0;
        
        // CommandCode
        byte[] header = HYPERSWAP_SSID_ARRAY_HEADER.getBytes(EBCDIC_ENCODING);
        assert header.length == 24;
        System.arraycopy(header, 0, loadStruct, arrayOffset, header.length);
        arrayOffset += header.length;

        // Version
        loadStruct[arrayOffset] = 1;
        arrayOffset++;

        // FunctionCode
        loadStruct[arrayOffset] = functionCode;
        arrayOffset++;

        // Policy
        loadStruct[arrayOffset] = policy;
        arrayOffset++;

        // Hyperswap and Policy byte2
        loadStruct[arrayOffset] = 0;
        arrayOffset++;

        // Load Length
        byte[] loadLength = ByteArrayConverter.buildByteArrayFromInteger(size);
        assert loadLength.length == 4;
        System.arraycopy(loadLength, 0, loadStruct, arrayOffset, loadLength.length);
        arrayOffset += loadLength.length;

        // SSID Array Size
        byte[] ssidSize = ByteArrayConverter.buildByteArrayFromInteger(essVolIDs.length * SSID_ARRAY_ELEMENT_SIZE);
        assert ssidSize.length == 4;
        System.arraycopy(ssidSize, 0, loadStruct, arrayOffset, ssidSize.length);
        arrayOffset += ssidSize.length;

        // # of SSIDs
        byte[] ssidCount = ByteArrayConverter.buildByteArrayFromInteger(essVolIDs.length);
        assert ssidCount.length == 4;
        System.arraycopy(ssidCount, 0, loadStruct, arrayOffset, ssidCount.length);
        arrayOffset += ssidCount.length;

        // Configuration Name Token
        byte[] configToken = buildEmptyConfigurationToken();
        assert configToken.length == 8;
        System.arraycopy(configToken, 0, loadStruct, arrayOffset, configToken.length);
        arrayOffset += configToken.length;

        // Config Name - used for abridged name, used internally
        byte[] sessionShortName = SESSION_NAME_BYTES;
        assert sessionShortName.length == SESSION_SHORT_NAME_FULL_LENGTH;
        System.arraycopy(sessionShortName, 0, loadStruct, arrayOffset, sessionShortName.length);
        arrayOffset += sessionShortName.length;

        // Request Token
        long requestToken = getAndIncRequestCount();
        byte[] requestTokenBytes = ByteArrayConverter.buildByteArrayFromLong(requestToken);
        assert requestTokenBytes.length == 8;
        System.arraycopy(requestTokenBytes, 0, loadStruct, arrayOffset, requestTokenBytes.length);
        arrayOffset += requestTokenBytes.length;

        Log.exit(this, METHOD, loadStruct.length);
        return loadStruct;
    }

    /**
     * Produces 16 EBCDIC blanks for the config name field. The fallback array also has 16 bytes,
     * so the header's length assert still holds if the encoding is unavailable.
     */
    private static byte[] getSessionBlankAsEBCDIC() {
        final String METHOD = "getSessionBlankAsEBCDIC()";

        try {
            return "                ".getBytes(EBCDIC_ENCODING);
        } catch (UnsupportedEncodingException e) {
            Log.exception(CLASS, METHOD, e);
        }

        return new byte[] { 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28,
                0x28 };
    }

    // special disallow logic for multi-target sessions
    protected boolean isDisallowNonMultiTargetSystem(String sessionName) {
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return false;
        }
        if (!stateMgr.isMultiTargetMMRules()) {
            return false;
        }
        // A multi-target session disallows non-multi-target systems unless a per-session property,
        // keyed with the session name as suffix, allows them.
        return !CSMConfiguration.get(
                ALLOW_NON_MULI_TARGET_SYSTEM + "." + sessionName, false);
    }

    protected boolean isHardwareReservesSupportSet(String sessionName) {
        final String METHOD = "isHardwareReservesSupportSet";
        boolean enableHwReservesServerDefault = CSMConfiguration.get(
                CSMConfiguration.HYPERSWAP_HARDWARE_RESERVE_SUPPORT, false);

        // this setting will override any session setting of hardwareReservesOption if ever set
        if (enableHwReservesServerDefault) {
            Log.exit(this, METHOD,
                    "default for the server is set to enable hardware reserves...this will override session settings");
            return enableHwReservesServerDefault;
        }

        try {
            // else set to check session
            StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
            if (stateMgr == null) {
                Log.exit(this, METHOD, "returning default server value enableHardwareReserves: "
                        + enableHwReservesServerDefault);
                return enableHwReservesServerDefault;
            }

            ZOSHardwareReservesOption zhro = (ZOSHardwareReservesOption) stateMgr.getCopyRules().getOptions()
                    .get("Hardware Reserves");
            
            if (zhro != null) {
                Log.exit(this, METHOD, "hardwareReservesOption in Rules was set to " + zhro.isSet());
                return zhro.isSet();
            }

        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        Log.exit(this, METHOD,
                "returning default server value enableHardwareReserves: " + enableHwReservesServerDefault);
        return enableHwReservesServerDefault;
    }

    protected boolean updateHardwareReservesSupportOption() {
        // Returns true whenever the property exists, whatever its value.
        String prop = CSMConfiguration.get(CSMConfiguration.HYPERSWAP_HARDWARE_RESERVE_SUPPORT);
        if (prop != null) {
            return true;
        }
        return false;
    }

    // determines if MT priority bit should be set
    protected boolean isMultiTargetPriorityBitNeeded(String sessionName) {
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return false;
        }

        HyperSwapPriorityOption opt = (HyperSwapPriorityOption) stateMgr.getCopyRules().getOptions()
                .get("HyperSwapPriorityOption");

        if (opt == null) {
            return false;
        }

        // The bit is needed only when the priority option exists and IOS is not left to choose the
        // target site.
        return !opt.isAllowIOSToDetermineTargetSite();
    }

    private byte getMultiTargetPriority(String sessionName, String sequenceName, boolean direction) {
        final String METHOD = "getMultiTargetPriority";
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return 1;
        }

        CopyRules cr = stateMgr.getCopyRules();
        HyperSwapPriorityOption opt = (HyperSwapPriorityOption) cr.getOptions().get("HyperSwapPriorityOption");

        if (opt == null) {
            return 1;
        }

        String targetSite;
        if (direction) {
            // sequenceName must contain "-". With direction true the target site is the part after
            // the first "-", otherwise the part before it. For "H1-H2" and direction true, the
            // target is "H2".
            targetSite = sequenceName.split("-")[1];
        } else {
            targetSite = sequenceName.split("-")[0];
        }

        // The priority is the 1-based position of the target site in the priority list. With sites
        // [H1, H2, H3] and target "H2" it is 2. A missing state manager, a missing option or an
        // unknown site all give 1.
        byte i = 1;
        for (String site : opt.getSitesInPriorityOrder()) {
            if (targetSite.equals(site)) {
                return i;
            }
            i++;
        }

        Log.error(this, METHOD, "Site not found:" + targetSite);
        return 1;
    }
    
    
    private StateMgr getStateMgr(String sessionName) {
        // Returns null when either the session manager or the session's state manager is absent.
        SessionMgr sessionMgr = getSessionMgr();
        if(sessionMgr == null) {
            return null;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return null;
        } else {
            return stateMgr;
        }
    }
    
    private Hashtable<String, Options>getHSOptions(String sessionName) {
        // Any failure, including an unknown session, yields null instead of an exception.
        try {
            CopyRules rules =getStateMgr(sessionName).getCopyRules();
            if (null == rules) {
                return null;
            }
            return rules.getOptions();
        } catch (Exception e) {
            return null;
        }
    }
    
    private byte getHardenedFreezeOption(String sessionName, String sequenceName) {
        final String METHOD = "getHardenedFreezeOption";
        HyperswapOptions hsOpt = null;
        // The result is 1 only when the session rules are not MM HyperSwap rules and no set
        // HYPERSWAP option is found. A null options table or any other exception gives 0.
        if (null == sessionName || null == getStateMgr(sessionName)) {
            return 0;
        }
        try {
            
            hsOpt = (HyperswapOptions) getHSOptions(sessionName).get("HYPERSWAP");
            
            if(hsOpt == null){
            // Fall back to the per-sequence key only when the plain HYPERSWAP key has no option.
            hsOpt = (HyperswapOptions)getHSOptions(sessionName).get("HYPERSWAP"+sequenceName);            
            }
            //Hardened Freeze bit is not set for MM hyperswaps
            if (getStateMgr(sessionName).getCopyRules() instanceof MMHyperswapRules) {
                return 0;
            }
            
            // using HS FREEZE - do not set hardened freeze
            if ((hsOpt != null && hsOpt.isSet())) {
                return 0;
            
            //Flag is not set, so set hardned freeze
            } else {
                return 1;
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, "exception caught during option retrieval ", e);
            return 0;
        }
    }

    private MMHyperswapOptions getMMHSOptions(String sessionName, String sequenceName) {
        final String METHOD = "getMMHSOptions";
        MMHyperswapOptions hsOpt;
        Hashtable<String, Options> hsOptions =  getHSOptions(sessionName);
        if (null == hsOptions) {
            return null;
        }
        try {
            hsOpt = (MMHyperswapOptions) hsOptions.get("MMHYPER");

            // For multi-target rules, the per-sequence option replaces the plain MMHYPER one even
            // when the per-sequence lookup yields null.
            if (getStateMgr(sessionName).isMultiTargetMMRules()) {
                hsOpt = (MMHyperswapOptions) getHSOptions(sessionName).get(
                        "MMHYPER" + sequenceName);
            }

            return hsOpt;
        } catch (NullPointerException npe) {
            Log.exception(this, METHOD, "exception caught during option retrieval ", npe);
            return null;
        }
    }

    private byte getUnboxSecondaryOption(String sessionName, String sequenceName) {
        MMHyperswapOptions mmOpt = getMMHSOptions(sessionName, sequenceName);
        if (mmOpt != null) {
            Log.info(this, "getUnboxSecondaryOption", "unboxSec: " + mmOpt.isUnboxSecondaries());
            // The server-wide property turns the bit on only when the session has MM HyperSwap
            // options, because a null mmOpt skips this check.
            if (mmOpt.isUnboxSecondaries()
                    || CSMConfiguration
                            .get(UNBOX_SECONDARIES, false)) {
                return 16;
            }
        }
        return 0;
    }

    private byte getResetUCBNALOCOption(String sessionName, String sequenceName) {
        MMHyperswapOptions mmOpt = getMMHSOptions(sessionName, sequenceName);
        if (mmOpt != null) {
            Log.info(this, "getResetUCBNALOCOption", "restInUseBySecs: " + mmOpt.isResetInUseSecondaries());
            // As with unbox, the server-wide property only applies when MM HyperSwap options exist
            // for the session.
            if (mmOpt.isResetInUseSecondaries()
                    || CSMConfiguration.get(RESET_IN_USE_SECONDARIES,
                            false)) {
                return 32;
            }
        }
        return 0;
    }

    /**
     * Preloads the arrays
     * 
     * @param ssids
     *            the SSID pairs with their volume pairs
     * @param sessionDirection
     *            true to keep the source/target order of the SSID pairs
     * @return the SSID array bytes
     * @throws UnsupportedEncodingException
     */
    private byte[] getSSIDArray(Map<SSIDPair, List<Pair>> ssids, boolean sessionDirection)
            throws UnsupportedEncodingException {
        // Each entry is 32 + 32 + 2 + 2 + 4 + 4 + 8 = 84 bytes, matching the SSID Array Size
        // written into the header. For a Map, values().size() equals size(), so both counts agree.
        byte[] array = new byte[SSID_ARRAY_ELEMENT_SIZE * ssids.values().size()];
        // start offset after 92-byte header arrangement, 84 bytes for each SSID struct, plus 48
        int offset = SSID_ARRAY_HEADER_SIZE + (SSID_ARRAY_ELEMENT_SIZE * ssids.size()) + SWAP_ARRAY_HEADER_SIZE;
        int arrayOffset = 0;

        Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
            SSIDPair pair = entry.getKey();

            ESSVolumeIdentification source = null;
            ESSVolumeIdentification target = null;
            byte[] tokenNEDBytes = null;

            // if from the copy relationship order is same
            if (sessionDirection) {
                source = pair.source;
                target = pair.target;
            } else {
                // reversed pair direction
                source = pair.target;
                target = pair.source;
            }

            tokenNEDBytes = buildTokenNED(source);
            assert tokenNEDBytes.length == TOKEN_NED_ARRAY_SIZE;
            System.arraycopy(tokenNEDBytes, 0, array, arrayOffset, tokenNEDBytes.length);
            arrayOffset += tokenNEDBytes.length;

            tokenNEDBytes = buildTokenNED(target);
            assert tokenNEDBytes.length == TOKEN_NED_ARRAY_SIZE;
            System.arraycopy(tokenNEDBytes, 0, array, arrayOffset, tokenNEDBytes.length);
            arrayOffset += tokenNEDBytes.length;

            byte[] srcSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(source.getSsid());
            byte[] tgtSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(target.getSsid());

            assert srcSsidName.length == 2;
            assert tgtSsidName.length == 2;

            System.arraycopy(srcSsidName, 0, array, arrayOffset, srcSsidName.length);
            arrayOffset += srcSsidName.length;
            System.arraycopy(tgtSsidName, 0, array, arrayOffset, tgtSsidName.length);
            arrayOffset += tgtSsidName.length;

            byte[] offsetBytes = ByteArrayConverter.buildByteArrayFromInteger(offset);
            assert offsetBytes.length == 4;
            System.arraycopy(offsetBytes, 0, array, arrayOffset, offsetBytes.length);
            arrayOffset += offsetBytes.length;

            // Advance the offset only after it has been written, so each entry points at the start
            // of its own volume pairs rather than the next one's.
            offset += entry.getValue().size() * SWAP_ARRAY_ELEMENT_SIZE;

            // flags
            byte[] flags = ByteArrayConverter.buildByteArrayFromInteger(0);
            assert flags.length == 4;
            System.arraycopy(flags, 0, array, arrayOffset, flags.length);
            arrayOffset += flags.length;

            long reserved = 0;
            byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromLong(reserved);
            assert reservedBytes.length == 8;
            System.arraycopy(reservedBytes, 0, array, arrayOffset, reservedBytes.length);
            arrayOffset += reservedBytes.length;
        }

        return array;
    }


    
	/**
	 * The 48-byte header holds a 24-byte Cp1047 eye-catcher, a byte set to 1, 3 pad bytes, the
	 * array size in bytes at offset 28, 4 pad bytes, the entry count at offset 36 and 8 reserved
	 * bytes at offset 40. For 3 pairs the size is 276 and the count is 3.
	 */
	private byte[] getSwapArrayHeader(List<Pair> pairs) throws UnsupportedEncodingException {
    	final byte[] loadStruct = new byte[SWAP_ARRAY_HEADER_SIZE];	// large enough to build the create/load struct
    	int arrayOffset = 0;
    	final byte [] swapHeader = HYPERSWAP_SWAP_ARRAY_HEADER.getBytes(EBCDIC_ENCODING);
    	assert swapHeader.length == 24;
        System.arraycopy(swapHeader, 0, loadStruct, arrayOffset, swapHeader.length);
    	arrayOffset+=swapHeader.length;

    	loadStruct[arrayOffset] = 1;
    	arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	// Must match the 92-byte entry built by getSwapArray.
    	byte [] swapSize = ByteArrayConverter.buildByteArrayFromInteger(pairs.size() * SWAP_ARRAY_ELEMENT_SIZE);
    	assert swapSize.length == 4;
        System.arraycopy(swapSize, 0, loadStruct, arrayOffset, swapSize.length);
    	arrayOffset+=swapSize.length;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	byte [] swapCount = ByteArrayConverter.buildByteArrayFromInteger(pairs.size());
    	assert swapCount.length == 4;
        System.arraycopy(swapCount, 0, loadStruct, arrayOffset, swapCount.length);
    	arrayOffset+=swapCount.length;

		long reserved = 0L;
    	byte [] reservedBytes = ByteArrayConverter.buildByteArrayFromLong(reserved);
    	assert reservedBytes.length == 8;
        System.arraycopy(reservedBytes, 0, loadStruct, arrayOffset, reservedBytes.length);
    	arrayOffset+=reservedBytes.length;

		return loadStruct;
    }

    /**
     * Builds one 92-byte entry per pair: four zero ints (16 bytes), the source and target SSID (2
     * bytes each), a zero offset (4), the source and target NED (32 each) and a reserved int (4).
     * With direction false, each pair's target is written as the source.
     */
    private byte[] getSwapArray(List<Pair> pairs, boolean direction) throws UnsupportedEncodingException, VolumeBuildException 
    {

        // swap array struct is 92 bytes each...
    	
    	byte[]						array = new byte[SWAP_ARRAY_ELEMENT_SIZE * pairs.size()];
    	int 							arrayOffset = 0;
        Iterator<Pair>	itr = pairs.iterator();
        while (itr.hasNext()) {
            ESSVolumeIdentification source = null;
            ESSVolumeIdentification target = null;            
            
            Pair pair = itr.next();
    		if (direction) {
    			source = new ESSVolumeIdentification(pair.getSourceID());
    			target = new ESSVolumeIdentification(pair.getTargetID());
    		} else {
    			source = new ESSVolumeIdentification(pair.getTargetID());
    			target = new ESSVolumeIdentification(pair.getSourceID());
    		}
    		// An SSID of -1 means it is not yet known. It is derived from the box name and LSS
    		// before it is written.
    		if (source.getSsid() == -1) {
    		   	source.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(source.getBoxName(), source.getLss()));
    		}
    		if (target.getSsid() == -1) {
    	    	 target.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(target.getBoxName(), target.getLss()));
    		}
    		byte[] stepNum = ByteArrayConverter.buildByteArrayFromInteger(0);
    		assert stepNum.length == 4;
            System.arraycopy(stepNum, 0, array, arrayOffset, stepNum.length);
        	arrayOffset+=stepNum.length;
    		byte[] stepReturnCode = ByteArrayConverter.buildByteArrayFromInteger(0);
    		assert stepReturnCode.length == 4;
            System.arraycopy(stepReturnCode, 0, array, arrayOffset, stepReturnCode.length);
        	arrayOffset+=stepReturnCode.length;
    		byte[] stepReasonCode = ByteArrayConverter.buildByteArrayFromInteger(0);
    		assert stepReasonCode.length == 4;
            System.arraycopy(stepReasonCode, 0, array, arrayOffset, stepReasonCode.length);
        	arrayOffset+=stepReasonCode.length;
            byte[] flags = ByteArrayConverter.buildByteArrayFromInteger(0);
            assert flags.length == 4;
            System.arraycopy(flags, 0, array, arrayOffset, flags.length);
            arrayOffset+=flags.length;
            
            byte[] srcSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(source.getSsid());
            byte[] tgtSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(target.getSsid());
        
    		assert srcSsidName.length == 2;
    		assert tgtSsidName.length == 2;
            System.arraycopy(srcSsidName, 0, array, arrayOffset, srcSsidName.length);	//2 bytes
        	arrayOffset+=srcSsidName.length;
            System.arraycopy(tgtSsidName, 0, array, arrayOffset, tgtSsidName.length);	//2 bytes
        	arrayOffset+=tgtSsidName.length;  
                    
            // additional offset...currently always zero
            final byte[] offsetBytes = ByteArrayConverter.buildByteArrayFromInteger(0);
            assert offsetBytes.length == 4;
            System.arraycopy(offsetBytes, 0, array, arrayOffset, offsetBytes.length);
        	arrayOffset+=offsetBytes.length;  
            
            byte[] fromNED = buildNED(source);
        	assert fromNED.length == 32;
            System.arraycopy(fromNED, 0, array, arrayOffset, fromNED.length);
        	arrayOffset+=fromNED.length;

            byte[] toNED = buildNED(target);
        	assert toNED.length == 32;
            System.arraycopy(toNED, 0, array, arrayOffset, toNED.length);
        	arrayOffset+=toNED.length;

            int reserved = 0;
    		byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromInteger(reserved);
    		assert reservedBytes.length == 4;
            System.arraycopy(reservedBytes, 0, array, arrayOffset, reservedBytes.length);
        	arrayOffset+=reservedBytes.length;  

        }

        return array;
    }

    // orders pairs by their source ID
    private class TokenCreatorPairComparator implements Comparator<Pair>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Pair pair1, Pair pair2) {
            return pair1.getSourceID().compareTo(pair2.getSourceID());
        }
    }
    
    /**
     * The token is two ints: the number of copy sets and a hash over "source:target" strings plus
     * the policy bits. Both list order and direction change the hash, because "A:B" and "B:A" hash
     * differently.
     */
    private byte[] buildConfigurationToken(List<Pair> copysets, String sessionName, boolean sessionDirection, String sequenceName, boolean isUserDefinedCGName) {
        final String METHOD = "buildConfigurationToken";
         
        int hashCode = 1;
        int prime = 31;
        
        // Sorts the caller's list in place.
        if (isUserDefinedCGName) {
            // Sort the list so the token does not depend on the order of the copy sets
            Collections.sort(copysets, new TokenCreatorPairComparator());
        }
    
        Iterator<Pair>	itr = copysets.iterator();
        while (itr.hasNext()) {
            Pair pair = itr.next();
            String sourceVol = null;
            String targetVol = null;
            if (sessionDirection) {
                sourceVol = pair.getSourceID();
                targetVol = pair.getTargetID();
            } else {
                sourceVol = pair.getTargetID();
                targetVol = pair.getSourceID();
            }
            String thePair = sourceVol + ":" + targetVol;
            hashCode = prime * hashCode + thePair.hashCode();
        }
        
        byte policyBits = 0;
        // An empty session name skips the policy lookup and hashes as policy 0.
        if (!sessionName.equals("")) {
        	policyBits = getPolicyBits(sessionName, sequenceName);
        }
        
        hashCode = prime * hashCode + policyBits;
        final int[] arr = { copysets.size(), hashCode };
        Log.debug(this, METHOD, "hashCode: " + hashCode);
        return ByteArrayConverter.buildByteArrayFromIntArray(arr);
    }
    
    /**
     * Matches the result for an empty copy-set list with policy 0 (second int 31 * 1 + 0 = 31),
     * except that the count is replaced by a random int. The Random is seeded from the clock, so
     * calls within the same millisecond return the same value.
     */
    private byte[] buildEmptyConfigurationToken() {
        
        int hashCode = 1;
        int prime = 31;
        byte policyBits = 0;
        int random = new Random(System.currentTimeMillis()).nextInt();
        hashCode = prime * hashCode + policyBits;
        final int[] arr = { random, hashCode };
        return ByteArrayConverter.buildByteArrayFromIntArray(arr);
    }
    	
    // like buildNED, but without the CCA
    private byte[] buildTokenNED(ESSVolumeIdentification id) throws UnsupportedEncodingException {

        byte[] retArray = new byte[TOKEN_NED_ARRAY_SIZE]; // Need 32 bytes. Fill it in, if known.
        int arrayOffset = 0;
        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = 0;
        }
        
        // Set Box Name
        String box = id.getBoxName().substring(0,Math.min(24,id.getBoxName().length()));
        final String[] splitResult = box.split("[.]"); 
        // The box name layouts match buildNED for bytes 0-29.
        if (splitResult.length !=2) {
        	Log.info(this, "buildTokenNED", "Unexpected Box Name" + box);
            while (box.length() < 24) {
               box = " " + box;
            }
            byte[] bbox = box.getBytes(EBCDIC_ENCODING);
            assert box.length() == 24;
            System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
    		arrayOffset+=bbox.length;
    		
            byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
            assert ssid.length == 4;
            System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
        	arrayOffset+=ssid.length;

        	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
    		assert lss.length == 2;
            System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
        	arrayOffset+=lss.length;
        	
        } else {

	    	// box name with exactly one dot: skip the first 3 bytes
	    	arrayOffset+=3;
	   
	        // Set Box Name from the part after the dot
	        box = splitResult[1];
	        // The part after the dot must be 5 characters, because the offset moves by 5 whatever
	        // its length.
	        byte[] bbox = box.getBytes(EBCDIC_ENCODING);
	        assert box.length() == 5;
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset+=5;
			
	    	// skip 16 bytes
	    	arrayOffset+=16;
	    
	        byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
	        assert ssid.length == 4;
	        System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
	        arrayOffset+=ssid.length;
	
	    	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
	        assert lss.length == 2;
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset+=lss.length;
	    }

        return retArray;
    }

    
    private byte[] buildNED(ESSVolumeIdentification id) throws UnsupportedEncodingException {

        byte[] retArray = new byte[32]; // Need 32 bytes. Fill it in, if known.
        int arrayOffset = 0;
        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = 0;
        }
        
        // Set Box Name
        String box = id.getBoxName().substring(0,Math.min(24,id.getBoxName().length()));
        final String[] splitResult = box.split("[.]"); 
        // String.split drops trailing empty parts, so "X.Y." also takes the one-dot branch.
        if (splitResult.length !=2) {
        	Log.info(this, "buildNED", "Unexpected Box Name" + box);
            // In this branch the box name is right-aligned in 24 blanks at bytes 0-23, with the
            // SSID at 24-27, the LSS at 28-29 and the CCA at 30-31.
            while (box.length() < 24) {
               box = " " + box;
            }
            byte[] bbox = box.getBytes(EBCDIC_ENCODING);
            assert box.length() == 24;
            System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
    		arrayOffset+=bbox.length;
    		
            byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
            assert ssid.length == 4;
            System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
        	arrayOffset+=ssid.length;

        	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
    		assert lss.length == 2;
            System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
        	arrayOffset+=lss.length;
        	
            byte[] cca = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getVolumeID());
            assert cca.length == 2;
            System.arraycopy(cca, 0, retArray, arrayOffset, cca.length);
        	arrayOffset+=cca.length;
        	
        } else {

	    	// box name with exactly one dot: skip the first 3 bytes
	    	arrayOffset+=3;
	   
	        // Set Box Name from the part after the dot
	        box = splitResult[1];
	        // In the one-dot branch bytes 0-2 stay zero, the part after the dot fills bytes 3-7
	        // and bytes 8-23 stay zero. The SSID, LSS and CCA then sit at the same offsets as in
	        // the other branch. That part must be 5 characters, because the offset moves by 5
	        // whatever its length.
	        byte[] bbox = box.getBytes(EBCDIC_ENCODING);
	        assert box.length() == 5;
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset+=5;
			
	    	// skip 16 bytes
	    	arrayOffset+=16;
	    
	        byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
	        assert ssid.length == 4;
	        System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
	        arrayOffset+=ssid.length;
	
	    	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
	        assert lss.length == 2;
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset+=lss.length;
	    	
	        // Set CCA
	        byte[] cca = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getVolumeID());
	        assert cca.length == 2;
	        System.arraycopy(cca, 0, retArray, arrayOffset, cca.length);
	    	arrayOffset+=cca.length;
	    	
	    }

        return retArray;
    }
    
	protected String getSessionShortName(java.lang.String sessionName, String sequenceName, boolean useOldHSConfigName) {
		return getSessionShortName(sessionName, sequenceName, useOldHSConfigName, null, false);		
	}
	
    /**
     * Returns the mapped name if one exists. Old-style or user-defined CG names use the
     * 16-character scheme. Otherwise the name is a 12-character session part plus up to 4 sequence
     * characters. Throws RuntimeException when no unique name can be found.
     */
    protected String getSessionShortName(String sessionName, String sequenceName, boolean useOldHSConfigName, String iosSessionName, boolean isUserDefinedCGName) {
        final String METHOD = "getSessionShortName";
        Log.debug(this, METHOD, "sessionName "+ sessionName + " use old config load name? " + useOldHSConfigName + " iosSessionName " + iosSessionName + " isUserDefinedCGName: " +isUserDefinedCGName);
        // The map is keyed by sessionName, but the text of the short name is built from
        // iosSessionName when one is given.
        if (iosSessionName == null) {
        	iosSessionName = sessionName;
        }
        if (useOldHSConfigName || isUserDefinedCGName) {
            return getSessionShortNamePre522(sessionName, iosSessionName, isUserDefinedCGName, sequenceName);
        }
        // All reads and writes of shortNameMap happen under this lock, so checking for a free name
        // and storing it act as one step.
        synchronized (shortNameMap) {

            if (shortNameMap.containsSessionName(sessionName, sequenceName)) {
                String returnName = shortNameMap.getShortName(sessionName, sequenceName);
                Log.debug(this, METHOD, "returning name in map: " + returnName);
                return returnName;
            }

            //Build a default session short name from the upper-cased session name,
            //padded with '_' to 12 chars.
        	String abbreviatedSessionName = iosSessionName.toUpperCase();
            String abbreviatedSequenceName = sequenceName;

        	while (abbreviatedSessionName.length() < SESSION_SHORT_NAME_LENGTH) {
        		abbreviatedSessionName = abbreviatedSessionName + FILLER_CONSTANT;
        	}
            
            //If the session name is longer than 12 chars, use the first six chars,
            //the string '..', and the last four chars.
            if  (iosSessionName.length() > SESSION_SHORT_NAME_LENGTH) {
                abbreviatedSessionName = iosSessionName.toUpperCase().substring(0, 6) + ".."
                        + iosSessionName.toUpperCase().substring(iosSessionName.length() - 4);
                Log.debug(this, METHOD, "Session name too long...abbreviated session name to: " + abbreviatedSessionName);
            }
            
            //A sequence name longer than 4 chars keeps its first two and last two chars.
            if (sequenceName.length() > SEQUENCE_SHORT_NAME_LENGTH) {
            	abbreviatedSequenceName = sequenceName.substring(0, 2)
            			+ sequenceName.substring(sequenceName.length() - 2);
            	
            }
            // Only the session part has its spaces turned into underscores.
            String sessionShortName = abbreviatedSessionName.replaceAll(" ", "_") + abbreviatedSequenceName;
            Log.debug(this, METHOD, "short name after replacing spaces " + sessionShortName);
            
            int i = 0;
            int maxUniqueKeys = 256;
            String helper;
            // Writes upper-case hex "0" to "FF" over the end of the 12-character session part and
            // keeps the sequence part. For example, "PROD________" with sequence "S1" becomes
            // "PROD_______0S1", then "PROD_______1S1". After 256 tries the name is rejected below.
            while  (shortNameMap.containsSessionShortName(sessionShortName) && i < 256) {
                helper = Integer.toHexString(i).toUpperCase();
                sessionShortName = abbreviatedSessionName.substring(0, abbreviatedSessionName.length()-helper.length())+helper + abbreviatedSequenceName;
                i++;
            }
            
            if ((shortNameMap.containsSessionShortName(sessionShortName))) {
                throw new RuntimeException("Unable to uniquely resolve a short name for session:" + iosSessionName);
            }
            shortNameMap.put(sessionName, sequenceName, sessionShortName);
            Log.debug(this, METHOD, "sessionShortName " + sessionShortName);
            return sessionShortName;
        }
    }

    private String getSessionShortNamePre522(String sessionName, String iosSessionName, boolean isUserDefinedCGName, String sequenceName) {
		final String METHOD = "getSessionShortNamePre522";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " iosSessionName: " + iosSessionName + " isUserDefinedCGName: " + isUserDefinedCGName + " sequenceName: " + sequenceName);
		
		final String local_filler = " ";
		final int SESSION_SHORT_NAME_LENGTH_LOCAL = 16;

		synchronized (shortNameMap) {

			// Do we already have a shortName mapping to this sessionName?

			if (shortNameMap.containsSessionName(sessionName, sequenceName)) {

				// Looks the short name up by session name alone, then stores it again under this
				// session and sequence.
				String sessSortname = shortNameMap.getShortName(sessionName);

				if (sessSortname != null) {
					shortNameMap.put(sessionName, sequenceName, sessSortname.toString());
					Log.exit(this, METHOD, "shortName: " + sessSortname);
					return sessSortname;
				}
			}

			// Pad the iosSessionName with blanks to 16 chars.
			// NOTE: we don't know if this name will be unique yet!

			StringBuilder shortName = new StringBuilder();
			shortName.append(iosSessionName);
			while (shortName.length() < SESSION_SHORT_NAME_LENGTH_LOCAL) {
				shortName.append(local_filler);
			}
            Log.trace(this, METHOD, "shortName length before abbrev code: " + shortName.length() + " shortName: |" + shortName.toString() +"|");
            // If the iosSessionName is longer than 16 chars, use its first ten chars,
            // the string '..', and its chars 12 to 15.
            if  (shortName.length() > SESSION_SHORT_NAME_LENGTH_LOCAL) {
                shortName = new StringBuilder();
                shortName.append(iosSessionName.substring(0, SESSION_SHORT_NAME_LENGTH_LOCAL-6));
                shortName.append("..");
                shortName.append(iosSessionName.substring((SESSION_SHORT_NAME_LENGTH_LOCAL-4), SESSION_SHORT_NAME_LENGTH_LOCAL));
            }
            
            Log.trace(this, METHOD, "shortName length after abbrev code: " + shortName.length() + " shortName: |" + shortName.toString() + "|");

			// User-defined CG names skip the uniqueness check, so several sessions can share one
			// short name on this path.
			if (!isUserDefinedCGName) {

				// First, check to see if there is already an entry in the
				// map for the existing shortName
				assert shortName.length() == SESSION_SHORT_NAME_LENGTH_LOCAL;

				if (shortNameMap.containsSessionShortName(shortName.toString())) {

					Log.trace(this, METHOD, "shortNametoSessionNameMap already has a key for shortName...make it unique");

					// try to make it unique:
					// replace the last i chars of the short name with a
					// zero-padded hex counter, for i from 1 to 5, until
					// the name is unique

					boolean exitLoop = false;
					// Widens the hex suffix from 1 to 5 characters and tries 16 values per width:
					// width 1 tries "0" to "f", width 2 tries "10" to "1f", width 3 tries "020" to
					// "02f". That is at most 80 candidates, in lower case. Once a free name is
					// found, exitLoop ends the inner loop and the collision test ends the outer
					// one.
					for (int i = 1; i < 6 && shortNameMap.containsSessionShortName(shortName.toString()); ++i) {
						for (int j = 0; j < 16 && !exitLoop; ++j) {
							String replacement = Long.toHexString(((i - 1) * 16) + j);
							while (replacement.length() < i) {
								replacement = "0" + replacement;
							}
							Log.trace(this, METHOD, "add " + replacement + " to the end of the short name");
							// Overwrites the last i characters, which assumes the name is exactly
							// 16 characters long.
							shortName.replace((16 - (i)), 16, replacement);
							if (!shortNameMap.containsSessionShortName(shortName.toString())) {
								exitLoop = true;
							}
						}
					}

					// No unique name was found
					if (shortNameMap.containsSessionShortName(shortName.toString())) {
						RMLog.log.error(this, METHOD, "Unable to uniquely resolve a short name for session:" + iosSessionName);
						throw new RuntimeException("Unable to uniquely resolve a short name for session:" + iosSessionName);
					}
				}
			}

			// No entry with that short name as a key..so safe! put it in!
			shortNameMap.put(sessionName, sequenceName, shortName.toString());

			Log.exit(this, METHOD, shortName.toString());
			return shortName.toString();
		}
	}

	/**
	 * Returns 1 up to 0xFFFFFFFE and then starts again at 1, so the value fits an unsigned 32-bit
	 * field and is never 0. The counter is static, so all instances share one sequence.
	 */
	protected synchronized long getAndIncRequestCount() {
		requestCount++;
		if (requestCount > 0xFFFFFFFFL) {
			requestCount = 2;
		}
		return requestCount - 1;
	}
    
	/**
	 * Two pairs are equal when both sides have the same box name and SSID. LSS and volume are
	 * ignored, and source and target cannot be swapped. hashCode uses the same four fields, so it
	 * stays consistent with equals.
	 */
	protected static class SSIDPair {
		private ESSVolumeIdentification source;
		private ESSVolumeIdentification target;
		
		private SSIDPair(ESSVolumeIdentification source, ESSVolumeIdentification target) {
			this.source = source;
			this.target = target;
		}
		
		protected ESSVolumeIdentification getSource() {
			return source;
		}
		
		protected ESSVolumeIdentification getTarget() {
			return target;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof SSIDPair) {
				SSIDPair pair = (SSIDPair) o;
				return pair.getSource().getBoxName().equals(source.getBoxName()) &&
						pair.getSource().getSsid() == source.getSsid() &&
						pair.getTarget().getBoxName().equals(target.getBoxName()) &&
						pair.getTarget().getSsid() == target.getSsid();
			} else
				return false;
		}
		
		@Override
		public int hashCode() {
			final StringBuffer code = new StringBuffer("");
			code.append(source.getBoxName());
			code.append(source.getSsid());
			code.append(target.getBoxName());
			code.append(target.getSsid());
			return code.toString().hashCode();
		}
	}

    
    @Override
    public void event(CSMEvent event)
    {
        Log.entry(this, "event", "event received");
        
        // If we're a standby, throw away any event messages
        if (!getHaMgr().canLocalProcessUpdates())
        {
            Log.trace(this, "event", "server is a standby...drop the event");
            return;
        }
        
        try
        {
            if (event == null)
            {
                Log.trace(this, "event", "msg was null");
            }
            else if (event instanceof SessionOverviewEvent)
            {
                SessionOverviewEvent soevent = (SessionOverviewEvent) event;
                SessionOverview overview = soevent.getSessionOverview();

                // Only the H1-H2 sequence is considered for the prepared-state handling.
                if (isManageableByHyperswap(overview, "H1-H2"))
                {
                    // A decreasing number of copysets means pairs are being removed,
                    // so such an event is ignored here
                    if (!overview.didNumCopysetsChange() ||
                        (overview.get_prev_numCopysets() <= overview.getNumCopysets()))

                    {
                        // The copy rule name must match exactly. A session whose copy rules are
                        // null throws, and the catch below logs it.
                        if (!overview.getCopyRules().getName().equals("Basic HyperSwap"))
                        {
                            // not a hyperswap session
                        }
                        else if (overview.getState().equals("Prepared"))
                        {
                            handlePreparedStateEvent(overview, "H1-H2");
                        }
                    }
                }
                
                // If a session has been deleted, go ahead and remove the session name from the short name listings
                if (soevent.isDeleted())
                    shortNameMap.removeSessionName(overview.getSessionName());
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so event() never propagates an exception to the
            // event source.
            Log.exception(this, "UNKNOWN error occurred processing message", e);
        }
        
        Log.exit(this, "event");
    }

    protected void handleTerminateEvent(SessionOverview overview, String sequenceName)
    {
        Log.info(this, "handleTerminateEvent", "SessionName = " + overview.getSessionName());
        sendPurgeConfiguration(overview.getSessionName(), sequenceName);
    }
    
    private void setIsNew(Pair[] pairs, String sessionName, String sequenceName)
    {
        if (pairs == null)
        {
            Log.warning(this, "setIsNew", "pairs is null");
            return;
        }
        
        // Evaluated once, and it selects the same update for every pair. In one mode only isNew is
        // set to true; in the other only the hardware consistency group flag is cleared.
        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
        
        for (int i = 0; i < pairs.length; i++)
        {
            // Pairs are looked up by source, target and session. Pairs not in the repository are
            // logged and skipped, and the rest are still updated.
            PairLocal pairLocal = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), sessionName);
            if (pairLocal == null)
            {
                Log.warning(this, "setIsNew", "Pair not found with source = " + pairs[i].getSourceID() + ", and target = " + pairs[i].getTargetID());
                continue;
            }
            if (!setIsHWCG)
            {
                // mark the pair as new in the DB
                Repository.pair.updatePairConsistency(pairLocal, true, pairLocal.getIsConsistent(), pairLocal.getIsInHWConsistencyGroup());
            }
            else
            {
                // clear the hardware consistency group flag
                Repository.pair.updatePairConsistency(pairLocal, pairLocal.getIsNew(), pairLocal.getIsConsistent(), false);
            }
        }
        
    }
    
    /**
     * Handles a Prepared state event: while the session is locked, sends the session
     * configuration to z/OS if the state or the number of copysets changed or a retry
     * of the load is pending.
     * @param overview
     * @param sequenceName
     */
    private void handlePreparedStateEvent(SessionOverview overview, String sequenceName)
    {
        Log.entry(this, "handlePreparedStateEvent", "Prepared State");

        String sessionName = overview.getSessionName();
        
        // Lock the session while we process
        StateMgr statemgr = getSessionMgr().getSessionStateMgr(sessionName);
        statemgr.getSessionLock().lockSession();

        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

        try
        {
            // Check if the state of the session changed since the event was sent
            if (!statemgr.getState().equals(overview.getState()))
            {
                Log.exit(this, "handlePreparedStateEvent", "State changed since we got the event");
                return;
            }
            
            // Only send the configuration when something changed or a retry of the load is pending
            ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            
            // A pending retry alone is enough to resend, even when neither the state nor the
            // copyset count changed.
            if (context.isRetryLoad() || overview.didStateChange() || overview.didNumCopysetsChange())
            {
                // The retry flag is cleared before the handler lookup, so a missing handler also
                // consumes a pending retry.
                context.setRetryLoad(false);
                Log.debug(this, "handlePreparedStateEvent", "State transition occurred");
                ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
                if (hyperswapHandler == null)
                {
                    Log.exit(this, "handlePreparedStateEvent", "Hyperswap handler not found for session:" + sessionName);
                    return;
                }
                sendSessionConfigurationSync(overview.getSessionName(), sequenceName, hyperswapHandler.getDefaultTimeout(), false, false, seqsToLoad);
            }
        }
        finally
        {
            // Runs on every exit from the try, including the stale-state and missing-handler
            // returns. The lock is looked up again by session name.
            getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
        }
    }
    
    /**
     * Forwards with sequenceName and externalLoadRequest swapped. Both overloads exist, so the
     * argument order decides which one is bound.
     */
    public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, boolean preparedOnly, boolean externalLoadRequest, String sequenceName)
    {
        return getSessionConfiguration(sessionName, policy, preparedOnly, sequenceName, externalLoadRequest);
    }

    public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, boolean preparedOnly, String sequenceName, boolean externalLoadRequest)
    {
        boolean sessionDirection = true;
        
        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
        
        // If handling an external load request and there is no config to load, exit early.
        if (externalLoadRequest && !shouldLoadConfig(seqsToLoad))
        {
            Log.info(this, "getSessionConfiguration", "No existing config.  Skipping reload for session: " + sessionName);
            return null;   
        }
        
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, preparedOnly, false, sequenceName, seqsToLoad);
        List<Pair> pairs = getPairs(ssids);
        // No qualifying pairs also yields null, so callers must handle a null configuration from
        // both early exits.
        if (pairs.size() == 0)
        {
            Log.info(this, "getSessionConfiguration", "No prepared pairs exist");
            return null;
        }
        
        sessionDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
        Log.info(this, "getSessionConfiguration", "direction = " + sessionDirection);
        // Function code 1 is passed with useOldHSSessionName fixed to false.
        byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, LOAD_CONFIGURATION_FUNCTION_CODE, sequenceName, false, seqsToLoad);
        return new ZOSHyperswapSessionConfiguration(buffer, pairs, ssids);
    }    
    
    public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, String sequenceName)
    {
        return getSessionConfiguration(sessionName, policy, false, false, sequenceName);
    }
    private byte[] getSessionConfiguration(String sessionName, byte policy, Map<SSIDPair,List<Pair>> ssids, List<Pair> pairs, boolean sessionDirection, byte functionCode, String sequenceName, boolean useOldHSSessionName, ArrayList<SequenceInfo> seqsToLoad)
    {
        // let's get the size of our array
        int totalSize = SSID_ARRAY_HEADER_SIZE + ssids.size() * SSID_ARRAY_ELEMENT_SIZE
                    + SWAP_ARRAY_HEADER_SIZE + pairs.size() * SWAP_ARRAY_ELEMENT_SIZE;
        
        // Layout is a 92-byte SSID array header, 84 bytes per SSID map entry, a 48-byte swap array
        // header, then 92 bytes per pair. For example, 2 SSID entries and 5 pairs give 92 + 168 +
        // 48 + 460 = 768 bytes.
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, functionCode, policy, loadStruct.length, sessionDirection, sequenceName, useOldHSSessionName, seqsToLoad);
            assert(ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            // get all the ssids
            byte[] ssidArray = getSSIDArray(ssids, sessionDirection);
            assert(ssidArray.length == ssids.values().size() * SSID_ARRAY_ELEMENT_SIZE);
            System.arraycopy(ssidArray, 0, loadStruct, arrayOffset, ssidArray.length);
            arrayOffset += ssidArray.length;
            
            // Now Swap Array Header
            byte[] swapArrayHeader = getSwapArrayHeader(pairs);
            assert(swapArrayHeader.length == SWAP_ARRAY_HEADER_SIZE);
            System.arraycopy(swapArrayHeader, 0, loadStruct, arrayOffset, swapArrayHeader.length);
            arrayOffset += swapArrayHeader.length;

            // and lastly all the volumes
            // for each session pair
            Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();
            // Swap entries are written in the map's iteration order, one group per SSID entry. The
            // buffer is sized from pairs.size(), so the lists in the map must together hold
            // exactly the pairs returned by getPairs.
            while (itr.hasNext())
            {
                Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
                List<Pair> pairList = entry.getValue();
                
                // get swap array entries
                byte[] swapArray = getSwapArray(pairList, sessionDirection);
                
                // add swap array entries
                assert(swapArray.length == pairList.size() * SWAP_ARRAY_ELEMENT_SIZE);
                System.arraycopy(swapArray, 0, loadStruct, arrayOffset, swapArray.length);
                arrayOffset += swapArray.length;
            }
            
            // Asserts run only when assertions are enabled. Otherwise a size mismatch shows up as
            // an unpadded tail or as an exception from arraycopy, which is not one of the two
            // caught here.
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getSessionConfiguration", e);
        } 
        catch (VolumeBuildException e)
        {
            Log.exception(this, "getSessionConfiguration", e);
        }
        // Reached only after an encoding or volume build failure. The public overload wraps
        // whatever buffer comes back into the configuration object without checking it.
        return null;
    }
    
    public ZOSHyperswapSessionConfiguration getDeviceConfiguration(String[] essVolIDs, byte policy)
    {
        Map<SSIDPair,List<Pair>> ssidMap = new LinkedHashMap<SSIDPair,List<Pair>>();
        // Build the byte buffer; the SSID map stays empty
        byte[] buffer = getDeviceConfigurationBytes(essVolIDs, policy, (byte) 44);
        if(null != buffer)
        {
            // No pairs are passed and the SSID map is always empty, so consumers of this
            // configuration must not expect either of them to be populated.
            return new ZOSHyperswapSessionConfiguration(buffer, null, ssidMap);
        }
        
        // Otherwise return null
        return null;
    }       
   
    /**
     * Builds an SSID array header followed by one 84-byte entry per volume ID.
     */
    public byte[] getDeviceConfigurationBytes(String[] essVolIDs, byte policy, byte functionCode)
    {
        // let's get the size of our array
        int totalSize = SSID_ARRAY_HEADER_SIZE + essVolIDs.length * SSID_ARRAY_ELEMENT_SIZE;
        // Size is 92 + 84 per volume ID. For example, 3 IDs give 344 bytes. A null array fails
        // when the size is computed, before anything is logged.
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        
        final String METHOD = "getDeviceConfigurationBytes";
        Log.entry(this, METHOD, essVolIDs.length);
        
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getDeviceSsidArrayHeader(essVolIDs, functionCode, policy, loadStruct.length);
            
            Log.trace(this, METHOD, "ssidArrayHeader: " + ssidArrayHeader.length + " total size " + totalSize + " loadStruct.length " + loadStruct.length);
            assert(ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            // Each ID advances the offset by a full 84-byte entry even though only 32 bytes are
            // copied. The rest of each entry stays zero from the array allocation.
            for (String lssid : essVolIDs)
            {
                // get all the ssids
                byte[] ssidArray = buildTokenNED(new ESSVolumeIdentification(lssid));
                assert(ssidArray.length == TOKEN_NED_ARRAY_SIZE);
                System.arraycopy(ssidArray, 0, loadStruct, arrayOffset, ssidArray.length);
                // only the first 32 bytes of each 84-byte entry are filled
                arrayOffset += SSID_ARRAY_ELEMENT_SIZE;
                assert(loadStruct.length >= arrayOffset);
                
            }
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, METHOD, e);
        } 
        catch (ArrayIndexOutOfBoundsException e)
        {
            Log.exception(this, METHOD, e);
        }
        catch (VolumeBuildException e)
        {
            Log.exception(this, METHOD, e);
        }
        
        return null;
    }
    
    public byte[] getEnableHyperswapBuffer(String sessionName, byte policy, String sequenceName)
    {
        // Unlike the disable and perform-swap buffers, this one builds its SSID map from the
        // sequences found to load.
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, findSequencesToLoad(sessionName, sequenceName));
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = SSID_ARRAY_HEADER_SIZE;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, ENABLE_HYPERSWAP_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
            assert(ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getEnableHyperswapBuffer", e);
        } 

        return null;
    }

    public byte[] getDisableHyperswapBuffer(String sessionName, byte policy, String sequenceName)
    {
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName);
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = SSID_ARRAY_HEADER_SIZE;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, DISABLE_HYPERSWAP_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
            assert(ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getDisableHyperswapBuffer", e);
        } 
        
        return null;
    }

    /**
     * Forwards with sequenceName and pt swapped into the order of the non-deprecated overload.
     */
    @SuppressWarnings({ "deprecation" })
    public byte[] getPurgeConfigurationBuffer(String sessionName, byte policy, PurgeType pt, String sequenceName, boolean useOldHSConfigName)
    {
        return getPurgeConfigurationBuffer(sessionName, policy, sequenceName, pt, useOldHSConfigName);
    }
    
    public byte[] getPurgeConfigurationBuffer(String sessionName, byte policy, String sequenceName, PurgeType pt, boolean useOldHSConfigName)
    {
        // The purge buffer takes its SSID map only from sequences already loaded.
        Map<SSIDPair,List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
        
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = SSID_ARRAY_HEADER_SIZE;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, PURGE_CONFIGURATION_FUNCTION_CODE, policy, loadStruct.length, sequenceName, useOldHSConfigName);
            assert(ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            // For AE Code: 
            // 0 for HS only (all pairs must be in HS state)
            // 1 for MM only (all pairs must be in MM state)
         
            Log.info(this, "getPurgeConfigurationBuffer", pt.toString());
            // pt must not be null, because both the log call and the switch dereference it. Any
            // other type leaves byte 86 as the header builder wrote it.
            switch (pt)
            {
                case HS:
                    // Offset 86 lies inside the 92-byte header, so safeSetByte always writes it
                    // here.
                    safeSetByte(loadStruct, 86, (byte) 0);
                    break;
                case MM:   
                    safeSetByte(loadStruct, 86, (byte) 1);
                    break;
                default:
                    break;
            }
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getPurgeConfigurationBuffer", e);
        } 
        
        return null;
    }
    
    /**
     * Safely sets the specified index to the designated value (or does nothing if array
     * is invalid or index is out of range)
     * @param array
     * @param index
     * @param value
     */
    private void safeSetByte(byte[] array, int index, byte value)
    {
        // Only the upper bound is checked, so the index must be non-negative.
        if (array == null || array.length <= index)
            return;
        array[index] = value;
    }

    public byte[] getPerformSwapBuffer(String sessionName, byte policy, String sequenceName)
    {
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName);
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = SSID_ARRAY_HEADER_SIZE;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, PERFORM_SWAP_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
            assert(ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getPerformSwapBuffer", e);
        } 
        
        return null;
    }
    
    private abstract class FilterOperation
    {        
        // if true, return the session name
        // otherwise, return the sequence name
        protected boolean returnSessionName = true;
        
        public FilterOperation(boolean returnSessionName)
        {
            this.returnSessionName = returnSessionName;
        }
        
        protected abstract String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName);
    }
    
    private class FilterByShortName extends FilterOperation
    {
        private final String  shortSessionName;
        
        private FilterByShortName(String shortSessionName)
        {
            this(shortSessionName, true);
        }
        private FilterByShortName(String shortSessionName, boolean returnSessionName)
        {
            super(returnSessionName);
            this.shortSessionName = shortSessionName;
        }
        
        @Override
        protected String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName)
        {            
            final String METHOD = "checkOneSequence FilterByShortName " + shortSessionName;
            // The debug flag is read on every call, so changing it takes effect without a restart.
            boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
            if (debug)
                Log.entry(this, METHOD);
            
            // First check to make sure we're supposed to process this in the first place
            if (!isManageableByHyperswap(overview.getSessionName(), sequenceName))
                return null;
            
            // Now check if the short session name matches
            
            SessionMgr sessionMgr = getSessionMgr();
            
            if (debug && overview.getSessionName() != null)
            {
                Log.trace(this, METHOD, "session " + overview.getSessionName() + " shortname is " + getSessionShortName(overview.getSessionName(), sequenceName, false));
            }
            // A match needs three things: the session is manageable, its short name equals the
            // requested one, and a connection in the session's sysplex has the given z/OS ID. Null
            // monitors are skipped.
            if (overview.getSessionName() != null && shortSessionName.equals(getSessionShortName(overview.getSessionName(), sequenceName, false)))
            {
                // check the connections of this session's sysplex for the given z/OS ID
                String sessName = overview.getSessionName();
                if(debug)
                {
                    Log.info(this, METHOD, "checking session " + sessName);
                }
                Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, sessionMgr.getSessionStateMgr(sessName), sequenceName);
                for (IZOSConnectionMonitor monitor : monitors)
                {
                    if (monitor != null && zosid.equals(monitor.getID()))
                    {
                        if (returnSessionName)
                        {
                            Log.exit(this, METHOD, "returning session name " + returnSessionName);
                            return overview.getSessionName();
                        }
                        Log.exit(this, METHOD, "return sequence " + sequenceName);
                        return sequenceName;
                    }
                }
            }
            
            if (debug)
                Log.exit(this, METHOD, "returning null");
            return null;
        }
    }

    
    /**
     * Derives the sequence name from a short session name.
     * @param sessionName session to search, or null to search all sessions
     * @param shortSessionName
     * @param zosid
     * @return the sequence name, or null if none was found
     */
    public String getSequenceNameFromShortSessionName(String sessionName, String shortSessionName, ZOSID zosid)
    {
        final String METHOD = "getSequenceNameFromShortSessionName";
        // first attempt to derive the sequence name
        String sequenceName = inflateSequenceName(shortSessionName.substring(SESSION_SHORT_NAME_LENGTH));
        if (sequenceName != null)
        {
            return sequenceName;
        }
        
        // second, attempt to derive the sequence name
        // by looking at the sequences for this sysplex 
        CurrentSessionInfo[] overviews = null;
        // fast lookup if we were given a session
        if (sessionName != null)
        {
            CurrentSessionInfo csi = getSessionMgr().getBaseInfoForSession(sessionName);
            if (csi != null)
            {
                overviews = new CurrentSessionInfo[] { csi };
            }
        }
        else
        {
            
            overviews = getSessionMgr().getBaseInfoForAllSessions();
        }
        if (overviews != null)
        {
            

            // 3 checks: 
            //
            // 1) has this short name
            // 2) is a hs sequence
            // 3) not a defined hs sequence
            
            FilterOperation[] filterOperations = 
            {
                new FilterByShortName(shortSessionName, false),
                new FilterByHSType(false),
                new FilterByNotDefined(false)
            };
            
            Log.trace(this, METHOD, "created session filter based on shortSessionName " + shortSessionName);
            for (FilterOperation filterOperation: filterOperations)
            {
                String seqName = null;
                seqName = checkAllSessions(overviews, zosid, filterOperation);
                if (seqName != null) 
                    return seqName; // found it                    
            }
            
        }
        return null;
    }
    
    public String getSessionNameFromShortSessionName(String shortSessionName, ZOSID zosid)
    {
        final String METHOD = "getSessionNameFromShortSessionName";
        // NUL characters are replaced only for the log text. The lookups below use the name
        // unchanged.
        Log.entry(this, METHOD, "sessionShortName "+shortSessionName.replaceAll("\0", " "));
        
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null)
        {
            Log.warning(this, METHOD, "SessionMgr is null");            
            return null;
        }
        
        // try to do a fast conversion based on saved history
        String sessionName = shortNameMap.getSessionName(shortSessionName);
        if (sessionName != null)
        {
            return sessionName;
        }
        
        String sequenceName = inflateSequenceName(shortSessionName.substring(SESSION_SHORT_NAME_LENGTH));
        Log.info(this, METHOD, "sequenceName "+sequenceName);
        
        // brute force combing of existing sessions
        CurrentSessionInfo[] overviews = getSessionMgr().getBaseInfoForAllSessions();
        if (overviews != null)
        {

            // 3 checks: 
            //
            // 1) not a defined hs sequence
            // 2) has this short name
            // 3) is a hs sequence
            
            FilterOperation[] filterOperations = 
            {
                new FilterByNotDefined(),
                new FilterByShortName(shortSessionName),
                new FilterByHSType()
            };
            
            
            for (FilterOperation filterOperation: filterOperations)
            {                
                String sessName = null;
                // If a sequence could be derived from the short name, only that sequence is
                // checked in each session. Otherwise every sequence is checked.
                if (sequenceName == null)
                {
                    // check all my sequences
                    sessName = checkAllSessions(overviews, zosid, filterOperation);
                }
                else
                {
                    // check the sequence on my sequence
                    sessName = checkAllSessions(overviews, zosid, sequenceName, filterOperation);
                }
                if (sessName != null)
                {
                    Log.exit(this,METHOD,"real sessionName "+sessName);
                    return sessName;
                }
            }
        }
        Log.exit(this,METHOD,"could not find a session off the session Short name");
        return null;
    }


	private class FilterByHSType extends FilterOperation	{
		public FilterByHSType(){
			super(true);
		}
		
		public FilterByHSType(boolean returnSessionName)	{
			super(returnSessionName);
		}
		@Override
		protected String checkOneSequence(CurrentSessionInfo overview,
				ZOSID zosid, String sequenceName) {
			final String METHOD = "checkOneSequence FilterByHSType";
			boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
			if(debug)	{Log.entry(this, METHOD);}
			String sessName = overview.getSessionName();
			if(!isManageableByHyperswap(sessName, sequenceName))	{
				if(debug)	{Log.info(this, METHOD, "not manageable by hs returning null");}
				return null;
			}

			SessionMgr sessionMgr = getSessionMgr();
			StateMgr sm = sessionMgr.getSessionStateMgr(sessName);
			// With a null StateMgr the loaded check is skipped and the monitor search still runs.
			if(sm != null && !sm.hasHyperswapConfigBeenLoaded(sequenceName))	{
				if(debug)	{Log.info(this, METHOD, "hs not loaded returning null");}
				return null;
			}
			Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, 
					sessionMgr.getSessionStateMgr(sessName), sequenceName);
			
			Iterator<IZOSConnectionMonitor> itr = monitors.iterator();
			while(itr.hasNext())	{
				IZOSConnectionMonitor monitor = itr.next();
				if(monitor != null)	{	
					ZOSID idForOverview = monitor.getID();
					if(zosid.equals(idForOverview))	{
						if(returnSessionName)	{
							Log.trace(this, METHOD, "returning " + sessName);
							return sessName;
						}
						Log.trace(this, METHOD, "returning " + sequenceName);
						return sequenceName;
					}
				}
			}
			
			if(debug)	{Log.info(this, METHOD, "returning null");}
			return null;
		}
	}
	private class FilterByNotDefined extends FilterOperation	{
		public FilterByNotDefined(){
			super(true);
		}
		
		public FilterByNotDefined(boolean returnSessionName)	{
			super(returnSessionName);
		}
		@Override
		protected String checkOneSequence(CurrentSessionInfo overview,
				ZOSID zosid, String sequenceName) {
			final String METHOD = "checkOneSequence FilterByNotDefined";
			boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
			if(debug)	{Log.entry(this, METHOD);}
			SessionMgr sessionMgr = getSessionMgr();
			if(!isManageableByHyperswap(overview.getSessionName(), sequenceName))	{
				return null;
			}
			// A session in state "Defined" never matches. Unlike FilterByHSType, this filter does
			// not check whether the hyperswap config has been loaded.
			if(!overview.getState().equals("Defined"))	{
				String sessName = overview.getSessionName();
				Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName,
						sessionMgr.getSessionStateMgr(sessName), sequenceName);
				
				Iterator<IZOSConnectionMonitor> itr = monitors.iterator();
				while(itr.hasNext())	{
					IZOSConnectionMonitor monitor = itr.next();
					if(monitor != null)	{	
						if(zosid.equals(monitor.getID()))	{
							if(returnSessionName)	{
								Log.trace(this, METHOD, "returning " + overview.getSessionName());
								return overview.getSessionName();
							}
							Log.trace(this, METHOD, "returning " + sequenceName);
							return sequenceName;
						}
					}
				}
			}
			if(debug)	{Log.info(this, METHOD, "returning null");}
			return null;
		}

	}

	/**
	 * Returns the first match in array order. Only sequences that are HS sequences and whose role
	 * pair is in MM mode are checked. Every session in overviews needs a state manager.
	 */
	private String checkAllSessions(CurrentSessionInfo[] overviews, ZOSID zosid, FilterOperation filterOperation)	{
		final String METHOD = "checkAllSessions";
		boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
		if(debug)	{Log.entry(this, METHOD);}
		SessionMgr sessionMgr = getSessionMgr();
		for(CurrentSessionInfo overview:overviews)	{
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(overview.getSessionName());
			List<String> hsSequences = findHSSequences(stateMgr);
			Iterator<String> sequenceNameIterator = stateMgr.getParticipatingSequences().iterator();
			while(sequenceNameIterator.hasNext()){
				String sequenceName = sequenceNameIterator.next();
				if(debug)	{Log.info(this, METHOD, "checking sequence " + sequenceName + " in session " + stateMgr.getSessionName());}
				if(!hsSequences.contains(sequenceName)) continue;
				if(!stateMgr.isRolePairInMMMode(sequenceName))  continue;
				String thisSession =
					filterOperation.checkOneSequence(overview, zosid, sequenceName);
				if(thisSession != null)	{
					Log.exit(this, METHOD, "returning " + thisSession);
					return thisSession;
					}
			}
		}
		if(debug)	{Log.exit(this, METHOD, "returning null");}
		return null;
	}
	
	/**
	 * Checks one given sequence in every session, without the HS and MM mode filters. The first
	 * non-null result wins.
	 */
	private String checkAllSessions(CurrentSessionInfo[] overviews, ZOSID zosid, String sequenceName, FilterOperation filterOperation){
        for(CurrentSessionInfo overview:overviews){
            String thisSession = filterOperation.checkOneSequence(overview, zosid, sequenceName);
            if(thisSession != null){
                return thisSession;
                }	
            }
           return null;
    }
	
	// Turns a four character role pair name such as "H1H2" into "H1-H2"; an all-zero name means none
	private String inflateSequenceName(String sequenceName)	{
		
		if("\0\0\0\0".equals(sequenceName)) {
			return null;
		} else if (sequenceName.length() == 4){
            if (!sequenceName.matches("[HI][123][HI][123]")) {
                return null;
            } else {
                return sequenceName.substring(0, 2) + '-' + sequenceName.substring(2);
             }
        } else {
		    return sequenceName;
        }
	}
	

	/**
	 * ORs together the bits from each option. Under multi-target MM rules, only options whose
	 * sequence name matches sequenceName count. Only MMHyperswapOptions and FreezePolicyOption set
	 * optsFound, so HyperswapOptions or ZOSHardenedFreezeOption alone still return the defaults. A
	 * null SessionMgr, options array or StateMgr also returns the defaults.
	 */
	public byte getPolicyBits(String sessionName, String sequenceName) {
	    SessionMgr sessionMgr = getSessionMgr();
	    Options[] options = null;
	    if(sessionMgr != null)	{
	        OptionsInfo optionInfo = sessionMgr.getOptions(sessionName);
	        options = optionInfo.getOptions();
	    }
		byte policy = 0;
		boolean optsFound = false;	
		if(options != null)	{
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
			for(int i = 0; i < options.length; i++)	{
				if(null == options[i] || null == stateMgr) {
					;
				}else if(options[i] instanceof MMHyperswapOptions)	{
				    if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
				        ;
				    }
				    else{
		                MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions)options[i];
		                Log.info(this, "getPolicyBits", "options found.");
		                // A configuration override decides the flag passed to
		                // getOptionsInByteForm.
		                boolean shouldConfigDataLoadFailedParitionOut = CSMConfiguration.get(CSMConfiguration.OVERRIDE_CONFIG_DATA_LOAD_FAILED_OPTION, false);
		                policy |= hyperswapOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut);
		                optsFound = true;
				    }
				} else if(options[i] instanceof HyperswapOptions)	{
	                if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
	                    ;
                    }else{
                        policy |= 0x10;
                    }
                } else if(options[i] instanceof ZOSHardenedFreezeOption)	{
                    if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
                        ;
                    }else{
                        policy |= 0x10;
                    }
				} else if (options[i] instanceof FreezePolicyOption) {
				    if(stateMgr.isMultiTargetMMRules() && !sequenceName.equals(options[i].getSequenceName())){
	                    ;
	                }else{
                        optsFound = true;
                        FreezePolicyOption freezePolicyOption = (FreezePolicyOption)options[i];
                        // Set gives 8 | 1 = 0x09, unset gives 0x02.
                        if(freezePolicyOption.isSet()) {
                            policy |= 8;
                            policy |= 1;
                        } else {
                            policy |= 2;
                        }
	                }
				}
			}
		}
		if(!optsFound)	{
			Log.info(this, "getPolicyBits", "No options found, using defaults.");
			return getPolicyBitDefaults();
		}
		return policy;
	}

	/**
	 * Always 0.
	 */
	public byte getPolicyBitDefaults() {
		byte policy = 0;
		return policy;
	}

	/**
	 * Parses the load output buffer: a 92 byte header, then ssidCount SSID elements of 84 bytes,
	 * then a 48 byte swap-array header with one 92 byte element per pair. It sets a last result on
	 * each pair and moves the session info to "Hyperswap Load Error". The buffer length is checked
	 * before the return code, so a buffer under 92 bytes throws even when the load succeeded. A
	 * return code of 0 leaves every pair untouched.
	 */
	public void processLoadError(ZOSHyperswapSessionConfiguration config, ZOSID zosid,
			                     HSIBCommandResult result, String sequenceName)
			                    throws UnsupportedEncodingException, IllegalArgumentException {
		
		final String METHOD = "processLoadError";
		Log.entry(this, METHOD);
		
		Map ssids = config.getSsids();
		
		byte[] buffer = config.getOutputBuffer();
		
		if (buffer == null || buffer.length < SSID_ARRAY_HEADER_SIZE)	{
			throw new IllegalArgumentException("The buffer is null or too short");							
		}
		
		if (config.getReturnCode() == 0) {
		    return;
		}
		
		// The session short name is 16 EBCDIC bytes at offset 48 of the output buffer
		byte[] sessionShortNameBytes = new byte[SESSION_SHORT_NAME_FULL_LENGTH];

		System.arraycopy(buffer, SESSION_SHORT_NAME_INDEX, sessionShortNameBytes, 0, SESSION_SHORT_NAME_FULL_LENGTH);
		String sessionShortName = new String(sessionShortNameBytes, EBCDIC_ENCODING);
		String sessionName = getSessionNameFromShortSessionName(sessionShortName, zosid);
		if (sessionName == null) {
			throw new IllegalArgumentException("The Session Name could not be found");
		}
		Log.zOSDetailTrace(this, METHOD, "Processing load errors for session " + sessionName + " and sequence " + sequenceName, sessionName);
		
		// Example: with ssidCount 3 the SSID elements start at 92, 176 and 260, and the swap-array
		// header starts at 344.
		int ssidCount = getIntegerFromPortionOfByteArray(buffer, SSID_COUNT_INDEX);
		
		Iterator<Map.Entry<SSIDPair, List<Pair>>> mapItr = ssids.entrySet().iterator();
		
		// One 84 byte SSID element per association follows the 92 byte header
		int arrayOffset = SSID_ARRAY_HEADER_SIZE;
		List<SDMSSIDReturnBuffer> ssidArray = new LinkedList<SDMSSIDReturnBuffer>();
		for (int i=0;i<ssidCount;i++) {
			byte[] ssidArrayElement = new byte[SSID_ARRAY_ELEMENT_SIZE];
			System.arraycopy(buffer, arrayOffset, ssidArrayElement, 0, SSID_ARRAY_ELEMENT_SIZE);
			SDMSSIDReturnBuffer ssidElement = new SDMSSIDReturnBuffer(ssidArrayElement);
			ssidArray.add(ssidElement);
			arrayOffset += SSID_ARRAY_ELEMENT_SIZE;
		}
		
		// The while loop below matches map entries to SSID elements by position, so the map must
		// iterate in buffer order. The loop stops at the shorter of the two even when assertions
		// are disabled.
		assert(ssidArray.size() == ssids.size());
		Iterator<SDMSSIDReturnBuffer> ssidItr = ssidArray.iterator();
		
		boolean sessionDirection = this.getHyperswapDirectionFromDB(sessionName, sequenceName);
		
		
		boolean pairLevelErrors = false;
		List<PairLocal> successfulPairs = new LinkedList<PairLocal>();
		
		// The swap count sits at offset 36 of the swap-array header, and the first swap element
		// follows that 48 byte header. Example: with ssidCount 2 the header is at 260, the count
		// at 296 and the first element at 308.
		int swapArrayCount = getIntegerFromPortionOfByteArray(buffer, arrayOffset + SWAP_ARRAY_COUNT_INDEX);
		arrayOffset += SWAP_ARRAY_HEADER_SIZE;
		// i is declared outside both loops, so it counts swap elements across all SSIDs. Each
		// SSID's pairs take the next elements, and the total never exceeds swapArrayCount.
		int i = 0;
		while (mapItr.hasNext() && ssidItr.hasNext()) {
			Map.Entry<SSIDPair, List<Pair>> entry = mapItr.next();
			SDMSSIDReturnBuffer ssidRetElement = ssidItr.next();
			List<Pair> pairList = entry.getValue();
			
			boolean updateLastResults = false;
			
			List<PairLocal> pairsToSetLastResult = new LinkedList<PairLocal>();
			
			Iterator<Pair> itr = pairList.iterator();
			for (;
					(i < swapArrayCount) && itr.hasNext();
					i++) {

				// Inside each part, the 8 byte test string is at +8, the return code at +16 and
				// the reason code at +20. Example: for an element at 308, the source return code
				// is read at 348 and the target return code at 380.
				Pair copyset = itr.next();
				// Each 92 byte swap element holds a source part at offset 24 and a target part at offset 56
				int sourceReturnCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + SOURCE_NED_INDEX + NED_RETURN_CODE_INDEX);
				int sourceReasonCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + SOURCE_NED_INDEX + NED_REASON_CODE_INDEX);
				int targetReturnCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + TARGET_NED_INDEX + NED_RETURN_CODE_INDEX);
				int targetReasonCode = getIntegerFromPortionOfByteArray(
						buffer, arrayOffset + TARGET_NED_INDEX + NED_REASON_CODE_INDEX);
				
				byte[] sourceTestBytes = new byte[8];
				System.arraycopy(buffer, arrayOffset + SOURCE_NED_INDEX +
						        DFSMSNED_BYTES_INDEX, sourceTestBytes, 0,
						         DFSMSNED_VALUE.length());
				String sourceTestString = new String(sourceTestBytes, EBCDIC_ENCODING);
				byte[] targetTestBytes = new byte[8];
				System.arraycopy(buffer, arrayOffset + TARGET_NED_INDEX +
						        DFSMSNED_BYTES_INDEX, targetTestBytes, 0,
				                DFSMSNED_VALUE.length());
				String targetTestString = new String(targetTestBytes, EBCDIC_ENCODING);
				
				// A side counts as failed only when its return code is in 900..999 and its 8
				// EBCDIC bytes equal "dfsmsned".
				boolean sourceFailed =
						  (sourceReturnCode >= 900) &&
                          (sourceReturnCode < 1000) &&
                          (DFSMSNED_VALUE.equals(sourceTestString));

				boolean targetFailed =
                (targetReturnCode >= 900) &&
                (targetReturnCode < 1000) &&
                (DFSMSNED_VALUE.equals(targetTestString));
				
				StringBuffer logBuf = new StringBuffer("");
				boolean ssidError = false;
				// The SSID element's NED result is used only when the swap element itself did not
				// fail. In that case the codes come from the SSID element, so every pair under
				// that SSID gets the same codes.
				if (!sourceFailed && !ssidRetElement.isSourceTokenNEDFound()){
				    sourceFailed = true;
				    ssidError = true;
				    sourceReturnCode = ssidRetElement.getSourceTokenNedSDMReturnCode();
				    sourceReasonCode = ssidRetElement.getSourceTokenNedSDMReasonCode();
				}
                if (!targetFailed && !ssidRetElement.isTargetTokenNEDFound()){
                    targetFailed = true;
                    ssidError = true;
                    targetReturnCode = ssidRetElement.getTargetTokenNedSDMReturnCode();
                    targetReasonCode = ssidRetElement.getTargetTokenNedSDMReasonCode();
                }
				logBuf.append("sourceReturnCode = ").append(sourceReturnCode);
				logBuf.append(", sourceReasonCode = ").append(sourceReasonCode);
				logBuf.append(", sourceTestString = ").append(sourceTestString);
				logBuf.append(", targetReturnCode = ").append(targetReturnCode);
				logBuf.append(", targetReasonCode = ").append(targetReasonCode);
				logBuf.append(", targetTestString = ").append(targetTestString);
				logBuf.append(", ssidError = " + ssidError);
				Log.info(this, METHOD, logBuf.toString());
				
				
				try {
					ESSVolumeIdentification source = new ESSVolumeIdentification(copyset.getSourceID());
					ESSVolumeIdentification target = new ESSVolumeIdentification(copyset.getTargetID());
					
					PairLocal pair = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessionName);
					if(pair == null)	{
						Log.info(this, METHOD , "Pair is null with source = " + copyset.getSourceID() + " and target = " + copyset.getTargetID());
					} else {

					
					// The swap happens after findPair, so the lookup always uses the copyset
					// order. Direction only changes which volume the messages name as source and
					// target.
					if (!sessionDirection) {
						ESSVolumeIdentification temp = source;
						source = target;
						target = temp;
					}
					
					if (sourceFailed && !targetFailed) {
						Log.zOSDetailTrace(this, METHOD, "Source NED NOT found for pair with source " + 
					                        pair.getSourceID() + " and target " + pair.getTargetID(), sessionName);
						pairLevelErrors = true;
						// Return codes are written in decimal and reason codes in hex.
						pair.setLastResult(new HSIBCmdResult("IWNR5400E", new String[] {
								source.getElementID(),
								Integer.toString(sourceReturnCode), Integer.toString(sourceReasonCode, 16) }));
					} else if(!sourceFailed && targetFailed)  {
						Log.zOSDetailTrace(this, METHOD, "Target NED NOT found for pair with source " + 
                                pair.getSourceID() + " and target " + pair.getTargetID(), sessionName);
						pairLevelErrors = true;
						pair.setLastResult(new HSIBCmdResult("IWNR5401E", new String[] {
								target.getElementID(),
								Integer.toString(targetReturnCode), Integer.toString(targetReasonCode, 16) }));
					} else if (sourceFailed && targetFailed) {
						Log.zOSDetailTrace(this, METHOD, "Source AND Target NED NOT found for pair with source " + 
                                pair.getSourceID() + " and target " + pair.getTargetID(), sessionName);
						pairLevelErrors = true;
						pair.setLastResult(new HSIBCmdResult("IWNR5402E", new String[] {
								source.getElementID(), target.getElementID(),
								Integer.toString(sourceReturnCode), Integer.toString(targetReturnCode),
								Integer.toString(sourceReasonCode, 16), Integer.toString(targetReasonCode, 16) }));
					} else {
						successfulPairs.add(pair);
					}

					// Only failed pairs in state "Prepared" reach updatePairLastResult here. A
					// failed pair in any other state gets setLastResult but no update call.
					if(pair.getState().equals("Prepared")  && (sourceFailed || targetFailed)) 	{
						pairsToSetLastResult.add(pair);
						updateLastResults = true;
					} 
					}
				} catch (VolumeBuildException e) {
					Log.exception(this, METHOD, e);
				}
				// The offset advances even when the pair is not found or VolumeBuildException is
				// caught. This keeps the swap elements aligned with the copysets.
				arrayOffset += SWAP_ARRAY_ELEMENT_SIZE;
			}
			if(updateLastResults) {
				Iterator<PairLocal> listItr = pairsToSetLastResult.iterator();
				while(listItr.hasNext()) {
					PairLocal pl = listItr.next();
					Repository.pair.updatePairLastResult(pl);
				}
				updateLastResults = false;
			}
		}
		
		// If any pair failed, the pairs that succeeded get IWNR5403I naming their own volumes.
		// Otherwise the error was not pair-level, so every pair gets IWNR5425E with the session's
		// IOS or SDM codes.
		if (pairLevelErrors) {
			Iterator<PairLocal> itr = successfulPairs.iterator();
			while (itr.hasNext()) {
				PairLocal pair = itr.next();
				String sourceId = pair.getSourceID();
				String targetId = pair.getTargetID();
				if (!sessionDirection) {
					String temp = sourceId;
					sourceId = targetId;
					targetId = temp;
				}
				pair.setLastResult(new HSIBCmdResult("IWNR5403I", new String[] {
						sourceId, targetId }));
				Repository.pair.updatePairLastResult(pair);
			}
		} else {
			Iterator<PairLocal> itr = successfulPairs.iterator();
			while (itr.hasNext()) {
				PairLocal pair = itr.next();
				pair.setLastResult(new HSIBCmdResult("IWNR5425E", new String[] {
						sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr() }));
				Repository.pair.updatePairLastResult(pair);
			}
		}
		

		SessionMgr sessionMgr = getSessionMgr();
		// The state is set to its current value, so only the info text changes.
		sessionMgr.getSessionStateMgr(sessionName).changeSessionStateAndUpdateInfo(
				sessionMgr.getSessionStateMgr(sessionName).getState(), "Hyperswap Load Error");
		Log.exit(this, "processLoadError");
		
		
	}

	
	/**
	 * Wraps a fixed 84-byte reply. Bytes 0-31 hold the source token NED and bytes 32-63 hold the
	 * target token NED. Any other length or null is rejected at construction.
	 */
	private class SDMSSIDReturnBuffer {
		private byte[] array;
		
		SDMSSIDReturnBuffer(byte[] array) {
			if (array == null || array.length != SSID_ARRAY_ELEMENT_SIZE) {
				throw new IllegalArgumentException("Array must be 84 bytes");
			}
			this.array = array;
		}		
		
		private byte[] getSourceTokenNED() {
			byte[] retVal = new byte[TOKEN_NED_ARRAY_SIZE];
			System.arraycopy(array, 0, retVal, 0, retVal.length);
			return retVal;
		}
		
		/**
		 * Reads bytes 16-19 of the source NED only when the "dfsmsned" marker is present,
		 * otherwise returns 0. The same layout applies to the reason code at 20-23 and to the
		 * target NED.
		 */
		private int getSourceTokenNedSDMReturnCode() throws UnsupportedEncodingException {
			byte[] ned = getSourceTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, NED_RETURN_CODE_INDEX);
			}
			return 0;
		}
		
		private boolean isSourceTokenNEDFound() throws UnsupportedEncodingException {
			byte[] ned = getSourceTokenNED();
			return isNedFound(ned);		
		}
		
		private int getSourceTokenNedSDMReasonCode() throws UnsupportedEncodingException {
			byte[] ned = getSourceTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, NED_REASON_CODE_INDEX);
			}
			return 0;
		}
		
		private byte[] getTargetTokenNED() {
			byte[] retVal = new byte[TOKEN_NED_ARRAY_SIZE];
			System.arraycopy(array, TOKEN_NED_ARRAY_SIZE, retVal, 0, retVal.length);
			return retVal;
		}
		
		private boolean isTargetTokenNEDFound() throws UnsupportedEncodingException {
			byte[] ned = getTargetTokenNED();
			return isNedFound(ned);		
		}
		
		private int getTargetTokenNedSDMReturnCode() throws UnsupportedEncodingException {
			byte[] ned = getTargetTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, NED_RETURN_CODE_INDEX);
			}
			return 0;
		}
		
		private int getTargetTokenNedSDMReasonCode() throws UnsupportedEncodingException {
			byte[] ned = getTargetTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, NED_REASON_CODE_INDEX);
			}
			return 0;
		}
	}
	
	/**
	 * Returns false only when bytes 8 to 15, decoded with the EBCDIC code page Cp1047, spell
	 * "dfsmsned", and true otherwise. Callers read return and reason codes only when this is
	 * false. The array needs at least 16 bytes or arraycopy throws.
	 */
	private static boolean isNedFound(byte array[]) throws UnsupportedEncodingException {
		byte[] tester = new byte[DFSMSNED_VALUE.length()];
		System.arraycopy(array, DFSMSNED_BYTES_INDEX, tester, 0, tester.length);
		if (new String(tester, EBCDIC_ENCODING).equals(DFSMSNED_VALUE)) {
			return false;
		} else {
			return true;
		}
	}
	
	// NOTE: does not check for null, could cause NPE if null passed in
	private int getIntegerFromPortionOfByteArray(byte[] buffer, int start) throws IllegalArgumentException {
		if ((buffer.length - start) < 4 || start < 0) {
			throw new IllegalArgumentException("Index into buffer is invalid.");
		}
		byte[] intBytes = new byte[4];
		System.arraycopy(buffer, start, intBytes, 0, 4);
		return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
	}
		
    /**
     * True only for H1 or H2 with "H3-H4", or H3 or H4 with "H1-H2". A null argument gives false.
     */
    public static boolean isSequenceAtFourthSite(String startingProdRole, String sequenceName){
        // determine if this is a sequence at the fourth site so that we do no process option
        boolean atSiteFour = false;
        if (startingProdRole != null && sequenceName != null){
        	if ((startingProdRole.equals("H1") || startingProdRole.equals("H2"))
        			&& sequenceName.equals("H3-H4")){
        		atSiteFour = true;
        	}
        	else if ((startingProdRole.equals("H3") || startingProdRole.equals("H4"))
        			&& sequenceName.equals("H1-H2")){
        		atSiteFour = true;
        	}
        }              
        return atSiteFour;
	}
	
	/*
	 * Take in the old options and the new options and send a call to update
	 * them on the z/OS host.
	 *
	 * sessionName - the session whose options changed
	 * sequenceName - the current sequence
	 * 
	 * returns a CmdResult on errors or with the outcome of the update,
	 * null when there is nothing to process
	 */
	@SuppressWarnings("null")
	public static CmdResult changeHyperswapOptions(String sessionName, Map<String, Options> origOptionsTable, 
			Hashtable<String, Options> newOptionsTable, boolean callerHasLock, String sequenceName) {
		final String METHOD = "changeHyperswapOptions";
		Log.info(CLASS, METHOD, "sessionName = " + sessionName + " sequenceName = " + sequenceName);
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		if (sessionMgr == null) {
			Log.exit(CLASS, METHOD, "sessionMgr is null, doing nothing.");
			return new CmdResult("IWNR1502E", new String[] {sessionName});
		}
		IZOSConnectionMonitor conn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName,
				sessionMgr.getSessionStateMgr(sessionName), sequenceName);
		ZOSID zosid = null;
		if (conn != null) {
			zosid = conn.getID();
		}
		if (zosid == null) {
			Log.trace(CLASS, METHOD, "ZOSID not found");
			return null;
		}
		if (instance == null) {
			Log.trace(CLASS, METHOD, "instance was null, this could be expected in some cases");
			return null;
		}
		ZOSHyperswapHandler hyperswapHandler = instance.getHyperswapHandler(zosid);
		if (hyperswapHandler == null) {
			Log.trace(CLASS, METHOD, "hyperswapHandler was null, this could be expected in some cases");
			return null;
		}
		// Waits only once, for 30 seconds, then re-checks each state. An interrupt restores the
		// thread's flag and still falls through to the checks below.
		if (hyperswapHandler.isLoading() || hyperswapHandler.isPurging() || hyperswapHandler.isSwapping()) {
			Log.warning(CLASS, METHOD, "HyperSwap Operation in Progress - wait 30 seconds");
			try {
				Thread.sleep(30000);
			} catch (InterruptedException ie) {
				Log.exception(CLASS, METHOD, ie);
				Thread.currentThread().interrupt();
			}
		}
		// Each busy state aborts with its own message, checked in the order load, purge, swap.
		if (hyperswapHandler.isLoading()) {
			Log.trace(CLASS, METHOD, "In process of load - aborting change options");
			return new CmdResult("IWNR5434E", new String[] {sessionName});
		}
		if (hyperswapHandler.isPurging()) {
			Log.trace(CLASS, METHOD, "In process of purge - aborting change options");
			return new CmdResult("IWNR5436E", new String[] {sessionName});
		}
		if (hyperswapHandler.isSwapping()) {
			Log.trace(CLASS, METHOD, "In process of swap - aborting change options");
			return new CmdResult("IWNR5435E", new String[] {sessionName});
		}
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		CopyRules rules = stateMgr.getCopyRules();
		String startingProdRole = rules.getStartingProductionRole();
		Log.info(CLASS, METHOD, "startingProdRole: " + startingProdRole);
		    	
    	/*
    	 * We need to ONLY update HS and HF options for the sequence
    	 * at the primary site in a 4 site config   
    	 */
		if (is4SiteSession(rules) && startingProdRole != null) {
			boolean updateHSHFOptions = true;    				
			if (isSequenceAtFourthSite(startingProdRole, sequenceName)) {
				updateHSHFOptions = false;
			}
			// don't update the HS and HF Options if this sequence isn't at the primary site
			if (!updateHSHFOptions) {
				Log.info(CLASS, METHOD, "this is a 4 site session sequence at the remote site..." +
						"don't need to process option change");
				return null;
			}			
		}    	
		
		// With multiple HyperSwap role pairs, options are keyed "HYPERSWAP" plus the sequence
		// name, for example "HYPERSWAPH1-H2". Otherwise they use the plain key.
		Options origOpt = stateMgr.hasMultipleHSRolePairs() ? origOptionsTable.get("HYPERSWAP" + sequenceName) : origOptionsTable.get("HYPERSWAP");
		Options newOpt = stateMgr.hasMultipleHSRolePairs() ? newOptionsTable.get("HYPERSWAP" + sequenceName) : newOptionsTable.get("HYPERSWAP");
		
		// Share the MM HyperSwap options with the other sessions of the same user defined cg name
		try {
			// The value shared here is the MMHYPER entry already in this session's copy rules, not
			// the one in newOptionsTable. Any exception is logged and ignored, so a failed share
			// does not stop the option change.
			Options newHSOptions = stateMgr.getCopyRules().getOptions().get("MMHYPER");
			//check if there is mmhyper options.
			if (newHSOptions != null){
				MMHyperswapOptions newMMHSOptions = (MMHyperswapOptions) newHSOptions;
				//find out all other sessions (sequences) which shares the same user defined cg name with this session and save it to seqsToLoad
		    	ArrayList<SequenceInfo> seqsToLoad = getInstance().findSequencesToLoad(sessionName, sequenceName);
		    	Iterator<SequenceInfo> iter = seqsToLoad.iterator();
		    	//update the options for each session which shares the same user defined cg name
		    	while(iter.hasNext()){
		    		SequenceInfo seq = iter.next();
		    		//skip the current session
		    		if (!sessionName.equals(seq.getSessionName())){
		    			StateMgr seqSM = sessionMgr.getSessionStateMgr(seq.getSessionName());
		    	    	CopyRules seqRules  = seqSM.getCopyRules();
		    	    	Hashtable<String, Options> allSeqOptions = seqRules.getOptions(); 
		    	    	allSeqOptions.put("MMHYPER", newMMHSOptions);
		    	    	seqRules.setOptions(allSeqOptions);
		    			Log.trace(ZOSHyperswapManager.class, METHOD, "update the MMHyperswapOptions for session " + seq.getSessionName() + " which shares the same user defined cg name");
		    			seqSM.changeSessionCopyRules(seqRules);
		    		}
		    	}
			}
		} 
		catch (Exception e1){
			Log.exception(ZOSHyperswapManager.class, METHOD, e1);
		}


		//	Are we transitioning from HS disabled to enabled or vice versa? If so, purge or load accordingly.
		boolean allowSetMMHyperOptions = false;
		// MMHyperswapRules copy rules always allow the MM HyperSwap options to be sent (see
		// below), and they skip the deferral checks.
		boolean oldHSTechnique = stateMgr.getCopyRules() instanceof MMHyperswapRules;
		boolean checkForHSLoadInCopyRules = false;
		if (newOpt != null && newOpt instanceof HyperswapOptions) {

			HyperswapOptions hNewOpt = (HyperswapOptions) newOpt;    
			allowSetMMHyperOptions = hNewOpt.isSet();
			if (origOpt != null && origOpt instanceof HyperswapOptions) {
				HyperswapOptions hOrigOpt = (HyperswapOptions) origOpt;

				// Purge or load runs only when the enabled flag flips, and only when both old and
				// new options are HyperswapOptions.
				if (hOrigOpt.isSet() != hNewOpt.isSet()){		
					CmdResult res = new CmdResult("IWNH1000I", new String[]{});
					if (!hNewOpt.isSet()){	
						//  HS was disabled: record the result on all pairs of the sequence
						Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
						Iterator<String> itr = drivers.iterator();
						while (itr.hasNext()){
							String driverName = itr.next();
							Repository.pair.updatePairLastResultsByDriver(driverName, sessionName, res, sequenceName);
						}
						//	Purge the HS configuration and load HF instead if that option is set
						if (!stateMgr.getState().equals("Defined")) {
							if (instance != null) {
								instance.sendPurgeHSConfiguration(sessionName, sequenceName);
								if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable)) {
									stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);								
									instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
									instance.loadOnStart(sessionName,callerHasLock, sequenceName);
								} else {
									stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);										
								}
							}
						}
						else{
							if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable)) {
								stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);								
							} else {
								stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);										
							}
						}
      	  				StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP");
      	  				sce.setSequenceName(sequenceName);
      	  				stateMgr.processEvent(sce);
					}  // end if transition from enabled to disabled
					else {						
						//	HS was enabled: purge a loaded HF configuration, then mark HS as not loaded for a retry
						if (instance.isZOSHFOptionSet(sessionName, sequenceName, origOptionsTable)) {
							boolean hasHFBeenLoaded = stateMgr.hasHardenedFreezeConfigBeenLoaded(sequenceName);
							Log.info(ZOSHyperswapManager.class, METHOD, "hasHFBeenLoaded: " + hasHFBeenLoaded);
							if (hasHFBeenLoaded) {
								instance.purgeMMConfiguration(sessionName, sequenceName);
							}
						}
						// Moves to HS_Not_Loaded only from a state in NOT_HS_STATES.
						stateMgr.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded,
								SequenceInfo.NOT_HS_STATES);
						instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
						stateMgr.updateStateMgrInformation(false, false);
      	  				StateChangeEvent sce = new StateChangeEvent("MODE_ACTIVATED");							
      	  				sce.setSequenceName(sequenceName);
      	  				stateMgr.processEvent(sce);
						// When this flag is set, the deferral check and the option send below are
						// skipped, and an HSIBCmdResult is returned.
						if (!oldHSTechnique) {
							checkForHSLoadInCopyRules = true;
						}
					} // end else (Just Enabled HS)
				} // end if the HS option changed
			} // end if old options were hyperswap
		} // end if new options are hyperswap
			
		boolean doNotUpdateOptionsYet = false;
		// Multi-target MM rules key the MMHYPER options by sequence name. A cast or lookup failure
		// leaves hasDisabledBeenModified false.
		if (!checkForHSLoadInCopyRules && !oldHSTechnique){
			boolean hasConfigBeenLoaded = stateMgr.hasHyperswapConfigBeenLoaded(sequenceName);
			boolean hasDisabledBeenModified = false;
			try{
				MMHyperswapOptions oldmmhOptions = (MMHyperswapOptions)origOptionsTable.get("MMHYPER");
				if (stateMgr.isMultiTargetMMRules()){
					oldmmhOptions = (MMHyperswapOptions)origOptionsTable.get("MMHYPER"+sequenceName);
				}
				MMHyperswapOptions newmmhOptions = (MMHyperswapOptions)newOptionsTable.get("MMHYPER");
				if (stateMgr.isMultiTargetMMRules()){
					newmmhOptions = (MMHyperswapOptions)newOptionsTable.get("MMHYPER"+sequenceName);
				}
				if (oldmmhOptions!=null && newmmhOptions!=null && oldmmhOptions.isHyperswapEnabled()!=newmmhOptions.isHyperswapEnabled()){
					hasDisabledBeenModified = true;
				}
			}catch(Exception e){
			}
			Log.info(CLASS, METHOD, "hasConfigBeenLoaded: " + hasConfigBeenLoaded + "  hasDisabledBeenModified: " + hasDisabledBeenModified);

			// Defers when no configuration is loaded and HyperSwap enablement did not change. It
			// also defers when a configuration is loaded but some pair in the sequence is not
			// Prepared.
			if (!hasConfigBeenLoaded && !hasDisabledBeenModified) {
				Log.info(CLASS, METHOD, "configuration not yet loaded and disabled not modified - don't update options");
				doNotUpdateOptionsYet = true;
			}
			else if (hasConfigBeenLoaded &&
					!Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared")) {
				doNotUpdateOptionsYet = true;
				Log.info(CLASS, METHOD, "configuration was loaded but not all the pairs are Prepared - don't update options");
			}
		}
		
		// the old HyperSwap technique always allows the MM HyperSwap options to be set
		if (!allowSetMMHyperOptions && oldHSTechnique){
			allowSetMMHyperOptions = true;
		}
		
		Log.info(CLASS, METHOD, "allowSetMMHyperOptions = " + allowSetMMHyperOptions + " loaded by copy rules = " + checkForHSLoadInCopyRules);
		// Sends only when HyperSwap is enabled in the new options or the old technique is in use,
		// no load is pending, and the update is not deferred.
		if (allowSetMMHyperOptions && !checkForHSLoadInCopyRules && !doNotUpdateOptionsYet){

			Object obj = origOptionsTable.get("MMHYPER");
			if (stateMgr.isMultiTargetMMRules()){
				obj = origOptionsTable.get("MMHYPER"+sequenceName);
			}
			MMHyperswapOptions origOptions = null;
			if (obj!=null && obj instanceof MMHyperswapOptions){
				origOptions = (MMHyperswapOptions)obj;
			}

			
			Object newObj = newOptionsTable.get("MMHYPER");
			if (stateMgr.isMultiTargetMMRules()){
				newObj = newOptionsTable.get("MMHYPER"+sequenceName);
			}
			MMHyperswapOptions newOptions = null; 
			if (newObj!=null && newObj instanceof MMHyperswapOptions){
				newOptions = (MMHyperswapOptions)newObj;
			}
			
			// Returns a plain CmdResult here, while the skipped path below returns an
			// HSIBCmdResult with the same message.
			if (newOptions == null){
				Log.trace(CLASS, METHOD, "MMHyperswap Options are null" );
				return new CmdResult("IWNR1228I", new String[]{sessionName});
			}
			
			// Stays false unless both the old and new freeze policy options exist and their isSet
			// values differ.
			boolean freezePolicyChanged = false;
			FreezePolicyOption oldFreeze = (FreezePolicyOption)origOptionsTable.get("FREEZE_POLICY");
			FreezePolicyOption newFreeze = (FreezePolicyOption)newOptionsTable.get("FREEZE_POLICY");
			if (stateMgr.isMultiTargetMMRules()){
				oldFreeze = (FreezePolicyOption)origOptionsTable.get("FREEZE_POLICY"+sequenceName);
				newFreeze = (FreezePolicyOption)newOptionsTable.get("FREEZE_POLICY"+sequenceName);
			}
			if (oldFreeze != null && newFreeze != null){
				freezePolicyChanged = (oldFreeze.isSet() !=newFreeze.isSet());
			}
			return instance.changeHyperswapOptions(sessionName, sequenceName, origOptions, newOptions, callerHasLock, freezePolicyChanged);
		} else {
			return new HSIBCmdResult("IWNR1228I", new String[]{sessionName});
		}
	}
	
	/**
	 * Sends a purge request for the HS configuration of the sequence specified.
	 * 
	 * @param sessionName - the sessionName for which to purge the configuration
	 * @param sequenceName - the sequence name  of the configuration to purge
	 */
	private void sendPurgeHSConfiguration(String sessionName, String sequenceName) {
    	Log.info(this, "sendPurgeHSConfiguration", sessionName + ":" + sequenceName);
    	purgeConfiguration(sessionName, sequenceName, IZOSHyperswapManager.PurgeType.HS, false);		
	}
	
	/**
	 * Sends a purge request for the MM configuration of the sequence specified.
	 * 
	 * @param sessionName - the sessionName for which to purge the configuration
	 * @param sequenceName - the sequence name  of the configuration to purge
	 */
	public void purgeMMConfiguration(String sessionName, String sequenceName) {
    	Log.info(this, "sendPurgeMMConfiguration", sessionName + ":" + sequenceName);
    	purgeConfiguration(sessionName, sequenceName, IZOSHyperswapManager.PurgeType.MM, false);		
	}
	
	/**
	 * A session is 4-site only when its copy rules short name is exactly one of these two names.
	 */
	private static boolean is4SiteSession(CopyRules rules) {
		if ("MT_MM_GM_4Site".equals(rules.getShortName()) ||
			"MT_MM_MM_4Site".equals(rules.getShortName()) ) {
			return true;
		} else {
			return false;
		}
	}



	
	/**
	 * A session in Defined state only logs a warning and still returns success. A session that is
	 * not fully prepared returns success without writing, and the changes reach the hardware once
	 * it is prepared.
	 */
	private CmdResult changeHyperswapOptions(String sessionName, String sequenceName, MMHyperswapOptions origOptions,
			MMHyperswapOptions newOptions, boolean callerHasLock, boolean freezePolicyChanged) {
		Log.info(this, "changeHyperswapOptions", "sessionName = " + sessionName + "sequenceName" + sequenceName
				+ ", freezePolicyChanged = " + freezePolicyChanged);
		StateMgr statemgr = getSessionMgr().getSessionStateMgr(sessionName);
		if (!statemgr.getState().equals("Defined")) {
			ZOSID zosid = getZOSHSContext(sessionName, sequenceName).getZOSID();
			if (!statemgr.isRolePairAllPrepared(sequenceName)) {
				// In nonprepared states, setOptions call just updates DB with changes and writes configuration to DS8K when session is prepared
				return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
			} else if (isHsibEnabled(sessionName, sequenceName)) {
				ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);
				if (hyperswapHandler == null) {
					// Session {0} owned by z/OS System ID {1} is not reachable on the CSM server. Contact the CSM Support Team for assistance.
					return new HSIBCmdResult("IWNR5425E", new String[] { sessionName, Integer.toString(100), "0" });
				}
				ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
				boolean shouldConfigDataLoadFailedParitionOut = CSMConfiguration.get(CSMConfiguration.OVERRIDE_CONFIG_DATA_LOAD_FAILED_OPTION, false);
				// A null origOptions always forces a configuration sync. Both byte forms use the
				// same override flag, so the comparison stays consistent.
				if (origOptions == null || origOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut) != newOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut) || freezePolicyChanged) {
					// They aren't the same so write changes to the server
					sendSessionConfigurationSync(sessionName, sequenceName, hyperswapHandler.getDefaultTimeout(), false, callerHasLock, seqsToLoad); // No need to acquire or free a lock as setOptions control level does this
				} else {
					Log.info(this, "changeHyperswapOptions", "bytes didn't change: new: " + newOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut) + ", orig: " + origOptions.getOptionsInByteForm(shouldConfigDataLoadFailedParitionOut));
				}
				// If hyperswap enabled status has changed, we need to run the command.
				if (origOptions == null || origOptions.isHyperswapEnabled() != newOptions.isHyperswapEnabled()) {
					if (newOptions.isHyperswapEnabled()) {
						HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), callerHasLock, sequenceName); // No need to acquire or free a lock as setOptions control level does this
						if (res.getReturnCode() != 0) {
							return buildHSIBCmdFailedResult(sessionName, res);
						}
					} else {
						HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName, hyperswapHandler.getDefaultTimeout(), callerHasLock, sequenceName); // No need to acquire or free a lock as setOptions control level does this
						if (res.getReturnCode() != 0) {
							return buildHSIBCmdFailedResult(sessionName, res);
						}
					}
				} else {
					// origOptions is never null here, because a null value takes the branch above.
					Log.info(this, "changeHyperswapOptions", "enabled didn't change: new: " + newOptions.isHyperswapEnabled() + ", orig: " + origOptions.isHyperswapEnabled());
				}
			} else if (freezePolicyChanged) {
				return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
			} else {
				// Parameter value enabled not supported for session {0}.
				return new HSIBCmdResult("IWNR1824E", new String[] { sessionName });
			}
		} else {
			Log.warning(this, "changeHyperswapOptions", "Session isn't running");
		}
		//If all succeeded, return no error
		return new HSIBCmdResult("IWNR1228I", new String[] { sessionName });
	}

	public void processEnablementEvent(String sessionName, boolean enabled, String sequenceName) {
		processEnablementEvent(sessionName, enabled, false, sequenceName);
	}

	/**
	 * Every hyperswap options entry whose enabled flag differs is updated, not only the one for
	 * sequenceName. Options are stored only if at least one entry changed.
	 */
	public void processEnablementEvent(String sessionName, boolean enabled, boolean callerHasLock, String sequenceName) {
		final String METHOD = "processEnablementEvent";
		Log.entry(this, METHOD, sessionName + "|" + sequenceName);
	
		// Reset enabled option
		OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
		Options options[] = optionInfo.getOptions();
		boolean changed = false;
		for (int i = 0; i < options.length; i++) {
			if (options[i] instanceof MMHyperswapOptions) {
				MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions) options[i];
				if (hyperswapOptions.isHyperswapEnabled() != enabled) {
					Log.info(this, METHOD, "Enablement changed to " + enabled + " for session " + sessionName + " and sequence " + options[i].getSequenceName());
					// The current values of all the other flags are passed back, so only the
					// enabled flag changes.
					hyperswapOptions.setHSIBOptions(enabled, hyperswapOptions.isConfigurationDataLoad(), hyperswapOptions.isPlannedSwap(), hyperswapOptions.isUnplannedSwap(),  hyperswapOptions.isResetInUseSecondaries(), hyperswapOptions.isUnboxSecondaries());
					changed = true;
				}
			}
		}
	
		if (changed) {
			getSessionMgr().setOptionsAndDescription(sessionName, null, options, callerHasLock);
		}
	}

	public void processSwapEvent(String sessionName, String sequenceName) {
		// This overload treats the swap as expected, so the GM pair query never runs for events
		// that come in through it.
		processSwapEvent(sessionName, false, sequenceName, true);
	}

	/**
	 * Locks are released in the finally block of each sequence, so one failing sequence cannot
	 * block the rest or leave a session locked.
	 */
	public void processSwapEvent(String sessionName, boolean callerHasLock, String sequenceName, boolean expected) {
		final String METHOD = "processSwapEvent";
		// The optional 120000 ms (two minute) delay runs before the standby check. An interrupt
		// ends the sleep early, and the swap is still processed.
		if (CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.sleepOnHSEvent", false)) { // Optional delay before the swap is processed
			try {
				Log.debug(this, METHOD, "Sleeping to delay HyperSwap");
				Thread.sleep(120000);
				Log.debug(this, METHOD, "Sleeping done");
			} catch (InterruptedException ie) {
				//restore thread's interrupted flag
				Thread.currentThread().interrupt();
				Log.exception(this, METHOD, ie);
			}
		}
		Log.info(this, METHOD, "entry with sessionName = " + sessionName + ", sequenceName = " + sequenceName + ", expected = " + expected);
		if (!getHaMgr().isActive()) {
			Log.info(this, METHOD, "Standby Server");
			return;
		}
		ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
		ZOSHyperswapHandler hyperswapHandler = hyperswapHandlers.get(context.getZOSID());
		if (hyperswapHandler == null) {
			Log.warning(this, METHOD, "HyperswapHandler is null");
			return;
		}
		// Only one swap event is processed per handler
		if (! hyperswapHandler.getSwapStartedProcessing().compareAndSet(false, true)){
			Log.warning(this, METHOD, "Swap already started processing");
			return;
		}
		try {
			hyperswapHandler.setSwapping(true);
		
			SessionMgr sessionMgr = getSessionMgr();
			Log.trace(this, METHOD, "process swap on all loaded sequences");
			ArrayList<SequenceInfo> seqsToProcess = findAllLoadedSequences(sessionName, sequenceName);
			for (SequenceInfo seqToProcess : seqsToProcess) {
				boolean lockheld = false;
				try {
					// If the caller holds the lock of this session, no further lock is needed
					if (!callerHasLock || !sessionName.equals(seqToProcess.getSessionName())) {
						Log.trace(this, METHOD, "Obtaining lock");
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().lockSession();
						lockheld = true;
					}
					boolean setIsHWCG = setIsHWCG(seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					Log.trace(this, METHOD, "setIsHWCG : " + setIsHWCG);
					// Setting the valid flag and the direction under the same lock keeps readers
					// from seeing one without the other.
					synchronized (context.getDirectionLock()) {
						// On a swap we need to make sure the correct direction is used while processing the event
						context.setCachedHyperSwapDirectionValid(true);
						// The cached direction is the opposite of the stored one, e.g. stored true
						// gives cached false. The context belongs to the sequence that raised the
						// event and is reused for every loaded sequence in this loop.
						context.setCachedHyperswapDirection(!getHyperswapDirectionFromDB(seqToProcess.getSessionName(), seqToProcess.getSequenceName())); // We swapped from the direction in the database get whatever is opposite
					}
	
					// Clear degraded state on all HS sequences
					String xdSequence = getXdSequence(seqToProcess.getSessionName(), seqToProcess.getSequenceName());
					if (xdSequence != null) {
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).removeStatusMessage(new HyperswapMessage(xdSequence + HS_DEGRADED_SUFFIX, "IWNR5446W"));
					}
	
					// Only for unexpected swaps
					if (isAvoidFullCopySupportEnabled() && hyperswapHandler.isSupportsAvoidFullCopy() && isMGMType(seqToProcess.getSessionName()) && !expected) {
						Log.trace(this, METHOD, "Querying GM Pairs");
						// The negated direction picks the other leg. A cached direction of true
						// queries "H1-H3" (or "H1-I3"), and false queries "H2-H3" (or "H2-I3").
						queryH2H3Pairs(seqToProcess.getSessionName(), !context.isHyperswapDirection());
					}
	
					Log.trace(this, METHOD, "processing drivers for session: " + seqToProcess.getSessionName());
					Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(seqToProcess.getSessionName());
					Iterator<DriverLocal> itr = drivers.iterator();
					Log.trace(this, METHOD, "num drivers to process: " + drivers.size());
					if (!setIsHWCG) {
						// For a basic HS session the production role follows the new direction
						String productionRole;
						// A direction of true makes H1 the production role, and false makes H2.
						if (context.isHyperswapDirection()) {
							productionRole = "H1";
						} else {
							productionRole = "H2";
						}
						Log.trace(this, METHOD, "set production role to " + productionRole);
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeProductionRole(productionRole, "Hyperswap swap event");
					}
	
					Date cmdTime = new Date();
					String timestamp = RMUtil.getFormattedDate(cmdTime);
					StateMgr stateMgr = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
					// Sequences that use the old source role need their soft fence reset
					String oldSourceRole = context.isHyperswapDirection() ? seqToProcess.getSequenceName().split("-")[1] : seqToProcess.getSequenceName().split("-")[0];
					while (itr.hasNext()) {
						DriverLocal driver = itr.next();
						if (driver.getCgInfo() instanceof ESSHSIBDriver) {
							ESSHSIBDriver hsibDriver = (ESSHSIBDriver) driver.getCgInfo();
							// Update driver and pairinfo records
							hsibDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp);
						} else if (driver.getCgInfo() instanceof ESSMMDriver) {
							try {
								Sequence seq = stateMgr.getCopyRules().getSequence(driver.getSequenceName());
								ESSMMDriver mmDriver = (ESSMMDriver) driver.getCgInfo();
								// Only drivers of the swapped sequence get the event. For other
								// sequences, multi-target rules reset the soft fence when the
								// sequence uses the old source role, and other hyperswapable
								// sequences get their pairs updated.
								if (seq.isHyperswapable() && seq.getName().equals(seqToProcess.getSequenceName())) {
									mmDriver.processHyperswapEvent(context.isHyperswapDirection(), cmdTime, timestamp); // Update driver and pairinfo records
								} else {
									if (stateMgr.isMultiTargetRules() && driver.getSequenceName().contains(oldSourceRole)) {
										mmDriver.setNeedsToResetSoftFence();
									}
									if (seq.isHyperswapable()) {
										Repository.pair.updateAllPairsInCGByDriver(seqToProcess.getSessionName(), driver.getDriverName(), driver.getSequenceName(), false);
									}
								}
							} catch (Exception e) {
								Log.exception(this, "exception determining if the sequence is hyperswapable", e);
							}
	
						}
					}
					Log.trace(this, METHOD, "set IOSLoadState to not loaded");
					StateMgr sm = StateMgr.getStateMgr(seqToProcess.getSessionName());
					sm.setIOSStateForSequence(seqToProcess.getSequenceName(), SequenceInfo.IOSLoadState.HS_Not_Loaded);
					// Reset the remaining HS sequences to not loaded
					for (String sequence : findHSSequences(sm)) {
						if (!sequence.equals(seqToProcess.getSequenceName())) {
							// Other HS sequences are changed through compare-and-set rather than
							// set directly, so their current state decides whether they are reset.
							sm.compareAndSetIOSStateForSequence(sequence, SequenceInfo.IOSLoadState.HS_Not_Loaded, SequenceInfo.IOSLoadState.HS_Cmd_Available, SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Load_Issued);
						}
					}
	
					// A basic HS session is marked Target Available, then sequence action 1 runs.
					// An HWCG sequence of another session gets a state change event instead.
					if (!setIsHWCG) {
						Log.trace(this, METHOD, "Set Basic HS session to Target Available");
						// This is the basic HS Session so we mark it as hyper swapped
						sessionMgr.getSessionStateMgr(seqToProcess.getSessionName()).changeSessionStateAndUpdateInfo("Target Available", "Hyperswap swap event");
	
						SequenceAction seqAction = new SequenceAction(seqToProcess.getSequenceName(), 1);
						StateMgr stm = sessionMgr.getSessionStateMgr(seqToProcess.getSessionName());
						stm.runSequenceAction(seqAction.getSequenceName(), seqAction);
					} else if (!sessionName.equals(seqToProcess.getSessionName())){
						Log.trace(this, METHOD, "session " + seqToProcess.getSessionName() + " and sequence " + seqToProcess.getSequenceName()
								+ " is not the sequence we originally were processing the event on so throw a process hyperswap event");
						sm.processEvent(getHyperSwapStateChangeEvent(stateMgr, seqToProcess.getSequenceName()));
					}
				} catch (Exception e) {
					Log.exception(this, "processSwapEvent: operation received fatal error", e);
					// Just keep going for the next sequence
				} finally {
					if (lockheld) {
						lockheld = false;
						getSessionMgr().getSessionStateMgr(seqToProcess.getSessionName()).getSessionLock().unlockSession();
					}
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		} finally {
			// The swapping flag is cleared even after exceptions. The completion message below is
			// logged even if some sequences failed.
			hyperswapHandler.setSwapping(false);
		}
		Log.message(this, "processSwapEvent", new HSIBCmdResult("IWNR5404I", new String[] { sessionName }));
		Log.exit(this, "processSwapEvent", "exit with sessionName = " + sessionName);
	
	}

	/**
	 * @param sessionName
	 * @param direction
	 */
	private void queryH2H3Pairs(String sessionName, boolean direction) {
		final String METHOD = "queryH2H3Pairs";
		// Copy rules other than the two MGM kinds give null here.
		String h2h3Sequence = findH2H3Sequence(sessionName, direction);
		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(h2h3Sequence, sessionName);
		Date cmdResultTimestamp = new Date();
		for (DriverLocal driver : drivers) {
			DriverControl dc = driver.getCgInfo();
			if (!(dc instanceof ESSMMDriver)) {
				Log.warning(this, METHOD, "Not an ESSMMDriver:" + dc.getClass().getName());
				continue;
			}
			ESSMMDriver essMMDriver = (ESSMMDriver) dc;
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driver.getDriverName(), sessionName, h2h3Sequence);
			Hashtable<PairLocal, Relationship> queryResults = essMMDriver.hwQueryPairs(true, pairs);
			// Only pairs suspended for a hyperswap get updated
			Collection<PairExtended> pExs = new ArrayList<>(queryResults.size());
			for (Map.Entry<PairLocal, Relationship> entry : queryResults.entrySet()) {
				PairExtended pEx = new PairExtended(entry.getKey());
				Relationship rel = entry.getValue();
				// Non-continuous relationships are skipped with a warning, not failed.
				if (!(rel instanceof ESSContinuousRelationship)) {
					Log.warning(this, METHOD, "Not an ESSContinuousRelatioonship:" + rel.getClass().getName());
					continue;
				}
				ESSContinuousRelationship essRel = (ESSContinuousRelationship) entry.getValue();
				// Check if the pair was suspended due to unplanned swap
				if (essRel.isPairState("SUSPENDED") && essRel.getStateChangeReasonCode() == 10) {
					pEx.setNewMsgID("IWNR5447I", cmdResultTimestamp);
					pEx.setState("Suspended");
					pExs.add(pEx);
				}
			}
			essMMDriver.updatePairsInDB(pExs);
		}
	}

	/**
	 * Get the H2 - ? sequence for the specified session.
	 * 
	 * @param sessionName - the name of the session 
	 * @param sequenceDirection - boolean indicating which direction the sequence we're swapping is going. 
	 * 			True means H2-H3 (or H2-I3) is the sequence
	 * 		 	False means H1-H3 (or H1-I3) is the sequence
	 * @return the sequence name (e.g. H2-H3 or H1-I3), or null for other copy rules.
	 */
	private String findH2H3Sequence(String sessionName, boolean sequenceDirection) {
		SessionMgr sessionMgr = getSessionMgr();
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		CopyRules rules = stateMgr.getCopyRules();
		if (rules instanceof MGMRules) {
			if (sequenceDirection) {
				return "H2-H3";
			} else {
				return "H1-H3";
			}
		} else if (rules instanceof MGMPracticeOneSiteRules) {
			if (sequenceDirection) {
				return "H2-I3";
			} else {
				return "H1-I3";
			}
		} else {
			Log.warning(this, "findH2H3Sequence", "Unexpected copy rules type:" + rules.getClass().getName());
			return null;
		}
	}
	
	/**
	 * This method can be called by several components at the same time. So be careful
	 * 
	 * @param sessionName
	 * @param sequenceName
	 */
	public ZOSHyperswapContext getZOSHSContext(String sessionName, String sequenceName) {
		// putIfAbsent makes concurrent callers share one context per key. The new context built on
		// each call is thrown away when an entry already exists.
		ZOSHyperswapContext context = new ZOSHyperswapContext(sessionName, sequenceName);
		ZOSHyperswapContext mapContext = zosHSContextes.putIfAbsent(sessionName + sequenceName, context);
		if (mapContext == null) {
			return context;
		}
		return mapContext;
	}


	public byte[] getPingHSIBBuffer(String sessionName, String sequenceName) {
		final String METHOD = "getPingHSIBBuffer";
		int totalSize = SSID_ARRAY_HEADER_SIZE;
		// The buffer holds exactly the 92-byte header, so arrayOffset must end equal to its
		// length.
		byte[] loadStruct = new byte[totalSize];
		int arrayOffset = 0;
		try {
			// Create the Session Configuration Header array
			byte policy = -128;
			if (sessionName == null || sessionName.equals("")) {
				policy = 0; // Server Autodiscovery
			}
	
			Map<SSIDPair, List<Pair>> ssids = new Hashtable<>();
			List<Pair> pairs = new LinkedList<>();
			// A null or empty session name leaves the SSID map and pair list empty.
			if (sessionName != null && !sessionName.equals("")) {
				ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
				pairs = getPairs(ssids);
			}
	
			byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, PING_HSIB_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
			// Asserts run only with -ea. Without them, a longer header fails in arraycopy, and a
			// shorter one leaves trailing zero bytes.
			assert (ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE);
			System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
			arrayOffset += ssidArrayHeader.length;
		} catch (UnsupportedEncodingException e) {
			Log.exception(this, METHOD, e);
			// Callers get null when the encoding is not supported.
			return null;
		}
	
		assert (arrayOffset == loadStruct.length);
		return loadStruct;
	}


	public byte[] getPingHSIBBuffer() {
		// Empty sessionName means server autodiscovery
		return getPingHSIBBuffer("", "H1-H2");
	}

	public byte[] getLoadTestBuffer(String sessionName, byte policy, boolean sessionDirection, String sequenceName, boolean useOldHSConfigName) {
		// Only the requested sequence is loaded
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<>();
		seqsToLoad.add(getSessionMgr().getSequenceInfo(sessionName, sequenceName));

		// The first map is limited to the requested sequence. If it is empty, the map is rebuilt
		// from the full set, while seqsToLoad still holds only the requested sequence.
		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, true, sequenceName, seqsToLoad);
		if (ssids == null || ssids.size() == 0) {
			// The map is empty, so build it again with the full set
			Log.info(this, "getLoadTestBuffer", "Empty ssid map.  Returning full map.");
			ssids = getSsidMap(sessionName, false, false, sequenceName);
		}
		List<Pair> pairs = getPairs(ssids);
		byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, (byte) 34, sequenceName, useOldHSConfigName, seqsToLoad);
		return buffer;
	}


    /**
     * With no copysets, no context is consulted and the answer is whether any z/OS connection
     * exists. Otherwise it depends on the handler for the context's ZOSID.
     */
    public boolean isHsibEnabled(String sessionName, String sequenceName) {
        if (getSessionMgr().getSessionInfo(sessionName).getNumCopysets() == 0) {
            return ZOSUtility.isAnyConnectedTozOS();
        } else {
            final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            return isHsibEnabled(context.getZOSID());
        }
    }

    /**
     * Exceptions from the context lookup are logged, not thrown. Both an exception and a null
     * ZOSID fall back to the any-z/OS-connected check.
     */
    public boolean isHsibEnabledOrZOSConnected(String sessionName, String sequenceName) {
        final String METHOD = "isHsibEnabledOrZOSConnected";
        ZOSID zOSID = null;
        try {
            ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            zOSID = context.getZOSID();
            if (null != zOSID) {
                return isHsibEnabled(zOSID);
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        return ZOSUtility.isAnyConnectedTozOS();
    }

    /**
     * Returns false when no handler is registered for this ZOSID.
     */
    public boolean isHsibEnabled(ZOSID zosid) {
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(zosid);
        if (hyperswapHandler == null) {
            return false;
        }
        return hyperswapHandler.isHsibEnabled();
    }

    /**
     * Asks the handler synchronously with its default timeout. Without a handler, dbDirection is
     * returned as is.
     */
    private boolean getHyperswapDirectionFromPLX(String sessionName, String sequenceName, boolean dbDirection) {
        final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
        if (hyperswapHandler != null) {
            return hyperswapHandler.getHyperswapDirectionSync(sessionName, hyperswapHandler.getDefaultTimeout(), dbDirection, sequenceName);
        }
        return dbDirection;
    }

    /**
     * The cached direction belongs to each context and is guarded by its direction lock. The lock
     * is held across both the DB read and the PLX query, so concurrent callers for the same
     * context wait for one reload instead of each running one.
     */
    public boolean getHyperswapDirection(String sessionName, String sequenceName) {
        Log.entry(this, "getHyperswapDirection", "Entry.  sessionName = " + sessionName);
        final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

        synchronized (context.getDirectionLock()) {
            Log.debug(this, "getHyperswapDirection", "obtained lock.  sessionName = " + sessionName);

            if (context.isCachedHyperSwapDirectionValid()) {
                Log.exit(this, "getHyperswapDirection", "Exit cached direction = " + context.isHyperswapDirection());
                return context.isHyperswapDirection();
            }

            // Force a reload
            context.setCachedHyperSwapDirectionValid(true);
            // The DB value is handed to the PLX query as its fallback, and it is used unchanged
            // when no handler exists for the context's ZOSID.
            boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
            context.setCachedHyperswapDirection(getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection));
            Log.exit(this, "getHyperswapDirection", "Exit direction = " + context.isHyperswapDirection());
            return context.isHyperswapDirection();
        }
    }

    /**
     * A DB failure is logged and treated as direction true.
     */
    private boolean getHyperswapDirectionFromDB(String sessionName, String sequenceName) {
        try {
            return SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException e) {
            Log.exception(this, "exception", e);
            return true;
        }
    }

    /**
     * Taking the same lock as getHyperswapDirection means the invalidation cannot land in the
     * middle of a reload; the next call reloads.
     */
    public void clearCachedHSDirection(String sessionName, String sequenceName) {
        final ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
        synchronized (context.getDirectionLock()) {
            context.setCachedHyperSwapDirectionValid(false);
        }
    }

    /**
     * Handlers are keyed by descriptor ID for ZOS_IP and by a default ZOSID for ZOS_NATIVE, which
     * is only added when running on z/OS. Other connection types are ignored. A handler already in
     * the map for a key is kept.
     */
    @Override
    public void startup() {
        final String METHOD = "ZOSHyperswapManager startup()";
        Log.entry(this, "ZOSHyperswapManager startup()");

        // clear the short name map
        shortNameMap.clear();

        ZOSID zosid;
        String type;
        ZOSIPConnectionDescriptor descriptor;
        ZOSNativeConnectionDescriptor nativeDescriptor;

        for (Connection conn : CSM.getConnectionService().getAllConnections()) {
            type = conn.getDescriptor().getTypeName();
            if ("ZOS_IP".equals(type)) {
                descriptor = (ZOSIPConnectionDescriptor) conn.getDescriptor();
                zosid = new ZOSID(Integer.toString(descriptor.getID()));
            } else if ("ZOS_NATIVE".equals(type)) {
                nativeDescriptor = (ZOSNativeConnectionDescriptor) conn.getDescriptor();
                zosid = new ZOSID();
                // native connections are local only, so they are added on z/OS and skipped elsewhere
                if( !ZOSUtility.isOperatingSystemzOS() ){
                    Log.info(this, METHOD, "Not on z/OS:" + nativeDescriptor.getDisplayName());
                    continue;
                }
            } else {
                continue;
            }

            synchronized (hyperswapHandlers) {
                if (!hyperswapHandlers.containsKey(zosid)) {
                    hyperswapHandlers.put(zosid, createZOSHyperswapHandler(zosid));
                }
            }
        }

        EventService.register(SessionOverviewEvent.class, null, this);

        synchronized (hyperswapHandlers) {
            for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values()) {
                // isHsibEnabled() is the state seen last and isHSIBEnabled(timeout) queries again.
                // Only a change triggers a reconnect or disconnect; an unchanged state does
                // nothing.
                final boolean wasEnabled = hyperswapHandler.isHsibEnabled();
                final boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());

                // hsib went from Disabled to Enabled, do reconnect
                if (hsibEnabled && !wasEnabled) {
                    iosReconnect(hyperswapHandler.getZOSID());
                } else if (!hsibEnabled && wasEnabled) {
                    iosDisconnect(hyperswapHandler.getZOSID());
                }
            }
        }

        // start up the pinger
        pinger = new PeriodicPinger();
        pinger.start();

        Log.trace(this, METHOD, "Startup Completed Successfully.");
        Log.exit(this, METHOD);
    }

    /**
     * Without the timeout property the handler's own defaults are used. With it, the configured
     * value (default 90000 ms) is used, and a negative value becomes 1, so -5 gives 1. sus_timeout
     * (default 120000 ms) is read every time but only passed in the overloaded branch.
     */
    private ZOSHyperswapHandler createZOSHyperswapHandler(ZOSID zosid) {
        // constructing the hyperswap handler
        final String METHOD = "createZOSHyperswapHandler";
        final String timeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout");
        ZOSHyperswapHandler hyperswapHandler;
        long susTimeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.sus_timeout", 120_000L);
        if (timeout == null) {
            hyperswapHandler = new ZOSHyperswapHandler(this, zosid);
        } else {
            long lTimeout = CSMConfiguration.get("com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout", 90_000L);
            if (lTimeout < 0) {
                lTimeout = 1;
            }
            Log.info(this, METHOD, "Timeout was overloaded to: " + lTimeout);
            hyperswapHandler = new ZOSHyperswapHandler(this, zosid, lTimeout, susTimeout);
        }
        return hyperswapHandler;
    }

    /**
     * In order to keep up to date with device changes, the PathPinger needs to be checked periodically.
     * If the device map is updated, the new list will not have been pthpinged
     *
     */
    public class PeriodicPathPinger extends PeriodicPinger {
        private static final int MAX_WAIT_TIME = Integer.MAX_VALUE;
        private int waitTime = 7000;
        private boolean useBulk = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.path.forceUseBulk", true);
        boolean viewAllAttached = CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.path.queryAllAttached", false);
        /**
         * Starts false, so run() does nothing until setRunning(true) is called.
         */
        private volatile boolean isPathPingerRunning = false;
        protected AtomicBoolean forcePathPingerEvent = new AtomicBoolean(false);
        private final Object lockOnPathPinger = new Object();
        private boolean useMockValue = false;

        public PeriodicPathPinger() {
            super("PeriodicPathPinger");
        }

        @Override
        public void run() {
            final String METHOD = "PeriodicPathPinger.run()";
            Log.entry(this, METHOD);
            setUseMockValue(CSMConfiguration.get(USE_MOCK_VALUES, false));
            // if the setup query fails,
            // then store the return code to use it to setup the best waiting time
            int result = 0;
            int addWaitTime = 0;
            boolean firstTime = true;

            // The first loop pass reuses this list instead of querying again. After that, only a
            // change in count replaces the list.
            List<ESSVolumeIdentification> allSSIDs = ZOSConnectionFinder.getAllConnectedESSVolIDsFirstTime();
            while (isPathPingerRunning) {
                //get all connections ..
                Set<ZOSID> allIds = ZOSConnectionManager.getAllIds();

                // if there are no ssids or no connections
                if (null == allSSIDs || allIds.isEmpty()) {
                    // there is nothing to do

                } else {
                    // When no z/OS is connected, there is one extra sleep before the query is sent
                    // anyway.
                    if (!ZOSUtility.isAnyConnectedTozOS()) {
                        try {
                            sleepPathPinger();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    List<ESSVolumeIdentification> newSSIDs;
                    if (firstTime) {
                        newSSIDs = allSSIDs;
                        firstTime = false;
                    } else {
                        newSSIDs = ZOSConnectionFinder.getAllConnectedESSVolIDs();
                    }

                    if (allSSIDs.size() != newSSIDs.size()) {
                        Log.info(this, METHOD, "New devices detected increased size from " + allSSIDs.size() + " to " + newSSIDs.size());
                        // The list is replaced by a new copy under the same lock the sleep uses.
                        synchronized (lockOnPathPinger) {
                            allSSIDs = newSSIDs.stream().collect(Collectors.toList());
                        }
                    }

                    try {
                        for (ZOSID zosID : allIds) {
                            // In bulk mode each ZOSID gets a single query listing every device,
                            // and result keeps only the code of the last ZOSID queried. In
                            // per-device mode the codes are added together, so a nonzero total
                            // need not match any case in the switch below.
                            if (useBulk) {
                                String[] detectedDevices = new String[allSSIDs.size()];
                                for (int i = 0; i < allSSIDs.size(); i++) {
                                    detectedDevices[i] = allSSIDs.get(i).toString();
                                }

                                result = sendFiconChannelPathQuerySync(detectedDevices, zosID);
                            } else {
                                for (ESSVolumeIdentification lssSSIDs : allSSIDs) {
                                    result += sendFiconChannelPathQuerySync(
                                            new String[] {
                                                          String.valueOf(lssSSIDs)
                                            }, zosID);
                                }
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException aiobe) {
                        Log.exception(this, METHOD, aiobe);
                    }

                    // if there was an error
                    if (0 != result) {
                        Log.error(this, METHOD, "there was an error sending the FICON attach query! " + result);

                        // the cases fall through on purpose
                        switch (result) {
                        case 998:
                            Log.message(this, METHOD, new CmdResult("IWNR7098W", new String[0]));
                        case 946:
                            Log.error(this, METHOD, "HSIB is not currently running, and needs to be enabled when running IOS Apar OA52868");
                            Log.message(this, METHOD, new CmdResult("IWNR7097W", new String[0]));
                        case -555:
                        case 100:
                        case 130:
                        case 131:
                        case 222:
                            addWaitTime += 1000; // add one more second
                            break;
                        default:
                            break;
                        }
                        addWaitTime = 0;
                    } else {
                        // if success is returned reset the wait time
                        addWaitTime = 0;
                    }
                }

                try {
                    Log.debug(this, METHOD, "sleeping pinger");
                    sleepPathPinger();
                } catch (InterruptedException e) {
                    break;
                }

                // getWaitTime() also clears forcePathPingerEvent, so a forced wake-up skips
                // exactly one sleep. For example, when connected and active with no config
                // override, the next wait is 300000 + addWaitTime ms.
                waitTime = getWaitTime() + addWaitTime;
                if (waitTime > MAX_WAIT_TIME) {
                    waitTime = MAX_WAIT_TIME;
                }

            }
            Log.exit(this, METHOD, result);
        }

        /**
         * Acts on the outer pathPinger field, and only while it is running and HA is active.
         * Otherwise the call is ignored.
         */
        public void wakeUpPathPinger() {
            if (pathPinger != null && pathPinger.isPathPingerRunning && getHaMgr().isActive()) {
                pathPinger.forceEvent();
            }
        }

        /**
         * Returns at once without waiting while the force flag is set. The flag is cleared only in
         * getWaitTime(). An interrupt restores the thread's interrupted status and clears the
         * running flag before rethrowing, so the run loop exits.
         */
        protected void sleepPathPinger() throws InterruptedException {
            synchronized (lockOnPathPinger) {
                if (!forcePathPingerEvent.get()) {
                    try {
                        lockOnPathPinger.wait(waitTime);
                    } catch (InterruptedException e) {
                        // Timeout or interrupted.
                        Log.exception(this, "run", e);
                        Thread.currentThread().interrupt(); // Set the interrupted status of the current thread to TRUE
                        this.isPathPingerRunning = false;
                        throw e;
                    }
                } // else case goes to here and doesn't wait.
            }
        }

        /**
         * Waits 5 min when connected to z/OS and HA is active, and 1 h otherwise. The interval
         * property overrides both.
         */
        private int getWaitTime() {
            final String METHOD = "getWaitTime";

            int wait = 300000; // default to 5min

            if (!ZOSUtility.isAnyConnectedTozOS() || !CSM.getHaManager().isActive()) {
                // if we are not connected to zOS or not active, then we can use 1hr
                wait = 3600000;
                Log.trace(this, METHOD, "Setting wait time to: " + wait);
            }

            forcePathPingerEvent.set(false);

            return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.zOSFiconChannelPathPoller.interval", wait);
        }

        /**
         * The flag is set under the lock before notifying, so a thread that has not reached wait()
         * yet still sees it and skips the wait.
         */
        @Override
        protected void forceEvent() {
            synchronized (lockOnPathPinger) {
                forcePathPingerEvent.set(true);
                lockOnPathPinger.notifyAll();
            }
        }

        /**
         * Clears the running flag and then wakes the thread, so the loop ends without waiting out
         * its current interval.
         */
        @Override
        public synchronized void stopThread() {
            Log.info(this, "stopThread()", "Stopping PeriodicPathPinger");
            setRunning(false);
            forceEvent();
        }

        @Override
        public void setRunning(boolean running) {
            this.isPathPingerRunning = running;
        }

        public boolean isRunning() {
            return isPathPingerRunning;
        }

        public boolean isUseMockValue() {
            return useMockValue;
        }

        public void setUseMockValue(boolean useMockValue) {
            this.useMockValue = useMockValue;
        }

    }

    /**
     * Get the path pinger.
     *
     * @return a PeriodicPathPinger.
     */
    public PeriodicPathPinger getPathPinger() {
        return pathPinger;
    }

    /**
     * Setting the field to null makes later wakeUpPathPinger calls do nothing. Returns false when
     * there is no path pinger.
     */
    public boolean shutdownPathPinger() {
        final String METHOD = "shutdownPathPinger()";
        Log.entry(this, METHOD);

        if (null != pathPinger) {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = null;
            return true;
        } else {
            Log.exit(this, METHOD, "Is path pinger running: " + (null == pathPinger ? "false" : this.pathPinger.isPathPingerRunning));
            return false;
        }
    }

    /**
     * This is the object which queries each of the z/OS which CSM is connected to, looking for information regarding HyperSwap.
     */
    public class PeriodicPinger extends Thread {
        private int waitTime = 1000;
        /**
         * Starts true, so run() begins looping as soon as the thread starts.
         */
        private volatile boolean isRunning = true;
        private AtomicBoolean forceEvent = new AtomicBoolean(false);
        private AtomicBoolean pingOnly = new AtomicBoolean(false);
        private final Object lock = new Object();

        /**
         * Constructor for PeriodicPinger.
         *
         * @param methodName java.lang.String
         */
        public PeriodicPinger(String methodName) {
            super(methodName);
        }

        /**
         * Constructor for PeriodicPinger.
         */
        public PeriodicPinger() {
            this("PeriodicPinger");
        }

        /**
         * This method runs in a loop while the pinger is running, querying the z/OS system to determine if HyperSwap is running,
         * and whether the IOS/GM address space are enabled and running.
         */
        @Override
        public void run() {
            final String METHOD = "PeriodicPinger.run()";
            Log.entry(this, METHOD);

            if (isRunning && ZOSUtility.isAnyConnectedTozOS() && getHaMgr().isActive()) {
                ZOSHyperswapManager.this.pingAllSessions();
            }

            SessionList sessionList = getSessionMgr().getSessionOverviews();
            SessionOverview[] overviews = sessionList.getOverviews();

            for (int i = 0; i < overviews.length; i++) {
                final String sessionName = overviews[i].getSessionName();

                final List<String> sequences = findHSSequences(sessionName);
                for (String sequenceName : sequences) {
                    if (isManageableByHyperswap(overviews[i], sequenceName)) {

                        if (!overviews[i].getState().equals("Defined")) {
                            try {
                                ZOSHyperswapManager.this.runHSIBStateCheck(sessionName, false, sequenceName);
                            } catch (PingFailedException e) {
                                forceEvent();
                            }
                        }
                    }
                }
            }

            while (isRunning) {
                // while not connected to zOS, back off doubling the wait up to 5min
                if (!ZOSUtility.isAnyConnectedTozOS()) {
                    synchronized (lock) {
                        if (!forceEvent.get()) {
                            try {
                                lock.wait(waitTime);
                            } catch (InterruptedException e) {
                                // Timeout or interrupted.
                                Log.exception(this, "run", e);
                                Thread.currentThread().interrupt(); // Set the interrupted status of the current thread to TRUE
                                break;
                            }
                        } // else case goes to here and doesn't wait.
                    }

                    waitTime *= 2;
                    if (waitTime > 300000) {
                        waitTime = 300000;
                    }
                    // nothing to do until we are connected to zOS
                } else {
                    // Both flags are read for this pass and then cleared, so each forced request
                    // is handled by one pass.
                    determineWhetherIOSISRunning(forceEvent.get(), pingOnly.get());
                    forceEvent.set(false);
                    pingOnly.set(false);
                }

                // every 15s we should do this.. (do not ping if not needed)
                synchronized (lock) {
                    try {
                        if (!forceEvent.get()) {
                            lock.wait(15000L);
                        }
                    } catch (InterruptedException e) {
                        // Timeout or interrupted.
                        Log.exception(this, METHOD, e);
                        Thread.currentThread().interrupt(); // Set the interrupted status of the current thread to TRUE
                        break;
                    }
                }
            }
            Log.exit(this, METHOD);
        }

        /**
         * Stops the periodic pinger.
         */
        public synchronized void stopThread() {
            Log.info(this, "stopThread()", "Stopping PeriodicPinger");
            setRunning(false);
            forceEvent();
        }

        /**
         * This causes the periodic pinger to wake up on it's own.
         */
        protected void forceEvent() {
            final String METHOD = "forceEvent";
            Log.entry(this, METHOD, "entry");

            synchronized (lock) {
                // Interrupt the thread sleep.
                forceEvent.set(true);
                lock.notifyAll();
            }
        }

        /**
         * pingOnly makes the next pass skip reconnect and disconnect but still ping the sessions.
         */
        protected void forceEventAndPingOnly() {
            final String METHOD = "forceEventAndPingOnly";
            Log.entry(this, METHOD, "entry");

            synchronized (lock) {
                // Interrupt the thread sleep.
                forceEvent.set(true);
                pingOnly.set(true);
                lock.notifyAll();
            }
        }

        /**
         * Sets the running.
         *
         * @param aRunning The running to set
         */
        public void setRunning(boolean aRunning) {
            isRunning = aRunning;
        }

    }

    /**
     * Ignored when there is no pinger, when it has stopped, or when HA is not active.
     */
    public void wakeUpPinger(boolean pingOnly) {
        if (pinger != null && pinger.isRunning && getHaMgr().isActive()) {
            if (pingOnly) {
                pinger.forceEventAndPingOnly();
            } else {
                pinger.forceEvent();
            }
        }
    }

    public void wakeUpPinger() {
        wakeUpPinger(false);
    }

    public void determineWhetherIOSISRunning(boolean forceEvent) {
        determineWhetherIOSISRunning(forceEvent, false);
    }

    /**
     * This method will be run in the PeriodicPinger thread in order to determine whether ios is running on the z/OS
     * @param forceEvent
     * @param pingOnly
     */
    public void determineWhetherIOSISRunning(boolean forceEvent, boolean pingOnly) {
        final String METHOD = "determineWhetherIOSISRunning";
        Log.entry(this, METHOD, "forceEvent: " + forceEvent + " pingOnly: " + pingOnly);
        Set<ZOSID> allIds = ZOSConnectionManager.getAllIds();
        for (ZOSID id : allIds) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(id);
            if (hyperswapHandler == null) {
                continue;
            }

            boolean oldHSIBEnabled = hyperswapHandler.isHsibEnabled();

            boolean hsibEnabled = hyperswapHandler.isHSIBEnabled(hyperswapHandler.getDefaultTimeout());

            Log.trace(this, METHOD, "oldHSIBEnabled: " + oldHSIBEnabled + " hsibEnabled: " + hsibEnabled);

            // If the state of the HSIB address space has changed, then we should send an event and update the status flag
            if ((oldHSIBEnabled != hsibEnabled) || forceEvent) {
                if (!pingOnly) {
                    Log.info(this, METHOD, "HSIB changed state: " + (oldHSIBEnabled != hsibEnabled) + " or forcevent " + forceEvent);
                    // First we want to issue a reconnect, since we've had a change of state
                    if (hsibEnabled) {
                        iosReconnect(hyperswapHandler.getZOSID());
                    } else {
                        iosDisconnect(hyperswapHandler.getZOSID());
                    }
                }
                // Then we want to ping all the hyperswap sessions to get the latest information from the z/OS system.
                if (hsibEnabled && getHaMgr().isActive()) {
                    Log.trace(this, METHOD, "ping all the sessions");
                    ZOSHyperswapManager.this.pingAllSessions(pingOnly);
                }
            }

        }

        Log.exit(this, METHOD);
    }

    /**
     * Threads are stopped by clearing their flag and waking them; this does not wait for them to
     * finish. The handlers are then shut down and the maps emptied.
     */
    @Override
    public void shutdown() {
        Log.entry(this, "shutdown()");

        if (pinger != null) {
            pinger.setRunning(false);
            pinger.stopThread();
            pinger = null;
        }

        if (pathPinger != null) {
            pathPinger.setRunning(false);
            pathPinger.stopThread();
            pathPinger = null;
        }

        synchronized (hyperswapHandlers) {
            for (ZOSHyperswapHandler hyperswapHandler : hyperswapHandlers.values()) {
                if (hyperswapHandler != null) {
                    hyperswapHandler.shutdown();
                }
            }
            hyperswapHandlers.clear();
        }

        shortNameMap.clear();

        Log.exit(this, "shutdown()");
    }

  /**
   * Process a configSuccessfulEvent. Updates the consistency settings of the
   * pairs and sends a HS enable/disable command based on the hyperswap
   * options of the session.
   *
   * @param sessionName
   * The session name
   * @param pairs
   * The pairs that zos has sent us
   * @param hsrp
   * The ZOSHyperswapResponsePacket that contains information
   * @param sequenceName
   * The sequence name
   */
  public void configSucessfulEvent(String sessionName, 
                                      List pairs, 
                                      ZOSHyperswapResponsePacket hsrp, 
                                      String sequenceName) {
    final String METHOD = "configSucessfulEvent";
    Log.entry(this, METHOD);
    // Unlike processLinkChangedEvent, a standby server still processes this event; only an info
    // line is logged.
    if(!getHaMgr().isActive()){
      Log.info(this, METHOD,"Standby Server");
    }
    
    ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
    // Captured once and passed to every enable, disable and global options command sent below.
    boolean lockHeld = context.hasLockDuringLoad();
    
    ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
    if(hyperswapHandler == null) {
      Log.error(this, METHOD, "hyperswapHandler is null");
      return;
    } else {
      // The swap-started flag is cleared before the config result is processed.
      hyperswapHandler.getSwapStartedProcessing().set(false);
    }
    
    // Decides whether pairs are marked as in a hardware consistency group or only marked as no
    // longer new.
    boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
      
    /* Get the options to find out if the HS options are set */
    OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
    Options[] options = optionInfo.getOptions();
    
    /* Get the sequences to update for our incoming message. */
    ArrayList<SequenceInfo> seqsLoaded = findSequencesToLoad(sessionName, sequenceName);
    
    if(setIsHWCG) {
      //Since we're in a HW CG, need to ensure that all pairs are in a CG
      Iterator<Pair> itr = pairs.iterator();
      while (itr.hasNext()) {
        try {
          // next() runs inside the try, so the iterator has already advanced when a
          // VolumeBuildException is caught. The loop then continues with the next pair.
          Pair pair =itr.next();
          ESSVolumeIdentification 
            source = new ESSVolumeIdentification(pair.getSourceID());
          ESSVolumeIdentification 
            target = new ESSVolumeIdentification(pair.getTargetID());
          
          PairLocal pairLocal = Repository.pair.
            findPair(source.getElementID(),
                        target.getElementID(),
                        pair.getSessionName());
          // Keeps isNew and the consistency flag and sets the in-HW-CG flag to true.
          Repository.pair.updatePairConsistency(pairLocal, 
                                                   pairLocal.getIsNew(), 
                                                   pairLocal.getIsConsistent(), 
                                                   true); 
        }
        catch (VolumeBuildException vbe) {
          Log.exception(this, METHOD, vbe);
        } 
      }//End of Pairs for each loop
    }
    else {
      /* This config is not in an HW CG - mark the pairs as no longer new */
      Iterator<Pair> itr = pairs.iterator();
      while (itr.hasNext()) {
        try {
          Pair pair =itr.next();
          ESSVolumeIdentification 
            source = new ESSVolumeIdentification(pair.getSourceID());
          ESSVolumeIdentification 
            target = new ESSVolumeIdentification(pair.getTargetID());
          
          PairLocal pairLocal = Repository.pair.
            findPair(source.getElementID(),
                        target.getElementID(),
                        pair.getSessionName());
          
          // Clears isNew and keeps the consistency and HW CG flags.
          Repository.pair.updatePairConsistency(pairLocal, 
                                                   false, 
                                                   pairLocal.
                                                   getIsConsistent(), 
                                                   pairLocal.
                                                   getIsInHWConsistencyGroup());       
        }
        catch (VolumeBuildException vbe) {
          Log.exception(this, METHOD, vbe);
        }
      }
    }//End of else (not a hw cg)
    
    
    // Only the first MMHyperswapOptions entry is acted on, because of the break at the end of the
    // loop body. In a multi-target session, entries for other sequences are skipped first. With no
    // such entry, no command is sent and no sequence state changes.
    for(int i = 0; i < options.length; i++) {
      if(options[i] instanceof MMHyperswapOptions) {
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr.isMultiTargetMMRules() &&
         !(options[i].getSequenceName().equals(sequenceName))){
          //In a multi target environment only the options of the
          //sequence passed to us are of interest
          continue;
        }
        MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions)options[i]; 
        if(hyperswapOptions.isHyperswapEnabled()) {
          //Enable HS, if this is a HS type load
          if (isHSLoadType(sessionName, options, sequenceName)){
            Log.trace(this, METHOD, "Send enable HS command to IOS");
            HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName,
                hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);
            
            // Any nonzero return code leaves every loaded sequence at HS_Cmd_Available instead of
            // sending ENABLE_HYPERSWAP.
            if(res.getReturnCode() == 0) {
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                
                Log.message(this, METHOD, new HSIBCmdResult("IWNR5410I",
                    new String[] {seq.getSessionName(),seq.getSequenceName()}));
                // Sequences may belong to other sessions, so each event goes to its own session's
                // state manager. The multi-target check below still uses the incoming session's
                // manager.
                getSessionMgr().getSessionStateMgr(seq.getSessionName()).
                  processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", 
                                                     seq.getSequenceName()));
                if (stateMgr.isMultiTargetMMRules()||
                    updateHardwareReservesSupportOption()){
                  //Now we have loaded the config for this sequence, send a
                  //change global options command if needed.
                  CmdResult globalRes = ZOSChangeGlobalOptionsCommand.
                    issueChangeGlobalOptionsCommand(
                       seq.getSessionName(), 
                       lockHeld,
                       stateMgr.isMultiTargetMMRules());
                  // A failed global options command is only logged; the remaining sequences are
                  // still processed.
                  if (!globalRes.isSuccessful()){
                    Log.error(this, METHOD, globalRes.toString());
                    Log.message(this, METHOD, globalRes);
                  }
                }  
              }
            } else {
              //The enable hyperswap command failed - this state indicates
              //that the config is active but hyperswap commands have failed.
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                StateMgr.getStateMgr(seq.getSessionName()).
                  setIOSStateForSequence(seq.getSequenceName(),
                                         SequenceInfo.IOSLoadState.HS_Cmd_Available);
              }
            }
          } 
          else {
            //Not a HS type load, the sequences are HyperSwap managed
            Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
            while (seqItr.hasNext()) {
              SequenceInfo seq = seqItr.next();
              StateMgr.getStateMgr(seq.getSessionName()).
                setIOSStateForSequence(seq.getSequenceName(),
                                       SequenceInfo.IOSLoadState.HF_Managed);
            }
            
          }
        } else {
          //Disable HS, if this is a HS type load
          if (isHSLoadType(sessionName, options, sequenceName)){
            Log.trace(this, METHOD, "Send disable HS command to IOS");
            HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName,
                hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);
            
            // Only a return code of 0 moves the sequences to HS_Disabled.
            if(res.getReturnCode() == 0) {
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                Log.message(this, "configSuccessfulEvent",
                    new HSIBCmdResult("IWNR5433E",
                        new String[] { seq.getSessionName(), 
                                       seq.getSequenceName() }));
                StateMgr.getStateMgr(seq.getSessionName()).
                     setIOSStateForSequence(seq.getSequenceName(),
                                            SequenceInfo.IOSLoadState.HS_Disabled);
              }
            } else {
              //The disable hyperswap command failed - this state indicates
              //that the config is active but hyperswap commands have failed.
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                StateMgr.getStateMgr(seq.getSessionName()).
                  setIOSStateForSequence(seq.getSequenceName(),
                                         SequenceInfo.IOSLoadState.HS_Cmd_Available);
              }
            }
          }
          else {
            //Not a HS type load, the sequences are HyperSwap managed
            Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
            while (seqItr.hasNext()) {
              SequenceInfo seq = seqItr.next();
              StateMgr.getStateMgr(seq.getSessionName()).
                setIOSStateForSequence(seq.getSequenceName(),
                                       SequenceInfo.IOSLoadState.HF_Managed);
            }
          }
        }
        break; /* this break will only pull us out of the options for loop */
      }
    }    
    
    
    Log.exit(this, METHOD);
  }//End configSucessfulEvent
  
  /**
   * Process an event where the FICON links connected to LSS have changed state.
   *    
   * @param hsrp
   *        The HyperswapResponsePacket containing the details of the connections
   */
  public void processLinkChangedEvent(ZOSHyperswapResponsePacket hsrp){
    final String METHOD = "processLinkChangedEvent";
    Log.entry(this, METHOD);
    
    // Returns only when an HA manager exists and is inactive. With a null manager the event is
    // still processed.
    if(getHaMgr() != null && !getHaMgr().isActive()) {
      Log.info(this, METHOD,"Standby Server or null ha manager.");
      return;
    }
    
    // A null packet leaves all stored connection entries unchanged.
    if(null == hsrp) {
      Log.debug(this, METHOD, "hsrp was null, connections assumed disconnected");
      return;
    }
    
    List<HSRPGenericElement> ssidPairs = hsrp.getSsidPairs();
    if(null != ssidPairs) {
      // There is one connection object per ZOSID. It is created on the first event and updated by
      // later ones.
      ZOSFICONConnection zosficonConnection = zosConnections.get(hsrp.getZOSID());
      if(null == zosficonConnection) {
        zosficonConnection = new ZOSFICONConnection(hsrp.getZOSID());
        zosConnections.put(hsrp.getZOSID(), zosficonConnection);
      }
      Iterator<HSRPGenericElement> iter = ssidPairs.iterator();
      HSRPGenericElement genElem = null;
      HSRPPathElement pathElem = null;
      while(iter.hasNext()) {
        genElem = iter.next();
        // Every element must be an HSRPPathElement. Any other type throws ClassCastException and
        // the remaining elements are not applied.
        pathElem = (HSRPPathElement)genElem;
        zosficonConnection.setLSSStatus(pathElem);
      }
      Log.debug(this, METHOD, "size of connected systems = " +
          zosficonConnection.getStorageSystemsConnected().size());
    } else {
      Log.debug(this, METHOD, "ssid pairs was null.");
    }
    
    Log.exit(this, METHOD, "Attached zos connection count = " + zosConnections.size());
  }
  
  /**
   * @return the zosConnections
   */
  public Map<ZOSID, ZOSFICONConnection> getZosLSSConnections() {
    // Returns the live map, not a copy, so changes made by callers affect later link events.
    return zosConnections;
  }

  /**
   * @param zosLSSConnections the zosConnections to set
   */
  public void setZosLSSConnections(Map<ZOSID, ZOSFICONConnection> zosLSSConnections) {
    // Must not be null, because processLinkChangedEvent calls get on this map.
    this.zosConnections = zosLSSConnections;
  }
  
  /**
   * Simple check to see if this session is a HS load type.
   * @param sessionName the session we're checking against
   * @param options
   *   the options of the session
   * @param sequenceName the sequence we're checking against
   * @return true if the session has MM hyperswap rules or the hyperswap
   *   options of the sequence are set
   */
  private boolean isHSLoadType(String sessionName, Options[] options,
                                       String sequenceName){
    // MM hyperswap copy rules always count as an HS load. Otherwise the sequence's hyperswap
    // options decide, and missing options mean false.
    if (getSessionMgr().getSessionStateMgr(sessionName).getCopyRules() 
                                                               instanceof
                                                             MMHyperswapRules){  
      return true;
    }
    //Otherwise check the hyperswap options of the sequence
    StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
    HyperswapOptions hOpt = getHyperswapOptions(stateMgr, sequenceName);
    if (hOpt!=null){
      return hOpt.isSet();
    }
    return false;
  }  
  
  /**
   * Helper method to parse an NED returned from an LSS
   * @param NED
   *   the byte representation of the NED
   * @return
   *   A ESSVolumeIdentification which represents the box name in the flat ECKD dot
   *   format used in CSM and the LSS id
   * @throws IllegalArgumentException if the NED is not 32 bytes long
   * @throws UnsupportedEncodingException if the Cp1047 encoding is not available
   */
  public ESSVolumeIdentification parseNED(byte[] NED) 
    throws IllegalArgumentException, UnsupportedEncodingException {
    final String METHOD = "parseNED";
    /*
     * Fields read from the NED:
                              Offset Size
     Device type                 4    6
     Sequence Number             18   12 
     LSS Id                      30   1
     CCA                         31   1
     */
    
    if(NED.length != 32) {
      throw new IllegalArgumentException("NED parameter is incorrect length");
    }
    
    String boxName = "";
    int lss = 0;
    int cca = 0;
    
    byte[] deviceTypeBytes = new byte[6];
    System.arraycopy(NED, 4, deviceTypeBytes, 0, deviceTypeBytes.length);
    String deviceType = removeLeadingZeroes(new String(deviceTypeBytes, EBCDIC_ENCODING));
    
    byte[] sequenceNumberBytes = new byte[12];
    System.arraycopy(NED, 18, sequenceNumberBytes, 0, sequenceNumberBytes.length);
    // Leading zeroes are stripped and the number is padded back to at least 5 characters. For
    // example, device text "002107" and sequence text "000000000012" give "2107" and "00012", so
    // the box name is "2107.00012". Longer numbers are kept whole. An all-zero number becomes
    // "00000".
    String sequenceNumber = removeLeadingZeroes(new String(sequenceNumberBytes, EBCDIC_ENCODING));
    
    while(sequenceNumber.length() < 5) {
      sequenceNumber = "0" + sequenceNumber;
    }
    
    boxName = deviceType + "." + sequenceNumber;
    
    // LSS and CCA are single bytes, at offsets 30 and 31.
    lss = ByteArrayConverter.convertByteToInt(NED[30]);
    cca = ByteArrayConverter.convertByteToInt(NED[31]);
    
    return new ESSVolumeIdentification(boxName, lss, cca);
  }
  
  /**
   * Helper method to remove all leading zeroes from a string
   */
  private String removeLeadingZeroes(String string) {
    // An all-zero string becomes empty.
    while(string.startsWith("0") && string.length() >= 1) {
      string = string.substring(1);
    }
    return string;
  }
  
  /**
   * Sends a purge configuration for a specific session with a specified
   * sequence name.  This method does not return a result.
   * <p>
   * The purge configuration that is sent is a HS or a MM purge type based on 
   * what the method isHSLoadType returns for the sequence.
   * 
   * @param sessionName
   *        Name of the session
   * @param sequenceName
   *          the sequence name
   */
  public void sendPurgeConfiguration(String sessionName, String sequenceName){
    final String METHOD = "sendPurgeConfiguration";
    Log.entry(this, METHOD);
    
    ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
    if(hyperswapHandler == null) {
      Log.error(this, METHOD, "hyperswapHandler is null");
      return;
    }
    
    PurgeType pt = PurgeType.MM;
    // The purge is HS when the sequence is an HS load type, otherwise MM.
    if (isHSLoadType(sessionName, sequenceName)){
      pt = PurgeType.HS;
    }
    HSIBCommandResult res = hyperswapHandler.sendPurgeConfigurationSync(sessionName,
        hyperswapHandler.getDefaultTimeout(), pt, sequenceName, false);
    
    // Inner return codes 0 and 12 both count as purged. For any other inner code, state is left
    // unchanged.
    if(res.getReturnCode() == 0 && res.getResults() != null) {
      int retCode = res.getResults().getReturnCode();
      if( (retCode ==  RETURN_CODE_SUCCESSFUL)||
                        (retCode ==  RETURN_CODE_NO_CONFIG)) {
        removeAnyDegradedWarningMessages(sessionName, sequenceName);
        // The state is set to HS_Not_Loaded whatever the purge type. purgeConfiguration uses
        // HF_Not_Loaded for an MM purge.
        updateSequenceIOSState(sessionName, sequenceName, pt,
                               SequenceInfo.IOSLoadState.HS_Not_Loaded);
        removeLoadFailedStatusMessageFromAllSessions(findSequencesToLoad(sessionName, sequenceName));
        clearCachedHSDirection(sessionName,sequenceName);
        if(getSessionMgr() != null) {
          PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
          Pair[] pairs = pairInfo.getPairs();
          setIsNew(pairs, sessionName, sequenceName);
        }
      }
    }
    else {
      Log.error(this, METHOD, "res failed: " + res.getReturnCode());
    }
    
  }

  /**
   * Sends a purge configuration for a specific session with a specified
   * sequence name.
   * <p>
   * The purge configuration that is sent is a HS or a MM purge type based on 
   * what the method isHSLoadType returns for the sequence.
   * 
   * @param sessionName
   *        Name of the session
   * @param sequenceName
   *          the sequence name
   * @param useOldHSConfigName
   *        the flag to set in the purge to make it use the old config name
   *        for this sessionName instead of looking it up.
   * @return
   *  The CmdResult of the purge command
   */
  public CmdResult purgeConfiguration(String sessionName, 
                                      String sequenceName, 
                                      boolean useOldHSConfigName){
    PurgeType pt = PurgeType.MM;
    if (isHSLoadType(sessionName, sequenceName)){
      pt = PurgeType.HS;
    }
    return purgeConfiguration(sessionName, sequenceName, pt, 
                                                      useOldHSConfigName);
  }  
  
 /**
  * Helper method to update the IOS state of a sequence after a purge.
  * @param sessionName
   *          name of the session
 * @param sequenceName
 *          name of the sequence 
 * @param pt
 *          the type of purge
 * @param state
 *          the state of the sequence
 */
 private void updateSequenceIOSState(String sessionName, 
                                      String sequenceName, 
                                      PurgeType pt, 
                                      SequenceInfo.IOSLoadState state){
    // The lookup is retried with the trimmed session name.
    StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
    if(null == stateMgr) {
      Log.error(this,"updateSequenceIOSState", "stateMgr was null - try trim..");
      stateMgr = StateMgr.getStateMgr(sessionName.trim());
    }
    // With a null sequence name or purge type the state is not changed; only an error is logged.
    if(null != sequenceName && null != pt) {
      stateMgr.setIOSStateForSequence(sequenceName, pt, state);
    } else {
      Log.error(this, "updateSequenceIOSState", 
          "sequenceName or pt were null, not updating IOS State for sequence.");
    }
    
  }
 
 /**
  * Helper method that checks whether other sessions still have the
  * configuration loaded. If so, the configuration is reloaded for one of
  * them instead of being purged.
  *
  * @param sessionName
   *          name of the session
   * @param sequenceName
   *          name of the sequence
 * @return
  * the result of the loadOnStart call if a reload was done, an error
  * message if a sequence is already purging, otherwise null.
 */
private CmdResult attemptReloadOrPurge(String sessionName,
                                        String sequenceName){
  final String METHOD = "attemptReloadOrPurge";
  Log.entry(this, METHOD, sessionName+"|"+sequenceName);
  CmdResult returnResult = null;
  // Paired with the call at the end of the method. The already-purging return below exits before
  // reaching that second call.
  getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(false, true);
  ArrayList<SequenceInfo> seqsToLoad = 
      findAllLoadedSequences(sessionName, sequenceName);
  // If any sequence sharing the config is already purging, IWNR5450E is returned and neither a
  // reload nor the load-failed cleanup happens.
  if (areAnySequencesAlreadyPurging(seqsToLoad)){
    return new HyperswapMessage(sequenceName, 
        "IWNR5450E",
        new String[] {sequenceName,sessionName}, sessionName);
  }
  removeLoadFailedStatusMessageFromAllSessions(sessionName, sequenceName);
  // A reload happens only when other loaded sequences exist and at least one is already loaded.
  // The first entry with both a session and a sequence name is the one reloaded.
  if (!seqsToLoad.isEmpty()){
    if (areAnySequencesAlreadyLoaded(seqsToLoad)){
      String sessionToLoad = null;
      String sequenceToLoad = null;
      boolean sessionFound = false;
      for(SequenceInfo seqInfo : seqsToLoad){
        sessionToLoad = seqInfo.getSessionName();
        sequenceToLoad = seqInfo.getSequenceName();
        if (sessionToLoad!=null && sequenceToLoad!=null){ 
          sessionFound = true;
          break;
        }
      }
      if (sessionFound){
        Log.keyEvent(this, METHOD, 
       "*****HYPERSWAP************ There are other sessions still in the config, reload instead of purge",
          sessionName);
        // The purging session leaves the short name map before the remaining session reloads the
        // config.
        shortNameMap.removeSessionName(sessionName);
        returnResult = loadOnStart(sessionToLoad, true, sequenceToLoad); 
      }
    }
  }
  getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(true, false);
  return returnResult;
}
  
  /**
   * Sends a purge configuration for a specific session and specified sequence.
   * If other sessions still have the configuration loaded, it is reloaded
   * instead of purged.
   * @param sessionName
   *                     name of the session
   * @param sequenceName
   *                     name of the sequence
   * @param pt
   *                     the type of purge desired
   * @param useOldHSConfigName
   *                     use the old config name for this session instead
   *                     of looking it up
   * @return
   *                     the result of the command
   */
  public CmdResult purgeConfiguration(String sessionName, 
                                      String sequenceName, 
                                      PurgeType pt,
                                      boolean useOldHSConfigName){
    
    final String METHOD = "purgeConfiguration";
    Log.keyEntry(this, METHOD, "*****HYPERSWAP***** purging config for session " + 
        sessionName  + " and sequence " +sequenceName+", type is: " + pt.toString(), sessionName);

    Log.trace(this, METHOD, "synchronize on session shortname map to avoid multiple shared hyperswap "
          +"sessions attempting to purge at the same time ");
    // Every purge holds this lock, including the reload attempt, so shared hyperswap sessions
    // purge one at a time.
    synchronized (shortNameMap){
      HSIBCommandResult result = null;
      ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
      if(hyperswapHandler == null) {
        Log.error(this, METHOD, "Hyperswap Handler is null");
        return new CmdResult("IWNH1512E", new String[]{METHOD});
      }
      
      IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
      if(!monitor.isConnected()) {
        Log.error(this, METHOD, "Monitor is not connected");
        return new CmdResult("IWNH1512E", new String[]{METHOD});
      }
      //Before sending a purge, check whether the config can be reloaded
      //for another session instead.
      CmdResult reloadPurgeResult = attemptReloadOrPurge(sessionName,
                                         sequenceName);
      // A successful reload stands in for the purge: a return code 0 result is synthesized and the
      // normal success path follows. Any unsuccessful result, including the already-purging
      // message, is returned as is, so the IOS state and the short name map are not touched here.
      if (reloadPurgeResult!=null){
        if (reloadPurgeResult.isSuccessful()){
          //Assign a successful HSIBResult and continue.
          result = new HSIBCommandResult(0);
        }
        else if(reloadPurgeResult!=null){
          Log.keyExit(this, METHOD, "*****HYPERSWAP***** reloaded completed during purge ");
          return (reloadPurgeResult);
        }
      } 
      if (result==null){
        //No reload was done, so we purge as usual..
        Log.trace(this, METHOD, "did not need to reload so we will purge the config");
        result = hyperswapHandler.sendPurgeConfigurationSync(sessionName,
          hyperswapHandler.getDefaultTimeout(), pt, sequenceName, useOldHSConfigName);
      }
      
      // The outer return code counts only while it is nonzero or no results block exists.
      // Otherwise the inner return and reason codes replace it. The reason code is never taken
      // from the outer result.
      int retCode = result.getReturnCode();
      int reasonCode = 0;
      if(retCode == 0 && result.getResults() != null) {
        retCode =  result.getResults().getReturnCode();
        reasonCode = result.getResults().getReasonCode();
      }
      // Only these combinations reset cached direction and isNew: inner 0; 12 with reason 0 for an
      // HS or DEFAULT purge; 12 with reason 30 for an MM purge. The IOS-state update and the
      // success response below accept any 12. So an MM purge answered with 12 and reason 0 reports
      // IWNH1000I and HF_Not_Loaded, but leaves isNew and the cached direction as they were.
      if ((retCode ==  RETURN_CODE_SUCCESSFUL) || 
           (retCode ==  RETURN_CODE_NO_CONFIG && reasonCode == REASON_CODE_HS_CONFIG && 
              (pt == PurgeType.HS || pt == PurgeType.DEFAULT)) || 
                (retCode ==  RETURN_CODE_NO_CONFIG && reasonCode == REASON_CODE_MM_CONFIG && 
                   pt == PurgeType.MM)){
        clearCachedHSDirection(sessionName,sequenceName);
        if (getSessionMgr() != null) {
          PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
          Pair[] pairs = pairInfo.getPairs();
          setIsNew(pairs, sessionName, sequenceName);              
        }
      }
            
      //update the IOS state of the sequence in the session state manager
      if((retCode ==  0) || (retCode ==  12)) 
      {
         // DEFAULT is handled like HS; any other type leaves the sequence HF_Not_Loaded.
         if(pt == PurgeType.HS || pt == PurgeType.DEFAULT) 
         {
           removeAnyDegradedWarningMessages(sessionName, sequenceName);
           //set hyperswap to not loaded state 
           updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HS_Not_Loaded);
           removeLoadFailedStatusMessageFromAllSessions(findSequencesToLoad(sessionName, sequenceName));
         }
         else
         {
           updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HF_Not_Loaded);
         }
      }
      
      if((retCode ==  0) || (retCode ==  12)){
        Log.trace(this, METHOD, "remove session "+sessionName+" from the shortNameMap");
        // The session leaves the short name map only when the purge succeeded with a return code
        // of 0 or 12.
        shortNameMap.removeSessionName(sessionName);
        Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge completed ");
        return new CmdResult("IWNH1000I", new String[] {});
      } else {
        Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge failed ");
        return buildHSIBCmdFailedResult(sessionName, result);
      }
    }
  }//End Purge Configuration
  /**
   * Helper method of removing HS Degraded messages from session/sequence
   * @param sessionName
   * Source Session
   * @param sequenceName
   * Source Sequence
   */
  private void removeAnyDegradedWarningMessages(String sessionName, String sequenceName){
    // Degraded messages are keyed by the sequence name plus "HS_DEGRADED". IWNR5445W is removed
    // for the cross sequence and IWNR5446W for this sequence.
    String xdSequence = getXdSequence(sessionName, sequenceName);
    StateMgr mgr = getSessionMgr().getSessionStateMgr(sessionName);
    mgr.removeStatusMessage(new HyperswapMessage(xdSequence+HS_DEGRADED_SUFFIX, "IWNR5445W")); //degraded on cross sequence
    mgr.removeStatusMessage(new HyperswapMessage(sequenceName+HS_DEGRADED_SUFFIX, "IWNR5446W"));//degraded on direct sequence
    
  }



	/**
	 * Performs a load test of the hyperswap configuration for the given
	 * sequence.
	 * 
	 * @param sessionName the name of the session
	 * @param sequenceName the name of the sequence
	 * @return the {@code CmdResult}
	 */
	public CmdResult loadTest(String sessionName, String sequenceName) {
		// A config that is already loaded is never load-tested again. Otherwise both directions
		// are tested with the same policy, SSID map and pairs, and only the direction flag is
		// flipped.
		final String METHOD = "loadTest";
		Log.keyEntry(
				this,
				METHOD,
				"performing a load test for session " + sessionName
						+ " and sequence " + sequenceName, sessionName);
		Log.zOSDetailTrace(this, METHOD, "loadtest on session " + sessionName
				+ " and sequence " + sequenceName, sessionName);

		if (hasConfigBeenLoaded(sessionName, sequenceName)) {
			Log.trace(this, METHOD,
					"There is already an existing HS config - skipping load test");
			Log.zOSDetailTrace(this, METHOD,
					"There is already an existing HS config - skipping load test", sessionName);
			// don't try to load again since we already succeeded defining a hs config for this seq
			// clear any existing HS status messages
			Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(
					sequenceName, sessionName);
			// Only successful results and HS/HF messages are reset to IWNH1000I. Any other error
			// already on a pair is kept, so it stays visible to the user.
			for (PairLocal pair : pairs) {
				// only overwrite successful results or HS/HF messages
				if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
					pair.setLastResult(new CmdResult("IWNH1000I", new String[]{}));
					Repository.pair.updatePairLastResult(pair);
				}	
			}
			return new CmdResult("IWNH1000I", new String[] {});
		}
		boolean direction = getHyperswapDirectionFromDB(sessionName, sequenceName);
		
		Log.info(this, METHOD, "direction = "+direction);
		Log.zOSDetailTrace(this, METHOD, "loadTest direction is "+direction, sessionName);
		
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
		SequenceInfo seqInfo = getSessionMgr().getSequenceInfo(sessionName, sequenceName);
		seqsToLoad.add(seqInfo);
		byte policy = getPolicyBits(sessionName, sequenceName);
		
		// The SSID map and pair list come only from the requested sequence, because seqsToLoad
		// holds just that one entry.
		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, seqsToLoad);
		List<Pair> pairs = getPairs(ssids);

		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
		if (hyperswapHandler == null) {
			Log.error(this, METHOD, "Hyperswap Handler is null");
			return new CmdResult("IWNH1512E", new String[] { METHOD });
		}

		IZOSConnectionMonitor monitor = ZOSConnectionManager
				.findConnectionByID(hyperswapHandler.getZOSID());
		// The handler null check must come first, because the monitor is looked up by the
		// handler's z/OS ID.
		if (!monitor.isConnected()) {
			Log.error(this, METHOD, "Monitor is not connected");
			return new CmdResult("IWNH1512E", new String[] { METHOD });
		}

		// Loadtest in the specified direction
		byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, direction,
				(byte) 34, sequenceName, false, seqsToLoad);
		HSIBCommandResult forwardRes = hyperswapHandler.loadTestOneDir(buffer,
				hyperswapHandler.getDefaultTimeout());

		// Loadtest in reverse
		byte[] buffer2 = getSessionConfiguration(sessionName, policy, ssids, pairs, !direction,
				(byte) 34, sequenceName, false, seqsToLoad);
		// The reverse test always runs, even when the forward test returned no results, so both
		// return codes are there for the check below.
		HSIBCommandResult reverseRes = hyperswapHandler.loadTestOneDir(buffer2,
				hyperswapHandler.getDefaultTimeout());
		// If the forward results are missing, the forward return code is reported. If only the
		// reverse results are missing, the reverse return code is reported. The reason code is
		// always "0".
		if ((forwardRes.getResults() == null) || (reverseRes.getResults() == null)) {
			int rc = forwardRes.getReturnCode();
			if (forwardRes.getResults() != null) {
				rc = reverseRes.getReturnCode();
			}
			HSIBCmdResult res = new HSIBCmdResult("IWNR5425E", new String[] { sessionName,
					Integer.toString(rc), "0" });
			Log.zOSDetailTrace(this, METHOD,
					"loadTest failed with return code: " + rc + " and reason code 0.  Returning message IWNR5425E and setting all pairs to this unless already set to a HF/HS error", sessionName);
			
			for (Pair pair : pairs) {
				if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
					pair.setLastResult(res);
					PairLocal pl = Repository.pair.findPair(pair.getSourceID(),
							pair.getTargetID(), sessionName);
					pl.setLastResult(pair.getLastResult());
					Repository.pair.updatePairLastResult(pl);
				}	
			}

			return res;
		}
		
		ZOSHyperswapResponsePacket forward = forwardRes.getResults();
		ZOSHyperswapResponsePacket reverse = reverseRes.getResults();
		// The forward direction is checked first. If both directions lack NEDs, only the forward
		// one is recorded. The last argument marks which direction failed.
		if (isSecNEDNotSpecified(forward) || isPrimNEDNotSpecified(forward)) {
			// NEDs not found for the provided direction
			Log.zOSDetailTrace(this, METHOD, "NEDS not found in test on direction "+direction, sessionName);
			setNEDNotFoundError(sessionName, ssids, pairs, forward, direction, false);
			return new HSIBCmdResult("IWNR5426E", new String[] { sessionName });
		} else if (isSecNEDNotSpecified(reverse) || isPrimNEDNotSpecified(reverse)) {
			Log.zOSDetailTrace(this, METHOD, "NEDS not found in test on direction "+!direction, sessionName);
			setNEDNotFoundError(sessionName, ssids, pairs, reverse, !direction, true);
			return new HSIBCmdResult("IWNR5426E", new String[] { sessionName });
		}

		// Check if any of the devices are online - if NONE are online return error
		int forwardBits = forward.getDeviceStatus();
		// In the forward response, bit 0x40000 means the targets are online, which is an error for
		// either direction.
		if ((forwardBits & 0x40000) != 0) {
			// TARGET should not be online for either direction
			setTgtOnlineError(sessionName, forward, direction);
			return new HSIBCmdResult("IWNR5427E", new String[] { sessionName });

		} else {
			int reverseBits = reverse.getDeviceStatus();
			// The same bit in the reverse response refers to the reverse targets, which are this
			// direction's sources. When it is clear, no source is online and the load test fails
			// with IWNR5428E.
			if ((reverseBits & 0x40000) == 0) {
				// the sources (targets of the reverse direction) are not online
				for (Pair pair : pairs) {
					if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
						// if there is a non-hs related message here we will
						// not overwrite that message
						pair.setLastResult(new CmdResult("IWNR5428E",
								new String[] { sessionName }));
						PairLocal pl = Repository.pair.findPair(pair
								.getSourceID(), pair.getTargetID(), sessionName);
						pl.setLastResult(pair.getLastResult());
						Repository.pair.updatePairLastResult(pl);
					}
				}
				Log.zOSDetailTrace(this, METHOD, "load test determined that none of the sources are online", sessionName);
				return new HSIBCmdResult("IWNR5428E", new String[] { sessionName });
			} else {
				// the sources are online
				for (Pair pair : pairs) {
					if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
						// if there is a non-hs related message here we will
						// not overwrite that message
						pair.setLastResult(new CmdResult("IWNH1000I",
								new String[] {}));
						PairLocal pl = Repository.pair.findPair(pair
								.getSourceID(), pair.getTargetID(), sessionName);
						pl.setLastResult(pair.getLastResult());
						Repository.pair.updatePairLastResult(pl);
					}
				}

				return new CmdResult("IWNH1000I", new String[] {});
			}
		}

	}

	/**
	 * Return true if the NED is NOT specified and false if it is.
	 * 
	 * @param hsrp the response packet
	 * @return true if not found
	 */
	private static boolean isSecNEDNotSpecified(ZOSHyperswapResponsePacket hsrp) {

		// Device status bit 0x2000 reports a missing secondary NED outright, so the volume pairs
		// are only scanned when it is clear. A null header or null pair list counts as specified.
		if ((hsrp.getDeviceStatus() & 0x2000) != 0) {
			return true;
		}

		HSRAHeader header = hsrp.getHsraHeader();
		if (null != header) {
			List<HSRAElement> elements = header.getVolumePairs();
			if (null != elements) {
				for (HSRAElement element : elements) {
					byte[] toNED = element.getToNED();

					try {
						// One volume pair without a to-NED is enough to return true.
						if (isNedFound(toNED)) {
							continue;
						} else {
							return true;
						}

					} catch (UnsupportedEncodingException e) {
						Log.exception("ZOSHyperswapManager",
								"isSecNEDNotSpecified", e);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Return true if the NED is NOT specified and false if it is.
	 * 
	 * @param hsrp the response packet
	 * @return true if not found
	 */
	private static boolean isPrimNEDNotSpecified(
			ZOSHyperswapResponsePacket hsrp) {

		// Same rules as isSecNEDNotSpecified, but using status bit 0x4000 and each element's
		// from-NED.
		if ((hsrp.getDeviceStatus() & 0x4000) != 0) {
			return true;
		}

		HSRAHeader header = hsrp.getHsraHeader();
		if (null != header) {
			List<HSRAElement> elements = header.getVolumePairs();
			if (null != elements) {
				for (HSRAElement element : elements) {
					byte[] fromNED = element.getFromNED();

					try {
						if (isNedFound(fromNED)) {
							continue;
						} else {
							return true;
						}
					} catch (UnsupportedEncodingException e) {
						Log.exception("ZOSHyperswapManager",
								"isSecNEDNotSpecified", e);
						return false;
					}
				}
			}
		}
		return false;
	}

	private boolean areAllSeqsSameLoadType(SequenceInfo seq1, SequenceInfo seq2) {
		ArrayList<SequenceInfo> sameLoadTypeCheck = new ArrayList<SequenceInfo>();
		sameLoadTypeCheck.add(seq1);
		sameLoadTypeCheck.add(seq2);
		
		return areAllSeqsSameLoadType(sameLoadTypeCheck);
	}
	/**
	 * A single sequence always matches itself and no state manager is queried. If any sequence has
	 * HyperSwap set, all of them must have it. Otherwise all must have Hardened Freeze. For
	 * example, 3 sequences with 2 HS and 1 HF-only give false. An empty list gives true, because 0
	 * HF equals size 0.
	 */
	private boolean areAllSeqsSameLoadType(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsSameLoadType";
		Log.entry(this, METHOD);
		int numHF = 0;
		int numHS = 0;
		boolean sameLoadType = false;
		
		if (seqs.size() == 1) {
			return true;
		}
		// A sequence with both flags set counts toward both totals.
		for (SequenceInfo seq : seqs) {			
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			if (sm.isZOSHardenedFreezeSet(seq.getSequenceName())) {
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HF set");
				numHF++;
			}				
			if (sm.isZOSHyperSwapSet(seq.getSequenceName())) { 
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HS set");
				numHS++;
			}				
		}
		
		if (numHS > 0) {
			if (numHS == seqs.size()) {
				sameLoadType = true;
			}
		} else {
			if (numHS == 0) {
				if (numHF == seqs.size()) {
					sameLoadType = true;					
				}
			}
		}
		Log.exit(this, METHOD, sameLoadType);
		return sameLoadType;
		
	}
	
	/**
	 * Every pair state count must be named "Prepared". A sequence with an empty count array, or an
	 * empty list, counts as ready. The scan stops at the first sequence that is not ready.
	 */
	private boolean areAllSeqsReadyToLoad(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsReadyToLoad";
		Log.entry(this, METHOD);
		boolean allReadyToLoad = true;
		
		for (SequenceInfo seq : seqs) {
			PairStateCount[] counts = seq.getPairStateCount();		
			for (PairStateCount count : counts) {
				String state = count.getStateName();					
				if (!"Prepared".equals(state)) {
					Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " is not ready to load...not all pairs are Prepared");
					allReadyToLoad = false;	
					break;
				}
			}	
			if (!allReadyToLoad) {
				break;					
			}			
		}
		Log.exit(this, METHOD, allReadyToLoad);
		return allReadyToLoad;				
	}
	private boolean areAnySequencesAlreadyPurging(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAnySequencesAlreadyPurging";
		Log.entry(this, METHOD);
		boolean areAnyPurging = false;
		
		// Purging is checked per session, so any sequence in a purging session counts. The scan
		// stops at the first hit.
		for (SequenceInfo seq : seqs) {			
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " is purging");
				areAnyPurging = true;
				break;
			}							
		}		
		Log.exit(this, METHOD, areAnyPurging);
		return areAnyPurging;
	}
	private boolean areAnySequencesAlreadyLoaded(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsReadyToLoad";
		Log.entry(this, METHOD);
		boolean anyAlreadyLoaded = false;
		
		// True when at least one of the given sequences is found loaded.
		ArrayList<SequenceInfo> loadedSeqs = findAllLoadedSequences(seqs);
		if (!loadedSeqs.isEmpty()) {
			anyAlreadyLoaded = true;
		}			
		Log.exit(this, METHOD, anyAlreadyLoaded);
		return anyAlreadyLoaded;

	}
	
	
	// look at all sessions on this system and find out if the userdefinedCGName is used by any session that is purgingConfig
	// check this passed in session name and then all others
	private boolean areAnyPairsWithSameCGNamePurging(String sessionName, String sequenceName) {
		final String METHOD = "areAnyPairsWithSameCGNamePurging";
		Log.entry(this, METHOD, "sessionName: "+sessionName+" sequenceName: "+sequenceName);
		
		try {
			// A null or empty session name means there is nothing to check, so the result is
			// false.
			if ((sessionName == null) || (sessionName.equals(""))) {
				// no session name, nothing to check
				Log.exit(this, METHOD, false);
				return false;
			}
			StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
			SequenceInfo sq = sm.getSequenceInfo(sequenceName);
			// If the session itself is purging, the result is true whatever its CG name is.
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD, "found sequence " + sq.getSequenceName()
						+ " and session " + sessionName + " is purgingConfig");
				return true;
			}
			String userDefinedCG = sq.getUserDefinedCGName();
			Log.trace(this, METHOD, "userDefinedCG name on sequence is " + userDefinedCG);
			// A blank CG name never matches other sessions. The comparison below uses the
			// untrimmed name and also covers this session.
			if ((userDefinedCG != null) && (!userDefinedCG.trim().equals(""))) {
				Collection<StateMgr> sessions = getSessionMgr().getSessionStateMgrs();
				for (StateMgr statemgr: sessions) {
					SequenceInfo[] seqsInSession = statemgr.getSequences();
					for(SequenceInfo seq: seqsInSession) {
						if (userDefinedCG.equals(seq.getUserDefinedCGName()) && statemgr.isPurgingConfig()) {
							Log.trace(this, METHOD, "found sequence " + seq.getSequenceName() + " and session " + seq.getSessionName() + " is purgingConfig");
							return true;
						}
					}
				}			
			} 
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD, false);
		return false;
	}

	public ArrayList<SequenceInfo> findSequencesToLoad(String sessionName, String sequenceName) {
		final String METHOD = "findSequencesToLoad";
		Log.entry(this, METHOD, "sessionName: "+sessionName+" sequenceName: "+sequenceName);
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
		boolean userDefinedCGNameFound = false;
		
		try {
			// The caller always gets a list, never null. It is empty when no session name is
			// given.
			if ((sessionName == null) || (sessionName.equals(""))) {
				// no session name, return the empty list
				Log.exit(this, METHOD, userDefinedCGNameFound);
				return seqsToLoad;
			}
			StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
			SequenceInfo sq = sm.getSequenceInfo(sequenceName);
			// A purging sequence is left out itself, but sequences sharing its CG name are still
			// added below.
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
						+ " in session " + sessionName + " is purging so will not return it in the list of sequences to load");
			} else {
				// Only a sequence whose pairs all share the single state "Defined" is skipped. A
				// mix of states, including Defined, is added.
				if (sq.getPairStateCount().length == 1) {
					// if we're in a define state don't include it in the list of seqs to check here
					if ("Defined".equals(sq.getPairStateCount()[0].getStateName())) {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
								+ " in session " + sessionName + " is in a Defined state so do NOT add to the list of sequences");
					} else {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName() + " in session " + sessionName + " is added to the list of sequences to load");
						seqsToLoad.add(sq);						
					}
				} else {
					Log.trace(this, METHOD, "sequence " + sq.getSequenceName() + " in session " + sessionName + " is added to the list of sequences to load");
					seqsToLoad.add(sq);					
				}
			}
			// see if we have a userDefinedCG name that we need to bring along for this ride
			String userDefinedCG = sq.getUserDefinedCGName();
			// Sequences in other sessions with the same non-blank user-defined CG name must be
			// loaded together with this one.
			if ((userDefinedCG != null) && (!userDefinedCG.trim().equals(""))) {
				userDefinedCGNameFound = true;
				Log.info(this, METHOD, "session " + sessionName + " and role pair " + sequenceName + " has a user defined cg name of " + userDefinedCG + " search for other sessions with that name");
				ArrayList<SequenceInfo> matchingSeqs = getSessionMgr()
						.findAllSequenceWithSameUserDefinedCGName(sessionName, sequenceName, true);
				seqsToLoad.addAll(matchingSeqs);					
			} 
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD, userDefinedCGNameFound);
		return seqsToLoad;
	}
		
	private void removeLoadFailedStatusMessageFromAllSessions(String sessionName, String seqName) {
		ArrayList<SequenceInfo> seqs = new ArrayList<SequenceInfo>();
		StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
		SequenceInfo seqInfo = sm.getSequenceInfo(seqName);
		// An unknown sequence leaves every status message untouched.
		if (seqInfo != null) {
			seqs.add(seqInfo);
			removeLoadFailedStatusMessageFromAllSessions(seqs);
		} 
		
	}
	private void removeLoadFailedStatusMessageFromAllSessions(ArrayList<SequenceInfo> seqs) { 
		for (SequenceInfo seq: seqs) {			
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			// Both load-failure messages, IWNR5448W and IWNR5449E, are removed for each sequence,
			// whichever one was posted.
			HyperswapMessage hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5448W");
			sm.removeStatusMessage(hsmsg);
			hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5449E");
			sm.removeStatusMessage(hsmsg);

		}
	}


    /**
     * Loads the hyperswap configuration of the specified session and sequence. This task is performed when a
     * session starts.
     *
     * @param sessionName    session name being loaded/configured
     * @param callerHasLock  indicates if the caller has already attained the lock
     * @param sequenceName   sequence name being loaded/configured
     * @return CmdResult     return result of the load processing, if successful, a HSIBCmdResult object is returned with a return
     *                       and reason code.
     */
    public CmdResult loadOnStart(String sessionName, boolean callerHasLock, String sequenceName) {
        final String METHOD = "loadOnStart";
        Log.keyEntry(this, METHOD, "*****HYPERSWAP***** performing load for session " + sessionName + " and sequence "
                + sequenceName, sessionName + "****************************");

        // get the hyperswap context information
        ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

        // get the Hyperswap handler
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());

        if (hyperswapHandler == null) {
            Log.error(this, METHOD, "Hyperswap Handler is null");
            Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return new CmdResult("IWNH1512E", new String[] { METHOD });
        }

        // The connection monitor is assumed to exist for the handler's ID.
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());

        // Make sure we are connected
        if (monitor.isConnected() == false) {
            Log.error(this, METHOD, "Monitor is not connected");
            Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return new CmdResult("IWNH1512E", new String[] { METHOD });
        }

        // The retry flag only sets the starting value; purging pairs below can also force the
        // load.
        boolean forceLoad = context.isRetryLoad();

        // find all sequences in the same session set as the event input (if not shared, only itself in the arraylist)
        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

        // make sure all sequences to load are of the same load type
        if (!areAllSeqsSameLoadType(seqsToLoad)) {
            // The load type in the message comes from the input session and sequence's hardened
            // freeze option.
            String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
            HyperswapMessage hsmsg = new HyperswapMessage(sequenceName, "IWNR5449E", new String[] { sequenceName, sessionName,
                    loadType }, sessionName);
            getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return hsmsg;
        }

        // make sure all sequences to load are in the ready to load state
        if (!areAllSeqsReadyToLoad(seqsToLoad)) {
            String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
            HyperswapMessage hsmsg = new HyperswapMessage(sequenceName, "IWNR5448W", new String[] { sequenceName, sessionName,
                    loadType }, sessionName);
            // With a single sequence the warning is only returned. It is added to the session
            // status only when the load covers several sequences.
            if (seqsToLoad.size() > 1) {
                getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
            }
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
            return hsmsg;
        }

        // If any pairs that have the same cgname are in a purging state, force the load
        if (areAnyPairsWithSameCGNamePurging(sessionName, sequenceName)) {
            forceLoad = true;
        }

        // without a forced load we only check for configs if all of the pairs are in the HW CG group
        if ((!forceLoad) && (areAllPairsInHWCGGroup(sessionName, seqsToLoad))) {
            Log.info(this, METHOD, "all pairs are in the hw cg group...check for a config before continuing");
            HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(),
                    sequenceName);

            if ((res != null) && (res.getResults() != null)) {
                ZOSHyperswapResponsePacket hsrp = res.getResults();

                if ((hsrp.getReturnCode() == 0) && (hsrp.getReasonCode() == 0)) {
                    // check to see if the sequence has any config loaded
                    // if the configs are loaded, we need to ensure
                    // that OK messages are displayed. ( Hyperswap ready )
                    if (isLoaded(hsrp)) {
                        Log.keyExit(this, METHOD, "*****HYPERSWAP***** Skipping load - already loaded and hyperswap ready");
                        getSessionMgr().getSessionStateMgr(sessionName).updateStateMgrInformation(false, true);
                        return new HSIBCmdResult("IWNH1000I", new String[] {});
                    }
                }
            }
        }
        // otherwise the load is skipped unless it is forced
        else if (!forceLoad) {
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** Skipping load - force not set");
            return new HSIBCmdResult("IWNH1000I", new String[] {});
        }

        // The retry flag is cleared before sending, so it does not survive a failed send.
        context.setRetryLoad(false);

        int ret = sendSessionConfigurationSync(sessionName, sequenceName, hyperswapHandler.getDefaultTimeout(), false,
                callerHasLock, seqsToLoad);

        // Return codes 0 and 4 both count as a completed load.
        if ((ret == 0) || (ret == 4)) {
            Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " completed");
            return new HSIBCmdResult("IWNH1000I", new String[] {});
        }

        Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName + " failed");
        // The reason slot is always reported as 0 here.
        return new HSIBCmdResult("IWNR5425E", new String[] { sessionName, Integer.toString(ret), Integer.toString(0) });
    }

    /**
     * Returns true for an empty list, or when the query with false finds no pairs for any
     * sequence. Every sequence is queried; the loop does not stop early.
     */
    private boolean areAllPairsInHWCGGroup(String sessionName, ArrayList<SequenceInfo> sequences) {
        boolean allPairsInHWCGGroup = true;

        for (SequenceInfo sq : sequences) {
            Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceByInCG(sessionName, sq.getSequenceName(), false);

            if (pairs.size() > 0) {
                allPairsInHWCGGroup = false;
            }
        }

        return allPairsInHWCGGroup;
    }

    /**
     * True when the query with true returns at least one pair.
     */
    private boolean areAnyPairsInHWCGGroup(String sessionName, String sequenceName) {
        Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true);

        return pairs.size() != 0;
    }

    private class AsyncLoadHelper extends Thread {
        private String sessionName;
        private String sequenceName;

        private AsyncLoadHelper(String sessionName, String sequenceName) {
            super("AsyncLoadHelper" + asyncLoadHelperId.incrementAndGet());
            this.sessionName = sessionName;
            this.sequenceName = sequenceName;
        }

        @Override
        public void run() {
            try {
                Log.entry(this, "AsyncLoadHelper");

                // Grab this lock so we only process one load at a time
                synchronized (asyncLoadHelperLock) {
                    // The lock is static, so only one asynchronous load runs at a time across all
                    // instances. callerHasLock is false, so loadOnStart takes the session lock
                    // itself.
                    loadOnStart(this.sessionName, false, this.sequenceName);
                }
            } finally {
                // Removal happens even if the load throws, so a later request for the same session
                // and sequence can start a new helper. On an exception the exit log below is
                // skipped.
                synchronized (runningHelpers) {
                    runningHelpers.remove(this);
                }
            }

            Log.exit(this, "AsyncLoadHelper");
        }

        /**
         * Identity is the session and sequence pair only, with nulls counted as equal. This is
         * what lets runningHelpers drop duplicate requests.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.sequenceName == null) ? 0 : this.sequenceName.hashCode());
            result = prime * result + ((this.sessionName == null) ? 0 : this.sessionName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof AsyncLoadHelper))
                return false;
            AsyncLoadHelper other = (AsyncLoadHelper) obj;

            if (this.sequenceName == null) {
                if (other.sequenceName != null)
                    return false;
            } else if (!this.sequenceName.equals(other.sequenceName))
                return false;

            if (this.sessionName == null) {
                if (other.sessionName != null)
                    return false;
            } else if (!this.sessionName.equals(other.sessionName))
                return false;

            return true;
        }
    }

    public void asyncLoadOnStart(String sessionName, String sequenceName) {
        // The helper is built before the duplicate check. A duplicate is thrown away unstarted but
        // still uses up a thread-name number.
        AsyncLoadHelper helper = new AsyncLoadHelper(sessionName, sequenceName);
        synchronized (runningHelpers) {
            // Check, add and start happen under one lock, so two callers cannot both start a load
            // for the same pair. A request that arrives while a matching load is running is
            // dropped, not queued.
            if (!runningHelpers.contains(helper)) {
                runningHelpers.add(helper);
                helper.start();
            }
        }
    }

    public CmdResult hyperswapCommand(String sessionName, boolean callerHasLock, String sequenceName) {
        final String METHOD = "hyperswapCommand";
        Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName);

        // get the Hyperswap handler
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

        if (hyperswapHandler == null) {
            Log.error(this, METHOD, "Hyperswap Handler is null");
            return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
        }

        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());

        // Make sure we are connected
        if (monitor.isConnected() == false) {
            Log.error(this, METHOD, "Monitor is not connected");
            return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
        }

        HSIBCommandResult result = hyperswapHandler.sendPerformSwapSync(sessionName, hyperswapHandler.getDefaultTimeout(),
                callerHasLock, sequenceName);

        // The handler result is assumed non-null. A transport code of 0 with packet codes 0/0 is
        // success, and packet code 4 with reason 0 is a warning. Both process the swap event.
        if ((result.getReturnCode() == 0) && (result.getResults() != null) && (result.getResults().getReturnCode() == 0)
                && (result.getResults().getReasonCode() == 0)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, true);
            return new HSIBCmdResult("IWNR5404I", new String[] { sessionName });
        } else if ((result.getReturnCode() == 0) && (result.getResults() != null) && (result.getResults().getReturnCode() == 4)
                && (result.getResults().getReasonCode() == 0)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, true);
            return new HSIBCmdResult("IWNR5431W", new String[] { sessionName });
        } else if (result.getResults() != null) {
            return new HSIBCmdResult("IWNR5405E", new String[] { sessionName,
                    Integer.toString(result.getResults().getReturnCode()), Integer.toString(result.getResults().getReasonCode()) });
        } else {
            return new HSIBCmdResult("IWNR5405E", new String[] { sessionName, Integer.toString(result.getReturnCode()),
                    Integer.toString(0) });
        }
    }

    /**
     * Resolves both names from the packet's short name. An unknown session ends the call silently.
     */
    public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler handler) {
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        String sequenceName = getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());

        if (sessionName == null)
            return;

        determineHSIBEnablement(hsrp, hsrp.isCallerHasLock(), sequenceName, handler);
    }

    /**
     * Determines if hyperswapping should be enabled depending on the data set loaded on the session.
     *
     * @param hsrp              HSIB response packet
     * @param callerHasLock     indicates if the caller has already attained the session lock
     * @param sequenceName      sequence name of the response
     * @param hyperswapHandler  handler used to ping the HSIB
     */
    public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp, boolean callerHasLock, String sequenceName,
            ZOSHyperswapHandler hyperswapHandler) {
        final String METHOD = "determineHSIBEnablement";
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        // build a sessName|seqName
        String inputSessSeq = sessionName + "|" + sequenceName;
        Log.entry(this, METHOD, inputSessSeq);

        if (sessionName == null)
            return;

        StateMgr sm = StateMgr.getStateMgr(sessionName);

        if (sm == null)
            return;
        // only HS load types are processed
        if (!isHSLoadType(sessionName, sequenceName)) {
            Log.exit(this, METHOD);
            return;
        }

        Log.info(this, METHOD, "responseCode: " + hsrp.getResponseCode());

        // These response codes are not processed
        if ((hsrp.getResponseCode() == 3)
                || (hsrp.getResponseCode() == 4)
                || (hsrp.getResponseCode() == 35)
                || (hsrp.getResponseCode() == 23)) {
            Log.exit(this, METHOD);
            return;
        }

        boolean lockheld = false;
        RMCmdResult result = null;
        try {
            // The lock is taken only when the caller does not already hold it. lockheld makes the
            // finally block release only a lock this call took.
            if (!callerHasLock) {
                Log.trace(this, METHOD, "Obtaining lock");
                sm.getSessionLock().lockSession();
                lockheld = true;
            }

            boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

            // Response 33 is treated as a ping. The packet is replaced by a fresh ping result when
            // one comes back; otherwise the original is kept.
            boolean pingResponse = hsrp.getResponseCode() == 33;

            // This early return still goes through finally, so the lock is released.
            if (setIsHWCG && pingResponse && (!areAnyPairsInHWCGGroup(sessionName, sequenceName))) {
                Log.exit(this, METHOD, "no pairs in HW CG");
                return;
            }

            // refresh the hsrp if it was a ping
            if (pingResponse) {
                HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(),
                        sequenceName);
                if ((res != null) && (res.getResults() != null)) {
                    hsrp = res.getResults();
                }
            }

            result = processResultPacket(hsrp, sequenceName, hyperswapHandler);

            if (hsrp.getResponseCode() != 23) {
                Log.trace(this, METHOD, "set last results on session " + sessionName);
                setLastResults(sessionName, result, hsrp, sequenceName);
            }
        } catch (Throwable t) {
            Log.exception(this, METHOD, t);
        } finally {
            if (lockheld)
                sm.getSessionLock().unlockSession();
        }

        // Events are sent after the session lock is released. They go to the input sequence and to
        // sequences of the same load type; other sequences only get a warning.
        SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
        for (SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName)) {
            // build a sessName|seqName
            String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
            if ((currSessSeq.equals(inputSessSeq)) || (areAllSeqsSameLoadType(inputSeqInfo, seq))) {
                StateMgr seqSM = getSessionMgr().getSessionStateMgr(seq.getSessionName());

                if ((hsrp.getResponseCode() == 20)
                        || (hsrp.getResponseCode() == 21)
                        || (hsrp.getResponseCode() == 33)) {
                    // Result type 2 gives NOT_LOADED under the new rules when nothing is loaded or
                    // loading, and DISABLE_HYPERSWAP otherwise. While loading, no event is sent.
                    // Any other non-null result enables hyperswap.
                    if ((result != null) && (result.getResultType() == CmdResult.ERROR)) {
                        boolean isNewHSRules = seqSM.isNewHyperSwapRules();
                        if ((isNewHSRules) && (isNotLoaded(hsrp)) && (!isLoading(hsrp))) {
                            final StateChangeEvent sce = new StateChangeEvent("NOT_LOADED", seq.getSequenceName());
                            sce.setSequenceName(seq.getSequenceName());

                            seqSM.processEvent(sce);
                        } else if (!isLoading(hsrp)) {
                            final StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName());
                            sce.setSequenceName(seq.getSequenceName());

                            seqSM.processEvent(sce);
                        }
                    } else if (result != null) {
                        seqSM.processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", seq.getSequenceName()));
                    }
                }
            } else {
                Log.warning(this, METHOD, "do not send a process event as session " + seq.getSessionName()
                        + " and sequence " + seq.getSequenceName() + " are not of the same load type");
            }

        }
        Log.exit(this, METHOD);
    }

    private boolean isLoading(ZOSHyperswapResponsePacket hsrp) {
        int sflags = hsrp.getSessionStatusFlags();

        final boolean loading = 0 != (sflags & 0x1000);

        return loading;
    }

    private boolean isNotLoaded(ZOSHyperswapResponsePacket hsrp) {
        return !isLoaded(hsrp);
    }

    private boolean isLoaded(ZOSHyperswapResponsePacket hsrp) {
        int sflags = hsrp.getSessionStatusFlags();

        final boolean loaded = 0 == (sflags & 0x20000000);

        return loaded;
    }

    private boolean isDisabledByOperator(ZOSHyperswapResponsePacket hsrp) {
        int sflags = hsrp.getSessionStatusFlags();

        final boolean disabledByOp = 0 != (sflags & 0x8000);

        return disabledByOp;
    }

    /**
     * True only when every status flag is zero.
     */
    private boolean isEnabled(ZOSHyperswapResponsePacket hsrp) {
        return hsrp.getSessionStatusFlags() == 0;
    }

    /**
     * Adds a status message to all loaded shared sessions
     */
    private void addStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
        // Only sequences with a loaded configuration receive the message, through their own
        // session's state manager.
        for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
            StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());

            sm.addStatusMessage(message);
        }
    }

    /**
     * Removes a status message from all loaded shared sessions
     */
    private void removeStatusMessageToAllSharedSessions(String sessionName, String sequenceName, StatusMessage message) {
        for (SequenceInfo seq : findAllLoadedSequences(sessionName, sequenceName)) {
            StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());

            sm.removeStatusMessage(message);
        }
    }

    /**
     * Finds the sequences, among the sequences to load for this session and sequence, that have a configuration
     * loaded.
     */
    public ArrayList<SequenceInfo> findAllLoadedSequences(String sessionName, String sequenceName) {
        return findAllLoadedSequences(findSequencesToLoad(sessionName, sequenceName));
    }

    /**
     * Returns a new list that keeps the input order. Empty input gives an empty list.
     */
    private ArrayList<SequenceInfo> findAllLoadedSequences(ArrayList<SequenceInfo> seqs) {
        final String METHOD = "findAllLoadedSequences";
        Log.entry(this, METHOD);

        ArrayList<SequenceInfo> seqsLoaded = new ArrayList<SequenceInfo>();

        for (SequenceInfo seq : seqs) {
            if (getSessionMgr().getSessionStateMgr(seq.getSessionName()).hasAnyConfigBeenLoaded(seq.getSequenceName()))
                {
                Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName()
                        + " is loaded");
                seqsLoaded.add(seq);
            }
        }

        return seqsLoaded;
    }


    
    
    /**
     * process the results packet, updates lastResult field for pairs that has error flags
     * as well as alter state of session(hyperswap enabled/disabled)
     * 
     * @param hsrp
     * @param sequenceName
     * @param hyperswapHandler
     */
    private RMCmdResult processResultPacket(ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler)
    {
        Log.keyEntry(this, "processResultPacket", "Processing result for token: " + hsrp.getRequestToken(), null);
        RMCmdResult result = new RMCmdResult();
        List<CmdResult> results = new LinkedList<CmdResult>();
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        
        findAllLoadedSequences(sessionName, sequenceName);
        // Response code 44 takes the same path as a missing session name. The returned RMCmdResult
        // then has no results set, and no state is changed.
        if (null != sessionName && hsrp.getResponseCode()!=44)
        {
            // Session flag results are added first. When any are present, one of them becomes the
            // primary result at index 0.
            int sessionFlags = hsrp.getSessionStatusFlags();
            Log.keyEvent(this, "processResultPacket", "sessionFlags: " + Integer.toHexString(sessionFlags)
                + " return code: " + hsrp.getReturnCode() + " reason code: " + hsrp.getReasonCode() + " response code: " + hsrp.getResponseCode(), sessionName);
            
            // If there are session flags, process them.
            results.addAll(processSessionFlags(sessionFlags, hsrp.getResponseCode(), hsrp.isHyperSwapDegraded()));

            // The IWNR5446W results in these branches are only logged and never added to results,
            // so the degraded warning cannot mark the command as failed. The status message is
            // keyed by sequenceName plus "HS_DEGRADED", and adding and removing must build the
            // same key. If no branch matches, an existing warning is left as it is.
            if (isAvoidFullCopySupportEnabled() &&
               hsrp.getReturnCode() == 0 && hsrp.getReasonCode() == 0 && isMGMType(sessionName) && hsrp.getResponseCode() == 1 )
            {
                // session loaded without avoid full copy: add the degraded warning
                HSIBCmdResult res = new HSIBCmdResult("IWNR5446W",new String[] {});
                addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + HS_DEGRADED_SUFFIX, "IWNR5446W"));
                Log.info(this, "processResultPacket", res.toString());
            }
            // Turn off this warning if the handler supports avoid full copy
            else if (isMGMType(sessionName) && hyperswapHandler.isSupportsAvoidFullCopy()){
                removeStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + HS_DEGRADED_SUFFIX, "IWNR5446W"));
            } 
            else if (isAvoidFullCopySupportEnabled() && !hyperswapHandler.isSupportsAvoidFullCopy() && isMGMType(sessionName) && hsrp.getResponseCode() != 4){
                // avoid full copy is enabled but not supported by the handler
                HSIBCmdResult res = new HSIBCmdResult("IWNR5446W",new String[] {});
                addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + HS_DEGRADED_SUFFIX, "IWNR5446W"));
                Log.info(this, "processResultPacket1", res.toString());
            }
            // if the return or reason codes are non-zero, then the request contains an error message
            if ((0 != hsrp.getReturnCode() || 0 != hsrp.getReasonCode()) && (!(4 == hsrp.getReturnCode()&&0 == hsrp.getReasonCode()))&&(!(3==hsrp.getResponseCode()))&&!(34==hsrp.getResponseCode())) {
                HSIBCmdResult res = new HSIBCmdResult("IWNR5424E", new String[] { sessionName,
                    Integer.toHexString(hsrp.getReturnCode()), Integer.toHexString(hsrp.getReasonCode()) });
                results.add(res);
            }
            
            // Processes the Response Array if necessary.
            processSsidResponseArray(hsrp, sequenceName);

            // Check if the results contain errors
            boolean isDisabled = false;
            boolean isEnabled = false;
            boolean containsErrors = false;
            // The scan stops at the first result of type 2. isDisabled is set only when that first
            // error is IWNR5422E; a later IWNR5422E does not disable. Pair errors from the SSID
            // array go to each pair's lastResult and never reach this list, so they do not change
            // the result type.
            for (int i = 0; i < results.size(); ++i)
            {
                CmdResult r = results.get(i);
                if (r.getResultType() == CmdResult.ERROR)
                {
                    containsErrors = true;
                    if(r.getMsgKey().equals("IWNR5422E"))
                        isDisabled = true;
                    break;
                }
            }
            
            // The sequences come from findSequencesToLoad, so the messages and state changes below
            // apply to every sequence sharing this IOS session, not only sequenceName. With no
            // sequences, the enabled path adds no message and results can stay empty, which the
            // exit log allows for.
            ArrayList<SequenceInfo> allLoadedSequences = findSequencesToLoad(sessionName, sequenceName);
            
            // Errors found: mark the result as an error.
            if (containsErrors)
            {
                // Response 20 disables even when an earlier error exists. Its IWNR5433E results
                // are appended after that error, so the primary result stays the first error.
                if(hsrp.getResponseCode()==20){
                            isDisabled = true;
                            for(SequenceInfo seq : allLoadedSequences)
                            {
                                results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                            }
                            
                }
                result.setResultType(CmdResult.ERROR);
            }
            else
            {
                // If everything loaded, we can enable hyperswap on all the shared sessions
                // that were associated with this IOS session.
                if (hsrp.getResponseCode() == 1 || hsrp.getResponseCode() == 21)
                {
                    // Responses 1 and 21 enable only when no error was found. Each sequence gets
                    // IWNR5410I.
                    isEnabled = true;
                    for(SequenceInfo seq : allLoadedSequences)
                    {
                        results.add(new HSIBCmdResult("IWNR5410I", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                    }
                    result.setResultType(CmdResult.INFO);
                }
                else if(hsrp.getResponseCode() == 20)
                {
                    isDisabled = true;
                    for(SequenceInfo seq : allLoadedSequences)
                    {
                        results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                    }
                    result.setResultType(CmdResult.ERROR);
                }
                else 
                {
                    // This response, return and reason code combination still disables HyperSwap.
                    if(hsrp.getResponseCode()==33
                        && hsrp.getReturnCode()==8
                        && hsrp.getReasonCode()==0)
                    {
                        // Only the exact combination of response 33, return 8 and reason 0
                        // disables here. Any other error-free response adds IWNH1000I and leaves
                        // the states alone.
                        isDisabled = true;
                        for(SequenceInfo seq : allLoadedSequences)
                        {
                            results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                        }
                        result.setResultType(CmdResult.ERROR);
                    }
                    else
                    {
                        results.add(new HSIBCmdResult("IWNH1000I", new String[] {}));
                        result.setResultType(CmdResult.INFO);
                    }
                }
            }
            
            // The first result is the primary return code for this command.
            result.setResults(results.toArray(new CmdResult[results.size()]));
            
            // isDisabled and isEnabled are never both set, so each sequence gets at most one state
            // change, made through its own session's state manager.
            if (isDisabled)
            {
                for(SequenceInfo seq : allLoadedSequences)
                {
                    getSessionMgr().getSessionStateMgr(seq.getSessionName())
                        .compareAndSetIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Capable , SequenceInfo.IOSLoadState.HS_Cmd_Available);
                }
            }
            else if (isEnabled)
            {
                for(SequenceInfo seq : allLoadedSequences)
                {
                    // find the pairs in the session and sequence
                	Collection<PairLocal> pairsInCg = Repository.pair.findPairsBySequenceByInCG(seq.getSessionName(), seq.getSequenceName(), true);
                    StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());

                    SequenceInfo.IOSLoadState enabledState = SequenceInfo.IOSLoadState.HS_Cmd_Available;
                    
                    // HS_Cmd_Available needs every copyset to have its pair in CG. For example, 10
                    // copysets with 9 pairs in CG give HS_Capable. The initial value above is
                    // always overwritten.
                    if (pairsInCg.size() == sm.getNumCopysets())
                    {
                        enabledState = SequenceInfo.IOSLoadState.HS_Cmd_Available;
                    }
                    else
                    {
                        enabledState = SequenceInfo.IOSLoadState.HS_Capable;
                    }
                    getSessionMgr().getSessionStateMgr(seq.getSessionName())
                        .compareAndSetIOSStateForSequence(seq.getSequenceName(), enabledState, SequenceInfo.IOSLoadState.HS_Disabled);
                }
            }
            
            Log.exit(this, "processResultPacket",
                "CmdResultType = " + result.getResultType() + " First Result: " + (results.isEmpty() ? "" : (Serializable)results.get(0)));
            return result;
        }
        // no session name found or response was a path status query
        else
        {
            Log.error(this, "processResultPacket", "SessionName was null or was a path status query");
            return result;
        }
    }
    
    /**
     * Builds one result for each recognised bit in the session flags, in the order tested, and
     * that order decides which flag becomes the primary result. Zero flags give an empty list.
     * When HyperSwap is degraded the key is IWNR5444W instead of IWNR5422E. Bits 0x10000 through
     * 0x800000 produce nothing here.
     */
    private List<CmdResult> processSessionFlags(int sessionFlags, int responseCode, boolean isHyperswapDegraded)
    {            
        List<CmdResult> results = new LinkedList<CmdResult>();
        
        String msgKey;
        if(isHyperswapDegraded)
        {
            msgKey = "IWNR5444W";
        }
        else
        {
            msgKey = "IWNR5422E";
        }
        
        if (0 != sessionFlags)
        {
            // Example: flags 0x18001000 give "8000000", then "10000000", then "1000".
            if ((sessionFlags & 0x8000000) != 0)
            {
                int sessionFlag = 0x8000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x10000000) != 0)
            {
                int sessionFlag = 0x10000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            // 0x20000000 is ignored when the response code is 3 or 4.
            if ((responseCode!=3
                      &&responseCode!=4)&&(sessionFlags & 0x20000000) != 0)
            {
                int sessionFlag = 0x20000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x40000000) != 0)
            {
                int sessionFlag = 0x40000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            // 0x80000000 is negative as an int, but the mask test and toHexString still treat it
            // as the top bit and give "80000000".
            if ((sessionFlags & 0x80000000) != 0)
            {
                int sessionFlag = 0x80000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x2000000) != 0)
            {
                int sessionFlag = 0x2000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x4000000) != 0)
            {
                int sessionFlag = 0x4000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x1000) != 0)
            {
                int sessionFlag = 0x1000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x1000000) != 0)
            {
                int sessionFlag = 0x1000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x2000) != 0)
            {
                int sessionFlag = 0x2000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x400) != 0)
            {
                int sessionFlag = 0x400;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x200) != 0)
            {
                int sessionFlag = 0x200;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x800) != 0)
            {
                int sessionFlag = 0x800;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x4000) != 0)
            {
                int sessionFlag = 0x4000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x8000) != 0)
            {
                // 0x8000 always uses IWNR5422E, even when degraded, so it keeps the key that
                // processResultPacket checks before disabling.
                int sessionFlag = 0x8000;
                results.add(new HSIBCmdResult("IWNR5422E", new String[]{Integer.toHexString(sessionFlag)}));
            }
            // Any of the low nine bits adds a single result carrying the whole flags word, not
            // only those bits. For example, 0x1003 gives "1000" and then "1003".
            if ((sessionFlags & 0x1ff) != 0)
            {
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlags)}));
            }
        }
        
        return results;
    }
    
    
    /**
     * Writes the lastResult of every affected pair in every SSID element to the repository. A null
     * session name is logged and the method returns without changes.
     */
    private void processSsidResponseArray(ZOSHyperswapResponsePacket hsrp, String sequenceName)
    {
        final String METHOD = "processSsidResponseArray";
        Log.entry(this, METHOD, "request token: " + hsrp.getRequestToken());
        
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        int updatedPairCount = 0;
        
        if(null == sessionName)
        {
            Log.error(this, METHOD, "SessionName was null");
            return;
        }
        
        // Iteration depends on the reported element count. With a count of 0 the SSID list is not
        // read, even if it is non-empty.
        if(0 != hsrp.getSsidArrayElementCount())
        {
            for(HSRPGenericElement ssid : hsrp.getSsidPairs())
            {
                List<PairLocal> pairsToSetLastResults = processPairsResponseArray(sessionName, ssid.getSwapArray(), sequenceName);
                if(!pairsToSetLastResults.isEmpty())
                {
                    for(PairLocal pl : pairsToSetLastResults)
                    {
                        Repository.pair.updatePairLastResult(pl);
                        updatedPairCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the first sequence whose session holds a pair with these identifiers, or null when
     * none does.
     */
    private SequenceInfo findSeqForPairWithSameCGName(String sessionName, String sequenceName, String sourceID, String targetID)
    {
        for(SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName))
        {
            PairLocal pair = Repository.pair.findPair(sourceID, targetID, seq.getSessionName());
            if (pair != null)
            {
                return seq;
            }
        }
        return null;
    }
    /**
     * Returns the pairs whose lastResult was set in memory here; the caller writes them to the
     * repository.
     */
    private List<PairLocal> processPairsResponseArray(String sessionName, List<HSRAElement> swapArray, String sequenceName)
    {
        final String METHOD = "processPairsResponseArray";
        Log.entry(this, METHOD, sessionName + ":" + sequenceName);
        
        // list of any pairs that may need updated lastResult values
        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();
        
        // A null swap array yields an empty list, so nothing is updated for that SSID.
        if (null == swapArray)
        {
            return pairsToSetLastResults;
        }
        
        // check out the list of pairs that would go into a swap
        Iterator<HSRAElement> itr = swapArray.iterator();
        while(itr.hasNext())
        {
            HSRAElement pair = itr.next();
            // If either identifier fails to parse, the exception is logged and only this element
            // is dropped; the loop continues with the next one.
            try
            {
                String sessNameForPair = sessionName;
                String seqNameForPair = sequenceName;
                ESSVolumeIdentification source = parseNED(pair.getFromNED());
                ESSVolumeIdentification target = parseNED(pair.getToNED());
                // The sequence is found using the packet's from/to order, before any swap. When no
                // sequence holds the pair, the caller's session and sequence names are used.
                SequenceInfo seqForPair = findSeqForPairWithSameCGName(sessionName, sequenceName, source.toString(), target.toString());
                if (seqForPair != null)
                {
                    sessNameForPair = seqForPair.getSessionName();
                    seqNameForPair = seqForPair.getSequenceName();
                }
                Log.info(this, METHOD, "prcess result for pair with source " + source.toString() + " target " + target.toString() + " in session " + sessNameForPair + " and rolepair " + seqNameForPair);
                // The result is built before the direction swap below. Its message arguments
                // therefore keep the packet's from/to order, while the repository lookup further
                // down uses the swapped order.
                HSIBCmdResult result = getResultForPairByFlags(sessNameForPair, pair.getFlags(), source, target);
                
                if (isH2H3Error(pair.getFlags()) && isAvoidFullCopySupportEnabled())
                {
                    addH2H3DegradedMessage(sessNameForPair, seqNameForPair, source, target);
                }
                else
                {
                    // clear any degraded message previously added for this sequence
                    String xdSequence = getXdSequence(sessNameForPair,seqNameForPair);
                    // The removal key is the xd sequence name plus "HS_DEGRADED" with IWNR5445W.
                    // It runs whenever the pair lacks the H2H3 error or avoid full copy support is
                    // disabled.
                    getSessionMgr().getSessionStateMgr(sessNameForPair).removeStatusMessage(new HyperswapMessage(xdSequence + HS_DEGRADED_SUFFIX, "IWNR5445W"));
                }
                
                // swap source and target according to the stored hyperswap direction
                if(!getHyperswapDirectionFromDB(sessNameForPair, seqNameForPair))
                {
                    ESSVolumeIdentification temp = source;
                    source = target;
                    target = temp;
                }
                
                if(null != result)
                {
                    // something went wrong so we want to update the pair's lastResult field;
                    // first we have to find the pair
                    PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessNameForPair);
                    
                    if(null == pairLocal)
                    {
                        // didn't find the pair
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ");
                        message.append(source.getElementID());
                        message.append(" and target ");
                        message.append(target.getElementID());
                        message.append(" was not found.");
                        Log.error(this, "processPairsResponseArray()", message.toString());
                        // A pair missing from the repository is logged and skipped; the remaining
                        // elements are still processed.
                        continue;
                    }
                    // A successful result never overwrites a lastResult that is already set.
                    if(result.isSuccessful() && pairLocal.getLastResult()!=null)
                    {   
                        continue;
                    }
                    Log.zOSDetailTrace(this, METHOD
                        , "pair with source " + source.toString() + " and target "+ target.toString() + " failed with message " + result.toString()
                        , sessionName
                    );
                    pairLocal.setLastResult(result);
                    pairsToSetLastResults.add(pairLocal);
                }
            }
            catch (IllegalArgumentException iae)
            {
                Log.exception(this, METHOD, iae);
            }
            catch (UnsupportedEncodingException ufe)
            {
                Log.exception(this, METHOD, ufe);
            }
        }
        return pairsToSetLastResults;
    }
        
    /**
     * construct a new CMDResult from the pair error data
     * 
     * @param sessionName
     * @param flags
     * @param source
     * @param target
     * @return error result with data fields filled in, or null when no flag applies
     */
    private HSIBCmdResult getResultForPairByFlags(String sessionName, int flags, ESSVolumeIdentification source, ESSVolumeIdentification target)
    {
        HSIBCmdResult result = null;
        if(0 != flags)
        {
            // Only the first matching bit in this chain is reported, so the order of the tests
            // sets the priority. For 0x30000 the result carries "20000", because 0x20000 is tested
            // before 0x10000.
            if((flags & 0x200000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x200000), 
                        source.getElementID(),
                        target.getElementID()});
            }
            
            else if ((flags & 0x20000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x20000), 
                        source.getElementID(),
                        target.getElementID()});
            }else if ((flags & 0x10000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x10000), 
                        source.getElementID(),
                        target.getElementID()});
            }else if ((flags & 0x20000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x20000000), 
                        source.getElementID(),
                        target.getElementID()});
            }else if ((flags & 0x100000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x100000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x10000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x10000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x8000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x8000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x4000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x4000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x2000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x2000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x80000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x80000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x1000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x1000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x800000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x800000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x40000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x40000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x400000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x400000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x40000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x40000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x80000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x80000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x8000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x8000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x1000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x1000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x800)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x800), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x400)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x400), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x200)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x200), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x100)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x100), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x80)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x80), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x40)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x40), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x20)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x20), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if(0!=flags&&((flags & 0x10)==0)){
                // This is the fallback for flags that match none of the tested bits and have 0x10
                // clear. It reports the whole word, so 0x4 gives "4" and 0x2004 gives "2004".
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(flags), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if(0!=flags&& ((flags & 8)==0)){
                // Reached only when bit 0x10 is set and none of the bits tested above is. The
                // result then reports 8, not the flags word, when bit 8 is clear. If both 0x10 and
                // 8 are set the method returns null: 0x10 gives "8", while 0x18 and 0x2018 give
                // null.
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(8), 
                        source.getElementID(),
                        target.getElementID()});
                
            }
        }
        return result;
    }



	/**
	 * Set the results for all the pairs of all the sequences that belong to the session
	 *
	 * @param sessionName
	 * @param result  the command result whose first entry is recorded on the pairs
	 * @param hsrp  the HyperSwap response packet
	 * @param sequenceName
	 */
	private void setLastResults(String sessionName, RMCmdResult result, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
		final String METHOD = "setLastResults";
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq);

		// A null or empty result changes nothing. Only the first entry is ever recorded.
		if(result == null || result.getResults().length == 0) {
			Log.warning(this, METHOD, "No CmdResults.");
	        return;
	    }
	    CmdResult first = result.getResults()[0];
	    StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);

		SequenceInfo inputSeqInfo = sm.getSequenceInfo( sequenceName );

		ArrayList<SequenceInfo> sequencesToUpdate = findSequencesToLoad(sessionName, sequenceName);

		// In multi-target sessions, command-available and disabled sequences are added even if
		// findSequencesToLoad did not return them.
		if ( sm.isMultiTargetMMRules() )
		{
			// also update the sequences that are command-available or disabled
			for ( SequenceInfo si : sm.getSequences() )
			{
				if ( si.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Cmd_Available || si.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Disabled )
					sequencesToUpdate.add( si );
			}
		}

		for(SequenceInfo seq: sequencesToUpdate) {
			Log.trace(this, METHOD, "*****HYPERSWAP***** process last results for session " + seq.getSessionName() + " and sequence " + seq.getSequenceName());

			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			// Sequences other than the input one are updated only when their load type matches the
			// input sequence.
			if((!currSessSeq.equals(inputSessSeq)) && (!areAllSeqsSameLoadType(inputSeqInfo, seq)))
			{
				Log.info(this, METHOD, "will not update last results because input session " + sessionName + "|" + sequenceName + " does not have the same load type as " + seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}

			StateMgr stateMgr = getSessionMgr().getSessionStateMgr( seq.getSessionName() );
			// This is read before the helper calls below can mark the sequence disabled. As a
			// result, the IWNR5422E message is logged only on the transition into the disabled
			// state.
			boolean seqAlreadyMarkedDisabled = stateMgr.isIOSDisabled( seq.getSequenceName() );
			// When the operator disabled HyperSwap, the sequence is marked HS_Disabled only from
			// these four states. The keepReasonCodeOnPair flag leaves pairs that already carry the
			// operator reason code untouched.
			if ( isDisabledByOperatorMessage( first ) && stateMgr.isMultiTargetMMRules() )
			{
				for ( String sequence: findHSSequences( seq.getSessionName() ) )
				{
					if ( !sequence.equals( seq.getSequenceName() ) )
					{
						// done once for each other sequence in this multi-target configuration
						SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo( seq.getSequenceName() ).getIOSLoadState();
						if ( loadState == SequenceInfo.IOSLoadState.HS_Capable || loadState == SequenceInfo.IOSLoadState.HS_Cmd_Available
								|| loadState == SequenceInfo.IOSLoadState.HS_Load_Issued || loadState == SequenceInfo.IOSLoadState.HS_Disabled )
						{
							stateMgr.setIOSStateForSequence( seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled );
							setLastResultsHelper( seq.getSessionName(), first, hsrp, seq.getSequenceName(), false, false, true );
						}
					}
				}
			}
			// the command succeeded, so overwrite the results that were disabled by the operator
			else if ( first.isSuccessful() && stateMgr.isMultiTargetMMRules() )
			{
				// After a success, only pairs still showing the operator-disable result are
				// overwritten, and the load state is recomputed.
				for ( String sequence : findHSSequences( seq.getSessionName() ) )
				{
					if ( !sequence.equals( seq.getSequenceName() ) )
					{
						SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo( seq.getSequenceName() ).getIOSLoadState();
						if ( loadState == SequenceInfo.IOSLoadState.HS_Disabled )
						{
							setLastResultsHelper( seq.getSessionName(), first, hsrp, seq.getSequenceName(), true, true, false );
						}
					}
				}
			}
			// now do the update for this particular seq
			setLastResultsHelper( seq.getSessionName(), first, hsrp, seq.getSequenceName(), false/*only overwrite disabled by operator*/, true/*recompute ios load state*/, false );

			if ( !seqAlreadyMarkedDisabled && first.getMsgKey().equals( "IWNR5422E" ) )
			{
				// log the disable message only when the sequence was not already marked disabled
				Log.message( this, METHOD, first );
			}
		}
	}
	
	/**
	 * If the response packet does not indicate that HyperSwap is degraded, replace the degraded
	 * last result on the pairs of the sequences with a new result.
	 *
	 * @param sessionName
	 * @param sequenceName
	 * @param hsrp  the HyperSwap response packet
	 * @return true if any pair was updated false otherwise
	 */
	private boolean clearDegradedStateOnPair(String sessionName, String sequenceName, ZOSHyperswapResponsePacket hsrp) 
	{
		boolean pairUpdated = false;
		// Nothing is cleared while the packet still reports degradation. An exception skips the
		// remaining pairs of that sequence, but the other sequences are still processed.
		if (!hsrp.isHyperSwapDegraded()) {
			for( SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName) ) 
			{
				try {
					for( PairLocal pair : Repository.pair.findPairsBySequence(seq.getSequenceName(), seq.getSessionName()) ) 
					{
						String msgKey = pair.getLastResult().getMsgKey();
						if("IWNR5444W".equals(msgKey)) 
						{
							// The inserts are session, copyset, source and target, in that order.
							pair.setLastResult(new CmdResult("IWNR2071I", new String [] {pair.getSessionName(), pair.getCopysetID(), pair.getSourceID(), pair.getTargetID()}));
							Repository.pair.updatePairLastResult(pair);
							pairUpdated = true;
						}
					}
				} catch(Exception e) {
					Log.exception(this, "clearDegradedStateOnPair", e);
				}
			}
		}
		return pairUpdated;
	}
	
	/**
	 * Record the command result on the prepared pairs of the sequences.
	 *
	 * @param sessionName
	 * @param first  the command result to record on the pairs
	 * @param hsrp  the HyperSwap response packet
	 * @param sequenceName
	 * @param onlyOverwriteDisabledByOperator  If true, then only overwrite the command result
	 * if it previously was disabled by the operator.
	 * @param recomputeIOSLoadState  If true, recompute the IOSLoadState. If false, then 
	 * retain the existing load state.
	 * @param keepReasonCodeOnPair  If true, then don't overwrite a disabled by operator
	 * result on the pair.
	 */
	private void setLastResultsHelper(String sessionName, CmdResult first, ZOSHyperswapResponsePacket hsrp, String sequenceName, boolean onlyOverwriteDisabledByOperator, boolean recomputeIOSLoadState, boolean keepReasonCodeOnPair) {

		final String METHOD = "setLastResultsHelper";
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq + " recomputeIOSState: " + recomputeIOSLoadState );

		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
		for(SequenceInfo seq: findSequencesToLoad(sessionName, sequenceName)) {

			Log.trace(this, METHOD, "process last results for session " + seq.getSessionName() + " and sequence " + seq.getSequenceName());
			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			if((!currSessSeq.equals(inputSessSeq)) && (!areAllSeqsSameLoadType(inputSeqInfo, seq)))
			{
				Log.info(this, METHOD, "will not update last results because input session " + sessionName + "|" + sequenceName + " does not have the same load type as " + seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}

			SessionMgr sessionMgr = getSessionMgr();
			if(sessionMgr == null) 
			{
				 Log.warning(this, METHOD, "No SessionMgr object.");
				 // This returns from the whole method, so later sequences in the list are not
				 // processed either.
				 return;
			}
			
			boolean setIsHWCG = setIsHWCG(seq.getSessionName(), seq.getSequenceName());
			PairInfo pairInfo = sessionMgr.getPairInfo(seq.getSessionName(), seq.getSequenceName());

			Pair[] pairs = pairInfo.getPairs();
			if(pairs == null) 
			{
				 Log.warning(this, METHOD, "No pairs object.");
				 // This also returns from the whole method, skipping any remaining sequences.
				 return;
			}
			int countUpdatedPairs = 0;
			int countErrorPairs = 0;

			for(int i = 0; i < pairs.length; ++i) 
			{
				// look up the cached pair
				PairLocal pair = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), seq.getSessionName());

				// A pair is updated only if it is cached and Prepared. It must also be covered by
				// a load response, be a non-new pair without a hardware consistency group, or be a
				// member of that group.
				if((pair != null && pair.getState().equals("Prepared")) && (isLoadResponse(hsrp) || isBasicHSAndLoadedPair( setIsHWCG, pair) || isInTheCG(setIsHWCG, pair)))
				{
					if( (pair.getLastResult() != null) && (pair.getLastResult().getMsgKey().equals("IWNR5423E")) && ( first.getMsgKey().equals("IWNR5424E") || first.getMsgKey().equals("IWNR5422E") ) )
					{
						// leave an IWNR5423E result alone when the new result is IWNR5424E or IWNR5422E
						continue;
					}
					
					// If we only want to update sequences who have already been marked as disabled by the operator then check to make sure 
					// the pair has been marked as such. If not do not update the command result.
					if( onlyOverwriteDisabledByOperator && (pair.getLastResult() != null) && !isDisabledByOperatorMessage(pair.getLastResult()) )
					{
						countErrorPairs++;
						continue;
					}
					else if ((keepReasonCodeOnPair) && (pair.getLastResult() != null) && (isDisabledByOperatorMessage(pair.getLastResult())))
					{
						countErrorPairs++;
						continue;
					}
					
					countUpdatedPairs++;
					
					// record the command result on the pair
					pair.setLastResult(first);
					Repository.pair.updatePairLastResult(pair); 
				}
			}

			if ( recomputeIOSLoadState )
			{
				// all pairs updated: commands are available; otherwise, without error pairs: capable
				if ( countUpdatedPairs == pairs.length && first.isSuccessful() && pairs.length > 0 )
				{
					sessionMgr.getSessionStateMgr( seq.getSessionName() ).setIOSStateForSequence( seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Cmd_Available );
				}
				else if ( first.isSuccessful() && countErrorPairs == 0 && pairs.length > 0 )
				{
					sessionMgr.getSessionStateMgr( seq.getSessionName() ).setIOSStateForSequence( seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Capable );
				}
 			}
			
			// refresh the session state and its information
			sessionMgr.getSessionStateMgr(seq.getSessionName()).changeSessionStateAndUpdateInfo( sessionMgr.getSessionStateMgr( seq.getSessionName() ).getState(), null );
		}
	}

	private boolean isLoadResponse(ZOSHyperswapResponsePacket hsrp) {
		// Only response code 1 counts. With it, every Prepared pair is updated regardless of group
		// membership.
		return( hsrp.getResponseCode() == 1 );
	}

	private boolean isBasicHSAndLoadedPair( final boolean setIsHWCG, PairLocal pair ) 
	{
		// Without a hardware consistency group, only pairs that are not new are updated.
		return((!setIsHWCG) && (!pair.getIsNew()) );
	}

	private boolean isInTheCG( final boolean setIsHWCG, PairLocal pair ) 
	{
		// With a hardware consistency group, only its member pairs are updated.
		return((setIsHWCG) && (pair.getIsInHWConsistencyGroup()) );
	}

	private boolean isDisabledByOperatorMessage( CmdResult result ) {
		// the first insert holds the reason code 0x8000 (32768) in hex
		return ( (result.getMsgKey().equals("IWNR5422E")) && (result.getInserts() != null) && (result.getInserts().length >= 1) && ( (Integer.toHexString(32768)).equals(result.getInserts()[0]) ) );
	}
	
	
	/**
	 * Same as processPingEvent with the sequence name before the handler.
	 */
	public void processPingEvent( String sessionName, ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hyperswapHandler, String sequenceName ) {
		// This overload only reorders the arguments.
		processPingEvent( sessionName, hsrp, sequenceName, hyperswapHandler );
	}

	/**
	 * Process the results of a ping operation.
	 *
	 * @param sessionName
	 * @param hsrp
	 * @param sequenceName
	 * @param hyperswapHandler
	 */
	public void processPingEvent( String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler ) {

		final String METHOD = "processPingEvent";
		Log.info(this, METHOD, "processing for session " + sessionName + " and sequence " + sequenceName + " entry for token: " + hsrp.getRequestToken());

		// On a standby server the event is still processed; this is only logged.
		if( !getHaMgr().isActive() ) {
			Log.info(this, METHOD, "Standby Server");
		}

		SessionMgr sessionMgr = getSessionMgr();
		if(sessionMgr == null) {
			Log.warning(this, METHOD, "SessionMgr is null");
			return;
		}

		// 2048: purge in progress
		if(hsrp.getSessionStatusFlags() == 2048) {
			Log.info(this, METHOD, "Purge in progress event --- ignore this event and process it only when the purge is complete.");
			return;
		}

		// The finally block unlocks the session whenever lockheld is true, so every exit after
		// this point unlocks, including the early exit when no configuration is loaded and any
		// exception.
		boolean lockheld = false;
		try {
 			Log.trace(this, METHOD, "Obtaining lock");
			lockheld = true;
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			stateMgr.getSessionLock().lockSession();

			// let's reping to get the latest information
			Log.trace(this, METHOD, "reping to get the lastest information after obtaining session lock");
			// Pinging again after taking the lock means the decisions below use the state as of
			// now, not when the event was queued. The passed-in packet is kept when the ping
			// returns null, a non-zero return code or no results.
			HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);
			if(res != null && res.getReturnCode() == 0 && res.getResults() != null) {
				Log.trace(this, METHOD, "retrieved latest information from reping");
				hsrp = res.getResults();
			}
			else {
				Log.trace(this, METHOD, "reping failed so use passed in hsrp");
			}

			boolean swapDone = false;
			boolean actionDone = false;
			boolean forceStateMgrUpdate = false;

			// Without any loaded configuration the event is ignored, but the lock is still
			// released.
			if(stateMgr.hasAnyConfigBeenLoaded(sequenceName)) 
			{
				// reset degraded pair results when the response packet no longer reports degradation
				if (!hsrp.isHyperSwapDegraded()) 
				{
					boolean pairsChanged = clearDegradedStateOnPair( sessionName, sequenceName, hsrp );
					if ( pairsChanged )
						forceStateMgrUpdate = true;
				}

				if( isNotLoaded(hsrp) ) 
				{
					Log.info(this, METHOD, "no config so determine if the swap has occurred");
					boolean setIsHWCG = setIsHWCG( sessionName, sequenceName );

					// The swap check runs only if anyOld returns true for the session and
					// sequence.
					if( anyOld( setIsHWCG, sessionName, sequenceName ) ) 
					{
						if ( stateMgr.isMultiTargetMMRules() )
						{
							// determine the action for all the sequences.
							List<Action> actions = new ArrayList<Action>( 2 );
							for ( String sequence : findHSSequences( stateMgr ))
							{
								// Each call pings HSIB again, once per HyperSwap sequence.
								Action action = determineIfSwapOccurred( sessionName, sequence, hyperswapHandler, lockheld, setIsHWCG );
								actions.add( action );
							}
							
							// If any sequence swapped, only the swap actions run and the reload or
							// no-op decisions for the other sequences are dropped. Otherwise every
							// action runs, and any action other than NoAction counts as an action
							// taken.
							if ( hasSwapAction( actions ) )
							{
								for ( Action action : actions )
								{
									if ( action instanceof PerformSwapAction )
									{
										action.performAction();
										swapDone = true;
										actionDone = true;
									}
								}
							}
							else
							{
								for ( Action action : actions )
								{
									action.performAction();
									if( action instanceof NoAction ) 
									{
										Log.info(this, METHOD, "no action needed to be taken based on this ping event ");
									}
									else
									{
										actionDone = true;
									}
								}
								
							}
						}
						else
						{
							Action action = determineIfSwapOccurred( sessionName, sequenceName, hyperswapHandler, lockheld, setIsHWCG );
							action.performAction();
							if ( action instanceof PerformSwapAction )
							{
								swapDone = true;
								actionDone = true;
							}
							else if( action instanceof NoAction ) 
							{
								Log.info(this, METHOD, "no action needed to be taken based on this ping event ");
							}
							else
							{
								actionDone = true;
							}
						}
					}
				}
				else
				{
					// it was loaded ...
					if(isDisabledByOperator(hsrp)) 
					{
						// the operator disabled the hyperswap so let's set the status accordingly
						Log.warning(this, METHOD, "the swap was not done but hyperswap was disabled by the operator");
						actionDone = true;
					}
					else if ( (!stateMgr.isIOSDisabled(sequenceName) && !stateMgr.getSessionIOSStatus().equals("hs disabled")) || !isEnabled(hsrp) ) 
					{
						if ( hsrp.isHyperSwapDegraded() ) {
							Log.warning(this, METHOD, "result packet indates that hyperswap is degraded...check on hyperswap enablement");
							actionDone = true;
						}
						else if ( isBasicHSAndCurrentlyMarkedNotEnabled( stateMgr ) && isEnabled( hsrp ) )
						{
							Log.warning(this, METHOD, "the swap was not done but hyperswap was previously disabled but is now enabled");
							actionDone = true;
						}
						else if(!isEnabled(hsrp)) 
						{
							Log.warning(this, METHOD, "the swap was not done and hyperswap was not previously disabled, but session status flags are non zero...so need to check enablement");
							actionDone = true;
						}
					}
					else
					{
						// marked disabled here but the response packet reports enabled
						Log.warning(this, METHOD, "the swap was not done but hyperswap was previously disabled but is now enabled");
						actionDone = true;
					}
				}

				// A swap handles its own state change, so enablement is rechecked only when
				// something else was detected.
				if(!swapDone && actionDone )
				{
					Log.trace(this, METHOD, "the swap was not done so check on hyperswap enablement" );
					determineHSIBEnablement(hsrp, lockheld, sequenceName, hyperswapHandler);
					boolean newEnabled = false;
					// Enablement is judged only by bit 0x8000 of the status flags. Other bits are
					// ignored.
					if((hsrp.getSessionStatusFlags() & 0x8000) != 0) {
						newEnabled = false;
					}else {
						newEnabled = true;
					}
					// No enablement event is sent while the session is in the Defined state.
					if(!sessionMgr.getSessionStateMgr(sessionName).getState().equals("Defined"))
					{
						processEnablementEvent(sessionName, newEnabled, lockheld, sequenceName);
					}
				}
				if ( forceStateMgrUpdate ) {
					for( SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName) ) {
						getSessionMgr().getSessionStateMgr(seq.getSessionName()).updateStateMgrInformation(false, true);						
					}					
				}
			}
			else
			{
				Log.trace(this, METHOD, "The session is no longer marked as having a loaded configuration so ignore the event" );
			}
		}
		catch(Exception e) 
		{
			Log.exception(this, "processPingEvent: operation received fatal error", e);
		}
		finally
		{
			if(lockheld)
			{
				lockheld = false;
				getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
			}
		}
		Log.info(this, METHOD,"exit");
   	}

	boolean isBasicHSAndCurrentlyMarkedNotEnabled(StateMgr stateMgr) {
		String currHSStatus = stateMgr.getHyperSwapStatus();
		// Only Basic HyperSwap counts, and only in one of these three statuses.
		if( "Basic HyperSwap".equals(stateMgr.getCopyRules().getName())
			&& ("hs disabled".equals(currHSStatus) || "off".equals(currHSStatus) || "hs not loaded".equals(currHSStatus)) ) 
		{
			return true;
		}
		return false;
	} 

	private boolean hasSwapAction( List<Action> actions )
	{
		for ( Action action : actions )
		{
			if ( action instanceof PerformSwapAction )
				return true;
		}
		return false;
	}

	private Action determineIfSwapOccurred(String sessionName, String sequenceName, ZOSHyperswapHandler hyperswapHandler, boolean lockheld, boolean setIsHWCG) {

		final String METHOD = "determineIfSwapOccurred";

		Log.info(this, METHOD, "Issuing a ping to HSIB to check on session status for session " + sessionName + " and sequence " + sequenceName);
		HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);

		if(res != null && res.getResults() != null) {
			// The configuration is gone when the packet reports not loaded or return code 8 with
			// reason code 0. Any other reply means the event is stale.
			if((res.getResults().getReturnCode() == 8 && res.getResults().getReasonCode() == 0) || isNotLoaded(res.getResults())) {
				// config was removed, so now we need to figure out if it was a swap or a reload?
				Log.info(this, METHOD, "event was correct...config did go away...continue to process it for session " + sessionName);

				boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
				boolean plxDirection = getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection);
				Log.info(this, METHOD, "No current config. Swap occurred = " + (dbDirection != plxDirection));
				// A direction in the packet that differs from the stored one means a swap
				// occurred. The same direction means a reload.
				if ( dbDirection != plxDirection )
				{
					// the direction changed, so a swap happened
					return new PerformSwapAction( sessionName, sequenceName, lockheld, setIsHWCG );
				}
				else 
				{
					Log.info( this, METHOD, "no config --- disabling HyperSwap" );
					return new PerformReloadAction( sessionName, sequenceName );
				}
			}
			else{
				Log.info(this, METHOD, "config found for session" + sessionName + " event must be an old event so ignore");
				return new NoAction( sessionName, sequenceName );
			}
		}
		else{
			// If the ping fails, no action is taken and the event is dropped.
			Log.error(this, METHOD, "failed to requery hyperswap info...going to ignore the event for now...customer may have to do a refesh states");
			return new NoAction( sessionName, sequenceName );
		}
	}

	/**
	 * An Action is a decision made now and carried out later by performAction.
	 */
	private abstract class Action {
		protected final String sessionName;
		protected final String sequenceName;

		private Action( String sessionName, String sequenceName ){
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		abstract void performAction();

	}

	private class NoAction extends Action {

		NoAction(String sessionName, String sequenceName)
		{
			super(sessionName, sequenceName);
		}

		@Override
		void performAction() {
			// do nothing
		}
	}

	private class PerformSwapAction extends Action {

		private final boolean lockheld;
		private final boolean setIsHWCG;

		PerformSwapAction( String sessionName, String sequenceName, boolean lockheld, boolean setIsHWCG  )
		{
			super(sessionName, sequenceName);
			this.lockheld = lockheld;
			this.setIsHWCG = setIsHWCG;
		}

		@Override
		void performAction() {
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			// With a hardware consistency group, the state change event is sent after the swap
			// event.
			processSwapEvent( sessionName, lockheld, sequenceName, false );

			// with a hardware consistency group, also send the HyperSwap state change event
			if( setIsHWCG ) {
				stateMgr.processEvent( getHyperSwapStateChangeEvent( stateMgr, sequenceName ) );
			}
		}
	}

	private class PerformReloadAction extends Action {

		PerformReloadAction( String sessionName, String sequenceName )
		{
			super(sessionName, sequenceName);
		}

		@Override
		void performAction() {
			SessionMgr sessionMgr = getSessionMgr();
			// New HyperSwap rules move the sequence to NOT_LOADED. Otherwise HyperSwap is disabled
			// for it.
			boolean isNewHSRules  = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
			if ( isNewHSRules )
			{
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent( "NOT_LOADED", sequenceName ));
			}
			else
			{
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent( "DISABLE_HYPERSWAP", sequenceName ));
			}
		}

	}

	/**
	 * Ping all the sessions.
	 */
	public void pingAllSessions() {

		pingAllSessions( false );
	}



    /**
     * Pings the hyperswap config of each sequence of every session not in the Defined state. When
     * the hardware has no config loaded, it resyncs server state. It persists
     * CompletedConfigNameMigration once every config update has succeeded.
     */
    public void pingAllSessions(boolean doNotAttemptReload) {
        final String METHOD = "pingAllSessions";
        Log.entry(this, METHOD, "doNotAttemptReload: " + doNotAttemptReload);
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, METHOD, "SessionMgr is null");
            return;
        }
        SessionList sessionList = sessionMgr.getSessionOverviews();
        if (sessionList.isEmpty()) {
            Log.trace(this, METHOD, "no sessions");
            return;
        }
        SessionOverview[] overviews = sessionList.getOverviews();
        boolean updatedAllConfigs = true;
        boolean updatedAtLeastOneConfig = false;
        for (int i = 0; i < overviews.length; i++) {
            // if in Defined state do not attempt to send anything.
            if (!overviews[i].getState().equals("Defined")) {
                String sessionName = overviews[i].getSessionName();
                StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
                // Processing for each enabled sequence
                for (String sequenceName : findHSSequences(sessionName)) {
                    // Sequences that only have hardened freeze set are not pinged; they get the
                    // loaded-config update alone.
                    if (isManageableByHyperswap(sessionName, sequenceName) ||
                        stateMgr.isZOSHardenedFreezeSet(sequenceName)) {
                        if (isManageableByHyperswap(sessionName, sequenceName)) {
                            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName,
                                                                                               sequenceName);

                            if (hyperswapHandler == null) {
                                Log.error(this, METHOD, "Hyperswap Handler is null");
                                continue;
                            }
                            Log.info(this, METHOD, "ping session " + overviews[i].getSessionName());
                            HSIBCommandResult res = hyperswapHandler.pingHSIB(overviews[i].getSessionName(),
                                                                                  hyperswapHandler.getDefaultTimeout(),
                                                                                  sequenceName);
                            // A missing ping result counts as a failed update, which keeps
                            // CompletedConfigNameMigration from being persisted. In the next test,
                            // the not-loaded check is (return code 8 with reason 0, or
                            // isNotLoaded) and not doNotAttemptReload. With doNotAttemptReload
                            // true, a not-loaded result falls to the enablement check in the last
                            // branch.
                            if (res == null || res.getResults() == null) {
                                Log.error(this, METHOD, "res or res.getResults is null");
                                updatedAllConfigs = false;
                                continue;
                            }
                            else if ((res.getResults().getReturnCode() == 8 &&
                                res.getResults().getReasonCode() == 0 ||
                                isNotLoaded(res.getResults())) && !doNotAttemptReload) {
                                // NOT_LOADED match up session state to what TPCR believe it should be in.
                                Log.info(this, METHOD, "no config found for session " + overviews[i].getSessionName());
                                // Cleared before getHyperswapDirection is called below, so the
                                // direction compared with the database is read after the cache
                                // reset.
                                clearCachedHSDirection(sessionName, sequenceName);
                                boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
                                boolean newDir = getHyperswapDirection(sessionName, sequenceName);
                                // The not-loaded path counts as an update but leaves
                                // updatedAllConfigs unchanged.
                                updatedAtLeastOneConfig = true;
                                // A swap is processed only if the server expected a config for
                                // this sequence and the direction now differs from the stored one.
                                // The HyperSwap state event is sent only for HWCG sequences.
                                if (anyOld(setIsHWCG, sessionName, sequenceName) &&
                                    newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
                                    processSwapEvent(sessionName, false, sequenceName, false);
                                    if (setIsHWCG) {
                                        stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
                                    }
                                    continue;
                                }
                                else {
                                    // Sessions under the new HyperSwap rules get NOT_LOADED,
                                    // others DISABLE_HYPERSWAP, before the reload decision.
                                    boolean isNewHSRules = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
                                    if (isNewHSRules) {
                                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("NOT_LOADED", sequenceName));
                                    }
                                    else {
                                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", sequenceName));
                                    }
                                    // Check to see if every pair in the sequence is prepared, if so reload config.
                                    boolean reload = false;
                                    // Reload only when every pair in the sequence is Prepared.
                                    // Otherwise the sequence gets MODE_ACTIVATED instead.
                                    if (Repository.pair.areAllPairsInSequenceInState(sessionName,
                                                                                     sequenceName,
                                                                                     "Prepared")) {
                                        Log.trace(this,
                                                  METHOD,
                                                  "all pairs in sequence " + sequenceName +
                                                      " are in a Prepared state but no config was found on the hw...will perform reload");
                                        reload = true;
                                    }
                                    if (reload) {
                                        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
                                        sendSessionConfigurationSync(overviews[i].getSessionName(),
                                                                     sequenceName,
                                                                     hyperswapHandler.getDefaultTimeout(),
                                                                     false,
                                                                     false,
                                                                     seqsToLoad);
                                        continue;
                                    }
                                    else {
                                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("MODE_ACTIVATED", sequenceName));
                                        continue;
                                    }
                                }
                            }
                            else {
                                // check the enablement status against the ping results.
                                determineHSIBEnablement(res.getResults(),
                                                        false,
                                                        sequenceName, 
                                                        hyperswapHandler);
                                boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(),
                                                                         sequenceName);
                                updatedAtLeastOneConfig |= updated;
                                updatedAllConfigs &= updated;
                            }
                        }
                        else {
                            boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(), sequenceName);
                            updatedAtLeastOneConfig |= updated;
                            updatedAllConfigs &= updated;
                        }
                    }
                }
            }
        }
        // Persisted only when at least one config was updated and none failed. An empty session
        // list returns earlier, so nothing is persisted then.
        if (updatedAtLeastOneConfig && updatedAllConfigs) {
            // Record that the config name migration has completed.
            try {
                // Any Throwable from persisting is logged and not rethrown, so the method still
                // exits normally.
                Log.debug(this, METHOD, "Touch the persist property : CompletedConfigNameMigration");
                CSMConfiguration.persist(UPDATED_Z_CONFIG, "true");
            }
            catch (Throwable t) {
                Log.error(this,
                          METHOD,
                          "Error persisting CompletedConfigNameMigration. " + t.getMessage());
            }
        }
        Log.info(this, METHOD, "Exit");
    }

    /**
     * Under multi-target rules, the five named sequences each get their own event. Any other name,
     * and every sequence without multi-target rules, gets "hyperswap event".
     */
    private StateChangeEvent getHyperSwapStateChangeEvent(StateMgr stateMgr, String sequenceName) {
        if (stateMgr.isMultiTargetMMRules()) {
            if (sequenceName.equals("H1-H2")) {
                return new StateChangeEvent("hyperswap h1h2 event", sequenceName);
            }
            else if (sequenceName.equals("H1-H3")) {
                return new StateChangeEvent("hyperswap h1h3 event", sequenceName);
            }
            else if (sequenceName.equals("H2-H3")) {
                return new StateChangeEvent("hyperswap h2h3 event", sequenceName);
            }
            else if (sequenceName.equals("H3-H4")) {
                return new StateChangeEvent("hyperswap h3h4 event", sequenceName);
            }
            else if (sequenceName.equals("H1-H4")) {
                return new StateChangeEvent("hyperswap h1h4 event", sequenceName);
            }
            else {
                return new StateChangeEvent("hyperswap event", sequenceName);
            }
        }
        else {
            return new StateChangeEvent("hyperswap event", sequenceName);
        }
    }

    /**
     * Checks whether the hardware is out of sync with the server for the driver's session and sequence.
     * @param driver a driver.
     * @param callerHasLock true if the caller already holds the lock.
     */
    public void runHSIBStateCheck(DriverLocal driver, boolean callerHasLock) {
        // A null driver is a no-op. PingFailedException is logged here and not passed on.
        if (driver == null) {
            return;
        }
        try {
            runHSIBStateCheck(driver.getSessionName(), callerHasLock, driver.getSequenceName());
        }
        catch (PingFailedException e) {
            Log.exception(this, "runHSIBStateCheck", e);
        }
    }

    /**
     * Checks whether the hardware is out of sync with the server, processes a swap if the
     * direction changed and otherwise runs the state checks of the sequence's drivers.
     * @param sessionName the session to check.
     * @param callerHasLock true if the caller already holds the lock.
     * @param sequenceName the sequence to check.
     * @throws PingFailedException if the ping fails.
     */
    public void runHSIBStateCheck(String sessionName, boolean callerHasLock, String sequenceName)
                    throws PingFailedException {
        Log.entry(this, "runHSIBStateCheck", "entry with sessionName = " + sessionName);
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, "runHSIBStateCheck", "SessionMgr is null");
            return;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        // Sessions in the Defined state are skipped entirely.
        if (stateMgr.getState().equals("Defined")) {
            Log.error(this, "runHSIBStateCheck", "state is defined");
            return;
        }
        // Stays true unless the ping finds a loaded config.
        boolean checkForSwap = true;
        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
        boolean tpcrExpectsConfig = anyOld(setIsHWCG, sessionName, sequenceName);
        // The hardware is pinged only when the server expects a config to be loaded.
        if (tpcrExpectsConfig) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

            if (hyperswapHandler == null) {
                Log.error(this, "runHSIBStateCheck", "Hyperswap Handler is null");
                return;
            }

            HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName,
                                                                  hyperswapHandler.getDefaultTimeout(),
                                                                  sequenceName);
            if (res == null || res.getResults() == null) {
                Log.error(this, "runHSIBStateCheck", "res or res.getResults is null");
                // A null ping result ends the check with PingFailedException. No swap, driver
                // check or reload runs.
                throw new PingFailedException();
            }
            else if (res.getResults().getReturnCode() == 8 &&
                res.getResults().getReasonCode() == 0 ||
                isNotLoaded(res.getResults())) {
                Log.info(this, "runHSIBStateCheck", "no config found for session" + sessionName);
                clearCachedHSDirection(sessionName, sequenceName);
            }
            else {
                Log.info(this, "runHSIBStateCheck", "config found for session" + sessionName);
                // A loaded config means no swap check. The drivers' state checks run instead.
                checkForSwap = false;
            }
        }
        boolean newDir = getHyperswapDirection(sessionName, sequenceName);
        // Swap processing needs all three: an expected config, none found on the hardware, and a
        // direction that differs from the database.
        if (checkForSwap && tpcrExpectsConfig &&
            newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, false);
            if (setIsHWCG) {
                stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
            }
        }
        else {
            // Proceed to other session processing if there was no swap event
            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
            // An exception from one driver is logged and the loop goes on to the next.
            // ESSHSIBDriver gets hyperswapStateCheck instead of stateCheck.
            for (DriverLocal driver : drivers) {
                try {
                    DriverControl dc = driver.getCgInfo();
                    if (dc instanceof ESSHSIBDriver) {
                        Log.info(this,
                                 "runHSIBStateCheck()",
                                 "About to run hyperswap state check.  direction = " + newDir);
                        ((ESSHSIBDriver) dc).hyperswapStateCheck();
                    }
                    else {
                        dc.stateCheck();
                    }
                }
                catch (Exception e) {
                    Log.exception(this, "runHSIBStateCheck()", e);
                }
            }
        }

        // reload the config when all role pairs are prepared and hyperswap options are set.
        boolean reloadDone = false;
        if (!tpcrExpectsConfig && // do not reload if TPCR thinks it should have a config in the hyperswap API
            stateMgr.isRolePairAllPrepared(sequenceName)) {
            // Null or unset options skip the load. reloadDone records only that asyncLoadOnStart
            // was called.
            HyperswapOptions opts = getHyperswapOptions(stateMgr, sequenceName);
            if (opts != null && opts.isSet()) {
                asyncLoadOnStart(sessionName, sequenceName);
                reloadDone = true;
            }
        }
        Log.exit(this, "runHSIBStateCheck", "Reload done " + reloadDone);
    }

    /**
     * Maps each swap array element of the response back to its server pair, by position, and
     * records a NED-not-found error or a success message as that pair's last result. direction and
     * reversed decide which side of the pair the element's source and target belong to.
     */
    private void setNEDNotFoundError(String sessionName,
                                     Map<SSIDPair, List<Pair>> ssids,
                                     List<Pair> pairs,
                                     ZOSHyperswapResponsePacket hsrp,
                                     boolean direction,
                                     boolean reversed) {
        final String METHOD = "setNEDNotFoundError";
        Log.entry(this, METHOD, "entry, sessionName = " + sessionName + ", reversed = " + reversed);
        if (hsrp == null) {
            Log.warning(this, METHOD, "exit - hsrp pairs is null");
            return;
        }
        else if (hsrp.getSsidPairs() == null) {
            Log.warning(this, METHOD, "exit - ssid pairs is null");
            return;
        }
        else if (hsrp.getHsraHeader() == null) {
            Log.warning(this, METHOD, "exit - swap array header is null");
            return;
        }
        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        // Both counts must match the response, or the method returns before any pair's last result
        // is changed. The ssids map is used only for this count.
        if (ssids.size() != hsrp.getSsidPairs().size()) {
            Log.warning(this,
                        METHOD,
                        "exit - # of ssid pairs is not the same: " + ssids.size() + ", " +
                            hsrp.getSsidPairs().size());
            return;
        }
        if (pairs.size() != hsrp.getHsraHeader().getArrayEntries()) {
            Log.warning(this,
                        METHOD,
                        "exit - # of pairs is not the same: " + pairs.size() + ", " +
                            hsrp.getHsraHeader().getSwapArraySize());
            return;
        }
        Iterator<Pair> pairsItr = pairs.iterator();
        for (HSRPGenericElement ssidElement : hsrp.getSsidPairs()) {
            if (ssidElement.getSwapArray() == null) {
                Log.trace(this, METHOD, "no swap array");
                continue;
            }
            Iterator<HSRAElement> swapItr = ssidElement.getSwapArray().iterator();
            // One pairs iterator is shared across all SSID elements, so pairs are consumed in
            // order. The order of the pairs list must match the order of the swap array entries in
            // the response. The loop stops at whichever runs out first.
            while (swapItr.hasNext() && pairsItr.hasNext()) {
                Pair pair = pairsItr.next();
                HSRAElement element = swapItr.next();
                HSIBCmdResult res = null;
                boolean srcError = (element.getFlags() & 0x4000) != 0;
                // Return codes are read from the NED bytes before the encoding check, so they are
                // still set when isNedFound throws.
                int sourceReturnCode = getIntegerFromPortionOfByteArray(element.getFromNED(), 16);
                boolean tgtError = (element.getFlags() & 0x2000) != 0;
                int targetReturnCode = getIntegerFromPortionOfByteArray(element.getToNED(), 16);
                String srcId = pair.getSourceID();
                String tgtId = pair.getTargetID();
                try {
                    // A NED that is not found marks that side in error as well as the flag bit
                    // does. If isNedFound throws, the flag bits alone decide. If only the second
                    // call throws, the source side has already been combined.
                    srcError |= !isNedFound(element.getFromNED());
                    tgtError |= !isNedFound(element.getToNED());
                }
                catch (UnsupportedEncodingException uee) {
                    Log.exception(this, METHOD, uee);
                }
                // Source and target IDs are swapped when reversed equals direction, while the
                // error flags and return codes below are swapped only when reversed is true. For
                // example, reversed=true with direction=false swaps the flags and codes but keeps
                // the IDs, and reversed=false with direction=false swaps only the IDs.
                if (reversed && direction || !reversed && !direction) {
                    String temp = srcId;
                    srcId = tgtId;
                    tgtId = temp;
                }
                if (reversed) {
                    boolean temp = srcError;
                    srcError = tgtError;
                    tgtError = temp;
                    int temprc = sourceReturnCode;
                    sourceReturnCode = targetReturnCode;
                    targetReturnCode = temprc;
                }
                if (!srcError && !tgtError) {
                    // The lookup uses the pair's own source and target, not the possibly swapped
                    // srcId and tgtId, which only feed the message inserts.
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(),
                                                                   pair.getTargetID(),
                                                                   sessionName);
                    // A clean pair replaces the last result only when that result was successful
                    // or an HS/HF message, so other errors recorded on the pair are kept.
                    if (pairLocal != null &&
                        (pairLocal.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult().getMsgKey()))) {
                        pairLocal.setLastResult(new CmdResult("IWNH1000I", new String[0]));
                        pairsToSetLastResults.add(pairLocal);
                    }
                    // Pairs with no error on either side never reach the error messages below.
                    continue;
                }
                try {
                    if (srcError && tgtError) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "Source AND Target NED NOT found for pair with source " +
                                               pair.getSourceID() + " and target " + pair.getTargetID(),
                                           sessionName);
                        res = new HSIBCmdResult("IWNR5402E",
                                                new String[] {srcId, tgtId,
                                                              Integer.toString(sourceReturnCode),
                                                              Integer.toString(targetReturnCode)});
                    }
                    else if (srcError) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "Source NED NOT found for pair with source " +
                                               pair.getSourceID() + " and target " + pair.getTargetID(),
                                           sessionName);
                        res = new HSIBCmdResult("IWNR5400E",
                                                new String[] {srcId,
                                                              Integer.toString(sourceReturnCode)});
                    }
                    else if (tgtError) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "Target NED NOT found for pair with source " +
                                               pair.getSourceID() + " and target " + pair.getTargetID(),
                                           sessionName);

                        res = new HSIBCmdResult("IWNR5401E",
                                                new String[] {tgtId,
                                                              Integer.toString(targetReturnCode)});
                    }
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(),
                                                                   pair.getTargetID(),
                                                                   sessionName);
                    if (pairLocal == null) {
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(pair.getSourceID());
                        message.append(" and target ").append(pair.getTargetID()).append(" was not found.");
                        Log.error(this, "setNEDNotFoundError()", message.toString());
                    }
                    else {
                        pairLocal.setLastResult(res);
                        pairsToSetLastResults.add(pairLocal);
                    }

                }
                catch (IllegalArgumentException e) {
                    Log.exception(this, METHOD, e);
                }
            }
        }
        // push the errors out
        if (!pairsToSetLastResults.isEmpty()) {
            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);
            }
        }
        Log.exit(this, METHOD, "exit");
    }

    /**
     * Records, as the last result of the matching pair, whether the load test found that swap
     * array element's target online.
     */
    private void setTgtOnlineError(String sessionName,
                                   ZOSHyperswapResponsePacket hsrp,
                                   boolean direction) {
        final String METHOD = "setTgtOnlineError";
        Log.entry(this, METHOD, "entry, sessionName = " + sessionName);
        Log.zOSDetailTrace(this,
                           METHOD,
                           "load test determined that the targets are online",
                           sessionName);
        if (hsrp == null) {
            Log.warning(this, METHOD, "exit - hsrp pairs is null");
            return;
        }
        else if (hsrp.getSsidPairs() == null) {
            Log.warning(this, METHOD, "exit - ssid pairs is null");
            return;
        }
        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        Iterator<HSRPGenericElement> itr = hsrp.getSsidPairs().iterator();
        while (itr.hasNext()) {
            // Every entry must be an HSRPSSIDElement. Any other type throws ClassCastException,
            // which is not caught in this method.
            HSRPSSIDElement ssidElement = (HSRPSSIDElement) itr.next();
            if (ssidElement.getSwapArray() == null) {
                Log.trace(this, METHOD, "no swap array");
                continue;
            }
            for (HSRAElement element : ssidElement.getSwapArray()) {
                // Exceptions are caught per element, so a NED that cannot be parsed skips only
                // that element.
                try {
                    ESSVolumeIdentification source = parseNED(element.getFromNED());
                    ESSVolumeIdentification target = parseNED(element.getToNED());
                    // When direction is false, the element's from and to NEDs are swapped so the
                    // lookup below uses the server's source and target.
                    if (!direction) {
                        ESSVolumeIdentification temp = source;
                        source = target;
                        target = temp;
                    }
                    boolean tgtOnline = false;
                    CmdResult res;

                    if ((element.getFlags() & 0x40000) != 0) {
                        tgtOnline = true;
                        // 262144 is 0x40000, the same value as the flag mask tested above, so the
                        // message carries "40000".
                        res = new HSIBCmdResult("IWNR5423E",
                                                new String[] {Integer.toHexString(262144),
                                                              source.getElementID(),
                                                              target.getElementID()});
                    }
                    else {
                        res = new CmdResult("IWNH1000I", new String[0]);
                    }

                    PairLocal pairLocal = Repository.pair.findPair(source.getElementID(),
                                                                   target.getElementID(),
                                                                   sessionName);
                    if (pairLocal == null) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "pair with source " + source.getElementID() +
                                               " and target " + target.getElementID() +
                                               " has an online target but pair was not found on the server",
                                           sessionName);
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(source.getElementID());
                        message.append(" and target ").append(target.getElementID()).append(" was not found.");
                        Log.error(this, "setTgtOnlineError()", message.toString());
                    }
                    else {
                        if (tgtOnline) {
                            Log.zOSDetailTrace(this,
                                               METHOD,
                                               "pair with source " + pairLocal.getSourceID() +
                                                   " and target " + pairLocal.getTargetID() +
                                                   " has an online target",
                                               sessionName);
                        }
                        // An error result is always recorded. A success replaces only a last
                        // result that was successful or an HS/HF message.
                        if (res.isError() ||
                            pairLocal.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult().getMsgKey())) {
                            pairLocal.setLastResult(res);
                            pairsToSetLastResults.add(pairLocal);
                        }
                    }

                }
                catch (IllegalArgumentException e) {
                    Log.exception(this, METHOD, e);
                }
                catch (UnsupportedEncodingException e) {
                    Log.exception(this, METHOD, e);
                }
            }
        }
        // push the errors out
        if (!pairsToSetLastResults.isEmpty()) {
            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);
            }
        }
        Log.exit(this, METHOD, "exit");
    }

    /**
     * Tells you if the provided overview is managed by the hyperswap infrastructure.
     * @param overview the overview of the session
     * @param sequenceName the sequence to check
     * @return true if the hyperswap infrastructure understands the config.
     */
    public boolean isManageableByHyperswap(SessionOverview overview, String sequenceName) {
        // A null overview is never manageable.
        if (overview == null) {
            return false;
        }
        return isManageableByHyperswap(overview.getSessionName(), sequenceName);
    }


    /**
     * Is the copy rules assigned to manageable within Basic Hyperswap
     *
     * @param sessionName
     * @param sequenceName
     * @return 
     */
    public boolean isManageableByHyperswap(String sessionName, String sequenceName) {
        final String METHOD = "isManageableByHyperswap";
        boolean result = false;
        SessionMgr sessionMgr = getSessionMgr();
        // A session with no StateMgr or no copy rules is not manageable.
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        if (stateMgr != null) {
            CopyRules rules = stateMgr.getCopyRules();
            if (rules != null) {
                //M-M Hyperswap Copy rules type
                if (rules instanceof MMHyperswapRules) {
                    // M-M HyperSwap rules are always manageable. Other rules also need set
                    // HyperSwap options for the sequence.
                    result = true;
                } else {
                    //Otherwise manageable only when hyperswap options are set
                    HyperswapOptions option = getHyperswapOptions(stateMgr, sequenceName);
                    if (option != null && option.isSet()) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
    
    
    /**
     * A specialized version of isManageableByHyperswap testing for HW configs (or datacopy)
     * 
     * @param sessionName
     * @param sequenceName
     * @return true if the sequence for this session is a sequence for hyperwap configgroups 
     */
    private boolean setIsHWCG(String sessionName, String sequenceName) {
		boolean setIsHWCG = false;
		
		SessionMgr sessionMgr = getSessionMgr();	
		StateMgr sessionStateMgr = sessionMgr.getSessionStateMgr(sessionName);
		
		Options option = getHyperswapOptions(sessionStateMgr, sequenceName);
		ZOSHardenedFreezeOption hardenedFreezeOptions = getHardenedFreezeOptions(sessionStateMgr, sequenceName);
        // True when either option object exists, whether or not it is set. This is looser than
        // isManageableByHyperswap.
        if(option != null || hardenedFreezeOptions != null){
			setIsHWCG = true;
        }
        
    	return setIsHWCG; 
    }
    
    
    /**
     * Send FICON channel path query sync command to IOS
     *
     * @param essVolIDs Volume ids to get ISL stats
     * @param zosid 
     * @return 
     */
    public int sendFiconChannelPathQuerySync(final String[] essVolIDs, final ZOSID zosid) {
        final String METHOD_NAME = "sendFiconChannelPathQuerySync";
        Log.entry(this, METHOD_NAME, "num volids " + essVolIDs.length);
        int result = 0;

        ZOSHyperswapHandler hyperswapHandler;
        synchronized (hyperswapHandlers) {
            // A null or unknown zosid leads to a new handler, stored under the handler's own
            // ZOSID.
            if (null != zosid && hyperswapHandlers.containsKey(zosid)) {
                hyperswapHandler = hyperswapHandlers.get(zosid);
            } else {
                hyperswapHandler = createZOSHyperswapHandler(zosid);                
                hyperswapHandlers.putIfAbsent(hyperswapHandler.getZOSID(), hyperswapHandler);  
            }
        }
        if (hyperswapHandler == null) {
            Log.error(this, METHOD_NAME, "HyperswapHandler is null");
            return 100;
        }

        try {
            HSIBCommandResult commandResult = hyperswapHandler.sendFiconChannelPathQuerySync(essVolIDs, getTimeout(hyperswapHandler));
            result = commandResult.getReturnCode();
            // -10 is logged as a timeout and then falls through to the exit log.
            if (result == -10) {
                Log.error(this, METHOD_NAME, "FICON status query has timed out.");
            }
            // Only codes 0 and 925 pass the results to link change processing, and they return
            // without the exit log.
            if (result == 0 || result == 925) {
                processLinkChangedEvent(commandResult.getResults());
                return result;
            }
		} catch (Throwable t) {
			Log.exception(this, METHOD_NAME, t);
            // Any Throwable becomes -101, also without the exit log.
            result = -101;
            return result;
        }

        Log.exit(this, METHOD_NAME, "Exit with code: " + result);
        return result;
    }

    /**
     * get the timeout value 
     *
     * @param hyperswapHandler can find the config timeout here
     * @return timeout value
     */
    public long getTimeout(ZOSHyperswapHandler hyperswapHandler) {
        // 90000 is used only when no handler is given. Otherwise the handler's default applies.
        long timeout = 90000L;

        if (null != hyperswapHandler) {
            timeout = hyperswapHandler.getDefaultTimeout();
        }
        return timeout;
    }
    
    /**
     * Issue a Loadtable request via the ZOS Hyperswap Handler for a particular
     * ZOS Context.
     *
     * @param sessionName Session to load.
     * @param timeout Maximum time to wait for the load to complete.
     * @param preparedOnly Soft Load
     * @param callerHasLock whether the caller already holds the session lock
     * @param seqsToLoad all sequences in the shared CG 
     * @return the return code from the CSS on the Load
     */
    private int sendSessionConfigurationSync(String sessionName, String sequenceName,
            long timeout, boolean preparedOnly, final boolean callerHasLock, final ArrayList<SequenceInfo> seqsToLoad) {
        final String METHOD_NAME = "sendSessionConfigurationSync";
        Log.entry(this, METHOD_NAME, "entry");
        StateMgr stateMgr;
        boolean anotherThreadDoingLoad = false;
        
        // With more than one sequence to load, use the first user defined CG name found.
        String userDefinedCGName = sessionName; // as a default, but overwrite it if there's more than one sequence to load
        // With one sequence the session name serves as the CG name. With more, the first non-null
        // user-defined CG name wins. For example, names (null, "CG1", "CG2") give "CG1". If every
        // name is null, the result is null and the duplicate check below never matches.
        if (seqsToLoad.size() > 1) {
            for (SequenceInfo seq : seqsToLoad) {
                userDefinedCGName = seq.getUserDefinedCGName();
                if (userDefinedCGName != null) {
                    break;
                }
            }
        }
        
        // The flag and name are read here outside the loadLock monitor, so this only catches a
        // load of the same CG that is already in progress. A load of a different CG is not
        // skipped; it waits at the synchronized block below.
        if ( this.loadLock.get() && userDefinedCGName != null && userDefinedCGName.equals(this.configNameBeingLoaded)) {
            Log.warning(this, METHOD_NAME, "another thread is already loading the same shared cg");
            anotherThreadDoingLoad = true;
        }

        /*
         * Skip the load if this thread already holds the load lock or another
         * thread is already loading the same CG.
         */
        if (!Thread.holdsLock(this.loadLock) && !anotherThreadDoingLoad) {
        	// The session lock is taken before the loadLock monitor. A thread blocked at the
        	// monitor therefore keeps its session locked while it waits.
        	stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
            // If caller already has the lock we don't want to grab it again.
            if (!callerHasLock) {
            	stateMgr.getSessionLock().lockSession();
            }
            // This monitor runs only one load at a time across all CGs. Thread.holdsLock above is
            // true only for a thread already inside this block, which makes a nested load return 0
            // instead of loading again.
            synchronized(this.loadLock) {
                this.loadLock.set(true);
                // Cleared back to "" on every exit from this block, so later loads of the same CG
                // are not skipped.
                this.configNameBeingLoaded = userDefinedCGName;
                logAttemptingLoadMessage(sessionName, getHardenedFreezeOption(sessionName, sequenceName));
                Log.trace(this, METHOD_NAME, "entered sync block and loading config for: " + userDefinedCGName);
                ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
                ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
                if (hyperswapHandler == null) {
                    Log.trace(this, METHOD_NAME, "HyperswapHandler is null");
                    // Release what was taken for this load
                    if (!callerHasLock) {
                        stateMgr.getSessionLock().unlockSession();
                    }
                    // The early return bypasses the finally below, so the flag, name and session
                    // lock are released here by hand.
                    this.configNameBeingLoaded = "";
                    this.loadLock.set(false);
                    return 100;
                }
                try {
                    context.setHasLockDuringLoad(callerHasLock);
                    SequenceInfo.IOSLoadState state;
                    // A hardened freeze option of 1 marks the sequences as HF loads. Any other
                    // value marks them as HS loads.
                    if (getHardenedFreezeOption(sessionName, sequenceName) == 1) {
                    	state = SequenceInfo.IOSLoadState.HF_Load_Issued;
                    } else {
                    	state = SequenceInfo.IOSLoadState.HS_Load_Issued;
                    }
                    // Defaults to false when the setting is absent, which skips the parallel
                    // sequence check.
                    boolean reloadOtherHSSequence = CSMConfiguration.get(ENABLE_OTHER_HS_SEQ_RELOAD_PROP, false);
                    /*
                     *  Only for multi-target rules and when reloading other HS sequences is configured
                     */
                    if (stateMgr.isMultiTargetMMRules() && reloadOtherHSSequence) {
                		
                		// This runs before any IOS state is changed. If it throws, the catch
                		// returns -100 and no sequence state is touched.
                		handleParallelSequence(stateMgr, sessionName, sequenceName);
                		
                	}
                    
                	// set the IOS state of every sequence to be loaded to load issued
            		for (SequenceInfo seq : seqsToLoad) {
            			// Sequences whose session has no StateMgr are skipped without error.
            			StateMgr sm = StateMgr.getStateMgr(seq.getSessionName());
            			if (sm != null) {
            				sm.setIOSStateForSequence(seq.getSequenceName(), state);
            			}
            		}
            		// Every sequence is marked as load issued before the load is sent. Only the
            		// named session and sequence are passed to the handler.
            		removeLoadFailedStatusMessageFromAllSessions(seqsToLoad);  
            		
                    HSIBCommandResult commandResult = hyperswapHandler.sendSessionConfigurationSync(sessionName, timeout, preparedOnly, true, false, sequenceName);
                    
                    // A return code of -10 is treated as a timeout. Pairs of every driver in the
                    // sequence get IWNR5441E with reason 0, and the completion message below is
                    // still logged.
                    if (commandResult.getReturnCode() == -10) {
                        //Load timed out so set status to error
                        CmdResult result = new CmdResult();
                        String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
                        result.setMsgKey("IWNR5441E");
                        result.setInserts(new String[] {sessionName, loadType, Integer.toString(commandResult.getReturnCode()),
                            Integer.toString(0)});
                        
                        /* update the last results of the pairs of every driver of the sequence in this session */
                        Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
                        for (DriverLocal driver : drivers) {
                        	Repository.pair.updatePairLastResultsByDriver(driver.getDriverName(), sessionName,
                        			result, sequenceName);
                        }
                    }
                    
                    logLoadCompleteMessage(sessionName, sequenceName, getHardenedFreezeOption(sessionName, sequenceName),
                    		commandResult, hyperswapHandler);
                    // Only a failed HF load is reset, to HF_Not_Loaded, and only for this
                    // sequence. A failed HS load keeps HS_Load_Issued here.
                    if (!commandResult.isSuccessfulLoad() && state == SequenceInfo.IOSLoadState.HF_Load_Issued) {
                    	state = SequenceInfo.IOSLoadState.HF_Not_Loaded;
                        stateMgr.setIOSStateForSequence(sequenceName, state);
                    }
                    Log.exit(this, METHOD_NAME, "load completed");
                    // The finally block runs before this value reaches the caller, so the lock
                    // flag and session lock are always released first.
                    return commandResult.getReturnCode();
                } catch (Throwable t) {
                    Log.exception(this, METHOD_NAME, t);
                    // Any Throwable, including the IllegalStateException from
                    // handleParallelSequence, becomes -100.
                    return -100;
                } finally {
                    // If caller already has the lock, don't want to unlock it.
                    if (!callerHasLock) {
                        context.setHasLockDuringLoad(false);
                        // Only a session lock taken at the top of this method is released. The
                        // caller keeps ownership of its own lock.
                        stateMgr.getSessionLock().unlockSession();
                    }
                    this.configNameBeingLoaded = "";
                    this.loadLock.set(false);
                }
                
            }
        } else {
            Log.info(this, METHOD_NAME, "Load attemped by a thread already in process of doing a load.  Not going to do a second load");
        }
        
        // Callers receive 0 both for a skipped load and for a load that succeeded with 0.
        return 0; //load skipped
    }
    
    /**
     * Purge the parallel sequence if only part of its pairs are in the consistency group
     * @param stateMgr
     * @param sessionName
     * @param sequenceName
     */
    private void handleParallelSequence(StateMgr stateMgr, String sessionName, String sequenceName) {
    	
    	final String METHOD = "handleParallelSequence";
    	
		String parallelSequence = stateMgr.getParallelSequence(sequenceName);
		
		// A parallel sequence that is off or not loaded is left alone.
		if (!stateMgr.isIOSStateOffOrNotLoaded(parallelSequence)) {
			
			Collection<PairLocal> inCGPairs = Repository.pair.findPairsBySequenceByInCG(sessionName, parallelSequence, true);
			
			int numInCG = inCGPairs.size();
			
			Collection<PairLocal> totalPairs = Repository.pair.findPairsBySequence(parallelSequence, sessionName);
			
			int total = totalPairs.size();
			
			// Example: with 10 pairs in total, 10 in the CG needs nothing, 6 in the CG triggers a
			// purge, and 11 throws.
			if (numInCG == total) {
				
				Log.info(this, METHOD, "Parallel sequence does not need purging - " + parallelSequence);
				
			} else if (numInCG < total) {
				
				Log.info(this, METHOD, "Going to purge parallel sequence " + parallelSequence);
				
				sendPurgeConfiguration(sessionName, parallelSequence);

			} else if (numInCG > total) {
				Log.error(this, METHOD, "Parallel sequence " + parallelSequence + " has too many pairs loaded!");
				throw new IllegalStateException(parallelSequence + " has more pairs in CG than possible.");
			}
		}
	}

	private String getLoadType(int loadTypeInt) {
        String loadType;
        
        // Only 1 maps to "Metro Mirror". Every other value, 0 included, maps to "z/OS HyperSwap".
        if (loadTypeInt == 1) {
            loadType = "Metro Mirror";
        } else {
            loadType = "z/OS HyperSwap";
        }
		return loadType;
	}

	private void logAttemptingLoadMessage(String sessionName, byte loadTypeInt) {
        String loadType = getLoadType(loadTypeInt);
        CmdResult res = new CmdResult("IWNR5439I", new String[] {sessionName, loadType});
        Log.message(this, "logAttemptingLoadMessage", res); 
    }
    
    public void logLoadCompleteMessage(String sessionName, String sequenceName,
    		byte loadTypeInt, HSIBCommandResult result, ZOSHyperswapHandler hyperswapHandler) {
        String loadType = getLoadType(loadTypeInt);
        CmdResult res = new CmdResult();
        ZOSHyperswapResponsePacket hsrp = result.getResults();

        if (result.isSuccessfulLoad()) {
            res = new CmdResult("IWNR5440I", new String[] {sessionName, loadType});
        } else {
            String returnCode = result.getIOSOrSDMReturnCodeStr();
            // Shown in hex, e.g. reason 26 appears as "1a". Without a response packet it stays
            // "0".
            String reasonCode = Integer.toHexString(0);
            
            if (hsrp != null) {
                reasonCode = Integer.toHexString(hsrp.getReasonCode());
            }
            res = new CmdResult("IWNR5441E", new String[] {sessionName, loadType, returnCode, reasonCode});
        }

        // Pair results and state are updated only for loads of type 1: a failure goes to
        // processIOSLoadResult, a success refreshes the pair results and StateMgr. Other load
        // types are only logged.
        if (loadTypeInt == 1) {
        	if (!result.isSuccessfulLoad()) {
                processIOSLoadResult(hsrp, sessionName, sequenceName, hyperswapHandler);
            } else {
        		Repository.pair.updatePairLastResults(sessionName, sequenceName, res);
                getSessionMgr().getSessionStateMgr(sessionName).updateStateMgrInformation(false, true);
        	}
        }

        Log.message(this, "logLoadCompleteMessage", res); 
    }
    
    /**
     * Get the buffer for issuing a IOS suspend
     *
     * @param sessionName Session to suspend
     * @param policy policy bits
     * @param sequenceName 
     * @return the suspend buffer
     */
    public byte[] getSuspendHyperswapBuffer(String sessionName, byte policy, String sequenceName) {
        // Find out how many ssids we need
        Map<SSIDPair, List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);

        List<Pair> pairs = getPairs(ssids);

        // The header alone fills the fixed 92-byte buffer, so arrayOffset ends at 92. The asserts
        // only run when assertions are enabled.
        final int totalSize = SSID_ARRAY_HEADER_SIZE;
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;

        try {
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, SUSPEND_HS_FUNCTION_CODE, policy, loadStruct.length, sequenceName, false);
            assert ssidArrayHeader.length == SSID_ARRAY_HEADER_SIZE;
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            assert arrayOffset == loadStruct.length;
            return loadStruct;
        } catch (UnsupportedEncodingException e) {
            Log.exception(this, "getSuspendHyperswapBuffer", e);
            // On an encoding failure the caller receives null rather than a buffer.
            return null;
        }
    }

    /**
     * Call for an IOSSuspend
     *
     * @param sessionName Session we are suspending
     * @param callerHasLock owns the lock for this session
     * @param sequenceName 
     * @return 
     */
    public CmdResult callIOSSuspend(String sessionName, boolean callerHasLock, Date cmdDate, String sequenceName) {
        final String METHOD = "callIOSSuspend";
        Log.entry(this, METHOD, "*****HYPERSWAP***** suspend " + sessionName + "|" + sequenceName);
        // If the direction lookup fails, the default of true is used.
        boolean direction = true;
        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, METHOD, cdbe);
        }
        
        byte[] suspendBuffer = getSuspendHyperswapBuffer(sessionName, getPolicyBits(sessionName, sequenceName), sequenceName);
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
        if (hyperswapHandler == null) {
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
            return new CmdResult("IWNR5425E", new String[] {sessionName, Integer.toString(100), "0"});
        }
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
        if (!monitor.isConnected()) {
            Log.error(this, METHOD, "Monitor is not connected");
            Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
            return new CmdResult("IWNH1512E", new String[]{"IOS suspend"});
        }
        
        // All loaded sequences that are suspended together with this one
        ArrayList<SequenceInfo> seqsToSus = findAllLoadedSequences(sessionName, sequenceName);
        
        // Records only the locks taken in this method, so the finally releases exactly those and
        // never the caller's session lock.
        ArrayList<String> lockedSessions = new ArrayList<String>();
        try {
            //First we get all the locks for the sequences to be suspended (other than the 
            //one the caller has locked), before any of the sequences is updated.
            for (SequenceInfo seqToLock : seqsToSus) {
                // All other sessions are locked in list order before the suspend is sent, so no
                // sequence is updated while its session is unlocked.
                if (!sessionName.equals(seqToLock.getSessionName())) {
                    //we already have our own lock
                    Log.trace(this, METHOD, "Obtaining lock");
                    getSessionMgr().getSessionStateMgr(seqToLock.getSessionName()).getSessionLock().lockSession();
                    lockedSessions.add(seqToLock.getSessionName());
                }
            }
            
            HSIBCommandResult res;
            Log.info(this, METHOD, "Issue suspend to IOS");
            res = hyperswapHandler.suspendHS(suspendBuffer, callerHasLock);
            
            // Success needs both the outer return code and the packet's return code to be 0. A 0
            // with no packet falls to the last branch and is reported with -10.
            if (res.getReturnCode() == 0 && res.getResults() != null && res.getResults().getReturnCode() == 0) {
                Log.info(this, METHOD, "IOSSuspend Command was successful...update pairs to suspended");
                //update the pairs of every sequence with result code & set status to suspended
                for (SequenceInfo seq : seqsToSus) {
                    // The try is per sequence, so a failure in one sequence does not stop updates
                    // of the others.
                    try {
                        //a failure on one sequence does not stop the updates of the others
                    	Log.info(this, METHOD, "set pairs in seq " + seq.getSequenceName() + " to suspended");
                        Collection<String> drivers = Repository.driver.findDriverNamesBySequence(seq.getSequenceName(), seq.getSessionName());
                        Iterator<String> itr = drivers.iterator();
                        while (itr.hasNext()) {
                            String driverName = itr.next();
                            Repository.pair.updateAllPairStatesInCG(seq.getSessionName(), driverName, true, "Suspended",
                                    "IWNR2027I", new String[] {}, cmdDate, seq.getSequenceName(), false, direction, true, false);
                        }
                        Log.info(this, METHOD, "set ios state to not loaded");
                        // IOS state is set to not loaded before the DISABLE_HYPERSWAP event is
                        // processed.
                        StateMgr.getStateMgr(seq.getSessionName()).setIOSStateToNotLoaded(seq.getSequenceName());
                        StateMgr.getStateMgr(seq.getSessionName()).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName()));
                    } catch (Exception e) {
                        Log.exception(this, METHOD, e);
                    }
                }
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " completed");
                return new CmdResult("IWNR2027I", new String[] {});
            } else if (res.getReturnCode() != 0) {
                Log.warning(this, METHOD, "IOS suspend command failed with SDM rc = " + Integer.toString(res.getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
                return buildHSIBCmdFailedResult(sessionName, res);
            } else if (res.getResults() != null) {
                Log.warning(this, METHOD, "IOS suspend command failed with IOS rc = 0x" + Integer.toHexString(res.getResults().getReturnCode()));
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
                return buildHSIBCmdFailedResult(sessionName, res);
            } else {
                Log.error(this, METHOD, "Return code 0 but no HSRP");
                Log.exit(this, METHOD, "*****HYPERSWAP***** suspend for session " + sessionName + " failed");
                return new CmdResult("IWNR5425E", new String[] {sessionName, Integer.toString(-10), "0"});
            }
        }
        finally {
            if (!lockedSessions.isEmpty()) {
                for (String lockedSess : lockedSessions) {
                    getSessionMgr().getSessionStateMgr(lockedSess).getSessionLock().unlockSession();
                }
            }
        }
    }

    /**
     * Did we receive a IOS_Suspend event?
     *
     * @param sessionName
     * @param hsrp
     * @param sequenceName 
     */
    public void processSuspendEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
        final String METHOD = "processSuspendEvent";
        // hsrp is dereferenced here, so a null packet fails at once.
        Log.entry(this, METHOD, "IOSSuspend Event occurred for session: " + sessionName + " request token: " + hsrp.getRequestToken());
        String driverName;
        boolean direction = true;
        
        try {
            direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
        } catch (CSMDBException cdbe) {
            Log.exception(this, METHOD, cdbe);
        }
    	
        // One timestamp is shared by all pairs updated for this event.
        Date cmdDate = new Date();

        try {
            //updating the result code & status to suspended for the pairs of the sequence.
            Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
            Iterator<String> itr = drivers.iterator();
            while (itr.hasNext()) {
                driverName = itr.next();
                Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended",
                        "IWNR2027I", new String[] {}, cmdDate, sequenceName, false, direction, true, false);
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        SessionMgr sessionMgr = getSessionMgr();
        // The pair states are already written when this check runs. A null manager skips only the
        // IOS state change and the event.
        if (sessionMgr == null) {
            Log.error(this, METHOD, "Session Mgr is null");
            return;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        stateMgr.setIOSStateToNotLoaded(sequenceName);
        stateMgr.processEvent(new StateChangeEvent("UNEXPECTED Suspend", sequenceName));
        Log.exit(this, METHOD);
    }

    /**
     * Generic events are ignored.
     * 
     * @see com.ibm.ess.api.client.hyperswap.IZOSEventManager#processGenericEvent(ZOSHyperswapResponsePacket)
     */
    public void processGenericEvent(ZOSHyperswapResponsePacket hsrp){
    }
	
	/**
	 * Return the sequences associated with the Hyperswap session
	 * 
	 * @param sessionName
	 * @return
	 */
	public static List<String> findHSSequences(String sessionName) {
		// An empty list is returned when there is no session manager.
		List<String> sequences = new ArrayList<String>(0);
		
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		
		if (sessionMgr != null) {
		
			StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
			
			sequences = findHSSequences(stateMgr);
			
		} else {
			// A new instance serves only as the log source, since this method is static.
			Log.error(new ZOSHyperswapManager(), "findHSSequences", "SessionMgr was null for " + sessionName);
		}
		
		return sequences;
	}


  /**
   * A null stateMgr gives an empty list.
   */
  public static List<String> findHSSequences(StateMgr stateMgr) {
    List<String> sequences = new ArrayList<String>();
    if (stateMgr != null) {
      CopyRules cr = stateMgr.getCopyRules();
      // MM hyperswap and MGM rules always yield the single sequence H1-H2, with no participation
      // check. Other rules list only sequences that are both hyperswapable and participating.
      if ((Object) cr instanceof MMHyperswapRules || (Object) cr instanceof MGMRules) {
        sequences.add("H1-H2");
      } else {
        for (String key : cr.getSequences().keySet()) {
          Sequence seq = cr.getSequence(key);
          if (seq.isHyperswapable() && stateMgr.isSequenceParticipating(seq.getName()))
            sequences.add(seq.getName());
        } 
      } 
    } 
    return sequences;
  }
  
  /**
   * Counts sessions not in the Defined state that use MM hyperswap rules or have at least one set
   * HyperswapOptions. The session named sessionToIgnore is left out. A null sessionToIgnore
   * excludes none, and a missing SessionMgr gives 0.
   */
  public static int countRunningHSSessions(String sessionToIgnore) {
    int count = 0;
    SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    if (sessionMgr != null) {
      CurrentSessionInfo[] allSessions = sessionMgr.getBaseInfoForAllSessions();
      sessions: for (CurrentSessionInfo overview : allSessions) {
        if (!overview.getState().equals("Defined")) {
          CopyRules rules = overview.getCopyRules();
          if ((Object) rules instanceof MMHyperswapRules) {
            if (sessionToIgnore == null || !sessionToIgnore.equals(overview.getSessionName()))
              count++; 
          } else {
            Collection<Options> optionsCollection = rules.getOptions().values();
            for (Options options : optionsCollection) {
              if (options instanceof HyperswapOptions) {
                HyperswapOptions hsOptions = (HyperswapOptions)options;
                if (hsOptions.isSet() && (sessionToIgnore == null || 
                  !sessionToIgnore.equals(overview.getSessionName()))) {
                  count++;
                  // Jump to the next session so that a session with several set HyperswapOptions
                  // is counted once.
                  continue sessions;
                } 
              } 
            } 
          } 
        } 
      } 
    } else {
      Log.warning("ZOSHyperSwapManager", "countRunningHSSessions", "SessionMgr is null");
    } 
    return count;
  }
  
  public void iosReconnect(ZOSID zosid) {
    // The work is queued on the CSMSEC scheduler, so the caller returns before any session is
    // updated.
    SchedulerService.getScheduler("CSMSEC").schedule(new IOSReconnect(zosid));
  }
  
  private class IOSReconnect implements Work {
    private final ZOSID zosid;
    
    public IOSReconnect(ZOSID zosid) {
      this.zosid = zosid;
    }
    
    public void work() {
      final String METHOD = "iosReconnect";
      Log.entry(this, "iosReconnect", "ZOS ID " + this.zosid);
      // Only the active HA server reacts. A standby returns without changes.
      if (!CSM.getHaManager().isActive()) {
        Log.info(this, "iosReconnect", "Not an active server");
        return;
      } 
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      if (sessionMgr == null) {
        Log.warning(this, "iosReconnect", "sessionMgr is null");
        return;
      } 
      SessionList allSessions = sessionMgr.getSessionOverviews();
      // A result type other than 0, or no sessions at all, stops the whole pass.
      if (allSessions.getResultType() != CmdResult.INFO || allSessions.isEmpty()) {
        Log.warning(this, "iosReconnect", "Non info result or null sessions list:" + 
            allSessions.getMsgKey());
        return;
      } 
      SessionOverview[] overviews = allSessions.getOverviews();
      for (SessionOverview overview : overviews) {
        boolean monitorFound;
        String sessionName = overview.getSessionName();
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        for (String sequenceName : ZOSHyperswapManager.findHSSequences(sessionName)) {
          HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
          ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
          // MM hyperswap rules are handled as hyperswap even when no HyperswapOptions is set.
          if ((hsOptions != null && hsOptions.isSet()) || 
            (Object) overview.getCopyRules() instanceof MMHyperswapRules) {
            monitorFound = false;
            Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr
                .getSessionStateMgr(sessionName), sequenceName);
            for (IZOSConnectionMonitor monitor : monitors) {
              if (monitor.getID().equals(this.zosid)) {
                monitorFound = true;
                break;
              } 
            } 
            // Sequences whose sysplex connections do not include this ZOSID are left alone.
            if (!monitorFound)
              continue; 
            Log.message(this, "iosReconnect", new CmdResult("IWNR5430I", new String[] { sessionName }));
            sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("IOS_RECONNECTED", sequenceName));
            Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
            // One timestamp is shared by every pair updated in this pass.
            Date timestamp = new Date();
            for (PairLocal p : pairs) {
              // Only pairs still carrying the disconnect message IWNR5429E are switched to
              // IWNR5430I. Other last results are kept.
              if (p.getLastResult().getMsgKey().equals("IWNR5429E")) {
                PairExtended pe = new PairExtended(p);
                pe.setNewMsgID("IWNR5430I", timestamp);
                Repository.pair.updatePairLastResult(pe);
              } 
            } 
            stateMgr.updateStateMgrInformation(false, true);
            continue;
          } 
          // For hardened freeze, an empty pair collection leaves allPrepared true, so LOAD_ASYNC
          // is still requested for the sequence.
          if (zHFOpt != null && zHFOpt.isSet()) {
            StateMgr sm = sessionMgr.getSessionStateMgr(sessionName);
            Date timestamp = new Date();
            monitorFound = false;
            Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr
                .getSessionStateMgr(sessionName), sequenceName);
            for (IZOSConnectionMonitor monitor : monitors) {
              if (monitor.getID().equals(this.zosid)) {
                monitorFound = true;
                break;
              } 
            } 
            if (!monitorFound)
              continue; 
            Log.message(this, "iosReconnect", new CmdResult("IWNR5443I", new String[] { sessionName }));
            Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(
                sequenceName, sessionName);
            boolean allPrepared = true;
            for (PairLocal p : pairs) {
              if (p.getLastResult().getMsgKey().equals("IWNR5442E")) {
                PairExtended pe = new PairExtended(p);
                pe.setNewMsgID("IWNR5443I", timestamp);
                Repository.pair.updatePairLastResult(pe);
              } 
              if (!"Prepared".equals(p.getState()))
                allPrepared = false; 
            } 
            if (allPrepared) {
              HyperswapAction action = new HyperswapAction("LOAD_ASYNC");
              action.on(sequenceName);
              sm.runHyperswapAction(action, new Date());
            } 
            // Sessions on the newer hyperswap rules get an IOS_RECONNECTED event. Older ones only
            // get a refresh.
            if (stateMgr.isNewHyperSwapRules()) {
              StateChangeEvent sce = new StateChangeEvent(
                  "IOS_RECONNECTED");
              sce.setSequenceName(sequenceName);
              stateMgr.processEvent(sce);
              continue;
            } 
            stateMgr.updateStateMgrInformation(false, true);
            continue;
          } 
          // With neither option present, only the state manager information is refreshed.
          if (hsOptions == null && zHFOpt == null) {
            stateMgr.updateStateMgrInformation(false, true);
            continue;
          } 
          // This point is reached when an option exists but is not set. IOS_RECONNECTED is still
          // sent, with no check that this ZOSID serves the session.
          StateChangeEvent sce = new StateChangeEvent("IOS_RECONNECTED");
          sce.setSequenceName(sequenceName);
          stateMgr.processEvent(sce);
        } 
      } 
      Log.exit(this, "iosReconnect");
    }
  }
  
  public void iosDisconnect(ZOSID zosid) {
    SchedulerService.getScheduler("CSMSEC").schedule(new IOSDisconnect(zosid));
  }
  
  private class IOSDisconnect implements Work {
    private final ZOSID zosid;
    
    public IOSDisconnect(ZOSID zosid) {
      this.zosid = zosid;
    }
    
    public void work() {
      final String METHOD = "IOSDisconnect work()";
      Log.entry(this, "IOSDisconnect work()");
      if (!CSM.getHaManager().isActive()) {
        Log.info("ZOSHyperswapManager", "IOSDisconnect work()", "Not an active server");
        return;
      } 
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      if (sessionMgr == null) {
        Log.warning("ZOSHyperswapManager", "IOSDisconnect work()", "sessionMgr is null");
        return;
      } 
      SessionList allSessions = sessionMgr.getSessionOverviews();
      if (allSessions.getResultType() != CmdResult.INFO || allSessions.isEmpty()) {
        Log.warning("ZOSHyperswapManager", "IOSDisconnect work()", "Non info result or null sessions list:" + 
            allSessions.getMsgKey());
        return;
      } 
      // Pending commands on the handler for this ZOSID are failed before any session is examined.
      // A missing handler is only logged, and sessions are still processed.
      ZOSHyperswapHandler handler = ZOSHyperswapManager.this.hyperswapHandlers.get(this.zosid);
      if (null != handler) {
        handler.failPendingCommands(100);
      } else {
        Log.warning(this, "IOSDisconnect work()", "handler was null, unable to fail pending commands.");
      } 
      SessionOverview[] overviews = allSessions.getOverviews();
      for (SessionOverview overview : overviews) {
        boolean monitorFound;
        // Sessions still in Defined are not touched on disconnect.
        if (!overview.getState().equals("Defined")) {
          String sessionName = overview.getSessionName();
          StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
          String startingProdRole = stateMgr.getCopyRules().getStartingProductionRole();
          sequences: for (String sequenceName : ZOSHyperswapManager.findHSSequences(sessionName)) {
            HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
            ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
            if ((hsOptions != null && hsOptions.isSet()) || 
              (Object) overview.getCopyRules() instanceof MMHyperswapRules) {
              monitorFound = false;
              Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr
                  .getSessionStateMgr(sessionName), sequenceName);
              for (IZOSConnectionMonitor monitor : monitors) {
                if (monitor.getID().equals(this.zosid))
                  monitorFound = true; 
              } 
              if (!monitorFound)
                continue; 
              // another connected monitor still serves this session: stop handling its sequences
              for (IZOSConnectionMonitor monitor : monitors) {
                if (!monitor.getID().equals(this.zosid) && monitor.isConnected())
                  break sequences; 
              } 
              // Sequences at the fourth site are skipped. Their pairs keep their last result and
              // get no IOS_DISCONNECTED event.
              if (!ZOSHyperswapManager.isSequenceAtFourthSite(startingProdRole, sequenceName)) {
                Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
                Date timestamp = new Date();
                // Unlike reconnect, this overwrites the last result of every pair in the sequence,
                // whatever message it held.
                for (PairLocal p : pairs) {
                  PairExtended pe = new PairExtended(p);
                  pe.setNewMsgID("IWNR5429E", timestamp);
                  Repository.pair.updatePairLastResult(pe);
                } 
                Log.message("ZOSHyperSwapManager", "IOSDisconnect work()", new CmdResult("IWNR5429E", new String[] { sessionName }));
                stateMgr.processEvent(new StateChangeEvent("IOS_DISCONNECTED", sequenceName));
              } 
              continue;
            } 
            if (zHFOpt != null && zHFOpt.isSet()) {
              // The hardened freeze path matches on the session's own hyperswap context ZOSID, not
              // on the sysplex monitor list used above.
              ZOSID sessionZOSID = ZOSHyperswapManager.instance.getZOSHSContext(sessionName, sequenceName).getZOSID();
              if (!sessionZOSID.equals(this.zosid) || ZOSHyperswapManager.isSequenceAtFourthSite(startingProdRole, sequenceName))
                continue; 
              Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
              Date timestamp = new Date();
              for (PairLocal p : pairs) {
                PairExtended pe = new PairExtended(p);
                pe.setNewMsgID("IWNR5442E", timestamp);
                Repository.pair.updatePairLastResult(pe);
              } 
              if (stateMgr.isNewHyperSwapRules()) {
                StateChangeEvent sce = new StateChangeEvent("IOS_DISCONNECTED");
                sce.setSequenceName(sequenceName);
                stateMgr.processEvent(sce);
              } else {
                stateMgr.updateStateMgrInformation(false, true);
              } 
              Log.message("ZOSHyperSwapManager", "IOSDisconnect work()", new CmdResult("IWNR5442E", new String[] { sessionName }));
            } 
          } 
        } 
      } 
      Log.exit(this, "IOSDisconnect work()");
    }
  }
  
  /**
   * This overload runs on the caller's thread. It matches sessions by their ZOSSysplexOrSystemName
   * option against the descriptor, not by ZOSID.
   */
  public void iosDisconnect(ZOSConnectionDescriptor connection) {
    final String METHOD = "iosDisconnect";
    if (connection == null) {
      Log.warning(this, "iosDisconnect", "Connection is NULL");
      return;
    } 
    if (!CSM.getHaManager().isActive()) {
      Log.info(this, "iosDisconnect", "Not an active server");
      return;
    } 
    SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    if (sessionMgr == null) {
      Log.warning(this, "iosDisconnect", "sessionMgr is null");
      return;
    } 
    SessionList allSessions = sessionMgr.getSessionOverviews();
    if (allSessions.getResultType() != CmdResult.INFO || allSessions.isEmpty()) {
      Log.warning(this, "iosDisconnect", "Non info result or null sessions list:" + 
          allSessions.getMsgKey());
      return;
    } 
    SessionOverview[] overviews = allSessions.getOverviews();
    for (SessionOverview overview : overviews) {
      Collection<PairLocal> pairs;
      if (!overview.getState().equals("Defined")) {
        String sessionName = overview.getSessionName();
        Hashtable<String, Options> options = overview.getCopyRules().getOptions();
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        String startingProdRole = stateMgr.getCopyRules().getStartingProductionRole();
        for (String sequenceName : findHSSequences(stateMgr)) {
          HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
          ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
          // A session without the association option, or with one that is neither sysplex nor
          // system, is skipped.
          ZOSSysplexOrSystemName zosAssoc = (ZOSSysplexOrSystemName)options.get("ZOSSysplexOrSystemName");
          if (zosAssoc != null && (zosAssoc.isSysplex() || zosAssoc.isSystem()) && 
            compareZOSAssocOptionToConnection(zosAssoc, connection) && 
            !isSequenceAtFourthSite(startingProdRole, sequenceName)) {
            Log.info(this, "iosDisconnect", "Setting IOS Disconnect for session " + sessionName);
            if ((hsOptions != null && hsOptions.isSet()) || 
              (Object) overview.getCopyRules() instanceof MMHyperswapRules) {
              pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
              updatePairsForIOSDisconnect(pairs, "IWNR5429E");
              sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("IOS_DISCONNECTED", sequenceName));
              Log.message(this, "iosDisconnect", new CmdResult("IWNR5429E", new String[] { sessionName }));
              continue;
            } 
            // The hardened freeze path only refreshes the state manager; it sends no event.
            if (zHFOpt == null || !zHFOpt.isSet())
              continue; 
            pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
            updatePairsForIOSDisconnect(pairs, "IWNR5442E");
            sessionMgr.getSessionStateMgr(sessionName).updateStateMgrInformation(false, true);
            Log.message(this, "iosDisconnect", new CmdResult("IWNR5442E", new String[] { sessionName }));
          } 
        } 
      } 
    } 
  }
  
  /**
   * A match needs the option and the connection to be of the same kind, sysplex or system, with
   * equal names by case-sensitive equals. A null name never matches.
   */
  private boolean compareZOSAssocOptionToConnection(ZOSSysplexOrSystemName zosAssoc, ZOSConnectionDescriptor connection) {
    String METHOD = "compareZOSAssocOptionToConnection";
    if (zosAssoc == null) {
      Log.error(this, "compareZOSAssocOptionToConnection", "ZOS Association option cannot be null");
      return false;
    } 
    if (connection == null) {
      Log.error(this, "compareZOSAssocOptionToConnection", "ZOS connection descriptor cannot be null");
      return false;
    } 
    if (zosAssoc.isSysplex() && connection.isZOSAssociationASysplex()) {
      String sysplex = zosAssoc.getSysplexName();
      if (sysplex != null && sysplex.equals(connection.getSysplexName()))
        return true; 
    } else if (zosAssoc.isSystem() && connection.isZOSAssociationASystem()) {
      String system = zosAssoc.getSystemName();
      if (system != null && system.equals(connection.getSystemName()))
        return true; 
    } 
    return false;
  }
  
  /**
   * All pairs get the same message and one shared timestamp. Any earlier last result is replaced.
   */
  private void updatePairsForIOSDisconnect(Collection<PairLocal> pairs, String message) {
    Date timestamp = new Date();
    for (PairLocal p : pairs) {
      PairExtended pe = new PairExtended(p);
      pe.setNewMsgID(message, timestamp);
      Repository.pair.updatePairLastResult(pe);
    } 
  }
  
  /**
   * Returns true when the session is past Defined and any pair is not new. With setIsHWCG, the
   * answer is instead whatever areAnyPairsInHWCGGroup reports. A failed getPairInfo is logged and
   * gives false.
   */
  private boolean anyOld(boolean setIsHWCG, String sessionName, String sequenceName) {
    SessionMgr sessionMgr = getSessionMgr();
    boolean anyOld = false;
    if (sessionMgr.getSessionStateMgr(sessionName).getState().equals("Defined"))
      return false; 
    if (setIsHWCG) {
      anyOld = areAnyPairsInHWCGGroup(sessionName, sequenceName);
    } else {
      PairInfo pairInfo = sessionMgr.getPairInfo(sessionName, sequenceName);
      if (pairInfo.getResultType() == CmdResult.INFO) {
        for (int i = 0; i < (pairInfo.getPairs()).length; i++) {
          if (!pairInfo.getPairs()[i].isNew()) {
            anyOld = true;
            break;
          } 
        } 
      } else {
        Log.error(this, "anyOld", "getPairInfo failed with " + pairInfo.getMsgKey());
      } 
    } 
    Log.info(this, "anyOld", "TPC-R expects a config to exist = " + anyOld);
    return anyOld;
  }
  
  /**
   * For MM hyperswap rules, the loaded state is inferred from anyOld. A missing state manager or
   * any exception gives false.
   */
  private boolean hasConfigBeenLoaded(String sessionName, String sequenceName) {
    try {
      StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
      if (sm == null)
        return false; 
      if ((Object) sm.getCopyRules() instanceof MMHyperswapRules)
        return anyOld(false, sessionName, sequenceName); 
      return sm.hasHyperswapConfigBeenLoaded(sequenceName);
    } catch (Exception e) {
      Log.exception(this, "hasConfigBeenLoaded", e);
      return false;
    } 
  }


    /**
     * Returns true if any sequence needs its configuration loaded, and false for an empty list. If
     * an exception is thrown, it is logged and the result gathered so far is returned.
     */
    private boolean shouldLoadConfig(ArrayList<SequenceInfo> seqsToLoad)
    {
        boolean needToLoadConfig = false;

        try
        {
            for (SequenceInfo seq : seqsToLoad)
            {
                StateMgr seqSM = StateMgr.getStateMgr(seq.getSessionName());
                
                if(seqSM != null)
                {    
                    // For MMHyperswap sessions, anyOld alone decides. The other checks apply only
                    // to sessions with other copy rules.
                    if ((seqSM.getCopyRules() instanceof MMHyperswapRules) && anyOld(false, seq.getSessionName(), seq.getSequenceName()))
                    {
                        needToLoadConfig = true;
                    }
                    else if (!seqSM.hasHyperswapConfigBeenLoaded(seq.getSequenceName()) && seqSM.getParticipatingSequences().contains(seq.getSequenceName()))
                    {                    
                        Options opt = getHyperswapOptions(seqSM, seq.getSequenceName());
                        if ((opt != null) && (opt instanceof HyperswapOptions) && ((HyperswapOptions) opt).isSet())
                        {
                            // The state is looked up from both the current state and the
                            // production role.
                            com.ibm.csm.common.policy.State s = seqSM.getCopyRules().getState(seqSM.getState(), seqSM.getProductionRole());
                            if (null != s.getEvent("ENABLE_HYPERSWAP"))
                            {
                                needToLoadConfig = true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(this, "shouldLoadConfig", e);
        }

        return needToLoadConfig;
    }

    protected SessionMgr getSessionMgr()
    {
        return CSM.getCSM().getSessionManager();
    }

    public HaManager getHaMgr()
    {
        return CSM.getHaManager();
    }

    /**
     * Version 2 is used only when the handler supports hardened freeze. A missing handler also
     * gives 1.
     */
    protected byte getVersion(String sessionName, String sequenceName)
    {
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName,sequenceName);
        if(hyperswapHandler == null)
        {  
            return ZOS_VERSION__HS;
        }
        
        if(hyperswapHandler.isSupportsZOSHardenedFreeze())
        {
            return ZOS_VERSION_HARDENED_FREEZE;
        }
        else
        {
            return ZOS_VERSION__HS;
        }
    }

    public boolean isZOSHardenedFreezeSupported(IZOSConnectionMonitor zConn)
    {        
        final String METHOD = "isZOSHardenedFreezeSupported";
        Log.entry(this, METHOD);
        
        // An unknown z/OS system gives false rather than creating a handler.
        ZOSHyperswapHandler hyperswapHandler = hyperswapHandlers.get(zConn.getID());

        if(hyperswapHandler == null)
        {
        	return false;
        }
        
        // Pings only while support has not been recorded or hardened freeze is not reported. The
        // flag is read again after the ping, so the ping can change the answer.
        if(!(hyperswapHandler.isHasSetSupport() && hyperswapHandler.isSupportsZOSHardenedFreeze()))
        {
        	Log.trace(this, METHOD, "ping the configuration");
            hyperswapHandler.pingHSIB("", hyperswapHandler.getDefaultTimeout(),"H1-H2");  // Note that we pass an empty session name.
        }
        
        return hyperswapHandler.isSupportsZOSHardenedFreeze();
    }
    
    /**
     * Records on the handler the functions that z/OS reports as supported in hsrp.
     *  
     * @param hsrp
     * @param hyperswapHandler
     */
    public void updateSupportedFunctions(ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hyperswapHandler)
    {
        final String METHOD = "updateSupportedFunctions";
        
        // Hardened freeze support is only ever switched on here, never cleared.
        if(hsrp.isHardenedFreezeSupported())
        {
            Log.trace(this, METHOD, "ZOS Hardened Freeze is Supported");
            hyperswapHandler.setSupportsZOSHardenedFreeze(true);
        }
        
        // The configuration override treats avoid full copy as supported even when z/OS does not
        // report it. The traces fire only when the stored value changes.
        if((!hsrp.isAvoidFullCopySupported()) && (!CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.overrideAvoidFullCopySupport", false)))
        {
            if(hyperswapHandler.isSupportsAvoidFullCopy())
            {
                Log.trace(this, METHOD, "ZOS Avoid Full Copy is not Supported");
            }
            
            hyperswapHandler.setSupportsAvoidFullCopy(false);
        }
        else
        {    
            if(!hyperswapHandler.isSupportsAvoidFullCopy())
            {  
                Log.trace(this, METHOD, "ZOS Avoid Full Copy is Supported");
            }
            
            hyperswapHandler.setSupportsAvoidFullCopy(true);
        }
        
        // once we've set the supported functions we don't have to check them again.
        hyperswapHandler.setHasSetSupport(true);
    }
    
    /**
     * Checks if HyperSwap load type for this sequence.
     */
    private boolean isHSLoadType(String sessionName, String sequenceName)
    {
        SessionMgr sessionMgr = getSessionMgr();
        
        if(sessionMgr == null)
        {
            return false;
        }
        
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        
        if(stateMgr == null)
        {
            return false;
        }
        
        CopyRules cr = stateMgr.getCopyRules();
        // MMHyperswap sessions always count as a HyperSwap load type, whatever their options.
        if(cr instanceof MMHyperswapRules)
        {
            return true;
        }
        
        HyperswapOptions hsOpt = getHyperswapOptions(stateMgr, sequenceName);
        if((hsOpt != null) && hsOpt.isSet())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Checks if the hardened freeze option is set for this sequence.
     */
    private boolean isZOSHFOptionSet(String sessionName, String sequenceName, Map<String,Options> optionsTable)
    {
        SessionMgr sessionMgr = getSessionMgr();
        
        if(sessionMgr == null)
        {
            return false;
        }
        
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        
        if(stateMgr == null)
        {
            return false;
        }
        
        CopyRules cr = stateMgr.getCopyRules();
        // MMHyperswap sessions always report hardened freeze as set.
        if(cr instanceof MMHyperswapRules)
        {
            return true;
        }
        
        // Multi-target sessions store one option per sequence. For sequence "H1-H2" the key
        // becomes "Hardened FreezeH1-H2".
        String key = "Hardened Freeze";
        if(stateMgr.isMultiTargetMMRules())
        {
            key += sequenceName;
        }
        
        // A value under this key that is not a ZOSHardenedFreezeOption throws ClassCastException.
        ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption) optionsTable.get(key);
        
        if((hfOpt != null) && hfOpt.isSet())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * This method will process the result of an IOS HSIB Load command
     * 
     * @param hsrp
     * @param sessionName
     * @param sequenceName
     * @param hyperswapHandler
     */
    private void processIOSLoadResult(ZOSHyperswapResponsePacket hsrp, String sessionName, String sequenceName, ZOSHyperswapHandler hyperswapHandler)
    {
    	final String METHOD = "processIOSLoadResult";
        // The HyperSwap load check runs before the null check, so HyperSwap load types return even
        // when a packet is present.
        if (isHSLoadType(sessionName, sequenceName))
        {
            // HyperSwap load types are not handled here
            return;
        }

        if (hsrp == null)
        {
            return;
        }

        RMCmdResult result = processResultPacket(hsrp, sequenceName, hyperswapHandler);
        
        Log.trace(this, METHOD, "set last results on session "+sessionName);
        setLastResults(sessionName, result, hsrp, sequenceName);    
    }

    /**
     * Determines if the avoid full copy bit needs to be set on the ZOS system
     * 
     * @param sessionName
     * 
     * @param functionCode - if the function is load, and supports the functionally, then we set it if
     * Hyperswap option is set on the MGM session
     * 
     * @return
     */
    private boolean isAvoidFullCopyBitNeeded(String sessionName, byte functionCode,String sequenceName, ArrayList<SequenceInfo> seqsToLoad)
    {
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName,sequenceName);
        if(hyperswapHandler == null)
        {
            return false;
        }
        
        // if the avoid full copy feature is currently not enabled then we don't process it
        if(!isAvoidFullCopySupportEnabled()) 
        {
            return false;
        }
        
        // only the load function (code 1) uses the bit
        if(functionCode != 1)
        {
            return false;
        }
        
        // Returns true as soon as any MGM or MGM practice session in seqsToLoad has its hyperswap
        // option set. Sessions whose info failed are skipped, and an empty list gives false.
        for(SequenceInfo seq : seqsToLoad)
        {
            SessionInfo result = getSessionMgr().getSessionInfo(seq.getSessionName());
            if(result == null || !result.isSuccessful())
            {
            	continue;
            }

            
            CopyRules rules = result.getCopyRules();
            if(!((rules instanceof MGMRules) || (rules instanceof MGMPracticeOneSiteRules)))
            {
            	continue;
            }
            
            StateMgr stateMgr = getSessionMgr().getSessionStateMgr(seq.getSessionName());
            Options opt = getHyperswapOptions(stateMgr, seq.getSequenceName()); 
                            
            if((opt != null) && (opt instanceof HyperswapOptions) )
            {
                if(opt != null && ((HyperswapOptions)opt).isSet() )
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Checks whether the H2-H3 error flag (0x10) is set in the pair flags
     * 
     * @param pairFlags
     * 
     * @return
     */
    private boolean isH2H3Error(int pairFlags)
    {
    	// Only bit 0x10 matters. Flags 0x13 give true and 0x03 give false.
    	return (pairFlags & 0x10) != 0;
    }
    
    /**
     * Adds H2-H3 or H2-I3 status message to the state manager
     * 
     * @param sessionName
     * @param sequenceName
     * @param source
     * @param target
     */
    private void addH2H3DegradedMessage(String sessionName, String sequenceName, ESSVolumeIdentification source, ESSVolumeIdentification target)
    {
    	final String METHOD = "addH2H3DegradedMessage";
    	
    	// A null result means the session is not MGM or MGM practice, or the sequence was not
    	// found. No message is added in that case.
    	String xdSequence = getXdSequence(sessionName, sequenceName);
    	
    	if(xdSequence == null)
    	{
    		return;
    	}
    	
    	// The lookup uses the target volume passed in as the pair's source within this sequence.
    	PairLocal pair = Repository.pair.findPairBySourceAndSequence(target.toString(), sessionName, sequenceName);
    	
    	if(pair == null)
    	{
    		Log.error(this, METHOD, "Unable to find pair. Source: " + target.toString() + " Session Name: " + sessionName + " Sequence Name: " + sequenceName);
    		return;
    	}
    	
		// Integer.toHexString(16) yields "10", matching the 0x10 flag tested in isH2H3Error.
		pair.setLastResult(new HSIBCmdResult("IWNR5445W",
				new String[] { Integer.toHexString(16), pair.getSourceID(), pair.getTargetID() }));
    	
    	// The message key is the XD sequence followed by HS_DEGRADED, for example
    	// "H2-H3HS_DEGRADED". The session message is added before the pair's last result is
    	// stored.
    	getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(new HyperswapMessage(xdSequence + HS_DEGRADED_SUFFIX, "IWNR5445W"));

    	Repository.pair.updatePairLastResult(pair);
    }
    
    private String getXdSequence(String sessionName , String sequenceName)
    {
    	final String METHOD = "getXdSequence";
    	
    	//Figure out the XD condition
    	SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);
    	if(sessionInfo == null || !sessionInfo.isSuccessful())
    	{
    		Log.error(this, METHOD, "Unable to get the sessionInfo for: " + sessionName);
    		return null;
    	}
    	
    	SequenceInfo h1h2Sequence = null;
    	String xdSequence = null;
    	// If several sequences share the name, the last one wins.
    	for(SequenceInfo sequenceInfo : sessionInfo.getSequences())
    	{
    		if(sequenceInfo.getSequenceName().equals(sequenceName))
			{
    			h1h2Sequence = sequenceInfo;
			}
    	}
    	
    	if(h1h2Sequence == null)
    	{
    		Log.error(this, METHOD, "Unable to find h1h2Sequence. Session Name: " + sessionName + " Sequence Name: " + sequenceName);
    		return null;
    	}
    	
    	// A true sequence direction selects the H2-side leg. MGM gives H2-H3 or H1-H3, and MGM
    	// practice gives H2-I3 or H1-I3. All other rules give null.
    	if((sessionInfo.getCopyRules() instanceof MGMRules) && h1h2Sequence.getSeqDirection())
    	{
    		xdSequence = "H2-H3";
    	}
    	else if( (sessionInfo.getCopyRules() instanceof MGMRules))
    	{
    		xdSequence = "H1-H3";
    	}
    	else if((sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules) && h1h2Sequence.getSeqDirection())
    	{
    		xdSequence = "H2-I3";
    	}
    	else if((sessionInfo.getCopyRules() instanceof MGMPracticeOneSiteRules))
    	{
    		xdSequence = "H1-I3";
    	}
    	else
    	{
    		xdSequence = null;
    	}
    	
    	return xdSequence;
    }
    
    private boolean isMGMType(String sessionName)
    {
    	SessionInfo sessionInfo = getSessionMgr().getSessionInfo(sessionName);
    	if(sessionInfo == null || !sessionInfo.isSuccessful())
    	{
    		return false;
    	}
    	
    	CopyRules rules = sessionInfo.getCopyRules();
    	
    	if(!((rules instanceof MGMRules) || (rules instanceof MGMPracticeOneSiteRules)))
        {
        	return false;
        }

        // Only the plain "HYPERSWAP" key is checked here. The per-sequence key that
        // getHyperswapOptions falls back to is not consulted.
        Options opt = rules.getOptions().get("HYPERSWAP");  

    	if((opt != null) && (opt instanceof HyperswapOptions) )
    	{
    		return (opt != null) && ((HyperswapOptions)opt).isSet();
    	}
    	else
    	{
    		return false;
    	}
    }
        
    /**
     * This method checks if avoid full copy support is enabled in the configuration
     */
    private boolean isAvoidFullCopySupportEnabled()
    {
        // Defaults to enabled when the setting is absent.
        return CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.enableAvoidFullCopySupport", true); 
    }
    
    /**
     * Returns the hyperswap handler for the z/OS system of the session context, creating one if there is none yet
     */
    protected ZOSHyperswapHandler getHyperswapHandler(String sessionName, String sequenceName)
    {
        ZOSHyperswapContext context = getZOSHSContext(sessionName,sequenceName);        
        return getHyperswapHandler(context.getZOSID());
    }
    
    /**
     * Returns the hyperswap handler for the z/OS system of the session context, creating one if there is none yet
     */
    private ZOSHyperswapHandler getHyperswapHandler(StateMgr stateMgr, String sessionName, String sequenceName)
    {
        ZOSHyperswapContext context = getZOSHSContext(sessionName,sequenceName);        
        return getHyperswapHandler(context.getZOSID(stateMgr));
    }
    
    private ZOSHyperswapHandler getHyperswapHandler(ZOSID zosid)
    {
    	final String METHOD = "getHyperswapHandler";
    	
        ZOSHyperswapHandler hyperswapHandler = null;
        
        // without a zosid there is no handler to look up, so just return null
        if(zosid == null)
        {
            Log.trace(this, METHOD, "zosid passed in was null we wont be able to get the handler, returning null");
            return null;
        }
        
        // Get and create happen under one lock, so concurrent callers for the same ID share a
        // single handler.
        synchronized(hyperswapHandlers)
        {
            hyperswapHandler = hyperswapHandlers.get(zosid);
            if(hyperswapHandler == null)
            {    
                hyperswapHandler = createZOSHyperswapHandler(zosid);
                hyperswapHandlers.put(zosid, hyperswapHandler);
            }
        }
        return hyperswapHandler;
    }
    
    public void shutdownHyperSwapHandler(ZOSID zosid)
    {
        // The handler is shut down before removal. A later lookup for the same ID creates a fresh
        // handler.
        synchronized(hyperswapHandlers)
        {
            ZOSHyperswapHandler handler = hyperswapHandlers.get(zosid);
            if(handler != null)
            {
                handler.shutdown();
            }
            hyperswapHandlers.remove(zosid);
        }
    }
       
    private HSIBCmdResult buildHSIBCmdFailedResult(String sessionName, HSIBCommandResult result)
    {
    	// Message arguments in order are the session name, the IOS/SDM return code and the reason
    	// code.
    	return new HSIBCmdResult("IWNR5425E",
				new String[] { sessionName, result.getIOSOrSDMReturnCodeStr(), result.getIOSOrSDMReasonCodeStr() });
    }
    
    public boolean isSessionLoadedNoErrors(StateMgr stateMgr, String sessionName, String sequenceName)
    {
        final String METHOD = "isSessionLoadedNoErrors";
        Log.entry(this, METHOD);
        
        ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(stateMgr, sessionName, sequenceName);
        
        if(hyperswapHandler == null)
        {
        	Log.error(this, METHOD, "Hyperswap Handler is null");
        	return false;
        }
        
        HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);
        
        // Counts as loaded without errors only if the return code is 0, results are present and
        // all session status flags are zero.
        return (res.getReturnCode() == 0) && (res.getResults() != null) && (res.getResults().getSessionStatusFlags() == 0);
    }
    
    public HyperswapOptions getHyperswapOptions(StateMgr stateMgr, String sequenceName)
    {
    	if (null == stateMgr)
    	{
    		return null;
    	}
        // find hyperswap options on the copy rules of the state manager
    	HyperswapOptions hsOptions = (HyperswapOptions)stateMgr.getCopyRules().getOptions().get("HYPERSWAP");
    	// The plain key is tried first, then the key with the sequence name appended, used by
    	// multi-target sessions.
    	if (hsOptions == null)
    	{
    		hsOptions = (HyperswapOptions)stateMgr.getCopyRules().getOptions().get("HYPERSWAP" + sequenceName);
    	}
    	
        return hsOptions;
    }
    
    public ZOSHardenedFreezeOption getHardenedFreezeOptions(StateMgr stateMgr, String sequenceName)
    {
        if (null == stateMgr)
        {
            return null;
        }
        //Find the hardended freeze options 
        ZOSHardenedFreezeOption hfo = (ZOSHardenedFreezeOption)stateMgr.getCopyRules().getOptions().get("Hardened Freeze");
        if(hfo == null)
        {
        	// nope, maybe it's a multi-target.
        	return (ZOSHardenedFreezeOption)stateMgr.getCopyRules().getOptions().get("Hardened Freeze" + sequenceName);
        }

        if(hfo != null)
        {  
            Log.debug(this, "getHFOptions", "HF option isset? " + hfo.toString());
        }
        
        return hfo;
    }
    
    public String[] getSequencesForSessions(String sessionName)
    {
    	StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        
    	// An unknown session yields an empty array, not null.
    	if(stateMgr == null)
    		return new String[0];
    	
        // MMHyperswap sessions always report exactly one sequence, H1-H2.
        if(stateMgr.getCopyRules() instanceof MMHyperswapRules)
        {
            return new String[]{"H1-H2"};
        }
        
        ArrayList<String> sequences = new ArrayList<String>(3);
        for(String sequenceName : stateMgr.getParticipatingSequences())
        {
            // Only participating sequences whose copy rules mark them as hyperswapable are
            // returned.
            if(stateMgr.getCopyRules().getSequence(sequenceName).isHyperswapable())
            {
                sequences.add(sequenceName);
            }
        }
        return sequences.toArray(new String[sequences.size()]);
    }
    
    /**
     * Checks whether the current thread is the async load helper for the given session and sequence.
     * 
     * @return true if the current thread is loading this session and sequence, false otherwise
     */
    public boolean checkForRecursiveLoad(String sessionName, String seqName)
    {    	
    	// True only when the current thread is an AsyncLoadHelper working on the same session and
    	// sequence. A true result identifies a load re-entered from its own helper thread.
    	if(!(Thread.currentThread() instanceof AsyncLoadHelper))
    	{
    		return false;
    	}
    	
    	AsyncLoadHelper helper = (AsyncLoadHelper) Thread.currentThread();
    	
    	if(helper.sequenceName.equals(seqName) && 
    	   helper.sessionName.equals(sessionName))
    	{
    		return true;
    	}
    	
    	return false;	
    }

}
