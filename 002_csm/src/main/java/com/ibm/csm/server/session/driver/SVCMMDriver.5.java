package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCDataExposureMonitor;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.svc.cli.api.command.ModifyRemoteCopyCommand;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Drives the remote-copy pairs and consistency group of one session sequence on SVC hardware:
 * adding change volumes, syncing the consistency group state and cycling options from the
 * hardware, building the sequence specifics and checking pair states.
 */
public class SVCMMDriver extends SVCBaseDriver implements MMInterface
{

    protected int		type								= 0;

    protected String	ioGroup								= null;

    protected String	tgtIOGroup							= null;

    protected int		driverStatus						= 0;

    /**
     * Message keys treated as a successful pair creation by isCreatePairResultSuccessful, even
     * though the result is flagged as an error.
     */
    private static final List<String> LICENSE_CAPACITY_RETURN_CODES =
                                                                            Arrays.asList( new String[]
                                                                                    { "CMMVC6370E",
                                                                                            "CMMVC6375W" } );

    public String		masterchangeSeq						= null;

    public String		auxchangeSeq						= null;

    /**
     * Adds change volumes to the given volume copy pairs.
     * 
     * @param command
     * @param pairs
     * @param masterTgt
     * @return
     * @throws HWException
     * @throws VolumeBuildException
     */
    protected CommandResult addChangeVolumes(int command, Collection<PairLocal> pairs, boolean masterTgt)
            throws HWException, VolumeBuildException
    {
        final String METHOD = "addChangeVolumes";
        Log.entry(this, METHOD, command);
        // Only commands 7 and 8 are accepted. Anything else fails here, before any pair is looked
        // up.
        if (command != 7 && command != 8)
        {
            throw new IllegalArgumentException("command type " + command + " is not valid");
        }

        // One slot per pair, filled in the same order the pairs are iterated. A pair without a
        // change volume leaves its slot null, so the positions still line up with the pairs.
        String[] changevols = new String[pairs.size()];
        RemoteCopyFlags addChangeFlags = command == 7 ? new RemoteCopyFlags(
                7 ) : new RemoteCopyFlags( 8 );
        // Option 507 is added only for command 8, and only when type is 1.
        if (command == 8 && type == 1)
        {
            addChangeFlags.addOption( 507 );
        }

        boolean reverseDirection = false;
        int i = 0;
        for (PairLocal pair : pairs)
        {
            PairLocal changeVolPair = null;
            Log.trace(this, METHOD, "Pair to add a change volume to is " + pair.toString());
            // The lookup swaps sides with masterTgt. When masterTgt is false, command 7 looks up
            // the source with masterchangeSeq and command 8 the target with auxchangeSeq. When it
            // is true, command 7 looks up the target with auxchangeSeq and command 8 the source
            // with masterchangeSeq.
            if (!masterTgt)
            {
                if (command == 7)
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getSourceID(), sessionName, masterchangeSeq );
                }
                else
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getTargetID(), sessionName, auxchangeSeq );
                }
            }
            else
            {
                // masterTgt is the same for every pair, so this ends up true for the whole command
                // or for none of it.
                reverseDirection = true;
                if (command == 7)
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getTargetID(), sessionName, auxchangeSeq );
                }
                else
                {
                    changeVolPair = Repository.pair.findPairBySourceAndSequence(
                            pair.getSourceID(), sessionName, masterchangeSeq );
                }
            }
            if (changeVolPair != null)
            {
                Log.trace(this, METHOD, "Change Volume Found for the pair is " + changeVolPair.toString());
                SVCVolumeIdentification changeVolSVC = new SVCVolumeIdentification(changeVolPair.getTargetID());
                // The hardware command gets the change volume's device ID as a decimal string, not
                // its name.
                String changeVolName = Integer.toString(changeVolSVC.getDeviceID());
                changevols[i] = changeVolName;
            }
            else
            {
                Log.trace(this, METHOD, "no change volumes found");
            }
            // Advanced for every pair, found or not, so slot i always belongs to the i-th pair.
            i++;
        }
        addChangeFlags.setChangeNames( changevols );
        return hwRemoteCopyCmd(addChangeFlags, pairs, reverseDirection, "add change volumes");
    }

    /**
     * Change the consistency group state.
     */
    @Override
    public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event)
    {
        final String METHOD = "changeConsistencyGroupState";

        ConsistencyGroup consistencyGroup = event.getConsistencyGroup();

        Log.entry(this, METHOD, "consistencyGroup = " + consistencyGroup
                + ", copyType = " + consistencyGroup.getCopyType());

        if (!(consistencyGroup instanceof SVCRemoteCopyConsistencyGroup))
        {
            Log.exit(this, METHOD, "consistency group is not the right type");
            return null;
        }
        else
        {
            StateChangeEvent sce = null;
            String reportingSystem = null;
            String serverTime = null;
            SVCConsistencyGroup.PrimaryCluster primary = null;
            // Start with the native state carried by the event...
            int nativeGroupState = ( (SVCRemoteCopyConsistencyGroup) consistencyGroup ).getNativeState();
            Log.trace(this, METHOD, "nativeState from event: " + nativeGroupState);
            try
            {
                // make sure the CG is still available
                SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
                if (cg == null)
                {
                    Log.exit(this, METHOD, "no longer have a consistency group");
                    return null;
                }

                // re-query the CG information, the server time, primary and
                // reporting system are passed on to hwStateToDriverState
                QueryConsistencyGroupResult qResult = null;
                boolean sequenceDirection = getSequenceDirection();

                // The query adds option 507 only when driverStatus 0 comes with direction false,
                // or driverStatus 1 comes with direction true. Every other combination uses the
                // plain query.
                if (((driverStatus == 0) && !sequenceDirection)
                        || ((driverStatus == 1) && sequenceDirection))
                {

                    RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(
                            -2, new int[]
                                    { 507 });

                    qResult = hwQueryGroup(queryFlags, cg);
                }
                else
                {
                    qResult = hwQueryGroup(cg);
                }

                // only use the queried consistency group if the query succeeded
                if (!qResult.isSuccessful())
                {
                    Log.trace(this, METHOD, "the query failed"
                            + "...data may be stale, cannot use event state "
                            + nativeGroupState + " which was passed in.  Result: "
                            + qResult.toString());
                    return null;
                }
                else
                {
                    // Override the native state from the event with the
                    // freshly queried one.
                    cg = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
                    Log.trace(this, METHOD, "updating native group state to: "
                            + cg.getNativeState());
                    nativeGroupState = cg.getNativeState();

                    // Set stuff for hwStateToDriverState function.
                    serverTime = cg.getServerDateString();
                    primary = cg.getPrimary();
                    reportingSystem = qResult.getQueriedCluster();

                    // ----------Handle cycling mode and period stuff---------
                    try
                    {
                        // Update cycling mode and period if necessary...
                        CopyRules rules = getStateMgr().getCopyRules();
                        // Skipped when there are no copy rules, or when the native state is 4 or
                        // 7.
                        if (rules != null && shouldCyclingOptionsChange(nativeGroupState))
                        {
                            // Whether the cycle period may be updated as well
                            boolean updateModeAndPeriod = true;
                            EnableChangeVolumeOption cvOption =
                                    (EnableChangeVolumeOption) rules.getOptions().get(
                                            "Enable Change Volumes" );
                            // If the session has no change-volume option, updateModeAndPeriod
                            // stays true and the cycle period is still checked.
                            if (cvOption != null)
                            {
                                String hwCyclingMode = cg.getCyclingMode();
                                Log.trace(this, METHOD, "the hw cycling mode is set to " + hwCyclingMode);
                                // A cycling mode other than multi or none, including null, blocks
                                // both the mode update and the period update.
                                if (isCyclingModeFromHWValid(hwCyclingMode))
                                {
                                    // User to HW..
                                    String expectedCyclingMode = cyclingModeString(cvOption.isSet());
                                    // The sync runs from hardware to session. On a mismatch, the
                                    // session option is overwritten with the hardware's mode, and
                                    // nothing is sent to the hardware.
                                    if (hwCyclingMode != null && !hwCyclingMode.equals(expectedCyclingMode))
                                    {
                                        Log.trace(this, METHOD, "HW cycling mode is "
                                                + hwCyclingMode + " but we expected it to be " + expectedCyclingMode
                                                + "...need to update the session options");

                                        // HW to User.
                                        getSessionMgr().setOptionsAndDescription(
                                                sessionName,
                                                null,
                                                new Options[]
                                                        { new EnableChangeVolumeOption(cyclingModeBoolean(hwCyclingMode))});
                                    }
                                }
                                else
                                {
                                    updateModeAndPeriod = false;
                                    Log.trace(this, METHOD,
                                            "HW did not return a supported cycling mode,"
                                                    + " group may be empty...do not update the mode");
                                }
                            }
                            CyclePeriodOption cyclePeriodOption =
                                    (CyclePeriodOption) rules.getOptions().get(
                                            "Cycle Period" );
                            if (cyclePeriodOption != null && updateModeAndPeriod)
                            {
                                int hwCyclingPeriod = cg.getCyclePeriod();
                                Log.trace(this, METHOD, "the hw cycling period is set to " + hwCyclingPeriod);
                                int expectedCyclingPeriod = cyclePeriodOption.getCyclePeriod();
                                // Same direction as the mode: the session's cycle period is set to
                                // the hardware's value. For example, hardware 300 against session
                                // 600 stores 300.
                                if (hwCyclingPeriod != expectedCyclingPeriod)
                                {
                                    Log.trace(this, METHOD, "HW cycling perid is " + hwCyclingPeriod
                                            + " but we expected it to be " + expectedCyclingPeriod
                                            + "...need to update the session options");
                                    getSessionMgr().setOptionsAndDescription(
                                            sessionName,
                                            null,
                                            new Options[]
                                                    { new CyclePeriodOption(hwCyclingPeriod)});
                                }

                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(this, METHOD, e);
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(this, METHOD, "Error querying current cg state.");
                Log.exception(this, METHOD, e);
                return null;
            }
            // Reached only after a successful query, so the state, server time, primary and
            // reporting system all come from the hardware.
            sce = hwStateToDriverState(nativeGroupState, serverTime, primary, reportingSystem);
            Log.exit(this, METHOD);
            return sce;
        }
    }

    /**
     * Returns false only for native states 4 and 7. Every other state, including unknown ones,
     * allows the update.
     */
    private boolean shouldCyclingOptionsChange(int nativeGroupState)
    {
        boolean change = true;
        switch (nativeGroupState)
        {
        case 4:
        case 7:
            change = false;
            break;
        default:
            change = true;
            break;
        }
        return change;
    }

    /**
     * True only for the multi and none modes. A null mode gives false.
     */
    private boolean isCyclingModeFromHWValid(String cyclingMode)
    {
        if (!ModifyRemoteCopyCommand.CYCLING_MODE_MULTI.equals(cyclingMode)
                && !ModifyRemoteCopyCommand.CYCLING_MODE_NONE.equals(cyclingMode))
        {
            return false;
        }
        return true;
    }

    private String cyclingModeString(boolean cyclingMode)
    {
        if (cyclingMode)
        {
            return ModifyRemoteCopyCommand.CYCLING_MODE_MULTI;
        }
        return ModifyRemoteCopyCommand.CYCLING_MODE_NONE;
    }

    /**
     * Only the multi mode maps to true. Null or any other string maps to false.
     */
    private boolean cyclingModeBoolean(String cyclingMode)
    {
        if (ModifyRemoteCopyCommand.CYCLING_MODE_MULTI.equals(cyclingMode))
        {
            return true;
        }
        return false;
    }

    @Override
    public CmdResult[] setOptions()
    {
        return null;
    }

    /**
     * Get the specialized sequence specifics
     */
    @Override
    public SequenceSpecifics getSequenceSpecifics() throws ControlException
    {
        final String METHOD = "getSequenceSpecifics";
        try
        {
            Element sourceElement = SVCMemoryMap.getClusterElementByID(sourceSystemName);
            Element targetElement = SVCMemoryMap.getClusterElementByID(targetSystemName);
            Log.trace(this, METHOD, ("src ioGroup = " + ioGroup));
            Log.trace(this, METHOD, ("tgt ioGroup = " + tgtIOGroup));

            MMSVCSequenceSpecifics specifics = null;
            // The global-mirror specifics are attempted only on change-volume capable hardware.
            // Otherwise the default specifics below are always used.
            if (isChangeVolumeCapable())
            {
                // consistencyGroup can be null
                SVCRemoteCopyConsistencyGroup consistencyGroup = getConsistencyGroup();
                RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(
                        -2 );

                // Query from the master or the auxiliary side depending on
                // the sequence direction
                if (getSequenceDirection())
                {
                    queryFlags.addOption( 509 );
                }
                else
                {
                    queryFlags.addOption( 510 );
                }

                QueryConsistencyGroupResult qr = CSM.getSvcHwMgr().queryConsistencyGroup( queryFlags, consistencyGroup );

                int monitorQueryInterval = SVCDataExposureMonitor.getSVCDateExposureIntervalTime();

                String cgName = null; // could be null
                if (consistencyGroup != null)
                {
                    cgName = consistencyGroup.getConsistencyGroupName();
                }

                // If it was not a successful query, or if it did not have the
                // stats that were expected, then go the default and let it
                // report it isn't available...
                if (qr != null && qr.isSuccessful())
                {
                    SVCRemoteCopyConsistencyGroup cg = (SVCRemoteCopyConsistencyGroup) qr.getTheConsistencyGroup();
                    if (cg.getFreezeTime() != null)
                    {
                        specifics =
                                new GMSVCSequenceSpecifics(type,
                                        new String[]
                                            { sourceElement.getElementID()},
                                        new String[]
                                            { targetElement.getElementID()},
                                        ioGroup,
                                        tgtIOGroup,
                                        monitorQueryInterval,
                                        cg.getDataExposureTime(),
                                        cgName);

                        if (cg.getFreezeTime() != null)
                        {
                            specifics.setFreeze_time_found( true );
                        }
                    }
                }
            }

            // The default specifics carry no consistency group name.
            if (specifics == null)
            {
                // Default specifics, used unless the GM attributes were found
                specifics =
                        new MMSVCSequenceSpecifics(type,
                                new String[]
                                    { sourceElement.getElementID()},
                                new String[]
                                    { targetElement.getElementID()},
                                ioGroup,
                                tgtIOGroup,
                                null);
            }

            return specifics;
        }
        catch (ClusterNotFoundException cnfe)
        {
            Log.exception(this, METHOD, cnfe);
            throw new ControlException("IWNH1204E",
                    new String[]
                        { cnfe.getDeviceName()});
        }
    }

    /**
     * Queries the consistency group and the pairs outside of it and updates
     * their states.
     */
    @Override
    public void stateCheck()
    {
        final String METHOD = "stateCheck";
        Log.entry( this, METHOD );

        // Sanity check to see if we need to do this at all.
        if (isSessionInactive())
        {
            Log.exit( this, METHOD, "SessionMgr is inactive." );
            return;
        }

        SVCRemoteCopyConsistencyGroup sGroup = getConsistencyGroup();
        Collection<PairLocal> pairs =
                Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
        // store all results into a package so exceptions can be caught
        // without loss of other results.
        ResultPackage resultPack = new ResultPackage(pairs, new Date());

        ArrayList<SVCVolumeIdentification> sourceList =
                new ArrayList<>( pairs.size() );
        ArrayList<SVCVolumeIdentification> targetList =
                new ArrayList<>( pairs.size() );

        QueryConsistencyGroupResult qResult = null;
        if (sGroup == null)
        {
            Log.trace( this, METHOD, "Consistency group is null" );
        }
        else // Rattle the group for some updated data...
        {

            try
            {
                qResult = hwQueryGroup( sGroup );
            }
            catch (HWException hwe)
            {
                Log.exception( this, METHOD + ":Query", hwe );
                updatePairsInCGForFailedStateCheck();
                return;
            }
            if (qResult.isSuccessful())
            {
                sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
                int nativeGroupState = sGroup.getNativeState();
                Log.trace( this, METHOD, "nativeState " + sGroup.getNativeState() );
                hwStateToDriverState( nativeGroupState );
            }
            else
            {
                // IWNH1400E means the group is gone from the hardware, so it is reported with
                // native state -1. Any other failure marks the group's pairs as failed, but the
                // non-group pairs are still queried.
                if ("IWNH1400E".equals( qResult.getMsgKey() ))
                {
                    Log.trace( this, METHOD, "CG no longer exists on hw, update its state and pair states" );
                    hwStateToDriverState( -1 );
                }
                else
                {
                    // Can still update pairs and tell them about the CG state
                    // even if the hw query failed...
                    updatePairsInCGForFailedStateCheck();
                    Log.trace( this, METHOD, "Error on Query Group" );
                }
            }
        }

        // Now take care of non cg pairs
        Collection<PairLocal> pairsToQuery = new ArrayList<PairLocal>();
        SVCVolumeIdentification sourceSVC = null;
        SVCVolumeIdentification targetSVC = null;
        Collection<PairLocal> pairsNotInCG = Repository.pair.findPairsByDriverNotInCG( driverName, sessionName,
                sequenceName );
        for (PairLocal pair : pairsNotInCG)
        {
            try
            {
                // The pair is queued before its volume IDs are built. A VolumeBuildException
                // records IWNR2999E for that pair and moves on to the next one.
                pairsToQuery.add( pair );

                if (isMasterAtTarget())
                {
                    sourceSVC = new SVCVolumeIdentification( pair.getSourceID() );
                    targetSVC = new SVCVolumeIdentification( pair.getTargetID() );

                    sourceList.add( sourceSVC );
                    targetList.add( targetSVC );
                }
                else
                {
                    sourceSVC = new SVCVolumeIdentification( pair.getSourceID() );
                    targetSVC = new SVCVolumeIdentification( pair.getTargetID() );

                    sourceList.add( sourceSVC );
                    targetList.add( targetSVC );
                }
            }
            catch (VolumeBuildException vbe)
            {
                resultPack.setMessage( pair, "IWNR2999E" );
                // continue...try to get the rest of the pairs...
                continue;
            }
        }

        if (!pairsToQuery.isEmpty())
        {
            // Results are matched to pairs by position. The i-th result is paired with the i-th
            // entry of pairsToQuery, so both must keep the same order.
            Iterator<PairLocal> iterQueryPair = pairsToQuery.iterator();
            RelationshipResult qPairResult;
            try
            {

                SVCVolumeIdentification[] sourceSVCs =
                        new SVCVolumeIdentification[sourceList.size()];
                sourceSVCs = sourceList.toArray( sourceSVCs );
                SVCVolumeIdentification[] targetSVCs =
                        new SVCVolumeIdentification[targetList.size()];
                targetSVCs = targetList.toArray( targetSVCs );
                Log.trace( this, METHOD, "issuing query pairs in stateCheck "
                        + " sGroup: " + sGroup );
                qPairResult =
                        hwQueryRemoteCopyPairs(sourceSVCs, targetSVCs, getCopyType());
            }
            catch (HWException hwe)
            {
                saveExceptionResults( resultPack, hwe );

                Collection<PairExtended> unknownPairs =
                        new ArrayList<PairExtended>();
                for (PairLocal pair : pairsNotInCG)
                {
                    unknownPairs.add(new PairExtended(pair));
                }
                setPairsAsUnknown( unknownPairs );
                Log.exception( this, METHOD + ":IndividualQuery", hwe );
                return;
            }

            Relationship[] relationships = qPairResult.getTheRelationships();

            // Without per-pair results, no pair state is updated.
            if (qPairResult.getTheResults() != null)
            {
                RelationshipResult[] theResults = qPairResult.getTheResults();
                ArrayList<PairExtended> unknownPairs =
                        new ArrayList<PairExtended>();
                for (int i = 0; i < theResults.length; i++)
                {
                    PairLocal queryPair = iterQueryPair.next();

                    // make sure to only update the pair state if result
                    // was successful
                    if (theResults[i].isSuccessful())
                    {
                        Log.trace( this, METHOD, "query was successful for pair "
                                + relationships[i] );
                        int nativeGroupState =
                                ( (SVCContinuousRelationship) relationships[i] ).getNativeState();
                        // A pair in the Defined state is reported with native state -1, the same
                        // value used for a group missing from the hardware.
                        if ("Defined".equals( relationships[i].getPairState() ))
                        {
                            nativeGroupState = -1;
                        }
                        // sGroup is either the freshly queried group, the cached one if that query
                        // failed, or null when there is no group.
                        hwStateToDriverState( queryPair, nativeGroupState, sGroup );
                    }
                    else
                    {
                        // Mark the pair unknown
                        Log.trace( this, METHOD, "error on query for pair "
                                + queryPair.getSourceID() + " => "
                                + queryPair.getTargetID() + ", error = "
                                + theResults[i].getMsgKey() );
                        unknownPairs.add( new PairExtended( queryPair ) );
                    }
                }
                // Failed pairs are set unknown in one call after the loop.
                if (!unknownPairs.isEmpty())
                {
                    setPairsAsUnknown( unknownPairs );
                }
            }

        }
        Log.exit( this, METHOD );
    }

    /**
     * Reflects license capacity return codes not as returned errors, but as
     * successful pair creations instead.
     */
    protected boolean isCreatePairResultSuccessful(final CommandResult result)
    {
        // A missing result is never a success.
        if (result == null)
        {
            return false;
        }
        if (!result.isError())
        {
            return true;
        }
        // An error result counts as success only when its message key is one of the license
        // capacity codes.
        return LICENSE_CAPACITY_RETURN_CODES.contains( result.getMsgKey() );
    }

    /**
     * Starts all pairs of this driver.
     */
    @Override
    public CmdResult[] start(final CmdFlags flags, final String timestamp)
            throws ControlException
    {
        // Starts every pair of this driver in this session and sequence, whether or not it is in
        // the consistency group.
        Log.entry( this, "start(CmdFlags, timestamp)" );
        return start(Repository.pair.findPairsByDriver(driverName, sessionName,
                sequenceName), flags, timestamp );
    }

}
