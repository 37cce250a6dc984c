package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.ess.ESSCommandRetryManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.AsyncPPRCStatus;
import com.ibm.ess.api.query.XDCOutOfSyncStatus;
import com.ibm.ess.api.query.XDCSessionsAndDevices;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

// The ESSHardwareClient is the central point where the ESS API is dealt with. It is
// responsible for issuing commands to the ESS API (for example, FlashCopy) and also,
// depending upon the results, processing the results of those commands.
public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC {
    // A reference to the connection through the ESS API.
    private ESSAPIClient apiClient;
    /**
     * Starts false.
     */
    private boolean isMultiTargetSupported = false;

    // This method queries the ESS XDC sessions and devices bitmap of one LSS.
    public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags,
                                                                       int sessionNumber,
                                                                       String essName,
                                                                       int lssNumber,
                                                                       int ssid) {
        // The trace text is reused as the prefix of every exit log line below. LSS and ssid are
        // written in hex with a 0x prefix.
        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("sessionNumber=");
        traceBuffer.append(sessionNumber);
        traceBuffer.append(", essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", lssNumber=0x");
        traceBuffer.append(Integer.toHexString(lssNumber));
        traceBuffer.append(", ssid=0x");
        traceBuffer.append(Integer.toHexString(ssid));
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        // Every return path below logs an exit with the same method signature string, so entry and
        // exit records pair up.
        HWLog.log.entry(this,
                         "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                         traceBuffer.toString());
        // Find the device corresponding to the incoming lss number.
        int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
        // If the deviceID is negative, than we must have hit an error. Exit with result.
        if (deviceAddress < 0) {
            // IWNH1552E is returned when no device address is found for the LSS. Its inserts are
            // the LSS element ID and the hardware location alias.
            QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                      "IWNH1552E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Try to find the type of device via the LSS Number.
        ESSConfig essBitmap = getESSConfig();
        int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
        if (deviceType < 0) {
            // IWNH1039E is returned when the device type for the LSS cannot be determined. Its
            // inserts are the same as above.
            QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                      "IWNH1039E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Check to see if the incoming device type is FB.
        int ccwDeviceType = 0;
        // The command takes 1 for a fixed-block device type and 0 for any other type.
        if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
            ccwDeviceType = 1;
        }
        CCWBuffer command = null;
        try {
            // The option is added to the flags passed in before their options array is read into
            // the command.
            if (isMultiTargetSupported()) {
                flags.addOption(1);
            }
            // Build an XDCSessionsAndDevices bitmap query for the ESS with
            // the correct LSS and device ID to search for.
            command = new XDCSessionsAndDevices(flags.getAllOptionsArray(),
                    ccwDeviceType,
                    lssNumber,
                    deviceAddress);
        } catch (CommandCreationException ex) {
            // IWNH1551E carries the exception message as a third insert, after the LSS element ID
            // and the hardware alias.
            QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                      "IWNH1551E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias(),
                                   ex.getMessage()});
            HWLog.log.exit(this,
                            "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // Only the invokeCommand call is timed. The difference in milliseconds is logged as
        // CommandRuntime.
        CCWReturn ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // Check if we were able to do the command.
        QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult();
        // Any nonzero return code is treated as a failure. The command return code, message key,
        // sense data and its string form are all recorded, and no bitmap is set.
        if (ccwResult.getReturnCode() != 0) {
            // We got an error, so lets process it.
            theResult.setCommandReturnCode(ccwResult.getReturnCode());
            // Sense data is fetched per device address, so the same address used to build the
            // command must be used here.
            byte[] senseData = ccwResult.getSenseData(deviceAddress);
            setMessageKey(theResult,
                          ccwResult.getReturnCode(),
                          ESSElementCreator.getLssElementID(essName, lssNumber),
                          senseData);
            String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
            theResult.setStringReturnCode(senseDataStr);
            theResult.setByteArrayReturnInfo(senseData);
            // Return codes accumulate with a '|' separator for the exit trace only. On success
            // this stays empty.
            returnCodeTracer.append(senseDataStr).append('|');
        } else {
            // Create a bitmap stream from the response.
            theResult.setBitmapStream(ByteArrayConverter.buildIntArrayFromByteArray(ccwResult.getResponseData()));
        }
        HWLog.log.exit(this,
                        "queryXDCSessionsAndDevices(SessionFlags,int,String,int,int)",
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult)
                                                          .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                          .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return theResult;
    }

    /**
     * Queries several LSSs of one ESS with a single invokeCommand call. The ssid array must be at
     * least as long as lssNumber, or the trace loop below throws ArrayIndexOutOfBoundsException.
     * Empty arrays still reach invokeCommand with an empty command array and return a result with
     * no message key set here.
     */
    public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, String essName, int[] lssNumber, int[] ssid) {
        int arrLen = lssNumber.length;
        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        for (int i = 0; i < arrLen; i++) {
            // Unlike the single-LSS form, the batch trace writes LSS and ssid values in decimal.
            traceBuffer.append(", lss[").append(i).append("]=").append(lssNumber[i]);
            traceBuffer.append(", ssid[").append(i).append("]=").append(ssid[i]);
        }
        HWLog.log.entry(this,
                         "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                         traceBuffer.toString());
        int[] deviceAddress = new int[arrLen];
        // The three arrays are parallel by LSS index. A slot of command stays null when that LSS
        // failed before a command was built. Its theResults slot is then non-null, so the response
        // loop never reads ccwResult for that index.
        CCWBuffer[] command = new CCWBuffer[arrLen];
        QueryXDCSessionsAndDevicesResult[] theResults = new QueryXDCSessionsAndDevicesResult[arrLen];
        // Do for each of the LSSs.
        for (int i = 0; i < arrLen; i++) {
            // Find the device corresponding to the incoming lss number.
            deviceAddress[i] = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber[i], this);
            // If the deviceID is negative, than we must have hit an error. Record the result.
            if (deviceAddress[i] < 0) {
                QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                          "IWNH1552E",
                          new String[]{ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                       getHardwareLocationAlias()});
                // Failures are logged at info rather than exit so the loop goes on to the
                // remaining LSSs. The error result is kept in theResults[i].
                HWLog.log.info(this,
                                "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                                new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
                theResults[i] = theResult;
            } else {
                // Try to find the type of device via the LSS Number.
                ESSConfig essBitmap = getESSConfig();
                int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber[i]);
                if (deviceType < 0) {
                    QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                              "IWNH1039E",
                              new String[]{ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                           getHardwareLocationAlias()});
                    HWLog.log.info(this,
                                    "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                                    new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
                    theResults[i] = theResult;
                } else {
                    // Check to see if the incoming device type is FB.
                    int ccwDeviceType = 0;
                    if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
                        ccwDeviceType = 1;
                    }
                    try {
                        if (isMultiTargetSupported()) {
                            // This runs once per LSS that gets this far, each time on the same
                            // flags object passed in. It happens before getAllOptionsArray is read
                            // for that command.
                            flags.addOption(1);
                        }
                        // Build an XDCSessionsAndDevices bitmap query for the ESS with
                        // the correct LSS and device ID to search for.
                        command[i] = new XDCSessionsAndDevices(flags.getAllOptionsArray(),
                                                               ccwDeviceType,
                                                               lssNumber[i],
                                                               deviceAddress[i]);
                    } catch (CommandCreationException ex) {
                        QueryXDCSessionsAndDevicesResult theResult = new QueryXDCSessionsAndDevicesResult(
                                  "IWNH1551E",
                                  new String[]{ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                               getHardwareLocationAlias(),
                                               ex.getMessage()});
                        HWLog.log.info(this,
                                        "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
                        theResults[i] = theResult;
                    }
                }
            }
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // All commands go out in one call. ccwResult[i] is read only for indexes whose command was
        // built, matching command[i].
        CCWReturn[] ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // process each result
        QueryXDCSessionsAndDevicesResult overallResult = new QueryXDCSessionsAndDevicesResult(theResults);
        for (int i = 0; i < arrLen; i++) {
            // If theResults[i] is non-null, we set new MessageKey and Inserts
            if (theResults[i] != null) {
                // Any per-LSS failure, whether found before sending or reported by the command,
                // sets the overall key to IWNH1001E with no inserts. Details stay in the
                // individual results. If every LSS succeeds, the overall key is left as the
                // constructor set it.
                overallResult.setMsgKey("IWNH1001E");
                overallResult.setInserts(new String[]{});
            } else {
                // Check if the command was successful.
                theResults[i] = new QueryXDCSessionsAndDevicesResult();
                if (ccwResult[i].getReturnCode() != 0) {
                    overallResult.setMsgKey("IWNH1001E");
                    overallResult.setInserts(new String[]{});
                    // Same error handling as the single-LSS query, applied to this LSS's own
                    // result and device address.
                    theResults[i].setCommandReturnCode(ccwResult[i].getReturnCode());
                    byte[] senseData = ccwResult[i].getSenseData(deviceAddress[i]);
                    setMessageKey(theResults[i],
                                  ccwResult[i].getReturnCode(),
                                  ESSElementCreator.getLssElementID(essName, lssNumber[i]),
                                  senseData);
                    String senseDataStr = ccwResult[i].getSenseDataString(deviceAddress[i]);
                    theResults[i].setStringReturnCode(senseDataStr);
                    theResults[i].setByteArrayReturnInfo(senseData);
                    returnCodeTracer.append(senseDataStr).append('|');
                } else {
                    // Create a bitmap stream from the response.
                    theResults[i].setBitmapStream(ByteArrayConverter.buildIntArrayFromByteArray(ccwResult[i].getResponseData()));
                }
            }
        }
        HWLog.log.exit(this,
                        "queryXDCSessionsAndDevices(SessionFlags,String,int[],int[])",
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(overallResult)
                                                                    .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                                    .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return overallResult;
    }

    // This method queries ESS XDC Out Of Sync Status.
    public QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(SessionFlags flags,
                                                                 int sessionNumber,
                                                                 String essName,
                                                                 int lssNumber,
                                                                 int ssid) {
        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("sessionNumber=");
        traceBuffer.append(sessionNumber);
        traceBuffer.append(", essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", lssNumber=0x");
        traceBuffer.append(Integer.toHexString(lssNumber));
        traceBuffer.append(", ssid=0x");
        traceBuffer.append(Integer.toHexString(ssid));
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        HWLog.log.entry(this,
                         "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                         traceBuffer.toString());
        // Find the device corresponding to the incoming lss number.
        int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
        // If the deviceID is negative, than we must have hit an error. Exit with result.
        if (deviceAddress < 0) {
            QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult(
                      "IWNH1552E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Try to find the type of device via the LSS Number.
        ESSConfig essBitmap = getESSConfig();
        int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
        if (deviceType < 0) {
            QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult(
                      "IWNH1039E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Check to see if the incoming device type is FB.
        int ccwDeviceType = 0;
        if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
            ccwDeviceType = 1;
        }
        CCWBuffer command = null;
        try {
            // Build an XDCOutOfSyncStatus query for the ESS with
            // the correct LSS and device ID to search for.
            command = new XDCOutOfSyncStatus(flags.getAllOptionsArray(),
                                             ccwDeviceType,
                                             sessionNumber,
                                             lssNumber,
                                             deviceAddress);
        } catch (CommandCreationException ex) {
            QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult(
                      "IWNH1551E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias(),
                                   ex.getMessage()});
            HWLog.log.exit(this,
                            "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // This call is made once, with no retry loop.
        CCWReturn ccwResult = apiClient.invokeCommand(command);
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // Check if we were able to do the command.
        QueryXDCOutOfSyncStatusResult theResult = new QueryXDCOutOfSyncStatusResult();
        if (ccwResult.getReturnCode() != 0) {
            // We got an error, so lets process it.
            theResult.setCommandReturnCode(ccwResult.getReturnCode());
            byte[] senseData = ccwResult.getSenseData(deviceAddress);
            setMessageKey(theResult,
                          ccwResult.getReturnCode(),
                          ESSElementCreator.getLssElementID(essName, lssNumber),
                          senseData);
            String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
            theResult.setStringReturnCode(senseDataStr);
            theResult.setByteArrayReturnInfo(senseData);
            returnCodeTracer.append(senseDataStr).append('|');
        } else {
            // Create a bitmap stream from the response.
            theResult.setBitmapStream(ByteArrayConverter.buildIntArrayFromByteArray(ccwResult.getResponseData()));
        }
        HWLog.log.exit(this,
                        "queryXDCOutOfSyncStatus(SessionFlags,int,String,int,int)",
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult)
                                                          .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                          .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return theResult;
    }

    // This method queries ESS Async PPRC state.
    public QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(SessionFlags flags,
                                                           int sessionNumber,
                                                           String essName,
                                                           int lssNumber,
                                                           int ssid) {
        // Used as the method name in the entry, exit and exception logs of this method.
        final String METHOD = "queryAsyncPPRCStatus";

        StringBuffer traceBuffer = new StringBuffer();
        traceBuffer.append('(');
        traceBuffer.append(getHardwareLocation());
        traceBuffer.append(") Command Information: ");
        traceBuffer.append("sessionNumber=");
        traceBuffer.append(sessionNumber);
        traceBuffer.append(", essName=");
        traceBuffer.append(essName);
        traceBuffer.append(", lssNumber=0x");
        traceBuffer.append(Integer.toHexString(lssNumber));
        traceBuffer.append(", ssid=0x");
        traceBuffer.append(Integer.toHexString(ssid));
        traceBuffer.append(", flags=");
        traceBuffer.append(flags.toString());
        HWLog.log.entry(this,
                         METHOD,
                         traceBuffer.toString());
        // Find the device corresponding to the incoming lss number.
        int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
        // If the deviceID is negative, than we must have hit an error. Exit with result.
        if (deviceAddress < 0) {
            QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult(
                      "IWNH1552E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            METHOD,
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Try to find the type of device via the LSS Number.
        ESSConfig essBitmap = getESSConfig();
        int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
        if (deviceType < 0) {
            QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult(
                      "IWNH1039E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias()});
            HWLog.log.exit(this,
                            METHOD,
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Check to see if the incoming device type is FB.
        int ccwDeviceType = 0;
        if (VolumeConfig.isDeviceTypeFixedBlock(deviceType)) {
            ccwDeviceType = 1;
        }
        CCWBuffer command = null;
        try {
            // Build an Async PPRC Status query for the ESS with
            // the correct LSS and device ID to search for.
            if (flags.isSpecificSessionId()) {
                command = new AsyncPPRCStatus(flags.getAllOptionsArray(),
                                              ccwDeviceType,
                                              lssNumber,
                                              deviceAddress,
                                              flags.getSpecificSessionId());
            } else {
                command = new AsyncPPRCStatus(flags.getAllOptionsArray(),
                                              ccwDeviceType,
                                              lssNumber,
                                              deviceAddress);
            }
        } catch (CommandCreationException ex) {
            QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult(
                      "IWNH1551E",
                      new String[]{ESSElementCreator.getLssElementID(essName, lssNumber),
                                   getHardwareLocationAlias(),
                                   ex.getMessage()});
            HWLog.log.exit(this,
                            METHOD,
                            new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        // Remember when you sent the command.
        long commandRuntime1 = System.currentTimeMillis();
        // reissue the command while the retry manager asks for a retry
        AsyncPPRCStatusResult ccwResult = null;
        // Reissues the command until the retry manager reports no further attempt. Each pass
        // either sleeps and advances to the next attempt, or calls finish() when no retry is
        // needed. The last result received is the one processed below.
        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        while (retryManager.hasNextAttempt()) {
            // The cast requires invokeCommand to return an AsyncPPRCStatusResult for this command
            // type. Any other CCWReturn type throws ClassCastException here.
            ccwResult = (AsyncPPRCStatusResult)apiClient.invokeCommand(command);
            retryManager.processResult(ccwResult);
            if (retryManager.isRetryNeeded()) {
                try {
                    sleep(retryManager.getSleepTimeMS());
                } catch (InterruptedException ie) {
                    Log.exception(this, METHOD, ie);
                    // The interrupt status is restored because catching the exception cleared it.
                    // The loop does not stop here; it still advances to the next attempt.
                    Thread.currentThread().interrupt();
                }
                retryManager.nextAttempt();
            } else {
                retryManager.finish();
            }
        }
        // The runtime logged on exit covers every attempt, including the sleeps between them, not
        // just the last command.
        long commandRuntime2 = System.currentTimeMillis();
        StringBuffer returnCodeTracer = new StringBuffer();
        // Check if we were able to do the command.
        QueryAsyncPPRCStatusResult theResult = new QueryAsyncPPRCStatusResult();
        if (ccwResult.getReturnCode() != 0) {
            // We got an error, so lets process it.
            theResult.setCommandReturnCode(ccwResult.getReturnCode());
            byte[] senseData = ccwResult.getSenseData(deviceAddress);
            setMessageKey(theResult,
                          ccwResult.getReturnCode(),
                          ESSElementCreator.getLssElementID(essName, lssNumber),
                          senseData);
            String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
            theResult.setStringReturnCode(senseDataStr);
            theResult.setByteArrayReturnInfo(senseData);
            returnCodeTracer.append(senseDataStr).append('|');
        } else {
            // Create a bitmap stream from the response.
            theResult.setBitmapStream(ByteArrayConverter.buildIntArrayFromByteArray(ccwResult.getResponseData()));
        }
        HWLog.log.exit(this,
                        METHOD,
                        new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult)
                                                          .append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1)
                                                          .append(", ReturnCodes=").append(returnCodeTracer).toString());
        return theResult;
    }
}
