package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

    /**
     * Flag representing whether the heartbeat was turned on at this level
     */
    private boolean isHeartbeatOnForDriver = false;

    /**
     * Starts the pairs of this driver on an ESS system.
     * <p/>
     * The pairs are sorted by state into pairs to start, pairs to resync, pairs in target available
     * and pairs that are already started. If a hardware consistency group is used, it is created when
     * needed and the successfully started pairs are added to it; otherwise the freeze heartbeat is
     * started when at least one pair was established.
     * ALL pairs will have their DB records updated, primarily to write their message ids
     *
     * @param pairs     the list of pairs to start
     * @param flags     the options passed to the command
     * @param timestamp a timestamp to use
     * @throws ControlException
     */
    protected CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
        final String method = "start";
        entry(this, "start(Collection,CmdFlags,String)");
        Date cmdTime = RMUtil.parseFormattedDate(timestamp);

        // A null flags argument falls back to the default options, so flags is never null below.
        if (flags == null) {
            flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions();
        }

        Collection<PairLocal> unknownPairs = getPairsWithSpecifiedState("Unknown");
        boolean sequenceDirection = getSequenceDirection();
        Log.info(this, method, "sequenceDirection:" + sequenceDirection);
        // When any pair is Unknown, the caller's collection is replaced by every pair of this
        // driver in the sequence, reloaded after stateCheck. So the command then covers pairs that
        // were not passed in.
        if (!unknownPairs.isEmpty()) {
            trace(this, method, "There are pairs in an UNKNOWN state");
            stateCheck();
            pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
        }

        String cgName = getHWCGName();
        Log.info(this, method, "driver cgname is set to " + cgName);

        unmarkGMSequenceAsSuspended();

        Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
        Collection<PairExtended> pairsToStart = new ArrayList<PairExtended>();
        Collection<PairExtended> pairsToResync = new ArrayList<PairExtended>();
        Collection<PairExtended> additionalPairsToAddToHWCG = new ArrayList<PairExtended>();
        Collection<PairExtended> pairsInTgtAvailable = new ArrayList<PairExtended>();
        Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
        boolean checkCopysetVolumes = false;
        //if the IF_6K_800_IN_COPYSET option is set, we'll only send the "start" request IF there is a 6k800 in the copyset
        boolean onlyIf6k800InCopySet = false;
        if (flags.isOptionSet(ContinuousCmdOption.IF_6K_800_IN_COPYSET)) {
            Log.info(this, method, "IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
            onlyIf6k800InCopySet = true;
            checkCopysetVolumes = true;
        }
        //if the IF_8000_ONLY_IN_COPYSET option is set, pairs with a 6k800 in the copyset are not started
        boolean onlyIf8000InCopySet = false;
        if (flags.isOptionSet(ContinuousCmdOption.IF_8000_ONLY_IN_COPYSET)) {
            Log.info(this, method, "IF_8000_ONLY_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
            onlyIf8000InCopySet = true;
            checkCopysetVolumes = true;
        }
        //Allow the user to skip PAIRS that are defined in some cases
        boolean skipDefinedPairs = false;
        if (flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_NO_INIT)) {
            Log.info(this, method, "INCREMENTAL_RESYNC_NO_INIT is set...so do not issue the command to any defined pairs");
            skipDefinedPairs = true;
        }
        boolean onlyESETgtpairs = false;
        if (flags.isOptionSet(ContinuousCmdOption.IF_TGT_ESE)) {
            Log.info(this, method, "IF_TGT_ESE is set...so only issue to pairs that have the tgt as an ESE volume");
            onlyESETgtpairs = true;
        }

        String state = null;
        String pendState = null;
        // Only pairs added to allPairs get their DB record written and appear in the results.
        // Pairs skipped for a non-ESE target, and Defined pairs skipped by
        // INCREMENTAL_RESYNC_NO_INIT, are left untouched.
        for (PairLocal pLocal : pairs) {
            PairExtended pair = new PairExtended(pLocal);
            state = pair.getState();
            pendState = pair.getPendingState();
            //determine if we should skip this pair
            // a. only ESE target pairs and this pair doesn't have an ese target?
            if (onlyESETgtpairs && !this.doesPairHaveESETarget(pair)) {
                Log.warning(this, method, "flag passed in to only start pairs with ESE targets and pair with source " + pair.getSourceID() + " does not have an ESE target");
                continue;
            }
            boolean pairHas6k800InTheCopyset = false;
            if (checkCopysetVolumes) {
                pairHas6k800InTheCopyset = this.doesPairHave6k800InTheCopyset(pair);
            }
            // b. only 800s in copyset, but pair does not?
            if (onlyIf6k800InCopySet && !pairHas6k800InTheCopyset) {
                //no need to process this pair...
                allPairs.add(pair);
                continue;
            }
            // c. no 800s in copyset, but pair does?
            if (onlyIf8000InCopySet && pairHas6k800InTheCopyset) {
                //no need to process this pair...
                allPairs.add(pair);
                continue;
            }
            // Target Available is tested before any other state, so these pairs are never treated
            // as already started.
            if (state.equals("Target Available")) {
                //if we have any pairs in target available, we need to make sure we try to get them into the HWCG...
                pairsInTgtAvailable.add(pair);
                allPairs.add(pair);
            } else if (skipDefinedPairs && state.equals("Defined")) {
                Log.warning(this, method, "pair is Defined but INCREMENTAL_RESYNC_NO_INIT set so skip this pair");
            } else if (state.equals("Defined") && (pendState == null || pendState.equals(""))) {
                pairsToStart.add(pair);
                allPairs.add(pair);
            } else if (state.equals("Suspended") && !pendState.equals("Preparing") && !pendState.equals("Prepared")) {
                pairsToResync.add(pair);
                allPairs.add(pair);
                // Resynced pairs lose their consistency timestamp before the command is sent.
                pair.setNewTimestamp("");
                pair.setNewIsConsistent(false);
            } else if (state.equals("Unknown")) {
                Log.info(this, method, "Pair in UNKNOWN state");
                // Pairs still Unknown after stateCheck get a warning message and are not sent any
                // command.
                pair.setNewMsgID("IWNR2053W", cmdTime);
                allPairs.add(pair);
            } else if ((pair.getIsInHWConsistencyGroup() && cgName != null) || //either the pair is in the HWCG or we're not using the HWCG
                    (flags.getConsistencyGroupName() == null || flags.getConsistencyGroupName().length() == 0)
                    || !(state.equals("Preparing") || (state.equals("Defined") && pendState.equals("DUPLEX")))) {
                if (flags.isOptionSet(ContinuousCmdOption.REESTABLISH_PAIRS)) {
                    Log.info(this, method, "pair " + pair.getSourceID() + " Reestablishing pair with new flags (XD->Synch.)");
                    pairsToStart.add(pair);
                    allPairs.add(pair);
                } else {
                    Log.info(this, "start(DriverLocal,Collection)", "pair " + pair.getSourceID() + " Already started.  State = " + pair.getState() +
                            "  Pending State = " + pair.getPendingState());
                    if ((pair.getLastResult() != null) && !pair.getLastResult().isSuccessful() &&
                            !ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey())) {
                        //pair was not 'successfully' started, so set its message id to already started
                        pair.setNewMsgID("IWNR2011I", cmdTime);
                        allPairs.add(pair);
                    }
                }
            } else {
                Log.info(this, "start(DriverLocal,Collection)", "pair " + pair.getSourceID() + " Already started, but not in HWCG.  State = " + pair.getState() +
                        "  Pending State = " + pair.getPendingState());
                pair.setNewMsgID("IWNR2011I", cmdTime);
                additionalPairsToAddToHWCG.add(pair);
                allPairs.add(pair);
            }
        }

        if (flags.isUseConsistencyGroup()) {
            debug(this, method, "doing start with HW consistency group.");
            if ((cgName == null || cgName.length() == 0)) {
                CommandResult result = null;
                String hwCGErrorMsg = null;
                try {
                    //need to go create the HWCG...
                    result = hwManageSessionCmd(0, flags.getConsistencyGroupName());
                    Log.info(this, method, result.toString());
                } catch (HWException hwe) {
                    Log.exception(this, method, hwe);
                    hwCGErrorMsg = "IWNR2103E";
                }
                //it is possible to get back a 0FC9 stating that the subordinate session already exists or the maximum sessions have been created
                //in this case we'll want to figure out which volumes belong to that session
                String hexStrCode = null, byteNine = null;
                if ((result != null) && (result.getResultType() != 0)) {
                    byte[] sense = result.getByteArrayReturnInfo();
                    if (sense != null) {
                        String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
                        debug(this, method, "Sense data was returned for this pair." + completeSenseStr);
                        try {
                            ControlUnitSense sd = new ControlUnitSense(sense);
                            int code = sd.getReasonCode();
                            hexStrCode = Integer.toHexString(code);
                            byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
                            // Integer.toHexString gives lowercase digits without leading zeros, so
                            // padding to four digits is what lets the comparison below match:
                            // reason code 0xFC9 becomes "fc9" and then "0fc9".
                            hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
                        } catch (UnknownSenseFormatException e) {
                            Log.exception(this, method, "UnknownSenseFormatException occurred.", e);
                            // With an unreadable sense format the whole sense string stands in for
                            // the code. It can never equal "0fc9", and byteNine stays null, so
                            // such a failure ends up reported as IWNR2108E.
                            hexStrCode = completeSenseStr;
                        } catch (IllegalArgumentException iae) {
                            hexStrCode = SenseHelper.getReturnCode(completeSenseStr);
                        }
                    }
                    // A 0fc9 is not treated as an error by itself. If every volume the query
                    // reports belongs to this session, or the master config is shared,
                    // hwCGErrorMsg stays null and the group name is stored as if the create had
                    // succeeded.
                    if ((hexStrCode != null) && (hexStrCode.equals("0fc9"))) {
                        if (!this.isMasterConfigShared()) {
                            Log.info(this, method, "The hardware subordinate session already exists or we've reached the max sessions. Doing queryasyncsessionsanddevices.");
                            //this will tell us the volumes that are in this session, but take a while...
                            QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = this.hwQueryAsyncSessionsAndDevices(flags.getConsistencyGroupName());
                            if (vmi != null) {
                                for (int i = 0; i < vmi.length; i++) {
                                    int lss = vmi[i].getDeviceNumberLSS();
                                    int cca = vmi[i].getDeviceNumberDevice();
                                    // The volume ID is always built from sourceBox, whatever the
                                    // sequence direction.
                                    String srcID = new ESSVolumeIdentification(sourceBox, lss, cca).getElementID();
                                    PairLocal p = Repository.pair.findPairBySourceAndSequence(srcID, sessionName, sequenceName);
                                    //do sanity check to make sure that the pairs are actually in our session...
                                    if (p == null) {
                                        //something is wrong...one of the pairs returned in the query is NOT in our session
                                        Log.info(this, method, "One of the pairs returned in the Query is NOT in our session: CCA = " + cca);
                                        hwCGErrorMsg = "IWNR2327E";
                                        additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                                        // The first volume that is not in this session is enough
                                        // to fail the start, so the rest of the query result is
                                        // not checked.
                                        break;
                                    }
                                }
                            } else {
                                Log.info(this, method, "The Ofc9 return code must be due to meeting the max number of hardware sessions on the LSS because query to the hardware returned no information about the hardware session.");
                                hwCGErrorMsg = "IWNR2326E";
                                additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                            }
                        } else {
                            Log.info(this, method, "LSS session was already open but Master Config is shared so skip query checks");
                        }
                    } else {
                        if (hexStrCode == null) {
                            hwCGErrorMsg = result.getMsgKey();
                        } else {
                            if (byteNine != null) {
                                hwCGErrorMsg = "IWNR2114E";
                            } else {
                                hwCGErrorMsg = "IWNR2108E";
                            }
                        }
                        additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                    }
                }
                // Any group error aborts the whole command before processStart runs. No pair is
                // started or resynced, but every screened pair gets the error message and is
                // written to the DB.
                if (hwCGErrorMsg != null) {
                    //need to update all pairs with an error message
                    Log.info(this, method, "Could not continue the start command because there was an error with the CGGroup: " + hwCGErrorMsg);
                    for (PairExtended pEx : allPairs) {
                        // hexStrCode is still null when hwManageSessionCmd threw, because result
                        // stayed null. In that case the message carries no hardware return code.
                        if (hexStrCode == null) {
                            pEx.setNewMsgID(hwCGErrorMsg, cmdTime);
                        } else if (byteNine != null) {
                            pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode, byteNine);
                        } else {
                            pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode);
                        }
                    }
                    updatePairsInDB(allPairs);
                    CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
                    exit(this, method + " - error with HW CG create");
                    return results;
                }
                //no error, so store the hardware consistency group name against the driver
                this.setHWCGName(flags.getConsistencyGroupName());
            }
            // The loops below rely on the new message IDs set on these pairs to pick the ones that
            // succeeded.
            processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
            //we need to see if any additional pairs in our local knowledge need to be added into this HWCG...
            //now go through all of those pairs that were successfully started / resynched (and not already in HWCG) and add them to our session
            ArrayList<PairExtended> allPairsToAddToHWCG = new ArrayList<PairExtended>();
            for (PairExtended thePair : pairsToStart) {
                Log.info(this, method, "pair " + thePair.getCopysetID() + " getIsInHWConsistencyGroup: " + thePair.getIsInHWConsistencyGroup() + " isNewMsgIDSuccess: " + thePair.isNewMsgIDSuccess() + " msgID: " + thePair.getNewMsgID());
                if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess()) {
                    allPairsToAddToHWCG.add(thePair);
                }
            }
            //we also want to go through the list of pairs that are in TGT AVAILABLE
            for (PairExtended thePair : pairsInTgtAvailable) {
                if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP)) {
                    allPairsToAddToHWCG.add(thePair);
                }
            }
            for (PairExtended thePair : pairsToResync) {
                if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP)) {
                    allPairsToAddToHWCG.add(thePair);
                }
            }
            // Pairs found already started outside the group are added without a success check,
            // since no command was sent to them here.
            allPairsToAddToHWCG.addAll(additionalPairsToAddToHWCG);
            if (allPairsToAddToHWCG.size() > 0) {
                // Only pairs whose copyset is in Target Available in the named sequence stay in
                // the list. That can leave it empty, in which case no add is sent.
                if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
                    //get the sequence name and try to determine if it is in the target available state
                    Log.info(this, method, "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
                    String seqToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
                    Log.info(this, method, "seqToQuery = " + seqToQuery);
                    //NOTE: we need to do a query against the Seq X pairs with all the current pairs in this sequence
                    //to be added to the HW CG in order to find the subset that actually needs the Add
                    String[] currentCSIDs = getCopySetIDsFromPairs(allPairsToAddToHWCG);
                    Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, seqToQuery, currentCSIDs, "Target Available");
                    Log.info(this, method, "There were " + allPairsToAddToHWCG.size() + " possible pairs to add to Hardware CG;  There are " + peerIDs.size() + " that appear to be in Target Available.");
                    //go through the list of peerIDs to reduce the list of pairs to those that are actually in Target Available in Seq X
                    for (Iterator<PairExtended> iter = allPairsToAddToHWCG.iterator(); iter.hasNext(); ) {
                        PairExtended p = iter.next();
                        if (!peerIDs.contains(p.getCopysetID())) {
                            //remove CopySetID that is not actually in same session on the peer
                            iter.remove();
                        }
                    }//after this loop, allPairsToAddToHWCG will have removed all the pairs with a peer that is not in Target Available
                }
                if (allPairsToAddToHWCG.isEmpty() == false) {
                    CmdResult cr;
                    try {
                        // A failed add is only logged. It changes neither the pair messages nor
                        // the returned results.
                        cr = manageSessionMemberCmd(0, allPairsToAddToHWCG, false, sequenceDirection);
                        if (!cr.isSuccessful()) {
                            Log.message(this, method, cr);
                        }
                    } catch (HWException hwe) {
                        Log.exception(this, method, hwe);
                    }
                }

            } //eof allPairsToAddToHWCG.size() > 0
        } else {
            //now that there is no CG...the start command doesn't have control over the HWCG
            boolean oneEstPair = processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
            // The heartbeat is started only without a hardware group, after at least one pair was
            // established, and never with EXTENDED_DISTANCE or DISABLE_HEARTBEAT.
            if (oneEstPair &&
                    !flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE) &&
                    isHeartbeatPropOn() && !flags.isOptionSet(ContinuousCmdOption.DISABLE_HEARTBEAT)) {
                // at least one pair was established, so start the heartbeat
                CmdResult r = hwStartHeartbeat(sequenceDirection);
                if (r != null) {
                    // hwStartHeartbeat returns null on success, so only failures reach this block.
                    if (r.getResultType() != 0) {
                        additionalMsgs.add(new CmdResult("IWNR1207E", new String[0]));
                    }

                    if (r instanceof CommandResult) {
                        CommandResult hwResult = (CommandResult) r;
                        // add the individual results of the hardware command, if there are any
                        if (hwResult.getTheResults() != null &&
                                hwResult.getTheResults().length > 0) {
                            for (int i = 0; i < hwResult.getTheResults().length; i++) {
                                additionalMsgs.add(hwResult.getTheResults()[i]);
                            }
                        } else {
                            additionalMsgs.add(r);
                        }
                    } else {
                        additionalMsgs.add(r);
                    }
                }
            }
        }

        //with extended distance the heartbeat is stopped if it is on for this driver
        if (heartbeatShouldBeDisabled(flags)) {
            CmdResult r = hwStopHeartbeat(sequenceDirection);
            additionalMsgs = addResultsToCollection(r, additionalMsgs);
        }

        //all pairs we screened earlier are ready to be written to the DB
        updatePairsInDB(allPairs);
        CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
        exit(this, method + "(*)");
        return results;
    }

    protected Collection<PairLocal> getPairsWithSpecifiedState(String state) {
        return Repository.pair.findPairsByDriverAndState(sessionName, driverName, state, sequenceName);
    }

    private boolean heartbeatShouldBeDisabled(CmdFlags flags) {
        return ((flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE)) && isHeartbeatOnForDriver);
    }

    /**
     * Adds the result and then each non-null per-pair result to messages and returns the same
     * collection. A null result leaves it unchanged.
     */
    private java.util.Collection<CmdResult> addResultsToCollection(CmdResult result, java.util.Collection<CmdResult> messages) {
        if (result == null) {
            return messages;
        }
        //we have a result!
        messages.add(result);
        //if it is a command result also add results of each pair doing this operation
        if (result instanceof CommandResult) {
            CommandResult hwResult = (CommandResult) result;
            //there may be individual pair results
            if (hwResult.getTheResults() != null) {
                //add each pair result
                CommandResult[] theResults = hwResult.getTheResults();
                for (CommandResult subResult : theResults) {
                    //cant put nulls in the collection!
                    if (subResult != null) {
                        messages.add(subResult);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * IDs come out in the collection's iteration order; an empty collection gives an empty array.
     */
    private String[] getCopySetIDsFromPairs(Collection<PairExtended> pairs) {
        String[] copysetIDs = new String[pairs.size()];
        PairLocal[] pArray = new PairLocal[pairs.size()];
        pArray = pairs.toArray(pArray);
        for (int i = 0; i < pArray.length; i++) {
            copysetIDs[i] = pArray[i].getCopysetID();
        }
        return copysetIDs;
    }

    /**
     * This function gets a new DB handler and updates the hardware consistency group name of the driver
     *
     * @param cgName the hw session name
     */
    protected void setHWCGName(String cgName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            Repository.driver.updateDriverHWCGName(driverName, sessionName, cgName, sequenceName, db);
        } catch (CSMDBException e) {
            Log.exception(this, "setHWCG", e);
        } finally {
            try {
                db.close();
            } catch (CSMDBException e) {
                Log.exception(this, "setHWCG", e);
            }
        }
    }

    protected String getHWCGName() {
        return Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
    }

    /**
     * direction true sends from the source box to the target box; false swaps every box, SSID and
     * LSS. Returns null on success and marks the heartbeat as on for this driver. A failing
     * hardware result is returned as is, and an exception becomes IWNR2103E.
     */
    private CmdResult hwStartHeartbeat(boolean direction) {
        final String method = "hwStartHeartbeat";
        String sBox, tBox;
        int sSSID, tSSID, sLSS, tLSS;
        if (direction) {
            sBox = sourceBox;
            sSSID = sourceSSID;
            sLSS = sourceLSS;
            tBox = targetBox;
            tSSID = targetSSID;
            tLSS = targetLSS;
        } else {
            sBox = targetBox;
            sSSID = targetSSID;
            sLSS = targetLSS;
            tBox = sourceBox;
            tSSID = sourceSSID;
            tLSS = sourceLSS;
        }

        ESSMgrInterface proxy = hwGetProxy();
        FreezeThawFlags ftFlags = new FreezeThawFlags(1);
        CommandResult hwResult = null;
        try {
            Log.info(this, method, "Sending Heartbeat command with the following parameters:",
                    new String[] {"Source box:        " + sBox,
                            "Source LSS:\t\t0x" + Integer.toHexString(sLSS),
                            "Target box:        " + tBox,
                            "Target LSS:\t\t0x" + Integer.toHexString(tLSS),
                            "Flags:             " + ftFlags});
            hwResult = proxy.startFreezeHeartbeat(ftFlags, sessionName, sBox, sLSS, sSSID, tBox, tLSS, tSSID);
            // A null result from the proxy is treated as success below.
            if (hwResult == null) {
                trace(this, method, "Command result: was null");
            } else {
                trace(this, method, "Command result: " + hwResult.getMsgKey());
            }
        } catch (Exception e) {
            Log.exception(this, method, e);
            return new CmdResult("IWNR2103E", (String[]) null);
        }
        if ((hwResult != null) && (hwResult.getResultType() != 0)) {
            return hwResult;
        }
        setIsHeartbeatOnForDriver(true);
        return null;
    }

}
