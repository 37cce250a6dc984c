package com.ibm.csm.server.session;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.communication.SessionOverviewListener;
import com.ibm.csm.common.communication.SessionRPOAlertListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.svc.SVCElementHelper;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.DiagnosticPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionVolumeMap;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.SessionVolumeSequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.diagnostics.DiagnosticsPackager;
import com.ibm.csm.server.diagnostics.DiagnosticsRunner;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.db.DB;
import com.ibm.csm.server.log.db.LogDB;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.policy.actions.CheckFailedFCPolling;
import com.ibm.csm.server.session.policy.actions.ThreadAction;
import com.ibm.csm.server.session.polling.ESSSGCBackupStateMonitor;
import com.ibm.csm.server.session.polling.PollingManager;
import com.ibm.csm.server.session.polling.XIVGMRPOMonitor;
import com.ibm.csm.server.session.polling.XIVRemoteCopyMonitor;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class stores and handles information regarding sessions. The class includes methods to access
 * session state, drivers, monitors and running actions.
 */
public class SessionMgr implements SessionMgrInterface, CSMComponent {

    private static ThreadPoolExecutor runSplitterExecutorService = null;

    /**
     * Per-session wait in milliseconds; the default of 180000 is three minutes.
     */
    private static final long MAX_SHUTDOWN_WAIT_TIME = CSMConfiguration.get("com.ibm.csm.server.session.SessionMgr.max_shutdown_wait_time", 180000L);

    /** Indicates whether this SessionMgr instance is Running or not */
    private boolean isSessionMgrRunning = false;

    /**
     * This map is static and keyed by session name, so all SessionMgr instances share the same
     * session state managers.
     */
    protected static final Map<String,StateMgr> sessionMap = new ConcurrentHashMap<String,StateMgr>();

    private PollingManager pollingMgr = null;

    /** Maps the names of actions that are running (or in a queue to run) to the actions*/ 
    public HashMap<String,ThreadAction> runningThreadActionList = new HashMap<String,ThreadAction>();

    private volatile XIVGMRPOMonitor xivGMRpoMonitor = null;

    private volatile XIVRemoteCopyMonitor xivRemoteCopyMonitor = null;

    private volatile ESSSGCBackupStateMonitor essSGCBackupStateMonitor = null;

    public SessionVolumeMapResult getSessionInfoByVolume(String volumeName, ArrayList<String> copyTypes) throws CSMException {
        String methodName = "getSessionInfoByVolume";
        Log.entry("SessionMgr", methodName, "Volume ID: " + volumeName + ", copy types: " + copyTypes);
        // The name is trimmed before the empty check, so a whitespace-only name also gets
        // IWNR1593E.
        if (volumeName != null) volumeName = volumeName.trim();
        SessionVolumeMapResult result = new SessionVolumeMapResult(volumeName);
        result.setMsgKey("IWNR1592I");
        result.setBaseDate(new Date());

        if (volumeName == null || volumeName.equals("")) {
            result.setMsgKey("IWNR1593E");  // failed - null or empty volume name passed in
            Log.message(this, methodName, result);
            Log.exit(this, methodName, result);
            return result;
        }

        // An SVC internal name is replaced by the element ID of the matching element, and the
        // database lookup below uses that ID. No swap is made when no element is found or when the
        // two differ only in case.
        if (SVCUtils.isSVCEntity(volumeName)) {
            SVCElementHelper helper = new SVCElementHelper(ECMgr.getInstance());
            Element e = helper.getElementByInternalName(volumeName);
            if (e != null && !volumeName.equalsIgnoreCase(e.getElementID())) {
                Log.debug(this, methodName, "using " + e.getElementID() + " as the volume name instead of the internal name");
                volumeName = e.getElementID();
            }
        }

        try {
            ArrayList<SessionVolumeSequenceInfo> sessions = SessionDBCmdHandler.findSessionsAndSequencesByVolume(volumeName);
            // No matching sessions is not an error. The result keeps IWNR1592I and carries no
            // session volume map.
            if (sessions == null || sessions.size() == 0) {
                Log.message(this, methodName, result);
                Log.exit(this, methodName, result);
                return result;
            }

            ArrayList<SessionVolumeMap> sessionVolumeMap = new ArrayList<SessionVolumeMap>();
            for (SessionVolumeSequenceInfo svsi : sessions) {
                SessionVolumeMap map = new SessionVolumeMap();
                String sessionName = svsi.getSessionName();
                SessionInfo session = getSessionInfo(sessionName);
                CopyRules cr = session.getCopyRules();
                String sessionType = cr.getName();

                // A null copyTypes list means no filtering. An empty list skips every session.
                if (copyTypes != null) {
                    if (!copyTypes.contains(sessionType)) {
                        Log.trace(this, methodName, sessionType + " not found in copytypes.");
                        continue;
                    }
                }

                map.setSession(session);
                String sequenceName = svsi.getSequenceName();
                boolean isSource = svsi.isVolSource();
                int direction = svsi.getDirection();
                String role = getRoleForSequence(sequenceName, cr, isSource, direction);
                map.setRoleName(role);
                map.setVolIsSource(svsi.isVolSource());
                map.setCopysetID(svsi.getCopysetID());
                sessionVolumeMap.add(map);
            }

            result.setSessionVolumeMap(sessionVolumeMap);

        }
        catch (Exception ex) {
            Log.exception(this, methodName + ": internal error", ex);
            result.setMsgKey("IWNR1594E");
            Log.message(this, methodName, result);
            Log.exit(this, methodName, result);
            return result;
        }

        Log.message(this, methodName, result);
        Log.exit(this, methodName, result);
        return result;
    }

    /**
     * The role is taken from the sequence name "A-B", with the copy rules deciding which side is
     * the source. For example, for "H1-H2" with rule source H2 and target H1, a source volume gets
     * H2. The method returns null for a null sequence or one with fewer than two parts. Parts
     * after the second are ignored.
     */
    private String getRoleForSequence(String sequence, CopyRules cr, boolean isSource, int direction) {
        String methodName = "getRoleForSequence";
        String role = null;
        if (sequence == null) {
            Log.error(this, methodName, "Sequence is null.");
            return role;
        }
        String[] roles = sequence.split("-");
        if (roles.length < 2) {
            Log.error(this, methodName, "Insufficient roles found.");
            return role;
        }
        Sequence crSequence = cr.getSequence(sequence);
        // If the copy rules have no such sequence, the order in the name is used: first part as
        // source, second as target.
        if (crSequence == null) {
            Log.info(this, methodName, "Copy Rules Sequence is null.");
            role = (isSource) ? roles[0] : roles[1];
        }
        else {
            if (crSequence.getSourceRole().equals(roles[0]) && crSequence.getTargetRole().equals(roles[1])) {
                role = (isSource) ? roles[0] : roles[1];
            }
            else if (crSequence.getSourceRole().equals(roles[1]) && crSequence.getTargetRole().equals(roles[0])) {
                role = (isSource) ? roles[1] : roles[0];
            }
            else {
                Log.error(this, methodName, "Roles not equal --- defaulting to source as col 1 & target as col 2.");
                role = (isSource) ? roles[0] : roles[1];
            }
        }

        Log.exit(this, methodName, "role = " + role);
        return role;
    }

    public RMCmdResult makeLogPackage() throws CSMException {
        CSMAccessController.checkPermission(new DiagnosticPermission());
        return makeLogPackageNoPermissionCheck();
    }

    /**
     * This method performs no permission check itself; makeLogPackage checks DiagnosticPermission
     * before calling it.
     */
    public RMCmdResult makeLogPackageNoPermissionCheck() {
        // The generic failure result stays unless the runner completes and supplies its own.
        RMCmdResult result = new RMCmdResult("IWNR1199E", new String[0]);

        try {
            DiagnosticsRunner diagnosticsRunner = new DiagnosticsRunner();
            diagnosticsRunner.run();
            result = diagnosticsRunner.getResult();            
        } catch (Throwable t) {
            // Any failure leaves the generic failure result in place
            Log.exception(this, "exception", t);
        }

        return result;
    }

    public List<String> getLogPackages(String fileName) throws CSMException {
        DiagnosticsPackager diagnosticsPackager = DiagnosticsPackager.getInstance();
        return diagnosticsPackager.getJarFiles(fileName);
    }

    public RMCmdResult setHeartbeat(boolean value) {
        RMCmdResult result = setHeartbeatInternal(value);
        Log.message(this, "setHeartbeat", result);
        return result;
    }

    private RMCmdResult setHeartbeatInternal(boolean value) {
        // The permission is checked before the heartbeat property is stored or any driver is
        // changed.
        CSMAccessController.checkPermission(AdministratorPermission.permission);
        RMCmdResult result = null;
        ArrayList<CmdResult> specResults = new ArrayList<CmdResult>();
        boolean isError = false;
        if (value) {
            result = new RMCmdResult("IWNR1204I", new String[0]);
        } else {
            result = new RMCmdResult("IWNR1205I", new String[0]);
        }   

        SessionDBCmdHandler dbh = null;
        try {
            dbh = new SessionDBCmdHandler();
            // The setting is stored before drivers are told. If storing fails, no driver is
            // changed and IWNR1206E is returned.
            dbh.updatePropertySetting("heartbeat", value ? "on" : "off", true);
        } catch (CSMDBException e1) {
            Log.exception(this, "setHeartbeat: exception modifying heartbeat", e1);
            return new RMCmdResult("IWNR1206E", new String[0]);
        } catch (Exception e3) {
            Log.exception(this, "setHeartbeat: exception modifying heartbeat", e3);
            return new RMCmdResult("IWNR1206E", new String[0]);
        } finally {
            if (dbh != null) {
                try {
                    dbh.close();
                } catch (CSMDBException e2) {
                    Log.exception(this, "setHeartbeat: exception closing connection", e2);
                }
            }
        }
        Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
        for (DriverLocal driver : drivers) {
            DriverControl control = driver.getCgInfo();
            CmdResult dcResult = control.setHeartbeat(value);
            // A result type above zero counts as a failure. The remaining drivers are still
            // updated, and all failures are returned under IWNR1207E.
            if (dcResult != null && dcResult.getResultType() > 0) {
                isError = true;
                specResults.add(dcResult);
            }
        }
        if (isError) {
            result.setMsgKey("IWNR1207E");
            result.setResults(specResults.toArray(new CmdResult[specResults.size()]));
        }
        return result;
    }

    public LogEventBundle getLogEventBundle(long eventNumber) {
        return LogDB.getLogDB(DB.getDB().getDatasource()).getLogEventWithChildren(eventNumber);
    }

    public LogEventBundle getRecentTopLevelLogEvents(int count) {
        return LogDB.getLogDB(DB.getDB().getDatasource()).getRecentParentEvents(count);
    }

    public LogEventBundle getRecentSessionLogEvents(String sessionName, int count) {
        return LogDB.getLogDB(DB.getDB().getDatasource()).getRecentSessionEvents(sessionName, count);
    }

    public RMCmdResult recordLogMessage(CmdResult cmdResult) {
        Log.trace(this, "recordLogMessage", "Going to Log a message from an external source.");
        logMessage(this, "recordLogMessage", cmdResult);
        return new RMCmdResult("IWNH1000I", null);
    }

    public GetHeartbeatResult getHeartbeat() {
        String value = SessionDBCmdHandler.findPropertySetting("heartbeat");
        // A missing property gives IWNR1209E, and any stored value other than "on" reads as off.
        if (value == null) {
            return new GetHeartbeatResult("IWNR1209E", new String[0], false);
        } else if (value.equals("on")) {
            return new GetHeartbeatResult("IWNR1208I", new String[0], true);
        } else {
            return new GetHeartbeatResult("IWNR1208I", new String[0], false);
        }
    }

    public void initializeDrivers() {
        Repository.driver.initialize();
        Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
        for (DriverLocal dl : drivers) {
            DriverControl dc = dl.getCgInfo();
            dc.startup();
        }
    }

    /**
     * The monitor is created once and rescheduled on later startups. Shutdown sets it to null, so
     * a startup after shutdown builds a new one.
     */
    private void startXIVGMRPOMonitor() {
        if (null == xivGMRpoMonitor) {
            xivGMRpoMonitor = new XIVGMRPOMonitor();
        }
        xivGMRpoMonitor.schedule();
    }

    private void startXIVRemoteCopyMonitor() {
        if (null == xivRemoteCopyMonitor) {
            xivRemoteCopyMonitor = new XIVRemoteCopyMonitor();
        }
        xivRemoteCopyMonitor.schedule();
    }
    
    private void startESSSGCBackupMonitor() {
        if (null == essSGCBackupStateMonitor) {
            essSGCBackupStateMonitor = new ESSSGCBackupStateMonitor();
        }
        essSGCBackupStateMonitor.schedule();
    }

    @Override
    public void startup() {

        Log.keyEntry(this, "startup", "starting up SessionMgr", null);

        isSessionMgrRunning = true;

        initRunSplitterThreadPool();

        pollingMgr = new PollingManager();

        initializeDrivers();

        restartSessionMgr();

        startXIVGMRPOMonitor();
        
        startXIVRemoteCopyMonitor();
        
        startESSSGCBackupMonitor();
        
        // The instance is not kept; only its construction is needed here.
        new CheckFailedFCPolling();
       
    }

    @Override
    public void shutdown() {
        shutdown(true);
    }

    /**
     * With shutdownPairRepository set to false, Repository.pair is left running. The no-argument
     * shutdown passes true.
     */
    public void shutdown(boolean shutdownPairRepository) {
        Log.keyEntry(this, "shutdown", "shutting down SessionMgr", null);

        // Sessions get the chance to finish running commands before the run-splitter pool is shut
        // down. The waiters run on that pool, so this call must stay ahead of
        // shutdownRunSplitterThreadPool.
        allowCommandsToExit();
        shutdownRunSplitterThreadPool();

        if (xivGMRpoMonitor != null) {
            xivGMRpoMonitor.cancel();
            xivGMRpoMonitor = null;
        }
        
        if (xivRemoteCopyMonitor != null) {
            xivRemoteCopyMonitor.cancel();
            xivRemoteCopyMonitor = null;
        }
        
        if (essSGCBackupStateMonitor != null) {
            essSGCBackupStateMonitor.cancel();
            essSGCBackupStateMonitor = null;
        }
        
        // The flag is read before it is cleared, so drivers are shut down only when startup had
        // set it. A second shutdown call therefore leaves the drivers alone.
        boolean wasSessionMgrRunning = isSessionMgrRunning;
        isSessionMgrRunning = false;

        if (pollingMgr != null) {
            pollingMgr.shutdown();
        }

        if (wasSessionMgrRunning) {
            Set<DriverLocal> drivers = Repository.driver.findEveryDriverOnServer();
            for (DriverLocal driver : drivers) {
                DriverControl control = driver.getCgInfo();
                control.shutdown();
            }
        }

        if (shutdownPairRepository) {
            Repository.pair.shutdown();
        }

        // sessionMap is static, so it outlives this instance. It is cleared last because
        // allowCommandsToExit reads its values first.
        sessionMap.clear();
    }

    /** Waits, up to MAX_SHUTDOWN_WAIT_TIME for each session, for the running commands of all sessions to finish.
     */
    private void allowCommandsToExit() {
        final String METHOD = "allowCommandsToExit";
        Log.entry(this, METHOD);

        Collection<StateMgr> stateMgrs = sessionMap.values();
        Collection<CommandWaiter> tasks = new ArrayList<CommandWaiter>();
        for (StateMgr m : stateMgrs) {
            CommandWaiter waiter = new CommandWaiter(m);
            tasks.add(waiter);
        }

        // invokeAll blocks until every waiter has returned, and each waiter waits up to
        // MAX_SHUTDOWN_WAIT_TIME for its session. If interrupted, the exception is logged and
        // shutdown goes on without waiting further.
        if (!tasks.isEmpty()) {
            try {
                if (runSplitterExecutorService != null)
                    getRunSplitterExecutorService().invokeAll(tasks);
            }
            catch (InterruptedException e) {
                Log.exception(this, METHOD, e);               
            }
        }
        
        Log.exit(this, METHOD);
    }

    /**
     * Wraps one session's wait so that all sessions can be waited on together through invokeAll.
     */
    private static class CommandWaiter implements Callable<Void> {
        private final StateMgr sm;

        public CommandWaiter(StateMgr sm) {
            this.sm = sm;
        }

        @Override
        public Void call() throws Exception {
            sm.waitForRunningCommands(SessionMgr.MAX_SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS);
            return null;
        }
    }

    /** Indicates whether this SessionMgr instance is Running or not
     * @return true if Running, false if not.
     */
    public boolean isSessionMgrRunning() {
        return isSessionMgrRunning;
    }

    public StateMgr getSessionStateMgr(String sessionName) {
        return sessionMap.get(sessionName);
    }

    /**
     * Returns a snapshot array, which is empty when no sessions are loaded.
     */
    public CurrentSessionInfo[] getBaseInfoForAllSessions() {
        Log.entry(this, "getAllSessionOptions");

        ArrayList<CurrentSessionInfo> sessionOptions = new ArrayList<CurrentSessionInfo>();
        for (StateMgr sm : sessionMap.values()) {
            sessionOptions.add(new CurrentSessionInfo(sm.getSessionName(), sm.getCopyRules(), sm.getState()));
        }

        Log.exit(this, "getAllSessionOptions");
        return sessionOptions.toArray(new CurrentSessionInfo[0]);
    }

    /**
     * Returns null when no state manager exists for the name.
     */
    public CurrentSessionInfo getBaseInfoForSession(String sessionName) {
        Log.entry(this, "getBaseInfoForSession");
        ArrayList<CurrentSessionInfo> sessionOptions = new ArrayList<CurrentSessionInfo>();
        StateMgr sm = getSessionStateMgr(sessionName);
        if (sm != null)
            return new CurrentSessionInfo(sm.getSessionName(), sm.getCopyRules(), sm.getState());

        Log.exit(this, "getBaseInfoForSession");
        return null;
    }

    /** Allows access to the PollingManager for this SessionMgr instance.
     * @return the PollingManager for this SessionMgr
     */
    public PollingManager getPollingMgr() {
        return pollingMgr;
    }

    public void addSessionOverviewListener(SessionOverviewListener listener) throws CSMException {
    }

    public void addSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException {
    }

    public void removeSessionOverviewListener(SessionOverviewListener listener) {
    }

    public void removeSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException {
    }

    public void addLogEventListener(LogEventListener listener) throws CSMException {
    }

    public void removeLogEventListener(LogEventListener listener) throws CSMException {
    }

    public void addSessionRPOAlertListener(SessionRPOAlertListener listener) throws CSMClientException {
    }

    public void removeSessionRPOAlertListener(SessionRPOAlertListener listener) throws CSMClientException {
    }

    /**
     * The check and the put share one lock, so two actions with the same name cannot both be
     * added. Returns false for a null action or a name already present; the first action keeps its
     * entry.
     */
    public boolean addRunningAction(ThreadAction action){
        if(action==null)
            return false;
        Log.entry("SessionMgr", "addRunningAction", "entering addRunningAction for actionname " + action.getActionName());

        boolean actionAdded=false;
        synchronized(runningThreadActionList){
            if(runningThreadActionList.containsKey(action.getActionName())){
                Log.exit("SessionMgr", "addRunningAction", "exiting addRunningAction for action " + action.getActionName() + " actionAdded=" + actionAdded);
                return actionAdded;
            }else{
                actionAdded=true;
                runningThreadActionList.put(action.getActionName(), action);
                Log.exit("SessionMgrateMgr", "addRunningAction", "exiting addRunningAction for action " + action.getActionName() + " actionAdded=" + actionAdded);
                return actionAdded;
            }
        }
    }

    /**
     * Removing a name that is not present does nothing.
     */
    public void removeRunningAction(String actionName){
        Log.entry("SessionMgr", "removeRunningAction", "entering removeRunningAction for actionname " + actionName);
        synchronized(runningThreadActionList){
            runningThreadActionList.remove(actionName);
        }
        Log.exit("SessionMgr", "removeRunningAction");
    }

    public ThreadAction getRunningAction(String actionName){
        Log.entry("SessionMgr", "getRunningAction", "entering getRunningAction for actionname " + actionName);
        synchronized(runningThreadActionList){
            ThreadAction action = runningThreadActionList.get(actionName);
            return action;
        }
    }


    private Set<String> requeryStatesInProgress = new HashSet<String>();

    private static final int DEFAULT_MAX_CONCURRENT_REQUERY_STATES = 5;
    /**
     * Falls back to 5 when the setting is absent.
     */
    private static final int MAX_CONCURRENT_REQUERY_STATES = CSMConfiguration.get("csm.server.refresh_states_max_concurrent", DEFAULT_MAX_CONCURRENT_REQUERY_STATES);

}
