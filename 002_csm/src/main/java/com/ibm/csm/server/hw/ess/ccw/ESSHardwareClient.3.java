package com.ibm.csm.server.hw.ess.ccw;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.query.VolumeConfigurationData;
import com.ibm.ess.api.query.result.VolumeConfigurationDataResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.util.ArrayList;
import java.util.List;

public class ESSHardwareClient extends HardwareClient
        implements IAsyncPPRC, IFlashCopy, IPPRC {
    // max number of times to retry on a long busy
    public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.ess.longbusy.retry.attempts", 10); //$NON-NLS-1$

    private ESSAPIClient apiClient;

    /**
     * Returns null when no memory map exists. Otherwise the map must be an ESSMemoryMap, or the
     * cast throws ClassCastException.
     */
    protected ESSConfig getESSConfig() {
        DeviceMemoryMap memMap = getMemoryMap();
        if (null == memMap) {
            return null;
        }

        return ((ESSMemoryMap) memMap).getEssBitmap();
    }

    protected int getVolumeDeviceType(final ESSConfig essBitmap, final String boxName, final int sourceLogicalSubsystem) {
        return ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem);
    }

    /**
     * Non-positive times return at once, which also avoids the IllegalArgumentException that
     * Thread.sleep throws for negative values. Subclasses may override this to change the retry
     * pause.
     */
    protected void sleep(long timeInMS) throws InterruptedException {
        if (timeInMS > 0) {
            Thread.sleep(timeInMS);
        }
    }

    /**
     * Performed flash copy operation.
     * @param flags input params
     * @param boxName box name
     * @param sourceLogicalSubsystem from source LSS
     * @param sourceVolumeID from source volume id
     * @param targetLogicalSubsystem to target LSS
     * @param targetVolumeID to target volume id
     * @return command result
     */
    public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID) {
        // The sequence number comes from the flags, no prebuilt CCWs are used, and the command is
        // always sent.
        int seqNum = flags.getSequenceNumber();
        return fcCommand(flags, boxName, sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem, targetVolumeID, null, seqNum, false);
    }

    /**
     * Performed flash copy operation.
     * @param flags input params
     * @param boxName box name
     * @param sourceLogicalSubsystem from source LSS
     * @param sourceVolumeID from source volume id
     * @param ccws prebuilt CCW buffer, or null to build one
     * @param sequence seq num
     * @param prepCCW is prep
     * @return command result
     */
    public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final CCWBuffer ccws, final int sequence, final boolean prepCCW) {
        // Target LSS 0 and null target volumes are passed on, so this form fits calls whose CCWs
        // need no target, or prebuilt ccws.
        return fcCommand(flags, boxName, sourceLogicalSubsystem, sourceVolumeID, 0, null, ccws, sequence, prepCCW);
    }

    /**
     * The caller-supplied identifier replaces the default one only when the array lines up
     * one-to-one with sourceVolumeID and the entry at index is not null.
     */
    private static StorageIdentification buildStorageIdentifier(final String sourceBoxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final StorageIdentification[] storageIdentifiers, final int index) {
        // Create the source volume identification object
        StorageIdentification storageID = new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[index]);
        // If we have extra identification data in the storageIdentifiers array, then let's use that
        if (storageIdentifiers != null
                && (storageIdentifiers.length == sourceVolumeID.length)
                && storageIdentifiers[index] != null) {
            storageID = storageIdentifiers[index];
        }
        return storageID;
    }

    /**
     * Every per-volume result copies the return code, message key, inserts, string code and byte
     * info from mainResult. For example, 3 source volumes give 3 results and tracer text
     * "[0]=vol:result[1]=...". A null sourceVolumeID returns an empty array and leaves the tracer
     * and list untouched.
     */
    private static CommandResult[] buildResultObjects(final CommandResult mainResult, final String sourceBoxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final StringBuffer returnCodeTracer, final java.util.List<HWCmdResult> volumeResultList) {
        // In case the calling method sends a null sourceVolumeID array, then just return a zero length array
        if (null == sourceVolumeID) {
            return new CommandResult[0];
        }

        // Create an array of return objects, one object per source volume
        int volumeArrLen = sourceVolumeID.length;
        CommandResult[] theResults = new CommandResult[volumeArrLen];
        for (int i = 0; i < volumeArrLen; i++) {
            theResults[i] = new CommandResult(mainResult.getCommandReturnCode(), mainResult.getMsgKey(), mainResult.getInserts());
            theResults[i].setStringReturnCode(mainResult.getStringReturnCode());
            theResults[i].setByteArrayReturnInfo(mainResult.getByteArrayReturnInfo());
            ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i]);
            theResults[i].setStorageIdentifier(sourceVolume);
            returnCodeTracer.append('[').append(i).append("]=").append(sourceVolume.toString()).append(':').append(theResults[i].toString());
            if (volumeResultList != null) {
                volumeResultList.add(theResults[i]);
            }
        }

        return theResults;
    }

    /**
     * Queries the hardware for the logical subsystem device configuration.<br/>
     * This is a blocking call that will not return until the complete operation is completed.
     * @param boxName The ESS box name
     * @param lssNumber The logical subsystem number
     * @param deviceID The storage control address
     * @param deviceType The storage device type
     * @return array of objects containing the configuration data
     */
    protected final ESSVolumeIdentification[][] queryVolumeConfiguration(final String boxName, final int[] lssNumber,
            final int[] deviceID, final int[] deviceType) {
        // Verify input
        if ((lssNumber == null) || (deviceID == null) || (deviceType == null)
                || (lssNumber.length != deviceID.length) || (lssNumber.length != deviceType.length)) {
            // Null or mismatched inputs return an empty outer array, not null. Zero-length inputs
            // pass this check and are still sent as an empty command set.
            return new ESSVolumeIdentification[0][];
        }

        final int arrLen = lssNumber.length;

        long timestamp1 = System.currentTimeMillis();
        HWLog.log.entry(this, "queryVolumeConfiguration()", new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(") Entering command: boxName=").append(boxName) //$NON-NLS-1$
                .append(", numberDevices=").append(arrLen) //$NON-NLS-1$
                .toString());

        VolumeConfigurationData[] volConfQuery = new VolumeConfigurationData[arrLen];
        for (int i = 0; i < arrLen; i++) {
            volConfQuery[i] = new VolumeConfigurationData(new int[0], deviceType[i], lssNumber[i], deviceID[i]);
        }

        // The cast relies on Java array covariance, so each VolumeConfigurationData element must
        // itself be a CCWBuffer.
        CCWReturn[] result = apiClient.invokeCommand((CCWBuffer[]) volConfQuery);

        int numberVolumesReturned = 0;
        int numberLssErrors = 0;
        // The outer index matches the input index. Failed entries get a zero-length inner array,
        // so callers can iterate over every entry without null checks.
        ESSVolumeIdentification[][] essVols = new ESSVolumeIdentification[arrLen][];
        for (int lss=0; lss<arrLen; lss++) {

            if (result[lss].getReturnCode() != 0) {
                HWLog.log.error(this, "queryVolumeConfiguration()", new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: boxName=") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(boxName).append(", index=").append(lss) //$NON-NLS-1$
                        .append(", lssNumber=").append(lssNumber[lss]) //$NON-NLS-1$
                        .append(", deviceID=").append(deviceID[lss]) //$NON-NLS-1$
                        .append(", deviceType=").append(deviceType[lss]) //$NON-NLS-1$
                        .append("; rc=").append(result[lss].getReturnCode()) //$NON-NLS-1$
                        .append(", sense=").append(ByteArrayConverter.buildSenseDataString(result[lss].getResponseData())) //$NON-NLS-1$
                        .toString());
                numberLssErrors++;
                essVols[lss] = new ESSVolumeIdentification[0];
            }
            else {
                // This cast is made only after a zero return code.
                VolumeConfigurationDataResult.VolumeConfigData[] volConfig = ((VolumeConfigurationDataResult) result[lss]).getVolumeConfigData();
                int volArrLen = volConfig.length;

                essVols[lss] = new ESSVolumeIdentification[volArrLen];
                for (int vol = 0; vol < volArrLen; vol++) {
                    numberVolumesReturned++;
                    essVols[lss][vol] = new ESSVolumeIdentification(boxName, volConfig[vol].getSsid(), volConfig[vol].getLssNumber(),
                            volConfig[vol].getVolumeNumber());

                    // Set the volume serial if valid.
                    if (volConfig[vol].isVolumeSerialValid()
                            && volConfig[vol].isCKD()) {
                        essVols[lss][vol].setVolumeSerial(volConfig[vol].getVolumeSerial());
                        // If this is an alias, then mark it as such
                        if (!volConfig[vol].isVolumeBase()) {
                            essVols[lss][vol].setAlias(true);
                        }
                    }
                    else {
                        // No valid volume serial
                        essVols[lss][vol].setVolumeSerial("undefined");
                    }
                }
            }
        }

        HWLog.log.exit(this, "queryVolumeConfiguration()", new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(") Exiting method: boxName=").append(boxName) //$NON-NLS-1$
                .append(", numberDevices=").append(arrLen) //$NON-NLS-1$
                .append(", numberVolumesReturned=").append(numberVolumesReturned) //$NON-NLS-1$
                .append(", numberLssErrors=").append(numberLssErrors) //$NON-NLS-1$
                .append("; runtime=").append(System.currentTimeMillis() - timestamp1) //$NON-NLS-1$
                .toString());

        return essVols;
    }

    public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
            final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID, final CCWBuffer ccws,
            final int sequence, final boolean prepCCW) {
        final String METHOD = "fcCommand"; //$NON-NLS-1$
        final String PARMS = "(FCFlags,String,int,int[],int,int[],CCWBuffer,int,boolean)"; //$NON-NLS-1$

        // sourceVolumeID must not be null. When targetVolumeID is given, it needs at least as many
        // entries as sourceVolumeID, because it is indexed by the same counter.
        int arrLen = sourceVolumeID.length;

        long totalRuntime = 0;
        StringBuffer sourceVolumes = new StringBuffer();
        StringBuffer targetVolumes = new StringBuffer();
        for (int i = 0; i < arrLen; i++) {
            sourceVolumes.append('[').append(i).append("]=").append(sourceVolumeID[i]).append(','); //$NON-NLS-1$
            if (targetVolumeID != null) {
                targetVolumes.append('[').append(i).append("]=").append(targetVolumeID[i]).append(','); //$NON-NLS-1$
            }
        }

        StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$
                .append(") Command Information: boxName=").append(boxName) //$NON-NLS-1$
                .append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem) //$NON-NLS-1$
                .append(", targetLogicalSubsystem=").append(targetLogicalSubsystem) //$NON-NLS-1$
                .append(", sourceVolumeID=").append(sourceVolumes.toString()) //$NON-NLS-1$
                .append(", targetVolumeID=").append(targetVolumes.toString()) //$NON-NLS-1$
                .append(", flags=").append(flags.toString()) //$NON-NLS-1$
                .append(", ccws Passed IN=").append(null == ccws ? "No" : "Yes") //$NON-NLS-1$
                .append(", backupID IN=").append(sequence); //$NON-NLS-1$

        Log.entry(this, METHOD + PARMS, traceBuffer.toString());

        ESSCommandBuffer commandBuffer = new ESSCommandBuffer(boxName, sourceLogicalSubsystem, 0,
                sourceVolumeID, boxName, targetLogicalSubsystem, 0, targetVolumeID);

        ESSConfig essBitmap = getESSConfig();
        int volDeviceType = getVolumeDeviceType(essBitmap, boxName, sourceLogicalSubsystem);

        CommandResult theResult;
        // A negative device type ends the call with IWNH1039E before any CCW is built or sent.
        if (volDeviceType < 0) {
            theResult = new CommandResult("IWNH1039E", new String[] { ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem), // $NON-NLS-1$
                    getHardwareLocationAlias() });
            Log.exit(this, METHOD + PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString()); //$NON-NLS-1$
            return theResult;
        }

        int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);

        // Use the passed in CCWs on the first attempt, if any
        CCWBuffer command = ccws;

        // With the default of 10 attempts and a 2000 ms pause after each unfinished attempt, a
        // volume set that never completes waits about 20 seconds in sleeps alone. The final
        // attempt also pauses before the loop ends. If the limit is configured as 0 or less, no
        // command is sent and only the empty buffer is analysed.
        for (int retryAttempt = 0;retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS;retryAttempt++) {
            if (command == null) {
                try {
                    command = ESSCcwBuilder.fcCommand(flags, boxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(),
                            targetLogicalSubsystem, commandBuffer.getTargetVolumeID(), ccwLssDeviceType, sequence);
                } catch (CommandCreationException ex) {
                    theResult = new CommandResult("IWNH1551E", new String[] { // $NON-NLS-1$
                            ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem) + "-" //$NON-NLS-1$
                                    + ESSElementCreator.getLssElementID(boxName, targetLogicalSubsystem),
                            getHardwareLocationAlias(), ex.getMessage() });
                    Log.exit(this, METHOD + PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString()); //$NON-NLS-1$
                    return theResult;
                }
                // A builder that returns no CCWs without throwing is reported as IWNH1217E,
                // carrying the numeric command code from the flags.
                if (command == null) {
                    theResult = new CommandResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand()) }); //$NON-NLS-1$
                    Log.exit(this, METHOD + PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString()); //$NON-NLS-1$
                    return theResult;
                }
                // prepCCW is honoured only when the CCWs had to be built here on the first pass.
                // If ccws was passed in, the command is sent even when prepCCW is true.
                if (prepCCW) {
                    Log.exit(this, "fcCommand", "returning CCW"); //$NON-NLS-1$ //$NON-NLS-2$
                    return new CCWBufferResult(command);
                }
            }

            Log.info(this, METHOD + PARMS, "retryAttempt: " + retryAttempt); //$NON-NLS-1$

            long commandRuntime1 = System.currentTimeMillis();
            FlashCopyResult ccwResult = (FlashCopyResult) apiClient.invokeCommand(command);
            long commandRuntime2 = System.currentTimeMillis();
            totalRuntime += commandRuntime2 - commandRuntime1;

            // Only filter / strip out the volumes that return good results
            // on non-final attempt for the generation of the CommandResult objects
            if (retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS - 1) {
                commandBuffer.addResults(ccwResult);
            }
            else {
                // On the last permitted attempt the forcing variant is used instead of the
                // filtering one, so the returns from this attempt are recorded even for volumes
                // that still did not succeed, and analyzeCCWResults below sees them.
                commandBuffer.addResultsForce(ccwResult);
            }

            // Leaving here when nothing remains skips the pause, so a fully successful attempt
            // returns at once.
            if (commandBuffer.getRemainingSize() == 0) {
                break;
            }

            // Clearing the command makes every later attempt rebuild its CCWs from commandBuffer's
            // source and target IDs. The passed-in ccws are therefore sent at most once.
            command = null;
            if (commandBuffer.isClusterLSSRedrive()) {
                // ccwLssDeviceType was computed once before the loop and is not recomputed after
                // this reconfiguration, so rebuilt CCWs keep the original device type.
                runClusterLSSConfig();
            }
            try {
                // An interrupt during the pause is only logged and the retries carry on.
                // Thread.sleep clears the thread's interrupt status when it throws, so callers do
                // not see that status afterwards.
                sleep(2000);
            } catch (InterruptedException e) {
                Log.exception(this, METHOD + PARMS, e);
            }
        }

        // Analyze the returned results.
        StringBuffer returnCodeTracer = new StringBuffer();
        // The original sourceVolumeID is passed here, not the remaining subset, so results are
        // keyed by the caller's full volume list.
        theResult = analyzeCCWResults(commandBuffer.getCcwReturn(), boxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null);
        Log.exit(this, METHOD + PARMS, new StringBuffer("Result=").append(theResult.toString()) //$NON-NLS-1$
                .append(", CommandRuntime=").append(totalRuntime) //$NON-NLS-1$
                .append(", Trace=").append(traceBuffer.toString()) //$NON-NLS-1$
                .append(", ReturnCodes=").append(returnCodeTracer) //$NON-NLS-1$
                .toString());

        return theResult;
    }

    /**
     * Performs flash copy operations
     *
     * @param flags flags
     * @param boxName the name of the box
     * @param sourceLogicalSubsystem 1-dimensional array of sources logical subsystem ids
     * @param sourceVolumeID 2-dimensional array of volumes assigned to each source logical subsystem
     * @param targetLogicalSubsystem 1-dimensional array of target logical subsystem ids
     * @param targetVolumeID 2-dimensional array of volumes assigned to each target logical subsystem
     * @return the command result
     */
    @Deprecated
	public CommandResult fcCommand(final FCFlags flags, final String boxName, final int[] sourceLogicalSubsystem,
            final int[][] sourceVolumeID, final int[] targetLogicalSubsystem, final int[][] targetVolumeID) {
        // The bitmap is read directly rather than through getESSConfig and getVolumeDeviceType, so
        // overrides of those hooks do not apply here.
        ESSConfig essBitmap = ((ESSMemoryMap) getMemoryMap()).getEssBitmap();

        // Get the length of the main array
        int arrLen = sourceLogicalSubsystem.length;

        // Go through the input arrays to build a log trace and get the current device configuration
        StringBuffer pairTrace = new StringBuffer();
        int volumeCount = 0;
        int[] ccwLssDeviceType = new int[arrLen];
        // Validation stops at the first bad LSS index and returns before anything is sent.
        // targetLogicalSubsystem and targetVolumeID need at least as many entries as
        // sourceLogicalSubsystem.
        for (int i = 0; i < arrLen; i++) {
            // Validate input
            if (sourceVolumeID[i] == null) {
                return new CommandResult("IWNH1210E", new String[] { "sourceVolumeID[" + i + "]" }); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (targetVolumeID[i] == null) {
                return new CommandResult("IWNH1210E", new String[] { "targetVolumeID[" + i + "]" }); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (sourceVolumeID[i].length == 0) {
                return new CommandResult("IWNH1212E", new String[] { "sourceVolumeID[" + i + "]" }); //$NON-NLS-1$
            }
            else if (sourceVolumeID[i].length != targetVolumeID[i].length) {
                return new CommandResult("IWNH1211E", new String[] { "sourceVolumeID[" + i + "]", "targetVolumeID[" + i + "]" }); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Build the log trace
            int volumeArrLen = sourceVolumeID[i].length;
            for (int v = 0; v < volumeArrLen; v++) {
                volumeCount++;
                pairTrace.append('[').append(i).append("]=") //$NON-NLS-1$
                        .append(new ESSVolumeIdentification(boxName, sourceLogicalSubsystem[i], sourceVolumeID[i][v]).toString()).append("->") //$NON-NLS-1$
                        .append(new ESSVolumeIdentification(boxName, targetLogicalSubsystem[i], targetVolumeID[i][v]).toString());
            }

            // Get the volume device type
            int volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem[i]);
            if (volDeviceType < 0) {
                CommandResult theResult = new CommandResult("IWNH1039E", new String[] { ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem[i]), // $NON-NLS-1$
                        getHardwareLocationAlias() });
                HWLog.log.exit(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer("Result=").append(theResult).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                return theResult;
            }

            // Get the CCW LSS Device type
            ccwLssDeviceType[i] = LSSConfig.getCcwLssDeviceType(volDeviceType);
        }

        StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()) //$NON-NLS-1$
                .append(") Command Information: boxName=").append(boxName) //$NON-NLS-1$
                .append(", flags=").append(flags.toString()) //$NON-NLS-1$
                .append(", pairTrace=").append(pairTrace.toString()); //$NON-NLS-1$
        HWLog.log.entry(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", traceBuffer.toString());

        // A slot stays null when its CCWs could not be built. The whole array is still sent, and
        // results for null slots are ignored below.
        CCWBuffer[] command = new CCWBuffer[arrLen];
        CommandResult[] theResultArray = new CommandResult[arrLen];
        for (int i = 0; i < arrLen; i++) {
            try {
                // This form always builds with sequence 0.
                command[i] = ESSCcwBuilder.fcCommand(flags, boxName, sourceLogicalSubsystem[i], sourceVolumeID[i],
                        targetLogicalSubsystem[i], targetVolumeID[i], ccwLssDeviceType[i], 0);
            }
            catch (CommandCreationException ex) {
                theResultArray[i] = new CommandResult("IWNH1551E", new String[] { // $NON-NLS-1$
                        ESSElementCreator.getLssElementID(boxName, sourceLogicalSubsystem[i]) + "-" //$NON-NLS-1$
                                + ESSElementCreator.getLssElementID(boxName, targetLogicalSubsystem[i]),
                        getHardwareLocationAlias(), ex.getMessage() });
                HWLog.log.trace(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(theResultArray[i]).toString());
                continue;
            }

            if (command[i] == null) {
                theResultArray[i] = new CommandResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand()) }); //$NON-NLS-1$
                HWLog.log.trace(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(theResultArray[i]).toString());
            }
        }

        long commandRuntime1 = System.currentTimeMillis();
        // Unlike the single-LSS form, this call is made once, with no long-busy retry.
        CCWReturn[] ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();

        // Analyze the returned results.
        StringBuffer returnCodeTracer = new StringBuffer();
        // Sized to the total number of volumes; for example, two LSSs with 3 and 4 volumes give 7.
        List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(volumeCount);
        boolean commandSuccessful = true;
        for (int i = 0; i < arrLen; i++) {
            if (command[i] == null) {
                // No command could be built for this source logical subsystem,
                // so set it as a bad result
                buildResultObjects(theResultArray[i], boxName, sourceLogicalSubsystem[i], sourceVolumeID[i], returnCodeTracer, volumeResultList);
                commandSuccessful = false;
            }
            else {
                theResultArray[i] = analyzeCCWResults(ccwResult[i], boxName, sourceLogicalSubsystem[i], sourceVolumeID[i], null, returnCodeTracer, volumeResultList);
                // Only message key IWNH1000I counts as success for an LSS.
                if (!theResultArray[i].getMsgKey().equals("IWNH1000I")) { //$NON-NLS-1$
                    commandSuccessful = false;
                }
            }
        }

        // On success the default result is returned with no per-volume list. On any failure the
        // list holds every volume, including those from LSSs that succeeded.
        CommandResult overallResult = new CommandResult();
        if (!commandSuccessful) {
            overallResult.setMsgKey("IWNH1001E"); //$NON-NLS-1$
            overallResult.setInserts(new String[0]);
            // Report the flattened per-volume results
            overallResult.setTheResults(volumeResultList.toArray(new CommandResult[volumeResultList.size()]));
        }

        HWLog.log.exit(this, "fcCommand(FCFlags,String,int[],int[][],int[],int[][])", new StringBuffer("Result=") //$NON-NLS-1$ //$NON-NLS-2$
                .append(overallResult.toString()).append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1) //$NON-NLS-1$
                .append(", Trace=").append(traceBuffer.toString()) //$NON-NLS-1$
                .append(", ReturnCodes=").append(returnCodeTracer) //$NON-NLS-1$
                .toString());
        return overallResult;
    }
}
