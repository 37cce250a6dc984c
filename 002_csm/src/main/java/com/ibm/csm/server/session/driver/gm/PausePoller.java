package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.client.CLog;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.MasterPausePendingMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSGMMasterSelector;
import com.ibm.csm.server.session.driver.MasterQueryException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class PausePoller implements Work {
    
	//Configuration key prefix for a user-specified maximum number of seconds
	//that the PausePoller will wait before failing.
	private static final String USER_DRIVEN_MAX_WAIT_TIME_KEY_PREFIX = "gm.pause.maxWaitTimeInSeconds.";
	
	//Default wait time between poll cycles
    protected static final long DEFAULT_WAIT_TIME = 1000; //ms
    
    //Extra time added to the maximum poll time when the poller is not using a timer
    private static final long EXTENDED_WAIT_TIME_IF_NO_TIMER_SECS = 300;
    
    //The poller will be allowed to wait for an additional
    //X seconds after the reported max drain time.
    protected static final int POLL_TIME_BUFFER_IN_SECS = 60;

    /**
     * The minumum gap between pause pending status messages that will be inserted into the state change history.
     */
    private static final long STATUS_MESSAGE_SHORT_INTERVAL = 60000;    // 1 minute
    private static final long STATUS_MESSAGE_LONG_INTERVAL = 300000; // 5 minutes
    
    /**
     * The maximum number of status messages that will be inserted into the state change history.
     * Once this count is reached, subsequent status messages will only be inserted once per
     * "long" interval. 
     */
    private static final int MAX_MESSAGES_FOR_SHORT_INTERVAL = 4;

    //The driver that is being managed by the PausePoller
    private final DriverIdentifier driverIdentifier;
    private String cmdTimestamp = null;
    private CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
    private boolean useTimer = true;
    private boolean isPauseWithConsistency = false;
    private int consoleMessageCount = 0;
    
    //The initial system time when the PausePoller started
    private long startTime;

    private long lastConsoleMessageShownTime;
   
    //A flag to indicate whether the PausePoller is currently running or not in the scheduler thread pool
     AtomicBoolean running = new AtomicBoolean(false);
    
    //The scheduler thread pool that the PausePoller will execute on
    private SchedulerService scheduler = null;
    private boolean callerIsWaiting = false;

    
    public PausePoller(ESSGMDriver gmdriver, String cmdTimestamp, CmdFlags flags, boolean useTimer, boolean callerIsWaiting, boolean isPauseWithConsistency) {
        final String METHOD = "<init>";
        
        Log.entry(this, METHOD, "Is using timer: "+useTimer);
        
        // Only the identifier is kept. getDriver resolves the driver again on every cycle.
        this.driverIdentifier = new DriverIdentifier(gmdriver);
        this.useTimer = useTimer;
        this.callerIsWaiting = callerIsWaiting;
        this.cmdTimestamp = cmdTimestamp;
        this.isPauseWithConsistency = isPauseWithConsistency;

        // Null flags keep the default flags with no options.
        if (flags != null) {
            this.flags = flags;
        }
        
        Log.exit(this, METHOD);
    }
    
    public PausePoller(ESSGMDriver gmdriver, String cmdTimestamp, CmdFlags flags) {
        // This defaults to using the timer, no waiting caller, and no pause with consistency.
        this(gmdriver, cmdTimestamp, flags, true, false, false);
    }

    /**
     * Starts the PausePoller and schedules it to run.
     */
    public synchronized void start(){
        if(scheduler == null){
            // The scheduler is fetched on the first start and then reused by rescheduleThread and
            // cancelThread.
            scheduler = SchedulerService.getScheduler("CSMSRV");
        }
        
        // The start time and running flag are set before scheduling, so the first work run has a
        // start time to measure against and callers of waitForComplete block from now on.
        this.startTimer();
        running.set(true);
        
        scheduler.schedule(this);
    }
    
    
    /**
     * Checks whether the master is paused. If not and the poller has timed out,
     * the master is terminated. The poller is rescheduled until the master is
     * paused or the poller has timed out.
     */
    public void work() {
        final String METHOD = "work";
        
        Log.entry(this, METHOD);

        ESSGMDriver gmdriver = getDriver();
        
        
        Log.info(this, METHOD, "check master for paused on session "+gmdriver.getSessionName());
        
        try{
            boolean paused = isPaused(gmdriver);
            boolean timedout = false;

            if(!paused){
                if(useTimer){
                    timedout = hasTimedOut(gmdriver);
                }
            }            
            
            // Terminating happens before pausePollerExited is called, so a SKIP_SUSPEND_GC removal
            // made during terminate is already in the flags the driver receives.
            if(timedout){
                terminateSession(gmdriver);                
            }

            if (!paused && !timedout) {
                rescheduleThread();
            }
            else {
                // tell the driver that the poller has exited
                gmdriver.pausePollerExited(cmdTimestamp, flags, callerIsWaiting);
                // Waiters in waitForComplete are released only after the driver has been told the
                // poller exited. The scheduled work is cancelled last.
                workComplete();
                cancelThread();
            }
        }
        catch(MasterSelectorDoesNotExistException ex){
            // On this path the run logs, releases any waiters and cancels the scheduled work. It
            // neither reschedules nor calls pausePollerExited.
            Log.exception(this, METHOD, ex);    
            workComplete();
            cancelThread();
        }

        Log.exit(this, METHOD);
    }
    
    /** 
     * Retrieves the ESSGMDriver associated with this PausePoller
     * @return The ESSGMDriver associated with this PausePoller.
     */
    protected ESSGMDriver getDriver(){
        return (ESSGMDriver)driverIdentifier.getDriverControl();
    }
    
    /**
     * Reschedules the PausePoller with the existing thread pool such that
     * it will be executed after the sleep time.
     */
    protected void rescheduleThread(){
        //determine what time the scheduler should queue
        long runAt = System.currentTimeMillis() + getSleepTimeInMillis();
        
        //reschedule the thread. Sharing makes it permissible to
        //reuse the same scheduler thread.
        scheduler.schedule(this, new Date(runAt),true);
    }
    
    /**
     * Cancels this PausePoller.
     */
    protected void cancelThread(){
        scheduler.cancel(this);
    }
    
    /**
     * Sets the work complete flag and notifies all waiting threads.
     */
    public final synchronized void workComplete(){
        running.set(false);
        // This runs under the poller's own lock, so notifyAll is legal and pairs with the wait in
        // waitForComplete.
        notifyAll();
    }
    
    /**
     * If the master session is in shared master mode, don't actually
     * issue the terminate command here.  We'll instead look at the
     * SharedMasterConfig driver and extract the master list from 
     * there to actually issue the terminate.
     * 
     * @param driver - the driver which contains the relevant
     *                 information to issue the terminate!
     */
    protected void terminateSession(ESSGMDriver driver){
        final String METHOD = "terminateSession";

        //  if we're not sharing the session, we can go on
        if(driver.isMasterConfigShared()){
            //  find the shared master configuration driver
            SharedMasterConfig smc = driver.getSharedMasterConfig();
                                    
            // When the master is shared but no SharedMasterConfig is found, control falls through
            // and terminates the master directly.
            if(smc != null){
                Log.trace(this, METHOD,"Master is shared so call terminateMasters on the SharedMasterConfig");
                
                smc.terminateMasters();
                
                //  modify the flags for the caller if we're supposed to have an additional suspend
                if(isPauseWithConsistency){
                    //  we had no error, but we need to remove the SKIP_SUSPEND_GC flag here to make sure the caller isn't given bad information
                    Log.trace(this, METHOD, "isPauseWithConsistency is true so remove skip sus gc setting");
                    // The flags object is changed in place. When the constructor was given
                    // non-null flags, this is the caller's object, and it is also what
                    // pausePollerExited receives.
                    flags.removeCmdOption(ContinuousCmdOption.SKIP_SUSPEND_GC);
                }
                
                // The shared path returns without saving the driver or logging IWNR2755.
                return;
            }
        }
        
        //  we're not sharing the session so do the issuing the normal way
        try {   
            Log.trace(this, METHOD,"master never came back paused so issue terminate to the Master");
            
            CmdResult[] termresults = driver.terminateMaster(RMUtil.getFormattedDate(new Date()));
            
            // An empty result array means the terminate succeeded. Otherwise only the first result
            // is traced, and the flags and stored driver are left as they were.
            if(termresults.length == 0){
                Log.trace(this, METHOD, "terminate was successful");

                //  modify the flags for the caller if we're supposed to have an additional suspend
                if(isPauseWithConsistency){
                    //  we had no error, but we need to remove the SKIP_SUSPEND_GC flag here to make sure the caller isn't given bad information
                    Log.trace(this, METHOD, "isPauseWithConsistency is true so remove skip sus gc setting");
                    flags.removeCmdOption(ContinuousCmdOption.SKIP_SUSPEND_GC);
                }
                
                // issuing a terminate will have changed the driver so let's persist it
                saveDriver(driver);

                //IWNR2755
                Log.message(this, METHOD, "IWNR2755I",
                           new String[]{driver.getSessionName(), "0x" + Integer.toHexString(driver.getESSSessionID())});
            } else {
                Log.trace(this, METHOD, termresults[0].toString());
            }
        } catch (ControlException controlEx) {
            // A ControlException is only logged, and work still treats the poller as finished
            // because it timed out.
            Log.exception(this, METHOD, controlEx);
        }        
    }
    
    protected void saveDriver(ESSGMDriver driver){
        final String METHOD = "saveDriver";
        
        SessionDBCmdHandler dbh = null;

        // Database errors are logged, not thrown, so a failed save never changes what isPaused or
        // terminateSession return. The handler is closed in finally whether or not the update
        // worked.
        try  {
            dbh = new SessionDBCmdHandler();
            
            Repository.driver.updateDriverControl(driver, dbh);
        } catch(CSMDBException e1){
            Log.exception(this, METHOD, e1);
        } finally {
            if(dbh != null){
                try{
                    dbh.close();
                } catch(CSMDBException e2){
                    Log.exception(this,METHOD, e2);
                }
            }
        }
    }
    
    
    /**
     * Starts the timer for this PausePoller.
     */
    protected void startTimer(){
        startTime = System.currentTimeMillis();
        lastConsoleMessageShownTime = startTime;
        
    }
    
    /**
     * Checks to see if the master is paused. If no pairs in the sequence are
     * shadowing anymore, this method returns true without querying the master.
     * Otherwise the master status is queried from the ESS.
     * If there is no master selector configured or an active master for this PausePoller,
     * then an exception is thrown.
     * 
     * @param gmdriver - the driver this PausePoller is polling.
     * @return True if the master is paused. False if it is not paused, or 
     * we are not able to determine if the master is paused.
     * @throws MasterSelectorDoesNotExistException Thrown if the driver has no 
     * master selector configured, or the master selector has no master.
     */
    public boolean isPaused(ESSGMDriver gmdriver) throws MasterSelectorDoesNotExistException{
        final String METHOD = "isPaused";
        
        Log.entry(this, METHOD, gmdriver.getDriverName());
        
        try{
            //create a Master object from the master selector configured for the driver
            ESSGMMasterSelector masterSelect = gmdriver.getMasterSelector();
            if(masterSelect == null
               || masterSelect.getMaster() == null) {
                throw new MasterSelectorDoesNotExistException();
            }
   
            // This is checked before any hardware query. If the sequence has no shadowing pairs,
            // polling ends as paused without touching the master.
            if (this.noPairsAreShadowing()) {
                Log.trace(this, METHOD, "All the pairs are now suspended...no need to continue polling");
               
                return true;
            }
            
            Master gmMaster = new Master(masterSelect, gmdriver.getESSSessionID());
            
            // The time is taken before the query, so a pause-pending message carries the time the
            // query was issued.
            Date masterQueryTimeStamp = new Date();
            //query the master
            QueryAsyncPPRCStatusResult masterQueryResult = gmdriver.queryMasterStatus(gmMaster);
            
            // A failed query logs a warning and returns false, so polling continues or times out.
            if(!masterQueryResult.isSuccessful()){
                Log.warning(this, METHOD, "The attempt to query the master failed.");
                return false;
            }
            
            //  get the info for the configured Master
            QueryAsyncPPRCStatusResult.AsyncMasterInformation masterInfo = masterQueryResult.getMasterInformation(gmMaster.getSessionID());
            
            // A missing entry for the queried session id ends polling with true, so no terminate
            // is issued for it.
            if(masterInfo == null){
                Log.trace(this, METHOD, "The Master query did not return the Master we queried for but the query was valid so break out of the poller");
                //  the status result didn't contain any master information so
                //  force a return from this status check with true
                return true;
            }
            
            // Returning false here lets work reschedule, or time out and terminate if the limit
            // has passed.
            if(masterInfo.isDataNotAccessible()){
               Log.warning(this, METHOD,"Data was not accessible - need to poll again");
                
                //  we didn't complete the pause check here so return false
                return false;
            } else {
                Log.trace(this, METHOD, ESSGMDriver.printMasterInfo(masterInfo));
            }
            
            boolean checkForConsoleMessage = false;

            //  handle each of the possible paused states of the master session
            switch(masterInfo.getAsyncPeerToPeerRemoteCopyState()){
            
                case 0:
                    //  the master session no longer exists - update the state
                    Log.trace(this, METHOD, "master session is no longer there, changing GM state to 0");
                    
                    gmdriver.setState(ESSGMDriver.STATE_NO_SESSION);
                    
                    //  need to persist this state so we can come back later if we fail
                    saveDriver(gmdriver);
                    
                    return true;

                // Master state 2 is stored as driver state 3, while states 0, 7 and 9 are stored
                // under the same value. Each paused case saves the driver before returning.
                case 2: 
                    //  the command successfully paused the master - update the state
                    Log.trace(this, METHOD,"master session is paused, changing GM state to 3");
                    
                    gmdriver.setState(ESSGMDriver.STATE_PAUSED);
                    
                    //  need to persist this state so we can come back later if we fail
                    saveDriver(gmdriver);
                    
                    this.setGMLegAsSuspended(gmdriver);
                    
                    return true;
                    
                // States 4 and 8 keep polling and may add a status message. The default branch
                // does the same, so an unrecognised state waits for the timeout.
                case 4:
                case 8:
                    Log.trace(this, METHOD, "master session is still pausing...");
                    // the pause is still pending so show a message in the console
                    checkForConsoleMessage = true;
                    break;

                case 7:
                    //paused with consistency does the same thing as paused, we just want to keep the info
                    //in CSM for diagnostic reasons
                    Log.trace(this, METHOD, "master session is paused with consistency, changing GM state to 7");

                    gmdriver.setState(ESSGMDriver.STATE_PAUSED_CONSISTENT);
                    
                    //  need to persist this state so we can come back later if we fail
                    saveDriver(gmdriver);
                    
                    this.setGMLegAsSuspended(gmdriver);
                    
                    return true;
                
                case 9: 
                    Log.trace(this, METHOD, "master session is paused but consistency and unsuspend failed, changing GM state to 9");
                    
                    gmdriver.setState(ESSGMDriver.STATE_PAUSED_NOT_CONSISTENT);
                    
                    //  need to persist this state so we can come back later if we fail
                    saveDriver(gmdriver);
                    
                    this.setGMLegAsSuspended(gmdriver);
                    
                    return true;

                default:
                    Log.trace(this, METHOD, "The master session is in an unexpected state: "+masterInfo.getAsyncPeerToPeerRemoteCopyState());
                    checkForConsoleMessage = true;


            }
            if (checkForConsoleMessage) {
                showMessageForPausePending(gmdriver, masterQueryTimeStamp);
            }
            
        } catch (HWException hwe) {
            Log.exception(this, METHOD, hwe);
        } catch(MasterQueryException mqe){
            Log.exception(this, METHOD, mqe);
        }
        
        //if we get to this point, the master has not been paused
        return false;
    }
    
    /**
     * Marks the GM leg of this driver's sequence as suspended.
     */
    protected void setGMLegAsSuspended(ESSGMDriver gmdriver) {
        StateMgr.getStateMgr(gmdriver.getSessionName()).setGMLegSuspended(gmdriver.getSequenceName(), true);
    }
    
    /**
     * Checks to see if the PausePoller has run for over the maximum amount
     * of time allowed. See the getMaximumPollTime method for more information.
     * 
     * @param gmdriver - the driver this PausePoller is polling.
     * @return True if the PausePoller has timed out and should terminate. False if
     * the PausePoller has not run for more than the maximum amount of time allowed.
     * @see #getMaximumPollTime 
     */
    protected boolean hasTimedOut(ESSGMDriver gmdriver){
        Log.entry(this, "hasTimedOut");
         
        boolean timedout = false;
        long currentTime = System.currentTimeMillis();
        
        //get the maximum amount of time the PausePoller is allowed to occur
        long maxPollTime = getMaximumPollTime(gmdriver);

        if (useTimer == false) {
            maxPollTime += EXTENDED_WAIT_TIME_IF_NO_TIMER_SECS;
        }

        // The comparison is strictly greater, so at exactly the limit the poller runs one more
        // cycle.
        if(currentTime - startTime > maxPollTime){
            timedout = true;
        }
        Log.exit(this, "hasTimedOut");
        return timedout;
    }
    
    
    /**
     * @return The number of milliseconds to 
     * pause before checking the master status again
     */
    protected long getSleepTimeInMillis(){
        return DEFAULT_WAIT_TIME;
    }
    
    /**
     * Searches the sequence to see if any pairs are shadowing.
     * If at least one pair is shadowing, then return false.
     * If no pairs are shadowing, return true.
     * 
     * @return true if no pairs are shadowing, false if at least one pair is shadowing.
     */
    protected boolean noPairsAreShadowing(){
        
        // This is true only when the count of shadowing pairs in this session and sequence is
        // exactly zero.
        return (Repository.pair.findNumPairsInSequenceByShadowing(driverIdentifier.getSessionName(),
                                                                   driverIdentifier.getSequenceName(),true) == 0);
        
    }
    
    /**
     * @return The maximum amount of time the PausePoller is allowed to occur, either the
     * user-specified wait time or the maximum drain time of the driver plus a buffer.
     */
    protected long getMaximumPollTime(ESSGMDriver gmdriver) {
        int userSpecifiedWaitTime = getUserSpecifiedWaitTime();

        // A configured wait outside 1 to 65535 seconds is ignored, and the limit comes from the
        // driver's max drain time plus the 60 second buffer instead. A drain time of 0 counts as
        // 30, so the limit is 30 + 60 = 90 seconds. A configured 70000 also falls back to this
        // calculation.
        if (userSpecifiedWaitTime <= 0 || userSpecifiedWaitTime > 0xffff) {
            // User-specified wait time is invalid, calculate system specified max drain time instead
            int configuredMaxDrainTime = gmdriver.getmaxCGDrain() == 0 ? 30 : gmdriver.getmaxCGDrain();
            userSpecifiedWaitTime = configuredMaxDrainTime + POLL_TIME_BUFFER_IN_SECS;
        }

        // The long literal makes the multiplication long, so 90 seconds becomes 90000 ms and 65535
        // seconds becomes 65535000 ms without int overflow.
        return userSpecifiedWaitTime * 1000l;
    }

    /**
     * Used to override the maximum polling time. Reads the wait time configured
     * for the master role of this sequence and this session. If no time
     * is configured, this method will return 0.
     * @return If a maximum polling time has been manually specified return that
     * amount. Otherwise return 0.
     */
    protected int getUserSpecifiedWaitTime() {
        // The key has the form gm.pause.maxWaitTimeInSeconds.<master role>.<session name>.
        String key = USER_DRIVEN_MAX_WAIT_TIME_KEY_PREFIX + ESSGMDriver.getMasterRole(driverIdentifier.getSequenceName())
                + "." + driverIdentifier.getSessionName();
        // A missing key yields 0, which getMaximumPollTime treats as "use the drain time".
        return CSMConfiguration.forceGet(key, 0);
    }
    
    /**
     * The MasterSelectorDoesNotExistException is thrown if the driver has no 
     * master selector configured, or the master selector has no master.
     */
    protected static class MasterSelectorDoesNotExistException extends Exception{
        
        private static final long serialVersionUID = 1L;

        public MasterSelectorDoesNotExistException() {
            // Default constructor
        }
    }
    
    private void showMessageForPausePending(ESSGMDriver driver, Date timestamp) {
        if (checkPollCountForPausePendingMessage()) {
            StateMgr sm = StateMgr.getStateMgr(driver.getSessionName());
            if (sm != null) {
                sm.addStatusMessage(
                    new MasterPausePendingMessage(driver.getSessionName(), "0x"+Integer.toHexString(driver.getESSSessionID()), timestamp, driver.getSequenceName()),true);
            }
        }
    }

    /**
     * This throttles pause-pending messages. The first four need at least one minute since the
     * previous one, and later ones need five minutes. Because the clock starts at startTime, a
     * master that stays pending produces messages near 60, 120, 180 and 240 seconds, then near
     * 540, 840 and so on. The count and timestamp move only when a message is allowed.
     */
    private boolean checkPollCountForPausePendingMessage() {
        long currentTime = System.currentTimeMillis();
        boolean showMessage = false;
        if (consoleMessageCount < MAX_MESSAGES_FOR_SHORT_INTERVAL) {
            if ((currentTime - lastConsoleMessageShownTime) >= STATUS_MESSAGE_SHORT_INTERVAL) {
                showMessage = true;
            }
        } else {
            if ((currentTime - lastConsoleMessageShownTime) >= STATUS_MESSAGE_LONG_INTERVAL) {
                showMessage = true;
            }
        }
        if (showMessage) {
            lastConsoleMessageShownTime = currentTime;
            consoleMessageCount++;
        }
        return showMessage;
    }
    
    /**
     * Equality uses the session, sequence and driver names. hashCode combines the same three
     * names, so equal pollers hash alike.
     */
    public boolean equals(Object o){
        if(o instanceof PausePoller){
            PausePoller p = (PausePoller)o;

            if(p.driverIdentifier.getSessionName().equals(driverIdentifier.getSessionName())
                && p.driverIdentifier.getSequenceName().equals(driverIdentifier.getSequenceName())
                && p.driverIdentifier.getDriverName().equals(driverIdentifier.getDriverName())){
                
                return true;
            }            
        }
        return false;
    }
    
    public int hashCode(){
        return (driverIdentifier.getDriverName()+":"+driverIdentifier.getSessionName()+":"+driverIdentifier.getSequenceName()).hashCode();
    }

    /**
     * Pauses the calling thread until the PausePoller is complete.
     */
    public final synchronized void waitForComplete(){
        // The loop re-reads running after every wake-up, so spurious or unrelated notifications do
        // not end the wait. An interrupt is logged and waiting resumes, so only workComplete ends
        // it.
        while(isRunning()){
            try {
                wait();
            } catch (InterruptedException ex) {
                CLog.forceException(this, "waitForComplete() - InterruptedException", ex);
            }
        }
    }

    /**
     * Checks to see if the PausePoller is currently running on the thread pool.
     * @return True if the PausePoller is currently running. False if the PausePoller is not.
     */
    public boolean isRunning() {
        return running.get();
    }
}
