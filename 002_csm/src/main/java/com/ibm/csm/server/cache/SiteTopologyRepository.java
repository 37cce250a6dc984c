/*
 * Builds and holds an in-memory picture of how storage sites replicate to each other, taken from
 * the sessions stored in the database, so that the UI can read it without querying again.
 * initialize() is the single rebuild path: for each session with more than one site it caches copy
 * types, consistency group names and sequence directions, then lays the sequences out into
 * branches. From that it derives per-driver box and LSS/pool/I/O-group mappings, filed by source
 * site and target site, and one row of site boxes per branch. Most lookups go through the static
 * session manager. The isInitialized flag reports whether the last rebuild finished. An atomic
 * flag lets polling code ask for a refresh and consume that request exactly once.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.common.topology.LSSMappingInfo;
import com.ibm.csm.common.topology.SiteBoxInfo;
import com.ibm.csm.common.topology.SiteToSiteMappingInfo;
import com.ibm.csm.common.topology.SiteTopologyInfo;
import com.ibm.csm.common.topology.SiteTopologyOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.sync.AsyncDatabaseSynchronizer;
import com.ibm.csm.server.cache.sync.DatabaseSynchronizer;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.polling.TopologyRefreshMonitor;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.NoSuchElementException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IllegalFormatConversionException;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.PatternSyntaxException;

/**
 * In-memory repository caches Site Topology information from the DB. Computes information for fast access at UI
 * level. 
 */
public class SiteTopologyRepository implements ISiteTopologyRepository {
    /**
     * Configuration key naming the DatabaseSynchronizer implementation that the constructor loads
     * by reflection. When it is not set, AsyncDatabaseSynchronizer is used.
     */
    private static final String SYNCHRONIZER_CLASS_PROPERTY = "com.ibm.csm.server.cache.SiteTopologyRepository.Synchronizer";

    /**
     * Debug switch. It is read when the field is set up and read again at the start of every
     * initialize(), so a changed setting takes effect on the next rebuild.
     */
    private static final String TOPOLOGY_REPOSITORY_DEBUG_PROPERTY = "com.ibm.csm.server.cache.TopologyRepository.DEBUG";

    /**
     * When this is true (the default), buildLSSMappingInfo skips every driver whose type is "FC".
     * Such drivers then add no site-to-site mapping.
     */
    private static final String TOPOLOGY_IGNORE_FLASHCOPY_PROPERTY = "com.ibm.csm.server.cache.TopologyRepository.IGNOREFLC";

    /**
     * When this is true (the default), buildLSSMappingInfo skips drivers whose sequence is not in
     * the state manager's participating list.
     */
    private static final String TOPOLOGY_IGNORE_NONPARTICIPATING_PROPERTY = "com.ibm.csm.server.cache.TopologyRepository.IGNORE_NONPARTICIPATING";

    private static final String TOPOLOGY_STARTUP_WAIT_TIME_PROPERTY = "com.ibm.csm.server.cache.TopologyRepository.STARTUP_WAIT_TIME";

    private static final int UNINITIALIZED_SITE_LOC_NUM = -1;

    /*
     * The synchronizer that keeps the cache in-synch with the persistence layer.
     */
    private DatabaseSynchronizer synchronizer = null;

    /**
     * Set by topologyRefreshIsNeeded and cleared by toggleIfTopologyRefreshisNeeded. Both use
     * compareAndSet, so however many events arrive, one pending request is reported once.
     */
    private AtomicBoolean isTopologyRefreshNeeded = new AtomicBoolean(false);

    /*
     * configurable debugging flag for topology repo.
     */
    private boolean debug = CSMConfiguration.get(TOPOLOGY_REPOSITORY_DEBUG_PROPERTY, false);

    /*
     * set by a configurable property. once a FlashCopy session is included,
     * build is not a complete site-topology.
     */
    private boolean ignoreFCdriver = CSMConfiguration.get(TOPOLOGY_IGNORE_FLASHCOPY_PROPERTY, true);

    /*
     * set by a configurable property. once a non-participating driver is
     * included, lines are added to the site-topology diagram.
     */
    private boolean ignoreNonParticipating = CSMConfiguration.get(TOPOLOGY_IGNORE_NONPARTICIPATING_PROPERTY, true);

    /**
     * Rows of site boxes, one row per branch of each session. initialize clears it and
     * buildSiteTopologyOverview refills it. getCachedSiteTopology hands out this same instance.
     */
    private SiteTopologyOverview siteTopology = new SiteTopologyOverview();

    /**
     * Replaced by a new instance at the end of each successful initialize, built from
     * siteHashMappingSourceToTgtSites. A caller holding the earlier reference keeps the earlier
     * data.
     */
    private SiteToSiteMappingInfo cachedSiteMapping = new SiteToSiteMappingInfo();

    /**
     * Keyed by source site location name. Each TargetMappingList maps a target location name to
     * the LSSMappingInfo entries that connect the two sites. This map is filled by
     * buildLSSMappingInfo.
     */
    private HashMap<String, TargetMappingList> siteHashMappingSourceToTgtSites = new HashMap<String, TargetMappingList>();

    /* Mapping of sessionName to sites to roles for that session */
    private HashMap<String, HashMap<String, String>> sessionSiteRoleMapping = new HashMap<String, HashMap<String, String>>();

    /* Mapping of sessionName to site names to location names for that session */
    private HashMap<String, HashMap<String, String>> sessionSiteBoxMapping = new HashMap<String, HashMap<String, String>>();

    /* Mapping of sessionName to sequences with directions for that session */
    private HashMap<String, HashMap<String, Boolean>> sessionSequenceDirectionMapping = new HashMap<String, HashMap<String, Boolean>>();

    /* Mapping of session name to consistency group names from the cached state mgr */
    private HashMap<String, HashMap<String, String>> sessionMapOfSavedCGNames = new HashMap<String, HashMap<String, String>>();

    /* Mapping of session name to sequence names and their copy types from the cached state mgr */
    private HashMap<String, HashMap<String, String>> sessionMapOfSavedSeqNamesToType = new HashMap<String, HashMap<String, String>>();

    /**
     * One RoleToPositionMapping per session, stored by initialize before buildSiteTopologyOverview
     * runs. Both that method and determineColumn look the layout up here by session name.
     */
    private HashMap<String, RoleToPositionMapping> sessionRoleToPositionMapping = new HashMap<String, RoleToPositionMapping>();

    private HashMap<String, String[]> sessionToSiteMap = new HashMap<String, String[]>();

    private HashMap<String, String> sourceSiteList = new HashMap<String, String>();

    private HashMap<String, String> targetSiteList = new HashMap<String, String>();

    /**
     * Read by getBoxSerialsForSite, which returns null for a site name that has no entry.
     */
    private HashMap<String, SiteBoxInfo> siteBoxInfoMap = new HashMap<String, SiteBoxInfo>();


    /**
     * Stays false while initialize is rebuilding, and after a rebuild aborted by an exception or a
     * shutdown. It becomes true only once the whole rebuild has completed.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Resolved once, when the class is loaded. Every builder method gets its SessionInfo, state
     * managers and systems/roles from this manager.
     */
    private static SessionMgr sessionManager = CSM.getCSM().getSessionManager();

    /**
     * Constructor, will instantiate a synchronizer class object based on the configuration
     */
    public SiteTopologyRepository() {
        final String METHOD = "<repository init>";
        /*
         * Determine the class to use for synchronization
         */
        String synchronizerClass = CSMConfiguration.get(SYNCHRONIZER_CLASS_PROPERTY, AsyncDatabaseSynchronizer.class.getCanonicalName());
        Log.entry(this, METHOD);
        try {
            // The named class is loaded and created through its no-argument constructor. If the
            // class is missing, cannot be instantiated or is not a DatabaseSynchronizer, the cast
            // or lookup throws and the catch below handles it.
            Class<?> clazz = Class.forName(synchronizerClass);
            synchronizer = (DatabaseSynchronizer) clazz.newInstance();
        } catch (Throwable t) {
            // Catching Throwable means that any failure while loading the configured class,
            // including linkage errors, still leaves a working synchronizer.
            Log.exception(this, "<init>", t);
            /*
             * Upon any exception, revert back to the asynchronous default
             * synchronizer
             */
            synchronizer = new AsyncDatabaseSynchronizer();
        }
        Log.exit(this, METHOD);
    }

    /**
     * Call to automatically build the repository site topology overview 
     * and site mapping objects
     */
    @Override
    public synchronized void initialize() {
        final String METHOD = "initialize()";
        // The flag is cleared first so that isInitilized reports false during the rebuild. Readers
        // therefore never treat half-built caches as complete.
        isInitialized.set(false);
        
        try {
            debug = CSMConfiguration.get(TOPOLOGY_REPOSITORY_DEBUG_PROPERTY, false);
            // Every cache that a rebuild fills is emptied first. The saved CG-name and copy-type
            // maps are not cleared here, because buildCachedStateManagerObjects clears them itself
            // for each session.
            siteTopology.clear();
            siteHashMappingSourceToTgtSites.clear();
            sourceSiteList.clear();
            targetSiteList.clear();
            sessionSiteRoleMapping.clear();
            sessionSiteBoxMapping.clear();
            sessionSequenceDirectionMapping.clear();
            sessionRoleToPositionMapping.clear();
            if (null != cachedSiteMapping) {
                cachedSiteMapping.clear();
            }
            
            // Every session stored in the database is considered. A failure inside one session's
            // build affects only that session.
            Collection<SessionLocal> sessionlocals = SessionDBCmdHandler.findAllSessions();
            
            for (SessionLocal sessionLocal : sessionlocals) {
                try {
                    String sessionItr = sessionLocal.getSessionName();
                    // If the session manager has no info for the name, this dereference throws a
                    // NullPointerException. The catch below logs it and moves to the next session.
                    int numCopysets = sessionManager.getSessionInfo(sessionItr).getNumCopysets();
                    if (debug) {
                        Log.debug(this, METHOD, "Adding session " + sessionItr + " cpsets " + numCopysets);
                    }
                    // Sessions without copysets are logged under the null-session message and left
                    // out of the topology.
                    if (null == sessionItr || numCopysets <= 0) {
                        Log.error(this, METHOD, "Unable to parse null session.");
                    } else {
                        // A session whose copy rules define exactly one site has no site-to-site
                        // line to draw, so it is skipped before any cache is built.
                        if (sessionLocal.getCopyRules().sessionSites.length == 1) {
                            if (debug)
                                Log.debug(this, METHOD, "Single sites do not belong in topology view " + sessionItr);
                            continue;
                        }

                        // This order is required. The CG-name, copy-type and direction maps must
                        // exist before buildLSSMappingInfo reads them. The RoleToPositionMapping
                        // must be stored before buildSiteTopologyOverview and determineColumn
                        // fetch it by session name.
                        buildCachedStateManagerObjects(sessionItr);
                        buildSessionSequenceDirectionMapping(sessionItr);
                        sessionRoleToPositionMapping.put(sessionItr, new RoleToPositionMapping(sessionItr));
                        buildLSSMappingInfo(sessionItr);
                        this.buildSiteTopologyOverview(sessionItr);
                    }
                } catch (NullPointerException npe) {
                    Log.exception(this, METHOD, npe);
                }                
            }
            
            // Build the overall mapping for sites list
            HashMap<String, HashMap<String, List<LSSMappingInfo>>> mappings = new HashMap<String, HashMap<String, List<LSSMappingInfo>>>();
            // putIfAbsent copies references to each TargetMappingList's own map, so the new
            // SiteToSiteMappingInfo shares those lists rather than copying them. The keys are
            // already unique.
            siteHashMappingSourceToTgtSites.forEach((key, value) -> mappings.putIfAbsent(key, value.getAll()));
            cachedSiteMapping = new SiteToSiteMappingInfo(mappings);
            Log.debug(this, METHOD, "cached site mapping: " + cachedSiteMapping.toString());
            isInitialized.set(true);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }

    /**
     * For each driver of the session, builds one LSSMappingInfo: source and target box,
     * LSS/pool/I/O group, roles, direction, copy type and consistency group name. It then files
     * the entry under source site location and target site location in
     * siteHashMappingSourceToTgtSites. It relies on buildCachedStateManagerObjects and
     * buildSessionSequenceDirectionMapping having just run for the same session.
     */
    private void buildLSSMappingInfo(String sessionName) {
        final String METHOD = "buildLSSMappingInfo()";
        ArrayList<String> participatingSequences = new ArrayList<String>();
        // Without a state manager the list stays empty, so when ignoreNonParticipating is set
        // every driver is skipped. A null list returned by a state manager turns that filter off.
        StateMgr sm = sessionManager.getSessionStateMgr(sessionName);
        if (sm != null) {
            participatingSequences = sm.getParticipatingSequences();
        }
        
        Collection<DriverLocal> driverPairs = Repository.driver.findDriverLocalsBySession(sessionName);
        String savedConsistencyGrpName = null;
        
        for (DriverLocal driverPair : driverPairs) {
            // A fresh list is made for each driver, so the list stored for a new site pair starts
            // with just this driver's entry.
            List<LSSMappingInfo> lssMappingInfoList = new ArrayList<LSSMappingInfo>();
            // The session info is fetched again for every driver. The SVC and XIV branches read
            // session attributes from it to override the pool and CG names.
            SessionInfo sessinfo = sessionManager.getSessionInfo(sessionName);
            try {
                if (debug) {
                    Log.debug(this, METHOD, "driver for session " + sessionName + ": " + driverPair.getDriverName() + " hwCgName:"
                        + driverPair.getHwConsistencyGroupName() + " seqName: " + driverPair.getSequenceName() + " type: "
                        + driverPair.getType() + " saved Type " + sessionMapOfSavedSeqNamesToType.get(sessionName).get(driverPair.getSequenceName())
                        + " sec CG " + driverPair.getSecondaryCGName() + " shadow: " + driverPair.isShadowing());
                }
                
                if (ignoreNonParticipating && null != participatingSequences && !participatingSequences.contains(driverPair.getSequenceName())) {
                    if (debug)
                        Log.warning(this, METHOD, "Skipping Non participating:");
                    continue;
                } else if (ignoreFCdriver && driverPair.getType().equals("FC")) {
                    if (debug)
                        Log.warning(this, METHOD, "Skipping FC type:");
                    continue;
                }
                // The Boolean is unboxed here. A sequence missing from the direction map throws a
                // NullPointerException, which the catch below turns into a skip of this driver.
                boolean direction = sessionSequenceDirectionMapping.get(sessionName).get(driverPair.getSequenceName());

                // reverse seqName if direction is reversed
                String sequence = driverPair.getSequenceName();
                // When the direction is false the roles are swapped for lookups. For example,
                // "H1-H2" becomes "H2-H1". Only the copy-type lookup and the LSSMappingInfo keep
                // the stored name.
                if (!direction) {
                    String[] seqTokens = sequence.split("-");
                    sequence = seqTokens[1] + "-" + seqTokens[0];
                    if (debug) {
                        Log.debug(this, METHOD, "reverse mapping for seq: " + sequence);
                    }
                }

                String consistencyGrpName = null;
                // MM drivers look up their saved CG name under the stored sequence name. All other
                // types use the direction-adjusted name.
                if (driverPair.getType().equals("MM")) {
                    consistencyGrpName = sessionMapOfSavedCGNames.get(sessionName).get(driverPair.getSequenceName());
                } else {
                    consistencyGrpName = sessionMapOfSavedCGNames.get(sessionName).get(sequence);
                }
                
                // With no saved user-defined name, the hardware CG name is used instead. A purely
                // decimal value is rendered in hex by convertToHex.
                if (null == consistencyGrpName || "".equals(consistencyGrpName)) {
                    consistencyGrpName = driverPair.getHwConsistencyGroupName();
                    consistencyGrpName = convertToHex(consistencyGrpName);

                    if (null == consistencyGrpName || "".equals(consistencyGrpName)) {
                        // fall back to the saved name of the HxJx form of the sequence
                        StringBuilder gmSeqBldr = new StringBuilder(sequence);
                        gmSeqBldr.setCharAt(3, 'J');
                        gmSeqBldr.setCharAt(0, 'H');
                        String gmSeq = gmSeqBldr.toString();
                        if (debug)
                            Log.debug(this, METHOD, "looking up mapping for seq: " + gmSeq);
                        consistencyGrpName = sessionMapOfSavedCGNames.get(sessionName).get(gmSeq);
                    }
                }
                
                if (debug)
                    Log.debug(this, METHOD, "setting " + driverPair.getSequenceName() + " as " + consistencyGrpName);

                // For GM and GMTurbo drivers the CG name is remembered. A driver name without "::"
                // has no source/target box pair to split, so that driver adds no mapping.
                if (driverPair.getType().equals("GMTurbo") || driverPair.getType().equals("GM")) {
                    savedConsistencyGrpName = consistencyGrpName;
                    if (!driverPair.getDriverName().contains("::")) {
                        continue;
                    }
                }

                // The driver name is expected as "<source>::<target>", and each half is
                // colon-separated with the box at index 1. Too few tokens throw
                // ArrayIndexOutOfBoundsException, which is handled below as the GM HxJx case.
                String[] lssSplit = driverPair.getDriverName().split("::");

                String sourceBox;
                String targetBox;
                String[] sourceBoxSplit = lssSplit[0].split(":");
                String[] targetBoxSplit = lssSplit[1].split(":");

                sourceBox = sourceBoxSplit[1];
                targetBox = targetBoxSplit[1];
                String lssA;
                String lssB;

                // Only the first pair of the driver is used as representative for cluster and I/O
                // group. A driver with no pairs is skipped.
                ArrayList<PairLocal> pairLocals = new ArrayList<PairLocal>(
                    Repository.pair.findPairsByDriver(driverPair.getDriverName(), sessionName, driverPair.getSequenceName()));
                if (pairLocals.isEmpty()) {
                    continue;
                }
                PairLocal pairLocal = pairLocals.get(0);
                
                if (debug) {
                    Log.debug(this, METHOD,
                        "first PairLocal cpset ID " + pairLocal.getCopysetID() + " driverID " + pairLocal.getDriverID());
                }
                String[] tokens;
                // For SVC drivers the box becomes the cluster constant plus the third
                // colon-separated token of the copyset ID and of the target ID. If either ID is
                // too short, the first source and target clusters from the sequence specifics are
                // used instead.
                if (driverPair.getDriverName().contains(SVCECConstants.deviceTypeConstantSVC())) {
                    String srcClusterName = SVCECConstants.clusterConstant() + ":";
                    String tgtClusterName = SVCECConstants.clusterConstant() + ":";
                    MMSVCSequenceSpecifics sequenceInfo = (MMSVCSequenceSpecifics) driverPair.getCgInfo().getSequenceSpecifics();

                    try {
                        tokens = pairLocal.getCopysetID().split(":");
                        srcClusterName += tokens[2];
                        tokens = pairLocal.getTargetID().split(":");
                        tgtClusterName += tokens[2];
                    } catch (ArrayIndexOutOfBoundsException aioobe) {
                        Log.exception(this, METHOD, aioobe);
                        if (debug)
                            Log.debug(this, METHOD, " SVC src cluster: " + Arrays.toString(sequenceInfo.getClusters())
                                + " target cluster " + Arrays.toString(sequenceInfo.getTgtClusters()) + " iogrp "
                                + sequenceInfo.getSrcIoGroup());
                        srcClusterName = sequenceInfo.getClusters()[0];
                        tgtClusterName = sequenceInfo.getTgtClusters()[0];
                    }

                    String srcIOGroup = sequenceInfo.getSrcIoGroup();
                    String tgtIOGroup = sequenceInfo.getTgtIoGroup();
                    // An I/O group missing from the sequence specifics is read from the parent ID
                    // of the volume's element, through getIOGroupFromDb.
                    if (null == srcIOGroup) {
                        srcIOGroup = getIOGroupFromDb(pairLocal.getSourceID());
                    }

                    if (null == tgtIOGroup) {
                        tgtIOGroup = getIOGroupFromDb(pairLocal.getTargetID());
                    }

                    sourceBox = srcClusterName;
                    targetBox = tgtClusterName;

                    lssA = SVCECConstants.ioGroupConstant() + ":" + srcIOGroup;
                    lssB = SVCECConstants.ioGroupConstant() + ":" + tgtIOGroup;
                    // The session's hwCG attribute replaces the CG name whenever its text is
                    // non-null. If the attribute itself is absent, the resulting
                    // NullPointerException skips the driver.
                    SessionAttributes.Value hwCG = sessinfo.getAttribute(SessionAttributes.Attribute.hwCG);
                    if (null != hwCG.toString()) {
                        consistencyGrpName = hwCG.toString();
                    }
                    if(debug) Log.debug(this, METHOD, "SVC CG: " + consistencyGrpName);
                } else if (driverPair.getDriverName().contains("XIV") || driverPair.getDriverName().contains("FLASHSYSTEM-A9000")) {
                    XIVSequenceSpecifics sequenceInfo = (XIVSequenceSpecifics) driverPair.getCgInfo().getSequenceSpecifics();
                    if (debug)
                        Log.debug(this, METHOD,
                            " XIV src cluster: " + sequenceInfo.getH1BoxID() + " target cluster " + sequenceInfo.getH2BoxID() + " pool0 "
                                + sequenceInfo.getH1Pool() + " pool1 " + sequenceInfo.getH2Pool());
                    sourceBox = sequenceInfo.getH1BoxID();
                    targetBox = sequenceInfo.getH2BoxID();

                    lssA = XIVECConstants.poolConstant() + ":" + sequenceInfo.getH1Pool().getNickname();
                    lssB = XIVECConstants.poolConstant() + ":" + sequenceInfo.getH2Pool().getNickname();

                    // if specified override it
                    SessionAttributes.Value h1CG = sessinfo.getAttribute(SessionAttributes.Attribute.h1CG);
                    SessionAttributes.Value h1Pool = sessinfo.getAttribute(SessionAttributes.Attribute.h1Pool);
                    SessionAttributes.Value h2CG = sessinfo.getAttribute(SessionAttributes.Attribute.h2CG);
                    SessionAttributes.Value h2Pool = sessinfo.getAttribute(SessionAttributes.Attribute.h2Pool);
                    if (null != h1Pool.toString()) {
                        lssA = h1Pool.toString();
                    }
                    if (null != h2Pool.toString()) {
                        lssB = h2Pool.toString();
                    }
                    
                    // When either host CG attribute is non-empty, both are joined with a colon.
                    // For example, "cgA" and "" give "cgA:".
                    if (!"".equals(h1CG.toString()) || !"".equals(h2CG.toString())) {
                        consistencyGrpName = h1CG.toString() + ":" + h2CG.toString();
                    }
                    if (debug) {
                        Log.debug(this, METHOD, "XIV / A9 use different poolA : " + lssA + " poolB: " + lssB + " CG: " + consistencyGrpName);
                    }

                } else {
                    // For all other drivers, the fourth token of each half is read as a decimal
                    // LSS and written as two lowercase hex digits, so "17" becomes "11". A
                    // non-numeric token throws NumberFormatException, and that driver is skipped.
                    lssA = ESSECConstants.lssConstant() + ":" + String.format("%02x", Integer.valueOf(sourceBoxSplit[3]));
                    lssB = ESSECConstants.lssConstant() + ":" + String.format("%02x", Integer.valueOf(targetBoxSplit[3]));
                }

                // The mapping keeps the roles in stored order (seqA, seqB) together with the
                // direction flag. Only the roles used to find site locations are swapped when the
                // direction is false.
                String[] sequenceNameSplit = driverPair.getSequenceName().split("-");
                String seqA = sequenceNameSplit[0];
                String seqB = sequenceNameSplit[1];
                String srcRole = seqA;
                String tgtRole = seqB;
                if (!direction) {
                    srcRole = seqB;
                    tgtRole = seqA;
                }
                LSSMappingInfo lssMappingInfo = new LSSMappingInfo(seqA, sourceBox, lssA, // source device/StorageName + LSS/Pool/iogrp
                    seqB, targetBox, lssB, // tgt device/storageName + LSS/Pool/iogrp
                    sessionName, direction, // session name and direction of seq
                    sessionMapOfSavedSeqNamesToType.get(sessionName).get(driverPair.getSequenceName()), // seq Type
                    consistencyGrpName); // CG name

                // Roles are turned into site location names. getRoleMappingToSite builds the
                // session's role map on demand if it is missing.
                String srcLocation = getRoleMappingToSite(srcRole, sessionName);
                String tgtLocation = getRoleMappingToSite(tgtRole, sessionName);
                if (debug) {
                    Log.debug(this, METHOD,
                        "attempt to add src location " + srcLocation + " tgtLoc " + tgtLocation + " to list: " + lssMappingInfo);
                }
                
                if (!lssMappingInfoList.contains(lssMappingInfo)) {
                    lssMappingInfoList.add(lssMappingInfo);
                }

                // Merge step. For a new source site, a TargetMappingList holding this driver's
                // list is created. Otherwise the entry is appended to the existing list for the
                // target site, or a new list is started for it.
                TargetMappingList targetsMapping = siteHashMappingSourceToTgtSites.get(srcLocation);
                if (null == targetsMapping) {
                    targetsMapping = new TargetMappingList();
                    targetsMapping.put(tgtLocation, lssMappingInfoList);
                } else {
                    List<LSSMappingInfo> targets = targetsMapping.get(tgtLocation);
                    if (null == targets) {
                        targets = new ArrayList<LSSMappingInfo>();
                        targets.add(lssMappingInfo);
                    } else {
                        targets.add(lssMappingInfo);
                    }
                    // TargetMappingList.put keeps the first list stored for a key. Appending in
                    // place is therefore what extends an existing list, and this call only stores
                    // a newly created one.
                    targetsMapping.put(tgtLocation, targets);
                }
                // putIfAbsent stores only a newly created TargetMappingList. An existing one has
                // already been changed in place above.
                siteHashMappingSourceToTgtSites.putIfAbsent(srcLocation, targetsMapping);
            } catch (NullPointerException npe) {
                Log.exception(this, METHOD, npe);
                continue;
            } catch (NumberFormatException nfe) {
                Log.exception(this, METHOD, nfe);
                continue;
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // Expected when the driver or sequence name splits into too few tokens, as happens
                // for GM HxJx sequences. It is logged at debug level only.
                Log.debug(this, METHOD, "GM HxJx sequence " + driverPair.getSequenceName() + " expects to catch AAOBE, continue to next driver pair");
                continue;
            } catch (PatternSyntaxException pse) {
                Log.exception(this, METHOD, pse);
                continue;
            } catch (ControlException e) {
                Log.exception(this, METHOD, e);
                continue;
            } catch (IllegalFormatConversionException e) {
                Log.exception(this, METHOD, e);
                continue;
            }
        }
    }

    /**
     * A method to convert boxes. If box represents decimal values then we will convert it into hex First make sure
     * consistencyGroupName is not null before passing it as a parameter
     * 
     * @param consistencyGrpName - desired name
     * @return String
     */
    private String convertToHex(String consistencyGrpName) {
        // Turns a purely decimal name into uppercase hex with a minimum width of two, padded with
        // a space. For example, "10" gives " A", "255" gives "FF" and "300" gives "12C". Any other
        // text is returned unchanged, and null returns null.
        final String METHOD = "convertToHex()";
        Log.entry(this, METHOD, consistencyGrpName);
        if (consistencyGrpName != null) {
            try {
                Integer decToHex = Integer.parseInt(consistencyGrpName);
                consistencyGrpName = String.format("%2x", decToHex).toUpperCase();
            } catch (NumberFormatException nfe) {
                // not a decimal value, keep the name as is
            } catch (IllegalFormatException ife) {
                // keep the name as is
            }
            if(debug)Log.debug(this, METHOD, "CG name converted to hex?" + consistencyGrpName);
            return consistencyGrpName;
        }

        return null;

    }

    /**
     * Looks up the element for the given ID and splits its parent ID on colons. The fourth token
     * is taken as the I/O group. For example, "A:B:C:D" yields "D". With fewer tokens the result
     * is null, and the exception is logged.
     */
    private String getIOGroupFromDb(String pairID) {
        final String METHOD = "getIOGroup";
        Log.entry(this, METHOD);
        String ioGroup = null;
        ECMgr ecMgr = CSM.getECMgr();
        Element e = (Element) ecMgr.getElement(pairID).getEntities()[0];
        String parentID = e.getParentID();
        StringTokenizer st = new StringTokenizer(parentID, ":");
        try {
            st.nextToken(); // discard SAN:
            st.nextToken(); // discard SVC: / DS8000: / whatever
            st.nextToken(); // discard cluster host specifier:
            ioGroup = st.nextToken(); // store I/O group value.
        } catch (NoSuchElementException nse) {
            Log.exception(this, METHOD, nse);
        }
        Log.trace(this, METHOD, "ioGroup= " + ioGroup);
        Log.exit(this, METHOD);
        return ioGroup;
    }

    /**
     * Turns each branch of the session's RoleToPositionMapping into one SiteTopologyInfo row.
     * Every role of every sequence in the branch becomes a SiteBoxInfo, placed at the column
     * determineColumn gives that role. A failing branch is logged and contributes no row.
     */
    protected synchronized void buildSiteTopologyOverview(String sessionName) {
        final String METHOD = "buildSiteTopologyOverview";
        SiteBoxInfo siteBoxInfo = null;

        RoleToPositionMapping roleToPositionMapping = sessionRoleToPositionMapping.get(sessionName);
        ArrayList<ArrayList<SequenceInfo>> branches = roleToPositionMapping.getLists();
        ArrayList<SystemRole> sessionSystemAndRole = sessionManager.getSessionSystemsAndRoles(sessionName).getDevices();
        // sysRole carries over from one role to the next. A role with no matching device therefore
        // reuses the previous role's SystemRole, or this empty one if it is the first.
        SystemRole sysRole = new SystemRole();

        // A cache from role name to SystemRole for this call. The first miss fills it with every
        // device of the session.
        HashMap<String, SystemRole> roleToSystemRoleMapping = new HashMap<String, SystemRole>();
        for (ArrayList<SequenceInfo> branch : branches) {
            try {
                
                SiteTopologyInfo newSiteRow = new SiteTopologyInfo();
                for (SequenceInfo sequenceInfo : branch) {
                    String[] roles = sequenceInfo.getSequenceName().split("-");
                    
                    for (String role : roles) {
                        String siteLocationPri = getRoleMappingToSite(role, sessionName);
                        
                        // On a miss, all devices are scanned: the one with the matching role is
                        // selected and every device is recorded. A role absent from the device
                        // list misses again each time and leaves sysRole unchanged.
                        if (!roleToSystemRoleMapping.containsKey(role)) {
                            for (SystemRole systemRole : sessionSystemAndRole) {
                                if(systemRole.getRole().equals(role)){
                                    sysRole = systemRole;
                                }
                                roleToSystemRoleMapping.put(systemRole.getRole(), systemRole);
                            }
                        } else {
                            sysRole = roleToSystemRoleMapping.get(role);
                        }
                        // The box's location pairs the role number with the site location name
                        // mapped from the role.
                        SiteLocation siteLocObj = new SiteLocation(sysRole.getRoleNumber(), siteLocationPri);
                        siteBoxInfo = new SiteBoxInfo(sysRole, siteLocObj);
                        if (debug) Log.debug(this, METHOD, "add site box " + siteBoxInfo.toString());
                        newSiteRow.addSiteBox(roleToPositionMapping.determineColumn(sessionName, role), siteBoxInfo);
                    }
                }
                if (debug) Log.debug(this, METHOD, "add " + newSiteRow.toString());
                // The result only records whether the overview accepted the row. It is logged and
                // otherwise ignored.
                boolean wasAddedtoSiteTopo = siteTopology.addASiteTopologyInfo(newSiteRow);
                if (debug) Log.debug(this, METHOD, "was added " + wasAddedtoSiteTopo + " " + siteTopology.toString());

            } catch (Exception e) {
                Log.exception(this, METHOD, e);
            }
        }
    }

    HashMap<String, RoleToPositionMapping> sessionToRolePositionMap = new HashMap<String, RoleToPositionMapping>();

    /**
     * Per-session layout of sequences into branches, built once at construction. Each branch is an
     * ordered chain of linked sequences. getLists feeds the topology rows, and determineColumn
     * derives the column of a role within those chains.
     */
    class RoleToPositionMapping {
        String sessName;
        SessionInfo sessInfo;
        ArrayList<String> participaginSeqs;
        /**
         * Starts empty. buildSortedSequenceMapForSession appends to this same list and then
         * returns it, so the assignment in the constructor stores the same object.
         */
        ArrayList<ArrayList<SequenceInfo>> listofSortedSequences = new ArrayList<ArrayList<SequenceInfo>>();
        ArrayList<SequenceInfo> sortedSequences = new ArrayList<SequenceInfo>();

        /**
         * sessInfo must be assigned before the branch build, because
         * buildSortedSequenceMapForSession reads it.
         */
        RoleToPositionMapping(String sessionName) {
            this.sessName = sessionName;
            this.sessInfo = sessionManager.getSessionInfo(sessionName);
            this.participaginSeqs = sessInfo.getParticipatingSequences();
            this.listofSortedSequences = buildSortedSequenceMapForSession(sessionName);
        }

        public ArrayList<ArrayList<SequenceInfo>> getLists() {
            return listofSortedSequences;
        }

        /*
         * Sorts the sequences of the session into branches.
         */
        private synchronized ArrayList<ArrayList<SequenceInfo>> buildSortedSequenceMapForSession(String sessionName) {
            // Each sequence either starts a branch or is inserted into existing branches next to
            // the sequence it links to. Orientation is source-to-target as stored when the
            // direction is true, and reversed when it is false.
            final String METHOD = "buildSortedSequenceMapForSession()";
            SequenceInfo[] seqInfoList = sessInfo.getSequences();
            // This is an alias of the field, so isInBranch, which reads the field, sees branches
            // added earlier in this loop.
            ArrayList<ArrayList<SequenceInfo>> listofSortedSequencesLoc = listofSortedSequences;

            Log.entry(this, METHOD, sessionName);
            int numBranches = 0;
            
            for (SequenceInfo sequenceInfoToAdd : seqInfoList) {
                // A sequence that is non-participating, point-in-time/snapshot or GM is dropped
                // when the session has ESS/DS copysets, when it has no pairs, or when the session
                // has SVC copysets and its name contains "I". Otherwise it is kept.
                if (!sessInfo.isSequenceParticipating(sequenceInfoToAdd)
                    || sequenceInfoToAdd.isBaseCopyTypePointInTimeOrSnapshot() || sequenceInfoToAdd.getBaseCopyType().equals("GM")) {
                    if (sessInfo.containsESSDSCopySets() || sequenceInfoToAdd.getTotalNumPairs() < 1
                        || (sessInfo.containsSVCCopySets() && sequenceInfoToAdd.getSequenceName().contains("I"))) {
                        continue;
                    } else {
                        if (debug)
                            Log.debug(this, METHOD, " NON ESSDS detected GM  role - dont skip: " + sequenceInfoToAdd.getSequenceName());
                    }
                }

                if (debug)
                    Log.debug(this, METHOD, " check for MT and numbranches not 0 " + (numBranches != 0 && !sessInfo.isMultiTargetRules()));
                // If numbranches is 0, the first line makes a new branch
                if ((numBranches == 0 || sessInfo.isMultiTargetRules()) && (!isInBranch(sequenceInfoToAdd))) {
                    if (debug)
                        Log.debug(this, METHOD, "Creating new branch for " + sequenceInfoToAdd.getSequenceName());
                    ArrayList<SequenceInfo> newBranch = new ArrayList<SequenceInfo>();
                    newBranch.add(sequenceInfoToAdd);
                    listofSortedSequencesLoc.add(newBranch);
                    numBranches++;
                } else {
                    /*
                     * For each Branch try to add the sequence
                     */
                    for (ArrayList<SequenceInfo> branch : listofSortedSequencesLoc) {
                        int index = 0;
                        boolean modified = false;

                        for (SequenceInfo seqInfoInBrnch : branch) {
                            String[] splitRole = sequenceInfoToAdd.getSequenceName().split("-");
                            String initSrc = splitRole[1];
                            String initTgt = splitRole[0];
                            /* Invert the original sequence if needed (seqdirection)*/
                            if (sequenceInfoToAdd.getSeqDirection()) {
                                initSrc = splitRole[0];
                                initTgt = splitRole[1];
                            }

                            String[] splitRoleCompare = seqInfoInBrnch.getSequenceName().split("-");
                            String compareSrc = splitRoleCompare[1];
                            String compareTgt = splitRoleCompare[0];

                            if (seqInfoInBrnch.getSeqDirection()) {
                                compareSrc = splitRoleCompare[0];
                                compareTgt = splitRoleCompare[1];
                            }

                            if (debug)
                                Log.debug(this, METHOD, "compare this " + initSrc + "-" + initTgt);
                            if (debug)
                                Log.debug(this, METHOD, "\t \t \t compare to " + compareSrc + "-" + compareTgt);

                            /* Check to see if the new sequence is related to any other sequence */
                            if (initSrc.equals(compareTgt) || initTgt.equals(compareTgt)) {
                                if (debug)
                                    Log.debug(this, METHOD, "place after" + seqInfoInBrnch.getSequenceName());
                                modified = true;
                                // The loop breaks right after this insertion, so the branch's
                                // iterator is not advanced after it has changed.
                                branch.add(index + 1, sequenceInfoToAdd);
                            } else if (initTgt.equals(compareSrc)) {
                                if (debug)
                                    Log.debug(this, METHOD, "place before" + seqInfoInBrnch.getSequenceName());
                                modified = true;
                                branch.add(index, sequenceInfoToAdd);
                            }

                            if (debug)
                                Log.debug(this, METHOD, "increment index " + index);
                            index++;
                            if (modified)
                                break;
                        }
                    }
                }
            }

            if (debug)
                Log.debug(this, METHOD,
                    "sess " + sessionName + " numBranches " + numBranches + " listofSortedSequences " + listofSortedSequencesLoc.toString());

            return listofSortedSequencesLoc;
        }

        /**
         * Reports whether the sequence shares a role with a sequence already in a branch,
         * comparing oriented source and target. An entry with the same source but a different
         * target sets the result back to false. The check for an early stop runs only before each
         * new branch. For example, with [H1-H2], H2-H3 gives true and H1-H3 gives false.
         */
        private synchronized boolean isInBranch(SequenceInfo sequenceInfo) {
            final String METHOD = "isInBranch";

            String[] splitRole = sequenceInfo.getSequenceName().split("-");
            String initSrc = splitRole[1];
            String initTgt = splitRole[0];
            if (sequenceInfo.getSeqDirection()) {
                initSrc = splitRole[0];
                initTgt = splitRole[1];
            }

            boolean isInBranch = false;
            if (debug)
                Log.entry(this, METHOD, initSrc + "-" + initTgt);

            for (ArrayList<SequenceInfo> branch : listofSortedSequences) {
                if (isInBranch)
                    break;
                for (SequenceInfo seqInBranch : branch) {
                    String[] splitRoleinBranch = seqInBranch.getSequenceName().split("-");
                    String branchSeqSource = splitRoleinBranch[1];
                    String branchSeqTarget = splitRoleinBranch[0];

                    if (seqInBranch.getSeqDirection()) {
                        branchSeqSource = splitRoleinBranch[0];
                        branchSeqTarget = splitRoleinBranch[1];
                    }

                    if (debug)
                        Log.debug(this, METHOD, "compare this " + branchSeqSource + "-" + branchSeqTarget);

                    if (branchSeqSource.equals(initSrc)) {
                        if (!branchSeqTarget.equals(initTgt)) {
                            isInBranch = false;
                            if (debug)
                                Log.debug(this, METHOD, "same source target different");
                        }
                    }
                    else if (branchSeqTarget.equals(initSrc) || branchSeqTarget.equals(initTgt) || branchSeqSource.equals(initTgt)) {
                        if (debug)
                            Log.debug(this, METHOD, "source different, target same as source or target");
                        isInBranch = true;
                    }
                }

            }
            if (debug)
                Log.exit(this, METHOD, isInBranch);
            return isInBranch;
        }

        /**
         * Determine the column associated with the role provided.
         * 
         * @param sessionName
         * @param roleName
         * @return Integer
         *         The column position for this role Mapped from StateMgr*
         */
        public int determineColumn(String sessionName, String roleName) {
            // Starts from the role's position in the copy rules. Each branch is then flattened
            // into the distinct roles of its oriented sequences, in order, and the role's index in
            // the first branch that contains it becomes the column. For example, [H1-H2, H2-H3]
            // gives [H1, H2, H3], so H3 is column 2. If no branch contains the role, the
            // copy-rules position is kept.
            String METHOD = "determineColumn()";
            SessionInfo sessInfo = sessionManager.getSessionInfo(sessionName);
            int column = 0;
            /* Use the StateMgr to get the column for this role on the copy rules table */
            column = sessInfo.getCopyRules().getRolePosition(roleName);
            int initialColumn = column;

            if (null == sessionSequenceDirectionMapping) {
                buildSessionSequenceDirectionMapping(sessionName); // for cached map
            }

            // The layout is fetched from the enclosing map by session name, not taken from this
            // instance. This works only once initialize has stored the mapping for the session.
            RoleToPositionMapping roleToPositionMapping = sessionRoleToPositionMapping.get(sessionName);
            ArrayList<SequenceInfo> sortedSequenceInfos = new ArrayList<SequenceInfo>();
            
            for(int i = 0; i < roleToPositionMapping.getLists().size(); i++) {
                sortedSequenceInfos = roleToPositionMapping.getLists().get(i);
                ArrayList<String> sortedRoles = new ArrayList<String>();
                for (SequenceInfo sequence : sortedSequenceInfos) {
                    String[] roles = sequence.getSequenceName().split("-");
                    String firstRoleToAdd = roles[1];
                    String secndRoleToAdd = roles[0];

                    if (debug)
                        Log.debug(this, METHOD, "seq dir " + sequence.getSeqDirection());
                    if (sequence.getSeqDirection()) {
                        firstRoleToAdd = roles[0];
                        secndRoleToAdd = roles[1];
                    }
                    if (!sortedRoles.contains(firstRoleToAdd)) {
                        sortedRoles.add(firstRoleToAdd);
                    }
                    if (!sortedRoles.contains(secndRoleToAdd)) {
                        sortedRoles.add(secndRoleToAdd);
                    }
                }
                if (debug)
                    Log.debug(this, METHOD, "sorted roles " + sortedRoles.toString());
                initialColumn = sortedRoles.indexOf(roleName);
                if (initialColumn >= 0) {
                    Log.exit(this, METHOD, roleName + " found located at branch " + i + " col " + initialColumn);
                    column = initialColumn;
                    break;
                } else {
                    Log.exit(this, METHOD, roleName + " not found located at branch " + i + " col " + column);
                }
            }            

            return column;
        }
        
        /**
         * Returns the participating-sequence list captured from the session info at construction.
         */
        public List<String> getSortedListOfSeqs() {
            return participaginSeqs;
        }
    }

    /**
     * Reads the cached role-to-location map. If the session has no map yet (caught as a null
     * pointer) or the role is missing, the session's map is rebuilt and read once more. The result
     * can still be null.
     */
    protected String getRoleMappingToSite(String role, String sessionName) {
        final String METHOD = "getRoleMappingToSite";
        String roleMapping = null;
        try {
            roleMapping = sessionSiteRoleMapping.get(sessionName).get(role);
            if (null == roleMapping) {
                roleMapping = buildSessionSiteRoleMapping(sessionName).get(sessionName).get(role);
            }
        } catch (NullPointerException npe) {
            roleMapping = buildSessionSiteRoleMapping(sessionName).get(sessionName).get(role);
        }

        return roleMapping;
    }

    /**
     * method for building the seccion site role mapping. Each role
     * should map to a site, which is used to build the site topology overview.
     * 
     * @param sessionName
     * @return HashMap of session name to the role to location mapping
     */
    protected synchronized HashMap<String, HashMap<String, String>> buildSessionSiteRoleMapping(String sessionName) {
        final String METHOD = "buildSessionSiteRoleMapping";
        SessionInfo sessInfo = sessionManager.getSessionInfo(sessionName);
        HashMap<String, String> roleMapForSession = new HashMap<String, String>();

        // Every role of a site is mapped to each of that site's location names in turn, so the
        // last location wins. A role listed under several sites ends up with the last site's
        // location. Sites without roles or location names add nothing.
        for (SessionSite site : sessInfo.getSites()) {
            if (site.getRoles() != null) {
                if (site.getLocationNames() != null) {
                    String[] roleNames = site.getRoles();
                    for (String roleName : roleNames) {
                        for (String locname : site.getLocationNames()) {
                            if (debug)
                                Log.debug(this, METHOD, sessionName + " checking site: " + site.getName() + " add key: roleName " + roleName + ": locname " + locname);
                            roleMapForSession.put(roleName, locname);
                        }
                    }
                }
            }
        }
        // The session's entry is replaced and the whole shared map is returned, so callers index
        // it by session name again.
        sessionSiteRoleMapping.put(sessionName, roleMapForSession);

        return sessionSiteRoleMapping;
    }

    /**
     * Comparator for Sequence objects. It orders a chain (a sequence whose target is the other's
     * source comes first), then sequences containing productionRole, then by the numeric part of
     * the source role. productionRole must be set before compare runs, because it is used in
     * contains calls.
     */
    @SuppressWarnings("unused")
    private class SequenceSortHelper implements Comparator<Sequence>, Serializable {
        final String METHOD = "SequenceSortHelper";
        private static final long serialVersionUID = 1217969694195786401L;
        private String productionRole;

        public String getProductionRole() {
            return this.productionRole;
        }

        public void setProductionRole(String productionRole) {
            this.productionRole = productionRole;
        }

        @Override
        public int compare(Sequence thisSeq, Sequence otherSeq) {
            int SAME = 0, LESS = -1, GREATER = 1;

            /*
             * otherSource1 and otherTarget2 is to compare the source and target to the
             * other sequence
             * so that we can tell if its lesser greater or equal
             */
            String otherSrcRoleToCompare = null, thissrcRoleToCompare = null, otherTgtRoleToCompare = null,
                thistgtRoleToCompare = null;

            if (debug)
                Log.debug(this, METHOD, "Comparing " + thisSeq.getName() + " to " + otherSeq.getName() + " prod " + productionRole);

            if (thisSeq.equals(otherSeq)) {
                if (debug)
                    Log.debug(this, METHOD, "equal");
                return SAME;
            }

            // are we source reversed or target reversed?
            if (otherSeq.getSequenceDirection()) { // true, true or false
                otherSrcRoleToCompare = otherSeq.getSourceRole();
                thissrcRoleToCompare = thisSeq.getSourceRole();
                otherTgtRoleToCompare = otherSeq.getTargetRole();
                thistgtRoleToCompare = thisSeq.getTargetRole();
            } else { // only if false
                otherSrcRoleToCompare = otherSeq.getTargetRole();
                thissrcRoleToCompare = thisSeq.getTargetRole();
                otherTgtRoleToCompare = otherSeq.getSourceRole();
                thistgtRoleToCompare = thisSeq.getSourceRole();
            }

            // Chain rule: when the other sequence starts where this one ends, this sequence sorts
            // first. When this one starts where the other ends, it sorts after.
            if (otherSrcRoleToCompare.equals(thistgtRoleToCompare)) {
                if (debug)
                    Log.debug(this, METHOD, "less1");
                return LESS;
            } else if (otherTgtRoleToCompare.equals(thissrcRoleToCompare)) {
                if (debug)
                    Log.debug(this, METHOD, "greater1");
                return GREATER;
            }

            // Sequences whose names contain the production role sort before those that do not.
            // Between two such sequences, the one whose source is the production role comes first.
            if (thisSeq.getName().contains(productionRole)) {
                if (!otherSeq.getName().contains(productionRole)) {
                    if (debug)
                        Log.debug(this, METHOD, "less2");
                    return LESS;
                } else {
                    if (thissrcRoleToCompare.equals(productionRole)) {
                        if (debug)
                            Log.debug(this, METHOD, "less22");
                        return LESS;
                    } else if (otherSrcRoleToCompare.equals(productionRole)) {
                        if (debug)
                            Log.debug(this, METHOD, "greater22");
                        return GREATER;
                    }
                }
            }

            if (otherSeq.getName().contains(productionRole)) {
                if (debug)
                    Log.debug(this, METHOD, "greater4");
                return GREATER;
            }

            // The fallback compares the digits after the first character of the source roles. For
            // example, this source "H3" against other source "H1" gives 1 < 3, so this sorts
            // after. Roles without a numeric suffix throw NumberFormatException.
            if (Integer.valueOf(otherSrcRoleToCompare.substring(1)) < Integer.valueOf(thissrcRoleToCompare.substring(1))) {
                if (debug)
                    Log.debug(this, METHOD, "greater3");
                return GREATER;
            } else {
                if (debug)
                    Log.debug(this, METHOD, "less3");
                return LESS;
            }

        }
    }
    
    /**
     * This method will store the cached sequence info so that the UI doesnt have to go back to the database.
     */
    protected void buildCachedStateManagerObjects(String sessionName) {
        // Both saved maps are emptied on every call, so they hold only this session's data
        // afterwards. buildLSSMappingInfo must therefore run right after this call for the same
        // session, as initialize does.
        final String METHOD = "buildCachedStateManagerObjects()";
        HashMap<String, String> savedConsistencyGrpNames = new HashMap<String, String>();
        HashMap<String, String> savedSeqNamesType = new HashMap<String, String>();
        sessionMapOfSavedCGNames.clear();
        sessionMapOfSavedSeqNamesToType.clear();
        String userDefinedCGName;
        String copyType;

        StateMgr sm = sessionManager.getSessionStateMgr(sessionName);
        if (sm != null) {
            // Settable role pairs are only logged. Whether a sequence is settable does not change
            // what is stored below.
            Collection<String> settableSeqs = sm.getRolePairsWithSettableCGName();
            
            settableSeqs.forEach(setting -> {
                if(debug)Log.debug(this, METHOD, "all settable seq " + setting);
            });
            
            for (SequenceInfo seq : sm.getSequences()) {
                userDefinedCGName = seq.getUserDefinedCGName();
                copyType = seq.getBaseCopyType();
                // The copy type "HSIB" is stored as "HS", so that the mappings show the base type.
                if (copyType.equals("HSIB")) copyType = "HS";
                savedSeqNamesType.put(seq.getSequenceName(), copyType);
                // Only sequences with a non-null user-defined CG name get an entry. Others fall
                // through to the hardware-name lookup in buildLSSMappingInfo.
                if (null != userDefinedCGName) { // normal proc
                    if (!settableSeqs.contains(seq.getSequenceName())) {
                        if(debug)Log.debug(this, METHOD, "not in settable sequences");
                    } 
                    if(debug)
                        Log.debug(this, METHOD, "settable seq " + seq.getSequenceName() + " cgname " + userDefinedCGName);
                    savedConsistencyGrpNames.put(seq.getSequenceName(), userDefinedCGName);
                } else {
                    if(debug)Log.warning(this, METHOD, "User defined CG name was null.");
                }
            }
            
            sessionMapOfSavedCGNames.put(sessionName, savedConsistencyGrpNames);
            sessionMapOfSavedSeqNamesToType.put(sessionName, savedSeqNamesType);
        } else {
            // Without a state manager the maps stay empty for this session. Later lookups by
            // session name in buildLSSMappingInfo then hit a null pointer, and each such driver is
            // skipped.
            Log.warning(this, METHOD, "State manager is null");
        }
    }

    /**
     * Cache the boolean storing translation direction of the sequence
     * @param sessionName
     *
     * @return mapping of session name to sequence directions
     */
    protected synchronized HashMap<String, HashMap<String, Boolean>> buildSessionSequenceDirectionMapping(String sessionName) {
        // Copies the session's sequence-name-to-direction table into a HashMap and replaces the
        // session's entry. The whole shared map is returned.
        final String METHOD = "buildSessionSequenceDirectionMapping()";
        HashMap<String, Boolean> sessionSequenceDirectionMap = new HashMap<String, Boolean>();        
        Hashtable<String, Boolean> sequenceInfoMap = getSequenceInfoMap(sessionName);
        
        sequenceInfoMap.forEach((seqNameKey, sequenceDirection) -> sessionSequenceDirectionMap.put(seqNameKey, sequenceDirection));
        sessionSequenceDirectionMapping.put(sessionName, sessionSequenceDirectionMap);

        return sessionSequenceDirectionMapping;
    }

    /**
     * Get the direction mapping as a Hashtable.
     * 
     * @param sessionName
     * @return Hashtable<String, Boolean>
     */
    private Hashtable<String, Boolean> getSequenceInfoMap(String sessionName) {
        // Directions come straight from the session info's sequences. If two sequences share a
        // name, the later one wins.
        SessionInfo sessInfo = sessionManager.getSessionInfo(sessionName);
        SequenceInfo[] seqInfoList = sessInfo.getSequences();
        Hashtable<String, Boolean> sequenceInfoMap = new Hashtable<String, Boolean>();
        for (SequenceInfo sequences : seqInfoList) {
            if(debug)
                Log.debug(this, "getSequenceInfoMap", sessionName + " seq " + sequences.getSequenceName() + " dir " + sequences.getSeqDirection());
            sequenceInfoMap.put(sequences.getSequenceName(), sequences.getSeqDirection());
        }
        return sequenceInfoMap;
    }

    /**
     * Maps each site of the session's copy rules to the first location name of that site.
     * @param sessionName
     * @return mapping of session name to site names to location names
     */
    protected synchronized HashMap<String, HashMap<String, String>> buildSessionSiteBoxMapping(String sessionName) {
        // Maps each site named in the copy rules to the first location name of the session site
        // with the same name. The first site with a matching name decides, and a site without
        // location names gets no entry. The state manager is looked up statically here, not
        // through the session manager.
        final String METHOD = "buildSessionSiteBoxMapping";
        SessionInfo sessInfo = sessionManager.getSessionInfo(sessionName);
        HashMap<String, String> boxSiteMapForSession = new HashMap<String, String>();
        String siteName;
        SessionSiteRoleMap siteRoleMap;
        SessionSiteRoleMap[] sessSiteRoleMapArray = StateMgr.getStateMgr(sessionName).getCopyRules().getSessionSites();
        for (int ii=0; ii<sessSiteRoleMapArray.length; ii++){
            siteRoleMap = sessSiteRoleMapArray[ii];
            siteName = siteRoleMap.getSiteName();
            for (SessionSite site : sessInfo.getSites()) {         
                if(siteName.equals(site.getName())) {                    
                    if (site.getLocationNames() != null && site.getLocationNames().length > 0) {
                        siteName = site.getLocationNames()[0];
                        if (debug) Log.debug(this, METHOD, sessionName + " adding site: " + site.getName() + ": siteName " + siteName);
                        boxSiteMapForSession.put(site.getName(), siteName);
                    }
                    break;
                }                
            }    
        }
        sessionSiteBoxMapping.put(sessionName, boxSiteMapForSession);
        return sessionSiteBoxMapping;
    }

    /**
     * Helper method for getting the mapping information when from the pair repository instead of the driver repository
     * @param sessionName
     * @return List<LSSMappingInfo>
     */
    private List<LSSMappingInfo> buildLSSMappingInfoUsingPairRepo(String sessionName) {
        // Builds mappings from stored pairs instead of drivers. It works per sequence, skipping
        // point-in-time/snapshot copies and any sequence with a role starting with "J", and
        // records one entry per distinct source LSS whose pair spans two different boxes.
        final String METHOD = "buildLSSMappingInfoUsingPairRepo()";
        List<LSSMappingInfo> lssMappingInfoList = new ArrayList<LSSMappingInfo>();
        SessionInfo sessInfo = sessionManager.getSessionInfo(sessionName);
        SequenceInfo[] seqInfoList = sessInfo.getSequences();

        for (SequenceInfo seqInfo : seqInfoList) {
            String seqName = seqInfo.getSequenceName();
            String seqGroup = seqInfo.getUserDefinedCGName();
            Boolean seqDirection = seqInfo.getSeqDirection();
            if(debug)Log.debug(this, METHOD, "Processing sequence " + seqName);
            if (seqInfo.isBaseCopyTypePointInTimeOrSnapshot()) {
                Log.warning(this, METHOD, "Sequence is PIT or Snap, return");
                continue;
            }
            if (null == seqInfoList || seqInfoList.length < 1) {
                Log.warning(this, METHOD, "Sequence info list was null or less than 1 sequences for session " + sessionName);
                continue;
            }

            // The roles are split at the first hyphen, so "H1-H2" gives source "H1" and target
            // "H2".
            String sourceRole = seqName.substring(0, seqName.indexOf("-"));
            String targetRole = seqName.substring(seqName.indexOf("-") + 1);

            if (sourceRole.startsWith("J") || targetRole.startsWith("J")) {
                // seqGroup is assigned the same value it already has before the sequence is
                // skipped.
                seqGroup = seqInfo.getUserDefinedCGName();
                Log.warning(this, METHOD, "ignoring role " + sourceRole + " or " + targetRole + " continue loop.");
                continue;
            }

            Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(seqName, sessionName);
            // Tracks the source LSS IDs already handled for this sequence, so only the first pair
            // from each LSS produces a mapping.
            HashSet<String> alreadyAddedStorageSystemSet = new HashSet<String>(10);
            
            for (PairLocal pairLocal : pairs) {
                ESSVolumeIdentification srcVolIdentification;
                ESSVolumeIdentification tgtVolIdentification;
                try {
                    srcVolIdentification = new ESSVolumeIdentification(pairLocal.getSourceID());
                    tgtVolIdentification = new ESSVolumeIdentification(pairLocal.getTargetID());
                    if (debug) {
                        Log.debug(this, METHOD, "Attempting to get site location with boxname src " + pairLocal.getSourceID() + " target "
                            + pairLocal.getTargetID());
                    }
                    
                    // add returns false for an LSS already seen. The LSS is recorded even when its
                    // pair stays within one box, so later pairs from that LSS are then skipped as
                    // well.
                    boolean doProcess = alreadyAddedStorageSystemSet.add(srcVolIdentification.getLSSId());
                    if (!srcVolIdentification.getBoxName().equals(tgtVolIdentification.getBoxName()) && doProcess == true) {
                        if (debug) {
                            Log.debug(this, METHOD, "SRCBox " + srcVolIdentification.getStorageType() + ":" + srcVolIdentification.getBoxName()
                                + " elem id " + srcVolIdentification.getElementID());
                        }
                        if (debug) {
                            Log.debug(this, METHOD, "TGTBox " + tgtVolIdentification.getBoxName());
                        }

                        SiteLocation sourceLocation, targetLocation;
                        // The two site lookups differ only in order. Their results appear only in
                        // the debug log, while the mapping carries the volume identifications
                        // themselves.
                        if (seqDirection) {
                            sourceLocation = HardwareManager.findSiteLocationByBoxTypeAndSN(srcVolIdentification.getBoxName());
                            targetLocation = HardwareManager.findSiteLocationByBoxTypeAndSN(tgtVolIdentification.getBoxName());
                        } else {
                            // t2t1 seq dir = false
                            targetLocation = HardwareManager.findSiteLocationByBoxTypeAndSN(tgtVolIdentification.getBoxName());
                            sourceLocation = HardwareManager.findSiteLocationByBoxTypeAndSN(srcVolIdentification.getBoxName());
                        }

                        LSSMappingInfo lssMappingInfo = new LSSMappingInfo(
                            sourceRole,
                            srcVolIdentification,
                            targetRole,
                            tgtVolIdentification,
                            sessionName,
                            seqDirection, // session name and direction of seq
                            seqInfo.getBaseCopyType(),
                            seqGroup);

                        if (debug) {
                            Log.debug(this, METHOD, "adding location " + sourceLocation + " tgtLoc " + targetLocation + " to list: " + lssMappingInfo);
                        }
                        lssMappingInfoList.add(lssMappingInfo);

                    } else {
                        if (debug)
                            Log.debug(this, METHOD, "Skipping box element " + srcVolIdentification.getLSSId() + " for session " + sessionName
                                + " source and target are the same. Was the element already processed: " + doProcess);
                    }
                } catch (VolumeBuildException e) {
                    Log.exception(this, METHOD, e);
                }

            }
            if(debug)Log.debug(this, METHOD, "Done Processing sequence " + seqName);
        }

        return lssMappingInfoList;
    }

    /**
     * Returns the live overview that initialize clears and refills, not a copy.
     */
    @Override
    public SiteTopologyOverview getCachedSiteTopology() {
        return this.siteTopology;
    }
    /**
     * Returns the mapping produced by the most recent rebuild. Each initialize replaces the
     * reference.
     */
    @Override
    public SiteToSiteMappingInfo getCachedSiteToSiteMappingInfo() {
        return this.cachedSiteMapping;
    }

    @Override
    public boolean isInitilized() {
        return this.isInitialized.get();
    }

    /**
     * Stops the synchronizer and marks the repository uninitialized. The cached data itself is
     * left in place.
     */
    @Override
    public void shutdown() {
        final String METHOD = "shutdown()";
        Log.entry(this, METHOD);
        synchronizer.shutdown();
        isInitialized.set(false);
        Log.exit(this, METHOD);        
    }

    public HashMap<String, String[]> getSessionSiteMap() {
        return sessionToSiteMap;
    }

    public SiteBoxInfo getBoxSerialsForSite(String site) {
        return siteBoxInfoMap.get(site);
    }

    /**
     * Atomically reads and clears the refresh request. It returns true once per request, and among
     * concurrent callers only one sees true.
     */
    @Override
    public boolean toggleIfTopologyRefreshisNeeded() {
        // atomic parallel thread-safe to check and get
        return isTopologyRefreshNeeded.compareAndSet(true, false);
    }

    /**
     * Null events and events listed as not needing a refresh are ignored. Repeated events while a
     * request is pending collapse into that single request.
     */
    @Override
    public void topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent event) {
        final String METHOD = "topologyRefreshIsNeeded";
        if (event != null && !TopologyRefreshMonitor.eventsThatDoNotNeedRefresh.contains(event)) {
            Log.entry(this, METHOD, "topologyRefreshIsNeeded for event " + event.toString());
            isTopologyRefreshNeeded.compareAndSet(false, true);
        }
    }

    /**
     * Runs when the garbage collector finalizes the repository. The superclass finalizer runs
     * first, then the synchronizer is shut down.
     */
    @Override
    public void finalize() throws Throwable {
        // In case, for some weird reason, the synchronizer is not yet stopped
        super.finalize();
        synchronizer.shutdown();
    }

    /**
     * Maps target site location names to the LSSMappingInfo lists that reach them from one source
     * site. put never replaces an existing list: it returns the list already stored, or null when
     * the new list was stored.
     */
    class TargetMappingList {

        HashMap<String, List<LSSMappingInfo>> mapOfTargetSites = new HashMap<String, List<LSSMappingInfo>>();

        public TargetMappingList() {

        }

        public List<LSSMappingInfo> put(String key, List<LSSMappingInfo> mappingInfoList) {
            return mapOfTargetSites.putIfAbsent(key, mappingInfoList);
        }

        public List<LSSMappingInfo> get(String key) {
            return mapOfTargetSites.get(key);
        }

        public HashMap<String, List<LSSMappingInfo>> getAll() {
            // Returns the internal map itself. initialize hands it to SiteToSiteMappingInfo, so
            // later changes to the lists would be visible there.
            return this.mapOfTargetSites;
        }
    }

}
