package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.HWLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of the ESSManager interface.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {

    private ESSHardwareLayer essHwLayer;

    /**
     * Returns true for an empty array. The callers reject empty input before reaching this.
     */
    private boolean doAllAllowESSNIqueryForHWType(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes) {
        for (ESSVolumeIdentification volID : sourceVolumes) {
            if (!allowESSNIqueryForHWType(sourceBoxName, volID.getLss()))
                return false;
        }
        return true;
    }

    /**
     * Query the Relationships in an ESS for the specified volume identifications. This function will query each of the
     * volume identifications given to see if there is a Flash Copy relationship between the source and target and if
     * so, it will return information about that relationship.
     * 
     * @param sourceBoxName The storage server to poll for configuration information
     * @param sourceVolumes The source volume identifications to search for in the relationships
     * @param targetVolumes The target volume identifications to search for in the relationships
     * 
     * @return A result including any found FlashCopy relationships or a result representing a failure
     */
    public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
            ESSVolumeIdentification[] targetVolumes) {
        // Defaults isSGC to false.
        return queryFCRelationships(sourceBoxName, sourceVolumes, targetVolumes, false);
    }

    public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
            ESSVolumeIdentification[] targetVolumes, boolean isSGC) {
        // Null checks run before the empty and length checks, so the first bad argument picks the
        // message key. A non-empty source with an empty target gets IWNH1211E, not IWNH1212E.
        if (sourceBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "boxName" });
        if (sourceVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        if (targetVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        if (sourceVolumes.length == 0) return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        if (sourceVolumes.length != targetVolumes.length) return new RelationshipResult("IWNH1211E", new String[] {
            "sourceVolumes", "targetVolumes" });
        ESSVolumeIdentification[] srcVolumes = sourceVolumes;
        ESSVolumeIdentification[] tgtVolumes = targetVolumes;

        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();

        // The loop ends either through finish() or when the manager reports no attempt left.
        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        while (retryManager.hasNextAttempt()) {
            // Locations are looked up again on every attempt, so a retry picks up a changed
            // mapping for the box. Only the standard location is checked for null here, not the
            // ESSNI one.
            String serverLocation[] = findESSLocation(sourceBoxName);
            String essniServerLocation = findESSNILocation(sourceBoxName);
            if (serverLocation == null) return new RelationshipResult("IWNH1200E", new String[] { sourceBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

            try {
                DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, sourceBoxName);
                // The ESSNI path needs all three conditions. The hardware-type check always covers
                // every originally requested source LSS, not just the pairs left for retry.
                if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isFCESSNIQueryEnabled()
                        && doAllAllowESSNIqueryForHWType(sourceBoxName, sourceVolumes))
                    result = essHwLayer.queryFCRelationshipsESSNI(essniServerMapping, sourceBoxName, srcVolumes, tgtVolumes, isSGC);
                else
                    result = essHwLayer.queryFCRelationships(serverMapping, sourceBoxName, srcVolumes, tgtVolumes);
                retryManager.processResult(result);

                if (retryManager.isRetryNeeded()) {
                    // The wait before the next attempt is given the standard mapping even when the
                    // ESSNI path ran.
                    sleepForCommandRetry(retryManager, serverMapping);
                    if (retryManager.isLastAttempt()) {
                        // On the last attempt every entry is kept, failed ones included. Each
                        // requested pair still gets a result even though no further retry will
                        // run.
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    } else {
                        // On an earlier attempt only the succeeded entries are kept. The next
                        // attempt is narrowed to the pairs that failed, so pairs already answered
                        // are not queried again.
                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
                        tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
                    }
                    retryManager.nextAttempt();
                } else {
                    allResults
                            .addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])",
                        ex);
                // Any Throwable, errors included, abandons the whole query. Entries kept from
                // earlier attempts are discarded with it.
                return new RelationshipResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }

        // Process all of the entries
        RelationshipResult res = new RelationshipResult();

        // These lists come from the original arrays, not the narrowed retry arrays. The entries
        // gathered across all attempts are laid out against every requested pair, in request
        // order.
        List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
        List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);

        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));

        // Set the message id.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I"; //IWNH1000I: All of the operations were successful

        for (RelationshipResult eachResult : res.getTheResults()) {
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E"; //IWNH1001E: One or more of the operations were unsuccessful.
                allSuccessful = false;
                break;
            }
        }
        // On full success the per-pair results are dropped, and callers see only the relationships
        // and IWNH1000I. Per-pair detail is kept only when at least one pair failed. An empty
        // result list also counts as success.
        if (allSuccessful) res.setTheResults(null);
        res.setMsgKey(msgKey);

        return res;
    }

    /**
     * Query the PPRC relationships between the given source and target volumes, issuing the query to the source
     * storage server.
     * 
     * @return A result including any found PPRC relationships or a result representing a failure
     */
    public RelationshipResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem,
            int targetSSID, int[] targetVolumeID, boolean doRetry) {
        // Defaults to issuing the query to the source box.
        return queryPPRCRelationships(true, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID, doRetry);
    }

    public final RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName,
            int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName,
            int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID, boolean doRetry) {
        if (sourceBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceBoxName" });
        if (targetBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "targetBoxName" });
        if (sourceVolumeID == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumeID" });
        if (targetVolumeID == null) return new RelationshipResult("IWNH1210E", new String[] { "targetVolumeID" });
        if (sourceVolumeID.length == 0) return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumeID" });
        if (sourceVolumeID.length != targetVolumeID.length) return new RelationshipResult("IWNH1211E", new String[] {
            "sourceVolumeID", "targetVolumeID" });
        int[] srcVolumeID = sourceVolumeID;
        int[] tgtVolumeID = targetVolumeID;

        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();

        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        while (retryManager.hasNextAttempt()) {
        	// The flag picks which box receives the command and whose server locations are used.
        	// Volume identities still carry their own box names.
        	String issueToBoxName = issueToSource ? sourceBoxName : targetBoxName;
            String serverLocation[] = findESSLocation(issueToBoxName);
            String essniServerLocation = findESSNILocation(issueToBoxName);
            if (serverLocation == null) return new RelationshipResult("IWNH1200E", new String[] { issueToBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, issueToBoxName);
            DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, issueToBoxName);

            try {
                if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isPPRCESSNIQueryEnabled()) {
                    // Conversion happens inside the loop from the current retry arrays. Each ESSNI
                    // request then covers only the pairs still pending.
                    ESSVolumeIdentification[] srcVolumes = getESSVolumeIdentifications(sourceBoxName,
                            sourceLogicalSubsystem, srcVolumeID);
                    ESSVolumeIdentification[] tgtVolumes = getESSVolumeIdentifications(targetBoxName,
                            targetLogicalSubsystem, tgtVolumeID);
                    result = essHwLayer.queryPPRCRelationshipsESSNI(issueToSource, essniServerMapping, issueToBoxName, srcVolumes, tgtVolumes, doRetry);
                } else
                    result = essHwLayer.queryPPRCRelationships(serverMapping, issueToSource, sourceBoxName,
                            sourceLogicalSubsystem, sourceSSID, srcVolumeID, targetBoxName, targetLogicalSubsystem,
                            targetSSID, tgtVolumeID);

                retryManager.processResult(result);

                if (retryManager.isRetryNeeded()) {
                    sleepForCommandRetry(retryManager, serverMapping);

                    if (retryManager.isLastAttempt()) {
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(),
                                result.getTheRelationships()));
                    } else {

                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        // The retry lists come back as plain volume numbers, so both paths reuse
                        // them on the next attempt with the same single LSS per side.
                        srcVolumeID = ESSCommandRetryManager.getSourceVolumesToRetry(result);
                        tgtVolumeID = ESSCommandRetryManager.getTargetVolumesToRetry(result);
                    }

                    retryManager.nextAttempt();
                } else {
                    allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(),
                            result.getTheRelationships()));
                    retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])",
                        ex);
                return new RelationshipResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }

        // Process all of the entries
        RelationshipResult res = new RelationshipResult();

        // Final identities use the one LSS given per side and the original volume arrays. Each
        // list is sized to the request.
        ArrayList<ESSVolumeIdentification> srcids = new ArrayList<ESSVolumeIdentification>(sourceVolumeID.length);
        ArrayList<ESSVolumeIdentification> tgtids = new ArrayList<ESSVolumeIdentification>(targetVolumeID.length);

        for (int i = 0; i < sourceVolumeID.length; i++)
            srcids.add(new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i]));

        for (int i = 0; i < targetVolumeID.length; i++)
            tgtids.add(new ESSVolumeIdentification(targetBoxName, targetLogicalSubsystem, targetVolumeID[i]));

        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, srcids, tgtids));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, srcids, tgtids));

        // Set the message id.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I"; //IWNH1000I: All of the operations were successful

        for (RelationshipResult eachResult : res.getTheResults()) {
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E"; //IWNH1001E: One or more of the operations were unsuccessful.
                allSuccessful = false;
                break;
            }
        }
        if (allSuccessful) res.setTheResults(null);
        res.setMsgKey(msgKey);

        return res;
    }

    public final RelationshipResult queryPPRCRelationships(String sourceBoxName,
            ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes, boolean doRetry) {
        if (sourceBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceBoxName" });
        if (sourceVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        if (targetVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        if (sourceVolumes.length == 0) return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        if (sourceVolumes.length != targetVolumes.length) return new RelationshipResult("IWNH1211E", new String[] {
            "sourceVolumes", "targetVolumes" });
        ESSVolumeIdentification[] srcVolumes = sourceVolumes;
        ESSVolumeIdentification[] tgtVolumes = targetVolumes;

        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();

        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        while (retryManager.hasNextAttempt()) {
            String serverLocation[] = findESSLocation(sourceBoxName);
            String essniServerLocation = findESSNILocation(sourceBoxName);
            if (serverLocation == null) return new RelationshipResult("IWNH1200E", new String[] { sourceBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
            DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, sourceBoxName);

            try {
                if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isPPRCESSNIQueryEnabled()){
                    // This overload always issues the query to the source box.
                    result = essHwLayer.queryPPRCRelationshipsESSNI(true, essniServerMapping, sourceBoxName, srcVolumes, tgtVolumes, doRetry);
                } else {
                    result = essHwLayer.queryPPRCRelationships(serverMapping, sourceBoxName, srcVolumes, tgtVolumes);
                }

                retryManager.processResult(result);

                if (retryManager.isRetryNeeded()) {
                    sleepForCommandRetry(retryManager, serverMapping);

                    if (retryManager.isLastAttempt()) {
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    } else {
                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
                        tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
                    }

                    retryManager.nextAttempt();
                } else {
                    allResults
                            .addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])",
                        ex);
                return new RelationshipResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }
        // Process all of the entries
        RelationshipResult res = new RelationshipResult();

        List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
        List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);

        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));

        // Set the message id.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I"; //IWNH1000I: All of the operations were successful

        for (RelationshipResult eachResult : res.getTheResults()) {
            // A null per-pair result ends the query with IWNH1215E. Any relationships already
            // gathered are not returned.
            if (eachResult == null) {
                // There was an internal issue calling to the hardware, return without processing the
                // relationships.
                HWLog.log.trace(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", "had a null result");
                return new RelationshipResult("IWNH1215E", new String[0]); //An internal error occurred while running the operation.
            }
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E"; //IWNH1001E: One or more of the operations were unsuccessful.
                allSuccessful = false;
                break;
            }
        }
        if (allSuccessful) res.setTheResults(null);
        res.setMsgKey(msgKey);

        return res;
    }

    /**
     * Query the Relationships in an ESS for the specified volume identifications in the LSS on the source.
     * 
     * @param sourceBoxName The storage server to poll for configuration information
     * @param sourceLogicalSubsystem The LSS number that contains the volume
     * @param sourceSSID The SSID of the source LSS
     * @param sourceVolumeID The source volume IDs to query
     * 
     * @return A result including any found PPRC relationships or a result representing a failure
     */
    public PPRCQueryVolumeResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
            int[] sourceVolumeID) {
        // This query names only the source side, so there is no target argument to check or match
        // in length.
        if (sourceBoxName == null) return new PPRCQueryVolumeResult("IWNH1210E", new String[] { "sourceBoxName" });
        if (sourceVolumeID == null) return new PPRCQueryVolumeResult("IWNH1210E", new String[] { "sourceVolumeID" });
        if (sourceVolumeID.length == 0) return new PPRCQueryVolumeResult("IWNH1212E", new String[] { "sourceVolumeID" });

        PPRCQueryVolumeResult result = null;

        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        while (retryManager.hasNextAttempt()) {
            String issueToBoxName = sourceBoxName;
            String serverLocation[] = findESSLocation(issueToBoxName);
            if (serverLocation == null) return new PPRCQueryVolumeResult("IWNH1200E", new String[] { issueToBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, issueToBoxName);

            try {
                // Every attempt sends the full volume list. This overload does not narrow to
                // failed volumes.
                result = essHwLayer.queryPPRCRelationships(serverMapping, sourceBoxName, sourceLogicalSubsystem,
                        sourceSSID, sourceVolumeID);

                // Redrive the query when either the source or target result carries retry return codes,
                // refreshing the LSS configuration first when requested.
                if (result.getResultOfQueryAsSource() != null && result.getResultOfQueryAsTarget() != null) {
                    ESSCommandRetry retrySource = ESSCommandRetryManager.resultContainsRetryReturnCodes(result
                            .getResultOfQueryAsSource());
                    ESSCommandRetry retryTarget = ESSCommandRetryManager.resultContainsRetryReturnCodes(result
                            .getResultOfQueryAsTarget());

                    if (retrySource.isRetry() || retryTarget.isRetry()) {
                        // The LSS configuration is refreshed once even when both sides ask for it,
                        // and before the wait.
                        if (retrySource.isQueryLSSConfig() || retryTarget.isQueryLSSConfig())
                            essHwLayer.runClusterLSSConfig(serverMapping);
                        HWLog.log.warning(this,
                                "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])",
                                "Query had connection problems and we have more than one connection, will redrive the command.  Attempt: "
                                        + retryManager.getAttempt());
                        // Waits the longer of the two sleep times so both sides' back-off is
                        // honoured.
                        sleep(Math.max(retrySource.getSleepTime(), retryTarget.getSleepTime()));
                        retryManager.nextAttempt();
                    } else
                        retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])",
                        ex);
                return new PPRCQueryVolumeResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }
        // Returns the last query result as it is, even when the final attempt still carried retry
        // return codes.
        return result;
    }
}
