package com.ibm.csm.server.session;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.driver.SVCFCDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.replication.util.Validation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Central management of copy sessions.
 */
public class SessionMgr implements SessionMgrInterface, CSMComponent {

    /** class name */
    private static final String CLAZZ = SessionMgr.class.getName(); 
    
    /**
     * this map maps a session's name to the object which is responsible for performing
     * all valid operations upon the session given its current state.
     */
    protected final static Map<String, StateMgr> sessionMap =
            new ConcurrentHashMap<String, StateMgr>();

    private static final Pattern ILLEGAL_DESCRIPTION_CHARS = 
            Pattern.compile("[<>&]");
    
    private boolean isHyperSwapSequence(StateMgr sessLocal, 
            String sequenceName) {
        // getSequence must find the sequence; a null result is dereferenced here.
        return sessLocal.getCopyRules().getSequence(sequenceName)
                .isHyperswapable()
              ;
    }
    
    private boolean isStartCommandAndLoadStatusIsLoadSent(
            CommandAction currCmdAction, StateMgr sessLocal) {
        // True only for a command name that starts with lower-case "start", whose sequence is
        // known, and whose IOS load state shows a HyperSwap or hardened-freeze load issued. A null
        // at any step gives false.
        if(currCmdAction.getCmdName() == null) {
            return false;
        }
        if(!currCmdAction.getCmdName().startsWith("start")) {
            return false;
        }
        if(currCmdAction.getSequenceName() == null) {
            return false;
        }
        SequenceInfo sequenceInfo = sessLocal.
                getSequenceInfo(currCmdAction.getSequenceName());
        if(sequenceInfo == null) {
            return false;
        }
        return (sequenceInfo.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Load_Issued 
                || sequenceInfo.getIOSLoadState() == SequenceInfo.IOSLoadState.HF_Load_Issued) 
                    ? true : false;
    }
    private boolean isNonzOSAndHFEnabled(ZOSHardenedFreezeOption zosHFOpt, 
            String sessionName, String sequence) {      
        // The z/OS connection is looked up before the option test, so the lookup runs even when
        // hardened freeze is off.
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);
                        
        // True when hardened freeze is set but no z/OS system is connected for this session and
        // sequence.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               !ZOSUtility.isConnectedTozOS(zConn)
               ;
    }
    
    private boolean isZOSAndHFEnabledAndNotHsCommand(
            ZOSHardenedFreezeOption zosHFOpt, 
            HyperswapAction hyperAction, HyperswapOptions hsOption, 
            String sessionName, String sequence) {
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);    
        
        // Holds only when hardened freeze is set, the HyperSwap option is not set, z/OS is
        // connected, and the action is neither "hyperswap" nor "LOAD_TEST". It also needs the z/OS
        // manager to report hardened freeze support for this connection.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               (hsOption == null || !hsOption.isSet()) && 
               ZOSUtility.isConnectedTozOS(zConn) &&
               !"hyperswap".equals(hyperAction.getName()) && 
               !"LOAD_TEST".equals(hyperAction.getName()) &&
               CSM.getZoshm() != null && 
               CSM.getZoshm().isZOSHardenedFreezeSupported(zConn)
               ;
    }
    
    private boolean isZOSAndHFEnabledAndNotHsCommandAndIOSStopped(
            ZOSHardenedFreezeOption zosHFOpt, 
            HyperswapAction hyperAction, HyperswapOptions hsOption, 
            String sessionName, String sequence) {
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);    
        
        // Same conditions as above, except the last: HSIB must not be enabled for this session and
        // sequence, and support for hardened freeze is not tested.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               (hsOption == null || !hsOption.isSet()) && 
               ZOSUtility.isConnectedTozOS(zConn) &&
               !"hyperswap".equals(hyperAction.getName()) && 
               !"LOAD_TEST".equals(hyperAction.getName()) && 
               CSM.getZoshm() != null &&
               !CSM.getZoshm().isHsibEnabled(
                       sessionName, hyperAction.getSequenceName())
               ;
    }
    
    private boolean isZOSAndHFEnabledAndNotHsCommandAndNotSupported(
            ZOSHardenedFreezeOption zosHFOpt, 
            HyperswapAction hyperAction, HyperswapOptions hsOption, 
            String sessionName, String sequence) {
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.
                findZOSConnectionForSessionBySysplex(sessionName,
                        getSessionStateMgr(sessionName), sequence);    
        
        // Same conditions again, but true only when the connection does not support hardened
        // freeze.
        return zosHFOpt != null && zosHFOpt.isSet() && 
               (hsOption == null || !hsOption.isSet()) && 
               ZOSUtility.isConnectedTozOS(zConn) &&
               !"hyperswap".equals(hyperAction.getName()) && 
               !"LOAD_TEST".equals(hyperAction.getName()) && 
               CSM.getZoshm() != null &&
               !CSM.getZoshm().isZOSHardenedFreezeSupported(zConn)
               ;
    }

    protected DBCmdHandler openDBConnection() {
        DBCmdHandler db = new DBCmdHandler();
        try {
            // If the isolation level cannot be changed, the error is logged and the handler is
            // still returned at its default level. Callers close it with closeDBConnection.
            db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (CSMDBException e1) {
            Log.exception(this, "runOperation: error changing isolation level",
                    e1);
        }
        return db;
    }
    
    protected void closeDBConnection(DBCmdHandler db) {
        // A null handler is accepted; a close failure is logged, not thrown.
        if (db != null)
            try {
                db.close();
            } catch (CSMDBException e) {
                Log.exception(this, "runOperation: error closing DB", e);
            }
    }
    
    /**
     * Find the drivers which will be affected by this command for the session
     * @param session StateMgr of the session
     * @param commandAction CommandAction
     * @return Collection of drivers which will be affected by this command for this session
     */
    protected Collection<DriverLocal> findAffectedDrivers(StateMgr session,
            CommandAction commandAction) {
        final String METHOD_NAME = "findAffectedDrivers";
        Log.entry(this, METHOD_NAME, commandAction.getCmdName());
        Collection<DriverLocal> affectedDrivers = new ArrayList<DriverLocal>();
        try {
            if (commandAction.isAllAffectedDrivers()) {
                Log.trace(this, METHOD_NAME, "get all affected drivers ");
                HashMap<String, DriverLocal> affectedDriverMap =
                        new HashMap<String, DriverLocal>();
                // This local map hides the static sessionMap. Each key is a session name, and its
                // value is the sequence name passed to findDriversBySequence for that session.
                final Map<String, String> sessionMap = new OverlappingSessionFinder()
                        .getMapOfFreezeAffectedSessions(
                                session.getSessionName(),
                                commandAction.getSequenceName());
                for (String name : sessionMap.keySet()) {
                    Log.trace(this, METHOD_NAME,
                            "get drivers for session " + name);
                    for (DriverLocal driver : Repository.driver
                            .findDriversBySequence(sessionMap.get(name), name))
                        affectedDriverMap
                                .put(name + driver.getDriverName(), driver);
                }
                String userDefinedCGName = session.getSequenceInfo(commandAction.getSequenceName()).
                        getUserDefinedCGName();
                Log.trace(this, METHOD_NAME, "session " + session.getSessionName()+ " being frozen has a user defined cg name of " 
                        + userDefinedCGName);
                // A blank or null user-defined CG name adds no drivers. Otherwise every shadowing,
                // participating GC, MM or HSIB sequence with the same name, in any session that
                // allows freeze, joins the freeze.
                if (userDefinedCGName != null && !userDefinedCGName.trim().
                        equals("")) {
                    Collection<StateMgr> stateMgrs = getSessionStateMgrs();
                    for(StateMgr sm:stateMgrs) {
                        for(SequenceInfo seq: sm.getSequences()) {
                            if(isGCorMMSequence(seq) && (userDefinedCGName.equals(
                                    seq.getUserDefinedCGName())) 
                                && sm.getCopyRules().isAllowfreeze() 
                                && sm.getSessionInfo().getParticipatingSequences().
                                contains(seq.getSequenceName()) 
                                && seq.isShadowing()) {
                                Log.info(this, METHOD_NAME, "session "+ 
                                sm.getSessionName()+ " and role pair " + 
                                seq.getSequenceName()+   
                                " have the same user defined consistency group name " 
                                + seq.getUserDefinedCGName());
                                for (DriverLocal driver : Repository.driver
                                        .findDriversBySequence(seq.getSequenceName(), seq.getSessionName()))
                                    affectedDriverMap.put(seq.getSessionName() +
                                            driver.getDriverName(), driver);
                                }
                            }
                        }
                    }
                // Drivers are added to the result only at the end of each branch, so an exception
                // caught below returns an empty collection.
                affectedDrivers.addAll((Collection<DriverLocal>) affectedDriverMap.values());
            } else {
                HashMap<String, DriverLocal> driverMap =
                        new HashMap<String, DriverLocal>();
                Collection<DriverLocal> driversBySequence = new ArrayList<DriverLocal>();
                driversBySequence.addAll((Collection<DriverLocal>) Repository.driver
                        .findDriversBySequence(commandAction.getSequenceName(),
                                session.getSessionName()));
                // For a FlashCopy thaw, with the option on (default true), only one driver is kept
                // per source box plus LSS (ESS) or per source system (SVC). For example, three
                // drivers on the same source LSS give one map entry, so the thaw is run on just
                // one of them. A later driver with the same key replaces an earlier one.
                if (session.getCopyRules().getName().equalsIgnoreCase("FlashCopy")
                        && commandAction.getCmdName().equals("thaw")
                        && CSMConfiguration.get("csm.server.flash.only_thaw_lss_once",
                                true)) {
                    boolean errorGettingDrivers = false;
                    for (DriverLocal driver : driversBySequence) {
                        // Get driver control from persistence
                        DriverControl dc = driver.getCgInfo();
                        String key = null;
                        if (dc instanceof ESSFCDriver) {
                            key = ((ESSFCDriver) dc).getSourceBox() +
                                    ((ESSFCDriver) dc).getSourceLSS();
                        } else if (dc instanceof SVCFCDriver) {
                            key = ((SVCFCDriver) dc).getSourceSystemName();
                        }
                        // One driver of another control type stops the reduction, and the whole
                        // list of sequence drivers is used instead.
                        if (key == null) { // unsupported driver type, abort
                            errorGettingDrivers = true;
                            break;
                        }
                        driverMap.put(key, driver);
                    }
                    if (errorGettingDrivers) {
                        // Error constructing our custom map. Use full set of
                        // drivers
                        affectedDrivers.addAll(driversBySequence);
                    } else {
                        affectedDrivers.addAll(driverMap.values());
                    }
                } else
                    affectedDrivers.addAll(driversBySequence);
            }
        } catch (Exception rme) {
            Log.exception(this, "findAffectedDrivers- error finding drivers",
                    rme);
        }
        return affectedDrivers;
    }
    
    /**
     * Check if sequence has a base copy type of MM, HSIB or GC
     * @param seq
     * @return boolean
     */
    private static boolean isGCorMMSequence(SequenceInfo seq) {
		// HSIB counts too, although the method name mentions only GC and MM.
		if ( !("MM").equals(seq.getBaseCopyType ()) && !("HSIB").equals(seq.getBaseCopyType ()) 
		        && !("GC").equals(seq.getBaseCopyType ()) ) {
			return false;
		}
		return true;
    }

  /**
   * Check whether the command from commandAction is freeze or thaw
   * @param commandAction
   * @return true if the command is freeze or thaw
   */
    protected boolean isCommandForDiagnosticsPackage(CommandAction commandAction) {
    	// Case-insensitive; a null command name is dereferenced here.
    	if (commandAction.getCmdName().equalsIgnoreCase("freeze") 
    		|| commandAction.getCmdName().equalsIgnoreCase("thaw")) {
    		return true;
    	} else {
    		return false;
    	}
    }


    /**
     * Inner class to allow splitter on multiple threads
     */
    class RunSplitter implements Callable<Void> {
        private DriverLocal currDriver = null;
        private CommandAction currCmdAction = null;
        private CmdFlags cmdFlags = null;
        private Date cmdDate = null;
        private CmdResult[] callResults = null;
        private ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
        private boolean isError = false;
        private boolean isWarning = false;
        private boolean noPairs = false;
        private boolean isFailed = false;
        private volatile boolean isFinished;
        private volatile boolean skip = false;
        
        /**
         * Constructor
         * @param driver
         * @param action
         * @param flags
         * @param cmdDate
         */
        RunSplitter(DriverLocal driver, CommandAction action, CmdFlags flags,
                Date cmdDate) {
            currDriver = driver;
            currCmdAction = action;
            // Each splitter gets its own copy of the flags, so drivers running on other threads
            // never share one flags object.
            cmdFlags = flags.clone();
            this.cmdDate = cmdDate;
            initIsFinished();
        }  
        
        /**
         * Placeholder task: call() adds no results and only marks itself finished.
         */
        RunSplitter() {
            skip = true;
            initIsFinished();
        }

        /*
         * Set isFinished false
         */
        private synchronized void initIsFinished() {
            isFinished = false;
        }
        
        /**
         *  set isFinished true in synchronized method so that value is maintained
         *  across multiple thread cache levels
         */
        private synchronized void finished() {
            isFinished = true;
        }

        /**
         * Check value of isFinished
         * @return value of isFinished
         */
        public synchronized boolean isFinished() {
            return isFinished;
        }
        
        public Void call() {
            if (skip == false) {
                try {
                    Log.info(this, "runOperation",
                            "BEFORE Locking driver "+currDriver.getDriverName()+" in session "+ currDriver.getSessionName()+" and sequence "+ currDriver.getSequenceName());
                    callResults = driverRun(currDriver,
                            currCmdAction.getCmdName(), cmdFlags, cmdDate);
                    ProcessorHelper.MergeResultCount mrc = ProcessorHelper.mergeResultsWithCounts(
                            callResults, allResults);
                    // A warning is recorded only when the driver returned no errors, so isError
                    // and isWarning are never both set from one merge.
                    if (mrc.getNumError() > 0) {
                        isError = true;
                    } else if (mrc.getNumWarning() > 0) {
                        isWarning = true;
                    }
                    Log.info(this, "runOperation",
                            "Error in the results returned from driver?: "
                                    + isError);
                    Log.info(this, "runOperation",
                            "Warning in the results returned from driver?: "
                                    + isWarning);
                } catch (DriverHasNoPairsException dhnpe) {
                    // A driver with no pairs counts as neither error nor failure; only noPairs is
                    // set.
                    noPairs = true;
                } catch (ControlException ce) {
                    // This catch comes before the RMException one. Here the exception's own
                    // message and its returned results are merged, instead of the per-copyset
                    // results built below.
                    Log.exception(this, "runOperation: error in driver call", ce);
                    // set an error and set the results returned by the driver
                    // to the command results
                    isFailed = true;
                    // add an error from the exception data
                    CmdResult exceptionResult = new CmdResult(ce.getMessageID(),
                            ce.getInserts(), cmdDate);
                    allResults.add(exceptionResult);
                    // add any other errors returned in Exception
                    ProcessorHelper.mergeResults(ce.getCmdResults(), allResults);
                    isError = true;
                } catch (RMException rme) {
                    Log.exception(this, "runOperation: error in driver call", rme);
                    isFailed = true;
                    CmdResult exceptionResult = new CmdResult(rme.getMessageID(),
                            rme.getInserts(), cmdDate);
                    allResults.add(exceptionResult);
                    isError = true;
                    // build results for each pair that will show same error returned
                    // from driver to each
                    ProcessorHelper.buildResultsForCopysetsInDriver(currDriver
                            .getSessionName(), currCmdAction.getCmdName(),
                            currDriver, allResults, cmdDate);
                }
            }
            // flag as completed
            finished();
            // finished() runs after the normal path and after each caught exception, so callers
            // polling isFinished() see completion in those cases.
            return null;
        }
    }    
    
    /**
     * Execute a command in the driver
     * @param driver driver
     * @param name name of command to run
     * @param flags flags for command
     * @param cmdDate date of the command
     * @return array of command results
     * @throws ControlException information about how driver control failed
     * @throws RMException
     */
    public CmdResult[] driverRun(DriverLocal driver, String name,
            CmdFlags flags, Date cmdDate) throws RMException,
            DriverHasNoPairsException {
        final String METHOD = "driverRun";
        Log.entry(this, METHOD, name);
        
        Thread.yield();
        
        // get pairs for this driver to see if the driver has any pairs
        // if there are no pairs, throw an exception to indicate that
        // if there are pairs, then continue
        boolean noPairsFound = false;
        try {
            // If counting the pairs fails, the error is only logged and noPairsFound stays false,
            // so the command is still sent to the driver.
            if (Repository.pair.findNumPairsInDriver(driver.getSessionName(),
                    driver.getDriverName(), driver.getSequenceName()) == 0) {
                noPairsFound = true;
            }
        } catch (Exception e1) {
            Log.exception(this, METHOD, e1);
        }
        // there are no pairs for this driver...throw exception
        if (noPairsFound) {
            throw new DriverHasNoPairsException();
        }
        CmdResult[] cmdResult = null;
        Object controlObject = null;
        try {
            // Get driver control from persistence
            controlObject = driver.getCgInfo();
            // Now set up reflection call to the requested command and
            // execute it
            Class<?>[] parmTypes = { CmdFlags.class, String.class };
            Object[] parms = { flags, RMUtil.getFormattedDate(cmdDate) };
            // The command name is looked up by reflection as a public method taking (CmdFlags,
            // String) on the driver's control class, so each supported command needs a method of
            // exactly that name and signature there. An unknown name becomes IWNR2304E with the
            // name as insert.
            Method meth = controlObject.getClass().getMethod(name, parmTypes);
            Thread.yield();
            cmdResult = (CmdResult[]) meth.invoke(controlObject, parms);
            Log.debug(this, METHOD, "Number of driver messages returned: "+cmdResult.length);
        }
        catch(NoSuchMethodException nsme) {
            Log.exception(this, METHOD, nsme);
            throw new RMException("IWNR2304E", new String[] { name } );
        }
        catch(IllegalAccessException iae) {
            Log.exception(this, METHOD, iae);
            throw new RMException("IWNR2999E", null );
        }
        catch(InvocationTargetException ite) {
            // A ControlException raised inside the driver is unwrapped and rethrown as is, so
            // callers get its message ID, inserts and partial results; any other cause is logged
            // and replaced by the generic IWNR2999E.
            if( ite.getTargetException() instanceof ControlException ) {
                throw (ControlException)(ite.getTargetException());
            }
            else {
                Log.exception(this, METHOD, ite);
                throw new RMException("IWNR2999E", null );
            } 
        }
        finally {
            // this needs to be done even if there was an exception in the
            // driver run
            instanceSaveDriver(driver, (DriverControl)controlObject);
        }
        
        Thread.yield();

        Log.exit(this, METHOD, Arrays.toString(cmdResult));
        return cmdResult;
    }

    /**
     * Save the persistent data on this driver.
     * @param driver
     * @param controlObject 
     */
    public static void saveDriver(DriverLocal driver, DriverControl controlObject) {
        final String METHOD = "saveDriver";
        Log.entry(CLAZZ, METHOD);


        // Commit changes to persistent storage
        if( controlObject != null ) Repository.driver.updateDriverControl(controlObject);
        
        Log.exit(CLAZZ, METHOD);
    }
    /**
     * Instance wrapper for static function saveDriver
     * @param driver
     * @param controlObject
     */
    protected void instanceSaveDriver(DriverLocal driver, DriverControl controlObject) {
        saveDriver(driver, controlObject);
    }

    /**
     * Change the description of the session
     * @param sessionName name of session to change
     * @param description the new description
     * @return command results
     * @deprecated Use setOptionsAndDescription instead
     */
    @Deprecated
    public RMCmdResult modifyDescription(String sessionName,String description){
    	// Options are passed as null, so this changes only the description.
    	return setOptionsAndDescription(sessionName, description, null);
    }
    
    /**
     * Change the description of a session
     * @param sessionName
     * @param description
     * @return command results
     */
    private RMCmdResult modifyDescriptionInternal(String sessionName, String description) {
        Log.entry("SessionMgr", "modifyDescription", sessionName + " "
                + description);
        StateMgr session = null;
        // remove any padding
        if (sessionName != null)
            sessionName = sessionName.trim();
        if (description != null)
            description = description.trim();
        RMCmdResult results = new RMCmdResult("IWNR1124I", new String[] {
                sessionName, description });
        results.setSession(sessionName);
        // check that session to be changed has a valid name
        if (sessionName == null || sessionName.equals("")) 
        {
            results.setMsgKey("IWNR1167E");
            results.setInserts(new String[] {});
            Log.message(this, "modifyDescription", results);
            return results;
        }
        // check that description is specified. It may be empty (length==0) but must be non-null.
        if( description == null ) {  
            results.setMsgKey("IWNR1168E");
             results.setInserts(new String[] { sessionName });
             Log.message(this, "modifyDescription", results);
             return results;
        }
        // check that description is of acceptable length and has no illegal characters
        if (description.length() > 250 || ILLEGAL_DESCRIPTION_CHARS.matcher(description).find())
        {
            results.setMsgKey("IWNR1197E");
            results.setInserts(new String[] { sessionName, Integer.toString(250) });
            Log.message(this, "modifyDescription", results);
            return results;
        }       
        SessionDBCmdHandler dbh = null;
        try {
            Log.trace(this, "getSessionInfo", "Before getting session");
            session = getSessionStateMgr(sessionName);
            Log.trace(this, "getSessionInfo", "After getting session");
            if (session == null) {
                Log.trace(this, "getSessionInfo",
                        "session entered not found");
                // Only the message key changes here, so the inserts stay the name and description
                // set above.
                results.setMsgKey("IWNR1126E");

                Log.message(this, "getSessionInfo", results);
                Log.exit("SessionMgr", "getSessionInfo", results);
                return results;
            }
            // update description here and in DB
            dbh = new SessionDBCmdHandler();
            // The database is updated before the in-memory session, so if the update throws, the
            // session keeps its old description.
            dbh.updateSessionDescription(sessionName, description);
            session.setDescription(description);
        } catch (Exception e) {
            Log.exception(this, "modifyDescription: internal exception "
                    + sessionName, e);
            results.setMsgKey("IWNR1125E");
            results.setInserts(new String[] { sessionName });
        } finally {
            if (dbh != null)
                try {
                    dbh.close();
                } catch (CSMDBException e) {
                    Log.exception(this,
                            "modifyDescription: internal exception closing conn"
                                    + sessionName, e);
                }
        }
        Log.exit("SessionMgr", "modifyDescription");
        return results;
    }

    /**
     * Change the session groups of a list of sessions
     * @param sessionNames names of sessions to change
     * @param group the new session group
     * @throws CSMException
     * @return Results object
     */
    public RMCmdResult setSessionGroup(final List<String> sessionNames, String group) throws CSMException {      
        String METHOD = "modifySessionGroup";
        Log.entry("SessionMgr", METHOD, group);
        StateMgr session = null;
        String successKey = "IWNR1128I"; 
        
        // A null group means the same as an empty one: the sessions are removed from their group,
        // which the I1139/I1140 messages report.
        if (group == null) {
            group = "";
        }
        
        RMCmdResult results = new RMCmdResult("IWNR1127I", new String[] { group });
        
        // check that group is of acceptable length
        if (group.length() > 250) 
        {
            results.setMsgKey("IWNR1136E");
            results.setInserts(new String[] { group, Integer.toString(250) });
            Log.message(this, METHOD, results);
            return results;
        }
        
        // check that the group is formatted correctly
        if (!Validation.isValidChars(group)) {
            results.setMsgKey("IWNR1135E");
            results.setInserts(new String[] { group });
            Log.message(this, METHOD, results);
            return results;
        }

        // check that the group has something other than whitespace
        if (!group.isEmpty() && group.trim().isEmpty()) {
            results.setMsgKey("IWNR1135E");
            results.setInserts(new String[] { group });
            Log.message(this, METHOD, results);
            return results;
        }
        
        group = group.trim();
        if (group.isEmpty()) {
            results.setMsgKey("IWNR1139I");
            successKey = "IWNR1140I";
        }
        
        // Every session is checked before any is changed. A failed check returns without modifying
        // anything.
        RMCmdResult checks = checkSessionsForGroupChange(sessionNames, group);
        if (!checks.isSuccessful()) {
            // errors
            Log.message(this, METHOD, checks);
            return checks;
        }
        
        // Set new group
        GroupMgr gm = GroupMgr.getInstance();
        // Sessions are changed in list order; the loop stops at the first missing session or
        // exception. Sessions already changed keep the new group.
        for(String sessionName : sessionNames) {
            try
            {
                // Changing a group is guarded by the same "modifyDescription" session permission.
                CSMAccessController.checkPermission(new SessionPermission(sessionName, "modifyDescription"));
                // we need to get a session state mgr for the string session name passed
                Log.trace(this, METHOD, "Before getting session");
                session = getSessionStateMgr(sessionName);
                Log.trace(this, METHOD, "After getting session");
                if (session != null) {
                    gm.updateSessionGroup(session, group);
                    results.appendMsg(successKey, new String[] { sessionName, group });
                } else {
                    Log.trace(this, METHOD, "session entered not found");
                    results.appendMsg("IWNR1130E", new String[] { sessionName });
                    results.setMsgKey("IWNR1137E");
                    break;
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD + ": internal exception " + sessionName, e);
                results.appendMsg("IWNR1138E", new String[] { sessionName, group });
                results.setMsgKey("IWNR1137E");
                break;
            }
        }   
        Log.message(this, METHOD, results);
        Log.exit(this, METHOD);
        return results;
    }
    
    /**
     * Check that all sessions which are set for the group change have a name and exist
     * @param sessionNames
     * @param group
     * @return RMCmdResult
     */
    private RMCmdResult checkSessionsForGroupChange(final List<String> sessionNames, String group) {
        String METHOD = "checkSessionsForGroupChange";
        RMCmdResult results = new RMCmdResult("IWNR1127I", new String[] { group });

        // Unlike the update loop, this goes on past a bad name, so every problem in the list is
        // reported together.
        for(String sessionName : sessionNames) {
            // remove any padding
            if (sessionName != null) {
                sessionName = sessionName.trim();
            }
            // The trimmed name is used only within this check; setSessionGroup works on the names
            // as passed.
            CSMAccessController.checkPermission(new SessionPermission(sessionName, "modifyDescription"));
            // check that session to be changed has a valid name
            if (sessionName == null || sessionName.equals("")) 
            {
                results.appendMsg("IWNR1129E", new String[] {});
                results.setMsgKey("IWNR1137E");
            }
            StateMgr session = getSessionStateMgr(sessionName);
            if (session == null) {
                Log.trace(this, METHOD, "session entered not found");
                results.appendMsg("IWNR1130E", new String[] { sessionName });
                results.setMsgKey("IWNR1137E");
            }
        }
        return results;
    }
}
