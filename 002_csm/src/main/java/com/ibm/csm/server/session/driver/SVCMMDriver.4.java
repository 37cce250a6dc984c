package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

/**
 * Driver that joins copy pairs to a hardware remote-copy consistency group. When driverStatus is
 * 1, every hardware call swaps source and target.
 */
public class SVCMMDriver extends SVCBaseDriver implements MMInterface
{

    // Driver status code - a value of 1 means source and target are used in reversed order
    protected int driverStatus = 0;



    // Inner class defined to hold information about a newly added pair
    private static class NewPairInfo
    {

        /**
         * Outcome that addPairToCG hands back to its caller. A null result means the pair was not
         * added and the caller should try again later.
         */
        String newState = null;
        boolean newIsConsistent;

        boolean newIsShadowing;
        boolean newIsError;
        String newTimestamp;
        /**
         * Stays empty unless the six-argument constructor sets it. Only the CMMVC5968E path sets
         * it.
         */
        String msgKey="";

        NewPairInfo( String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError, String newTimestamp )
        {
            this.newState = newState;
            this.newIsConsistent = newIsConsistent;
            this.newIsShadowing = newIsShadowing;
            this.newIsError = newIsError;
            this.newTimestamp = newTimestamp;
        }
        NewPairInfo( String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError, String newTimestamp, String msgKey )
        {
            this.newState = newState;
            this.newIsConsistent = newIsConsistent;
            this.newIsShadowing = newIsShadowing;
            this.newIsError = newIsError;
            this.newTimestamp = newTimestamp;
            this.msgKey = msgKey;
        }
    };

    /**
     * Convenience overload that always passes false as the third argument.
     */
    protected CommandResult addChangeVolumes( int command, Collection<PairLocal> pairs ) throws HWException,
            VolumeBuildException
    {
        return addChangeVolumes( command, pairs, false );
    }

    // Driver method for add pair to consistancy group
    private NewPairInfo addPairToCG( PairLocal pair, String currPairState, SVCRemoteCopyConsistencyGroup sGroup )
    {
        // Moves a pair into sGroup only when the pair is DUPLEX and the group's native state is 2,
        // 9 or 8. Returns null when nothing was added.
        String METHOD = "addPairToCG";
        Log.entry( this, METHOD, "pair source: " + pair.getSourceID() + " , pair target: " + pair.getTargetID()
                        + " , currPairState: " + currPairState + " sGroup: " + sGroup );
        ArrayList<PairExtended> pairs = null;
        QueryConsistencyGroupResult qResult = null;
        boolean reversePair = false;
        // The group is re-read from the hardware only when the pair is not yet in a hardware group
        // and a group was supplied. Otherwise sGroup is used exactly as passed in.
        if( pair.getIsInHWConsistencyGroup() == false
                && sGroup != null )
        {
            // query the state of the CG on the hw
            try
            {
                qResult = hwQueryGroup( sGroup );
            } catch ( HWException hwe )
            {
                Log.exception( this, "addPairToCG: exception querying for cg", hwe );
                // this will cause a retry later
            }
            // Replaces the caller's group object with the one the hardware reports, so the native
            // state checked below is current.
            sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
        } else
        {
            Log.trace( this, METHOD, "can't add pair to the cg, both are not sync" );
        }

        int nativeGroupState = sGroup.getNativeState();

        Log.trace( this, METHOD, " state of cg on the hw, nativeGroupState = "
                        + nativeGroupState );
        String pairCGID = null;
        try
        {
            // query the state of the pair on the hw
            PairExtended pEx = new PairExtended( pair );
            pairs = new ArrayList<PairExtended>( 1 );
            pairs.add( pEx );
            // The pair query uses reversed roles when the driver runs in reversed order.
            reversePair = driverStatus == 1;
            Hashtable<PairExtended, Relationship> table =
                    hwQueryPairs( pairs, reversePair );
            Relationship<?, ?> rel = table.get( pEx );
            // If the hardware returns no relationship, currPairState keeps the caller's value and
            // pairCGID stays null. In that case the already-a-member shortcut below is skipped.
            if( rel != null )
            {
                SVCContinuousRelationship scr = (SVCContinuousRelationship) rel;
                currPairState = scr.getPairState();
                scr.getConsistencyGroup();
                pairCGID = scr.getConsistencyGroup();
            }
        } catch ( Exception e )
        {
            Log.exception( this, METHOD, e );
            // this will cause a retry later
        }

        if( ("DUPLEX".equals( currPairState ))
                && ((nativeGroupState == 2)
                || (nativeGroupState == 9) || (nativeGroupState == 8) ) )
        {
            if( sGroup != null && pairCGID != null )
            {
                // Group IDs are compared ignoring case. If the pair is already in this group, it
                // is recorded as Prepared without any hardware command, and its out-of-sync count
                // is reset to 0 at the current time.
                if ( sGroup.getSystemConsistencyGroupID().equalsIgnoreCase ( pairCGID )  )
                {
                    // the pair is already in this CG on the hw
                    Repository.pair.updatePairInformation(pair, "Prepared", "", false, "", true, true, new CmdResult( "IWNR2075I", new String[]
                            {
                        sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID(), sequenceName
                            } ), 0, true,pair.getDirection() );
                    PairLocal cachedPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
                    cachedPair.addOutOfSyncCount(0L, System.currentTimeMillis());
                    return new NewPairInfo( "Prepared", true, true, false, "" );
                }
            }

            // The return value is not used.
            hwStateToDriverState( nativeGroupState );

            // set once the CG has been fractured or found empty
            boolean isCGFractured = false;

            NewPairInfo newPairInfo = null;

            ResultPackage resultPack = null;
            CommandResult hwResult = null;
            Collection<PairLocal> pairsInCG = null;
            Collection<PairLocal> pairsNotInCG = null;
            // The fracture-and-restart sequence runs only for change volumes whose base copy type
            // is "GM". Every other case goes straight to the overload that takes a
            // QueryConsistencyGroupResult.
            if( isChangeVolume()
                    && "GM".equals( StateMgr.getStateMgr( getSessionName() ).getSequenceInfo( getSequenceName() ).getBaseCopyType() ) )
            {
                // CV - for global mirror
                resultPack = new ResultPackage( Repository.pair.findPairsByDriver( driverName, sessionName, sessionName ), new Date() );
                pairsInCG = Repository.pair.findPairsByDriverByInCG( driverName, sessionName, sequenceName, true );
                pairsNotInCG = Repository.pair.findPairsByDriverByInCG( driverName, sessionName, sequenceName, false );

                // States 9 and 2 require fracturing the group before pairs are added. State 8,
                // logged as an empty group, needs no fracture. Any other state returns null
                // without touching the hardware.
                if( nativeGroupState == 9
                        || nativeGroupState == 2 )
                {
                    // fracture the CG before the new pairs are added
                    Log.trace( this, METHOD, "Attempting to fracture the CG" );
                    RemoteCopyCGFlags rcCGFlagsFracture = new RemoteCopyCGFlags( 3 );
                    try
                    {
                        hwResult = hwRemoteCopyGroupCmd( rcCGFlagsFracture, sGroup, null, "Fracture" );
                        Log.trace( this, METHOD, "The hardware command fracture CG returned: " + hwResult.toString() );
                    } catch ( HWException hwe )
                    {
                        Log.trace( this, METHOD, "The fracture failed, cannot add pairs to CG" );
                        return null;
                    }
                    // A nonzero result type means failure. The error goes to the pairs that are
                    // not in the group, and nothing has been added yet.
                    if( hwResult.getResultType() != 0 )
                    {
                        resultPack.setMessages( pairsNotInCG, "IWNR2074E" );
                        Log.trace( this, METHOD, "there was an error trying to fracture the CG" );
                        return null;
                    }
                    // update the state of the pairs in the CG to reflect the
                    // fracture that we just did
                    pairs = new ArrayList<PairExtended>( pairsInCG.size() );
                    pairs.addAll( PairCollections.toPairExtendedCollection( pairsInCG ) );
                    for ( PairExtended pEx : pairs )
                    {
                        pEx.setNewState( "Suspended" );
                        pEx.setNewPendingState( "" );
                        pEx.setNewIsShadowing( false );
                        pEx.setLastResult( new CmdResult( "IWNR2081I", new String[]
                                {
                            sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID(), sequenceName
                                } ) );
                        updatePairInDB( pEx );

                    }

                    /*
                     * New change volume startup:
                     * Now that all of the pair are out of the CG, we will
                     * start all of the pairs that are out of the CG.
                     * Then we can issue the group start.
                     */
                    isCGFractured = true;
                } else if( nativeGroupState == 8 )
                {
                    Log.trace( this, METHOD, "The CG is Empty, do not need to fracture" );
                    isCGFractured = true;
                } else
                {
                    Log.trace( this, METHOD, "The CG is not Consistent Copying or Empty... not doing anything" );
                    return null;
                }

                // These one-element lists are reused for every pair through set(0). The
                // one-element arrays are sized so that toArray fills them instead of allocating
                // new ones.
                ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>( 1 );
                ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>( 1 );
                try
                {
                    sourceList.add( new SVCVolumeIdentification( pair.getSourceID() ) );
                    targetList.add( new SVCVolumeIdentification( pair.getTargetID() ) );
                } catch ( VolumeBuildException e )
                {
                    resultPack.setMessage( pair, "IWNR2999E" );
                }

                SVCVolumeIdentification[] sourceSVCVolList = new SVCVolumeIdentification[1];
                SVCVolumeIdentification[] targetSVCVolList = new SVCVolumeIdentification[1];

                // Fracture each pair that needs to be fractured
                Collection<PairLocal> pairsToFracture = new ArrayList<PairLocal>( pairsNotInCG );
                Collection<PairLocal> pairsLeftToFracture = null;
                // Repeats until every out-of-group pair has been fractured and its aux change
                // volume is found stopped. A pair that has to be restarted is queued again for the
                // next pass.
                while( !pairsToFracture.isEmpty() )
                {
                    Log.trace( this, METHOD, "number of pairs to fracture: " + pairsToFracture.size() );
                    pairsLeftToFracture = new ArrayList<PairLocal>( pairsToFracture );
                    // Iterates over a copy because pairsToFracture is both removed from and added
                    // to inside the loop.
                    for ( PairLocal pairNotInCG : pairsLeftToFracture )
                    {
                        try
                        {
                            SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification( pairNotInCG.getSourceID() );
                            SVCVolumeIdentification targetSVC = new SVCVolumeIdentification( pairNotInCG.getTargetID() );

                            sourceList.set( 0, sourceSVC );
                            targetList.set( 0, targetSVC );

                            try
                            {
                                RemoteCopyFlags rcFlagsStop = new RemoteCopyFlags( 3 );
                                new RemoteCopyFlags( 3, new int[]
                                        { 505 } );
                                hwResult = hwRemoteCopyCmd( rcFlagsStop, sourceList.toArray( sourceSVCVolList ),
                                        targetList.toArray( targetSVCVolList ), "Fracture" );
                                Log.trace( this, METHOD, "issued fracture hwResult: " + hwResult.toString() );
                            } catch ( HWException hwe )
                            {
                                Log.exception( this, "addPairToCG: exception trying to fracture pairs to add to CG", hwe );
                            }
                            // Any nonzero result type ends the whole add with null. Pairs already
                            // fractured stay Suspended.
                            if( hwResult.getResultType() != 0 )
                            {
                                resultPack.setMessage( pairNotInCG, hwResult.getTheResults()[0].getMsgKey() );
                                Log.trace( this, METHOD, "there was an error trying to fracture a pair" );
                                return null;
                            }
                            PairExtended pEx = new PairExtended( pairNotInCG );
                            pEx.setNewState( "Suspended" );
                            pEx.setNewPendingState( "" );
                            pEx.setNewIsShadowing( false );
                            pEx.setLastResult( new CmdResult( "IWNR2080I", new String[]
                                    {
                                sessionName, pairNotInCG.getCopysetID(), pairNotInCG.getSourceID(), pairNotInCG.getTargetID(), sequenceName
                                    } ) );
                            updatePairInDB( pEx );
							// The pair is removed before the aux check. A successful resync puts
							// it back, so it is fractured again on the next pass.
							pairsToFracture.remove( pairNotInCG );
							
							// The pair is resynced only when its aux change volume is not in the
							// stopped state. A failed resync returns null.
							if ( !isAuxCVPairStoppedState ( pairNotInCG ) )
							{
								Log.trace( this, METHOD, "restarting pair because aux fc is not in correct state for pair: " + pairNotInCG.toString() );
								// Resync the out-of-CG pair.
								RemoteCopyFlags rcFlagsResync = new RemoteCopyFlags( 4 );
								rcFlagsResync.addOption( 503 );
								try
								{
									hwResult = hwRemoteCopyCmd( rcFlagsResync, sourceList.toArray( sourceSVCVolList ), targetList.toArray( targetSVCVolList ),
											"RESYNC ALL" );
									Log.trace( this, METHOD, "RESYNC_ALL hwResult: " + hwResult.toString() );
								} catch ( HWException hwe )
								{
									Log.exception( this, "addPairToCG: exception trying to restart pair to add to CG", hwe );
									return null;
									
								}
								if( hwResult.getResultType() == 0 )
								{
									pEx = new PairExtended( pairNotInCG );
									pEx.setNewState( "Preparing" );
									pEx.setNewPendingState( "Prepared" );
									pEx.setNewIsNew( true );
									pEx.setNewTimestamp( "" );
									pEx.setNewIsConsistent( false );
									pEx.setNewIsShadowing( true );
									pEx.setNewMsgID( "IWNR2023I", new Date() );
									updatePairInDB( pEx );
									// Put back on the list so it can be checked for fractured
									// state.
									pairsToFracture.add( pairNotInCG );
								} else
								{
									resultPack.setMessage( pairNotInCG, hwResult.getTheResults()[0].getMsgKey() );
									Log.trace( this, METHOD, "there was an error trying to restart a pair" );
									// There was an error resyncing the pair.
									return null;
								}
							}
                        } catch ( VolumeBuildException vbe )
                        {
                            resultPack.setMessage( pair, "IWNR2999E" );
                        }
                    }
                    // Waits 10 s (10 * 1000 ms) only when pairs are still queued. An interrupt is
                    // logged and the loop continues.
                    if( !pairsToFracture.isEmpty() )
                    {
                        // Wait for any out-of-CG pairs to fracture.
                        try
                        {
                            // Wait 10 seconds
                            Thread.sleep( 10 * 1000 );
                        } catch ( InterruptedException e )
                        {
                            Log.exception( this, "addPairToCGexception trying to sleep while adding cv pairs", e );
                            // Doesn't matter that this was interrupted; the thread should
                            // wake
                        }
                    }
                }

                // global mirror
                CopyRules rules = getStateMgr().getCopyRules();
                // A null flag means that option is left unchanged. Cycling mode is set before
                // cycle period, and both apply only to the pairs not yet in the group.
                RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag( rules );
                RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag( rules );
                // for change volume, need to set the cycling mode and cycle period options
                try
                {
                    if( cyclingModeFlag != null )
                    {
                        hwResult = hwRemoteCopyCmd( cyclingModeFlag, pairsNotInCG, "Change Cycling Mode" );
                    }
                    if( cyclingPeriodFlag != null )
                    {
                        hwResult = hwRemoteCopyCmd( cyclingPeriodFlag, pairsNotInCG, "Change Cycling Period" );
                    }
                } catch ( HWException hwe )
                {
                    Log.exception( this, "addPairToCG", hwe );
                    Log.error( this, "addPairToCG", "Unable to set options for change volumes." );
                } catch ( VolumeBuildException e )
                {
                    Log.exception( this, "addPairToCG", e );
                    Log.error( this, "addPairToCG", "Unable to set options for change volumes." );
                }

                // When neither flag was issued, hwResult still holds the result of the last
                // fracture or resync command.
                if( hwResult.getResultType() != 0 )
                {
                    resultPack.setMessages( pairsNotInCG, "IWNR2074E" );
                    Log.trace( this, METHOD, "there was an error trying to change the cycle mode or cycle period" );
                    return null;
                }
                // All of the pairs that are not in the CG have been
                // fractured and restarted.

                for ( PairLocal pairNotInCG : pairsNotInCG )
                {
                    newPairInfo = addPairToCG( pairNotInCG, currPairState, qResult );
                }

                // Every path that reaches this point has already set isCGFractured.
                if( isCGFractured )
                {
                    // resync all pairs in cg
                    RemoteCopyCGFlags rcCGFlagsResync = new RemoteCopyCGFlags( 4 );
                    rcCGFlagsResync.addOption( 508 );
                    // From here on, errors are reported only against the pairs that were just
                    // added.
                    resultPack = new ResultPackage( pairsNotInCG, new Date() );
                    try
                    {
                        hwResult = hwRemoteCopyGroupCmd( rcCGFlagsResync, sGroup, null, "RESYNC ALL" );
                        Log.trace( this, METHOD, "RESYNC_ALL hwResult: " + hwResult.toString() );
                        // The in-group pairs are read again after the resync, so newly added pairs
                        // are also marked Preparing with Prepared pending.
                        pairsInCG = Repository.pair.findPairsByDriverByInCG( driverName, sessionName, sequenceName, true );
                        pairs = new ArrayList<PairExtended>( pairsInCG.size() );
                        pairs.addAll( PairCollections.toPairExtendedCollection( pairsInCG ) );
                        for ( PairExtended pEx : pairs )
                        {
                            pEx.setNewState( "Preparing" );
                            pEx.setNewPendingState( "Prepared" );
                            pEx.setNewIsNew( true );
                            pEx.setNewTimestamp( "" );
                            pEx.setNewIsConsistent( false );
                            pEx.setNewIsShadowing( true );
                            pEx.setNewMsgID( "IWNR2023I", new Date() );
                            updatePairInDB( pEx );
                        }
                    } catch ( HWException hwe )
                    {
                        resultPack.setMessages( pairsNotInCG, "IWNR2074E" );
                        Log.trace( this, METHOD, "The resync failed, cannot add pairs to CG" );
                        return null;
                    }
                }
                // Null when pairsNotInCG was empty.
                return newPairInfo;
            } else
            {

                // Not a global mirror volume change
                return addPairToCG( pair, currPairState, qResult );
            }
        } else
        {
            Log.trace( this, METHOD, "can't add pair to the cg, both are not sync" );
            return null;
        }

    }

    // Driver method for add pair to consistancy group
    private NewPairInfo addPairToCG( PairLocal pair, String currPairState, QueryConsistencyGroupResult qResult )
    {
        String METHOD = "addPairToCG";
        Log.entry( this, METHOD, "pair source: " + pair.getSourceID() + " , pair target: " + pair.getTargetID()
                        + " , currPairState: " + currPairState + " CG: " + qResult.getTheConsistencyGroup() );
        // The target group comes from the query result, not from the caller's group object.
        SVCRemoteCopyConsistencyGroup sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();

        Log.trace( this, METHOD, "need to add pair to the group" );
        // add the pair to the group
        RemoteCopyCGFlags rcCGFlagsAdd = new RemoteCopyCGFlags( 0 );
        CommandResult hwResult = null;
        try
        {
            // add the pair
            SVCVolumeIdentification sourceSVCvol = null;
            SVCVolumeIdentification targetSVCvol = null;

            // In reversed order, the volumes are swapped and option 502 is added. Option 502 is
            // added only in this case.
            if( driverStatus == 1 )
            {
                // swap source and target vols
                sourceSVCvol = new SVCVolumeIdentification( pair.getTargetID() );
                targetSVCvol = new SVCVolumeIdentification( pair.getSourceID() );
                rcCGFlagsAdd.addOption( 502 );
            } else
            {
                // use source and target vols normal order
                sourceSVCvol = new SVCVolumeIdentification( pair.getSourceID() );
                targetSVCvol = new SVCVolumeIdentification( pair.getTargetID() );
            }
            SVCContinuousRelationship relationship = new SVCContinuousRelationship( sourceSVCvol, targetSVCvol, null, getCopyType() );
            hwResult = hwRemoteCopyGroupCmd( rcCGFlagsAdd, sGroup, relationship, "Add_Pair" );
        } catch ( HWException hwe )
        {
            Log.exception( this, "addPairToCG: exception adding pair to the cg", hwe );
            return null;
        } catch ( VolumeBuildException e )
        {
            Log.exception( this, "addPairToCG: exception building volumes", e );
            return null;
        }
        // On failure, the pair's last result records IWNR2074E together with the hardware return
        // code.
        if( hwResult.getResultType() != 0 )
        {
            Log.trace( this, METHOD, "unable to add pair to the cg" );
            // log message
            CmdResult lastResult = new CmdResult( "IWNR2074E", new String[]
                    {
                sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID(),
                String.valueOf( hwResult.getCommandReturnCode() ), sequenceName
                    } );
            pair.setLastResult( lastResult );
            Repository.pair.updatePairLastResult( pair );

            // CMMVC5968E is reported to the caller as Prepared, consistent and not in error, with
            // the key carried in msgKey.
            if( hwResult.getMsgKey().equals( "CMMVC5968E" ) )
            {
                return new NewPairInfo( "Prepared", true, true, false, "", "CMMVC5968E" );
            } else if( !"Preparing".equals( pair.getState() ) )
            {
                Log.trace( this, METHOD, "unable to add pair to cg even though it is prepared...yet our db does not have it preparing...change state to preparing" );
                Repository.pair.updatePairInformation( pair, "Preparing", 
                		"Prepared", true, "", false, true, lastResult );
            }

            // other messages, keep trying
            return new NewPairInfo( "Preparing", false, true, true, "" );
        } else
        {
            // we successfully added the pair
            // update pair information
           Repository.pair.updatePairInformation( pair, "Prepared", "", false, "", true, true, 
            		new CmdResult( "IWNR2075I", new String[]{sessionName, pair.getCopysetID(), pair.getSourceID(), 
            							pair.getTargetID(), sequenceName } ), 0, true,pair.getDirection() );

            // The out-of-sync count is reset on the cached copy found by source, target and
            // session.
            PairLocal cachedPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
            cachedPair.addOutOfSyncCount(0L, System.currentTimeMillis());
            return new NewPairInfo( "Prepared", true, true, false, "" );
        }
    }

}
