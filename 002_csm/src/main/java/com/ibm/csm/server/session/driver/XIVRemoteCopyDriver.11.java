package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVFailoverStatus;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.CGMirrorStateCheck;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.VolumeMirrorStateCheck;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements
        MMInterface {

    /**
     * Refreshes each driver pair's in-hardware consistency group flag from a volume query of the
     * primary consistency group, then writes the pairs.
     */
    protected void checkConsistencyGroupMembership() {

        final String METHOD = "checkConsistencyGroupMembership";

        Log.entry(this, METHOD);

        // Get the hardware client that connected to the XIV system
        //
        final IXIVHardwareClient hwClient = getPrimaryHWClient();
        // Each early exit leaves every pair's consistency group flag at its previous value.
        if (hwClient == null) {
            Log.exit(this, METHOD,
                    "Unable to find the hardware client. May still be starting up");
            return;
        }

        final XIVConsistencyGroup primaryCG = getPrimaryConsistencyGroup();
        if (primaryCG == null) {
            Log.exit(this, METHOD,
                    "It appears that the consistency group doesn't exist internally?");
            return;
        }

        // Get the query results for all the volumes in the consistency group
        //
        final XIVQueryVolumeResult queryResult = hwClient
                .queryVolumes(getPrimaryConsistencyGroup());
        if (!queryResult.isSuccessful()) {
            Log.exit(this, METHOD, "Failed the volume query result: "
                    + queryResult);
            return;
        }

        // Check each pair state in the driver to see if the pair is still in
        // the consistency group
        //
        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
        final boolean direction = getSequenceDirection();
        for (final PairExtended pEx : pairsInDriver) {

            final String pairTrace = pEx.getSourceID() + " ("
                    + pEx.getSourceNickname() + ")" + (direction ? " -> " : " <- ")
                    + pEx.getTargetID() + " (" + pEx.getTargetNickname() + ")";

            // The query ran against the primary consistency group. The volume checked is therefore
            // the one on the primary side: the source when direction is true, the target when it
            // is reversed.
            final String volumeID = direction ? pEx.getSourceID() : pEx
                    .getTargetID();

            // The query result only contains volume entries per the filtering
            // above
            // so only check if the queryResult is null for the volume id for
            // the pair
            //
            if (queryResult.getVolumeByElementID(volumeID) != null) {

                // The new flag is set only when membership changed. Unchanged pairs are still
                // passed to updatePairsInDB below.
                if (!pEx.getIsInHWConsistencyGroup()) {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is now in the consistency group");

                    pEx.setNewIsInHWConsistencyGroup(true);
                } else {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is already in the consistency group");
                }
            } else {

                if (pEx.getIsInHWConsistencyGroup()) {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is no longer in the consistency group");

                    pEx.setNewIsInHWConsistencyGroup(false);
                } else {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is already not in the consistency group");
                }
            }
        }

        // Update any pair states that were changed
        //
        updatePairsInDB(pairsInDriver);

        // Done
        //
        Log.exit(this, METHOD);
    }

    /**
     * Only pairs currently flagged as in the hardware consistency group are checked.
     */
    protected void checkConsistencyGroupMirrorStatus() {

        // Run a mirror status based off the pairs in consistency group in
        // order
        // to check both the primary and secondary mirror status
        //
        new CGMirrorStateCheck(this, PairCollections
                .getPairsInCG(getPairsInDriver())).runCheck();
    }

    /**
     * 
     * @param pairs
     */
    protected void checkVolumeMirrorStatus(final Collection<PairExtended> pairs) {

        // Check if there are pairs
        //
        if ((pairs == null) || (pairs.isEmpty())) {
            // A null or empty collection sends no hardware query.
            return;
        }

        // Each pair is queried on its own, using the pair's direction rather than the sequence
        // direction. The relationship is looked up by the pair itself and handed as-is to the
        // check.
        for (final PairExtended pEx : pairs) {

            // Debug
            //
            Log.debug(this, "checkVolumeMirrorStatus", "Querying for pair "
                    + pEx.getSourceNickname() + (pEx.getDirection() ? "->" : "<-")
                    + pEx.getTargetNickname());

            // Now get the continuous relationship between the two volumes to
            // see if we are failed over or reversed for a pair
            //
            final XIVContinuousRelationship relationship = hwQueryPairsByDirection(
                    Collections.singleton(pEx), pEx.getDirection()).get(pEx);

            // Run the volume mirror status check
            //
            new VolumeMirrorStateCheck(this, relationship, pEx).runCheck();
        }
    }

    /**
     * 
     * @param result
     * @return true if the snapshot deletion succeeded or failed for an
     *         accepted reason
     */
    protected boolean isDeleteSnapshotResultSuccessful(final CommandResult result) {

        String returnCode = null;

        if (!result.isSuccessful()) {

            // On failure the return code is the second insert of the first result. On success
            // returnCode stays null, and the constant-first equalsIgnoreCase calls below simply
            // return false for it.
            returnCode = result.getTheResults()[0].getInserts()[1];
        }

        // Success, or one of these three return codes compared case-insensitively, counts as an
        // accepted deletion.
        return (result.isSuccessful()
                || "VOLUME_BAD_NAME".equalsIgnoreCase(returnCode)
                || "SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP"
                .equalsIgnoreCase(returnCode) || "SNAPSHOT_IS_INTERNAL"
                .equalsIgnoreCase(returnCode));
    }

    /**
     * 
     * @return true if the hyperswap option is configured for a sequence
     */
    protected boolean isHyperswapOptionEnabled(String sequenceName) {

        final StateMgr sm = getStateMgr();

        if (sm != null) {

            // Retrieve the hyperswap options defined within the copyRules
            //
            final CopyRules rules = sm.getCopyRules();
            // The entry under "XIVHYPERSWAP" is cast, so anything stored under that key must be an
            // XIVHyperSwapOptions.
            final XIVHyperSwapOptions hswapOption = (XIVHyperSwapOptions) rules.options
                    .get("XIVHYPERSWAP");

            // Check if hyperswap option is enabled for the current sequence
            //
            if (hswapOption != null) {
                // A named option matches the sequence case-insensitively, and a mismatch gives
                // false. An option with no sequence name, or a null sequenceName argument, applies
                // to any sequence and returns its managed flag.
                if (hswapOption.getSequenceName() != null
                        && sequenceName != null
                        && sequenceName.equalsIgnoreCase(hswapOption
                                .getSequenceName())) {
                    return hswapOption.isHyperSwapManaged();
                } else if (hswapOption.getSequenceName() != null
                        && sequenceName != null
                        && !sequenceName.equalsIgnoreCase(hswapOption
                                .getSequenceName())) {
                    return false;
                } else {
                    return hswapOption.isHyperSwapManaged();
                }
            }

        }

        // No state manager or no stored option means hyperswap is not enabled.
        return false;
    }

    /**
     * 
     * @return true if hyperswap mode is on
     */
    public boolean isInHyperswapMode() {

        // This is true only when the state manager reports the hyperswap config loaded for this
        // sequence. A missing state manager gives false.
        final StateMgr sm = getStateMgr();

        if (sm != null) {

            if (sm.hasHyperswapConfigBeenLoaded(sequenceName)) {

                return true;
            }
        }

        return false;
    }

    /**
     * 
     * @return true if hyperswap mode is off
     */
    public boolean isHyperswapModeTurnedOff() {

        // This is true when the sequence state is off or not loaded. A missing state manager gives
        // false.
        final StateMgr sm = getStateMgr();

        if (sm != null) {

            if (sm.isIOSStateOffOrNotLoaded(sequenceName)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Makes the hyperswap command available if the sequence is currently
     * disabled or capable. Intended for use when the pairs are prepared.
     */
    protected void enableHyperswapCmd() {

        // This is a compare-and-set: HS_Cmd_Available is applied only while the state is
        // HS_Disabled or HS_Capable, and any other state, such as TurnedOff, is left alone.
        getStateMgr().compareAndSetIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.HS_Cmd_Available,
                SequenceInfo.IOSLoadState.HS_Disabled,
                SequenceInfo.IOSLoadState.HS_Capable);

    }

    /**
     * disables the Hyperswap monitoring if its currently enabled. This would be
     * to handle the case when the monitoring has not yet been disabled prior to
     * initiating a swap, which can occur when the swap is issued through the
     * hardware and not thru the gui. this is to reset the hyperswap monitoring
     * to a disable state from a enabled state
     * 
     */
    protected void disableHyperswapMode() {

        // This sets HS_Disabled from any current state, not only from an enabled one.
        getStateMgr().setIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.HS_Disabled);

    }

    /**
     * Marks the hyperswap state of the sequence as turned off.
     */
    protected void turnOffHyperswapMode() {

        getStateMgr().setIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.TurnedOff);

    }

    /**
     * Marks the sequence as hyperswap capable if it is currently disabled or
     * has the hyperswap command available.
     */
    protected void turnOnHyperswapCapable() {

        // This is the counterpart of enableHyperswapCmd. Both accept HS_Disabled, and each moves
        // the sequence away from the other's target state.
        getStateMgr().compareAndSetIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.HS_Capable,
                SequenceInfo.IOSLoadState.HS_Disabled,
                SequenceInfo.IOSLoadState.HS_Cmd_Available);
    }

    /**
     * 
     * @param managed
     */
    public void updateHyperswapManagedOption(boolean managed) {

        Log.entry(this, "setHyperswapManagedOption", managed);

        XIVHyperSwapOptions newOption = null;

        // true resets the sequence to HS_Disabled rather than capable; capability is granted later
        // by the mirror events. false marks it TurnedOff.
        if (managed) {

            // reset the hyperswap state to disabled
            //
            disableHyperswapMode();

            // Push new hyperswap option into the session so stored for
            // restarts and hyperswap error is enable
            //
            newOption = new XIVHyperSwapOptions(sequenceName, true);

        } else {

            // mark the hyperswap state as turned off
            //
            turnOffHyperswapMode();

            // if we currently have the option as to be enabled then set it
            // false,
            // but if the option is not set in the copyRules then there is no
            // need to find and
            // place in the copyRules an option ot to be enabled.
            // this is to handle the case where a user removes the option
            //
            if (isHyperswapOptionEnabled(getSequenceName())) {

                // Push new hyperswap option into the session so stored for
                // restarts and hyperswap as turned off
                //
                newOption = new XIVHyperSwapOptions(sequenceName);
            }
        }

        // push the new option only if its been created
        //
        final StateMgr sm = getStateMgr();

        // On the false path, a managed-false option is stored only when an enabled option
        // currently applies to this sequence. If the user removed the option, copyRules stays
        // without it.
        if (sm != null && newOption != null) {

            final CopyRules rules = sm.getCopyRules();

            // The option sits under one fixed key, so storing it for this sequence replaces any
            // option stored for another sequence.
            rules.options.put("XIVHYPERSWAP", newOption);
        }

    }

    public CommandResult convertHyperSwapMode(boolean enable) {

        final String METHOD = "convertHyperSwapMode";
        Log.entry(this, METHOD, enable);

        // Obtain a reference to the primary hardware client and the current
        // consistency group
        //
        final IXIVHardwareClient primaryClient = getPrimaryHWClient();
        final XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        // When no command is sent, this default result is returned unchanged. That happens with no
        // consistency group, enabling while not turned off, or disabling while not in hyperswap
        // mode.
        CommandResult hwResult = new CommandResult();

        // Is there a primary consistency group defined
        //
        if (primaryGroup != null) {

            // Are we enabling the hyperswap failover to allow swaps or are we
            // going to convert to just a straight mirror
            //
            if (enable) {

                // Is the hyperswap mode turned off to allow enabling
                //
                if (isHyperswapModeTurnedOff()) {

                    // Set the return result to be the result of converting
                    //
                    hwResult = primaryClient
                            .convertConsistencyGroupMirrorToHyperswap(primaryGroup
                                    .getCGroupName());

                    // Only after a successful conversion are the consistency group pairs forced to
                    // Preparing with a cleared pending state. The mirror state checks move them on
                    // later.
                    if (hwResult.isSuccessful()) {

                        // Force all pairs to Preparing state until
                        // checkVolumeMirrorState kicks back in
                        //
                        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
                        final Collection<PairExtended> pairsInCG = PairCollections
                                .getPairsInCG(pairsInDriver);

                        for (final PairExtended pEx : pairsInCG) {

                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("");
                        }

                        // Force an update
                        //
                        updatePairsInDB(pairsInCG);
                    }
                }

            } else // otherwise, we are going to convert to just a straight
            // mirror and remove any failover logic
            {

                // Is the hyperswap mode enabled
                //
                if (isInHyperswapMode()) {

                    // Set the return result to be the result of converting from
                    // hyperswap
                    //
                    hwResult = primaryClient
                            .convertConsistencyGroupHyperswapToMirror(primaryGroup
                                    .getCGroupName());
                }
            }
        }

        // Done. Return the final result
        //
        Log.exit(this, METHOD);

        return hwResult;
    }

    /**
     * 
     * @param cmdDate
     * @return the result of the swap command
     */
    public CmdResult processSwapCmd(final Date cmdDate) {
        final String METHOD = "processSwap";
        Log.entry(this, METHOD, sessionName + ":" + sequenceName);

        // Do the pairs exist
        //
        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
        final Collection<PairExtended> pairsInCG = PairCollections
                .getPairsInCG(pairsInDriver);

        // Send the request to the primary hardware client
        //
        final IXIVHardwareClient primaryClient = getPrimaryHWClient();
        // The primary consistency group must exist; its name is read without a null check.
        final XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        // requires the CG name not just the alias
        final String primaryCGName = primaryGroup.getCGroupName();
        // The direction is captured before the swap. On success each pair gets the inverse, and
        // the switch event below is also chosen from this value.
        final boolean direction = getSequenceDirection();

        CommandResult swapResult;

        // If we have an MTC during failover do a GM master deactivation as we
        // will swap back after failover complete and the cg's will form a new
        // GM master/slave relationship.
        // otherwise if its a normal H/A setup, just issue a hyperswap switch
        if (isMTRules() && gmMasterRelationshipExists()) {
            deactivateGMMaster(cmdDate);
            swapResult = primaryClient
                    .switchConsistencyGroupMultisiteRoles(primaryCGName);

        } else {
            swapResult = primaryClient
                    .switchConsistencyGroupHyperswapRole(primaryCGName);
        }

        // Go through the pairs and set the status
        //
        for (final PairExtended pEx : pairsInCG) {
            // Success flips every pair's direction with an informational message. Failure records
            // the hardware return code on each pair.
            if (swapResult.isSuccessful()) {

                pEx.setNewMsgID("IWNR2038I", cmdDate);
                pEx.setNewDirection(!direction);
            } else {

                PairCollections.setHardwareErrorMessageOnPair(pEx, swapResult
                        .getStringReturnCode(), cmdDate);
            }
        }

        // On failure, inspect the mirrors to decide the pair states
        if (!swapResult.isSuccessful()) {
            // The swap failed, so the pair states are taken from the current roles of both
            // mirrors. Master/Slave means nothing moved. Master/Master means the primary is active
            // while the secondary is left swapped. Slave/Master means the roles reversed anyway.
            // If either mirror is null, the pairs keep only the error message.
            XIVMirror primaryMirror;
            XIVMirror secondaryMirror;

            try {
                // compare the state of the mirrors before forcing any states
                // update
                primaryMirror = this.getPrimaryCGMirrorStatus();
                secondaryMirror = this.getSecondaryCGMirrorStatus();

            } catch (final ControlException cex) {

                Log
                        .debug(this, METHOD,
                                "Either the primary or secondary mirror does not exist.");
                Log.exception(this, METHOD, cex);

                // A failed mirror query also returns before updatePairsInDB, so the pair messages
                // set above stay unwritten here as well.
                return swapResult;
            }

            // if one of the mirrors still does not yet exist then leave the
            // state not changed
            //
            if (primaryMirror == null || secondaryMirror == null) {
                // do nothing with the pairs as we do not have a mirror
            }

            // Check mirror states that resulted from a failed to swap operation
            // and set the pairs states accordingly
            //

            else if (XIVMirrorRole.Master == primaryMirror.getCurrentRole()
                    && XIVMirrorRole.Slave == secondaryMirror.getCurrentRole()) {

                // the mirror is still prepared, we don't want to change the
                // pairs to suspended
                if (isMirrorPrepared(primaryMirror)) {
                    Log.trace(this, METHOD,
                            "swap failed to do anything to the cg");
                    // This early return skips the updatePairsInDB call at the end, so the per-pair
                    // success or error messages set in the loop above are not written by this
                    // method when the primary mirror is still Master over Slave and prepared.
                    return swapResult;

                } else { // not prepared

                    // The mirror is no longer prepared but the roles did not move, so every pair
                    // is suspended and stops shadowing.
                    for (final PairExtended pEx : pairsInCG) {

                        // Mark any pairs that are not failed over as suspended
                        // so
                        // nothing will attempt to access the storage
                        //
                        pEx.setNewState("Suspended");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(false);

                    }

                }
            }

            // failed to reverse/failover
            // the secondary mirror rule has been left in swapped while the
            // primary has been changed back to active, its possible we are no
            // longer ready for failover.
            // process needs going from failed over to normal operation.
            // both mirror rules are now in master state. this would be the case
            // during failback.
            // we need to disable the hyperswap status, and put the pairs at
            // target available
            //
            else if (XIVMirrorRole.Master == primaryMirror.getCurrentRole()
                    && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {

                // the user may not have turned off the hyperswap details in
                // the process owner, we don't want it firing.
                disableHyperswapMode();

                // Pairs already target-available or defined are left as they are. The others
                // become Target Available and stop shadowing.
                for (final PairExtended pEx : pairsInCG) {

                    // Mark any pairs that are failed have to target avail.
                    // because we failed to swap or reverse and still have an
                    // active primary being C & H
                    //
                    if (!isPairTargetAvailableOrDefined(pEx)) {
                        pEx.setNewState("Target Available");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(false);
                    }
                }

            }

            // secondary has become the master mirror, meaning we were
            // H1H2(direction =1) and now we probably are H2H1(direction=0)
            // secondarymirror: master
            // primary mirror: slave
            else if (XIVMirrorRole.Master == secondaryMirror.getCurrentRole()
                    && XIVMirrorRole.Slave == primaryMirror.getCurrentRole()) {

                // The roles reversed even though the command failed, so every pair's direction is
                // flipped below whatever its state. A prepared secondary leaves the pair states as
                // they were.
                if (isMirrorPrepared(secondaryMirror)) {
                    // still prepared, leave the pair states as they are

                } else {
                    // if the secondaries was either prep pending or in suspend
                    // state make sure the
                    // thapi states at the very least have the same state

                    // reset the hyperswap state as we are mirror degraded
                    disableHyperswapMode();

                    // either init or suspended, stay prepared off
                    if (isMirrorInitializing(secondaryMirror)) {
                        for (final PairExtended pEx : pairsInCG) {

                            // during a prep pending state, the primary has
                            // probly transitioned to a slave
                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("");
                            pEx.setNewIsShadowing(true);
                            pEx.setNewDirection(!direction);
                        }
                    } else {
                        for (final PairExtended pEx : pairsInCG) {

                            // during a suspended state, the secondary
                            // probably has transitioned to a master aswell
                            pEx.setNewState("Suspended");
                            pEx.setNewPendingState("");
                            pEx.setNewIsShadowing(false);
                            pEx.setNewDirection(!direction);
                        }
                    }
                }

                // handle the cmdResult generated events during a swap loop
                StateChangeEvent switchEvent = null;
                // The event name comes from the direction captured before the swap. true (H1 to
                // H2) produces "Switch to H2H1", false produces "Switch to H1H2".
                if (direction) {
                    switchEvent = new StateChangeEvent("Switch to H2H1", true);
                } else
                    switchEvent = new StateChangeEvent("Switch to H1H2", true);

                // Process the state change event from our command
                //
                getStateMgr().processEvent(switchEvent);

            }
        }
        updatePairsInDB(pairsInCG);

        // Done. Return the result
        //
        return swapResult;
    }

    /**
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleConsistencyGroupSwapEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        final String METHOD = "handleConsistencyGroupSwapEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // Retrieve the primaryMirror and find states that match up to what the
        // event is telling us
        //
        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
        final Collection<PairExtended> pairsInCG = PairCollections
                .getPairsInCG(pairsInDriver);
        final Date timestamp = new Date();
        final boolean direction = getSequenceDirection();
        boolean swapOccurred = false;

        // Only a FAILOVER event counts as a swap and flips pair directions. A null event is
        // handled as a non-swap.
        if (xivEvent != null
                && xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.FAILOVER) {
            swapOccurred = true;
        }

        // Get the mirror information and gather the status
        //
        XIVMirror primaryMirror = null;
        XIVMirror secondaryMirror = null;

        // Retrieve the mirror states on both primary and secondary
        //
        try {

            // A failed primary query is tolerated and leaves primaryMirror null, which the role
            // checks below treat as "primary unknown". A failed secondary query returns null
            // before any pair is written.
            primaryMirror = this.getPrimaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log.debug(this, METHOD, "Failed to get the primary status");
            Log.exception(this, METHOD, cex);
        }

        try {

            secondaryMirror = this.getSecondaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log.debug(this, METHOD, "Failed to get the secondary status");
            Log.exception(this, METHOD, cex);

            return null;

        }

        // Both mirrors Master, or an unknown primary with a Master secondary, is treated as failed
        // over to the target. If neither this branch nor the Slave/Master one matches, sce stays
        // null and the pairs are still written unchanged.
        if ((primaryMirror != null && XIVMirrorRole.Master == primaryMirror
                .getCurrentRole() && XIVMirrorRole.Master == secondaryMirror
                .getCurrentRole())
                || (primaryMirror == null && XIVMirrorRole.Master == secondaryMirror
                        .getCurrentRole())) {

            // Check if the consistency group is fully failed over. if all pairs
            // within consistencygroup is failed over then we will
            // generate a state change event for the sequence.
            //

            for (final PairExtended pEx : pairsInCG) {
                // Null entries in the pair collection are skipped rather than failing the loop.
                if (pEx == null) {
                    continue;
                }

                if (!isPairTargetAvailableOrDefined(pEx)) {
                    pEx.setNewState("Target Available");
                    pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(false);
                    // Only pairs that actually change to Target Available get the message and, on
                    // a swap, the flipped direction. Pairs already target-available or defined
                    // keep their direction.
                    pEx.setNewMsgID("IWNR2746E", timestamp);

                    if (swapOccurred) {
                        pEx.setNewDirection(!direction);
                    }
                }
            }

            // Without a FAILOVER event, the sequence-wide event is raised only when every driver
            // pair is in the consistency group. The name has no space before the state: a sequence
            // named "S1" gives "ALL S1Target Available".
            if (!swapOccurred)

            {

                // check if all pairs are in consistencygroup to force update
                // of the sequence.
                // not really necessary but make sure pairsIncg are the same as
                // pairsIndriver
                if (pairsInDriver.size() == pairsInCG.size()) {
                    String state = "Target Available";
                    sce = new StateChangeEvent("ALL " + this.getSequenceName()
                            + state);
                }

            } else // update the hyperswap management enabled
            {
                // Retrieve the new state change event
                //
                sce = new StateChangeEvent("hyperswap event", true);

                // turn off the reversed/failover cmd
                disableHyperswapMode();
            }

        }
        else if (primaryMirror != null
                && XIVMirrorRole.Slave == primaryMirror.getCurrentRole()
                && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {

            // if the secondary is on a prepared state, treat the logic such as
            // in short order, this prepared pending state may be replaced with
            // a
            // prep state.
            // no need to go to a prepared pending, or disable hyperswapmode for
            // such a short
            // time, we can still monitor needed.

            String newState = "";
            boolean isShadowing = true;

            // A prepared secondary keeps the pairs Prepared and shadowing, and hyperswap mode is
            // not disabled for this short state.
            if (isMirrorPrepared(secondaryMirror)) {

                for (final PairExtended pEx : pairsInCG) {

                    pEx.setNewState("Prepared");
                    pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(true);
                    pEx.setNewDirection(!direction);
                    pEx.setNewMsgID("IWNR2746E", timestamp);

                }

            } else {
                // Hyperswap mode is disabled only if it was on, before the pairs drop to Preparing
                // or Suspended.
                if (isInHyperswapMode()) {
                    // we probably were in a hyperswap capable mode and now
                    // primary
                    // transitioned to suspended
                    // we aren't exactly sure it was officially in H just
                    // consistent
                    // but its safe to remove the need for cmd that we may have
                    // been
                    // implying.
                    disableHyperswapMode();
                }

                if (isMirrorInitializing(secondaryMirror)) {
                    for (final PairExtended pEx : pairsInCG) {

                        // during a prep pending state, the primary has probly
                        // transitioned
                        // to a slave can no longer send IO's from the host.
                        // well atleast from the source server.
                        pEx.setNewState("Preparing");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(true);
                        pEx.setNewDirection(!direction);
                        pEx.setNewMsgID("IWNR2746E", timestamp);

                    }
                } else {

                    for (final PairExtended pEx : pairsInCG) {

                        // during a suspended state, the secondary probably has
                        // transitioned to a master aswell
                        // we can no longer send IO's from host and what we see
                        // on a lpar now fronted by a dde is through the dde
                        // seviced
                        // from the target volume at the source server.
                        pEx.setNewState("Suspended");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(false);
                        pEx.setNewDirection(!direction);
                        pEx.setNewMsgID("IWNR2746E", timestamp);

                    }
                }

            }

            StateChangeEvent switchEvent = null;
            // As in processSwapCmd, a true direction before the change yields "Switch to H2H1".
            if (direction) {
                switchEvent = new StateChangeEvent("Switch to H2H1", true);
            } else
                switchEvent = new StateChangeEvent("Switch to H1H2", true);

            sce = switchEvent;

        }

        // Update the database
        //
        updatePairsInDB(pairsInCG);

        Log.exit(this, METHOD, sce);

        // Return the state change event to process
        //
        return sce;
    }

    /**
     * 
     * @param mirror
     * @return true if the mirror is initializing, active and connected
     */
    protected boolean isMirrorInitializing(XIVMirror mirror) {

        // All three conditions must hold. An initializing mirror that is inactive or disconnected
        // falls into the callers' else branches and the pairs become Suspended.
        return (mirror.getSyncState() == XIVSyncState.Initializing)
                && mirror.isActive() && mirror.isConnected();
    }

    /**
     * verifies if in the state its capable of allowing swapping of primary and
     * secondary roles
     * 
     * @param secondaryMirror
     * @return true if a hyperswap failover is possible
     */
    public boolean isHAFailoverCapable(final XIVMirror secondaryMirror) {

        final String METHOD = "isHAFailoverCapable";

        Log.entry(this, METHOD);

        // The secondary must have hyperswap enabled, the sequence's hyperswap config must be
        // loaded, and the failover status must be Active. Any one failing gives false.
        if (secondaryMirror.isHyperswapEnabled() && isInHyperswapMode()
                && XIVFailoverStatus.Active == secondaryMirror
                        .getFailoverStatus()) {

            Log.exit(this, "isHAFailoverCapable", "true");
            return true;
        }

        Log.exit(this, "isHAFailoverCapable", "false");
        return false;
    }

    /**
     * 
     * @param timeInMS
     * @throws InterruptedException
     */
    protected void sleep(final long timeInMS) throws InterruptedException {
        // Zero and negative times return at once. Thread.sleep rejects negative values with
        // IllegalArgumentException.
        if (timeInMS > 0) {
            Thread.sleep(timeInMS);
        }
    }

    /**
     * This setups up a mirror only the CG for mirroring and uncheckes the
     * hyperswap ready capability
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleConvertToMirrorEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        final String METHOD = "handleConvertToMirrorEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // The option is turned off before the mirror query, so the sequence stays TurnedOff even
        // when the query fails and null is returned.
        this.updateHyperswapManagedOption(false);

        // Get the mirror information and gather the status
        //
        XIVMirror primaryMirror = null;

        // Retrieve the mirror state on the primary
        //
        try {

            primaryMirror = this.getPrimaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log
                    .debug(this, METHOD,
                            "Either the primary or secondary mirror does not exist.");
            Log.exception(this, METHOD, cex);

            return null;
        }

        // Only a prepared primary changes the pairs here. Any other sync state returns null and
        // leaves the pairs untouched.
        Log.debug(this, METHOD, "Current sync state is: "
                + primaryMirror.getSyncState());

        // Update all pairs to the correct state dependent on the primary sync
        // state
        //
        if (isMirrorPrepared(primaryMirror)) {

            sce = updateAllPairStatesInCG("Prepared", new CmdResult("IWNR2076I",
                    new String[0]), "", true, true);
        }

        // Return the state change event to process
        //
        Log.exit(this, METHOD, sce);

        return sce;
    }

    /**
     * Marks the hyperswap option as managed and updates the pair states from
     * the primary mirror sync state.
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleConvertToHAStartEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        final String METHOD = "handleConvertToHAStartEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // The option update runs first, so the sequence is HS_Disabled before the mirror query; a
        // failed query still leaves it that way and returns null. The failover command below then
        // moves it from HS_Disabled to HS_Cmd_Available.
        this.updateHyperswapManagedOption(true);

        // Get the mirror information and gather the status
        //
        XIVMirror primaryMirror = null;
        XIVMirror secondaryMirror = null;

        // Retrieve the mirror states on both primary and secondary
        //
        try {

            primaryMirror = this.getPrimaryCGMirrorStatus();

            secondaryMirror = this.getSecondaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log
                    .debug(this, METHOD,
                            "Either the primary or secondary mirror does not exist.");
            Log.exception(this, METHOD, cex);

            return null;
        }

        Log.debug(this, METHOD, "Current sync state is: "
                + primaryMirror.getSyncState());

        // Update all pairs to the correct state dependent on the primary sync
        // state
        //
        if (isMirrorPrepared(primaryMirror)) {

            sce = updateAllPairStatesInCG("Prepared", new CmdResult("IWNR2076I",
                    new String[0]), "", true, true);

            // The failover command is made available only when the pair update produced an event
            // and the secondary passes isHAFailoverCapable.
            if (sce != null) {
                // if prepared and hyperswap / site awareness enabled, lets
                // enable the reverse/Failover cmd for target side
                //
                if (isHAFailoverCapable(secondaryMirror)) {

                    this.enableHyperswapCmd();
                }
            }

        } else {

            sce = updateAllPairStatesInCG("Preparing", new CmdResult(
                    "IWNR2077I", new String[0]), "", false, true);
        }

        return sce;
    }

    /**
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleHyperswapEnabledEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        // Nothing is queried or changed, and null is returned, unless the hyperswap configuration
        // is loaded for this sequence.
        final String METHOD = "handleHyperswapEnabledEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // If hyperswap mode is enabled and ready to be used then proceed with
        // state checks.
        //
        if (isInHyperswapMode()) {

            // Get the mirror information and gather the status
            //
            XIVMirror primaryMirror = null;
            XIVMirror secondaryMirror = null;

            // Retrieve the mirror states on both primary and secondary
            //
            try {

                primaryMirror = getPrimaryCGMirrorStatus();

                secondaryMirror = getSecondaryCGMirrorStatus();

            } catch (final ControlException cex) {

                Log
                        .debug(this, METHOD,
                                "Either the primary or secondary mirror does not exist.");
                Log.exception(this, METHOD, cex);

                return null;
            }

            Log.debug(this, METHOD, "Current sync state is: "
                    + primaryMirror.getSyncState());

            // Update all pairs to the correct state dependent on the primary
            // sync state
            //
            if (isMirrorPrepared(primaryMirror)) {

                sce = updateAllPairStatesInCG("Prepared", new CmdResult(
                        "IWNR2076I", new String[0]), "", true, true);

                // if prepared and hyperswap / site awareness enabled, lets
                // enable the reverse/Failover cmd for target side
                //
                if (isHAFailoverCapable(secondaryMirror)) {
                    // without a state change only mark the sequence as
                    // capable, otherwise make the failover command available
                    if (sce == null) {
                        turnOnHyperswapCapable();
                    } else {
                        enableHyperswapCmd();
                    }
                }
            }
        }

        return sce;
    }

}
