package com.ibm.csm.server.session;

import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.events.SetCGNameDCEvent;
import com.ibm.csm.common.events.SetOptionsDCEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.NoUserDefinedCGName;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.lib.SessionEvents;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * The public methods here check the setOptions permission, trim the names, and validate session
 * and role pair before changing anything. Each returns an RMCmdResult whose message key reports
 * the first failure or the success.
 */
public class SessionMgr implements SessionMgrInterface, CSMComponent
{
        /**
     * {@inheritDoc}
     */

    @Override
    public RMCmdResult setLocationsForSite(String sessionName, 
                                           String siteName, 
                                           String [] locationNames)
    {
        final String METHOD = "setLocationsForSite";
        // The entry is logged before trimming, and Arrays.toString prints a null array as "null".
        Log.entry("SessionMgr", "setLocationsForSite", sessionName + " " + siteName + " " + Arrays.toString(locationNames));
        
        // Verify the calling user has permission to access Session resources
        CSMAccessController.checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        boolean isError = false;

        // Trim the name to remove any leading/trailing blanks
        if (sessionName != null)
        {
            // A name of only blanks trims to "" and is then rejected as missing.
            sessionName = sessionName.trim();
        }
        if (siteName != null)
        {
            siteName = siteName.trim();
        }

        // The result starts with the success key and inserts. Each error path overwrites the key
        // and inserts before returning.
        RMCmdResult results = new RMCmdResult("IWNR1096I", 
                                              new String[] {sessionName, siteName});
        
        results.setSession(sessionName);
        
        //Make sure we have a name for the session to set options on
        if (sessionName == null || sessionName.equals(""))
        {
            //The caller must specify a session.  You must first create a session.
            results.setMsgKey("IWNR1098E");
            results.setInserts(new String[] {});
            
            Log.message(this, METHOD, results);
            return results;
        }

        if (siteName == null || siteName.equals(""))
        {
            //Missing site name.
            results.setMsgKey("IWNR1099E");
            results.setInserts(new String[] { sessionName });
            
            Log.message(this, METHOD, results);
            return results;
        }

        //See if the session exists
        StateMgr sm = getSessionStateMgr(sessionName);
        // sm is kept for the overview event posted at the end.
        if (sm == null)
        {
            results.setMsgKey("IWNR1101E");
            results.setInserts(new String[] { sessionName, siteName});
            
            Log.message(this, METHOD, results);
            return results;
        }
        
        // The site must already be one of the session's sites in its copy rules.
        if (!sessionHasSite(sessionName, siteName))
        {
            results.setMsgKey("IWNR1252E");
            results.setInserts(new String[] {sessionName, siteName});
            Log.message(this, METHOD, results);
            return results;
        }
        
        // Are we unconfiguring locations?
        if (locationNames == null)
        {
            // Only a null array clears all mappings. An empty array goes to the else branch, where
            // zero found equals zero requested and size() is 0. Nothing changes, no error is set,
            // and the overview event is still posted.
            Log.trace(this, METHOD, "locations is null...undo all location mappings");
            //Get rid of all the locations for the site in this session
            SessionDBCmdHandler dbh = null;
            try
            {
                dbh = new SessionDBCmdHandler();
                dbh.deleteAllLocationsForSite(sessionName, siteName);
                //tell the topology repo a refresh is needed
                Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.SITE_NAME_CHANGE);
            }
            catch(CSMDBException csmdbe)
            {
                //Log the error
                Log.exception(this, "setLocationsForSite: exception modifying rules", csmdbe);
            }
            finally
            {
                if (dbh != null)
                {
                    try
                    {
                        // A close failure is only logged and does not affect the result.
                        dbh.close();
                    }
                    catch(CSMDBException csmdbe)
                    {
                        //Log the error
                        Log.exception(this, "setLocationsForSite: exception closing connection", csmdbe);
                    }
                }
            }
        
            //Now get the state mgr to delete the site info from its structures
            getSessionStateMgr(sessionName).buildSessionSites();
        }
        else
        {
            // Locations to configure.
            // Get the site location based on the name
            Collection<SiteLocation> locationCollection = ECDBCmdHandler.findLocationsByName(locationNames);
            // Only when the counts differ is each requested name checked against getSiteName() of
            // the found locations, case-sensitively. Every missing name adds IWNR1102E, but the
            // locations that were found are still stored below.
            if (locationCollection.size() != locationNames.length)
            {
                for (int i = 0; i < locationNames.length; i++)
                {
                    boolean foundName = false;
                    Iterator<SiteLocation> locationIterator = locationCollection.iterator();
                    while (locationIterator.hasNext())
                    {
                        SiteLocation sl = locationIterator.next();
                        if (sl.getSiteName().equals(locationNames[i]))
                        {
                            foundName = true;
                            break;
                        }
                    }
                    
                    if (!foundName)
                    {
                        results.appendMsg("IWNR1102E",
                                          new String[] {sessionName, siteName, locationNames[i]});
                        isError = true;
                    }
                }
            }
            
            //At this point we have all the site ID's we need
            if (locationCollection.size() > 0)
            {
                // When none of the names resolve, the existing mappings for the site are left
                // untouched. Only IWNR1102E errors are reported in that case.
                SessionDBCmdHandler dbh = null;
                try
                {
                    //First we must delete all the old ones
                    dbh = new SessionDBCmdHandler();
                    // The old mappings are replaced, not merged: all are deleted first, then each
                    // found location is inserted. If the delete fails, it is only logged and the
                    // inserts still run.
                    dbh.deleteAllLocationsForSite(sessionName, siteName);
                }
                catch(CSMDBException csmdbe)
                {
                    Log.exception(this, "setLocationsForSite: exception modifying rules", csmdbe);
                }
                finally
                {
                    if (dbh != null)
                    {
                        try
                        {
                            dbh.close();
                        }
                        catch(CSMDBException csmdbe)
                        {
                            //Log the error
                            Log.exception(this, "setLocationsForSite: exception closing connection", csmdbe);
                        }
                    }
                }
    
                ArrayList<SiteLocation> okLocations = new ArrayList<SiteLocation>();
                Iterator<SiteLocation> locations = locationCollection.iterator();
                while (locations.hasNext())
                {
                    SiteLocation sl = locations.next();

                    //Insert the records into the DB
                    SessionDBCmdHandler insDBH = null;
                    try
                    {
                        insDBH = new SessionDBCmdHandler ();
                        // A DuplicateKeyException here is swallowed without setting isError, so a
                        // row that already exists counts as stored. Any other failure marks the
                        // whole call as IWNR1097E, but earlier inserts stay committed.
                        insDBH.insertSiteLocation(sessionName, siteName, sl.getSitelocationID());
                        okLocations.add(sl);
                    }
                    catch(DuplicateKeyException dke)
                    {
                        //silently ignore
                    }
                    catch(Exception ex)
                    {
                        Log.exception(this, "setLocationsForSite: exception modifying locations", ex);
                        isError = true;
                        results.appendMsg("IWNR1103E",
                                          new String[] {sessionName, siteName, sl.getSiteName()});
                    }
                    finally
                    {
                        if (insDBH != null)
                        {
                            try
                            {
                                insDBH.close();
                            }
                            catch(CSMDBException csmdbe)
                            {
                                //Log the error
                                Log.exception(this, "setLocationsForSite: exception closing connection", csmdbe);
                            }
                        }
                    }
                }
                //Now get the state mgr to insert the site info
                getSessionStateMgr(sessionName).buildSessionSites();
                //tell the topology repo a refresh is needed
                Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.SITE_NAME_CHANGE);
            }
        }    
        
        // With any error, the rows already written remain, but no overview event is posted to
        // clients.
        if (isError)
        {
            //A location was not found or could not be stored
            results.setMsgKey("IWNR1097E");
        }
        else
        {
            // Send an overview change event to the clients
            EventService.postEvent(new SessionOverviewEvent(sm.getSessionInfo(), false));
        }
        
        Log.message(this, METHOD, results);
        Log.exit("SessionMgr", "setLocationsForSite");
        
        return results;

    }
    
    /**
     * The session must exist, because getSessionStateMgr() is dereferenced without a null check.
     * Site names match case-insensitively here, unlike the location name match above.
     */
    private boolean sessionHasSite(String sessionName, String siteName)
    {
        CopyRules rules = getSessionStateMgr(sessionName).getCopyRules();
        SessionSiteRoleMap[] roles = rules.getSessionSites();
        for (SessionSiteRoleMap role : roles)
        {
            if (role.siteName.equalsIgnoreCase(siteName))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */

    @Override
    public RMCmdResult setSessionRolePairCGName(String sessionName, String sequenceName, String cgName)
    {
        // Verify the calling user has permission to access Session resources
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        
        // When dual control is enabled and the caller is external, the change is not applied now.
        // It is queued as a request and applied later through the event overload.
        if (!dcMgr.isDualControlEnabled() || isInternalCaller())
        {
            return setSessionRolePairCGNameInternal(sessionName, sequenceName, cgName);
        }
        
        return setCGNameWithDualControl(dcMgr, sessionName, sequenceName, cgName);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setSessionRolePairCGName(SetCGNameDCEvent event)
    {
        // Re-verify rights. User may have been deleted or permissions removed in the interim
        checkPermission(new CSMPrincipal(event.getRequestingUser()), 
                        new SessionPermission(event.getSession(), "setOptions"));
        
        // The session must still exist when the approved event runs; sm is not null-checked. The
        // pending-request status message is removed before the change is applied.
        StateMgr sm = getSessionStateMgr(event.getSession());
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        
        return setSessionRolePairCGNameInternal(event.getSession(), event.getSequenceName(), event.getCgName());
    }
        
    private RMCmdResult setCGNameWithDualControl(DualControlManager dcMgr, 
                                                 String sessionName, 
                                                 String sequenceName, 
                                                 String cgName)
    {
        String METHOD = "setCGNameWithDualControl";
        Log.entry(this, METHOD);

        SetCGNameDCEvent dcEvent = new SetCGNameDCEvent(sessionName, dcMgr.getCurrentUser(), sequenceName, cgName);
        // The event returned by the manager is the stored request. Its id is the one logged and
        // used for the status message.
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        
        // The status message is added only when the request was accepted. addResult is returned as
        // the command result in both cases.
        if (!addResult.isError())
        {
            // Event was successfully added. Add a status message to the session
            dcEvent = (SetCGNameDCEvent) addResult.getEvents()[0];
            Log.info(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user " + dcEvent.getRequestingUser());
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null)
            {
                Log.info(this, METHOD, "Adding status message '" + statusMessage + "' to status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        }
        
        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        
        return addResult;
    }

    private RMCmdResult setSessionRolePairCGNameInternal(String sessionName, String sequenceName, String cgName)
    {
        final String  METHOD = "setSessionRolePairCGName";
        Log.entry("SessionMgr", "setSessionRolePairCGName", "Session: " + sessionName + ", Role Pair:" + sequenceName + ", CG Name: " + cgName);
        StateMgr session = null;
        
        // Trim blanks
        sessionName = StringUtil.trim(sessionName);
        sequenceName = StringUtil.trim(sequenceName);
        cgName = StringUtil.trim(cgName);
        // A null CG name appears as "default" only in the message inserts. The null itself is
        // passed on to changeSequenceCGName and to each driver.
        String strCGName = cgName;
        if (cgName == null)
        {
            strCGName = "default";
        }
        // Error paths replace results with a new object, so setSession() is not applied to error
        // results.
        RMCmdResult results = new RMCmdResult("IWNR1276I", new String[] { sessionName, sequenceName, strCGName});
        results.setSession(sessionName);

        if (sessionName == null || sessionName.equals(""))
        {
            // Must specify a session name
            results = new RMCmdResult("IWNR1277E", new String[0]);
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }

        if (sequenceName == null || sequenceName.equals(""))
        {
            // Must specify a role pair name
            results = new RMCmdResult("IWNR1278E", new String[] { sessionName });
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }

        // Now see if we can find the session and role pair
        session = getSessionStateMgr(sessionName);
        if (session == null)
        {
            results = new RMCmdResult("IWNR1281E", new String[] { sessionName });
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }

        CopyRules rules = session.getCopyRules();
        Sequence seq = rules.getSequence(sequenceName);
        if (seq == null)
        {
            // Role pair not found
            results = new RMCmdResult("IWNR1282E", new String[] { sessionName, sequenceName });
            Log.message(this, "setSessionRolePairCGName", results);
            Log.exit("SessionMgr", "setSessionRolePairCGName", results);
            return results;
        }
        // An empty or null name skips validation entirely. Only a non-empty name must pass the
        // sequence's validator.
        if ( cgName != null &&  !cgName.equalsIgnoreCase("")  )
        {
            // Now make sure the cg name is valid
            UserDefinedCGNameValidator validator = session.getCGNameValidator(sequenceName);
            
            // This validator type means the role pair accepts no user-defined CG name at all.
            if (validator instanceof NoUserDefinedCGName)
            {
                // Not allowed
                results = new RMCmdResult("IWNR1283E", new String[] { sessionName, sequenceName });
                Log.message(this, "setSessionRolePairCGName", results);
                Log.exit("SessionMgr", "setSessionRolePairCGName", results);
                return results;
            }
            else if (!validator.validateCGName(cgName))
            {
                results = new RMCmdResult("IWNR1280E", new String[] { sessionName, sequenceName });
                Log.message(this, "setSessionRolePairCGName", results);
                Log.exit("SessionMgr", "setSessionRolePairCGName", results);
                return results;
            }
        }

        // OK.. now we can change the cg name
        boolean cgNameChanged = session.changeSequenceCGName(sequenceName, cgName);
        // Drivers are updated only when the state mgr reports that the name actually changed.
        // Setting the same name again returns IWNR1276I with no driver calls.
        if (cgNameChanged)
        {
            // Process the actual change to the CG Name sent via StateMgr
            Log.trace(this, METHOD, "Look up all drivers in the session and sequence and update the cg name");
            Collection <DriverLocal> allDrivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
            Collection <CmdResult> allDriverResults = new ArrayList<CmdResult>();
            // A failing driver is logged and skipped, so the remaining drivers are still updated.
            // The result key stays IWNR1276I.
            for (DriverLocal driver : allDrivers)
            {
                // Every driver found for the sequence is given the new name through its
                // DriverControl.
                DriverControl dc = driver.getCgInfo();
                try
                {
                    Collection <CmdResult> driverResults = dc.setUserDefinedCGName(cgName);
                    if (driverResults != null)
                    {  
                        // Add results to entire list of results
                        allDriverResults.addAll(driverResults);
                    }                             
                }
                catch (Exception e)
                {
                    Log.exception(this, METHOD, e);
                }
            }
            // The state mgr update is issued only if at least one driver returned results.
            if (!allDriverResults.isEmpty())
            {
                Log.trace(this, METHOD, "Adding results from individual driver calls to the overall results and updating state mgr");
                results.setResults(allDriverResults.toArray(new CmdResult[allDriverResults.size()]));
                // Now tell the state mgr to issue an update
                session.updateStateMgrInformation(false, false);
            }                
        }

        // Done
        Log.message(this, "setSessionRolePairCGName", results);
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult externalHyperSwapEventNotification(String sessionName, String sequenceName, String event_name)
    {
        final String        METHOD = "externalHyperSwapEventNotification";
        Log.entry("SessionMgr", "externalHyperSwapEventNotification",
                  "Session: " + sessionName + ", Role Pair:" + sequenceName + ", event_name: " + event_name);
        
        // Verify the calling user has permission to access Session resources
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        StateMgr session = null;
        
        // Trim blanks
        sessionName     = StringUtil.trim(sessionName);
        sequenceName    = StringUtil.trim(sequenceName);

        RMCmdResult results = new RMCmdResult("IWNR1290I",
                                              new String[] {event_name, sessionName, sequenceName});
        results.setSession(sessionName);
        
        // Every validation failure in this method returns IWNR1291E with no inserts. This covers a
        // missing session name or role pair, an unknown session and an unknown role pair, so
        // callers cannot tell them apart.
        if (sessionName == null || sessionName.equals(""))
        {
            // Must specify a session name
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        if (sequenceName == null || sequenceName.equals(""))
        {
            // Must specify a role pair name
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        // Now see if we can find the session and role pair
        session = getSessionStateMgr(sessionName);
        
        if (session == null)
        {
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        CopyRules rules = session.getCopyRules();
        Sequence seq    = rules.getSequence(sequenceName);
        
        if (seq == null)
        {
            // Role pair not found
            results = new RMCmdResult("IWNR1291E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }
        
        // event_name is not trimmed and is checked only after the session and role pair are known.
        // A null value goes into the IWNR1292E inserts.
        if (event_name == null || !SessionEvents.isValidHyperSwapEvent(event_name))
        {
            // Error - not allowed
            results = new RMCmdResult("IWNR1292E", new String[] {sessionName, sequenceName, event_name});
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);
        
            return(results);
        }

        // Finally notify the state mgr of the event ... it handles all the processing
        session.processEvent(new StateChangeEvent("hyperswap event", true));
        
        // Done
        Log.message(this, METHOD, results);

        return (results);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setSessionExternalHyperSwapManagedState(String sessionName, String sequenceName, String hs_state)
    {
        final String    METHOD = "setSessionExternalHyperSwapManagedState";
        Log.entry("SessionMgr", "setSessionExternalHyperSwapManagedState",
                  "Session: " + sessionName + ", Role Pair:" + sequenceName + ", hs_state: " + hs_state);
        
        // Verify the calling user has permission to access Session resources
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        StateMgr session = null;
        
        // Trim blanks
        sessionName     = StringUtil.trim(sessionName);
        sequenceName    = StringUtil.trim(sequenceName);

        RMCmdResult results = new RMCmdResult("IWNR1287I",
                                              new String[] { sessionName, sequenceName, hs_state});
        results.setSession(sessionName);
        
        if (sessionName == null || sessionName.equals(""))
        {
            // Must specify a session name
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        if (sequenceName == null || sequenceName.equals(""))
        {
            // Must specify a role pair name
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        // Now see if we can find the session and role pair
        session = getSessionStateMgr(sessionName);
        
        if (session == null)
        {
            // Session not found
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        CopyRules rules = session.getCopyRules();
        Sequence seq    = rules.getSequence(sequenceName);
        
        if (seq == null)
        {
            // Role pair not found
            results = new RMCmdResult("IWNR1288E", new String[0]);
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return results;
        }

        // OK.. now we can set the state
        SequenceInfo.IOSLoadState  loadState = SequenceInfo.IOSLoadState.getLoadStateFromString(hs_state);

        if (hs_state == null || loadState == null)
        {
            // Error - not allowed
            results = new RMCmdResult("IWNR1289E", new String[] {sessionName, sequenceName, hs_state});
            Log.message(this, METHOD, results);
            Log.exit  ("SessionMgr", METHOD, results);

            return (results);
        }
        
        // We set the fields and then let state mgr process all the rules that are needed
        session.setIOSStateForSequence(sequenceName, loadState);
        // Now tell the state mgr to issue an update
        session.updateStateMgrInformation(false, true);
        
        // And now we are done
        Log.message(this, METHOD, results);

        return (results);
    }

    
    /**
     * {@inheritDoc}
     */

    @Override
    @Deprecated
    public RMCmdResult setOptions(String sessionName, Options[] options)
    {
        // A null description is passed, and callerHasLock is false.
        return setOptionsAndDescription(sessionName, null, options);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setOptionsAndDescription(String sessionName, String description, Options[] options)
    {
        // External callers never hold the session lock, so callerHasLock is false.
        return setOptionsAndDescription(sessionName, description, options, false);
    }
       
    /**
     * {@inheritDoc}
     */
    public RMCmdResult setOptionsAndDescription(String sessionName, String description,  Options[] newOptions,
            boolean callerHasLock)
    {
        // Permission is checked before routing, so both the immediate path and the queued path
        // require setOptions on the session.
        checkPermission(new SessionPermission(sessionName, "setOptions"));
        
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        
        if (!dcMgr.isDualControlEnabled() || isInternalCaller())
        {
            return setOptionsInternal(sessionName, description, newOptions, callerHasLock);
        }
        
        return setOptionsAndDescriptionWithDualControl(dcMgr, sessionName, description, newOptions, callerHasLock);
    }

    /**
     * {@inheritDoc}
     */
    public RMCmdResult setOptionsAndDescriptionWithDualControl(DualControlManager dcMgr, String sessionName, String description,                                                         
                                                          Options[] newOptions, boolean callerHasLock)
    {
        String METHOD = "modifyDescriptionAndSetOptionsWithDualControl";
        Log.entry(this, METHOD);
        // callerHasLock is kept in the event so the approved request later runs with the same lock
        // flag the original caller had.
        SetOptionsDCEvent dcEvent = new SetOptionsDCEvent(sessionName, dcMgr.getCurrentUser(), description, newOptions, callerHasLock);
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        
        if (!addResult.isError())
        {
            // Event was successfully added. Add a status message to the session
            dcEvent = (SetOptionsDCEvent) addResult.getEvents()[0];
            Log.info(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user " + dcEvent.getRequestingUser());
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null)
            {
                Log.debug(this, METHOD, "Adding status message '" + statusMessage + "' to status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        }
        
        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        
        return addResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RMCmdResult setOptionsAndDescription(SetOptionsDCEvent event)
    {
        // Re-verify rights. User may have been deleted or permissions removed in the interim
        checkPermission(new CSMPrincipal(event.getRequestingUser()), 
                new SessionPermission(event.getSession(), "setOptions"));

        // The permission was re-checked for the requesting user, not the approver. The session
        // must still exist, because sm is not null-checked.
        StateMgr sm = getSessionStateMgr(event.getSession());
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        
        return setOptionsInternal(event.getSession(), event.getDescription(), event.getNewOptions(), event.getCallerHasLock());
    }
}
