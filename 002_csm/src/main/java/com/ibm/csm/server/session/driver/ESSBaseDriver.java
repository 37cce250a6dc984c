package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.CopyTypeFlags;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.BinarySessionOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.internal.CCWBuildBufferResult;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.PropertyReader;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Base driver to be the parent of all ESS driver implementations. This driver
 * will hold the information for the source box and LSS and target box and LSS
 * and have the ability to run a command against the devices depending on the
 * direction of the command and the currently assigned source and target boxes
 * and LSSs.
 * 
 */
public abstract class ESSBaseDriver extends DriverControl {

    private static final long serialVersionUID = 1L;

    protected static final int WAIT_TIME_ESS_STARTUP_SECS = 60;

    /**
     * This refers to the same array as SenseHelper's, so a change through either name affects
     * both.
     */
    protected static final int[] BYTE_9_ERROR_CODES = SenseHelper.BYTE_9_ERROR_CODES;

    /**
     * Source LSS and box name of the driver. Used CCA here to discern between
     * differing directions and if need be, make decisions based on which
     * direction the driver should be issuing the command to the storage.
     */
    protected String sourceBox;

    /**
     * SSIDs, like the LSS fields, are set only from the parsed driver name.
     */
    protected int sourceSSID;

    protected int sourceLSS;

    /**
     * Target LSS and box name of the driver. Used CCA here to discern between
     * differing directions and if need be, make decisions based on which
     * direction the driver should be issuing the command to the storage.
     */
    protected String targetBox;

    protected int targetSSID;

    protected int targetLSS;

    ESSBaseDriver(String driverName, String sessionName, String sequenceName) {
        // set super class driver name
        super(driverName, sessionName, sequenceName);
        // The null check runs only after the super constructor has already received the name.
        if (driverName == null) {
            throw new IllegalArgumentException("Driver name cannot be null.");
        }

        // now parse the driver name and set the source and target ints and
        // names
        Log.entry(this, "ESSBaseDriver", driverName);

        // A driver named after its session, its sequence, or "session:sequence" has no box/LSS in
        // its name. Its box fields stay null and its LSS and SSID fields stay 0. sessionName and
        // sequenceName must be non-null, or equals throws.
        if (!sessionName.equals(driverName) && !sequenceName.equals(driverName)
                && !driverName.equals(sessionName + ":" + sequenceName)) {
            // The parsed array is indexed by ESSHelper constants, and each slot must hold a String
            // or an Integer as cast here.
            Object[] result = ESSHelper.parseName(driverName);
            sourceBox = (String) result[ESSHelper.SOURCE_BOX];
            sourceLSS = (Integer) result[ESSHelper.SOURCE_LSS];
            sourceSSID = (Integer) result[ESSHelper.SOURCE_SSID];
            targetBox = (String) result[ESSHelper.TARGET_BOX];
            targetLSS = (Integer) result[ESSHelper.TARGET_LSS];
            targetSSID = (Integer) result[ESSHelper.TARGET_SSID];
        }

        Log.exit(this, "ESSBaseDriver");
    }

    /**
     * Base implementation of the startup() method.
     */
    @Override
    public void startup() {

        Log.entry(this, "startup():ESSBaseDriver");

        try {
            boolean sequenceDirection = SessionDBCmdHandler
                    .findSequenceDirection(sessionName, sequenceName);
            ESSManager ess = CSM.getEssHwMgr();

            // Wait for the ESS manager to enable.
            int essManagerMaxWait = 15;
            // The manager is polled at most 15 times, 3 seconds apart, so startup waits up to
            // about 45 seconds before this. An interrupt is logged and the polling continues.
            for (int i = 0; i < essManagerMaxWait && ess == null; i++) {
                Log.warning(this, "startup()",
                        "ESSManager is null; waiting for startup: count=" + i);
                ess = CSM.getEssHwMgr();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    Log.exception(this, "startup().sleep", ex);
                }
            }

            // If the manager never appears, startup returns without waiting on any box.
            if (ess != null) {
                // Determine the relevant CU by the direction of the sequence,
                // in case one of the CUs is behaving poorly.
                String essName = sequenceDirection ? sourceBox : targetBox;

                Log.debug(
                        this,
                        "startup()",
                        new StringBuffer(
                                "Waiting for ESS to complete initialization: ess=")
                                .append(essName).toString());
                // Waits up to WAIT_TIME_ESS_STARTUP_SECS (60) seconds. A timeout is only logged,
                // and startup still completes.
                if (ess.waitForStartup(essName, WAIT_TIME_ESS_STARTUP_SECS)) {
                    Log.debug(this, "startup()", new StringBuffer(
                            "ESS has completed initialization: ess=").append(
                            essName).toString());
                } else {
                    Log.error(this, "startup()", new StringBuffer(
                            "ESS has not started up yet: ess=")
                            .append(essName).toString());
                }
            }
        } catch (CSMDBException e) {
            Log.exception(this, "exception getting sequence "
                    + "direction during driver startup", e);
        }

        Log.exit(this, "startup():ESSBaseDriver");
    }

    /**
     * Reference to the HW layer interface.
     */
    private transient ESSManager hwProxy = null;

    /**
     * Get a reference to the ESS HW MGR. Obtains a new reference only if the
     * reference is null. Returns the reference if the reference is non-null.
     * 
     * @return the ESS HW MGR reference
     */
    public ESSMgrInterface hwGetProxy() {
        // The reference is cached after the first non-null lookup. It is transient, so a
        // deserialized driver looks it up again. A null lookup is retried on the next call.
        if (hwProxy == null) {
            hwProxy = CSM.getEssHwMgr();
        }
        return hwProxy;
    }

    /**
     * Regardless of the Exception thrown, return an HWException with the
     * appropriate messageID to the caller.
     * 
     * @param e
     *            thrown when sending a command to the HW layer
     * 
     * @return HWException appropriate for reporting to the engine.
     */
    public static HWException hwProxyException(Exception e) {
        Log.exception("ESSBaseDriver", "hwProxyException", e);

        String msgID;
        // A null proxy surfaces as a NullPointerException on the first proxy call and maps to
        // IWNR2310E. Every other exception maps to IWNR2311E.
        if (e instanceof NullPointerException) {
            msgID = "IWNR2310E";
            // HW Proxy object is null
        } else {
            msgID = "IWNR2311E";
        }
        HWException hwEx = new HWException(msgID);
        Log.exit("ESSBaseDriver", "hwProxyException");
        return hwEx;
    }

    /**
     * Little method to easily convert an int array to a String. The String is
     * space delimited
     * 
     * @param intArray
     * @return String.
     */
    String intArrayToString(int[] intArray) {

        // Each value is followed by a space, so {3, 10} gives "3 10 " and an empty array gives "".
        // A null array throws.
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < intArray.length; i++) {
            str.append(intArray[i]);
            str.append(" ");
        }
        return str.toString();
    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @throws ControlException
     */
    Collection<CmdResult> copyCmd(Collection<PairExtended> pairs,
            String pendState, CopyTypeFlags flags, String successMsgID,
            String cmdTimestamp) throws ControlException {
        // true here is the direction argument, so roles stay as stored and the command is
        // executed, not only prepped.
        return copyCmd(true, pairs, pendState, flags, successMsgID, cmdTimestamp);
    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param doNotExecuteReturnCCWs
     *            If true only the command will be prepped and return the
     *            command control writes only, it will not actually be sent to
     *            the device.
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean doNotExecuteReturnCCWs,
            boolean direction, Collection<PairExtended> pairs,
            String pendState, CopyTypeFlags flags, String successMsgID,
            String cmdTimestamp) throws ControlException {

        return copyCmd(doNotExecuteReturnCCWs, direction, pairs, pendState,
                flags, successMsgID, cmdTimestamp, false);

    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean direction,
            Collection<PairExtended> pairs, String pendState,
            CopyTypeFlags flags, String successMsgID, String cmdTimestamp)
            throws ControlException {

        return copyCmd(false, direction, pairs, pendState, flags, successMsgID,
                cmdTimestamp, false);

    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean direction,
            PairExtended pair, String pendState, CopyTypeFlags flags,
            String successMsgID, String cmdTimestamp) throws ControlException {

        return copyCmd(direction, pair, pendState, flags, successMsgID,
                cmdTimestamp, false);

    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean direction,
            PairExtended pair, String pendState, CopyTypeFlags flags,
            String successMsgID, String cmdTimestamp, boolean softDelete)
            throws ControlException {

        // wrap the pair in a collection and ship it off for processing
        List<PairExtended> pairs = new ArrayList<PairExtended>(1);
        pairs.add(pair);
        return copyCmd(false, direction, pairs, pendState, flags, successMsgID,
                cmdTimestamp, softDelete);

    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param doNotExecuteReturnCCWs
     *            If true only the command will be prepped and return the
     *            command control writes only, it will not actually be sent to
     *            the device.
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @return The status messages to return to RM
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean doNotExecuteReturnCCWs,
            boolean direction, Collection<PairExtended> pairs,
            String pendState, CopyTypeFlags flags, String successMsgID,
            String cmdTimestamp, boolean softDelete) throws ControlException {

        return copyCmd(doNotExecuteReturnCCWs, direction, pairs, pendState,
                flags, successMsgID, cmdTimestamp, softDelete, 0);
    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @return The status messages to return to RM
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean direction,
            Collection<PairExtended> pairs, String pendState,
            CopyTypeFlags flags, String successMsgID, String cmdTimestamp,
            boolean softDelete) throws ControlException {

        return copyCmd(false, direction, pairs, pendState, flags, successMsgID,
                cmdTimestamp, softDelete, 0);
    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @return The status messages to return to RM
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean direction,
            Collection<PairExtended> pairs, String pendState,
            CopyTypeFlags flags, String successMsgID, String cmdTimestamp,
            boolean softDelete, int backupID) throws ControlException {

        return copyCmd(false, direction, pairs, pendState, flags, successMsgID,
                cmdTimestamp, softDelete, backupID);
    }

    /**
     * True only for PPRC flags with command 1 and option 44 set, and none of options 6, 7 or 8.
     */
    protected boolean pprcCommandMayCauseTFDMismatch(CopyTypeFlags flags) {
        if (!(flags instanceof PPRCFlags)) {
            return false;
        }
        if (flags.getCommand() != 1) {
            return false;
        }
        if (!flags.hasOption(44)) {
            return false;
        }
        if (flags.hasOption(6)) {
            return false;
        }
        if (flags.hasOption(8)) {
            return false;
        }
        if (flags.hasOption(7)) {
            return false;
        }
        return true;
    }

    /**
     * A pair counts as active if either its current or its new state is Prepared or Preparing.
     * Null is never active.
     */
    protected boolean isPairActive(PairExtended pair) {
        if (pair == null) {
            return false;
        }
        if ("Prepared".equals(pair.getState())) {
            return true;
        } else if ("Preparing".equals(pair.getState())) {
            return true;
        } else if ("Prepared".equals(pair.getNewState())) {
            return true;
        } else if ("Preparing".equals(pair.getNewState())) {
            return true;
        }
        return false;
    }

    /**
     * Helper method to issue the perpetual actions against the hardware
     * interface depending on which boolean is set.
     * 
     * @param doNotExecuteReturnCCWs
     *            If true only the command will be prepped and return the
     *            command control writes only, it will not actually be sent to
     *            the device.
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * 
     * @return The status messages to return to RM
     * @throws ControlException
     */
    protected Collection<CmdResult> copyCmd(boolean doNotExecuteReturnCCWs,
            boolean direction, Collection<PairExtended> pairs,
            String pendState, CopyTypeFlags flags, String successMsgID,
            String cmdTimestamp, boolean softDelete, int backupID)
            throws ControlException {

        Log.entry(this, "copyCmd", "Timestamp = " + cmdTimestamp
                + " softDelete = " + softDelete + " doNotExecuteReturnCCWs = "
                + doNotExecuteReturnCCWs);

        // All messages set by this call share this one timestamp parsed from cmdTimestamp.
        Date cmdResultTimestamp = RMUtil.parseFormattedDate(cmdTimestamp);

        Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

        // An empty collection makes no hardware call and changes no pair.
        if (pairs.isEmpty()) {
            Log.exit(this, "copyCmd",
                    "There are no pairs to issue the command to!");
            return additionalMessages;
        }

        // A bypassed terminate marks every given pair with successMsgID without contacting the
        // hardware. The TFD check and the no-copy split are skipped.
        if (bypassHardware(flags, softDelete)) {
            setPairResults(pairs, successMsgID, cmdResultTimestamp);
            Log.exit(
                    this,
                    "copyCmd",
                    "Bypassing the hardware and setting pairs to "
                            + "success.");
            return additionalMessages;
        }
        // assemble the CCA lists that will be sent to the HW layer; pairs
        // using the No Copy flag are kept in a separate list.
        CCAPairList ccaPairs = new CCAPairList();
        CCAPairList ccaPairsNoCopy = new CCAPairList();

        // this table is used by the code to link the sourceIDs back to pairs
        // so they can be updated with the current status and possible error
        // codes.
        Hashtable<String, PairExtended> sourceIDMapToPairLocal = new Hashtable<String, PairExtended>();

        boolean possibleTFDMismatch = pprcCommandMayCauseTFDMismatch(flags);
        if (possibleTFDMismatch) {
            Log.warning(this, "copyCmd",
                    "PPRC flags specified may cause a TFD mismatch!");
        }

        // This list is used to reference the pairs that will be sent to the
        // hardware layer, so their states can be updated after the HW layer
        // does its processing.
        ArrayList<PairExtended> pairsSentToHWLayer = new ArrayList<PairExtended>();

        // Records whether option 7 was set before the no-copy batch may swap it, so it can be
        // restored afterwards.
        boolean fullCopySet = false;
        if (flags.hasOption(7)) {
            fullCopySet = true;
        }

        for (PairExtended pair : pairs) {
            // Get the volume pairs into a list that will be sent to the
            // necessary HW layer.
            CCAPairList ccaList = ccaPairs;
            // Only PPRC commands 1 and 2 can divert a pair into the no-copy list. The no-copy list
            // therefore stays empty for FlashCopy and SafeGuarded Copy, and those branches send
            // only ccaPairs. The property is read per pair, so one call can split pairs of
            // different session/sequence keys across the two lists.
            if (flags instanceof PPRCFlags
                    && isPPRCResyncOrEstablishCommand((PPRCFlags) flags)) {
                String nocopykey = CmdChecker.getNoCopyKeyForSession(
                        pair.getSessionName(), pair.getSequenceName());
                boolean nocopy = CSMConfiguration.get(nocopykey, false);
                if (nocopy) {
                    Log.warning(this, "copyCmd", "Property " + nocopykey
                            + " is true.");
                    Log.warning(this, "copyCmd", "Using No Copy flag "
                            + "with session " + pair.getSessionName()
                            + " sequence " + pair.getSequenceName());
                    ccaList = ccaPairsNoCopy;
                }
            }

            // When the command may cause a TFD mismatch, only active pairs (Prepared or Preparing,
            // current or new state) are sent. Each other pair gets IWNR2118E and a cleared pending
            // state, and is left out of both CCA lists, the result map and pairsSentToHWLayer.
            if (possibleTFDMismatch
                    && !isPairActive(pair)) {
                pair.setNewMsgID("IWNR2118E", cmdResultTimestamp);
                pair.setNewPendingState("");
                additionalMessages.add(pair.getLastResult());

                //
                // The command is not sent to the HW layer for this pair.
                // Allow the state monitoring to update the state of the pair.
                //
                continue;
            }

            String sID;
            // The ID used as the map key comes from the same side that is placed first in the CCA
            // pair. Hardware results are matched back by the identifier of that first-listed
            // volume, so the two choices must swap together.
            if (direction) {
                sID = pair.getSourceID();
                ccaList.addPair(pair.getSrcCCA(), pair.getTgtCCA());
            } else {
                sID = pair.getTargetID();
                ccaList.addPair(pair.getTgtCCA(), pair.getSrcCCA());
            }

            // if there was a pending state sent in, set it on each pair
            if (pendState != null) {
                pair.setNewPendingState(pendState);
            }

            // If the element ID cannot be built, the pair is still sent and listed in
            // pairsSentToHWLayer but has no map entry. Per-device results for it then land in the
            // "unknown pair" branch, and it gets no per-pair message from them.
            try {
                String mdmID = ESSVolumeIdentification
                        .buildElementIDFromKey(sID);
                sourceIDMapToPairLocal.put(mdmID, pair);
            } catch (VolumeBuildException vbe) {
                Log.exception(this, "copyCmd", vbe);
            }

            pairsSentToHWLayer.add(pair);

        } // for each pair

        // Reached when every pair was filtered out by the TFD check. No hardware call is made, and
        // only the IWNR2118E results are returned.
        if (ccaPairs.size() == 0 && ccaPairsNoCopy.size() == 0) {
            Log.exit(this, "copyCmd");
            return additionalMessages;
        }

        CommandResult result = null;
        ArrayList<CommandResult> hwResults = new ArrayList<CommandResult>();

        // Final part of this method is to actually issue out commands to the
        // hardware layer and get back each device's results. This will be
        // different for PPRC, FC so we need to make the hardware layer method
        // calls accordingly
        try {
            // Up to two PPRC calls are made: the normal batch first, then the no-copy batch. Both
            // results go into hwResults. result holds the last one, so the null check below only
            // needs one call to have returned.
            if (flags instanceof PPRCFlags) {
                if (ccaPairs.size() > 0) {
                    result = hwPPRCCmd(direction, (PPRCFlags) flags,
                            ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs());
                    hwResults.add(result);
                }
                if (ccaPairsNoCopy.size() > 0) {
                    // The flags object is shared with the first batch, so this swap must come
                    // after the ccaPairs call. Option 6 is added only when 7 was present, so a
                    // no-copy batch whose flags lacked 7 is sent with its options unchanged.
                    if (flags.hasOption(7)) {
                        flags.removeOption(7);
                        flags.addOption(6);
                    }
                    result = hwPPRCCmd(direction, (PPRCFlags) flags,
                            ccaPairsNoCopy.getSrcCCAs(),
                            ccaPairsNoCopy.getTgtCCAs());
                    hwResults.add(result);
                }
            } else if (flags instanceof FCFlags) {
                result = hwFCCmd(direction, (FCFlags) flags,
                        ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs(),
                        doNotExecuteReturnCCWs);
                hwResults.add(result);
            } else if (flags instanceof SGCFlags) {
                result = hwSGCCmd(direction, (SGCFlags) flags,
                        ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs(), backupID);
                hwResults.add(result);
            }
        } catch (HWException hwe) {
            Log.exception(this, "copyCmd", hwe);
            // if we go here then we know everything was not okay so let's
            // update all the pairs that were a part of this request.
            setPairResults(pairsSentToHWLayer, hwe.msgID, cmdResultTimestamp);
            CmdResult cr = new CmdResult();
            cr.setMsgKey(hwe.msgID);
            additionalMessages.add(cr);
            return additionalMessages;
        } finally {
            // restore the option that was swapped for the No Copy pairs
            if (fullCopySet && !flags.hasOption(7)) {
                if (flags.hasOption(6)) {
                    flags.removeOption(6);
                }
                flags.addOption(7);
            }
        }
        // result stays null when the flags are none of PPRC, FC or SGC, or when no hardware call
        // was made. That path raises IWNR2999E.
        if (result != null && !hwResults.isEmpty()) {

            for (CommandResult hwResult : hwResults) {
                // With per-device results, each pair's outcome comes from its own entry. Pairs
                // that were sent but have no entry keep whatever message they had before.
                if (hwResult.getTheResults() != null) {
                    // Set the individual pair's resultTypes if we got any
                    // coming up
                    int resultLength = hwResult.getTheResults().length;

                    CommandResult[] theResults = hwResult.getTheResults();

                    for (int i = 0; i < resultLength; i++) {
                        StringBuffer text = new StringBuffer();
                        text.append("Results for pair: ");
                        text.append(theResults[i].getStorageIdentifier()
                                .toString()).append(" ");
                        text.append(theResults[i].getMsgKey()).append(" ");
                        text.append("rc = ").append(
                                Integer.toString(theResults[i]
                                        .getCommandReturnCode())).append(" ");
                        text.append("inserts = ").append(
                                Arrays.toString(theResults[i].getInserts()));

                        Log.info(this, "copyCmd", text.toString());

                        String key = theResults[i].getStorageIdentifier()
                                .toString();
                        PairExtended pair = sourceIDMapToPairLocal.get(key);

                        if (pair != null) {
                            // add this result into the list that will get
                            // returned by this method.
                            if (theResults[i].getResultType() != CmdResult.INFO) {

                                additionalMessages.add(theResults[i]);
                                // an error was observed for this pair
                                pair.setNewPendingState("");
                                byte[] sense = theResults[i]
                                        .getByteArrayReturnInfo();

                                if (sense != null) {

                                    String hexStrByteNine = null;

                                    String completeSenseStr = ByteArrayConverter
                                            .buildSenseDataString(sense);

                                    Log.debug(this, "copyCmd",
                                            "Sense data was returned for this pair."
                                                    + completeSenseStr);

                                    String hexStrCode = null;

                                    // The reason code is rendered in hex and zero-filled to 4
                                    // characters. For example, code 47 gives "2f" before padding.
                                    try {
                                        ControlUnitSense sd = new ControlUnitSense(
                                                sense);
                                        int code = sd.getReasonCode();
                                        hexStrByteNine = SenseHelper
                                                .getHexStrByteNineOrNull(sd);
                                        hexStrCode = Integer.toHexString(code);
                                        hexStrCode = StateMonitor
                                                .zeroFillString(hexStrCode, 4);
                                    } catch (UnknownSenseFormatException e) {
                                        Log.exception(this, "copyCmd", e);
                                        // use the entire sense bits
                                        hexStrCode = completeSenseStr;
                                    } catch (IllegalArgumentException iae) {
                                        // Most likely this pair contained no
                                        // formatted sense data.
                                        // Format the returned String correctly
                                        // if formatted as ESS sense data
                                        // otherwise set it to the entire sense
                                        // string.
                                        if (completeSenseStr
                                                .startsWith("ecfedcad")) {
                                            hexStrCode = completeSenseStr
                                                    .substring(9, 17);
                                        } else {
                                            hexStrCode = completeSenseStr;
                                        }
                                    }

                                    // Message priority: a byte-nine value gives IWNR2114E with
                                    // both codes. Otherwise long-busy sense gives IWNR2117E with
                                    // an empty code. Everything else gives IWNR2108E with the
                                    // reason code.
                                    if (null != hexStrByteNine) {
                                        pair.setNewMsgIDWithHWReturnCode(
                                                "IWNR2114E", cmdResultTimestamp,
                                                hexStrCode, hexStrByteNine);
                                    } else if (SenseHelper.isLongBusy(sense)) {
                                        // Long Busy sense bit set. Set message
                                        // ID so it will appear on the Sessions
                                        // screen, but no message or explanation.
                                        pair.setNewMsgIDWithHWReturnCode(
                                                "IWNR2117E", cmdResultTimestamp,
                                                "");
                                    } else {
                                        pair.setNewMsgIDWithHWReturnCode(
                                                "IWNR2108E", cmdResultTimestamp,
                                                hexStrCode);
                                    }

                                } else {
                                    // There was no sense; still set the Pair
                                    // in an error status.
                                    Log.debug(
                                            this,
                                            "copyCmd",
                                            "There was no sense data for the pair, "
                                                    + "using Command Return Code, which is "
                                                    + theResults[i]
                                                            .getCommandReturnCode());
                                    pair.setNewMsgIDWithHWReturnCode(
                                            "IWNR2108E", cmdResultTimestamp,
                                            Integer.toString(theResults[i]
                                                    .getCommandReturnCode()));

                                }

                                // the command failed for this pair, so clear
                                // its new timestamp.
                                pair.setNewTimestamp("");
                            } else {
                                // only overwrite msgID if no error
                                pair.setNewMsgID(successMsgID, cmdResultTimestamp);
                            }
                        } else {
                            Log.error(
                                    this,
                                    "copyCmd",
                                    "ERROR: HWLayer "
                                            + "returned an unknown pair.");
                        }
                    }
                } else if (hwResult.getResultType() != CmdResult.INFO) {
                    additionalMessages.add(new CmdResult(hwResult.getMsgKey(),
                            hwResult.getInserts()));
                    for (PairExtended pe : pairsSentToHWLayer) {
                        pe.setNewPendingState("");
                        pe.setNewMsgIDWithHWReturnCode("IWNR2109E",
                                cmdResultTimestamp, hwResult.getMsgKey());
                    }
                } else if (doNotExecuteReturnCCWs) {
                    if (hwResult instanceof CCWBufferResult) {
                        additionalMessages
                                .add(new CCWBuildBufferResult(
                                        (CCWBufferResult) hwResult,
                                        getSourceBox(), getSourceLSS(),
                                        ccaPairs.getSrcCCAs(), getTargetBox(),
                                        getTargetLSS(), ccaPairs.getTgtCCAs(),
                                        sourceIDMapToPairLocal));
                    }
                } else {
                    setPairResults(pairsSentToHWLayer, successMsgID,
                            cmdResultTimestamp);
                }
            }

        } else {
            Log.error(
                    this,
                    "copyCmd",
                    "ERROR: The result came back null. This is very bad.");

            throw new ControlException("IWNR2999E", new String[0]);
        }

        Log.exit(this, "copyCmd");
        return additionalMessages;
    }

    protected Collection<CmdResult> setRPFCCharacteristicCmd(boolean direction,
            Collection<PairExtended> pairs, String cmdTimestamp,
            PPRCSetCharacteristicsFlags flags) throws ControlException {

        final String METHOD = "setRPFCCharacteristicCmd";

        Log.entry(this, METHOD, "Timestamp = " + cmdTimestamp);

        Collection<CmdResult> additionalMessages = new ArrayList<CmdResult>();

        if (pairs.isEmpty()) {
            Log.exit(this, METHOD, "There are no pairs to issue the command to!");
            return additionalMessages;
        }

        CCAPairList ccaPairs = new CCAPairList();

        // Only pairs whose session/sequence has the userpfc property set are sent. Others are
        // skipped silently, and when none remain no hardware call is made.
        for (PairExtended pair : pairs) {
            String rpfckey = CmdChecker.getPropertyKeyForSessionSequence(
                    pair.getSessionName(), pair.getSequenceName(), "userpfc");
            boolean rpfc = CSMConfiguration.get(rpfckey, false);
            if (rpfc) {
                Log.warning(this, METHOD, "Property " + rpfckey
                        + " is true.");
                Log.warning(this, METHOD, "Using PPRC Set Characteristic "
                        + "RPFC with session " + pair.getSessionName()
                        + " sequence " + pair.getSequenceName());
            } else {
                continue;
            }

            // Direction swaps the CCA roles the same way as copyCmd.
            if (direction) {
                ccaPairs.addPair(pair.getSrcCCA(), pair.getTgtCCA());
            } else {
                ccaPairs.addPair(pair.getTgtCCA(), pair.getSrcCCA());
            }
        }

        if (ccaPairs.size() == 0) {
            Log.exit(this, METHOD);
            return additionalMessages;
        }

        CommandResult result = null;
        ArrayList<CommandResult> hwResults = new ArrayList<CommandResult>();

        // Final part of this method is to actually issue out commands to the
        // hardware layer and get back each device's results. This will be
        // different for PPRC, FC so we need to make the hardware layer method
        // calls accordingly
        try {
            if (ccaPairs.size() > 0) {
                result = hwPPRCSetCharacteristicsCmd(direction, flags,
                        ccaPairs.getSrcCCAs(), ccaPairs.getTgtCCAs());
                hwResults.add(result);
            }
        } catch (HWException hwe) {
            Log.exception(this, METHOD, hwe);
            CmdResult cr = new CmdResult();
            cr.setMsgKey(hwe.msgID);
            additionalMessages.add(cr);
            return additionalMessages;
        }

        for (CommandResult hwResult : hwResults) {
            if (hwResult.getTheResults() != null) {
                for (CommandResult r : hwResult.getTheResults()) {
                    if (r.getResultType() != CmdResult.INFO) {
                        additionalMessages.add(r);
                    }
                }
            } else if (hwResult.getResultType() != CmdResult.INFO) {
                additionalMessages.add(new CmdResult(hwResult.getMsgKey(),
                        hwResult.getInserts()));
            }
        }

        Log.exit(this, METHOD);
        return additionalMessages;
    }


    /**
     * A special case for the terminate CSM command. Checks if a terminate
     * command is being deleted. If it is then check if a property is set to
     * bypass the hardware layer for committing this command. If that is true
     * then set results to the pairs to indicate sucess and leave.
     * 
     * @param flags
     * @param softDelete
     *            true=ignore the CSM property and never commit this to the
     *            hardware; false=check the property.
     * @return true means bypass the HW Layer
     */
    private boolean bypassHardware(CopyTypeFlags flags, boolean softDelete) {

        boolean bypassHardware = false;

        // Only terminate commands can be bypassed. The ignore-keep-on-hardware property is checked
        // first and forces the command to the hardware even for a soft delete. softDelete in turn
        // wins over the bypass property.
        if (isHWTerminateCmd(flags)) {
            if (isIgnoreKeepOnHWPropertySet()) {
                /**
                 * If there is a property telling CSM to ignore keep-on-hardware
                 * constraints, then we will send the command to the hardware
                 * layer regardless.
                 */
                bypassHardware = false;
            } else if (softDelete) {
                // a soft delete is never committed to the hardware
                bypassHardware = true;
            } else {
                Boolean bypassHwProp = isBypassHwPropertySet();
                bypassHardware = bypassHwProp;
            }
        }

        return bypassHardware;
    }

    /**
     * Determine if the flags indicates the terminate CSM command.
     * 
     * @return true if this is a terminate command
     */
    private boolean isHWTerminateCmd(CopyTypeFlags flags) {

        // Terminate is command 3 for PPRC flags and command 2 for FlashCopy and SafeGuarded Copy
        // flags. Any other flag type is never a terminate.
        boolean isTerminate = false;

        if (flags instanceof PPRCFlags) {
            if (flags.getCommand() == 3) {
                isTerminate = true;
            }
        } else if (flags instanceof FCFlags) {
            if (flags.getCommand() == 2) {
                isTerminate = true;
            }
        } else if (flags instanceof SGCFlags) {
            if (flags.getCommand() == 2) {
                isTerminate = true;
            }
        }
        return isTerminate;
    }

    /**
     * This method determines if the Java property is on meaning bypass the
     * hardware cmd for terminate CSM command.
     * 
     * @return true if the property is on.
     */
    private boolean isBypassHwPropertySet() {

        // The value is read on every call. Boolean.valueOf accepts only "true" in any case, so any
        // other text, a missing value or any Throwable means no bypass.
        boolean bypass = false;
        try {
            PropertyReader csmProps = CSMConfiguration
                    .getUpdatedCSMProperties();
            String bypassStr = csmProps.getPropertyValue(
                    "csm.server.terminate.bypass", "false");
            if (Boolean.valueOf(bypassStr)) {
                bypass = true;
            }
        } catch (Throwable t) {
            // swallow and report and continue
            Log.exception(this, "bypassHwPropSet", t);
        }
        return bypass;
    }

    /**
     * Determine if the property to ignore keep-on-hardware constraints is set
     * for this session sequence.
     * 
     * @return true if the property is on.
     */
    protected boolean isIgnoreKeepOnHWPropertySet() {

        String prop = CmdChecker.getPropertyKeyForSessionSequence(sessionName, sequenceName,
                CSMConfiguration.IGNORE_KEEP_ON_HW);

        boolean val = CSMConfiguration.get(prop, false);

        Log.exit(this, "isIgnoreKeepOnHWPropertySet", "property "
                + prop + " is " + val);

        return val;

    }

    /**
     * Helper method to set the same message ID on every pair in the list.
     * 
     * @param pairs
     *            list of pairs sent to the HW layer that need to update to the
     *            message ID response from the hardware.
     * @param successMsgID
     *            the message ID to set for all of the pairs in this list.
     * @param cmdResultTimestamp
     *            timestamp to set for this command/results.
     */
    private void setPairResults(Collection<PairExtended> pairs,
            String successMsgID, Date cmdResultTimestamp) {

        for (PairExtended pair : pairs) {
            pair.setNewMsgID(successMsgID, cmdResultTimestamp);
        }
    }

    /**
     * Helper method to call freeze thaw cmds.
     * 
     * @throws HWException
     */
    protected CommandResult hwFreezeThawCmd(boolean direction,
            FreezeThawFlags ftFlags) throws HWException {
        return hwFreezeThawCmd(direction, ftFlags, false);
    }

    /**
     * Helper method to call freeze thaw cmds.
     * 
     * @throws HWException
     */
    protected CommandResult hwFreezeThawCmd(boolean direction,
            FreezeThawFlags ftFlags, boolean doNotExecuteReturnCCWs)
            throws HWException {

        final String METHOD = "hwFreezeThawCmd";

        ESSMgrInterface proxy = hwGetProxy();
        String sBox, tBox;
        int sLSS, tLSS, sSSID, tSSID;

        if (direction) {
            sBox = sourceBox;
            sLSS = sourceLSS;
            sSSID = sourceSSID;
            tBox = targetBox;
            tLSS = targetLSS;
            tSSID = targetSSID;
        } else {
            sBox = targetBox;
            sLSS = targetLSS;
            sSSID = targetSSID;
            tBox = sourceBox;
            tLSS = sourceLSS;
            tSSID = sourceSSID;
        }
        CommandResult hwResult = null;
        try {
            Log.info(this, METHOD,
                    "Sending PPRC command with the following parameters:",
                    new String[] { "Source box:   " + sBox,
                            "Source LSS:   0x" + Integer.toHexString(sLSS),
                            "Target box:   " + tBox,
                            "Target LSS:   0x" + Integer.toHexString(tLSS),
                            "Flags:        " + ftFlags });
            // In prep-only mode a CCW buffer is wrapped with the driver's stored orientation and
            // no CCAs or pair map. Any other prep result is returned as is.
            if (doNotExecuteReturnCCWs) {
                Log.info(this, METHOD,
                        "doNotExecuteReturnCCWs is true so will only prep the command and not run it on the hw");
                hwResult = proxy.prepFreezeThawCommand(0, ftFlags, sBox, sLSS,
                        sSSID, tBox, tLSS, tSSID);
                if (hwResult instanceof CCWBufferResult) {
                    return new CCWBuildBufferResult((CCWBufferResult) hwResult,
                            getSourceBox(), getSourceLSS(), null,
                            getTargetBox(), getTargetLSS(), null, null);
                }
            } else {
                hwResult = proxy.freezeThawCommand(ftFlags, sBox, sLSS, sSSID,
                        tBox, tLSS, tSSID);
            }

            Log.info(this, METHOD,
                    "Command result: " + hwResult.getMsgKey());
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }

    }

    /**
     * Determine if the binary option in the session sequence is set.
     * 
     * @param optionName
     * @return true if the option is set; otherwise false
     */
    protected boolean isBinaryOptionSet(String optionName) {

        final String METHOD = "isBinaryOptionSet";

        StateMgr sm = StateMgr.getStateMgr(sessionName);

        // No state manager, a missing option, or an option that is not a BinarySessionOption all
        // count as not set.
        if (sm != null) {
            try {
                BinarySessionOption binaryOption = 
                    (BinarySessionOption) sm.getCopyRules().getOptions()
                    .get(optionName);
                if (binaryOption == null) {
                    return false;
                } else {
                    return binaryOption.isSet();
                }
            } catch (ClassCastException cce) {
                Log.exception(this, METHOD, cce);
                return false;
            }
        }
        else {
            return false;
        }

    }

    /**
     * Check for the approved context of the FAIL IF TARGET ONLINE option. 
     * 
     * @return true if the option is set in any approved context
     */
    protected boolean isFailIfTargetOnlineSet() {

        /**
         * Look for the correct context of this option.
         *   FAIL_IF_TGT_ONLINE
         *   FAIL_IF_TGT_ONLINE1.2
         *   FAIL_IF_TGT_ONLINE2.1
         *       Context for "sequence" is OK too but not documented here.
         *   csm.server.fail_if_tgt_online
         */    

        if (getStateMgr().isMultiTargetMMRules()) {
            // With multi-target rules the sequence-specific option is checked first. For a
            // sequence named "1.2" the key is "FAIL_IF_TGT_ONLINE1.2". Then come the plain option
            // and the server-wide property, and any one of them being set is enough.
            return isBinaryOptionSet("FAIL_IF_TGT_ONLINE" + sequenceName) ||
                   isBinaryOptionSet("FAIL_IF_TGT_ONLINE") ||
                   CSMConfiguration.get("csm.server.fail_if_tgt_online", false);
        }
        else {
            // Without multi-target rules only the plain option and the server-wide property are
            // considered.
            return isBinaryOptionSet("FAIL_IF_TGT_ONLINE") ||
                   CSMConfiguration.get("csm.server.fail_if_tgt_online", false);
        }

    }

    /**
     * Commands 1 and 2 are treated alike for the no-copy and fail-if-target-online handling.
     */
    protected boolean isPPRCResyncOrEstablishCommand(PPRCFlags flags) {
        return ((flags.getCommand() == 1) ||
                (flags.getCommand() == 2));
    }

    /**
     * Helper method to call PPRC cmds.
     * 
     * @throws HWException
     */
    protected CommandResult hwPPRCCmd(boolean direction, PPRCFlags flags,
            int[] sourceCCA, int[] targetCCA) throws HWException {

        ESSMgrInterface proxy = hwGetProxy();
        String sBox, tBox;
        int sLSS, tLSS, sSSID, tSSID;

        if (direction) {
            sBox = sourceBox;
            sLSS = sourceLSS;
            sSSID = sourceSSID;
            tBox = targetBox;
            tLSS = targetLSS;
            tSSID = targetSSID;
        } else {
            sBox = targetBox;
            sLSS = targetLSS;
            sSSID = targetSSID;
            tBox = sourceBox;
            tLSS = sourceLSS;
            tSSID = sourceSSID;
        }
        
        /**
         * If the command is Establish or Resync and if the session-sequence
         * property is set to fail if the target is online, then add the option
         * for this command.
         */

        if (isPPRCResyncOrEstablishCommand(flags) &&
                isFailIfTargetOnlineSet()) {
            flags.addOption(100);
        }

        CommandResult hwResult = null;
        try {
            Log.debug(
                    this,
                    "hwPPRCCmd",
                    "Sending PPRC command with the following parameters:",
                    buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox,
                            tLSS, targetCCA, flags));
            hwResult = proxy.pprcCommand(flags, sBox, sLSS, sSSID, sourceCCA,
                    tBox, tLSS, tSSID, targetCCA);

            Log.info(this, "hwPPRCCmd",
                    "Command result: " + hwResult.getMsgKey());
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Helper method to call FC cmds.
     * 
     * @throws HWException
     */
    protected CommandResult hwFCCmd(boolean direction, FCFlags flags,
            int[] sourceCCA, int[] targetCCA, boolean doNotExecuteReturnCCWs)
            throws HWException {

        final String METHOD = "hwFCCmd";

        String sBox, tBox;
        int sLSS, tLSS;
        if (direction) {
            sBox = sourceBox;
            sLSS = sourceLSS;
            tBox = targetBox;
            tLSS = targetLSS;
        } else {
            sBox = targetBox;
            sLSS = targetLSS;
            tBox = sourceBox;
            tLSS = sourceLSS;
        }

        ESSMgrInterface proxy = hwGetProxy();
        CommandResult hwResult = null;
        try {
            Log.info(this, METHOD,
                    "Sending FlashCopy command with the following parameters:",
                    buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox,
                            tLSS, targetCCA, flags));
            // The hardware call takes the source box and both LSSs. tBox appears only in the trace
            // lines.
            if (doNotExecuteReturnCCWs) {
                Log.info(this, METHOD,
                        "doNotExecuteReturnCCWs is true so will only prep the command and not run it on the hw");
                hwResult = proxy.prepFCCommand(0, flags, sBox, sLSS,
                        sourceCCA, tLSS, targetCCA);
            } else {
                hwResult = proxy.fcCommand(flags, sBox, sLSS, sourceCCA, tLSS,
                        targetCCA);
            }

            Log.info(this, METHOD,
                    "Command result: " + hwResult.getMsgKey());
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Helper method to call SGC cmds.
     * 
     * @throws HWException
     */
    protected CommandResult hwSGCCmd(boolean direction, SGCFlags flags,
            int[] sourceCCA, int[] targetCCA, int backupID) throws HWException {

        String sBox, tBox;
        int sLSS, tLSS;
        if (direction) {
            sBox = sourceBox;
            sLSS = sourceLSS;
            tBox = targetBox;
            tLSS = targetLSS;
        } else {
            sBox = targetBox;
            sLSS = targetLSS;
            tBox = sourceBox;
            tLSS = sourceLSS;
        }

        ESSMgrInterface proxy = hwGetProxy();
        CommandResult hwResult = null;
        try {
            Log.info(this, "hwSGCCmd",
                    "Sending SafeGuarded Copy command with the "
                            + "following parameters:",
                    buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox,
                            tLSS, targetCCA, flags, backupID));
            // backupID is passed through unchanged as the first argument of the recovery command.
            hwResult = proxy.sgcRecoveryCommand(backupID, flags, sBox, sLSS,
                    sourceCCA, tLSS, targetCCA);

            Log.info(this, "hwSGCCmd",
                    "Command result: " + hwResult.getMsgKey());
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Helper method to do some fancy strings for the command trace information.
     * 
     * @param direction
     * @param sBox
     * @param sLSS
     * @param sourceCCA
     * @param tBox
     * @param tLSS
     * @param targetCCA
     * @param flags
     * @return the trace lines
     */
    private String[] buildCmdTraceInfo(boolean direction, String sBox,
            int sLSS, int[] sourceCCA, String tBox, int tLSS, int[] targetCCA,
            CopyTypeFlags flags) {

        return new String[] {
                "A - B direction: " + direction,
                "Source:          " + sBox + "   LSS 0x"
                        + Integer.toHexString(sLSS),
                "Source CCAs:     " + intArrayToString(sourceCCA),
                "Target:          " + tBox + "   LSS 0x"
                        + Integer.toHexString(tLSS),
                "Target CCAs:     " + intArrayToString(targetCCA),
                "Flags:           " + flags,
                "Sequence:        " + sequenceName };
    }

    private String[] buildCmdTraceInfo(boolean direction, String sBox,
            int sLSS, int[] sourceCCA, String tBox, int tLSS, int[] targetCCA,
            CopyTypeFlags flags, int backupID) {

        return new String[] {
                "A - B direction: " + direction,
                "Source:          " + sBox + "   LSS 0x"
                        + Integer.toHexString(sLSS),
                "Source CCAs:     " + intArrayToString(sourceCCA),
                "Target:          " + tBox + "   LSS 0x"
                        + Integer.toHexString(tLSS),
                "Target CCAs:     " + intArrayToString(targetCCA),
                "Flags:           " + flags,
                "Sequence:        " + sequenceName,
                "BackupID\t\t  " + Integer.toString(backupID) };
    }

    protected String[] buildCmdTraceInfo(int backupID, String sBox, int sLSS,
            int[] sourceCCA, CopyTypeFlags flags) {

        // These trace lines always report direction true and have no target entries.
        return new String[] {
                "A - B direction: true",
                "Source:          " + sBox + "   LSS 0x"
                        + Integer.toHexString(sLSS),
                "Source CCAs:     " + intArrayToString(sourceCCA),
                "Flags:           " + flags,
                "Sequence:        " + sequenceName,
                "BackupID\t\t  " + Integer.toString(backupID) };
    }

    protected String[] buildCmdTraceInfo(int backupID, String sBox, int sLSS,
            int[] sourceCCA) {

        return new String[] {
                "A - B direction: true",
                "Source:          " + sBox + "   LSS 0x"
                        + Integer.toHexString(sLSS),
                "Source CCAs:     " + intArrayToString(sourceCCA),
                "Sequence:        " + sequenceName,
                "BackupID\t\t  " + Integer.toString(backupID) };
    }

    /**
     * Helper method to call PPRC set characteristics command
     * 
     * @param direction
     *            Indicates to issue the command to the devices with the source
     *            and target roles intact, or swapped.
     * @throws HWException
     */
    protected CommandResult hwPPRCSetCharacteristicsCmd(boolean direction,
            PPRCSetCharacteristicsFlags flags, int[] sourceCCA, int[] targetCCA)
            throws HWException {

        final String METHOD = "hwPPRCSetCharacteristicsCmd";

        ESSMgrInterface proxy = hwGetProxy();
        String sBox, tBox;
        int sLSS, tLSS;

        if (direction) {
            sBox = sourceBox;
            sLSS = sourceLSS;
            tBox = targetBox;
            tLSS = targetLSS;
        } else {
            sBox = targetBox;
            sLSS = targetLSS;
            tBox = sourceBox;
            tLSS = sourceLSS;
        }

        CommandResult hwResult = null;
        try {
            Log.info(this, METHOD,
                    "Sending FlashCopy command with the following parameters:",
                    buildCmdTraceInfo(direction, sBox, sLSS, sourceCCA, tBox,
                            tLSS, targetCCA, flags));
            // Unlike the FlashCopy call, this command takes both boxes.
            hwResult = proxy.setCharacteristicCommand(flags, sBox, sLSS,
                    sourceCCA, tBox, tLSS, targetCCA);

            Log.info(this, METHOD,
                    "Command result: " + hwResult.getMsgKey());
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Container class to hold lists of integers for source and target volumes
     * that can be easily returned in an integer array format.
     * 
     */
    private static class CCAPairList {
        private ArrayList<Integer> sourceCCAs;

        private ArrayList<Integer> targetCCAs;

        public CCAPairList() {
            sourceCCAs = new ArrayList<Integer>();
            targetCCAs = new ArrayList<Integer>();
        }

        public void addPair(int srcCCA, int tgtCCA) {
            sourceCCAs.add(srcCCA);
            targetCCAs.add(tgtCCA);
        }

        public int[] getSrcCCAs() {
            return integerListToIntArray(sourceCCAs);
        }

        public int[] getTgtCCAs() {
            return integerListToIntArray(targetCCAs);
        }

        /**
         * Both lists always grow together, so the source list's size is the pair count.
         */
        public int size() {
            return sourceCCAs.size();
        }

        /**
         * Each call builds a new array, so callers may alter it without touching the list.
         */
        protected int[] integerListToIntArray(Collection<Integer> list) {
            int[] arr = new int[list.size()];
            int index = 0;
            for (int i : list) {
                arr[index++] = i;
            }
            return arr;
        }
    }

    /**
     * Update a single pair in the database.
     * 
     * @param pair
     *            the pair to update
     */
    protected void updatePairInDB(PairExtended pair) {

        // A single pair goes through the same bulk update used for lists.
        ArrayList<PairExtended> list = new ArrayList<PairExtended>(1);
        list.add(pair);

        updatePairsInDB(list);
    }

    /**
     * Compare this drivers source box+LSS with the box+LSS sent in.
     * 
     * @param sourceBox
     *            box of source to compare
     * @param sourceLSS
     *            LSS of source to compare
     * @return true if this driver works for these sources.
     */
    public boolean compareSourceBoxAndLSS(String sourceBox, int sourceLSS) {
        // A null box never matches, even when this driver's box is null.
        if (sourceBox != null && sourceBox.equals(this.sourceBox)
                && sourceLSS == this.sourceLSS) {
            return true;
        }
        return false;
    }

    /**
     * Compare this drivers target box+LSS with the box+LSS sent in.
     * 
     * @param targetBox
     *            box of target to compare
     * @param targetLSS
     *            LSS of Target to compare
     * @return true if this driver works for these targets.
     */
    public boolean compareTargetBoxAndLSS(String targetBox, int targetLSS) {
        // A null box never matches, even when this driver's box is null.
        if (targetBox != null && targetBox.equals(this.targetBox)
                && targetLSS == this.targetLSS) {
            return true;
        }
        return false;
    }

    public static String parseSenseForHWReturnCode(byte[] sense) {

        // Null sense returns null. The other cases follow copyCmd's decoding without the byte-nine
        // and long-busy checks.
        String hexStrCode = null;

        if (sense != null) {

            String completeSenseStr = ByteArrayConverter
                    .buildSenseDataString(sense);

            Log.debug("ESSBaseDriver", "start",
                    "Sense data was returned for this pair."
                            + completeSenseStr);

            try {
                ControlUnitSense sd = new ControlUnitSense(sense);
                int code = sd.getReasonCode();
                hexStrCode = Integer.toHexString(code);
                hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
            } catch (UnknownSenseFormatException e) {
                Log.exception("ESSBaseDriver", "copyCmd", e);
                // use the entire sense bits
                hexStrCode = completeSenseStr;
            } catch (IllegalArgumentException iae) {
                // Most likely this pair contained no formatted sense data.
                // Format the returned String correctly if formatted as ESS
                // sense data otherwise set it to the entire sense string.
                if (completeSenseStr.startsWith("ecfedcad")) {
                    // Keeps the eight characters at indexes 9 to 16, as in copyCmd.
                    hexStrCode = completeSenseStr.substring(9, 17);
                } else {
                    hexStrCode = completeSenseStr;
                }
            }
        }

        return hexStrCode;
    }

    public String getSourceBox() {
        return sourceBox;
    }

    public String getTargetBox() {
        return targetBox;
    }

    public int getSourceLSS() {
        return sourceLSS;
    }

    public int getTargetLSS() {
        return targetLSS;
    }

    /**
     * Refresh the given pairs from the session cache and return them as a new
     * collection of PairExtended.
     * 
     * @param pairs
     *            a collection of PairLocal of a type extended from PairLocal
     * 
     * @return a newly created collection populated with the PairExtended
     *         versions of the pairs passed in, refreshed to the current state
     */
    public <P extends PairLocal> Collection<PairExtended> refreshPairInfo(
            Collection<P> pairs) {
        final String METHOD = "refreshPairInfo";

        Log.entry(this, "refreshPairInfo");

        Collection<PairExtended> pairsToReturn = new ArrayList<PairExtended>(
                pairs.size());

        // The returned wrappers are built from what the repository returns, in its order, not from
        // the instances passed in.
        Collection<PairLocal> pairLocals = Repository.pair.refreshPairs(pairs,
                sessionName);

        for (PairLocal p : pairLocals) {
            pairsToReturn.add(new PairExtended(p));
        }
        Log.exit(this, "refreshPairInfo");

        return pairsToReturn;
    }
}
