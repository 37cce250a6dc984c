package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Driver for SVC remote copy sessions. It maps hardware consistency group states onto the stored
 * pair states and detects switches made outside this server.
 */
public class SVCMMDriver extends SVCBaseDriver implements MMInterface {

    /**
     * Current configuration status of the driver.
     */
    protected int driverStatus = 0;

    /**
     * Converts the hardware status code of a pair's consistency group to a
     * driver state for that pair.
     *
     * @param nativeGroupState
     *            The hardware status code of the consistency group the pair
     *            belongs to.
     * @param sGroup
     *            The SVCRemoteCopy consistency group used when the pair is
     *            added to the consistency group.
     */
    public void hwStateToDriverState(PairLocal pair,
                                     int nativeGroupState,
                                     SVCRemoteCopyConsistencyGroup sGroup) {
        final String METHOD = "hwStateToDriveState";


        Log.entry(this, METHOD, "nativeGroupState of the pair with source "
            + pair.getSourceID() + " and target " + pair.getTargetID() + " = "
            + nativeGroupState
            + " sGroup: "
            + sGroup);


        // Captured before the switch, because the branches below may update the pair and the
        // Unknown check at the end compares against the earlier state.
        String originalPairState = pair.getState();
        switch (nativeGroupState) {
            // A missing hardware relationship does not demote a Target Available pair. Any other
            // pair falls back to Defined.
            case -1:
                if ("Target Available".equals(pair.getState())) {
                    Log.trace(this, METHOD,
                        "state of pair is tgt available..."
                            + "relationship may not exist on hw "
                            + "but leave pair state as tgt avail");
                } else {
                    Repository.pair.updatePairInformation(pair,
                        "Defined", true, "", false, false, false);
                }
                break;
            // These codes are handled alike. The pair is either confirmed Target Available after a
            // failover or marked Suspended.
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7: {
                if (("Target Available".equals(pair.getState()))) {
                    Log.trace(this, METHOD, "Pair is already target available.");
                } else {
                    // Query the relationship at the secondary to find out
                    // whether it has failed over.
                    Log.debug(this, METHOD,
                        "Querying at secondary to determine if it has "
                            + "failed over or not.");

                    PairExtended pEx = new PairExtended(pair);
                    // The query is reversed when the sequence runs backwards or the master sits at
                    // the target, so that it reaches the secondary side.
                    boolean reverseQuery = !getSequenceDirection()
                        || isMasterAtTarget();
                    Hashtable<PairExtended, Relationship> queryResults = hwQueryPairs(
                        Collections.singleton(pEx), reverseQuery);

                    Relationship<?, ?> r = queryResults.get(pEx);
                    // The break leaves the pair unchanged but still reaches the Unknown check
                    // after the switch.
                    if (r == null) {
                        Log.error(this, METHOD,
                            "Found no relationship for the pair. Assuming a "
                                + "hw error occured.");
                        break;
                    }

                    // A continuous relationship whose primary cluster is set leaves the pair
                    // untouched. Only other relationship types reach the Suspended handling below.
                    if (r instanceof SVCContinuousRelationship) {
                        SVCContinuousRelationship scr = (SVCContinuousRelationship) r;
                        SVCConsistencyGroup.PrimaryCluster cluster = scr.getPrimaryCluster();

                        if (cluster == SVCConsistencyGroup.PrimaryCluster.None) {
                            // No primary cluster at the secondary, so the
                            // target is available
                            pEx.setNewIsShadowing(false);
                            pEx.setNewState("Target Available");
                            pEx.setNewPendingState("");
                            pEx.setNewPendingReasonCode(0);
                            pEx.setNewIsNew(false);
                            pEx.setNewMsgID("IWNR2746E", new Date());

                            updatePairInDB(pEx);
                        }
                    } else if ("Suspended".equals(pEx.getState())
                        || "Defined".equals(pEx.getState())) {
                        Log.debug(this, METHOD, "Duplicate event.");
                    } else {
                        // The message depends on whether the native state counts as disconnected.
                        // The consistent flag is derived from the same code.
                        String msgKey = isNativeStateDisconnected(nativeGroupState)
                            ? "IWNR2061E"
                            : "IWNR2062E";
                        boolean consistent = isNativeStateConsistent(nativeGroupState);

                        pEx.setNewState("Suspended");
                        pEx.setNewIsShadowing(false);
                        pEx.setNewIsConsistent(consistent);
                        pEx.setLastResult(new CmdResult(msgKey, new String[0]));
                        updatePairInDB(pEx);
                    }
                }
                break;
            }
            case 2:
            case 9:
                // A pair already in the hardware group is not touched, whatever its state. Only a
                // pair outside the group is added, as DUPLEX.
                if (pair.getIsInHWConsistencyGroup()) {
                    if ("Prepared".equals(pair.getState())) {
                        Log.trace(this, METHOD,
                            "state already set as Prepared..." + "no action necessary");
                    }
                } else {
                    addPairToCG(pair, "DUPLEX", sGroup);
                }
                break;
            case 5:
                if ("Preparing".equals(pair.getState())) {
                    Log.trace(this, METHOD,
                        "state already set as Preparing...no action necessary");
                } else {
                    // The state is written first. The IWNR2077I result is then stored in a
                    // separate update.
                    Repository.pair.updatePairInformation(
                        pair,
                        "Preparing",
                        "",
                        false,
                        true);

                    CmdResult result = new CmdResult("IWNR2077I", new String[0]);
                    pair.setLastResult(result);
                    Repository.pair.updatePairLastResult(pair);
                }
                break;
            default:
                Log.trace(this, METHOD,
                    " no hardware state for pair, "
                        + "can't change pair state.  NATIVEGROUPSTATE = "
                        + nativeGroupState);
                break;
        }

        // The state comparison comes first, so the last result is only read for a pair that left
        // Unknown. Such a pair must have a last result set. Only the IWNR2110E result is replaced;
        // any other message is left in place.
        if ("Unknown".equals(originalPairState)
            && !pair.getState().equals(originalPairState)
            && pair.getLastResult().getMsgKey().equals("IWNR2110E")) {
            // The pair left the unknown state, so reset its last result
            Log.trace(this, METHOD,
                "Pair was unknown, now it has changed, resetting the last result");

            // The new message is built on a wrapper and copied back to the pair before it is
            // persisted.
            PairExtended pEx = new PairExtended(pair);
            pEx.setNewMsgID("IWNR2071I", new Date());
            CmdResult cr = pEx.getLastResult();
            pair.setLastResult(cr);
            Repository.pair.updatePairLastResult(pair);
        }
    }

    /**
     * Without a primary no external switch can be detected. The auto restart check receives null
     * time and reporting system.
     */
    public StateChangeEvent hwStateToDriverState(int nativeGroupState) {
        return hwStateToDriverState(nativeGroupState, null, null, null);
    }

    /**
     * Converts the hardware status code of the consistency group to a driver
     * state and updates the pairs in the consistency group accordingly.
     *
     * @param nativeGroupState The hardware status code of the consistency group
     *                         as reported by the event.
     * @param serverTime       Date and time of the event, passed on to the
     *                         auto restart check. May be null.
     * @param primary          The current primary cluster, used to detect
     *                         external switches. May be null.
     * @param reportingSystem  The reporting system, passed on to the auto
     *                         restart check. May be null.
     *
     * @return The state change event to fire, or null if none.
     */
    public StateChangeEvent hwStateToDriverState(int nativeGroupState,
                                                 String serverTime,
                                                 SVCConsistencyGroup.PrimaryCluster primary,
                                                 String reportingSystem) {
        final String METHOD = "hwStateToDriverState";

        // Text used only for tracing absent arguments.
        final String NONE = "null";
        String trServerTime = (serverTime == null) ? NONE : serverTime;
        String trPrimary = (primary == null) ? NONE : primary.toString();
        String trReportingSystem = (reportingSystem == null)
            ? NONE
            : reportingSystem;

        Log.entry(this, METHOD, "nativeGroupState = " + nativeGroupState,
            "serverTime = " + trServerTime,
            "primary = " + trPrimary,
            "reportingSystem = " + trReportingSystem);

        // Taken once, so every pair updated by this event carries the same message time.
        final Date cmdDate = new Date();

        StateChangeEvent sce = null;
        StateChangeEvent switchEvent = null;
        String currCGpairState = "Unknown";
        PairLocal currCGPairLocal = null;

        // Only pairs flagged as in the consistency group are loaded. The first pair's state and
        // last result stand for the whole group. With no such pairs, the state stays "Unknown" and
        // currCGPairLocal stays null.
        Collection<PairLocal> pairsInCGCollection = Repository.pair
            .findPairsByDriverByInCG(driverName, sessionName, sequenceName,
                true);
        ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(
            pairsInCGCollection.size());
        for (PairLocal p : pairsInCGCollection) {
            pairs.add(new PairExtended(p));
        }
        boolean errorMsgOnPairs = false;

        // if the pairs are in the CG get the pair state of the first
        if (!pairsInCGCollection.isEmpty()) {
            Iterator<PairLocal> pairsInCG = pairsInCGCollection.iterator();
            PairLocal pair = pairsInCG.next();
            currCGpairState = pair.getState();
            currCGPairLocal = pair;

            // Only the first pair's last result is checked. A failed result there forces the
            // Prepared handling to run again even if the state is already Prepared.
            if (pair.getLastResult() != null
                && !pair.getLastResult().isSuccessful()) {
                errorMsgOnPairs = true;
            }

            Log.trace(this, METHOD, "pairs in cg are currently in state: "
                + currCGpairState);
        }

        // For driverStatus 0 or 1, a Master primary signals a switch to H1H2 when (driverStatus ==
        // 1) equals the sequence direction. For example, status 0 with direction false switches,
        // and so does status 1 with direction true. The opposite combination switches only when
        // the group's pairs are Target Available. Any other driverStatus never produces a switch
        // event here.
        if (primary != null) {
            boolean sequenceDirection = getSequenceDirection();
            switch (primary) {
                case Master:
                    // External switch to H1H2 detection: the reported primary
                    // is the master, but the driver is not in a corresponding
                    // mode.
                    if ((driverStatus == 0
                        && !sequenceDirection)
                        || (driverStatus == 1
                        && sequenceDirection)) {
                        switchEvent = new StateChangeEvent("Switch to H1H2",
                            true);
                    } else if ("Target Available".equals(currCGpairState)
                        && ((driverStatus == 0
                        && sequenceDirection) || (driverStatus
                        == 1 && !sequenceDirection))) {
                        // pairs are target available while the reported
                        // primary is the master
                        switchEvent = new StateChangeEvent("Switch to H1H2",
                            true);
                    }
                    if (switchEvent != null) {
                        Log.trace(this, METHOD, "External switch to H1H2 detected:"
                            + " pairstate = " + currCGpairState.toString()
                            + ", Primary is Master, Sequence direction is "
                            + String.valueOf(sequenceDirection));

                        RMCmdResult cmdResult = new RMCmdResult(
                            "IWNR2761I", new String[]{ sessionName });
                        cmdResult.setSession(sessionName);
                        Log.message(this, METHOD, cmdResult);
                    }
                    break;
                // This mirrors the Master case. An Auxiliary primary signals a switch to H2H1 when
                // (driverStatus == 1) differs from the sequence direction, or, on the opposite
                // combination, when the pairs are Target Available.
                case Auxiliary:
                    // External switch to H2H1 detection: the reported
                    // primary is the auxiliary, but the driver is not in a
                    // corresponding mode.
                    if ((driverStatus == 0
                        && sequenceDirection)
                        || (driverStatus == 1
                        && !sequenceDirection)) {
                        switchEvent = new StateChangeEvent("Switch to H2H1",
                            true);
                    } else if ("Target Available".equals(currCGpairState)
                        && ((driverStatus == 0
                        && !sequenceDirection) || (driverStatus
                        == 1 && sequenceDirection))) {
                        // pairs are target available while the reported
                        // primary is the auxiliary
                        switchEvent = new StateChangeEvent("Switch to H2H1",
                            true);
                    }
                    if (switchEvent != null) {
                        Log.trace(this, METHOD, "External switch to H2H1 detected:"
                            + " pairstate = " + currCGpairState.toString()
                            + ", Primary is Aux, Sequece direction is "
                            + String.valueOf(sequenceDirection));

                        RMCmdResult cmdResult = new RMCmdResult(
                            "IWNR2761I", new String[]{ sessionName });
                        cmdResult.setSession(sessionName);
                        Log.message(this, METHOD, cmdResult);
                    }
                    break;
                default:
                    break;
            }
        }

        switch (nativeGroupState) {
            case -1:
                // The consistency group is unknown to the hardware; unless the
                // pairs are target available, mark them as no longer in the cg.
                Log.trace(this, METHOD, "state is None");
                // Target Available pairs keep their group membership, because the relationship may
                // be absent on the hardware after a failover. Otherwise all pairs leave the group
                // and the cached group is cleared.
                if (!"Target Available".equals(currCGpairState)) {
                    Repository.pair.updateAllPairsInCGByDriver(sessionName,
                        driverName, sequenceName, false);
                    updateConsistencyGroup(null);
                }
                break;
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7: {
                Log.trace(this, METHOD, "state is Idling");

                if ("Target Available".equals(currCGpairState)) {
                    Log.trace(this, METHOD, "duplicate event");
                    break;
                }

                // ignore the event if addPairToCG just added a change volume
                // pair
                if (isChangeVolume() && currCGPairLocal != null
                    && currCGPairLocal.getLastResult() != null
                    && currCGPairLocal
                    .getLastResult().getMsgKey().equals("IWNR2075I")) {
                    Log.trace(this, METHOD,
                        "addPairToCG added change volume pair, " +
                        "ignore cg state change event");
                    break;
                }

                // get the current state from the hardware
                RemoteCopyCGFlags flags = new RemoteCopyCGFlags(
                    -2);
                // The group is queried at the secondary only when issueToSecondary() holds.
                if (issueToSecondary()) {
                    flags.addOption(507);
                }
                SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();
                try {
                    QueryConsistencyGroupResult queryResult = hwQueryGroup(flags,
                        cg);
                    if (queryResult.isSuccessful()) {
                        SVCRemoteCopyConsistencyGroup auxGroup = (SVCRemoteCopyConsistencyGroup) queryResult
                            .getTheConsistencyGroup();
                        Log.debug(this, METHOD, "Found the primary is: "
                            + auxGroup.getPrimary());

                        boolean updatedPairs = false;
                        // With no primary cluster the secondary has taken over, so every in-group
                        // pair becomes Target Available, as in the per-pair handling.
                        if (auxGroup.getPrimary()
                            == SVCConsistencyGroup.PrimaryCluster.None) {
                            Log.info(this, METHOD,
                                "Found the primary cluster is not defined, "
                                    + "setting to target available");
                            for (PairExtended pEx : pairs) {
                                pEx.setNewIsShadowing(false);
                                pEx.setNewState("Target Available");
                                pEx.setNewPendingState("");
                                pEx.setNewPendingReasonCode(0);
                                pEx.setNewIsNew(false);
                                pEx.setNewMsgID("IWNR2746E", cmdDate);
                                updatedPairs = true;
                            }
                        } else {
                            // The first pair's state decides the duplicate check for the whole
                            // group.
                            if ("Suspended".equals(currCGpairState)
                                || "Defined"
                                .equals(currCGpairState)) {
                                Log.debug(this, METHOD, "Duplicate event.");
                            } else {
                                String msgKey = isNativeStateDisconnected(nativeGroupState)
                                    ? "IWNR2061E"
                                    : "IWNR2062E";
                                boolean consistent = isNativeStateConsistent(nativeGroupState);

                                for (PairExtended pEx : pairs) {
                                    pEx.setNewState("Suspended");
                                    pEx.setNewPendingState("");
                                    pEx.setNewIsShadowing(false);
                                    pEx.setNewIsConsistent(consistent);
                                    pEx.setLastResult(new CmdResult(msgKey, new String[0]));
                                    updatedPairs = true;
                                }

                                // The server configuration setting for auto
                                // restart of the session, if present,
                                // overrides the session's own option.
                                boolean autoRestartOption = isAutoRestartOptionSet();
                                // The per-session server setting is looked up under the base key
                                // followed by the session name. The session's own option is the
                                // default when that setting is absent.
                                boolean autoRestart = CSMConfiguration.get(
                                    CSMConfiguration.SVC_AUTO_RESTART_CONSISTGRP
                                        + sessionName,
                                    autoRestartOption);

                                if (autoRestart != autoRestartOption) {
                                    Log.trace(this, METHOD,
                                        "svc.auto.restart.consistgrp is set to " +
                                            String.valueOf(autoRestart) +
                                            " in rmserver.properties and has overridden " +
                                            "the enable auto restart option for session " +
                                            sessionName + ", which had previously been set to " +
                                            String.valueOf(autoRestartOption) + ".");
                                }

                                // The auto restart event is only returned when no external switch
                                // was detected.
                                if (autoRestart) {
                                    sce = checkForAutoRestart(serverTime,
                                        reportingSystem, cg.getConsistencyGroupName());
                                }
                            }
                        }

                        // updatedPairs is only true when at least one pair was changed, so an
                        // empty group skips the database write.
                        if (updatedPairs) {
                            updatePairsInDB(pairs);
                        }

                    } else {
                        Log.error(this, METHOD,
                            "Unable to query secondary for consistency group" +
                                " status.");
                        // Returning here skips the exit log and drops any switch event detected
                        // above.
                        return null;
                    }
                } catch (HWException hwe) {
                    // A hardware failure leaves every pair unchanged, but a switch event detected
                    // above is still returned.
                    Log.exception(this, METHOD, hwe);
                    break;
                }
                break;
            }
            case 2:
            case 9: {
                Log.trace(this, METHOD, "state is PREPARED");

                // A Prepared group whose first pair carries a failed result is rewritten. That
                // replaces the failed result with IWNR2076I.
                if (currCGpairState.equals("Prepared")
                    && !errorMsgOnPairs) {
                    Log.trace(this, METHOD, "this is a duplicate Prepared event");
                } else {
                    // update all pairs of the driver, leaving the reason
                    // code null
                    Repository.pair.updatePairInfoByDriver(sessionName,
                        driverName,
                        "Prepared",
                        false,
                        null,
                        true,
                        true,
                        true,
                        new CmdResult("IWNR2076I", new String[0]),
                        sequenceName);

                    // now we'll clear those pairs with pending state
                    Repository.pair.updatePairPendStateByDriverPairNotDefined(
                        sessionName, driverName, "", sequenceName);

                    // all pairs are in the cg, so all of them are prepared
                    if (Repository.pair.findNumPairsInDriverNotInCG(sessionName,
                        driverName, sequenceName) == 0) {
                        // The all-prepared event fires only when no pair of this driver is outside
                        // the consistency group.
                        sce = new StateChangeEvent(
                            "ALL H1-H2Prepared");
                    }

                    Collection<PairLocal> allPairsInCG = Repository.pair.findPairsByDriverByInCG(
                        driverName, sessionName,
                        sequenceName, true);
                    // One timestamp is used for every pair, so all out-of-sync counts are reset to
                    // zero at the same instant.
                    long tstamp = System.currentTimeMillis();
                    for (PairLocal pl : allPairsInCG) {
                        pl.addOutOfSyncCount(0L, tstamp);
                    }
                }
                break;
            }
            case 5:
                Log.trace(this, METHOD, "state is Preparing");
                if ("Preparing".equals(currCGpairState)) {
                    Log.trace(this, METHOD, "this is a duplicate event");
                } else {
                    // only record the preparing state once,
                    // when no pair is preparing yet
                    if (Repository.pair.findNumPairsInDriverByState(sessionName,
                        driverName, sequenceName, "Preparing",
                        true) == 0) {
                        Collection<PairExtended> pairsInCG = PairCollections
                            .toPairExtendedCollection(pairsInCGCollection);
                        for (PairExtended pEx : pairsInCG) {
                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("Prepared");
                            pEx.setNewIsNew(true);
                            pEx.setNewTimestamp("");
                            pEx.setNewIsConsistent(false);
                            pEx.setNewIsShadowing(true);
                            pEx.setNewIsInHWConsistencyGroup(true);
                            pEx.setNewMsgID("IWNR2077I", cmdDate);
                        }
                        updatePairsInDB(pairsInCG);
                    }
                }
                break;
            case 8: {
                // mark pairs as no longer in cg for the local server
                Log.trace(this, METHOD, "state is Empty");
                // An empty group means no local pair is in it any more.
                Repository.pair.updateAllPairsInCGByDriver(sessionName,
                    driverName, sequenceName, false);

                // If no pairs are shadowing, the cg can be deleted;
                // otherwise it remains.
                int numShadowing = Repository.pair.findNumPairsInDriverByShadowing(
                    sessionName, driverName, sequenceName, true);
                // The hardware group is deleted only when no pair is shadowing. A shadowing pair
                // outside the group keeps it alive.
                if (numShadowing == 0) {
                    Log.trace(this, METHOD, "There are no pairs shadowing in " +
                        "the session and the cg is empty so delete the " +
                        "cg");
                    CommandResult result = hwDeleteConsistencyGroup();

                    Log.debug(this, METHOD, "hwResult = " + result);

                } else {
                    Log.trace(this, METHOD, "The cg is empty but there are " +
                        "still pairs shadowing that must have been outside " +
                        "the cg...do not delete the cg");
                }
                break;
            }
            default:
                Log.trace(this, METHOD, "Unhandled native state of: " + nativeGroupState);
                break;
        }

        Log.exit(this, METHOD, "nativeGroupState = " + nativeGroupState);

        // An external switch detected above takes precedence
        if (switchEvent != null) {
            return switchEvent;
        } else {
            return sce;
        }
    }
}
