package com.ibm.csm.server.session;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.CopysetActionDCEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.server.checkcmd.SnapshotCmdChecker;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.driver.query.SessionNameDriverFilter;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.util.thread.WorkerThread;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("synthetic-access")
public class SessionMgr implements SessionMgrInterface, CSMComponent
{
    private final Object DELETE_LOCK = new Object();

    /**
     * Removes the given copysets from the given session. The pairs are first
     * deleted on the drivers, then the copysets are removed from the
     * database.
     * 
     * If dual control is enabled a request to destroy the copyset is added to
     * the Dual Control events. This destroy copyset method will be actually
     * executed from the processing that approves the Dual Control request.
     * 
     * @param sessionName
     *            The session name to remove the copysets from
     * @param copysets
     *            List of copyset IDs to remove
     * @param force
     *            wether delpairs should be issued with force
     * 
     * @param commandStatusListener
     *            listener interface to report command status
     * 
     * @return RMCmdResult describes the success or failure of the command and
     *         includes any additional information needed.
     */
    @Override
    public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force, final CommandStatusListener commandStatusListener)
    {
        // Removal through this overload is never a soft delete.
        return  this.destroyCopyset(sessionName, copysets, force, false, commandStatusListener);
    }
    
    @Override
    public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force, boolean softDelete, final CommandStatusListener commandStatusListener)
    {
        checkPermission(new SessionPermission(sessionName, "removeCopySet"));

        DualControlManager dcMgr = DualControlManager.getDualControlManager();

        // first determine if Dual Control is enabled
        if (dcMgr.isDualControlEnabled() && !isInternalCaller())
        {
            // Dual Control is enabled so a request to remove the copysets
            // needs to be added to the Dual Control events
            return destroyCopySetsWithDualControl(dcMgr, sessionName, copysets,
                commandStatusListener, force, softDelete);
        }
            
        return destroyCopysetInternal(sessionName, copysets, force, softDelete, commandStatusListener);
    }

    /**
     * Adds a Dual Control request to destroy the given copy sets for the
     * given session.
     * 
     * A DualControlEvent is created and added to the DualControlManager. If
     * no error occurred, the event is added as a status message to the
     * session. Once the request is approved, destroyCopyset is called with
     * the event, which carries the copy set IDs and the session.
     * 
     * @return the result of adding the request
     */
    private RMCmdResult destroyCopySetsWithDualControl(
        DualControlManager dcMgr, String sessionName, String[] copysets, CommandStatusListener statusListener, boolean force, boolean softDelete)
    {
        final String METHOD = "destroyCopySetsWithDualControl";
        
        Log.entry(this, METHOD);

        // create the DualControlEvent event to add to DualControlManager's
        // queue
        CopysetActionDCEvent dcEvent = new CopysetActionDCEvent(sessionName, dcMgr.getCurrentUser(), 
            CopysetActionDCEvent.CopysetActionType.REMOVE, copysets, statusListener, force, softDelete);
        
        // The event stored by the manager replaces the local one, so its ID and requesting user
        // are the ones logged and shown.
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);        

        if (!addResult.isError())
        {
            dcEvent = (CopysetActionDCEvent)addResult.getEvents()[0];
            Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user " + dcEvent.getRequestingUser());
            
            // now we can add the DualControlEvent as a status message
            // to the session
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);

            // A null status message still leaves the request queued; only the session display is
            // skipped.
            if (statusMessage != null)
            {
                Log.trace(this, "setOptions", "Adding status message '" + statusMessage + "' to status messages for session " + sessionName + " ...");
                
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
    
    @Override
    public RMCmdResult destroyCopyset(CopysetActionDCEvent event)
    {
        // Permission is checked for the user who made the request, not for whoever approves it.
        checkPermission(new CSMPrincipal(event.getRequestingUser()), new SessionPermission(event.getSession(), "removeCopySet"));

        StateMgr sm = getSessionStateMgr(event.getSession());
        
        // The pending dual control message is cleared from the session before the removal runs,
        // even if the removal later fails.
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        
        return destroyCopysetInternal(event.getSession(), event.getCopysetStrings(), event.getForce(), 
            event.getSoftdelete(), event.getCommandStatusListener());
    }


    private RMCmdResult destroyCopysetInternal(String sessionName, final String[] copysets, final boolean force, 
        boolean softDelete, final CommandStatusListener commandStatusListener)
    {
        final String METHOD = "destroyCopyset";
        
        Log.keyEntry("CmdProcessorBean", "destroyCopyset", "sessionName=" + sessionName + " force="
            + force + " softDel = " + softDelete, sessionName);

        boolean isError = false;
        Date cmdDate = new Date();
        String[] resultsInserts = null;
        ArrayList<CmdResult> specificResults = new ArrayList<CmdResult>();
        StateMgr sm = null;
        RMCmdResult destroyResult;

        String s = null;
        // Names are trimmed, so a name made only of whitespace counts as empty and is rejected
        // with IWNR1157E.
        if (sessionName != null)
        {
            s = sessionName.trim();
            sessionName = s;
        }

        resultsInserts = new String[1];
        resultsInserts[0] = sessionName;
        destroyResult = new RMCmdResult("IWNR1058I", resultsInserts, cmdDate);
        destroyResult.setSession(sessionName);

        if (sessionName != null && !sessionName.equals(""))
        {
            // A null array is rejected with IWNR1158E. An empty array continues and removes
            // nothing.
            if (copysets == null)
            {
                destroyResult.setMsgKey("IWNR1158E");
                destroyResult.setInserts(new String[] { sessionName });
                Log.message(this, "destroyCopyset", destroyResult);

                return destroyResult;
            }

            Log.info(this, "destroyCopyset", "Deleting " + copysets.length + " copysets from session " + sessionName);

            try
            {
                sm = getSessionStateMgr(sessionName);
                
                if (sm == null)
                {
                    Log.exit(this, "destroyCopyset", "StateMgr for session " + sessionName + " not found");
                    destroyResult.setMsgKey("IWNR1143E");
                    destroyResult.setInserts(new String[] { sessionName });
                    Log.message(this, "destroyCopyset", destroyResult);
                    return destroyResult;
                }

                CopyRules rules = sm.getCopyRules();

                // HyperSwap copysets may only be removed while HyperSwap is
                // enabled for every sequence or the session is still defined
                if (rules.getType().equals("HSIB"))
                {
                    // Every name returned by findHSSequences must have HyperSwap enabled, or the
                    // session must still be in the Defined state. If no z/OS HyperSwap manager is
                    // available, this fails with IWNR1824E. That check returns before any lock is
                    // taken or any pair is touched.
                    for (String session : ZOSHyperswapManager.findHSSequences(sessionName))
                    {
                        if (CSM.getZoshm() != null && (ZOSHyperswapManager.getInstance().isHsibEnabled(sessionName, session) || sm.getState().equalsIgnoreCase("Defined")))
                            continue;
                        else
                        {
                            destroyResult = new RMCmdResult("IWNR1824E", new String[] { sessionName });
                            destroyResult.setSession(sessionName);
                            Log.message(this, "destroyCopyset", destroyResult);
                            Log.exit("SessionMgr", METHOD, destroyResult);
                            return destroyResult;
                        }
                    }
                }

                Log.info(this, METHOD, "Production Role: " + sm.getProductionRole());

                // synchronize removal of copysets on session to prevent
                // potential chunk discrepancies
                
                synchronized (DELETE_LOCK)
                {
                    // lockheld makes sure the session is unlocked only if lockSession actually
                    // returned.
                    boolean lockheld = false;
                    try
                    {
                        sm.getSessionLock().lockSession();
                        lockheld = true;
                        sm.addRunningCommand(StateMgr.Command.DESTROY_COPYSET);

                        Collection<RemoveCopySetActions> removeCopySetActions = new ArrayList<RemoveCopySetActions>();
                        
                        for (SwapEngine swapEngine : sm.getAllSwapEngines())
                            removeCopySetActions.add(swapEngine.getRemoveCopySetActions());
                                                
                        Log.info(this, "destroyCopyset", "Executing " + removeCopySetActions.size() + 
                            " pre-removal actions");
                        
                        // run the pre hsib actions for actions stored in remove copy set object created above
                        for (RemoveCopySetActions removeActions : removeCopySetActions)
                        {
                            // Results of pre-removal actions are only logged. Unlike post-removal
                            // results, they never reach the command result.
                            Collection<HyperswapAction> preRemovalActions = removeActions.getPreHardwareRemovalActions();

                            for (HyperswapAction hyperswapAction : preRemovalActions)
                            {
                                CmdResult actionResult = sm.runHyperswapAction(hyperswapAction, cmdDate);

                                Log.trace(this, "destroyCopyset", "Pre-removal hyperswap action result = " + 
                                    actionResult);
                            }
                        }

                        ArrayList<CopysetLocal> copysetsToDelete = null;
                        ArrayList<CopysetLocal> listOfCopysets = new ArrayList<CopysetLocal>(copysets.length);
                        
                        Hashtable<String, Sequence> seqs = sm.getCopyRules().getSequences();
                        // The progress scale counts one unit per sequence per copyset, plus one
                        // per copyset, plus one per swap engine's actions. unitWorth scales each
                        // unit so a full run adds up to roughly the number of copysets. With 2
                        // sequences, 10 copysets and 1 action set: numberToRemove = 20 + 10 + 1 =
                        // 31, so unitWorth = 10 / 31 ≈ 0.32.
                        int numberToRemove = seqs.size() * copysets.length;
                        numberToRemove += copysets.length;
                        numberToRemove += removeCopySetActions.size();
                        // This is float division, so an empty copysets array with no actions gives
                        // 0/0 = NaN rather than an exception. Casting NaN to int when reporting
                        // progress yields 0.
                        float unitWorth = ( ((float)copysets.length) / ((float) numberToRemove));
                        float unitsRemoved = 0;
                        Log.trace(this, METHOD, "destroyCopyset unitWorth: " + unitWorth);

                        CopysetLocal currCopyset = null;

                        for (int i = 0; i < copysets.length; i++)
                        {
                            // Null or empty entries are skipped silently. They add no error result
                            // and do not set isError.
                            if (copysets[i] == null || copysets[i].equals(""))
                                continue;
                            // The entry is first matched as a copyset ID, allowing wildcards. If
                            // that fails, it is resolved as an element ID or nickname and matched
                            // again by the element ID.
                            currCopyset = SessionDBCmdHandler.findCopysetUsingWildcard(copysets[i], sessionName);
                            
                            if (currCopyset == null)
                            {
                                Element e = ECDBCmdHandler.findElementByElementIDorNickName(copysets[i]);
                                if (e != null)
                                    currCopyset = SessionDBCmdHandler.findCopysetUsingWildcard(e.getElementID(), sessionName);
                                
                                if (currCopyset == null)
                                {
                                    Log.trace(this, METHOD, "could not find copyset");
                                    // An entry that cannot be found only adds IWNR1092E to the
                                    // specific results and flags the overall error. The remaining
                                    // copysets are still removed.
                                    RMCmdResult result = new RMCmdResult("IWNR1092E", new String[] {
                                            ProcessorHelper.translateVolID(copysets[i]), sessionName }, cmdDate);
                                    result.setSession(sessionName);
                                    specificResults.add(result);
                                    isError = true;
                                }
                                else
                                    listOfCopysets.add(currCopyset);
                            }
                            else
                                listOfCopysets.add(currCopyset);
                        }

                        // Pairs are deleted on the drivers before anything is removed from the
                        // database. Only the copysets this returns go on to database removal.
                        CopysetCleanup.ResultForDeletePairsOnDriver deleteOnDriverResult = CopysetCleanup.deletePairsOnDrivers(
                                sessionName, listOfCopysets, specificResults, force, softDelete, cmdDate, unitWorth,
                                commandStatusListener);

                        // Progress already reported by the driver deletion is carried forward, so
                        // later events continue from it rather than restarting at zero.
                        copysetsToDelete = deleteOnDriverResult.copysets;
                        unitsRemoved += deleteOnDriverResult.unitsRemoved;
                        Log.trace(this, METHOD, "unitsRemovedAfterDeletingPairsOnDriver: " + unitsRemoved);
                        
                        ArrayList<RemoveCopysets> removeCopysetsList = 
                            new ArrayList<RemoveCopysets>(copysetsToDelete.size());
                        for (CopysetLocal currCopyset2 : copysetsToDelete)
                        {
                            removeCopysetsList.add(new RemoveCopysets(sessionName, currCopyset2, cmdDate, force, softDelete));
                        }

                        ArrayList<RemoveCopysets> removeCopysetsThreads = new ArrayList<RemoveCopysets>();
                        
                        // Remove inline the copysets that no worker thread has started yet
                        for (RemoveCopysets rmCopyset : removeCopysetsList)
                        {
                            try
                            {
                                // Each RemoveCopysets queues itself on the thread service when it
                                // is built, so a worker may already be removing it. Whichever side
                                // wins this compareAndSet does the removal, and the other side
                                // never does. The loser here waits below, so each copyset is
                                // removed from the database exactly once.
                                if (rmCopyset.started.compareAndSet(false, true))
                                {
                                    rmCopyset.removeCopysetFromDB();
                                    rmCopyset.workComplete();
                                    unitsRemoved += unitWorth;
                                    Log.trace(this, METHOD, "numberCopyset units Removed " + unitsRemoved);
            
                                    // A failing listener is logged and ignored, so status
                                    // reporting can never stop a removal.
                                    if (commandStatusListener != null)
                                    {
                                        try
                                        {
                                            // needs to be the original
                                            // number of copy sets + the
                                            // inline removal of pairs on
                                            // driver
                                            commandStatusListener.commandStatusEvent(
                                                new CommandStatusEvent(listOfCopysets.size(),
                                                    (int)unitsRemoved));
                                        }
                                        catch (Exception e)
                                        {
                                            Log.exception(this,
                                                          "destroyCopyset - exception throwing status of copysets processed",
                                                          e);
                                        }
                                    }
                                    
                                    ArrayList<CmdResult> delResults = rmCopyset.getSpecificResults();
                                    CmdResult[] resultArray = delResults.toArray(new CmdResult[delResults.size()]);
                                    ProcessorHelper.mergeResults(resultArray, specificResults);
                                }
                                else
                                    removeCopysetsThreads.add(rmCopyset);
                            }
                            catch (Exception ie)
                            {
                                Log.exception("CopysetCleanup", METHOD, ie);
                            }
                        }
                        
                        // Wait for the copysets already being removed on worker threads
                        for (RemoveCopysets removeCopysetThread : removeCopysetsThreads)
                        {
                            try
                            {
                                Log.trace("CopysetCleanup", METHOD, "waiting for thread copyset " + removeCopysetThread.currCopyset.getCopysetID() + 
                                          " to complete");
                                // Results from a worker-run removal are read only after this
                                // returns, because the worker fills specificResults on its own
                                // thread.
                                removeCopysetThread.waitForComplete();
                                unitsRemoved += unitWorth;
                                Log.debug(this, METHOD, "numberCopyset units Removed " + unitsRemoved);
                                
                                if (commandStatusListener != null)
                                {
                                    try
                                    {
                                        // needs to be the original
                                        // number of copy sets + the
                                        // inline removal of pairs on
                                        // driver
                                        commandStatusListener.commandStatusEvent(
                                            new CommandStatusEvent(listOfCopysets.size(),
                                                (int)unitsRemoved));
                                    }
                                    catch (Exception e)
                                    {
                                        Log.exception(this,
                                                      "destroyCopyset - exception throwing status of copysets processed",
                                                      e);
                                    }
                                }
                                
                                ArrayList<CmdResult> delResults = removeCopysetThread.getSpecificResults();
                                CmdResult[] resultArray = delResults.toArray(new CmdResult[delResults.size()]);
                                ProcessorHelper.mergeResults(resultArray, specificResults);
                            }
                            catch (Exception ie)
                            {
                                Log.exception(METHOD, "CopysetCleanup", ie);
                            }
                        }
                        Log.info(this, METHOD, "Executing " + removeCopySetActions.size() + " post-removal actions");
                        
                        // after copysets have been removed 
                        for (RemoveCopySetActions removeAction : removeCopySetActions)
                        {
                            Collection<HyperswapAction> postRemovalActions = removeAction.getPostHardwareRemovalActions();

                            // run the post action commands
                            for (HyperswapAction action : postRemovalActions)
                            {
                                CmdResult actionResult = sm.runHyperswapAction(action, cmdDate);

                                // Post-removal actions may return null; only non-null results are
                                // reported.
                                if (actionResult != null)
                                {
                                    Log.debug(this, "destroyCopyset", "Post-removal hyperswap action result = " + 
                                        actionResult);
                                    specificResults.add(actionResult);
                                }
                            }

                            // add results to specific results
                            specificResults.addAll(removeAction.getReportedResults());
                        }

                        // check for disconnected boxes that are not held 
                        // references to any driver, due to the removal of
                        // copysets, then remove from sm's disconnected
                        // boxes set.
                        try
                        {
                            // The loop walks a copy of the set, so removeDisconnectedBox changing
                            // the session's set does not disturb the iteration.
                            Set<String> disconnectedBoxes = new HashSet<String>();
                            disconnectedBoxes.addAll(sm.getDisconnectedBoxes());
                            SessionNameDriverFilter driverFilter = new SessionNameDriverFilter(sessionName);

                            for (String disconnectedBox : disconnectedBoxes)
                            {
                                DriverFinder finder = new DriverFinder(new Element(disconnectedBox));
                                Set<DriverLocal> drivers = finder.findDrivers(driverFilter);

                                // A box is dropped from the disconnected set only when no driver
                                // of this session refers to it any more.
                                if (drivers.isEmpty())
                                    sm.removeDisconnectedBox(disconnectedBox);
                            }
                        }
                        catch (Exception discE)
                        {
                            Log.exception(this, METHOD, discE);
                        }

                        // The remove copyset will update the number of
                        // copy sets in the session. Need to update the
                        // values in the statemgr
                        sm.numCopysetsUpdated();
                    }
                    finally
                    {
                        if ( lockheld )
                            sm.getSessionLock().unlockSession();
                        sm.removeRunningCommand(StateMgr.Command.DESTROY_COPYSET);
                    }
                }

                // This is reached only for entries that were not found; other failures arrive
                // through the specific results below.
                if (isError)
                {
                    destroyResult.setMsgKey("IWNR1093E");
                }
            }
            catch (Exception e)
            {
                Log.exception(this, "destroyCopyset", e);
                isError = true;
                // Any exception after the argument checks reports IWNR1094E. Specific results
                // gathered before the exception are still attached.
                destroyResult.setMsgKey("IWNR1094E");
                destroyResult.setInserts(new String[] { sessionName });

            }

            for (CmdResult result : specificResults)
            {
                if (result != null)
                {
                    // The key is only ever raised, never lowered. A result changes it only when
                    // its type exceeds the current overall type: type 1 gives the warning key and
                    // type 2 gives the error key.
                    if (result.getResultType() > destroyResult.getResultType())
                    {
                        if (result.getResultType() == 1)
                            destroyResult.setMsgKey("IWNR1093W");
                        else if (result.getResultType() == 2)
                            destroyResult.setMsgKey("IWNR1093E");
                    }
                }
            }

            destroyResult.setResults(specificResults.toArray(new CmdResult[0]));

            Log.message(this, METHOD, destroyResult);
            Log.exit(this, METHOD);
            return destroyResult;
        }
        else
        {
            destroyResult.setMsgKey("IWNR1157E");
            destroyResult.setInserts(new String[0]);

            Log.message(this, "destroyCopyset", destroyResult);
            return destroyResult;
        }
    }
    
    /**
     * Removes one copyset from the database, either on a "CSMSEC" worker thread or inline from
     * destroyCopysetInternal, whichever starts it first. Per-copyset results collect in
     * specificResults; a successful removal adds IWNR1095I.
     */
    private class RemoveCopysets extends WorkerThread implements Work
    {
        String sessionName = null;
        CopysetLocal currCopyset = null;
        Date date = null;
        boolean force = false;
        boolean softDelete = false;
        /**
         * This is set once, by either the worker or the inline loop, and is never reset. It is the
         * only guard against a double removal.
         */
        AtomicBoolean started = new AtomicBoolean(false);
        ArrayList<CmdResult> specificResults = new ArrayList<CmdResult>(1);
        boolean removeError = false;
        
        RemoveCopysets(String sessionName, CopysetLocal currCopyset, Date date, boolean force, boolean softDelete)
        {
            this.sessionName = sessionName;
            this.currCopyset = currCopyset;
            this.date = date;
            this.force = force;
            this.softDelete = softDelete;
            // Handing the object to the thread service inside the constructor means a worker can
            // start performWork before the inline loop reaches this copyset. The started flag
            // decides which of the two does the work.
            ThreadService.getThreadService("CSMSEC",
                RMLog.log).addWork(this);
        }
        
        @Override
        public void performWork()
        {
            // This only runs the removal if the inline loop in destroyCopysetInternal has not
            // claimed this copyset first. Otherwise the worker does nothing, and the caller waits
            // on the inline result.
            if (started.compareAndSet(false, true)) removeCopysetFromDB();
        }
        
        public void removeCopysetFromDB()
        {
            final String METHOD = "removeCopysetFromDB";
            
            Log.entry(this, METHOD, "Issue remove Copyset for copyset "
                                        + currCopyset.getCopysetID());
            removeError = CopysetCleanup.removeCopyset(
                sessionName, currCopyset, specificResults, false, force,
                softDelete, RMUtil.getFormattedDate(date));
            
            if (!removeError)
            {
                RMCmdResult result = new RMCmdResult(
                    "IWNR1095I",
                    new String[]
                    {
                      currCopyset.getCopysetID(),
                      sessionName
                    },
                    date);
                result.setSession(sessionName);
                specificResults.add(result);
            }
            
            Log.exit(this, METHOD);
        }
        
        public ArrayList<CmdResult> getSpecificResults()
        {
            return specificResults;
        }
        
        public boolean isRemoveError()
        {
            return removeError;
        }
    }
    
    @Override
    public CheckCmdResult checkCommand(String sessionName, String cmd)
    {
        Log.entry(this, "checkCommand", sessionName + " : " + cmd);

        // Permission is checked on the untrimmed session name and command.
        CSMAccessController.checkPermission(new SessionPermission(sessionName, cmd));

        String s = null;
        Date cmdDate = new Date();

        // Inputs are trimmed, so whitespace-only values count as empty. An empty session gives
        // IWNR1105E and an empty command gives IWNR1106E.
        if (sessionName != null)
        {
            s = sessionName.trim();
            sessionName = s;
        }

        if (cmd != null)
        {
            s = cmd.trim();
            cmd = s;
        }

        String[] resultsInserts = { cmd, sessionName };
        CheckCmdResult results = new CheckCmdResult("IWNR1104I", resultsInserts, cmdDate);

        if (sessionName != null && !sessionName.equals(""))
        {
            if (cmd == null || cmd.equals(""))
            {
                results.setMsgKey("IWNR1106E");
                results.setInserts(new String[] { sessionName });
                Log.message(this, "checkCommand", results);
                return results;
            }

            StateMgr sm = getSessionStateMgr(sessionName);

            // An unknown session returns IWNR1107E without consulting any checker.
            if (sm == null) {
                results.setMsgKey("IWNR1107E");
                Log.message(this, "checkCommand", results);
                return results;
            }

            Log.trace(this, "checkCommand", "Production Role: " + sm.getProductionRole());

            CmdChecker checker = CmdChecker.retrieveCmdChecker(sessionName);
            if (checker != null)
            {
                checker.checkCmd(sessionName, cmd, results);
                Log.message(this, "checkCommand", results);
                Log.exit(this, "checkCommand", "Command checking complete");
                return results;
            }
            else
            {
                // With no checker for the session, the command is reported as allowed, with the
                // initial IWNR1104I result unchanged.
                Log.trace(this, "checkCommand", "Could not retrieve command checker...returning success");
                Log.message(this, "checkCommand", results);
                Log.exit(this, "checkCommand", "No command checker processing done.");
                return results;
            }
        }
        else
        {
            results.setMsgKey("IWNR1105E");
            results.setInserts(new String[] {});
            Log.message(this, "checkCommand", results);
            return results;
        }
    }

    /**
     * Checks whether a snapgroup command is eligible for running against the
     * session.
     * 
     * @param context
     *            the snapgroup command context
     * @return the result of the check
     */
    @Override
    public CheckCmdResult checkSnapGroupCommand(SnapGroupCommandContext context)
    {
        // context must not be null; its session and command are read before any check.
        Log.entry(this, "checkSnapGroupCommand", context.getSessionName() + " : " + context.getCommand());

        String sessionName = context.getSessionName();
        String cmd = context.getCommand();

        checkPermission(new SessionPermission(sessionName, cmd));

        String s = null;
        Date cmdDate = new Date();

        if (sessionName != null)
        {
            s = sessionName.trim();
            sessionName = s;
        }

        if (cmd != null)
        {
            s = cmd.trim();
            cmd = s;
        }

        String[] resultsInserts = { cmd, sessionName };
        CheckCmdResult results = new CheckCmdResult("IWNR1104I", resultsInserts, cmdDate);

        if (sessionName != null && !sessionName.equals(""))
        {
            if (cmd == null || cmd.equals(""))
            {
                results.setMsgKey("IWNR1106E");
                results.setInserts(new String[] { sessionName });
                Log.message(this, "checkSnapGroupCommand", results);
                return results;
            }

            StateMgr sm = getSessionStateMgr(sessionName);

            if (sm == null) {
                results.setMsgKey("IWNR1107E");
                Log.message(this, "checkSnapGroupCommand", results);
                return results;
            }

            // A new SnapshotCmdChecker is always used, whatever the session's registered checker.
            SnapshotCmdChecker checker = new SnapshotCmdChecker();
            checker.checkSnapGroupCmd(context, results);
            Log.message(this, "checkSnapGroupCommand", results);
            Log.exit(this, "checkSnapGroupCommand", "Command checking complete");
            return results;
        }
        else
        {
            results.setMsgKey("IWNR1105E");
            results.setInserts(new String[] {});
            Log.message(this, "checkSnapGroupCommand", results);
            return results;
        }
    }

    /**
     * Runs the given command against the session.
     */
    @SuppressWarnings("unused")
    @Override
    public RMCmdResult runCommand(String sessionName, String cmd)
    {
        // No options are passed, and the result message is logged.
        return runCommand(sessionName, cmd, null, true);
    }
    
    @SuppressWarnings("unused")
    @Override
    public RMCmdResult runCommand(String sessionName, String cmd, boolean logMessage)
    {
        // No options are passed.
        return runCommand(sessionName, cmd, null, logMessage);
    }
    
    @SuppressWarnings("unused")
    @Override
    public RMCmdResult runCommand(String sessionName, String cmd, Options options)
    {
        return runCommand(sessionName, cmd, options, true);
    }

}
