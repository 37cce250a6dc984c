package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.CGModePathStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.SoftFenceFeatureCode;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.paths.ESSLogicalSubSystem;
import com.ibm.csm.server.session.driver.paths.ESSPathController;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Driver for one sequence of a session. It establishes paths, resets soft fences, and sends
 * hardware session and session member commands for its pairs, using the source side going forward
 * and the target side in reverse.
 */
public class ESSMMDriver
        extends ESSBaseDriver
        implements MMInterface {

    /**
     * The source and target LSS info feed the path controller, which reads them once on first use.
     */
    protected ESSLogicalSubSystem sourceLSSInfo;
    protected ESSLogicalSubSystem targetLSSInfo;

    /**
     * Volatile so that a value set on another thread is seen by the next path establish, which
     * reads and clears it.
     */
    private volatile boolean needsToResetSoftFence = false;

    /**
     * Establishes the paths for this driver.
     *
     * The paths are established in the sequence direction, or in the reverse
     * direction when ESTABLISH_REVERSE_PATHS is set. When PATHS_WITH_CG is not
     * set, PATHS_NO_CG is added to the flags. Path establishment is skipped
     * when ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH is set and the configuration
     * allows the bypass. Errors are logged, not returned.
     *
     * @param flags the command options
     * @param timestamp not used
     * @return an empty array
     */
    public CmdResult[] administerPath(CmdFlags flags, String timestamp) {
        String METHOD = "administerPath";
        entry(this, METHOD, "entering externalized path creation code");
        try {
            boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
            /*
             * The bypass needs both the ContinuousCmdOption.ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH
             * option and the "csm.server.bypass_remote_path_establish" configuration setting.
             */
            boolean skipPathEstablish = false;
            if ((flags.isOptionSet(ContinuousCmdOption.ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH)) && (CSMConfiguration.get("csm.server.bypass_remote_path_establish", false))) {
                trace(this, METHOD, "bypass or remote path establish is set...not going to do the path establish");
                skipPathEstablish = true;
            }
            if (!skipPathEstablish) {
                // Reverse paths flip whichever direction the sequence holds, so a reverse sequence
                // with this option builds forward paths.
                if (flags.isOptionSet(ContinuousCmdOption.ESTABLISH_REVERSE_PATHS)) {
                    if (sequenceDirection) {
                        sequenceDirection = false;
                    } else {
                        sequenceDirection = true;
                    }
                }
                // This adds PATHS_NO_CG to the caller's flags object, so the option stays set if
                // those flags are reused.
                if (!flags.isOptionSet(ContinuousCmdOption.PATHS_WITH_CG)) {
                    trace(this, METHOD, "this is path establish outside of the pair establish...set cg no to on to force check whether it's needed");
                    flags.addCmdOption(ContinuousCmdOption.PATHS_NO_CG);
                }
                administerPath(sequenceDirection, flags, true);
            }
        } catch (Exception e) {
            Log.exception(this, "exception", e);
        }
        exit(this, METHOD, "exiting externalized path creation code");
        return new CmdResult[0];
    }

    /**
     * Removes both the CG-on and CG-off path messages for this driver so that a new path establish
     * starts without stale ones. The "csm.server.enable.cg.path.msgs" setting (default true) turns
     * this off, and failures are only logged.
     */
    private void clearCGModeForGCStatusMsg() {
        String METHOD = "clearCGModeForGCStatusMsg";
        try {
            if (CSMConfiguration.get("csm.server.enable.cg.path.msgs", true)) {
                DriverLocal driver = Repository.driver.findDriver(new DriverIdentifier(getSessionName(), getSequenceName(), getDriverName()));
                CGModePathStatusMessage cgOnstatusmsg = RemoteCopyProgressMonitor.getStatusMessageForDriver(driver, CGModePathStatusMessage.CGModePathMsgType.CG_MODE_ON);
                CSM.getSessionMgr().getSessionStateMgr(getSessionName()).removeStatusMessage(cgOnstatusmsg);
                CGModePathStatusMessage cgOffstatusmsg = RemoteCopyProgressMonitor.getStatusMessageForDriver(driver, CGModePathStatusMessage.CGModePathMsgType.CG_MODE_OFF);
                CSM.getSessionMgr().getSessionStateMgr(getSessionName()).removeStatusMessage(cgOffstatusmsg);
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
    }

    private boolean administerPath(boolean direction, CmdFlags flags, boolean reestablish)
            throws HWException, CSMException {
        entry(this, "administerPath");
        //cleanup any old CG related status messages
        clearCGModeForGCStatusMsg();

        //Reset the soft fence before doing any commands needing it
        if (needsToResetSoftFence && !flags.isOptionSet(ContinuousCmdOption.SKIP_UNFENCE)) {

            // With SKIP_UNFENCE set the flag is left alone, so a later path establish without that
            // option still performs the reset.
            Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

            issueResetSoftFenceIfNeeded(flags, pairs);
            // The flag is cleared once the reset has been attempted, whatever the results.
            clearNeedsToResetSoftFence();
        }
        ESSPathController controller = getPathController();
        // The controller's answer is returned, but the public administerPath drops it.
        boolean answer = controller.administerPath(direction, flags, reestablish, sessionName, sequenceName);
        exit(this, "administerPath", Boolean.toString(answer));
        return answer;
    }

    private void issueResetSoftFenceIfNeeded(CmdFlags flags, Collection<PairLocal> pairs) {
        String METHOD = "issueResetSoftFenceIfNeeded";
        // Each side is reset only when its box has the soft fence feature code installed. The two
        // sides are handled independently, and their results are only logged.
        boolean sourceNeedsUnfence = isSoftFenceSupported(getSourceBox());
        boolean targetNeedsUnfence = isSoftFenceSupported(getTargetBox());
        if (sourceNeedsUnfence) {
            Log.info(this, METHOD, "" + issueResetSoftFence(true, pairs));
        }
        if (targetNeedsUnfence) {
            Log.info(this, METHOD, "" + issueResetSoftFence(false, pairs));
        }
    }

    private CmdResult issueResetSoftFence(boolean isSource, Collection<PairLocal> pairs) {
        String METHOD = "issueResetSoftFence";
        ESSMgrInterface proxy = hwGetProxy();
        // One CCA per pair, in the collection's iteration order. An empty collection sends an
        // empty array.
        int[] ccas = new int[pairs.size()];
        int i = 0;
        for (PairLocal pair : pairs) {
            if (isSource) {
                ccas[i++] = pair.getSrcCCA();
            } else {
                ccas[i++] = pair.getTgtCCA();
            }
        }
        try {
            if (isSource) {
                return proxy.resetSoftFence(getSourceBox(), getSourceLSS(), ccas);
            } else {
                return proxy.resetSoftFence(getTargetBox(), getTargetLSS(), ccas);
            }
        } catch (CSMException e) {
            Log.exception(this, METHOD, e);
        }
        // Reached only when the proxy throws, so a failed call comes back as an IWNH1215E result
        // instead of an exception.
        return new CmdResult("IWNH1215E", new String[]{});
    }

    private boolean isSoftFenceSupported(String essName) {
        return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName).isFeatureCodeInstalled(new SoftFenceFeatureCode());
    }

    private transient ESSPathController pathController = null;

    /**
     * Built on first use from the LSS info at that moment, then reused. Since the field is
     * transient, it is rebuilt after deserialization.
     */
    private ESSPathController getPathController() {
        if (pathController == null) {
            pathController = new ESSPathController(sourceLSSInfo, targetLSSInfo, sessionName, getSequenceName());
        }
        return pathController;
    }

    private PPRCFlags buildHWFlags(int hwCommand, CmdFlags rmFlags) {
        // Build the flags for the HW command based on the RM flags
        PPRCFlags hwPPRCFlags;
        // Null RM flags give a command with no HW options, and the cascading check below then
        // treats NO_CASCADING as unset.
        if (rmFlags == null)
        {
            hwPPRCFlags = new PPRCFlags(hwCommand, null);
        } else {
            //get the HW Options
            hwPPRCFlags = new PPRCFlags(hwCommand, rmFlags.getHWCmdOptions());
        }

        // Add cascading unless the configuration or NO_CASCADING turns it off
        if ((hwCommand == 1 || hwCommand == 2)) {
            // Cascading (option 43) is on by default for commands 1 and 2. It is left off when
            // "ess.mm.alwayssetcascading" is false or NO_CASCADING is set.
            if (CSMConfiguration.get("ess.mm.alwayssetcascading", true) && (rmFlags == null || !rmFlags.isOptionSet(ContinuousCmdOption.NO_CASCADING))) {
                hwPPRCFlags.addOption(43);
            }
        }

        // check if we need to set up reset secondary reserve
        if (hwCommand == 1) {
            // With no state manager, an error is logged and the flags are returned without the
            // reset option.
            StateMgr sm = getStateMgr();
            if (sm != null) {
                Hashtable<String, Options> options = sm.getCopyRules().getOptions();
                if (options != null) {

                    // multi target rules keep the option per sequence
                    ResetSecondaryReserveOption resetSecondary = (ResetSecondaryReserveOption) options.get("RESET_SECONDARY_RESERVE");
                    // With multi target rules only the per-sequence key counts, for example
                    // "RESET_SECONDARY_RESERVEH2" for sequence H2. The plain key is ignored even
                    // when the per-sequence one is absent.
                    if (sm.isMultiTargetMMRules()) {
                        resetSecondary = (ResetSecondaryReserveOption) options.get("RESET_SECONDARY_RESERVE" + sequenceName);
                    }
                    if ((resetSecondary != null) && resetSecondary.isSet()) {
                        // Option 41 takes precedence over the reset request. Option 2 is added
                        // only when absent, so it is never added twice.
                        if (hwPPRCFlags.hasOption(41)) {
                            debug(this, "buildHWFlags(int, CmdFlags)", "RESET_SECONDARY_RESERVE is set, but not compatible with PPRC_MODE_FAILOVER");
                        }
                        else if (!hwPPRCFlags.hasOption(2)) {
                            debug(this, "buildHWFlags(int, CmdFlags)", "Adding RESET_SECONDARY_RESERVE option.");
                            hwPPRCFlags.addOption(2);
                        }
                    } else {
                        debug(this, "buildHWFlags(int, CmdFlags)", "RESET_SECONDARY_RESERVE is NOT set.");
                    }
                }
            } else {
                Log.error(this, "buildHWFlags(int, CmdFlags)", "ERROR - StateMgr for session " + sessionName + " is NULL!");
            }
        }

        return hwPPRCFlags;
    }

    private CommandResult hwManageSessionCmd(int memberSessionCmd, String cgName) throws HWException {

        ManageSessionFlags msmf = new ManageSessionFlags(memberSessionCmd);
        // cgName must be a decimal number. It is parsed outside the try, so a
        // NumberFormatException reaches the caller unwrapped.
        int sessionNum = Integer.parseInt(cgName);
        ESSMgrInterface proxy = hwGetProxy();
        CommandResult hwResult = null;

        try {
            // Forward direction addresses the source box, LSS and SSID, and reverse addresses the
            // target side. The log labels read "Source" in both cases.
            if (getSequenceDirection()) {
                // forward copy
                Log.info(this, "hwManageSessionCmd", "Sending manageSession command with the following parameters:",
                        new String[]{"Source box:        " + sourceBox,
                    "Source LSS:\t\t0x" + Integer.toHexString(sourceLSS), "HW Session Number:\t" + sessionNum, "Flags:             " + msmf.toString()});
                hwResult = proxy.manageSession(msmf, sessionNum, sourceBox, sourceLSS, sourceSSID);
            } else {
                // reverse copy
                Log.info(this, "hwManageSessionCmd", "Sending manageSession command with the following parameters:",
                        new String[]{"Source box:        " + targetBox,
                    "Source LSS:\t\t0x" + Integer.toHexString(targetLSS), "HW Session Number:\t" + sessionNum, "Flags:             " + msmf.toString()});
                hwResult = proxy.manageSession(msmf, sessionNum, targetBox, targetLSS, targetSSID);
            }
            Log.info(this, "hwManageSessionCmd", "Command result: " + hwResult);
            // A non-zero result type is logged but still returned. Only proxy exceptions become
            // HWException.
            if (hwResult.getResultType() != 0) {
                // Hardware command was not successful
                Log.info(this, "hwManageSessionCmd", "hw return code is : " + hwResult.getStringReturnCode());
            }
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Queries the hardware session and returns its volume members.
     *
     * @param hwSessionName the hardware session number as a string
     * @return the volume members, an empty array when the session has none,
     *         or null when the query fails or finds another session
     */
    public QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] hwQueryAsyncSessionsAndDevices(String hwSessionName) {

        ESSMgrInterface proxy = hwGetProxy();
        QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = null;
        int hwSessionNumber = Integer.parseInt(hwSessionName);
        QueryXDCSessionsAndDevicesResult hwResult = null;

        try {
            SessionFlags msmf = new SessionFlags();
            if (getSequenceDirection()) {
                Log.info(this, "hwQueryAsyncSessionsAndDevices", "Sending queryXDCSessionsAndDevices command with the following parameters:",
                        new String[]{"HW Session Number: " + hwSessionNumber, "Source ESS:        " + sourceBox,
                    "Source LSS:\t    0x" + Integer.toHexString(sourceLSS), "Flags:             " + msmf.toString()});
                hwResult = proxy.queryXDCSessionsAndDevices(msmf, hwSessionNumber, sourceBox, sourceLSS, sourceSSID);
            } else {
                // reverse copy
                Log.info(this, "hwQueryAsyncSessionsAndDevices", "Sending queryXDCSessionsAndDevices command with the following parameters:",
                        new String[]{"HW Session Number: " + hwSessionNumber, "Source ESS:        " + targetBox,
                    "Source LSS:\t    0x" + Integer.toHexString(targetLSS), "Flags:             " + msmf.toString()});
                hwResult = proxy.queryXDCSessionsAndDevices(msmf, hwSessionNumber, targetBox, targetLSS, targetSSID);
            }
            Log.info(this, "hwQueryAsyncSessionsAndDevices", "Command result: " + hwResult);
        } catch (Exception e) {
            Log.exception(this, "hwQueryAsyncSessionsAndDevices", e);
            return null;
        }

        if (hwResult == null) {
            return null;
        }

        // Every failure path returns null: a non-zero result type, inaccessible data, or no
        // sessions.
        if (hwResult.getResultType() != 0) {
            return null;
        }

        // Need to ensure data is accessible
        if (hwResult.isDataNotAccessible()) {
            return null;
        }

        QueryXDCSessionsAndDevicesResult.SessionInformation[] si = hwResult.getTheSessions();

        if (si == null) {
            exit(this, "hwQueryAsyncSessionsAndDevices", "getTheSessions was null");
            return null;

        }

        if (si.length == 0) {
            exit(this, "hwQueryAsyncSessionsAndDevices", "getTheSessions had no sessions");
            return null;
        }

        Log.info(this, "hwQueryAsyncSessionsAndDevices", "sessionid is " + si[0].getSessionID());

        // Only the first returned session is examined, and its ID must equal the requested number.
        if (si[0].getSessionID() != hwSessionNumber) {
            exit(this, "hwQueryAsyncSessionsAndDevices", "sessionid is not the one being managed by this session");
            return null;
        }

        vmi = si[0].getVolumeMembers();
        // A session with no member list gives an empty array, so callers can tell "no members"
        // apart from a failed query, which gives null.
        if (vmi == null) {
            return new QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[0];
        }

        exit(this, "hwQueryAsyncSessionsAndDevices", "Returning empty VMI");
        return vmi;
    }

    /**
     * Sends a session member command for the volumes of the given pairs and
     * updates the pairs' consistency group setting from the result.
     *
     * @param memberSessionCmd the session member command
     * @param pairs the pairs whose volumes are sent
     * @param queryStatus whether to wait for a normal session state first (command 1 only)
     * @param sequenceDirection true to use the source side, false for the target side
     * @return the command result, or null when there are no pairs
     * @throws HWException if the hardware command fails
     */
    protected CommandResult manageSessionMemberCmd(int memberSessionCmd, Collection<PairExtended> pairs, boolean queryStatus, boolean sequenceDirection)
            throws HWException {

        entry(this, "hwManageSessionMemberCmd", "Command = " + memberSessionCmd);

        // An empty pair list sends nothing and returns null rather than a result.
        if (pairs.isEmpty()) {
            entry(this, "hwManageSessionMemberCmd", "There are no pairs.");
            return null;
        }

        if (queryStatus && (memberSessionCmd == 1)) {
            try {
                int retryCount = 10;
                boolean retry = true;
                // Waits for session state 0 for at most 10 passes. A pass that gets a readable
                // answer sleeps 6290 ms, so the wait tops out near 63 seconds. A null or
                // inaccessible answer uses up a pass without sleeping. When the passes run out,
                // the member command is sent anyway.
                while (retry && retryCount > 0) {
                    // query the session status, check that still normal = 0
                    trace(this, "hwManageSessionMemberCmd", " XDCQuery - query the session status -- loop until status is normal -- " + retryCount);
                    SessionFlags sessionFlags = new SessionFlags();
                    int sessionNumber = Integer.parseInt(getHWCGName());

                    Log.info(this, "hwManageSessionMemberCmd", "sequence " + sequenceName + " direction is " + sequenceDirection);
                    String essName = sourceBox;
                    int lssNumber = sourceLSS;
                    int ssid = sourceSSID;

                    if (!sequenceDirection) {
                        essName = targetBox;
                        lssNumber = targetLSS;
                        ssid = targetSSID;
                    }
                    QueryXDCSessionsAndDevicesResult qxdcresult = null;
                    try {
                        qxdcresult = hwGetProxy().queryXDCSessionsAndDevices(sessionFlags, sessionNumber, essName, lssNumber, ssid);

                        if (qxdcresult == null) {
                            Log.info(this, "hwManageSessionMemberCmd", "There was a problem with queryXDCSessionsAndDevices");
                            retryCount--;
                            continue;
                        }

                        // A non-zero result type is only logged here. The session state in the
                        // answer is still checked.
                        if (qxdcresult.getResultType() != 0) {
                            Log.info(this, "hwManageSessionMemberCmd", "There was a problem with queryXDCSessionsAndDevices" + qxdcresult.getResultType());
                        }

                        // need to ensure data is accessible
                        if (qxdcresult.isDataNotAccessible()) {
                            Log.info(this, "hwManageSessionMemberCmd", "Data not accessible");
                            retryCount--;
                            continue;
                        }
                        QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);

                        if (si == null) {
                            Log.info(this, "hwManageSessionMemberCmd", "No information for this session in the query.");
                        } else {
                            Log.info(this, "hwManageSessionMemberCmd", "session state = " + si.getSessionState());
                            if (si.getSessionState() == 0) {
                                // session state is normal
                                retry = false;
                            }
                        }

                    } catch (CSMException e) {
                        Log.exception(this, "hwManageSessionMemberCmd", e);
                    }
                    try {
                        Thread.sleep(6290L);
                    } catch (InterruptedException ie) {
                        Log.exception(ie, "closeHWCGroup()", ie);
                    }
                    retryCount--;
                }
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }
            // The loop above waits for a normal session state before continuing.

        }

        // Command 0 sets each affected pair's in-consistency-group value to true, and any other
        // command sets it to false.
        boolean inHWCGSetting = (memberSessionCmd == 0);

        // Keyed by the element ID of the volume the command addresses: the source going forward,
        // the target in reverse. This lets per-volume results be traced back to their pair by
        // storage identifier.
        Hashtable<String, PairExtended> sourceIDMapToPairLocal = new Hashtable<String, PairExtended>();
        int[] ccaArray = new int[pairs.size()];
        int[] tgtCCAarray = new int[pairs.size()];

        Iterator<PairExtended> iter = pairs.iterator();
        int i = 0;
        while (iter.hasNext()) {
            PairExtended pair = iter.next();
            // A volume ID that fails to parse is logged and left out of the map. The index still
            // advances, so both arrays stay in step with the pair order.
            try {
                String mdmID;
                if (sequenceDirection) {
                    ccaArray[i] = ESSHelper.parseCCA(pair.getSourceID());
                    tgtCCAarray[i] = ESSHelper.parseCCA(pair.getTargetID());
                    mdmID = ESSVolumeIdentification.buildElementIDFromKey(pair.getSourceID());
                    sourceIDMapToPairLocal.put(mdmID, pair);
                } else {
                    ccaArray[i] = ESSHelper.parseCCA(pair.getTargetID());
                    tgtCCAarray[i] = ESSHelper.parseCCA(pair.getSourceID());
                    mdmID = ESSVolumeIdentification.buildElementIDFromKey(pair.getTargetID());
                    sourceIDMapToPairLocal.put(mdmID, pair);
                }

            } catch (VolumeBuildException vbe) {
                Log.exception(this, "hwManageSessionMemberCmd", vbe);
            }
            i++;
        }
        CommandResult cR = hwManageSessionMemberCmd(memberSessionCmd, ccaArray, tgtCCAarray);

        if (cR.getResultType() == 0) {
            // the whole command succeeded, so all the pairs get the same setting
            for (PairExtended p : pairs) {
                p.setNewIsInHWConsistencyGroup(inHWCGSetting);
            }
        } else {
            String hexStrCode = null;
            // On a failed command 0 with return code 0fcb, manage the session and retry once
            if (memberSessionCmd == 0) {
                // Get the return codes for the pairs.
                byte[] sense = cR.getByteArrayReturnInfo();
                hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
                // The session retry runs only for command 0 with return code 0fcb, and only when a
                // hardware session name is set. If the session command fails, the original result
                // and return code are kept.
                if (hexStrCode != null && hexStrCode.equals("0fcb") && getHWCGName() != null) {
                    CommandResult result = null;
                    try {
                        result = hwManageSessionCmd(0, getHWCGName());
                        Log.info(this, "start", result.toString());
                    } catch (HWException hwe) {
                        Log.exception(this, "start", hwe);
                    }
                    if (result != null && result.getResultType() == 0) {
                        // now try the member command again
                        cR = hwManageSessionMemberCmd(memberSessionCmd, ccaArray, tgtCCAarray);
                        // A successful retry returns early and skips the per-volume parsing. A
                        // failed retry replaces the return code with the one from the second
                        // attempt.
                        if (cR.getResultType() == 0) {
                            // the whole command succeeded, so all the pairs get the same setting

                            for (PairExtended p : pairs) {
                                p.setNewIsInHWConsistencyGroup(inHWCGSetting);
                            }
                            return cR;
                        } else {
                            sense = cR.getByteArrayReturnInfo();
                            hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
                        }
                    }

                }
            }
            //If we have made it here, then parse the results.

            CommandResult[] resultArray = cR.getTheResults();
            // Per-volume results are matched to pairs by storage identifier text, which must match
            // the element ID format used as the map key. The return code is only set on the
            // command 0 path, so for other commands failed volumes get no message here.
            if (resultArray != null) {
                for (int i1 = 0; i1 < resultArray.length; i1++) {
                    if (resultArray[i1].getResultType() == 0) {
                        String key = resultArray[i1].getStorageIdentifier().toString();

                        PairExtended pair = sourceIDMapToPairLocal.get(key);

                        pair.setNewIsInHWConsistencyGroup(inHWCGSetting);
                    } else {
                        // this volume failed, record the hardware return code on its pair
                        if (hexStrCode != null) {
                            String key = resultArray[i1].getStorageIdentifier().toString();
                            PairExtended pair = sourceIDMapToPairLocal.get(key);
                            pair.setNewMsgIDWithHWReturnCode("IWNR2074E", new Date(), hexStrCode);
                        }

                    }

                }

            }
            //Return the result so it can be dealt with, with the upper layers.

        }

        // Returned whether or not it succeeded, so callers must check the result type.
        return cR;

    }

    /**
     * Copies both collections into int arrays in iteration order and delegates to the array form.
     * The two sizes are not checked against each other.
     */
    private CommandResult hwManageSessionMemberCmd(int memberSessionCmd, Collection<Integer> vols, Collection<Integer> tgtVols) throws HWException {

        //convert the collection of volumes to an int array
        Integer[] temp = vols.toArray(new Integer[vols.size()]);
        int[] ccas = new int[vols.size()];
        for (int i = 0; i < vols.size(); i++) {
            ccas[i] = (temp[i]).intValue();
        }

        //convert the collection of target volumes to an int array
        Integer[] tgtTemp = tgtVols.toArray(new Integer[tgtVols.size()]);
        int[] tgtccas = new int[tgtVols.size()];
        for (int i = 0; i < tgtVols.size(); i++) {
            tgtccas[i] = (tgtTemp[i]).intValue();
        }


        return hwManageSessionMemberCmd(memberSessionCmd, ccas, tgtccas);
    }
}
