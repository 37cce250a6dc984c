package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Driver that terminates this sequence's pairs and closes its hardware consistency group. All
 * hardware work goes through the ESSBaseDriver helpers.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

    /*
     * 1. If path bad then try for split when 0f1B try the target.
     * 2. Try only to target.
     */
    private void terminateBasic(boolean direction, Collection<PairExtended> pairs, String successfulMessage,
            String timestamp, CmdFlags flags) throws ControlException {

        // Terminates in up to four rounds. Failed-over pairs go first toward the other side. A
        // split terminate goes to the secondary if path setup failed. Then the main terminate runs
        // in the sequence direction. Last come retries for pairs that answered 0f1b or 0f52. Pair
        // state is only staged through the setNew calls on the PairExtended objects.
        final String METHOD = "terminateBasic";

        // Parsed once so every pair updated by this call gets the same message time.
        Date cmdTime = RMUtil.parseFormattedDate(timestamp);

        // Null flags mean no options, so every later isOptionSet call can use flags directly.
        if (flags == null) {
            flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
        }

        // When this is true, every pair goes into the failed-over list whatever its state.
        boolean termMTnonfailedOver = shouldTerminateMTNonFailedOverPairs(flags);

        // Collect any pairs that are in FailedOver
        ArrayList<PairExtended> pairsInFailedOver = new ArrayList<>();
        for (PairExtended tempPair : pairs) {
            // A pair counts as failed over if its state is Target Available or its pending state
            // is Tgt_Defined. Both getters must return non-null here, or equals throws.
            if (tempPair.getState().equals("Target Available") || termMTnonfailedOver
                    || tempPair.getPendingState().equals("Tgt_Defined")) {
                pairsInFailedOver.add(tempPair);
            }
        }

        boolean splitCommand = false;
        // Path setup runs only for a hard terminate sent to the primary. An HWException from it
        // turns on split mode. Any other exception is only logged and leaves the command unsplit.
        try {
            // Determine if we should split the command for pairs in
            // FAILEDOVER.
            if (!flags.getSoftDelete() && !flags.getIssueToSecondary()
                    && !flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_PRIMARY_ONLY)) {
                administerPath(direction, flags, false);
            }
        } catch (HWException ce) {
            // For now assume we are always going to split.
            splitCommand = true;

        }

        catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        // Records that failed-over pairs existed, which later lets a 0f52 reply count as
        // terminated.
        boolean tgtAvailPairs = false;
        // If we have pairs that are in FAILEDOVER then let's do a simple
        // issue to secondary
        if (!pairsInFailedOver.isEmpty()) {
            Log.info(this, METHOD, "There are pairs in FAILEDOVER state.");
            tgtAvailPairs = true;
            if (flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_SECONDARY_ONLY)) {
                Log.info(this, METHOD, "term_failed_over_secondary_only set...do not issue term to primary");
            } else if (flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_PRIMARY_ONLY)) {
                Log.info(this, METHOD, "term_failed_over_primary_only set...do not issue term to secondary");
            } else {
                // The failed-over pairs are terminated in the opposite direction before the main
                // command. A ControlException here propagates and ends the method.
                PPRCFlags fl = new PPRCFlags(3, null);

                copyCmd(!direction, pairsInFailedOver, "Defined", fl, successfulMessage, timestamp,
                        flags.getSoftDelete());
            }
        }

        PPRCFlags pprcFlags = null;

        // If it was decided to split the command then do it here.
        // If it only wants to make the swap then we are in good shape. No
        // need to split.
        if (splitCommand && !flags.isOptionSet(ContinuousCmdOption.ISSUE_TO_SEC)
                && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {

            Log.info(this, METHOD, "Going to issue terminate to secondary.");

            // In split mode the pairs first get a terminate with the flag array {1}, the same
            // flags terminateBasicTargetRetry sends to the secondary.
            pprcFlags = new PPRCFlags(3, new int[] { 1 });

            try {
                copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp,
                        flags.getSoftDelete());
            } catch (ControlException ce) {
                Log.exception(this, METHOD + "terminate", ce);
                exit(this, METHOD);
                // A failed split terminate ends the method before the main terminate is sent.
                return;
            }
        }

        // Build the parameters for the terminate command.
        pprcFlags = buildHWFlags(3, flags);

        // The main terminate always runs in the sequence direction with flags built from the
        // caller's options. The per-pair return codes it leaves behind drive everything below.
        copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp,
                flags.getSoftDelete());

        // Follow-up pairs are split three ways. The first list holds 0f1b pairs whose own
        // direction is opposite the sequence. The second holds 0f1b pairs already in the sequence
        // direction. The third holds 0f52 pairs that only count as done after a target retry. The
        // first two lists hold copies.
        Collection<PairExtended> issueToTgtRetry = new ArrayList<>(pairs.size());
        Collection<PairExtended> issueInPairDir = new ArrayList<>(pairs.size());
        Collection<PairExtended> issueToTgtRetryUpdateStateOnSuccess = new ArrayList<>(pairs.size());
        // Update the state of the pairs based on the command result...
        for (PairExtended pair : pairs) {
            String hwCode = pair.getHWReturnCode();

            // If we got a 0F1B depending on what user wanted then try terminate
            // in target or primary

            if ("0f1b".equals(hwCode)) {
                // With either failed-over-only option set, 0f1b pairs get no retry but are still
                // marked done below.
                if (!flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_SECONDARY_ONLY)
                        && !flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_PRIMARY_ONLY)) {
                    if (pair.getDirection() != direction) {
                        issueInPairDir.add(new PairExtended(pair));
                    } else {
                        issueToTgtRetry.add(new PairExtended(pair));

                    }
                } else {
                    trace(this, METHOD, "term failover primary or secondary only is set" + " so do NOT issue to tgt retry");
                }
            }
            // If the message is not an error, or is a 0f1b, then
            // update it
            if (CmdResult.parseResultType(pair.getMostRecentMsgID()) == 0
                    || "0f1b".equals(hwCode)
                    // If something went wrong and the pair is
                    // terminated then update this
                    || "0f53".equals(hwCode)
                    || "0f16".equals(hwCode) ||
                    // If the path is bad then the secondary
                    // was made defined. Only do this if we can't
                    // connect to the other control path.
                    (splitCommand || tgtAvailPairs) && "0f52".equals(hwCode)) {

                // Reached on success or on 0f1b, 0f53 or 0f16. A 0f52 counts here only in split
                // mode or when failed-over pairs were seen; otherwise it falls to the else branch
                // and is retried against the target.
                pair.setNewMsgID(successfulMessage, cmdTime);
                // If we are issuing to sec and do not want to make defined then
                // only set the state to what we know it to be. If of course it
                // is not already defined. And even though we are not really
                // sure
                // if it is defined or suspended, we are going to set to
                // suspended
                // but then we will guarantee success if something is not
                // already
                // defined.
                if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)) {
                    // Here the pair is not moved to Defined. A pair not yet Defined becomes
                    // Suspended with pending Tgt_Defined, so a later terminate puts it in the
                    // failed-over list again.
                    Log.info(this, METHOD, "issue to sec and do_not_make_defined both set" + " so pair state will not be updated in db");
                    // this is geared towards no change
                    if (!pair.getState().equals("Defined")) {
                        pair.setNewPendingState("Tgt_Defined");
                        pair.setNewState("Suspended");
                    } else {
                        pair.setNewPendingState("");
                    }
                } else {

                    // Otherwise the pair is reset to a fresh Defined pair: no timestamp, not
                    // consistent, not shadowing, flagged new and outside the hardware consistency
                    // group.
                    pair.setNewState("Defined");

                    pair.setNewPendingState("");
                    pair.setNewTimestamp("");

                    pair.setNewIsConsistent(false);
                    pair.setNewIsShadowing(false);
                    pair.setNewIsNew(true);
                    pair.setNewIsInHWConsistencyGroup(false);
                }

            } else if ("0f52".equals(hwCode)) {
                // Not a split command: terminate to the target first and
                // calculate the pair state afterwards.
                debug(this, METHOD,
                        "This wasn't a split command and we got an F52, going to issue to target before calculating pair state.");
                // The pair itself is added, not a copy, so the state set after the target retry
                // lands on the caller's object.
                issueToTgtRetryUpdateStateOnSuccess.add(pair);
            }
        }

        if (!issueInPairDir.isEmpty()) {
            Log.info(this, METHOD, issueInPairDir.size()
                    + " pairs got 0F1B and the pair direction is opposite the sequence direction.");

            // These pairs are sent in their own direction, the inverse of the sequence direction.
            boolean pairDirection = !direction;

            pprcFlags = buildHWFlags(3, flags);

            // try again with these pairs
            copyCmd(pairDirection, issueInPairDir, "Defined", pprcFlags, successfulMessage,
                    timestamp, flags.getSoftDelete());
            // Update the state of these pairs based on the command result...
            for (PairExtended pair : pairs) {
                String hwCode = pair.getHWReturnCode();

                // If the message is not an error, or is a 0f1b, then
                // update it
                if (CmdResult.parseResultType(pair.getMostRecentMsgID()) == 0
                        || "0f1b".equals(hwCode)
                        // If something went wrong and the pair is
                        // terminated then update this
                        || "0f53".equals(hwCode)
                        || "0f16".equals(hwCode)
                        || (splitCommand || tgtAvailPairs) && "0f52".equals(hwCode)) {

                    pair.setNewMsgID(successfulMessage, cmdTime);

                    // Unlike the first pass, an already Defined pair keeps its pending state here.
                    if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)) {
                        Log.info(this, METHOD, "issue to sec and do_not_make_defined" + " both set" + " so pair will not be updated in db");
                        // this is geared towards no change
                        if (!pair.getState().equals("Defined")) {
                            pair.setNewPendingState("Tgt_Defined");
                            pair.setNewState("Suspended");
                        }
                    } else {
                        pair.setNewState("Defined");

                        pair.setNewPendingState("");
                        pair.setNewTimestamp("");

                        pair.setNewIsConsistent(false);
                        pair.setNewIsShadowing(false);
                        pair.setNewIsNew(true);
                        pair.setNewIsInHWConsistencyGroup(false);
                    }
                }
            }
            // DO_NOT_TERM_TO_SEC_AS_SEC suppresses every terminateBasicTargetRetry call, here and
            // in both blocks below.
            if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {
                // Terminate to these in the target too.
                terminateBasicTargetRetry(issueInPairDir, pairDirection, successfulMessage, timestamp);
            }
        }

        if (!issueToTgtRetry.isEmpty() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {

            terminateBasicTargetRetry(issueToTgtRetry, direction, successfulMessage, timestamp);
        }
        // These pairs get their state only after the target retry, and then 0f52 itself counts as
        // done. With DO_NOT_TERM_TO_SEC_AS_SEC set they keep their state unchanged.
        if (!issueToTgtRetryUpdateStateOnSuccess.isEmpty()) {
            Log.info(this, METHOD, "Going to issue a terminate to the targets then"
                    + " figure out what state they should be in.");
            if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {

                terminateBasicTargetRetry(issueToTgtRetryUpdateStateOnSuccess, direction, successfulMessage, timestamp);

                // Update the state of these pairs based on the command
                // result...
                for (PairExtended p : issueToTgtRetryUpdateStateOnSuccess) {
                    String hwCode = p.getHWReturnCode();

                    // If the message is not an error, or is a 0f1b, then
                    // update it
                    if (CmdResult.parseResultType(p.getMostRecentMsgID()) == 0
                            || "0f1b".equals(hwCode)
                            // If something went wrong and the pair is
                            // terminated then update this
                            || "0f53".equals(hwCode)
                            || "0f16".equals(hwCode) ||
                            // If the path is bad then the source is defined.
                            "0f52".equals(hwCode)) {

                        p.setNewMsgID(successfulMessage, cmdTime);
                        p.setNewState("Defined");

                        p.setNewPendingState("");
                        p.setNewTimestamp("");

                        p.setNewIsConsistent(false);
                        p.setNewIsShadowing(false);
                        p.setNewIsNew(true);
                        p.setNewIsInHWConsistencyGroup(false);
                    }
                }
            }
        }
    }

    /**
     * Sends a terminate to the secondary only for pairs whose target still reports a relationship
     * that is not Defined. Pairs with no query result are skipped. A ControlException is logged
     * and not rethrown, so callers never see a failure from here.
     */
    private void terminateBasicTargetRetry(Collection<PairExtended> pairs, boolean direction, String successfulMessage,
            String timestamp) {
        final String METHOD = "terminateBasicTargetRetry";
        Log.info(this, METHOD, pairs.size() + " pairs. Going to issue terminate to secondary.");

        Log.info(this, METHOD, "issue query pairs to target in current direction");
        Hashtable<PairExtended, Relationship> qResults = hwQueryPairs(false, direction, pairs, true);
        ArrayList<PairExtended> pairsToIssueTo = new ArrayList<>(pairs.size());
        for (Iterator<PairExtended> iter = pairs.iterator(); iter.hasNext();) {
            PairExtended p = iter.next();
            Relationship rel = qResults.get(p);
            if (rel != null
                    && !"Defined".equals(rel.getPairState())) {
                Log.info(this, METHOD, p.getCopysetID() + ": adding this pair to the list because" + " there is a relationship");
                pairsToIssueTo.add(p);
            }
        }
        if (!pairsToIssueTo.isEmpty()) {

            // Build the parameters for the terminate command to the target.
            PPRCFlags pprcFlags = new PPRCFlags(3, new int[] { 1 });

            try {
                copyCmd(direction, pairsToIssueTo, "Defined", pprcFlags, successfulMessage, timestamp);
            } catch (ControlException ce) {
                Log.exception(this, METHOD, ce);
            }
        } else {
            Log.info(this, METHOD, "Not issuing command because the list is empty");
        }
    }

    /**
     * Closes the group without asking for volume removal.
     */
    protected CmdResult closeHWCGroup() {
        return closeHWCGroup(false);
    }

    /**
     * True only when the sequence has a GM_MASTER_RELATIONSHIP related sequence and that driver
     * reports its master config as shared. Any exception, including no driver found for that
     * sequence, gives false.
     */
    public boolean isMasterConfigShared() {
        final String METHOD = "isMasterConfigShared";
        try {
            // Get the associated mm relationship
            CopyRules rules = CSM.getSessionMgr().getSessionStateMgr(sessionName).getCopyRules();

            Sequence seq = rules.getSequence(sequenceName);
            // This is the name of the gm relationship.
            String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");

            // If this is not a simple two hop xdc then no problem
            if (gmMasterSequence == null) {
                // no problem
                return false;
            }

            Collection<DriverLocal> gmDriverCollection = Repository.driver.findDriversBySequence(gmMasterSequence, sessionName);

            // There should only be one.
            ESSGMDriver essGMDriver = (ESSGMDriver) ((DriverLocal) gmDriverCollection.iterator().next()).getCgInfo();

            if (!essGMDriver.isMasterConfigShared()) {
                // no problem
                return false;
            }

            // If we get here then it means that this master is shared and so
            // lets not try to remove the vols from the session. However
            // if it is intermingled in with volumes from our driver then we
            // are going to have to figure out if some should be removed.
            return true;
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            // no problem
            return false;
        }
    }

    /**
     * Close the masterCGName on the hardware
     *
     * @param removeVols
     *            will group wide action remove the volumes in this cg
     */
    public CmdResult closeHWCGroup(boolean removeVols) {
        final String METHOD = "closeHWCGroup";
        // If the master is shared then do we actually want to remove the
        // volumes?
        boolean masterIsShared = false;
        if (isMasterConfigShared()) {
            masterIsShared = true;
        }
        CmdResult cr = closeHWGroupSingleTry(removeVols, masterIsShared);

        // IWNH1510E is logged as hardware not connected, so no retry is attempted.
        if (cr != null && ("IWNH1510E".equals(cr.getMsgKey()))) {
            Log.info(this, METHOD, "hw not connected...stopping cleanup");
        } else {
            // We need to try this again...
            // since we will hit
            // IWNR2034E: A Remove Pending state is preventing the command.
            // Wait for several seconds and then try again.
            int retryCount = 10;
            // Retries only while the result is IWNR2034E, at most 10 more times with 15725 ms
            // between tries. That adds up to 10 × 15725 = 157250 ms, about 157 seconds of sleep on
            // top of the calls.
            while (cr != null && cr.getMsgKey().equals("IWNR2034E") && retryCount > 0) {
                retryCloseCGDelay();
                cr = closeHWGroupSingleTry(removeVols, masterIsShared);
                retryCount--;
            }
        }

        // Null means the group is closed. A failure is returned only if it is still IWNR2034E or
        // the caller asked to remove volumes; otherwise other errors are dropped and null is
        // returned.
        if (cr != null && (cr.getMsgKey().equals("IWNR2034E") || removeVols)) {
            return cr;
        }
        return null;

    }

    protected void retryCloseCGDelay() {
        String METHOD = "retryCloseCGDelay";
        // An interrupt only ends this wait early and is logged; the caller retries at once.
        try {
            // Wait for this long before trying again.
            Thread.sleep(15725);
        } catch (InterruptedException e) {
            Log.exception(this, METHOD, e);
        }

    }

    public CmdResult closeHWCGroupAndUpdateDB() {
        String hwCGName = getHWCGName();
        CmdResult cr = null;
        // Its a valid name its hex string
        if (hwCGName != null && !hwCGName.equals("")) {
            // Close the CG and let the pairs remain in the hardware. If we get
            // an error
            // it could be IWNR2034E: A Remove Pending state is preventing the
            // command.
            // or it could be due to other scenarios.
            cr = closeHWCGroup(true);

            // If we were able to close the CG then lets update all the pairs in
            // the
            // CG to a non cg status
            if (cr == null) {
                // Database pairs are marked out of the group only after the close fully succeeded.
                Repository.pair.updateAllPairsInCGByDriver(sessionName, driverName, sequenceName, false);
            }
        }
        return cr;
    }

    /**
     * Close the masterCGName on the hardware
     *
     * @param removeVolsNoMatterWhat
     *            will group wide action remove the volumes in this cg. The
     *            methods will act differently. If set by routine in this class
     *            then pairs should not exist for this driver. If the master is
     *            shared then we are not sure what volumes exist in the CG and
     *            so we should not remove them unless they are controlled by the
     *            driver.
     * @param masterIsShared
     *            is the master shared
     */
    private CmdResult closeHWGroupSingleTry(boolean removeVolsNoMatterWhat, boolean masterIsShared) {
        // One close attempt. It closes the session; on failure it queries the members, removes the
        // chosen ones and closes again. It returns null when the group is gone and IWNR2034E when
        // a volume of this driver is remove pending. It returns the hardware result as is for
        // IWNH1510E, and IWNR2030E otherwise.
        final String METHOD = "closeHWGroupSingleTry";

        String hwCGName = getHWCGName();

        // Try to close hw and reset the session state error field.

        CommandResult hwCR = null;

        try {
            // Get rid of the master and all the subordinates in the master.
            hwCR = hwManageSessionCmd(1, hwCGName);
        } catch (HWException hwe) {
            Log.exception(this, METHOD, hwe);
            return new CmdResult("IWNR2030E",
                    new String[] { getHWCGNameAsHexString(hwCGName), hwe.msgID });
        }

        if (hwCR != null) {
            if (hwCR.isSuccessful()) {
                // The stored name is cleared and unregistered together, so later calls see no
                // group.
                setHWCGName("");
                unregisterCGNameFromSessionMgr(hwCGName);
                return null;
            } else {
                if (hwCR.getInserts().length > 0 && "0400".equals(hwCR.getInserts()[0])) {
                    // What this means is that the CG exists but the
                    // volumes are not in an active state and so therefore we
                    // can
                    // go ahead and delete them. because this is what happens
                    // if the
                    // volumes are in a defined or inactive state when the
                    // delete
                    // is issued.
                    setHWCGName("");
                    unregisterCGNameFromSessionMgr(hwCGName);
                    return null;
                } else if ("IWNH1510E".equals(hwCR.getMsgKey())) {
                    exit(this, METHOD, "hw got a 1510 and couldn't connect to hardware");
                    return hwCR;
                }
                // If group says it cannot be closed then we have
                // to figure out what volumes in the group need
                // a remove command.
            }
        }

        /*
         * If we get here then it means that we could not close the group.
         *
         * We need to determine if any of the volumes in the group should be in
         * remove pending. When determining which volumes should be put in
         * remove pending we need to make a recommendation.
         *
         * That recommendation needs to let the caller determine if they should
         * try to close the cg again after putting the recommended volumes in
         * remove pending.
         */

        // First find the volumes in the hardware.
       QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi= hwQueryAsyncSessionsAndDevices(hwCGName);

        // Determine the volumes in this driver that are in the session
        boolean hasVolumesFromThisDriver = false;
        boolean oneVolFromThisDriverIsRemovePending = false;
        Set<Integer> ccasToRemove = new HashSet<>();
        Set<Integer> tgtCCAsToRemove = new HashSet<>();
        // A null or empty query leaves both remove sets empty, so no member removal runs and
        // closeAgain depends only on masterIsShared.
        if (vmi == null) {
            Log.error(this, METHOD, "The hwQueryAsyncSessionsAndDevices " + "returned null. Not good!");
        } else if (vmi.length <= 0) {
            Log.warning(this, METHOD, "The hwQueryAsyncSessionsAndDevices returned ZERO results.");
        } else {

            boolean hasRemovePendingVol = false;
            StringBuilder output = new StringBuilder();
            output.append("XDC Session and Device Query Results:\n");
            output.append("lss\t cca\t pri\t sec\t isRemovePend\n");
            trace(this, METHOD, "number of volumes still in session:" + vmi.length);
            Set<Integer> ccasInThisDriver = getCCAsInThisDriver();

            // A member belongs to this driver only if it sits in the LSS the sequence currently
            // runs from and its CCA is one returned by getCCAsInThisDriver.
            int srcLSS = getSequenceDirection() ? sourceLSS : targetLSS;
            for (int i = 0; i < vmi.length; i++) {
                int lss = vmi[i].getDeviceNumberLSS();
                int cca = vmi[i].getDeviceNumberDevice();
                // -1 marks no known target CCA. It never reaches tgtCCAsToRemove, since adding
                // requires tgtCCAfound.
                int tgtcca = -1;
                boolean tgtCCAfound = false;

                // When this was a 1 hop xdc then did we pass the tgt cca
                if (vmi[i].isMultiTargetFormat()) {
                    QueryXDCSessionsAndDevicesResult.SecondaryVolumeInformation[] svi = vmi[i].getSecondaryVolumes();
                    if (svi.length > 0) {
                        tgtCCAfound = true;
                        tgtcca = svi[0].getDeviceNumberDevice();
                    }

                }

                // The fallback searches the stored pairs. It matches the source CCA when the
                // sequence runs forward and the target CCA when reversed; if several pairs match,
                // the last one wins.
                if (!tgtCCAfound && shouldSessionMemberUseMTformat()) {
                    Log.info(this, METHOD, "the hw didn't return the tgt...however the add should have used a target"
                            + " so find the tgt from the pairs");
                    Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
                    for (PairLocal pair : allPairs) {
                        if (getSequenceDirection()) {
                            if (pair.getSrcCCA() == cca) {
                                tgtCCAfound = true;
                                tgtcca = pair.getTgtCCA();
                            }
                        } else {
                            if (pair.getTgtCCA() == cca) {
                                tgtCCAfound = true;
                                tgtcca = pair.getSrcCCA();
                            }

                        }
                    }
                }

                int primaryState = vmi[i].getPrimaryVolumeState();
                int secondaryState = vmi[i].getSecondaryVolumeState();
                boolean isRemovePending = vmi[i].isVolumeInRemovePendingState();

                if (isRemovePending) {
                    hasRemovePendingVol = true;
                }
                output.append("0x" + Integer.toHexString(lss) + "\t ");
                output.append("0x" + Integer.toHexString(cca) + "\t ");
                if (tgtcca != -1) {
                    output.append("sec 0x" + Integer.toHexString(tgtcca) + "\t ");
                }

                output.append(primaryState + "\t " + secondaryState + "\t " + isRemovePending);
                if (lss == srcLSS && ccasInThisDriver.contains(cca)) {
                    hasVolumesFromThisDriver = true;
                    ccasToRemove.add(cca);
                    if (tgtCCAfound) {
                        tgtCCAsToRemove.add(tgtcca);
                    }

                    if (isRemovePending) {
                        oneVolFromThisDriverIsRemovePending = true;
                    }
                } else {
                    // Comes here because the cca is not controlled by this
                    // driver.

                    // If the master is shared then don't try removing the vol.
                    if (masterIsShared) {

                        // Do not delete this
                        output.append("\t NOTE: ccal not controlled by this driver but" + " the master is shared so ignore");
                        output.append("\n");
                        continue;
                    }

                    if (removeVolsNoMatterWhat) {
                        output.append("\t NOTE: cca not controlled by this driver." + " But adding to remove list.");
                        ccasToRemove.add(cca);
                        if (tgtCCAfound) {
                            tgtCCAsToRemove.add(tgtcca);
                        }

                    } else {
                        output.append("\t NOTE: cca not controlled by this driver.");
                    }
                }
                output.append("\n");
            }
            Log.info(this, METHOD, output.toString());
            trace(this, METHOD, "Does HW Session contain vols in remove pending? " + hasRemovePendingVol);
        }

        // closeAgain stays true unless the member removal failed, or nothing was to be removed and
        // the master is shared. An HWException from the removal is only logged, and the close is
        // still retried.
        boolean closeAgain = true;
        if (!ccasToRemove.isEmpty()) {
            CommandResult cR;
            try {
                cR = hwManageSessionMemberCmd(1, ccasToRemove, tgtCCAsToRemove);
                if (!cR.isSuccessful()) {
                    closeAgain = false;

                    CommandResult[] resultArray = cR.getTheResults();
                    if (resultArray != null) {
                        for (int i = 0; i < resultArray.length; i++) {
                            if (!resultArray[i].isSuccessful()) {
                                trace(this, METHOD, resultArray[i].toString());
                            }

                        }
                    }

                }
            } catch (HWException hwe) {
                Log.exception(this, METHOD, hwe);
            }
        } else {
            if (masterIsShared) {
                closeAgain = false;
            }
        }

        if (closeAgain) {
            CommandResult closeSessionAgainResult = null;
            try {
                // Get rid of the master and all the subordinates in the master.
                closeSessionAgainResult = hwManageSessionCmd(1, hwCGName);

                if (closeSessionAgainResult.isSuccessful()) {
                    setHWCGName("");
                    unregisterCGNameFromSessionMgr(hwCGName);
                    return null;
                }
                // 0fc5 on the second close is treated as remove pending for this driver's volumes.
                // The result is then IWNR2034E, which closeHWCGroup retries.
                if (hasVolumesFromThisDriver && closeSessionAgainResult.getInserts().length > 0
                        && "0fc5".equals(closeSessionAgainResult.getInserts()[0])) {
                    oneVolFromThisDriverIsRemovePending = true;
                }

            } catch (HWException hwe) {
                Log.exception(this, METHOD, hwe);
                return new CmdResult("IWNR2030E",
                        new String[] { getHWCGNameAsHexString(hwCGName), hwe.msgID });
            }
        }

        // With no volumes from this driver in the group, the stored name is cleared and success
        // returned even though the close failed. The name is not unregistered here.
        if (!hasVolumesFromThisDriver) {
            setHWCGName("");
            return null;
        }

        if (oneVolFromThisDriverIsRemovePending) {
            return new CmdResult("IWNR2034E",
                    new String[] { sessionName, getHWCGNameAsHexString(hwCGName), sourceBox, Integer.toHexString(sourceLSS) });
        }

        // hwCR is the first close result, so the second insert is null when that call returned
        // null.
        return new CmdResult("IWNR2030E",
                new String[] { getHWCGNameAsHexString(hwCGName), hwCR == null ? null : hwCR.getMsgKey() });

    }

    /**
     * Get the source ccas of the pairs that are configured in this driver.
     *
     * @return the set of ccas in this driver
     */
    protected Set<Integer> getCCAsInThisDriver() {
        // Only source CCAs are collected, whatever the sequence direction.
        Set<Integer> ccas = new HashSet<>();
        Collection<PairLocal> pairs = getPairs();
        for (PairLocal p : pairs) {
            ccas.add(p.getSrcCCA());
        }

        return ccas;
    }

}
