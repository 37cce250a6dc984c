package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {

    @Override
    public CmdResult[] createPair( PairLocal pair, CmdFlags flags, String timestamp ) throws ControlException
    {
        // A single pair is passed as a one-element set with no status listener, and only that
        // pair's results are returned.
        Map<PairLocal, CmdResult[]> pairResults = createPairs( Collections.singleton( pair ), flags, timestamp, null );
        return pairResults.get( pair );
    }

    @Override
    public <T extends PairLocal> Map<T, CmdResult[]> createPairs( Collection<T> pairs, CmdFlags flags, String timestamp, CommandStatusListener statusListener ) throws ControlException
    {
        final String METHOD = "createPairs";
        Log.entry( this, METHOD, pairs.size(), flags );

        Date date = RMUtil.parseFormattedDate( timestamp );
        ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();

        // We use this container of PairExtended for the purpose of setting
        // messages on the pairs as we process them in this method
        Collection<PairExtended> pExs = new ArrayList<PairExtended>( pairs.size() );

        // In order to be able to put the resulting CmdResult[] in the proper order, we will
        // map the PairExtended back to the corresponding Pair as created by the remote manager
        Map<PairExtended, T> pairMapping = new HashMap<PairExtended, T>( pairs.size() );
        for ( T pair : pairs )
        {
            PairExtended pEx = new PairExtended( pair );
            pExs.add( pEx );

            pairMapping.put( pEx, pair );
        }

        boolean sequenceDirection = getSequenceDirection();
        // Shadowing is checked once for the whole sequence, not once per pair.
        boolean arePairsShadowing = hasPairsShadowing();

        Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>( pExs.size() );

        for ( PairExtended pEx : pExs )
        {
            // A pair already past Defined is reported as IWNR2001I and not sent to the hardware.
            if ( !"Defined".equals( pEx.getState() ) )
            {
                // Let this work even if the pair is already assimilated.
                Log.trace( this, METHOD, "Pair is not defined...already assimilated" );
                pEx.setNewMsgID( "IWNR2001I", date );
                continue;
            }

            // While nothing in the sequence is shadowing, defined pairs are only given IWNR2001I
            // and stay Defined.
            if ( !arePairsShadowing )
            {
                Log.trace( this, METHOD, "No pairs shadowing in sequence." );
                pEx.setNewMsgID( "IWNR2001I", date );
                continue;
            }

            Log.trace( this, METHOD, "There are pairs shadowing." );
            pairsToEstablish.add( pEx );
        }

        if ( !pairsToEstablish.isEmpty() )
        {
            Log.trace( this, METHOD, "Establishing " + pairsToEstablish.size() + " pairs." );
            startDefinedPairs( pairsToEstablish, date );
        }
        else
        {
            Log.trace( this, METHOD, "No pairs to establish" );
        }

        // Update the pairs in the database
        updatePairsInDB( pExs );

        // We now need to map the results from the PairExtended back to the pairs created by the remote manager
        Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>( pairs.size() );
        for ( Map.Entry<PairExtended, T> entry : pairMapping.entrySet() )
        {
            PairExtended pEx = entry.getKey();
            T t = entry.getValue();

            // additionalMsgs is never filled in this method, so each pair's results come only from
            // its own messages.
            CmdResult[] pairResults = ResultPackage.cmdExit( pEx, true, additionalMsgs, date, sequenceDirection );
            results.put( t, pairResults );
        }

        // Notify the status listener that we have completed the pairs we started with
        if ( statusListener != null )
            statusListener.commandStatusEvent( new CommandStatusEvent( pairs.size(), pairs.size() ) );

        Log.exit( this, METHOD );

        return results;
    }

    /**
     * Checks for any pairs shadowing in the same session sequence. 
     * @return <code>True</code> if any of the pairs in the sequence are shadowing, 
     *         <code>False</code> otherwise.
     */
    protected boolean hasPairsShadowing()
    {
        if ( Repository.pair.findPairsAreAnyInSequenceShadowing( getSequenceName(), getSessionName() ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true when the repository counts any pair of this driver in Target Available. Zero is
     * the only count that gives false.
     */
    protected boolean hasPairsInTAState()
    {
        int count = Repository.pair.findNumPairsInDriverByState( sessionName, driverName, sequenceName, "Target Available" );
        return ( count == 0 ) ? false : true;
    }

    /**
     * Creates the hardware mirrors for the given pairs and records the outcome on each pair. On
     * success a pair becomes Suspended with IWNR2511I. Failures either get a snapshot cleanup and
     * one retry or are handed to assimilation.
     */
    protected void createVolumeMirrors( Collection<PairExtended> pairs, Date timestamp ) throws ControlException
    {
        final String METHOD = "createVolumeMirrors";
        Log.entry( this, METHOD, pairs.size() );

        String secondaryBoxName = getSecondaryBoxName();
        boolean direction = getSequenceDirection();

        // Call into the hardware
        ArrayList<String> sourceVolumes = new ArrayList<String>( pairs.size() );
        ArrayList<String> targetVolumes = new ArrayList<String>( pairs.size() );
        for ( PairExtended p : pairs )
        {
            // With the sequence direction false, the pair's target nickname becomes the mirror
            // source, so the mirror runs from the target side.
            if ( direction )
            {
                sourceVolumes.add( p.getSourceNickname() );
                targetVolumes.add( p.getTargetNickname() );
            }
            else
            {
                sourceVolumes.add( p.getTargetNickname() );
                targetVolumes.add( p.getSourceNickname() );
            }
        }

        CommandResult result = hwCreatePairs( sourceVolumes, targetVolumes, secondaryBoxName );

        List<PairExtended> alreadyExistingPairs = new ArrayList<PairExtended>();
        List<PairExtended> pairsWithMirroringSnapshots = new ArrayList<PairExtended>();

        // Results are returned in order...hopefully
        int i = 0;
        for ( PairExtended pEx : pairs )
        {

            // The i-th hardware result is taken to belong to the i-th pair. This holds only
            // because this loop walks the same collection, in the same order, as the loop that
            // built sourceVolumes and targetVolumes. A result array shorter than the pair count
            // throws ArrayIndexOutOfBoundsException.
            CommandResult pairResult = result.getTheResults()[i];
            if ( !pairResult.isSuccessful() )
            {
                Log.debug( this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to create mirror with: " + pairResult.getStringReturnCode() );
                PairCollections.setHardwareErrorMessageOnPair( pEx, pairResult.getStringReturnCode(), timestamp );

                // Both codes mean the local volume may already take part in a mirror. Such pairs
                // keep the hardware error message until assimilation sets a new one.
                if ( ( "VOLUME_IS_MASTER".equals( pairResult.getStringReturnCode() ) ) || "MULTISITE_MAX_NUM_OF_MIRRORS_REACHED".equals( pairResult.getStringReturnCode() ) )
                {
                    // The local volume may already be a part of a volume mirror, so hand it to the
                    // assimilation logic below
                    alreadyExistingPairs.add( pEx );
                }
                else if ( ( "VOLUME_HAS_MIRRORING_SNAPSHOTS".equals( pairResult.getStringReturnCode() ) ) || ( "REMOTE_VOLUME_HAS_MIRRORING_SNAPSHOTS".equals( pairResult.getStringReturnCode() ) ) )
                {
                    // We will need to attempt to delete any of the mirroring snapshots 
                    // detected on volumes, then attempt to re-add them
                    pairsWithMirroringSnapshots.add( pEx );
                }
            }
            else
            {
                // Set the default Suspended as the state on this pair
                pEx.setNewState( "Suspended" );

                pEx.setNewMsgID( "IWNR2511I", timestamp );
            }

            // Now lets' see what we got
            String id = pEx.getSourceID() + " -> " + pEx.getTargetID();
            Log.debug( this, METHOD, id + " new msg key = " + pEx.getMostRecentMsgID() );

            i++;
        }

        // Do we have any pairs we need to attempt to remove mirroring snapshots on them?
        if ( !pairsWithMirroringSnapshots.isEmpty() )
        {
            Log.debug( this, METHOD, "There are mirror snapshots - time to handle those" );

            // Any volume can have mirroring snapshots, either local or remote,
            // so lets do both ends to make sure we eliminate any of these
            boolean deletedSuccessfully = hwDeleteMirroringSnapshotsAtTarget( pairsWithMirroringSnapshots, timestamp );
            // The non-short-circuit |= makes both deletes always run. The re-add below is tried if
            // either end reported success.
            deletedSuccessfully |= hwDeleteMirroringSnapshotsAtSource( pairsWithMirroringSnapshots, timestamp );

            if ( deletedSuccessfully )
            {
                // Now we can try the re-add once more
                ArrayList<String> reattemptedSourceVolumes = new ArrayList<String>( pairsWithMirroringSnapshots.size() );
                ArrayList<String> reattemptedTargetVolumes = new ArrayList<String>( pairsWithMirroringSnapshots.size() );

                for ( PairExtended p : pairsWithMirroringSnapshots )
                {
                    // Ignore any pairs that we failed deleting snaps for
                    if ( !p.isNewMsgIDSuccess() )
                        continue;

                    if ( direction )
                    {
                        reattemptedSourceVolumes.add( p.getSourceNickname() );
                        reattemptedTargetVolumes.add( p.getTargetNickname() );
                    }
                    else
                    {
                        reattemptedSourceVolumes.add( p.getTargetNickname() );
                        reattemptedTargetVolumes.add( p.getSourceNickname() );
                    }

                }

                CommandResult reattemptResult = hwCreatePairs( reattemptedSourceVolumes, reattemptedTargetVolumes, secondaryBoxName );

                int k = 0;
                for ( PairExtended pEx : pairsWithMirroringSnapshots )
                {
                    CommandResult pairResult = reattemptResult.getTheResults()[k];
                    if ( pairResult.isSuccessful() )
                    {
                        pEx.setNewState( "Suspended" );
                        pEx.setNewMsgID( "IWNR2511I", timestamp );
                    }
                    else
                    {
                        Log.debug( this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to create mirror with: " + pairResult.getStringReturnCode() );
                        pEx.setNewMsgIDWithHWReturnCode( "IWNR2108E", timestamp, pairResult.getStringReturnCode() );

                        // On the retry only VOLUME_IS_MASTER goes to assimilation.
                        // MULTISITE_MAX_NUM_OF_MIRRORS_REACHED does so only on the first attempt.
                        if ( "VOLUME_IS_MASTER".equals( pairResult.getStringReturnCode() ) )
                            alreadyExistingPairs.add( pEx );
                    }

                    // Now lets' see what we got
                    String id = pEx.getSourceID() + " -> " + pEx.getTargetID();
                    Log.debug( this, METHOD, id + " new msg key = " + pEx.getMostRecentMsgID() );

                    k++;
                }
            }
            else
            {
                Log.warning( this, METHOD, "Mirroring snapshots weren't deleted successfully" );
            }
        }

        // The pairs in alreadyExistingPairs already have the proper message IDs set,
        // so go through the assimilation process
        AbstractAssimilationLogic assimilationLogic = getAssimilationLogic();
        // This runs even when no pair needs assimilation, in which case the list is empty.
        assimilationLogic.assimilatePairs( alreadyExistingPairs, timestamp );

        Log.exit( this, METHOD );
    }

    /**
     * Returns the appropriate class for assimilating volume mirrors
     */
    protected abstract AbstractAssimilationLogic getAssimilationLogic();

    /**
     * Builds "s1->t1, s2->t2" from the two lists, pairing elements until the shorter list runs
     * out. Extra elements are only warned about and not added. For example ["a","b","c"] and
     * ["x","y"] give "a->x, b->y" plus a warning. Two empty lists give "".
     */
    protected String getPairTraceString( List<String> sources, List<String> targets )
    {
        final String METHOD = "getPairTraceString";

        StringBuilder text = new StringBuilder();
        Iterator<String> sourceIterator = sources.iterator();
        Iterator<String> targetIterator = targets.iterator();
        boolean first = true;

        while ( sourceIterator.hasNext() && targetIterator.hasNext() )
        {
            if ( !first )
            {
                text.append( ", " );
            }
            else
            {
                first = false;
            }

            text.append( sourceIterator.next() ).append( "->" ).append( targetIterator.next() );
        }

        if ( sourceIterator.hasNext() )
        {
            Log.warning( this, METHOD, "More source volumes than target volumes!" );
        }

        if ( targetIterator.hasNext() )
        {
            Log.warning( this, METHOD, "More target volumes than source volumes!" );
        }

        return text.toString();
    }

    /**
     * Implementations must return one result per index of the two lists, in list order, because
     * callers read getTheResults() by position.
     */
    public abstract CommandResult hwCreatePairs( List<String> sourceVolumes, List<String> targetVolumes, String secondaryBoxName ) throws ControlException;

    @Override
    public CmdResult[] freeze( CmdFlags flags, String timestamp )
    {
        final String METHOD = "freeze";
        Log.entry( this, METHOD, flags, timestamp );
        
        // The RPO lagging message is cleared before anything else so that it does not survive into
        // the frozen state.
        removeAnyRpoLaggingMessage();

        Date cmdDate = RMUtil.parseFormattedDate( timestamp );

        Collection<PairExtended> pairs = getPairsInDriver();

        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG( pairs );
        // On failure every pair in the group is reset below, because the group state on the
        // hardware is then unknown.
        CommandResult deactivateCGResult = deactivateConsistencyGroupMirror( pairsInCG, primaryGroup, cmdDate, true );

        Log.debug( this, METHOD, "Deactivate cg result: " + deactivateCGResult );

        String formattedDate = RMUtil.getFormattedDate( cmdDate );

        if ( !deactivateCGResult.isSuccessful() )
        {
            // We could potentially have no pairs to act on if we hit an 
            // error here, so we need to have this hardware error 
            // result applied to all of the pairs
            for ( PairExtended pEx : pairsInCG )
            {
                // The failure likely indicates that the consistency group state 
                // has changed, so reset the pairs timestamp
                pEx.setNewTimestamp( "" );
                pEx.setNewPendingState( "" );
                pEx.setNewState( "Unknown" );
                pEx.setNewIsShadowing( false );
                pEx.setNewMsgIDWithHWReturnCode( "IWNR2109E", cmdDate, deactivateCGResult.getMsgKey() );

                PairCollections.setHardwareErrorMessageOnPair( pEx, deactivateCGResult.getStringReturnCode(), cmdDate );
            }
        }
        else
        {
            for ( PairExtended pEx : pairsInCG )
            {
                // Update the TimeStamp if we were consistent and now suspended
                if ( pEx.getIsConsistent() )
                    pEx.setNewTimestamp( formattedDate );
            }
        }

        Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG( pairs );
        Collection<PairExtended> standalonePairs = new ArrayList<PairExtended>( pairsNotInCG.size() );

        // Only suspend the pairs that aren't already suspended, target available or defined
        for ( PairExtended pEx : pairsNotInCG )
        {
            // Already suspended, Target Available or Defined standalone pairs are not sent to the
            // hardware.
            if ( isPairSuspendedOrTargetAvailable( pEx ) || isPairTargetAvailableOrDefined( pEx ) )
                continue;

            standalonePairs.add( pEx );
        }
        if ( !standalonePairs.isEmpty() )
        {
            suspendPairs( standalonePairs, cmdDate );

            for ( PairExtended pEx : standalonePairs )
            {
                // Keep any messages that indicate error/warning with the pair
                if ( pEx.isNewMsgIDSuccess() )
                    continue;

                pEx.setNewTimestamp( "" );
                pEx.setNewPendingState( "" );
                pEx.setNewState( "Unknown" );
                pEx.setNewIsShadowing( false );
            }
        }
        else
        {
            Log.debug( this, METHOD, "All pairs are in the consistency group" );
        }

        // All pairs are written, including the skipped ones, before hyperswap mode is disabled.
        updatePairsInDB( pairs );

        if ( isHyperswapOptionEnabled( getSequenceName() ) )
        {
            disableHyperswapMode();
        }

        Log.exit( this, METHOD );
        // The returned results cover every pair in the driver, not only those acted on.
        return ResultPackage.cmdExit( pairs, false, new ArrayList<CmdResult>(), cmdDate );
    }

    @Override
    public CmdResult[] recover( CmdFlags flags, String timestamp )
    {
        final String METHOD = "recover";
        Log.entry( this, METHOD, flags, timestamp );

        Date cmdDate = RMUtil.parseFormattedDate( timestamp );

        Collection<PairExtended> pairsInDriver = getPairsInDriver();

        String currentCGState = PairCollections.getStateOfPairsInCG( pairsInDriver );
        IXIVHardwareClient secondaryClient = this.getSecondaryHWClient();

        XIVConsistencyGroup secondaryCG = getSecondaryConsistencyGroup();
        CommandResult result;
        String target = null;
        // If the primary box name cannot be read, the exception is only logged. The role change
        // below still runs with a null target.
        try
        {
            target = this.getPrimaryBoxName();
        }
        catch ( ControlException e )
        {
            Log.exception( this, METHOD, e );
        }
        // This branch is skipped both when there is no secondary group and when the group's pairs
        // are already Target Available.
        if ( ( secondaryCG != null ) && !"Target Available".equals( currentCGState ) )
        {
            if ( isPartOfMultisite() )
            {
                result = secondaryClient.changeConsistencyGroupMultisiteRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master );
                if ( !result.isSuccessful() )
                {
                    // Already being master is not treated as an error here, so the message key is
                    // replaced.
                    if ( "MULTISITE_MASTER_CAN_ONLY_BE_CHANGED_TO_SLAVE".equals( result.getStringReturnCode() ) )
                    {
                        // Disregard this error as it indicates that we are already the master of the consistency group
                        result.setMsgKey( "IWNH1000I" );
                    }
                    else if ( "CONS_GROUP_IS_NOT_MULTISITE".equals( result.getStringReturnCode() ) )
                    {
                        // This is not multisite, so go back through the normal path
                        if ( isInHyperswapMode() )
                        {
                            result = secondaryClient.changeConsistencyGroupHyperswapRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                        }
                        else
                        {
                            result = secondaryClient.changeConsistencyGroupMirrorRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                        }
                    }
                }
            }
            else
            {
                if ( isInHyperswapMode() )
                {
                    result = secondaryClient.changeConsistencyGroupHyperswapRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                }
                else
                {

                    result = secondaryClient.changeConsistencyGroupMirrorRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                }
            }

            // One group-level result decides the state of every pair in the consistency group.
            for ( PairExtended pEx : PairCollections.getPairsInCG( pairsInDriver ) )
            {
                if ( result.isSuccessful() )
                {
                    pEx.setNewState( "Target Available" );
                    pEx.setNewPendingState( "" );
                    pEx.setNewMsgID( "IWNR2026I", cmdDate );
                }
                else
                {
                    PairCollections.setHardwareErrorMessageOnPair( pEx, result.getStringReturnCode(), cmdDate );
                }
            }
        }
        else
        {
            Log.warning( this, METHOD, "Secondary Consistency Group is null!" );
        }

        Collection<PairExtended> pairsNotInCG = new ArrayList<PairExtended>();
        for ( PairExtended pEx : PairCollections.getPairsNotInCG( pairsInDriver ) )
        {
            // Skip pairs that are already Target Available or Defined
            if ( isPairTargetAvailableOrDefined( pEx ) )
                continue;

            pairsNotInCG.add( pEx );
        }

        // Pairs already Target Available or Defined were filtered out above and keep their current
        // state.
        hwFailoverPairs( pairsNotInCG, cmdDate );

        // After failing over the pairs, check the return codes and terminate
        // any that indicate that they are still initializing
        Collection<PairExtended> pairsStillInitializing = new ArrayList<PairExtended>();
        for ( PairExtended pEx : pairsNotInCG )
        {
            // Only the failover return code recorded on each pair is checked. Pairs still
            // initializing cannot be made master, so their mirror is deleted instead.
            if ( "MIRROR_IS_INITIAL".equals( pEx.getHWReturnCode() ) || "HA_IS_INITIAL".equals( pEx.getHWReturnCode() ) )
            {
                pairsStillInitializing.add( pEx );
            }
        }

        if ( !pairsStillInitializing.isEmpty() )
            hwTerminateInitializingPairsAtSecondary( pairsStillInitializing, cmdDate );

        // Update any pairs with any new messages
        updatePairsInDB( pairsInDriver );

        Log.exit( this, METHOD );
        return ResultPackage.cmdExit( pairsInDriver, false, new ArrayList<CmdResult>(), cmdDate );
    }

    protected void hwFailoverPairs( Collection<PairExtended> pairs, Date cmdDate )
    {
        final String METHOD = "hwFailoverPairs";
        Log.entry( this, METHOD, pairs );

        // A null or empty collection returns before any hardware call.
        if ( ( pairs == null ) || pairs.isEmpty() )
        {
            Log.exit( this, METHOD, "No pairs to failover" );
            return;
        }

        CommandResult result;
        boolean direction = getSequenceDirection();
        // The inverse of the sequence direction selects the names used on the secondary client.
        // hwTerminateInitializingPairsAtSecondary makes the same choice, so both address the same
        // volumes.
        Collection<String> volumeNames = PairCollections.getVolumeNames( pairs, !direction );
        
        String target = null;
        try
        {
            target = this.getPrimaryBoxName();
        }
        catch ( ControlException e )
        {
            Log.exception( this, METHOD, e );
        }
        if ( isPartOfMultisite() )
        {
            result = this.getSecondaryHWClient().changeVolumeMultisiteRoles( volumeNames, XIVMirrorRole.Master );
            // Only the first entry's return code is checked. If it is VOLUME_IS_NOT_MULTISITE, the
            // whole batch is sent again through the hyperswap or mirror role path, and those
            // results replace the multisite ones.
            if (!result.isSuccessful() && "VOLUME_IS_NOT_MULTISITE".equals( result.getTheResults()[0].getStringReturnCode()))
            {// This is not multisite, so go back through the normal path
                if ( isInHyperswapMode() ) {
                    result = this.getSecondaryHWClient().changeVolumeHyperswapRole( volumeNames, XIVMirrorRole.Master, target );
                }
                else
                {

                    result = this.getSecondaryHWClient().changeVolumeMirrorRoles( volumeNames, XIVMirrorRole.Master, target );
                }
                
            }
        }
        else
        {
            if ( isInHyperswapMode() ) {
                result = this.getSecondaryHWClient().changeVolumeHyperswapRole( volumeNames, XIVMirrorRole.Master, target );
            }
            else
            {
                
                result = this.getSecondaryHWClient().changeVolumeMirrorRoles( volumeNames, XIVMirrorRole.Master, target );
            }
        }


        int i = 0;

        for ( PairExtended pEx : pairs )
        {
            // Results are read by position, so they must come back in the order getVolumeNames
            // produced the names from this collection.
            CommandResult r = result.getTheResults()[i];
            if ( !r.isSuccessful() )
            {
                // This return code means the volume is already master, so the pair gets the same
                // Target Available state and IWNR2026I message as a success.
                if ( "MULTISITE_MASTER_CAN_ONLY_BE_CHANGED_TO_SLAVE".equals( r.getStringReturnCode() ) )
                {
                    // Disregard this error as it indicates that we are already the master
                    pEx.setNewState( "Target Available" );
                    pEx.setNewPendingState( "" );
                    pEx.setNewMsgID( "IWNR2026I", cmdDate );
                }
                else
                {
                    PairCollections.setHardwareErrorMessageOnPair( pEx, r.getStringReturnCode(), cmdDate );
                }
            }
            else
            {
                pEx.setNewState( "Target Available" );
                pEx.setNewPendingState( "" );
                pEx.setNewMsgID( "IWNR2026I", cmdDate );
            }
            i++;
        }

        Log.exit( this, METHOD );
    }

    protected void hwTerminateInitializingPairsAtSecondary( Collection<PairExtended> pairs, Date cmdDate )
    {
        final String METHOD = "hwTerminateInitializingPairsAtSecondary";
        Log.entry( this, METHOD, pairs );

        // A null or empty collection returns before any hardware call or unlock.
        if ( ( pairs == null ) || pairs.isEmpty() )
        {
            Log.exit( this, METHOD, "No pairs" );
            return;
        }

        boolean direction = getSequenceDirection();
        Collection<String> volumeNames = PairCollections.getVolumeNames( pairs, !direction );

        CommandResult result;
        
        String target = null;
        try
        {
            target = this.getPrimaryBoxName();
        }
        catch ( ControlException e )
        {
            Log.exception( this, METHOD, e );
        }
        
        if ( isInHyperswapMode() ) {
            result = this.getSecondaryHWClient().deleteVolumeHyperswap( volumeNames, true );
        }
        else
        {
            result = this.getSecondaryHWClient().deleteVolumeMirrors( volumeNames, true, target );
        }

        // These pairs have now been confirmed to have had the mirror removed,
        // so we'll need to unlock them
        Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
        int i = 0;
        for ( PairExtended pEx : pairs )
        {
            // Results are matched to pairs by position, as in hwFailoverPairs.
            CommandResult r = result.getTheResults()[i];
            if ( r.isSuccessful() )
            {
                // A deleted mirror leaves the pair Target Available with a pending Tgt_Defined
                // state and an IWNR2035E message. Only these pairs are unlocked.
                pEx.setNewState( "Target Available" );
                pEx.setNewPendingState( "Tgt_Defined" );
                pEx.setNewMsgID( "IWNR2035E", cmdDate );
                pairsToUnlock.add( pEx );
            }
            else
            {
                PairCollections.setHardwareErrorMessageOnPair( pEx, r.getStringReturnCode(), cmdDate );
            }
            i++;
        }

        // Now finally get the volumes back in some sort of functional state
        unlockSecondaryVolumes( pairsToUnlock, cmdDate );

        Log.exit( this, METHOD, pairs );
    }

}
