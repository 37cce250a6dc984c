package com.ibm.csm.server.session;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.ResourceNotFoundException;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.Volume;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionMgr implements SessionMgrInterface, CSMComponent {

    /**
     * Used to store the mapping of a session name to the state manager. For each valid session, there will be a state
     * manager.
     */
    protected static final Map<String, StateMgr> sessionMap = new ConcurrentHashMap<>();

    /**
     * Thrown when an argument check fails; carries the result describing the failure.
     */
    static class BadArgumentException extends RuntimeException {

        private static final long serialVersionUID = 1L;
        private final CmdResult result;

        /**
         * Built without message text. Handlers read the outcome through getCmdResult.
         */
        public BadArgumentException(CmdResult result) {
            super();
            this.result = result;
        }

        public CmdResult getCmdResult() {
            return result;
        }
    }

    /**
     * Loop through all the drivers for the given sequences and call setOptions once per driver
     *
     * @param session
     *            StateMgr containing descriptor for the desired session
     * @param sequences
     *            names of the copy sequences
     * @return collection of cmdResult objects returned by the drivers' calls to setOptions
     */
    protected Collection<CmdResult> setOptionsOnDrivers(StateMgr session, Set<String> sequences) {
        // With an empty set of sequences no driver is touched, the empty collection is returned
        // and the DB handler is still opened and closed.
        Log.entry(this, "setOptionsOnDriver", sequences);
        Collection<CmdResult> results = new ArrayList<CmdResult>();
        // Loop over each driver and let it know about the changed options
        SessionLock lock = session.getSessionLock();
        Log.trace(this, "setOptions", "Obtaining lock for session " + session.getSessionName());
        // A single DB handler serves every driver in every sequence and is closed once in the
        // outer finally, even if a driver call throws.
        SessionDBCmdHandler db = new SessionDBCmdHandler();

        Collection<DriverLocal> driversInSequence;
        DriverControl dc;
        try {
            for (String seqName : sequences) {
                // Need to find the driver for this session/sequenceName pair and call it's setOptions command
                driversInSequence = Repository.driver.findDriversBySequence(seqName, session.getSessionName());
                Log.trace(this, "setOptions", "num Drivers found " + driversInSequence.size());


                for (DriverLocal driver : driversInSequence) {
                    dc = driver.getCgInfo();
                    try {
                        lock.lockSession();
                        CmdResult[] cmdResults = dc.setOptions();

                        // A driver may return null, which adds nothing to the results.
                        if (cmdResults != null) {
                            results.addAll(Arrays.asList(cmdResults));
                        }

                    }
                    catch (RMException e) {
                        Log.exception(this, "setOptionsOnDriver", e);
                        results.add(new CmdResult(e.getMessageID(), e.getInserts()));
                    }
                    finally {
                        // Persistence runs whether or not setOptions failed, so fields a driver
                        // changed before failing are still saved. A DB error here is only logged,
                        // and the nested finally releases the lock even if the update throws.
                        try {
                            // Make sure any updates of fields done by the drivers are persisted to the DB
                            Repository.driver.updateDriverControl(dc, db);
                        }
                        catch (CSMDBException csmdbe) {
                            Log.exception(this, "setOptions", csmdbe);
                        }
                        finally {
                            lock.unlockSession();

                        }
                    }
                }
            }
        }
        finally {
            if (db != null) {
                try {
                    db.close();
                }
                catch (CSMDBException closeException) {
                    Log.exception(this, "setOptions: error closing connection", closeException);
                }
            }
        }
        Log.exit(this, "setOptionsOnDriver");
        return results;
    }

    /**
     * Checks whether the current user may view the given session.
     *
     * @param sessionName
     *            String name of the desired session to query permissions against.
     * @return boolean true if the specified session can be viewed, false otherwise
     */
    private boolean canCurrentUserViewSession(String sessionName) {
        String METHOD = "canCurrentUserViewSession";
        Log.entry(this, "canCurrentUserViewSession");

        try {
            // Permission is signalled by exception: returning normally means the session
            // permission is granted.
            checkPermission(new SessionPermission(sessionName));
            return true;
        }
        catch (CSMSecurityException e) {
            // Monitor and UserAdministrator roles may view any session. If the role cannot be
            // read, the exception is logged and access is denied.
            try {
                // A monitor or user administrator may view any session
                if (CSMAccessController.getCurrentUserRole() instanceof Monitor
                        || CSMAccessController.getCurrentUserRole() instanceof UserAdministrator) {
                    return true;
                }
            }
            catch (Exception ex) {
                Log.exception(this, "canCurrentUserViewSession", ex);
            }

            // At this point, user without appropriate session permissions cannot view session details...
            Log.exit(this, "canCurrentUserViewSession",
                    "does not have permissions and is not a monitor so cannot view the session");
            return false;
        }
    }

    /**
     * Retrieve basic overview information for all sessions the current user may view
     *
     * @return a SessionList with basic info about those sessions
     */
    public SessionList getSessionOverviews() {
        String METHOD = "getSessionOverviews";
        Log.entry(this, "getSessionOverviews");

        SessionList sessList = new SessionList("IWNR1504I", new String[0]);
        ArrayList<SessionOverview> theSessionOverviews = new ArrayList<SessionOverview>();
        int numSessions = 0;

        // sessionMap is a ConcurrentHashMap, so this iteration never throws
        // ConcurrentModificationException. Sessions added or removed meanwhile may or may not be
        // listed.
        for (StateMgr sm : sessionMap.values()) {
            if (!canCurrentUserViewSession(sm.getSessionName())) {
                continue;
            }
            theSessionOverviews.add(sm.getSessionOverview());
            numSessions++;
        }
        // When no session is visible, only the message key changes and the overviews are left
        // unset.
        if (numSessions == 0) {
            sessList.setMsgKey("IWNR1505I");
        }
        else {
            sessList.setOverviews(theSessionOverviews.toArray(new SessionOverview[theSessionOverviews.size()]));
        }

        logMessage(this, METHOD, sessList);
        Log.exit(this, "getSessionOverviews");
        return sessList;
    }

    /**
     * Determine if the combination of the existing and new options passed in are valid or not. The map of old options
     * is intended to contain the current settings of the session and the new options contain the values the user has
     * asked to change. The new options are merged over the old ones, then the RPO and schedule combinations are
     * checked for each sequence and any RPO thresholds (severe/warning) are checked for each GM sequence of the
     * session. If any of the combinations are not valid then an error message is returned in the cmdResult.
     *
     * @param sessionName
     *            String name of the session
     * @param oldOptions
     *            Map containing the old options settings (i.e. the existing set of options) for the session
     * @param newOptions
     *            Array of new options as set by the user
     *
     * @return CmdResult A cmdresult indicating the success or failure of the given options combination
     *
     */
    public RMCmdResult isOptionCombinationValid(String sessionName, Map<String,Options> oldOptions, Options[] newOptions) {
        String METHOD = "isOptionCombinationValid";
        Log.entry(this, METHOD);

        Map<String,Options> mergedOptions = new HashMap<String,Options>(oldOptions.size());
        // First we need to merge the old options with the new ones to produce the set of options
        // we will apply our rules/sanity checks against
        Set<String> keys = oldOptions.keySet();
        for (String k: keys) {
            Options o = oldOptions.get(k);
            String seq = o.getSequenceName() == null ? "" : o.getSequenceName();
            // Merge key is the option name followed by its sequence name, with null read as empty.
            // For example, RPO on sequence H1-H3 becomes "RPOH1-H3" and a session-wide RPO stays
            // "RPO". Only these concatenated keys are looked up below, so the keys of oldOptions
            // themselves are ignored.
            mergedOptions.put(o.getOptionsName() + seq, o);
        }

        // Lets apply the new options - overwritting any old option settings in the map
        for (Options o : newOptions) {
            String seq = o.getSequenceName() == null ? "" : o.getSequenceName();
            // New options are applied after the old ones, so a new option with the same name and
            // sequence replaces the old entry. Duplicates within newOptions resolve to the last
            // one in the array.
            mergedOptions.put(o.getOptionsName() + seq, o);
        }


        RMCmdResult cmdResult = null;
        // The unsuffixed keys hold the session-wide options, and their failures are reported as
        // H1-H2. The casts throw ClassCastException if a key maps to an Options of another type.
        RPOOption rpoOption = (RPOOption)mergedOptions.get("RPO");
        ScheduleOption scheduleOption =(ScheduleOption)mergedOptions.get("SCHEDULE_TYPE");
        // Each failing check adds its own message to the shared result instead of stopping, so one
        // call can report every bad combination at once.
        if (!ScheduleOption.isValidCombination(rpoOption, scheduleOption)) {
            cmdResult = createCmdResult(sessionName, "H1-H2", "", "IWNR1258E", cmdResult);
        }

        RPOOption rpoOptionh1h3 = (RPOOption)mergedOptions.get("RPOH1-H3");
        ScheduleOption scheduleOptionh1h3 =(ScheduleOption)mergedOptions.get("SCHEDULE_TYPEH1-H3");
        if (!ScheduleOption.isValidCombination(rpoOptionh1h3, scheduleOptionh1h3)) {
            cmdResult = createCmdResult(sessionName, "H1-H3", "", "IWNR1258E", cmdResult);
        }

        RPOOption rpoOptionh2h3 = (RPOOption)mergedOptions.get("RPOH2-H3");
        ScheduleOption scheduleOptionh2h3 =(ScheduleOption)mergedOptions.get("SCHEDULE_TYPEH2-H3");
        if (!ScheduleOption.isValidCombination(rpoOptionh2h3, scheduleOptionh2h3)) {
            cmdResult = createCmdResult(sessionName, "H2-H3", "", "IWNR1258E", cmdResult);
        }

        // Below code only applies to sessions that contain a GM/GMTurbo/GMSVC sequence and is repeated for each
        // such sequence found in the session
        Hashtable<String, Sequence> sequences = getSessionStateMgr(sessionName).getCopyRules().getSequences();
        keys = sequences.keySet();
        for(String k: keys) {
            Sequence sequence = sequences.get(k);
            if (!"GM".equals(sequence.getInternalSeqType())
                    && !"GMTurbo".equals(sequence.getInternalSeqType())
                    && !"GMSVC".equals(sequence.getInternalSeqType())) {
                continue;
            }

            String sequenceName = sequence.getName() == null ? "" : sequence.getName();
            // A sequence whose name is null is checked with an empty suffix, which resolves to the
            // same session-wide keys as the fallbacks.
            cmdResult = checkRPOThresdholdOptions(sessionName, mergedOptions, sequenceName, cmdResult);
        }

        // Success is an empty RMCmdResult, never null. Any failure is an IWNR1238E result carrying
        // one sub-message per problem.
        if(cmdResult==null) {
            cmdResult = new RMCmdResult();
        }

        Log.exit(this,METHOD);
        return cmdResult;
    }

    /**
     * Method that does a few validation checks between the warning, severe and new RPO
     * options to determine any invalid option combinations and appends to cmdResult reflecting
     * the cause of the error.
     * @param sessionName String representing the session name
     * @param oldOptions  Map with new and old options merged
     * @param sequence  The name of the sequence, or an empty string if the sequence has no name.
     *                  Sequence specific options are looked up first, then the session-wide ones.
     * @param cmdResult  The result to append more information to and return
     * @return  RMCmdResult Altered cmdResult reflecting the underlying errors
     */
    private RMCmdResult checkRPOThresdholdOptions(String sessionName, Map<String,Options> oldOptions,
            String sequence, RMCmdResult cmdResult) {
        String METHOD = "checkRPOThresdholdOptions";
        Log.entry(this, METHOD);
        String compareField = "rpo level";

        // First check to see if the sequence has an RPO level set, if not, check for the session-wide option
        Options rpo = oldOptions.get("RPO" + sequence);
        if (rpo == null) {
            // Backup option
            rpo = oldOptions.get("RPO");
            compareField = "rpo level";
        }

        if (rpo == null) {
            // If it is still not set then look for the "cycle period" options
            rpo = oldOptions.get("Cycle Period");
            compareField = "cycle period";
        }


        // With no RPO or cycle period there is nothing to compare against, so the result is
        // returned unchanged.
        if (rpo == null) {
            Log.exit(this, METHOD);
            return cmdResult;
        }

        // Like the RPO, each threshold prefers its sequence-specific entry and falls back to the
        // session-wide one.
        RPOWarningLevelThresholdOption rpoWarning = (RPOWarningLevelThresholdOption) oldOptions.get("RPO_WARNING_LEVEL_THRESHOLD" + sequence);
        if (rpoWarning == null) {
            // Backup option
            rpoWarning = (RPOWarningLevelThresholdOption) oldOptions.get("RPO_WARNING_LEVEL_THRESHOLD");
        }

        RPOSevereLevelThresholdOption rpoSevere = (RPOSevereLevelThresholdOption) oldOptions.get("RPO_SEVERE_LEVEL_THRESHOLD" + sequence);
        if (rpoSevere == null) {
            // Backup option
            rpoSevere = (RPOSevereLevelThresholdOption) oldOptions.get("RPO_SEVERE_LEVEL_THRESHOLD");
        }


        // Check each threshold that is set against the RPO, and the severe threshold against the warning one
        if (rpoWarning != null && !rpoWarning.isValidLevel(rpo)) {
            // The three checks are independent, so up to three messages can be added for one
            // sequence.
            cmdResult = createCmdResult(sessionName, sequence, compareField, "IWNR1260E", cmdResult);
        }

        if (rpoSevere != null && !rpoSevere.isValidLevel(rpo)) {
            cmdResult = createCmdResult(sessionName, sequence, compareField, "IWNR1261E", cmdResult);
        }

        // The severe threshold is also compared with the warning threshold, not only with the RPO.
        if (rpoSevere != null && !rpoSevere.isValidLevel(rpoWarning)) {
            cmdResult = createCmdResult(sessionName, sequence, compareField, "IWNR1259E", cmdResult);
        }

        Log.exit(this, METHOD);
        return cmdResult;
    }

    /**
     * Creates a cmdResult if one doesn't exist and appends the passed in cmdMsg which contains the text
     * describing the underlying error(s).
     * @param sessionName String representing session
     * @param sequenceName Text representing the sequence; an empty string is reported as H1-J2
     * @param compareField String which indicates what field the cmdMsg applies to, RPO or Cycle Period for example.
     *                     (used for the input to the message).
     * @param cmdMsg String representing the underlying message
     * @param cmdResult The result to append to, or null to create a new one
     * @return cmdResult appended result (or creates a new one if not previously set) - never null
     */
    private RMCmdResult createCmdResult(String sessionName, String sequenceName, String compareField, String cmdMsg, RMCmdResult cmdResult) {
        if (cmdResult == null) {
            // The first error creates the IWNR1238E parent naming the session. Later calls only
            // append to it.
            cmdResult = new RMCmdResult("IWNR1238E", new String[]{sessionName});
        }

        ArrayList<CmdResult> subResult = new ArrayList<CmdResult>();
        if("".equals(sequenceName)) {
            // Options stored without a sequence name are reported under H1-J2.
            sequenceName = "H1-J2";
        }
        // Each sub-message gets two inserts: the sequence name and the field it concerns.
        subResult.add(new RMCmdResult(cmdMsg, new String[]{sequenceName, compareField}));
        cmdResult.appendMsg(subResult.toArray(new CmdResult[subResult.size()]));
        return cmdResult;
    }


    /**
     * Checks whether the given volume belongs to any session.
     */
    public boolean isVolumeInUse(Volume volume) throws CSMException, ResourceNotFoundException {
        Log.entry(this, "isVolumeInUse(Volume)", volume);

        // A null volume counts as not in use rather than as an error.
        if (volume == null) {
            Log.exit(this, "isVolumeInUse(Volume)", "Volume is null - returning false");
            return false;
        }
        try {
            Log.info(this, "isVolumeInUse(Volume)", "Querying for volume: " + volume.getIdentifier());
            // The volume identifier is tried first as an element ID and then as an internal name.
            Element element = findElement(volume.getIdentifier());
            if (element == null) {
                Log.exit(this, "isVolumeInUse(Volume)", "Matching element for " + volume.getIdentifier()
                        + " could not be found, return false");
                return false;
            }
            String[] elementIDs = new String[] {element.getElementID()};
            Map<String, ArrayList<String>> mapping = SessionDBCmdHandler.findSessionsForPointIDs(elementIDs);
            List<String> sessions = mapping.get(element.getElementID());
            Log.info(this, "isVolumeInUse(Volume)", "mapping.get(volume.getIdentifier()) = "
                    + mapping.get(element.getElementID()));
            return !sessions.isEmpty();

        }
        catch (Throwable t) {
            Log.exception(this, "isVolumeInUse(Volume)", t);
            throw new CSMException(t);
        }
    }

    /**
     * Find an element by its element ID, or else by its internal name
     * @param id
     * @return Element, or null if it could not be found.
     * @throws CSMException on any kind of error encountered.
     */
    private Element findElement(String id) throws CSMException {
        Log.entry(this, "findElement", "ID: " + id);
        // When the first query misses, this costs two catalog queries.
        Element element = performSimpleElementQuery("elementID", id);
        if(element == null) {
            Log.info(this, "findElement", "Couldn't find id as an element id, trying as an internal name");
            element = performSimpleElementQuery("internalName", id);
        }
        Log.exit(this, "findElement", element);
        return element;
    }

    /**
     * Perform a simple query for an attribute, and return the result.
     * @param key
     * @param value
     * @return the first element returned from the catalog, or null if none.
     * @throws CSMException
     */
    private Element performSimpleElementQuery(String key, String value) throws CSMException {
        Log.entry(this, "performSimpleElementQuery", "key = " + key + ", value = " + value);
        Element theElement = null;
        Hashtable<String, String> attributes = new Hashtable<>();
        attributes.put(key, value);
        ElementCatalogResult result = getElementCatalog().getElement(attributes);
        Log.trace(this, "performSimpleElementQuery", "Result of query is: " + result.toString());
        // An unsuccessful result, null entities or an empty array all yield null. With several
        // matches, only the first entity is used.
        if (result.isSuccessful() && result.getEntities() != null && result.getEntities().length > 0) {
            // The cast through Object compiles whatever the static entity type is. A non-Element
            // entity fails here at runtime with ClassCastException.
            theElement = (Element) (Object) result.getEntities()[0];
        }
        else {
            theElement = null;
        }
        Log.exit(this, "performSimpleElementQuery", theElement);
        return theElement;
    }

    /**
     * Returns the element catalog.
     * @return the element catalog manager
     */
    protected ECMgrInterface getElementCatalog() {
        // Overriding this changes the catalog used by findElement and performSimpleElementQuery.
        return ECMgr.getInstance();
    }

    /**
     * Checks whether any session uses the storage system with the given ID.
     */
    public boolean isStorageSystemInUse(String systemID) throws CSMException {
        Log.entry(this, "isStorageSystemInUse(systemID)", systemID);
        // A null ID counts as not in use. A null array from the DB query is treated the same as no
        // sessions.
        if (systemID == null) {
            Log.exit(this, "isStorageSystemInUse(systemID)", "systemID is null");
            return false;
        }
        try {
            String[] sessions = SessionDBCmdHandler.findSessionsForStorageSystem(systemID);

            if (sessions == null) {
                return false;
            }
            Log.exit(this, "isStorageSystemInUse(systemID)", "sessions.length=" + sessions.length);
            return sessions.length > 0;
        }
        catch (CSMDBException e) {
            Log.exception(this, "isStorageSystemInUse", e);
            throw new CSMException(e);
        }
    }

    public boolean isStorageSystemInUse(StorageSystem theSystem) throws CSMException {
        Log.entry(this, "isStorageSystemInUse(StorageSystem)", theSystem);

        if (theSystem == null) {
            Log.exit(this, "isStorageSystemInUse(StorageSystem)", "StorageSystem is null");
            return false;
        }

        // The storage system is resolved to its catalog element, and usage is then checked by
        // element ID, not by the system's own identifier.
        Element element = findElement(theSystem.getUniqueIdentifier());
        if (element == null) {
            Log.exit(this, "isStorageSystemInUse(StorageSystem)", "Matching element for "
                    + theSystem.getUniqueIdentifier() + " could not be found, return false");
            return false;
        }

        return isStorageSystemInUse(element.getElementID());
    }

    public SessionList getSessionsByStorageSystem(String systemName, boolean activeSessionsOnly) throws CSMException {
        String METHOD = "getSessionsByStorageSystem";
        Log.entry(this, METHOD, systemName + " active? " + activeSessionsOnly);

        // A null name throws IllegalArgumentException instead of the CSMException declared for DB
        // errors.
        if (systemName == null) {
            throw new IllegalArgumentException("systemName can not be null");
        }

        SessionList sessList = new SessionList("IWNR1595I", new String[0]);
        ArrayList<SessionOverview> sessArrayList = new ArrayList<SessionOverview>();

        String[] sessions;
        try {
            sessions = SessionDBCmdHandler.findSessionsForStorageSystem(systemName);
        }
        catch (CSMDBException e) {
            Log.exception(this, METHOD, e);
            throw new CSMException(e);
        }
        if (sessions != null) {
            for (String session : sessions) {
                StateMgr sm = sessionMap.get(session);
                // Sessions returned by the DB that have no state manager in sessionMap are
                // skipped.
                if (sm != null) {
                    SessionOverview so = sm.getSessionOverview();

                    if (activeSessionsOnly) {
                        // With activeSessionsOnly, a status of -1 is excluded from the list.
                        if (so.getStatus() != -1) {
                            sessArrayList.add(so);
                        }
                    }
                    else {
                        sessArrayList.add(so);
                    }
                }
            }
        }

        // An empty list changes only the message key to IWNR1596I.
        if (sessArrayList.size() == 0) {
            sessList.setMsgKey("IWNR1596I");
        }
        else {
            sessList.setOverviews(sessArrayList.toArray(new SessionOverview[sessArrayList.size()]));
        }
        return sessList;
    }

    /**
     * Retrieve basic information about a session.
     *
     * @param sessionName
     *            Name of the session to be queried
     * @return A SessionInfo object with details of the session or no session if an invalid name
     */
    public SessionInfo getSessionInfo(String sessionName) {
        String METHOD = "getSessionInfo";
        Log.entry(this, METHOD, sessionName);

        SessionInfo sessInfo = new SessionInfo("IWNR1503E", new String[] {sessionName}, new Date());

        try {
            checkArgIs(sessionName != null, "IWNR1212E", new String[] {sessionName});

            // The null check has to come before trim. Trimming first lets a name of only blanks
            // fail the empty check below.
            sessionName = sessionName.trim();

            checkArgIs(!sessionName.equals(""), "IWNR1212E", new String[] {sessionName});

            StateMgr session = this.getSessionStateMgr(sessionName);

            // A session the user may not view gets the same IWNR1502E reply as a name that does
            // not exist.
            if (!canCurrentUserViewSession(sessionName)) {
                session = null;
            }
            checkArgIs(session != null, "IWNR1502E", new String[] {sessionName});
            sessInfo = session.getSessionInfo();
        }
        catch (BadArgumentException bae) {
            CmdResult cr = bae.getCmdResult();
            sessInfo = new SessionInfo(cr.getMsgKey(), cr.getInserts(), new Date());
        }
        catch (Exception e) {
            Log.exception(this, METHOD, e);
            // Any other failure keeps IWNR1503E with the name as it was passed in.
            sessInfo.setMsgKey("IWNR1503E");
        }
        logMessage(this, METHOD, sessInfo);
        Log.exit(this, METHOD, sessInfo);
        return sessInfo;
    }

    /**
     * Retrieve the pair information for a sequence of a session.
     */
    public PairInfo getPairInfo(String sessionName, String sequenceName) {
        Log.entry("SessionMgr", "getPairInfo", sessionName + " " + sequenceName);
        if (sessionName != null)
            sessionName = sessionName.trim();
        if (sequenceName != null)
            sequenceName = sequenceName.trim();

        PairInfo pairInfo = new PairInfo("IWNR1517I", new String[] {sequenceName, sessionName}, new Date());

        try {
            // Early returns log through Log.message but skip logPairInfo, which only runs on the
            // normal path and after caught exceptions.
            if (sessionName == null || sessionName.equals("")) {
                pairInfo.setMsgKey("IWNR1216E");
                pairInfo.setInserts(new String[] {});
                Log.message(this, "getPairInfo", pairInfo);
                Log.exit("SessionMgr", "getPairInfo", pairInfo);
                return pairInfo;
            }

            Log.trace(this, "getPairInfo", "Before getting session");
            SessionLocal session = null;
            boolean hasPermission = true;

            // A session the user may not view is treated as not found
            if (!canCurrentUserViewSession(sessionName)) {
                hasPermission = false;
            }

            if (hasPermission) {
                session = findSession(sessionName);
            }
            Log.trace(this, "getPairInfo", "After getting session");
            if (session == null) {
                Log.trace(this, "getPairInfo", "session entered not found");
                pairInfo.setMsgKey("IWNR1541E");
                Log.message(this, "getPairInfo", pairInfo);
                Log.exit("SessionMgr", "getPairInfo", pairInfo);
                return pairInfo;
            }

            CopyRules rules = session.getCopyRules();
            Log.trace(this, "getPairInfo", "Copy Rules are for copy type " + rules.getName());

            /*
             * The query works off pairs, which are referenced through a sequence. Snapshot type sessions have no
             * pairs, so the query is rejected for them.
             */
            if (!sessionTypeHasPairs(rules)) {
                Log.trace(this, "getPairInfo", "snapshot session type invalid");

                pairInfo.setMsgKey("IWNR1599E");
                pairInfo.setInserts(new String[] {sessionName, rules.getName()});

                Log.message(this, "getPairInfo", pairInfo);
                Log.exit("SessionMgr", "getPairInfo", pairInfo);
                return pairInfo;
            }

            Sequence sequence = null;
            // Look up the requested sequence; a missing or unknown sequence is reported as an error
            if (sequenceName != null) {
                sequence = rules.getSequence(sequenceName);
            }
            // A null or unknown sequence name is turned into IWNR1520E by the RMException handler
            // below.
            if (sequence == null) {
                throw new RMException("IWNR1520E", new String[] {sequenceName, sessionName, rules.getName()});
            }

            Collection<PairLocal> pairs = getPairRepository().findPairsBySequence(sequenceName, sessionName);
            pairInfo = fillInPairInfo(pairs, pairInfo);
        }
        catch(RMException rme) {
            Log.exception(this, "getPairInfo: sequence invalid", rme);
            pairInfo.setMsgKey(rme.getMessageID());
            pairInfo.setInserts(rme.getInserts());
        }

        catch (Exception e) {
            Log.exception(this, "getPairInfo: unexpected exception", e);
            pairInfo.setMsgKey("IWNR1511E");
            pairInfo.setInserts(new String[] {sessionName});
        }

        Log.message(this, "getPairInfo", pairInfo);
        logPairInfo(pairInfo);
        Log.exit("SessionMgr", "getPairInfo");
        return pairInfo;
    }

    /**
     * Pull the data from the given PairLocal entity objects and create a PairInfo structure to return to the client by
     * using QueryHelper
     *
     * @param pairs
     *            The collection of PairLocal objects to pull the data from
     * @param pInfo
     *            The PairInfo to fill in
     * @return PairInfo structure
     */
    protected PairInfo fillInPairInfo(Collection<PairLocal> pairs, PairInfo pInfo) {
        return QueryHelper.fillInPairInfo(pairs, pInfo);
    }

    /**
     * Certain session types don't use pairs. Snapshot types return false here, all others true.
     *
     * @param rules
     *            CopyRules of the session
     * @return boolean true if it is a session type that uses pairs (returns false if snapshot type session)
     */
    private boolean sessionTypeHasPairs(CopyRules rules) {
        // Only SnapshotRules and its subclasses count as having no pairs. Every other copy rule
        // type does.
        if ((rules instanceof SnapshotRules)) {
            return false;
        }
        return true;
    }
}
