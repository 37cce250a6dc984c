package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.FileUtils;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Hardware client for FlashCopy and synchronous and asynchronous PPRC. Relationship queries are
 * delegated to pairStateProcessor, and CCW return codes are translated into message keys with
 * inserts.
 */
public class ESSHardwareClient extends HardwareClient implements IFlashCopy,
    IPPRC, IAsyncPPRC {

   public static final File EXPORT_DIR = new File("exportdir", "ds8000");

   private ESSAPIClient apiClient;

   private ESSPairStateProcessor pairStateProcessor;

   private String hmcLocationName;

   public ConfigQueryResult getEssConfiguration(){
      return apiClient.getEssConfiguration();
   }

   /**
    * Attempt to export the configuration data files for the storage system.
    */
   public void collectConfigurationDataFiles(String type, String sequence) {
      final String METHOD = "collectConfigurationDataFiles";

      // Example: type "A" and sequence "B" produce "A.B.pokeable", "A.B.pokeable.timestamp",
      // "A.B.ics" and "A.B.ics.timestamp".
      String basename = type+"."+sequence;
      String pokeableFileName = basename + ".pokeable";
      String pokeableTimestampFileName = pokeableFileName + ".timestamp";
      String icsFileName = basename + ".ics";
      String icsTimestampFileName = icsFileName + ".timestamp";

      File temp = FileUtils.makeTempDir();
      if (temp == null) {
         Log.error(this, METHOD, "Unable to create temporary directory for " +
               "configuration data files!");
         return;
      }
      Map<String, File> exports = null;
      try {
         exports = ESSNIClient.exportConfigurationDataFiles(hmcLocationName,
               type, sequence, temp, true);
      } catch(UnsupportedOperationException e) {
         // Only the unsupported case marks the basename unsupported. Other failures leave the
         // stored support flag unchanged and just return through the null check below.
         Log.trace(this, METHOD, "Operation is unsupported for " + basename);
         FileUtils.deleteFile(temp);
         ServerMappingHelper.setUnsupportedExportConfiguration(basename);
      } catch(Exception e) {
         Log.error(this, METHOD, "Unexpected exception encountered trying to " +
               "export configuration data");
         Log.exception(this, METHOD, e);
      }

      //If exportConfigurationDataFiles() would've thrown an exception we
      //should exit this method.
      if (exports == null) {
         FileUtils.deleteFile(temp);
         return;
      }
      // EXPORT_DIR is a relative path, so it resolves against the process working directory.
      if (EXPORT_DIR.exists()) {
         if (!Files.isDirectory(EXPORT_DIR.toPath())) {
            Log.error(this, METHOD, "The export configuration file exists but " +
                  "it is not a directory!");
            FileUtils.deleteFile(temp);
            return;
         }
      } else {
         try {
            Files.createDirectories(EXPORT_DIR.toPath());
         } catch(IOException e) {
            Log.error(this, METHOD, "Unable to create configuration export " +
                  "directory.");
            Log.exception(this, METHOD, e);
            FileUtils.deleteFile(temp);
            return;
         }
      }
      //If our hashMap has keys, we'll try to place the pokeable file(s)/ics
      //file in the exportdir/ds8000 directory
      moveIfKeyExists(exports, "pokeable", EXPORT_DIR, pokeableFileName);
      moveIfKeyExists(exports, "pokeable-timestamp", EXPORT_DIR,
            pokeableTimestampFileName);
      moveIfKeyExists(exports, "ics", EXPORT_DIR, icsFileName);
      moveIfKeyExists(exports, "ics-timestamp", EXPORT_DIR,
            icsTimestampFileName);
      // The export is marked supported whenever any entry came back, even if a move below failed.
      if (!exports.isEmpty()) {
         ServerMappingHelper.setSupportedExportConfiguration(basename);
      }
      // The temporary directory is removed on every exit path once it was created.
      FileUtils.deleteFile(temp);
   }

   /**
    * Missing keys are skipped. Move failures are logged, not thrown, so the remaining files are
    * still attempted. REPLACE_EXISTING overwrites an earlier export with the same name.
    */
   private void moveIfKeyExists(Map<String, File> exports, String key,
         File destinationDir, String destinationName) {
      final String METHOD = "moveIfKeyExists";
      if (exports.containsKey(key)) {
         File f = exports.get(key);
         Path destination = destinationDir.toPath().resolve(destinationName);
         try {
            Files.move(f.toPath(), destination,
                  StandardCopyOption.REPLACE_EXISTING);
         } catch (IOException e) {
            Log.error(this, METHOD, "Unable to move file to destination " +
                  destinationName);
            Log.exception(this, METHOD, e);
         }
      }
   }

   /**
    * Return the Ess Code Level for the given configuration.
    */
   public String getEssCodeLevel(ESSConfig essConfig) {
      return apiClient.getEssCodeLevel(essConfig);
   }

   public final String getClientHeartbeatGUID(){
      return apiClient.getClientGUID();
   }

   /**
    * Stores the heartbeat GUID as the server location's password. Every Throwable is caught and
    * logged, so callers never see a failure.
    */
   protected void setLocationHeartbeatGUID(String heartbeatGUID) {
      final String METHOD = "setLocationHeartbeatGUID";
      Log.entry(this, METHOD);
      try {
         Log.trace(this, METHOD, "Get Server Location: "+getServerLocation());
         ServerLocationMapping serverLocationRef =
               ServerMappingHelper.getServerLocation(getServerLocation());
         if (serverLocationRef == null) {
            Log.trace(this, "setLocationHeartbeatGUID(String)",
                  "("+getHardwareLocation()+") Error looking up ESS server " +
                  "location: Will not be able set the ESS heartbeat GUID " +
                  heartbeatGUID);
            return;
         }
         // The GUID is set on the mapping object before the database write, so it stays changed in
         // memory even if the update fails.
         serverLocationRef.setPassword(heartbeatGUID);

         DBCmdHandler db = new DBCmdHandler();
         try {
            try {
               // A failure to set the isolation level is only logged, and the update is still
               // attempted.
               db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } catch (Exception ex) {
               Log.exception(this, "setLocationHeartbeatGUID(String):setTransactionIsolation", ex);
            }

            // Store the new heartbeat GUID for the server location
            if (ServerMappingHelper.updateServerLocationPassword(db,serverLocationRef)) {
               Log.info(this, "setLocationHeartbeatGUID(String)", "("+
                     getHardwareLocation()+") ESS heartbeat GUID "+
                     heartbeatGUID+" has been set for the server location "+
                     getHardwareLocation());
            } else {
               Log.warning(this, "setLocationHeartbeatGUID(String)", "("+
                     getHardwareLocation()+") ESS heartbeat GUID "+
                     heartbeatGUID+" has failed to update for the server " +
                     "location "+getHardwareLocation());
            }
         } catch (Throwable ex) {
            Log.exception(this, "setLocationHeartbeatGUID(String):Throwable", ex);
         } finally {
            try {
               // Closed in finally so the handler is released whether the update succeeded, failed
               // or threw.
               db.close();
            } catch (Exception ex) {
               Log.exception(this, "setLocationHeartbeatGUID(String):db.close", ex);
            }
         }

      } catch (Throwable t) {
         Log.exception(this, "setLocationHeartbeatGUID(String):Throwable", t);
      }

      Log.exit(this, METHOD);
   }

/**
 * Determines if source and target relationship exists and returns the relationship between them if present.
 *
 * @param boxName The name of the storage facility image
 * @param sourceLogicalSubsystem The Logical Subsystem Id for the source
 * @param sourceVolumeID The IDs of the source volumes
 * @param targetLogicalSubsystem The Logical Subsystem Id for the target
 * @param targetVolumeID The IDs of the target volumes
 *
 * @return RelationshipResult The result from attempting to determine if the source and target relationship exists and
 *                            the relationship between them if possible.
 */
public RelationshipResult queryFCRelationships(String boxName,
                                               int sourceLogicalSubsystem, int[] sourceVolumeID,
                                               int targetLogicalSubsystem, int[] targetVolumeID){

    return pairStateProcessor.queryFCRelationships(boxName, sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem, targetVolumeID);
}

public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes) {

    return pairStateProcessor.queryFCRelationships(sourceBoxName, sourceVolumes, targetVolumes);
}

public RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                                                                int sourceVolumeID[], String targetBoxName, int targetLogicalSubsystem, int targetSSID, int targetVolumeID[]){

    return pairStateProcessor.queryPPRCRelationships(issueToSource, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID,
                                                     targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);

}

public PPRCQueryVolumeResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem,
        int sourceSSID, int sourceVolumeID[]) {
    // Queries the same source volumes with issueToSource true and then false, and bundles both
    // results.
    return new PPRCQueryVolumeResult(
            pairStateProcessor.queryPPRCRelationships(true, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID),
            pairStateProcessor.queryPPRCRelationships(false, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID));
}

public RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes) {

    return pairStateProcessor.queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes);
}

/**
 * Maps a CCW return code to a message key and inserts on hwResult. Code 0 is success. Negative
 * codes and codes 100..255 carry the hardware location alias. Packed codes above 0xFFFF are split
 * into return and reason halves.
 */
protected final void setMessageKey(HWCmdResult hwResult, int ccwReturnCode, String identifier, byte[] senseData) {

    // Map the CCW return code to a message key and its inserts
    switch (ccwReturnCode) {
        case 0:
            hwResult.setMsgKey("IWNH1000I");
            hwResult.setInserts(new String[] {});
            break;
        case 1:
            // Either parse exception leaves byte9 null, which selects the generic IWNH1002E
            // message instead of IWNH1008E.
            String byte9 = null;
            try {
                ControlUnitSense cus = new ControlUnitSense(senseData);
                byte9 = SenseHelper.getHexStrByteNineOrNull(cus);
            } catch (IllegalArgumentException e) {
            } catch (UnknownSenseFormatException e) {
            }

            if (null != byte9) {
                hwResult.setMsgKey("IWNH1008E");

                String returnCode = null;
                // With no sense data the insert falls back to the CCW return code in hex, which is
                // always "1" in this case.
                if (senseData != null)
                    returnCode = getReasonCodeFromSenseBytes(senseData);
                else
                    returnCode = Integer.toHexString(ccwReturnCode);

                hwResult.setInserts(new String[] { returnCode, identifier, byte9 });
            } else {
                hwResult.setMsgKey("IWNH1002E");

                String returnCode = null;
                if (senseData != null)
                    returnCode = getReasonCodeFromSenseBytes(senseData);
                else
                    returnCode = Integer.toHexString(ccwReturnCode);

                hwResult.setInserts(new String[] { returnCode, identifier });
            }
            break;
        case -555:
            hwResult.setMsgKey("IWNH1501E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case -100:
            hwResult.setMsgKey("IWNH1502E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case -999:
            hwResult.setMsgKey("IWNH1500E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 8:
            hwResult.setMsgKey("IWNH1503E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias(),
                    Integer.toHexString(ccwReturnCode) });
            break;
        case 24:
            hwResult.setMsgKey("IWNH1504E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 91:
            hwResult.setMsgKey("IWNH1561E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 92:
            hwResult.setMsgKey("IWNH1562E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 93:
            hwResult.setMsgKey("IWNH1563E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 100:
            hwResult.setMsgKey("IWNH1510E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 101:
            hwResult.setMsgKey("IWNH1511E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 102:
            hwResult.setMsgKey("IWNH1564E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 151:
            hwResult.setMsgKey("IWNH1566E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 120:
            hwResult.setMsgKey("IWNH1520E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 150:
            hwResult.setMsgKey("IWNH1550E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 121:
            hwResult.setMsgKey("IWNH1521E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 122:
            hwResult.setMsgKey("IWNH1522E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 130:
            hwResult.setMsgKey("IWNH1530E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 131:
            hwResult.setMsgKey("IWNH1565E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 140:
            hwResult.setMsgKey("IWNH1540E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 141:
            hwResult.setMsgKey("IWNH1541E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias() });
            break;
        case 181:
            hwResult.setMsgKey("IWNH1570E");
            // The identifier is repeated and a fixed "0" is added because IWNH1570E takes four
            // inserts. Insert order must match each message key.
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias(), identifier, String.valueOf(0) });
            break;
        case 190:
            hwResult.setMsgKey("IWNH1573E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 222:
            hwResult.setMsgKey("IWNH1571E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 160:
            hwResult.setMsgKey("IWNH1567E");
            hwResult.setInserts(new String[] { identifier, getHardwareLocationAlias() });
            break;
        case 170:
            hwResult.setMsgKey("IWNH1568E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 255:
            hwResult.setMsgKey("IWNH1572E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 180:
            hwResult.setMsgKey("IWNH1569E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 901:
            hwResult.setMsgKey("IWNH1576E");
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), identifier });
            break;
        case 921:
        // These three codes share one message, and their insert is decimal, not hex as in the
        // other cases.
        case 922:
        case 999:
            hwResult.setMsgKey("IWNH1790E");
            hwResult.setInserts(new String[] {
                    Integer.toString(ccwReturnCode)
            });
            break;
        case 262145:
        case 262146:
        case 262147:
        case 262148:
        case 262152:
        case 262156:
        case 262160:
        case 262164:
        case 262168:
        case 262172:
        case 262176:
        case 262180:
        case 262184:
        case 262188:
        case 262192:
        case 262196:
        case 262200:
        case 262204:
        case 262208:
        case 262212:
        case 262216:
        case 262220:
        case 262224:
        case 262228:
        case 262232:
        case 262236:
        case 262240:
        case 262244:
        case 262248:
        case 262252:
        case 262256:
        case 262260:
        case 262264:
        case 262268:
        case 262272:
        case 262276:
        case 262280:
        case 262284:
        case 524289:
        case 524290:
        case 524291:
        case 524292:
        case 524293:
        case 524294:
        case 524296:
        case 524300:
        case 524304:
        case 524308:
        case 524312:
        case 524316:
        case 524320:
        case 524324:
        case 524328:
        case 524332:
        case 786433:
        case 786434:
        case 786436:
        case 786440:
        case 786444:
            hwResult.setMsgKey("IWNH1575E");

            // Upper half word is the return code, lower half word the reason code
            int aomRC = (ccwReturnCode & 0xFFFF0000) >> 16;
            int aomRSN = (ccwReturnCode & 0x0000FFFF);

            String strRC = getHexString(aomRC);
            String strRSN = getHexString(aomRSN);
            String sd = "0x0";
            if (senseData != null)
                sd = getHexString(senseData);
            hwResult.setInserts(new String[] { getHardwareLocationAlias(), strRC, strRSN, sd });
            break;
        // Unlisted return codes get a generic message with no inserts, so new codes need their own
        // case to be reported specifically.
        default:
            hwResult.setMsgKey("IWNH9998E");
            hwResult.setInserts(new String[] {});
    }
}

/**
 * Formats bytes as uppercase hex after a "0x" prefix, grouped in blocks of four bytes. The array
 * must not be null.
 */
private String getHexString(byte[] senseData) {

    StringBuffer info = new StringBuffer("0x");
    String hexDigits = "0123456789ABCDEF";
    byte tensdigit;
    byte onesdigit;
    for (int j = 0; j < senseData.length; j++) {
        // Masking before the shift keeps the high nibble in 0..15 even for negative bytes. For
        // 0xA5 (-91), -91 & 0xF0 is 160, and shifting gives 10, so the character is 'A'.
        tensdigit = (byte) ((senseData[j] & 0xF0) >> 4);
        // The Java remainder of a negative byte is negative, so 16 is added back. For -91, -91 %
        // 16 is -11, plus 16 gives 5, so 0xA5 prints as "A5".
        onesdigit = (byte) (senseData[j] % 16);
        if (onesdigit < 0)
            onesdigit += 16;
        info.append(hexDigits.charAt(tensdigit));
        info.append(hexDigits.charAt(onesdigit));
        // A space follows every fourth byte, including the last one when the length is a multiple
        // of four. An empty array yields just "0x".
        if ((j % 4) == 3) {
            info.append(" ");
        }
    }
    return info.toString();
}

private String getHexString(int senseData) {
    return getHexString(ByteArrayConverter.buildByteArrayFromInteger(senseData));
}

/**
 * Returns null only for null input. If the sense data cannot be parsed, returns the SenseHelper
 * return-code string instead of a reason code, because every Throwable is caught. Otherwise
 * returns the reason code in hex, passed through zeroFillString with width 4.
 */
public static final String getReasonCodeFromSenseBytes(byte[] senseData) {
    if (null == senseData)
        return null;
    int code = 0;
    try {
        ControlUnitSense sd = new ControlUnitSense(senseData);
        code = sd.getReasonCode();
    } catch (Throwable ex) {
        String senseString = SenseHelper.getReturnCode(senseData);
        HWLog.log.trace("ESSHardwareClient", "getReasonCodeFromSenseBytes(byte[])",
                "Error building ControlUnitSense and getting reason code from sense data " + senseString
                        + ": " + ex.getMessage());
        return senseString;
    }

    String hexStrCode = Integer.toHexString(code);
    return ESSStateMonitor.zeroFillString(hexStrCode, 4);
}

/**
 * Requires non-null sourceVolumeID and returnCodeTracer. volumeResultList may be null. The tracer
 * gets e.g. "RC=8:[0]=5:rc=<sense>|[1]=6:rc=0|" on failure. On success it gets "RC=0:" plus
 * per-volume entries without '|', and those only when a list is given.
 */
private CommandResult analyzeCCWResults(CCWReturn ccwResult, String sourceBoxName,
        int sourceLogicalSubsystem,
        int[] sourceVolumeID, StorageIdentification[] storageIdentifiers,
        StringBuffer returnCodeTracer, List<HWCmdResult> volumeResultList) {
    int arrLen = sourceVolumeID.length;
    CommandResult theResult = new CommandResult();
    /*
     * Note: A null "ccwResult" is treated as the all success case.
     *       In the failure case per-volume results are created in "theResult" and also added to
     *       "volumeResultList"; in the success case only "volumeResultList" is populated.
     */
    if (null != ccwResult && ccwResult.getReturnCode() != 0) {
        returnCodeTracer.append("RC=" + ccwResult.getReturnCode() + ':');
        theResult.setTheResults(new CommandResult[arrLen]);

        theResult.setCommandReturnCode(ccwResult.getReturnCode());
        theResult.setMsgKey("IWNH1001E");
        theResult.setInserts(new String[0]);

        for (int i = 0; i < arrLen; i++) {
            returnCodeTracer.append("[" + i + "]=" + sourceVolumeID[i] + ":rc=");
            theResult.getTheResults()[i] = new CommandResult();
            StorageIdentification storageID = buildStorageIdentifier(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, storageIdentifiers, i);
            theResult.getTheResults()[i].setStorageIdentifier(storageID);

            // Success is checked per volume ID, so volumes that succeeded still get a result
            // holding only their storage identifier, with no return code or message.
            if (!ccwResult.volumeSuccessful(sourceVolumeID[i])) {
                theResult.getTheResults()[i].setCommandReturnCode(ccwResult.getReturnCode());
                byte[] senseData = ccwResult.getSenseData(sourceVolumeID[i]);
                setMessageKey(theResult.getTheResults()[i], ccwResult.getReturnCode(), storageID.toString(), senseData);
                String senseDataStr = ccwResult.getSenseDataString(sourceVolumeID[i]);
                if (senseDataStr == null) {
                    // Without a sense string the per-volume return code falls back to the overall
                    // CCW return code in hex.
                    theResult.getTheResults()[i].setStringReturnCode(Integer.toHexString(ccwResult.getReturnCode()));
                }
                else {
                    theResult.getTheResults()[i].setStringReturnCode(senseDataStr);
                }
                theResult.getTheResults()[i].setByteArrayReturnInfo(senseData);
                returnCodeTracer.append(senseDataStr);
            }
            else { //Success
                returnCodeTracer.append(0);
            }
            returnCodeTracer.append('|');
            // Propagate the volume result to the caller's list, if one was given
            if (volumeResultList != null) {
                volumeResultList.add(theResult.getTheResults()[i]);
            }
        }
    }
    else { //CCW operation succeeded no need to set new return value in theResult
        //Propagate volume level status to the caller's list
        returnCodeTracer.append("RC=" + 0 + ':'); //CCW is 0 reason code on success
        // In the success branch theResult gets no sub-results, message key or return code, so
        // callers must read volume status from the list.
        if (volumeResultList != null) {
            CommandResult volumeResult;
            for (int i = 0; i < arrLen; i++) {
                returnCodeTracer.append("[" + i + "]=" + sourceVolumeID[i] + ":rc=" + 0);
                volumeResult = new CommandResult();
                volumeResult.setStorageIdentifier(buildStorageIdentifier(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, storageIdentifiers, i));
                volumeResultList.add(volumeResult);
            }
        }
    }
    return theResult;
}

}
