package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCEventLogEntry;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

public class SVCMMDriver extends SVCBaseDriver implements MMInterface
{
    /**
     * Transient, so retry history and the last processed timestamp reset after deserialization.
     */
    transient private RetryLimitValidator autoRestartRetries = null;
	
	transient private String lastAutoRestartEventProcessed = null;

    /**
     * A value of 1 swaps the local and remote system names in getConsistencyGroup; any other value
     * keeps source as local.
     */
    protected int driverStatus = 0;
	
	private StateChangeEvent checkForAutoRestart(String suspendTime, String reportingSystem, String cgname)
		throws HWException
    {
    	final String METHOD = "checkForAutoRestart"; 
    	
    	/*
    	 * RM Command result
    	 */
    	RMCmdResult cmdResult = null;
    	
    	// Default value used to adjust query time 
    	final int ADJUST_TIME = -120;
    
    	/*
    	 * Check if reportingSystem is null.  If it is null we don't know which system to query so
    	 * issue an error.
    	 */
		if (reportingSystem == null)
    	{
			// With no reporting system the event log cannot be queried, so the same warning and
			// failed event as a missing filter time are raised.
			cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
            cmdResult.setSession(sessionName);
            Log.message(this, METHOD, cmdResult);
            getStateMgr().throwSessionAutoRestartFailedEvent();
            Log.trace(this, METHOD, "Auto restart on a suspend was requested however the event log cluster "
            		+ reportingSystem + " could not be queried due to an error obtaining the suspend time.");		
            return null;
    	}
		
		HashMap<String, String[]> filters = new HashMap<String, String[]>();
		
		/*
		 * Get the time adjust value from rmserver.properties.
		 */
		int time = CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_TIME_ADJUST, ADJUST_TIME);
		
		/* 
    	 * Get the filter time from the suspend time.
         * 
    	 * Query the event log for 1720 or 1920 codes on reportingSystem for 
         * the object. Check if this is a duplicate event before continuing. 
         * A duplicate event would be an event that has previously been processed.
    	 */
    	String filterTime = obtainFilterTime(reportingSystem, suspendTime, time);
        
        // Null here covers a null suspend time, an unexpected format, a failed clock query or a
        // parse error; all of these end in the same warning and failed event.
        if (filterTime == null)
        {
            cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
            cmdResult.setSession(sessionName);
            Log.message(this, METHOD, cmdResult);
            getStateMgr().throwSessionAutoRestartFailedEvent();
            Log.trace(this, METHOD, "Auto restart on a suspend was requested however the event log cluster "
                + reportingSystem + " could not be queried due to an error obtaining the suspend time.");		
            return null;
        }
                
		//Set the filter to get events past filterTime
    	filters.put("last_timestamp", new String[]{">=" + filterTime});
		
		//Set the filter to get events with a name matching our cgname
		filters.put("object_name", new String[]{"="+ cgname});
		
		//Set status to alert
		filters.put("status", new String[]{"=alert"});
		
		// query the event log
		Log.trace(this, METHOD, "SVC auto restart is enabled: Querying event log on system " + reportingSystem
							  + " for 1720/1920 error codes received after " + filterTime + " for cg " + cgname);
		SVCEventLogResult queryEventResult = hwQueryEventLog(filters, reportingSystem);
		
		if (queryEventResult.isSuccessful() && queryEventResult.getMsgKey() != "IWNH1453I")
		{
			SVCEventLogEntry[] eventLog = queryEventResult.getEventLog();
			boolean eventFound = false;
			// The scan runs from the end of the array toward the start, and every 1720/1920 branch
			// returns, so only the first matching entry met from the end is ever acted on in one
			// call.
			for (int i = eventLog.length -1;i >= 0;i--)
			{
				SVCEventLogEntry entry = eventLog[i];
				
				switch (entry.getErrorCode())
				{
					case 1720:
					case 1920:
						eventFound = true;
								
						Log.trace(this, METHOD, "1720/1920 error codes found on " + reportingSystem 
								+ " for cg " + cgname);		
						
						/*
						 * Check if this event has been previously processed.
						 */ 
						if (lastAutoRestartEventProcessed != null && lastAutoRestartEventProcessed.equals(entry.getLastTimestamp()))
						{
							// An equal timestamp means this entry already drove a restart.
							// Returning null here raises no failed event and spends no retry, so a
							// second suspend report for the same log entry is ignored.
							Log.trace(this, METHOD, "Duplicate event: 1720/190 event with timestamp " 
									+ entry.getLastTimestamp() + " has been previously processed. This "
									+ "suspend event is for another error.");				
							// We catch this suspend event but it has been processed already do not 
							// generate a statechange event.  
							return null;
						}
						
						/*
						 * Set the time of this event as the event that has been most recently processed.
						 */
						lastAutoRestartEventProcessed = entry.getLastTimestamp();
						
						// The validator is transient, so it is null on first use and after
						// deserialization. Created once, it keeps retry history across calls on
						// this instance.
						if (autoRestartRetries == null)
							autoRestartRetries = new RetryLimitValidator();
						
						Date now = new Date();
						
						/*
						 *  Check to see if the retry limits should be overriden
						 *  by the rmserver.properties file.
						 */
						int timeLimitOverride = -1;
						int retryLimitOverride = -1;
                        int linkTolerance = -1;
						
						// Each property key is the base key with the session name appended, so
						// sessions are overridden one by one. A -1 passed to updateLimits marks a
						// value as not overridden or, for link tolerance, not obtained.
						if (CSMConfiguration.isSet(CSMConfiguration.SVC_AUTO_RESTART_TIME_LIMIT+sessionName)){
							timeLimitOverride =
                                    CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_TIME_LIMIT+sessionName, autoRestartRetries.getTimeLimit());
							Log.trace(this, METHOD, "The SVC auto restart retry time limit for session " +
									sessionName + " is being overriden by rmserver.properties. The new time limit " +
                                    "is " + timeLimitOverride + " seconds.");
						}
						if (CSMConfiguration.isSet(CSMConfiguration.SVC_AUTO_RESTART_RETRY_LIMIT+sessionName)){
							retryLimitOverride =
                                    CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_RETRY_LIMIT+sessionName, autoRestartRetries.getRetryLimit());
							Log.trace(this, METHOD, "The SVC auto restart number of retries for session " +
									sessionName + " is being overriden by rmserver.properties. The new retry limit " +
                                    "is " + retryLimitOverride + ".");
						}

                        // A failed system query leaves link tolerance at -1 rather than stopping
                        // the restart.
                        SVCDetailsResult systemResult = hwQuerySystem(reportingSystem);
                        if (systemResult.isSuccessful())
                            linkTolerance = systemResult.getSvcDetails().getGmLinkTolerance();
                        // Limits are refreshed before isRetryAllowed so property changes and the
                        // current link tolerance count on this check.
                        autoRestartRetries.updateLimits(linkTolerance, retryLimitOverride, timeLimitOverride);

						//Check if we have retry limits left
						if (autoRestartRetries.isRetryAllowed(now))
						{
							// The same instant used for the check is recorded, so the retry window
							// is measured consistently.
							autoRestartRetries.addRetry(now);
							
							/*
							 * Enable the change volumes if they are not currently enabled.
							 */
							if (enableChangeVolumes())
							{
								// A true result means change volumes were switched on by this
								// call, which selects a different message key.
								cmdResult = new RMCmdResult("IWNR2760I", new String[]{sessionName,
                                        Integer.toString(entry.getErrorCode()), Integer.toString(getAutoRestartDelayTime())});
					            cmdResult.setSession(sessionName);
					            Log.message(this, METHOD, cmdResult);							
							}
							else
							{
								
								cmdResult = new RMCmdResult("IWNR2757I", new String[]{sessionName,
                                        Integer.toString(entry.getErrorCode()), Integer.toString(getAutoRestartDelayTime())});
                                cmdResult.setSession(sessionName);
                                Log.message(this, METHOD, cmdResult);
                            }	
							//Set the delay time in the state change event on a auto restart  
							getStateMgr().throwSessionAutoRestartProcessedEvent(getAutoRestartDelayTime());
							// The returned event carries the same delay as the processed event;
							// the delay is 0 when no copy rules or auto restart option exist.
							Log.trace(this, METHOD, "An automatic restart is being initiated for session "
									+ sessionName + "in " + String.valueOf(getAutoRestartDelayTime()) + "seconds: Retries allowed = " 
									+ String.valueOf(autoRestartRetries.getRetryLimit()) + ", Retries remaining = "
									+ String.valueOf(autoRestartRetries.getRemainingRetries()) + ", Allowable time frame = " 
									+ String.valueOf(autoRestartRetries.getTimeLimit()) + " seconds.");		
							// return the stateChangeEvent
                            return new StateChangeEvent("UNEXPECTED Suspend", getAutoRestartDelayTime());
						}
						else
						{
							cmdResult = new RMCmdResult("IWNR2758W", new String[]{sessionName, Integer.toString(entry.getErrorCode())});
            				cmdResult.setSession(sessionName);
            				Log.message(this, METHOD, cmdResult);
            				getStateMgr().throwSessionAutoRestartFailedEvent();
            				Log.trace(this, METHOD, "Auto restart on a suspend was requested but the number of retries ("
            					+ String.valueOf(autoRestartRetries.getRetryLimit()) + ") have been exceeded for the " +
            					String.valueOf(autoRestartRetries.getTimeLimit() / 60) + " minute time period.");		
            				// Returning here means control never reaches the default label below.
            				return null;  		
						}						 
					default:
						break;
				}
			}
			
			// Reached only when no entry had code 1720 or 1920, since every match returns.
			if (!eventFound)
            {
				cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
				cmdResult.setSession(sessionName);
				Log.message(this, METHOD, cmdResult);
				getStateMgr().throwSessionAutoRestartFailedEvent();
				Log.trace(this, METHOD, "Auto restart on a suspend was requested however 1720 or 1920 " +
								"reason code events for session " + sessionName + "were not found.");		
            }
				
			// Only the restart branch returns an event; every other path ends with null.
			return null;
		}
		else
		{
			cmdResult = new RMCmdResult("IWNR2764W", new String[]{sessionName});
			cmdResult.setSession(sessionName);
			Log.message(this, METHOD, cmdResult);
			getStateMgr().throwSessionAutoRestartFailedEvent();
			Log.trace(this, METHOD, "Auto restart on a suspend was requested however the event log query " +
					"failed or returned no events.");		
			return null;			
		}
    }

    /**
     * Returns true if option set, false otherwise
     * @return the option exists and is enabled
     */
	private boolean isAutoRestartOptionSet()
    {
        CopyRules rules = getStateMgr().getCopyRules();
        if (rules == null)
            return false;

        EnableAutoRestartOption autoRestartOption = (EnableAutoRestartOption)rules.getOptions().get("Enable Auto Restart");
        if(autoRestartOption == null)
            return false;


        if (autoRestartOption.getOptionStatus() == EnableAutoRestartOption.OptionStatus.ENABLED)
            return true;
        
        return false;
    }

    /**
     * Returns the client auto-restart delay time
     * @return the delay time value
     */
    private int getAutoRestartDelayTime()
    {
    	// No delay when copy rules or the auto restart option are absent.
    	int DEFAULT = 0;
    	
    	CopyRules rules = getStateMgr().getCopyRules();
        if (rules == null)
            return DEFAULT;

        EnableAutoRestartOption autoRestartOption = (EnableAutoRestartOption)rules.getOptions().get("Enable Auto Restart");
        if(autoRestartOption == null)
            return DEFAULT;

        return autoRestartOption.getDelayTime();
    }
    
    
    /**
     * Returns true only when the change volume option exists and was off. An absent option is
     * never added, and an option already on is left alone.
     */
    private boolean enableChangeVolumes()
    {
        EnableChangeVolumeOption newOption;
 
        CopyRules rules = getStateMgr().getCopyRules();
        StateMgr session = getStateMgr();
        
        EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption)rules.getOptions().get("Enable Change Volumes");
        if(changeVolumeOption != null)
        {
        	 //if change volumes is already set do nothing
            if(changeVolumeOption.isSet())
                return false;
            else
            {
            	Log.trace(this, "enableChangeVolumes", "Change volumes now enabled for session " + sessionName);
                newOption = new EnableChangeVolumeOption(true); 
    
                // The updated table is set back on the rules and passed to the state manager so
                // the session's copy rules reflect it.
                Hashtable<String, Options> oldOptions = rules.getOptions();
                oldOptions.put(newOption.getOptionsName(), newOption);
                rules.setOptions(oldOptions);
                session.changeSessionCopyRules(rules);
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true when the check is turned off by property or the driver has no pairs in the
     * consistency group. Status -1 or 0 passes; the first other status returns false. Only the
     * first relationship in each query result is checked.
     */
    public boolean allVolumesOnline() throws HWException
    {
        final String METHOD = "allVolumesOnline";
        RelationshipResult result = null;
        boolean performOnlineVolCheck = CSMConfiguration.get(CSMConfiguration.SVC_AUTO_RESTART_CHECK_FOR_ONLINE_VOLS, true);

        /*
         * If we are configured to peform the online vol check, query all the pairs
         * to check if they are online.  If any are not then we return false.
         */
        if (performOnlineVolCheck)
        {
            Collection<PairLocal> pairsInCGCollection =
                    Repository.pair.findPairsByDriverByInCG(driverName, sessionName, sequenceName, true);
            for (PairLocal p : pairsInCGCollection)
            {
                try
                {
                    PairExtended pair = new PairExtended(p);
                    result = hwQueryRemoteCopyPairs(
                            new SVCVolumeIdentification[]{new SVCVolumeIdentification(pair.getSourceID())},
                            new SVCVolumeIdentification[]{new SVCVolumeIdentification(pair.getTargetID())},
                            getCopyType());
                    SVCContinuousRelationship rel = (SVCContinuousRelationship) result.getTheRelationships()[0];
                    if (rel.getStatus() == -1 || rel.getStatus() == 0)
                    {
                    }
                    else
                    {
                        Log.exit(this, METHOD,
                                "relationship with source: " + ((SVCVolumeIdentification) rel.getSource()).getElementID() +
                                        " and target: " + ((SVCVolumeIdentification) rel.getTarget()).getElementID() +
                                        " has a status of " + rel.getStatus() + " will return that not all volumes are online");
                        return false;
                    }
                }
                catch (VolumeBuildException vbe)
                {
                    // A pair whose volume identification cannot be built is logged and treated as
                    // passing.
                    Log.exception(this, METHOD, vbe);
                }
            }
        }

        return true;
    }

    private String obtainFilterTime(String systemName, String suspendTime, int timeAdjustment)
    {
        final String SERVER_TIME_PATTERN = "EEE MMM d HH:mm:ss yyyy";
        final String FILTER_TIME_PATTERN = "yyMMddHHmmss";
        final String METHOD = "obtainFilterTime";
               
        String timeZone = null;
        SimpleDateFormat serverTimeFormatter;
        SimpleDateFormat filterFormatter;
        Calendar cal;
        String updatedTime = null;
        String filterTime = null;
                
        if (suspendTime == null)
        {
        	Log.trace(this, METHOD, "suspend time is null");
        	return filterTime;
        }
        
        //Remove the time zone field from the suspend time so that we can construct a filter
        String[] parts = suspendTime.split("\\s");
        // The suspend time must split on single whitespace into exactly six tokens; token 4 is
        // dropped as the time zone, leaving text in SERVER_TIME_PATTERN. A day padded with two
        // spaces yields an empty token, seven parts, and a null result.
        if (parts.length == 6)
        {
        	StringBuilder time = new StringBuilder();
        	
        	for (int i=0; i < 6; i++)
        	{
        		if (i != 4)
        			time.append(parts[i] +  " ");
        	}
        	updatedTime = time.toString().trim();
        }
        
        if (updatedTime == null)
        {
        	Log.trace(this, METHOD, "error parsing suspend time, unexpected format");
        	return filterTime;
        }
        
        //Ask the endpoint for its time zone every time we need to parse the time.
        SVCClockResult clockResult = hwQuerySystemClock(systemName);
        if (clockResult.isSuccessful())
         	timeZone = clockResult.getTimeZone();
        	
        
        if (timeZone == null)
        {
        	Log.trace(this, METHOD, "time zone is null");
        	return filterTime;
        }
        
        Log.trace(this, METHOD, "Suspend time = " + updatedTime + ": Time Zone = " + timeZone);
        
        serverTimeFormatter = new SimpleDateFormat(SERVER_TIME_PATTERN);
        // Lenient parsing accepts out-of-range fields by rolling them over instead of failing.
        serverTimeFormatter.setLenient(true);
        serverTimeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        filterFormatter = new SimpleDateFormat(FILTER_TIME_PATTERN);
        filterFormatter.setLenient(true);
    	filterFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        	
    	// The calendar uses the same zone as both formatters so the second adjustment and the
    	// formatted output agree.
    	cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    	try
    	{
     		cal.setTime(serverTimeFormatter.parse(updatedTime));
    		
    		// adjust time by timeAdjustment seconds
        	cal.add(Calendar.SECOND, timeAdjustment);
        	
        	filterTime = filterFormatter.format(cal.getTime());
    	}
    	catch (Exception e)
    	{
    		Log.trace(this, METHOD, "ERROR parsing suspend time: " + updatedTime + "for event log query.");
    		filterTime = null;
    	}
        
        return filterTime;
    }

    /**
     * Always false for this driver.
     */
    @Override
    public boolean checkIfAlreadyStarted(){
        return false;
    }

    protected void setPairErrorMessages(HashMap<String, PairLocal> hashPairs, String msg, ResultPackage resultPack, int commandType)
    {
        setPairErrorMessages(hashPairs.values(), msg, resultPack, commandType);
    }

	protected void setPairErrorMessages(Collection<PairLocal> collectionPairs, String msg, ResultPackage resultPack, int commandType)
    {
        final String METHOD = "setPairErrorMessages";       
        StateMgr stm = getStateMgr();
        String prodRole = stm.getProductionRole();
        String activeHost = stm.getActiveHostLocation();
        
        Log.entry(this, METHOD, sessionName, "prodRole = " + prodRole, "activeHost = " + activeHost);
        
        // Every pair is reset to Defined with the error flag set and an empty error code; the
        // active host fills the message argument.
        String pairState = "Defined";
        String errorCodeString = "";
        
        // mark all sources/targets as being in error
        for (PairLocal pair : collectionPairs)
        {        	
           // Use the active host in the error message
           resultPack.setMessage(pair, msg, new String[]{activeHost});
           Repository.pair.updatePairInformation(
              pair, 
              pairState, 
              true, 
              errorCodeString, 
              false, 
              false, 
              new CmdResult(msg, new String[]{sessionName,pair.getCopysetID(),pair.getSourceID(),pair.getTargetID(),activeHost}));
        }
    }

    /**
     * Copy type 2 only when the ASYNCHRONOUS option is set; null flags give 3. The no-argument
     * form always gives 3.
     */
    protected int getCopyType(CmdFlags flags)
    {
        if (flags != null && flags.isOptionSet(ContinuousCmdOption.ASYNCHRONOUS))
            return 2;
        else
            return 3;
    }

    protected int getCopyType()
    {
        return 3;
    }

    /**
     * Returns null when no hardware CG name is stored or parsing throws. A group is still returned
     * when the remote ID lookup fails, so callers can receive an intercluster group whose remote
     * ID is unknown.
     */
    protected SVCRemoteCopyConsistencyGroup getConsistencyGroup(){
        String hwCgName = getHwConsistencyGroupName();

        if (hwCgName == null)
            return null;

        SVCRemoteCopyConsistencyGroup theGroup = null;
        try
        {
            theGroup = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(hwCgName, getCopyType());
        }
        catch (Throwable t)
        {
            Log.exception(this, "getConsistencyGroup() - Unexpected exception occurred getting consistency group", t);
        }
        // set the local and remote clusters according to the driver status
        if (theGroup != null) {
            if (driverStatus == 1) {
                theGroup.setSystemName(targetSystemName);
                theGroup.setRemoteClusterName(sourceSystemName);
            } else {
                theGroup.setSystemName(sourceSystemName);
                theGroup.setRemoteClusterName(targetSystemName);
            }
        }

        // The secondary is queried only for intercluster groups whose remote ID is not yet known,
        // so the lookup repeats on each call until it succeeds.
        if (theGroup != null && theGroup.isInterCluster() && !theGroup.isRemoteConsistencyGroupIDKnown())
        {
            Log.trace(this, "getConsistencyGroup()", "Remote consistency group id is not known - trying to update it.");
            try
            {
                RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2, new int[]{507});
                Log.trace(this, "getConsistencyGroup()", "Querying for the consistency group at the secondary");
                QueryConsistencyGroupResult queryResult = hwQueryGroup(queryFlags, theGroup);
                Log.trace(this, "getConsistencyGroup()", "Results from query consistency group - " + queryResult);
                // Only result type 0 updates the group and the database.
                if (queryResult.getResultType() == 0)
                {
                    SVCRemoteCopyConsistencyGroup remoteCG = (SVCRemoteCopyConsistencyGroup) queryResult.getTheConsistencyGroup();
                    Log.trace(this, "getConsistencyGroup()", "Remote CG found = " + remoteCG);
                    theGroup.setRemoteClusterName(remoteCG.getRemoteClusterName());
                    theGroup.setRemoteConsistencyGroupID(remoteCG.getRemoteConsistencyGroupID());
                    // update the database since we know the remote id of the consistency group
                    SessionDBCmdHandler dbh = new SessionDBCmdHandler();
                    try
                    {
                        Repository.driver.updateDriverHWCGName(driverName, sessionName, theGroup.getCGroupName(), sequenceName, dbh);
                    } catch (CSMDBException e)
                    {
                        Log.exception(this, "getConsistencyGroup(): exception modifying driver cgname", e);
                    }finally
                    {
                        try
                        {
                            // Closed in finally so the handler is released whether or not the
                            // update succeeded.
                            dbh.close();
                        }catch (CSMDBException e)
                        {
                            Log.exception(this, "getConsistencyGroup(): exception closing connection", e);
                        }
                    }
                }
            } catch (HWException hwe)
            {
                Log.exception(this, "getConsistencyGroup() - Error occurred query for full CG info", hwe);
            }
        }


        return theGroup;
    }
}
