package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVFailoverStatus;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Maps the XIV primary and secondary mirror states onto pair states. Subclasses supply the mirror
 * lookups and the freeze action. Pair changes are set as new values and written through
 * updatePairsInDB.
 */
public abstract  class MirrorStateCheck


{
    private final Collection<PairExtended> pairs;
    private final XIVRemoteCopyDriver driver;

    public MirrorStateCheck(XIVRemoteCopyDriver driver, Collection<PairExtended> pairs)
    {
        this.driver = driver;
        this.pairs = pairs;
    }

    /**
     * Returns the driver on which the state check is being called.
     */
    public XIVRemoteCopyDriver getDriver()
    {
        return driver;
    }

    /**
     * Returns the pairs which will be state checked.
     */
    public Collection<PairExtended> getPairs()
    {
        return pairs;
    }

    /**
     * Override this method to implement way of getting the primary mirror.
     */
    public abstract XIVMirror getMirror() throws ControlException;

    /**
     * Override this method to implement way of getting the secondary mirror.
     */
    public abstract XIVMirror getSecondaryMirror() throws ControlException;

    /**
     * Implement this method to add code to be run if the state check calls for a freeze.
     */
    public abstract void doFreeze();

    /**
     * Runs the state check while leaving it open for implementers to make things lock if necessary.
     */
    public void runCheck()
    {
        String METHOD = "runCheck";
        Log.entry(this, METHOD);

        // One timestamp for every message set during this run.
        Date timestamp = new java.util.Date();

        XIVMirror primaryMirror;
        try
        {
            primaryMirror = getMirror();
        }
        catch (ControlException ex)
        {
            // If the primary cannot be queried, every pair except Target Available becomes
            // Unknown, is written, and the check ends.
            Collection<PairExtended> pairs = getPairs();
            for (PairExtended pEx : getPairs())
            {
                if ("Target Available".equals(pEx.getState()))continue;
                
                pEx.setNewState("Unknown");
                pEx.setNewMsgID("IWNR2110E", timestamp);
            }
            getDriver().updatePairsInDB(pairs);

            Log.exit(this, METHOD, "Unknown mirror");
            return;
        }

        // The same collection as getPairs; the name only marks its use below.
        Collection<PairExtended> pairsInMirror = getPairs();

        // A null primary means no mirror was found. Pairs return to Defined unless already
        // Defined, pending Defined, or Target Available pending Tgt_Defined.
        if ( primaryMirror == null )
        {
            Collection<PairExtended> pairs = getPairs();
            for (PairExtended pEx : getPairs())
            {
                // only define pairs if in non-predefined state
                if ( !"Defined".equals(pEx.getState()) &&
                     !"Defined".equals(pEx.getPendingState()) &&
                     (!"Target Available".equals(pEx.getState()) || !"Tgt_Defined".equals(pEx.getPendingState())) )
                {

                    pEx.setNewState("Defined");
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsNew(false);
                    pEx.setNewIsInHWConsistencyGroup(false);
                    pEx.setNewPendingState("");
                    pEx.setNewMsgID("IWNR2072E", timestamp);
                }
            }
            getDriver().updatePairsInDB(pairs);

            Log.exit(this, METHOD, "Unknown mirror");
            return;
        }

        Log.debug(this, METHOD, "Primary Mirror sync state is: " + primaryMirror.getSyncState());
        
        Collection<PairExtended> pairsToAddToCG = new HashSet<PairExtended>();

        boolean direction = getDriver().getSequenceDirection();

        // A failed secondary query is only logged; secondaryMirror stays null and every branch
        // that needs it is skipped.
        XIVMirror secondaryMirror = null;
        try
        {
            secondaryMirror = getSecondaryMirror();
        }
        catch (ControlException cex)
        {
            Log.exception(this, METHOD, cex);
        }

        boolean switchRoles = false;
        if ( primaryMirror.getCurrentRole() == XIVMirrorRole.Slave &&
             secondaryMirror != null &&
             secondaryMirror.getCurrentRole() == XIVMirrorRole.Master )
        {
            // The roles are only taken as switched when the primary is a slave and the secondary a master;
            // a secondary with the master role alone does not mean that a switch has occurred.
            switchRoles = true;
        }
        
        // we should also update the role if both mirrors have role=Master, and let the CSS snapshot update
        // the session derived state with the in-sync role problem
        boolean swapRoles = false;
        // Requires a Master primary, while switchRoles requires a Slave primary, so at most one of
        // the two flags is ever true.
        if ( primaryMirror.getCurrentRole() == XIVMirrorRole.Master && 
            secondaryMirror != null &&
            secondaryMirror.getCurrentRole() == XIVMirrorRole.Master )
        {
            swapRoles = true;
        }


        // Switching on a null enum would throw NullPointerException; with no sync state the pairs
        // keep their state, but the hyperswap and role steps below still run.
        if(primaryMirror.getSyncState() != null){
            switch (primaryMirror.getSyncState())
            {
                case Synchronized:
                {
                    // The Unsynchronized test here and the Consistent or Synchronized test below
                    // exclude each other, so only one branch runs.
                    if ( secondaryMirror != null && secondaryMirror.getSyncState() == XIVSyncState.Unsynchronized )
                    {
                        if (secondaryMirror.getCurrentRole() == XIVMirrorRole.Master )
                        {
                            Log.debug(this, METHOD, "Secondary is a master, looks like a recover or swap has been performed.");
                            updatePairsToSuspendedForStateCheck(pairsInMirror, primaryMirror, timestamp);
                        }
                        else if(secondaryMirror.getCurrentRole() == XIVMirrorRole.Slave)
                        {
                            Log.debug(this, METHOD, "Secondary is a slave, not yet sure what to do");
                            doFreeze();
                        }
                    }
                    
                    if (secondaryMirror != null && (secondaryMirror.getSyncState() == XIVSyncState.Consistent || secondaryMirror.getSyncState() == XIVSyncState.Synchronized) )
                    {
                        Log.debug(this, METHOD, "secondary mirror consistent or synchronized");
                        for (PairExtended pEx : pairsInMirror)
                        {
                            // Pairs outside the hardware consistency group become Preparing and
                            // are collected to be added to it after the database update.
                            if ( pEx.getIsInHWConsistencyGroup() == true )
                            {
                                pEx.setNewState("Prepared");
                                pEx.setNewPendingState("");
                                pEx.setNewIsConsistent(true);
                            }
                            else
                            {
                                pEx.setNewState("Preparing");
                                pEx.setNewPendingState("Prepared");
                                pEx.setNewIsConsistent(false);
                                // Mark Pair for Change to CG
                                pairsToAddToCG.add(pEx);
                            }
                            pEx.setNewMsgID("IWNR2071I", timestamp);
                            // Only this case sets the direction; the RPO cases leave it unchanged.
                            pEx.setNewDirection(direction);
                            pEx.setNewIsShadowing(true);
                        }
                    }

                } break;

                case Change_Tracking:
                {
                    Log.debug(this, METHOD, "Primary is change tracking...");
                    // Whenever the sync state is change tracking, the pairs are suspended.
                    updatePairsToSuspendedForStateCheck(pairsInMirror, primaryMirror, timestamp);

                } break;

                case Unsynchronized:
                {
                    // Connected and active means the mirror may still be preparing, so the pairs
                    // are left as they are.
                    if ( primaryMirror.isConnected() &&
                         primaryMirror.isActive() )
                    {
                        Log.debug(this, METHOD, "Primary CG Mirror is unsynchronized but connected, it may be preparing");
                    }
                    else
                    {
                        updatePairsToSuspendedForStateCheck(pairsInMirror, primaryMirror, timestamp);
                    }
                } break;

                case Initializing:
                {
                    if ( primaryMirror.isConnected() &&
                         primaryMirror.isActive() )
                    {
                        // Message key and date come from this new CmdResult, not from timestamp.
                        updateAllPairStates("Preparing", new CmdResult("IWNR2071I"), "Prepared", false, true);
                    }
                    else
                    {
                        Log.debug(this, METHOD, "Pair is initializing - but is not connected or inactive");
                        updatePairsToSuspendedForStateCheck(pairsInMirror, primaryMirror, timestamp);
                    }
                } break;

                // Both RPO states are handled alike; Defined and Prepared pairs are skipped, so
                // Defined pairs are not moved to Preparing.
                case RPO_OK:
                case RPO_Lagging:
                {
                    if ( primaryMirror.isConnected() &&
                         primaryMirror.isActive() )
                    {
                        for (PairExtended pEx : pairsInMirror)
                        {
                            // pairs in state defined or prepared do not get IWNR2071I messages
                            if ("Defined".equals(pEx.getState()) || "Prepared".equals(pEx.getState()))
                            {
                                // we don't need to check anything here, these states are all good 
                                continue;
                            }
                            
                            if ( pEx.getIsInHWConsistencyGroup() == true )
                            {
                                pEx.setNewState("Prepared");
                                pEx.setNewPendingState("");
                                pEx.setNewIsConsistent(true);
                            }
                            else
                            {
                                pEx.setNewState("Preparing");
                                pEx.setNewPendingState("Prepared");
                                pEx.setNewIsConsistent(false);
                                // Mark Pair for Change to CG
                                pairsToAddToCG.add(pEx);
                            }
                            pEx.setNewMsgID("IWNR2071I", timestamp);
                            pEx.setNewIsShadowing(true);

                        }
                    }
                    else
                    {
                        updatePairsToSuspendedForStateCheck(pairsInMirror, primaryMirror, timestamp);
                    }

                } break;

                // Other sync states leave the pairs unchanged.
                default:
                    break;
            }
        }


        // Keeps the driver's hyperswap managed option in line with the array: turned on when the
        // mirror has it enabled, turned off when it does not.
        XIVRemoteCopyDriver driver = getDriver();
        // update hyperswap mode option
        if(primaryMirror.isHyperswapEnabled())
        {
            // update hyperswap option if not managed
            if (driver.isHyperswapModeTurnedOff())
            {
                driver.updateHyperswapManagedOption(true);
            }
        }else if(driver.isInHyperswapMode()) // hyperswap off at array
        {
            driver.updateHyperswapManagedOption(false);   
        }
        
        StateChangeEvent sce = null;
        if ( switchRoles == true )
        {
            // The pairs are flipped against the sequence direction; the event name follows the
            // direction before the switch.
            updatePairsWithNewDirection(pairsInMirror, !direction);
            if ( direction )
            {
                sce = new StateChangeEvent("Switch to H2H1", true);
            }
            else
            {
                sce = new StateChangeEvent("Switch to H1H2", true);
            }
        }
        
        
        // mark driver for role swap
        if(swapRoles && driver.getStateMgr().isXIVHSCmdAvailableOrCapable(driver.getSequenceName()))
        {
            // swapRoles and switchRoles exclude each other, so the direction is flipped at most
            // once per run.
            updatePairsWithNewDirection(pairsInMirror, !direction);
            sce = new StateChangeEvent("hyperswap event", true);
        }


        // All pairs are written first, then the consistency group additions, and the state event
        // is raised only after both writes.
        driver.updatePairsInDB(pairsInMirror);
        if ( !pairsToAddToCG.isEmpty() )
        {
            driver.addVolumeMirrorsToCG(pairsToAddToCG, timestamp);
            driver.updatePairsInDB(pairsToAddToCG);
        }
        if ( sce != null )
        {
            driver.getStateMgr().processEvent(sce);
        }

        // update sequence state and derived state if there is CSM hyperswap event
        if (driver.isInHyperswapMode()) 
        {
            // After a role switch the primary holds the failover status, otherwise the secondary.
            XIVMirror mirrorToCheck = secondaryMirror;
            
            if(switchRoles)
            {
                mirrorToCheck = primaryMirror;
            }
            
            if(mirrorToCheck != null)
            {
                if(XIVFailoverStatus.Inactive == mirrorToCheck.getFailoverStatus())// session role is not switched
                {
                    driver.getStateMgr().compareAndSetIOSStateForSequence(
                            driver.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Cmd_Available,SequenceInfo.IOSLoadState.HS_Capable);
                    Log.trace(this, METHOD, "Failover status is inactive for session " +  driver.getSessionName());
                }else if(XIVFailoverStatus.Active == mirrorToCheck.getFailoverStatus())// session role is switched
                {
                    Collection<PairExtended> pairsInDriver = driver.getPairsInDriver();
                    Collection<PairExtended> pairsInCg = PairCollections.getPairsInCG(pairsInDriver);
                    
                    // An empty consistency group set counts as all prepared; the size comparison
                    // then decides the state.
                    boolean allPairsInCgPrepared = true;
                    for(PairExtended pair : pairsInCg)
                    {
                        if(!"Prepared".equals(pair.getState()))
                        {
                            allPairsInCgPrepared = false;
                            break;
                        }
                    }
                    
                    if(allPairsInCgPrepared)
                    {
                        // Equal sizes mean every pair of the driver is in the consistency group.
                        if(pairsInDriver.size() == pairsInCg.size())
                        {
                            driver.getStateMgr().compareAndSetIOSStateForSequence(
                                    driver.getSequenceName(), SequenceInfo.IOSLoadState.HS_Cmd_Available, SequenceInfo.IOSLoadState.HS_Disabled,SequenceInfo.IOSLoadState.HS_Capable);
                        }else
                        {
                            driver.getStateMgr().compareAndSetIOSStateForSequence(
                                    driver.getSequenceName(), SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Cmd_Available);
                        }
                        
                    }else
                    {
                        driver.getStateMgr().compareAndSetIOSStateForSequence(
                                driver.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Cmd_Available,SequenceInfo.IOSLoadState.HS_Capable);
                    }
                }
            }
        }
        
        
        
        Log.exit(this, METHOD);
    }

    /**
     * Changes the IwnStates of all pairs regardless of their last IwnState or pending
     * @param newState the new state
     * @param lastResult the last Logmessage
     */
    protected void updateAllPairStates(String newState, CmdResult lastResult,
            String pendingState, boolean isConsistent, boolean isShadowing)
    {
        // Null entries in the collection are skipped.
        Collection<PairExtended> pairsInDriver = getPairs();

        for (PairExtended pEx : pairsInDriver)
        {
            if (pEx == null)
            {
                continue;
            }
            
            pEx.setNewState(newState);
            pEx.setNewPendingState(pendingState);
            pEx.setNewIsConsistent(isConsistent);
            pEx.setNewIsShadowing(isShadowing);
            pEx.setNewMsgID(lastResult.getMsgKey(), lastResult.getBaseDate());
        }
    }
    
    /**
     * Sets the pairs to Suspended, unless they are already Suspended, Target Available or Defined,
     * and marks all pairs as not shadowing.
     * 
     * Afterwards the secondary is checked; if a recover happened, the pairs are set
     * to Target Available.
     *
     * @param pairs the pairs to update
     * @param mirror the primary mirror
     * @param timestamp the time of the state check
     */
    protected void updatePairsToSuspendedForStateCheck(
        Collection<PairExtended> pairs, XIVMirror mirror, Date timestamp)
    {
        String formattedTimestamp = RMUtil.getFormattedDate(timestamp);

        for (PairExtended pEx : pairs)
        {
            // Suspended, Target Available and Defined pairs keep their state and message, but
            // shadowing is cleared on every pair.
            if (!"Suspended".equals(pEx.getState()) && 
                !"Target Available".equals(pEx.getState()) &&
                !"Defined".equals(pEx.getState()))
            {
                //csm should set pair iwnState to "Suspended" third party if both on CG and non-CG
                pEx.setNewState("Suspended");
                
                // The suspend timestamp is recorded only for consistent pairs in the hardware
                // consistency group.
                if ( pEx.getIsInHWConsistencyGroup() && pEx.getIsConsistent() )
                {
                    pEx.setTimestamp(formattedTimestamp);
                }

                PairCollections.setSuspendedMessageOnPair(pEx, mirror, timestamp);

                //clear pending state
                pEx.setNewPendingState("");
            }
            
            // set is shadowing to false
            pEx.setNewIsShadowing(false);

        }

        // The secondary is queried again here, separately from the query in runCheck.
        XIVMirror secondaryMirror = getSecondaryMirrorHelper();
        checkSecondaryState(secondaryMirror);
    }

    /**
     * Changes the direction variable of a pair to a new value
     * @param newDirection the new direction
     */
    protected void updatePairsWithNewDirection (Collection<PairExtended> pairs, boolean newDirection)
    {
        for (PairExtended pEx : pairs)
        {
            pEx.setNewDirection(newDirection);
        }
    }

    /**
     * Will get the secondary mirror for aid in managing pair states
     * @return the secondary mirror, or null if it could not be queried
     */
    protected XIVMirror getSecondaryMirrorHelper()
    {
        // A failed query returns null, and checkSecondaryState then does nothing.
        String METHOD = "getSecondaryMirrorStatus()";
        // determine the status of the secondary
        XIVMirror secondaryMirror = null;

        try
        {
            secondaryMirror = getSecondaryMirror();
        }
        catch (ControlException cex)
        {
            // when unable to query the secondary it is not error 
            // if sessions are in source available(WindowsPrimary) state 
            // because secondary box may be down in DR test
            Log.exception(this, METHOD, cex);
        }

        return secondaryMirror;
    }

    /**
     * This method takes the secondary mirror and makes sure the the pairs on the secondary is in the
     * correct state with respect to the current role of the secondary.  If the secondary is not in
     * Master role then do nothing.
     *
     * @param secondaryMirror the secondary mirror, may be null
     */
    protected void checkSecondaryState(XIVMirror secondaryMirror)
    {
        String METHOD = "checkSecondaryState()";
        Log.entry(this, METHOD);

        // Only a Master secondary changes pairs; a null, Slave or other role leaves them
        // unchanged.
        if(secondaryMirror != null && secondaryMirror.getCurrentRole() == XIVMirrorRole.Master)
        {
            Log.debug(this, METHOD, "Secondary is a master, looks like a recover has been performed.");

            Collection<PairExtended> pairsInDriver = getPairs();
            // This uses a new date, not the timestamp of the calling state check.
            Date timestamp = new Date();
            for(PairExtended pEx : pairsInDriver )
            {
                // Null entries and pairs already Target Available are skipped, so their messages
                // are kept.
                if ( ( pEx == null ) ||
                    "Target Available".equals(pEx.getState()) )
                {
                    continue;
                }
                pEx.setNewState("Target Available");
                pEx.setNewPendingState("Target Available");
                pEx.setNewIsShadowing(false);
                pEx.setNewMsgID("IWNR2746E", timestamp);


            }
        }

        Log.exit(this, METHOD);
    }
}
