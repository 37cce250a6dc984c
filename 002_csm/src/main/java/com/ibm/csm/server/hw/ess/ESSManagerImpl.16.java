package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.ManagePathsPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileMapResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.paths.PortPairingReader;
import com.ibm.ess.api.client.CCWBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class ESSManagerImpl 
extends HardwareManager
implements ESSMgrInterface, CSMComponent, IHardwareManager
{
	private ESSHardwareLayer essHwLayer;
   //************************************************************************************************
   // Interface methods
   //************************************************************************************************
    
	public FileMapResult getConfigurationDataFiles(String essName)
        throws CSMException 
    {
        final String METHOD = "getConfigurationDataFiles";

        // The informational key stands unless an exception occurs. Missing files do not change it.
        FileMapResult result = new FileMapResult("IWNR1600I");
        String basename = essName;
        String pokeableFileName = basename + ".pokeable";
        String pokeableTimestampFileName = pokeableFileName + ".timestamp";
        String icsFileName = basename + ".ics";
        String icsTimestampFileName = icsFileName + ".timestamp";
        try {
            // get the ESS files
            File pokeableFile = new File(ESSHardwareClient.EXPORT_DIR, pokeableFileName);
            File pokeableTimestampFile = new File(ESSHardwareClient.EXPORT_DIR, pokeableTimestampFileName);
            File icsFile = new File(ESSHardwareClient.EXPORT_DIR, icsFileName);
            File icsTimestampFile = new File(ESSHardwareClient.EXPORT_DIR, icsTimestampFileName);
            // An empty child name yields the export directory itself, which is the reference point
            // for the containment checks below.
            File exportDir = new File(ESSHardwareClient.EXPORT_DIR, "");
            // The file names are built from the caller's essName, so a name containing ".." or a
            // separator could resolve outside the export directory. Such files, and files that do
            // not exist, are skipped silently, and the result keeps its informational key with
            // fewer entries.
            if (isInsideDir(exportDir, pokeableFile) && pokeableFile.isFile()) {
                result.addFile("pokeable", pokeableFile);
            }
            if (isInsideDir(exportDir, pokeableTimestampFile) && pokeableTimestampFile.isFile()) {
                result.addFile("pokeable-timestamp", pokeableTimestampFile);
            }
            if (isInsideDir(exportDir, icsFile) && icsFile.isFile()) {
                result.addFile("ics", icsFile);
            }
            if (isInsideDir(exportDir, icsTimestampFile) && icsTimestampFile.isFile()) {
                result.addFile("ics-timestamp", icsTimestampFile);
            }
            // Sizes are keyed by the same File objects stored in the result. Each length is in
            // bytes, and a file removed after the isFile check reports 0.
            HashMap<File, Capacity> capacities = new HashMap<File, Capacity>();
            for (File file : result.getFiles().values()) {
                capacities.put(file, new Capacity(CapacityType.BYTES, file.length()));
            }
            result.setCapacities(capacities);
        }
        catch (Exception e) {
            // Any failure, including a canonicalization IOException, switches to the error key.
            // Files already added before the failure stay in the result.
            result.setMsgKey("IWNR1601E");
            Log.exception(this, METHOD, e);
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended so that a sibling directory sharing the prefix does not match. For example, with
     * dir "/exp", the file "/exp2/a" would pass a bare startsWith("/exp") but fails against
     * "/exp/". An IOException from canonicalization propagates to the caller.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
    
    public FileDataCmdResult getPortPairingCSV()
        throws CSMException
    {
        // The permission check comes before the reader is obtained, so the file is not read for a
        // caller who fails it.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        PortPairingReader reader = PortPairingReader.getPortPairingReader();
        return reader.getFileData();
    }
    
    public CmdResult setPortPairingCSV(String data)
        throws CSMException
    {
        final String METHOD = "setPortPairingCSV";
        // Writes need the same permission as reads.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        PortPairingReader reader = PortPairingReader.getPortPairingReader();
        CmdResult result = reader.setFileData(data);
        // The outcome of every write is logged, whether it succeeded or not.
        Log.message(this, METHOD, result);
        return result;
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#setCharacteristicCommand(com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags, java.lang.String, int, int[], java.lang.String, int, int[])
     */
    @Override
    public CommandResult setCharacteristicCommand(PPRCSetCharacteristicsFlags flags,
                    String sourceBoxName, int sourceLogicalSubsystem,
                    int[] sourceVolumeID, String targetBoxName,
                    int targetLogicalSubsystem, int[] targetVolumeID) 
                    throws CSMException {
        final String METHOD = "setCharacteristicCommand";       
        CommandResult result = null;
        
        // The checks run in a fixed order and the first failure wins, so reordering them changes
        // which message a caller sees. IWNH1210E covers null or negative values, IWNH1212E an
        // empty source list, and IWNH1211E unequal lengths.
        if (flags == null) {
            result = new CommandResult("IWNH1210E", new String[] {"flags"});
            return result;
        }
        if (sourceBoxName == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
            return result;
        }
        if (sourceVolumeID == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (sourceVolumeID.length == 0) {
            result = new CommandResult("IWNH1212E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (targetBoxName == null) {
            result = new CommandResult("IWNH1210E", new String[] { "targetBoxName" });
            return result;
        }
        if (targetVolumeID == null) {
            result = new CommandResult("IWNH1210E", new String[] { "targetVolumeID" });
            return result;
        }
        // An empty target array is rejected here as a mismatch, since the source array is already
        // known to be non-empty.
        if (sourceVolumeID.length != targetVolumeID.length) {
            result = new CommandResult("IWNH1211E", new String[] { "sourceVolumeID",
                                                                   "targetVolumeID" });
            return result;
        }
        
        if (sourceLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
            return result;
        }
        
        if (targetLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
            return result;
        }

        // find the ESS server
        String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null) {
            result = new CommandResult("IWNH1200E",
                                       new String[] { sourceBoxName });
            return result;
        }     
        // Create the the DeviceServerMapping object       
        DeviceServerMapping serverMapping = 
            new DeviceServerMapping(serverLocation, sourceBoxName);

            try {
            // Invoke the command
            result = this.essHwLayer.setCharacteristicCommand(serverMapping,
                                                              flags,
                                                              sourceBoxName,
                                                              sourceLogicalSubsystem,
                                                              sourceVolumeID,
                                                              targetBoxName,
                                                              targetLogicalSubsystem,
                                                              targetVolumeID);
        } catch (Throwable ex) {
            // Throwable is caught, so Errors are also turned into the generic IWNH1215E result.
            // The detail exists only in the log.
            HWLog.log.exception(this, METHOD, ex);
            result = new CommandResult("IWNH1215E", new String[] {});
            return result;
        }

        return result;       
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#querySGCVolumes(java.lang.String, int, int[])
     */
    @Override
    public QuerySGCVolumesResult querySGCVolumes(String boxName,
                                     int sourceLogicalSubsystem,
                                     int[] sourceVolumeID) {
         final String METHOD =
        "querySGCVolumes(String,int,int[],int,int[])";
        if (boxName == null) {
            QuerySGCVolumesResult result = new QuerySGCVolumesResult("IWNH1210E", new String[] { "boxName" });
            return result;
        }
        if (sourceVolumeID == null) {
            QuerySGCVolumesResult result = new QuerySGCVolumesResult("IWNH1210E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (sourceVolumeID.length == 0) {
            QuerySGCVolumesResult result = new QuerySGCVolumesResult("IWNH1212E", new String[] { "sourceVolumeID" });
            return result;
        }
		// This is a separate reference so retries can narrow the volume set without touching the
		// caller's array.
		int[] srcVolumeID = sourceVolumeID;
		QuerySGCVolumesResult result = null;
		
		Collection<QuerySGCVolumesResult> allResults = new ArrayList<QuerySGCVolumesResult>();
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		// Up to 3 attempts are made. On an attempt that needs retrying and is not the last, only
		// the per-volume successes are kept and srcVolumeID is narrowed to the failed volumes. On
		// the last attempt every per-volume result is kept, so each volume still has an entry.
		while (retryManager.hasNextAttempt()) {
			this.findESSNILocation(boxName);
			// find the ESS server
			String[] serverLocation = this.findESSLocation(boxName);
			if (serverLocation == null) {
				result = new QuerySGCVolumesResult("IWNH1200E",
						new String[] { boxName });
				return result;
			}

			// Create the DeviceServerMapping object
			DeviceServerMapping serverMapping = new DeviceServerMapping(
					serverLocation, boxName);

			try {
				result = this.essHwLayer.querySGCVolumes(serverMapping, boxName,
						sourceLogicalSubsystem, srcVolumeID);
				retryManager.processResult(result);

				// Determine if any of the results need to be repeated
				if (retryManager.isRetryNeeded()) {
					// The pause happens before the result is accumulated and before the attempt
					// counter advances.
					this.sleepForCommandRetry(retryManager, serverMapping);
					if (retryManager.isLastAttempt()) {
						// Last attempt - don't just accumulate the
						// successful results, add them all!
						allResults.addAll(Arrays.asList(result.getTheResults()));
					} else {
						// Just accumulate the successful results
						Collection<QuerySGCVolumesResult> results = ESSCommandRetryManager
								.getResultsWhichSucceeded(result);
						allResults.addAll(results);
						srcVolumeID = ESSCommandRetryManager
								.getVolumesToRetry(result);
					}
					retryManager.nextAttempt();
				} else {
					// No retries needed, just need to add all the
					// results and exit the loop (by calling finish).
					allResults.addAll(Arrays.asList(result.getTheResults()));
					retryManager.finish();
				}
			} catch (Throwable ex) {
				// A failure on any attempt discards the results gathered from earlier attempts and
				// returns one error with no inserts.
				HWLog.log.exception(this, METHOD, ex);
				result = new QuerySGCVolumesResult("IWNH1215E",
						new String[] {});
				return result;
			}
		}
		// The last attempt's result object carries the response, but its per-volume results are
		// replaced by everything accumulated across attempts.
		result.setTheResults(allResults
				.toArray(new QuerySGCVolumesResult[allResults.size()]));
        // The overall key is the error key if even one volume failed, even when the others
        // succeeded.
        String msgKey = "IWNH1000I";
        for (QuerySGCVolumesResult eachResult : result.getTheResults()) {
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E";
                break;
            }
        }
        result.setMsgKey(msgKey);
        return result;
 	 }
    

     /* (non-Javadoc)
      * @see com.ibm.csm.common.iface.ESSMgrInterface#sgcRecoveryCommand(int, com.ibm.csm.common.hw.base.ess.SGCFlags, java.lang.String, int, int[], int, int[])
      */
     @Override
     public CommandResult sgcRecoveryCommand(int backupID, 
            			SGCFlags flags, 
                     String boxName,
                     int sourceLogicalSubsystem,
                     int[] sourceVolumeIDs,                     
                     int targetLogicalSubsystem,
                     int[] targetVolumeIDs)
                     throws CSMException {
        
        CommandResult result = null;
        
        // Zero is accepted as a backup ID; only negative values are rejected.
        if (backupID < 0) {
            result = new CommandResult("IWNH1210E", new String[] {"backupID"});
            return result;
        }
        
        if (flags == null) {
            result = new CommandResult("IWNH1210E", new String[] {"flags"});
            return result;
        }
        if (boxName == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
            return result;
        }
        if (sourceVolumeIDs == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (sourceVolumeIDs.length == 0) {
            result = new CommandResult("IWNH1212E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (targetVolumeIDs == null) {
            result = new CommandResult("IWNH1210E", new String[] { "targetVolumeID" });
            return result;
        }
        if (sourceVolumeIDs.length != targetVolumeIDs.length) {
            result = new CommandResult("IWNH1211E", new String[] { "sourceVolumeID",
                                                                   "targetVolumeID" });
            return result;
        }
        if (sourceLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
            return result;
        }

        if (targetLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
            return result;
        }

        // find the ESS server
        String[] serverLocation = this.findESSLocation(boxName);
        if (serverLocation == null) {
            result = new CommandResult("IWNH1200E",
                    new String[] { boxName });
            return result;
        }
        // Create the DeviceServerMapping object
        DeviceServerMapping serverMapping =
            new DeviceServerMapping(serverLocation, boxName);

            try {
                        // Invoke the command
                result = this.essHwLayer.sgcRecoveryCommand(serverMapping,
                     flags,
                     boxName,
                     sourceLogicalSubsystem,
                     sourceVolumeIDs,
                     targetLogicalSubsystem,
                     targetVolumeIDs, 
                     backupID);
            } catch (Throwable ex) {
                HWLog.log.exception(this, "fcCommand(FCFlags, String, int, int[], int, int[])", ex);
                result =
                    new CommandResult("IWNH1215E",
                    		new String[] {});
                return result;
            }
            
            return result;
    }

     /* (non-Javadoc)
      * @see com.ibm.csm.common.iface.ESSMgrInterface#invokeSyncPITCopyFreezeThawCommand(com.ibm.ess.api.client.CCWBuffer[], java.lang.String[], int[], int[][], int)
      */
    @Override
    public CommandResult[] invokeSyncPITCopyFreezeThawCommand(
                        CCWBuffer[] ccwGroups, String[] boxNames,
                                int[] logicalSubsystems, int[][] sourceVolumeIDs, int timeout) 
        			throws CSMException {
 
        final String METHOD = "invokeSyncPITCopyFreezeThawCmd";       
        CommandResult[] result = null;
          
        // Validation failures come back as a one-element array, not one entry per group.
        if (ccwGroups == null || ccwGroups.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "ccwGroups" }) };
            return result;
        }
        if (boxNames == null || boxNames.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "boxName" }) };
            return result;
        }
        if (logicalSubsystems == null || logicalSubsystems.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "logicalSubsystem" }) };
            return result;
        }
        if (sourceVolumeIDs == null || sourceVolumeIDs.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "sourceVolumeIDs" }) };
            return result;
        }

        int numGroups = ccwGroups.length;
        // All four arrays are index-aligned, one entry per CCW group. A length mismatch returns
        // IWNH1215E rather than an argument error.
        if (boxNames.length != numGroups || logicalSubsystems.length != numGroups || sourceVolumeIDs.length != numGroups)
        {
            result = new CommandResult[] { 
                new CommandResult("IWNH1215E", new String[] { }) };
            return result;
        }

        Log.entry(this, "invokeSyncPITCopyFreezeThawCmd", "number of CCW groups = " + String.valueOf(numGroups));

        // Find the ESS server
        String[] serverLocation = null;
        DeviceServerMapping serverMapping = null;
        // The first box name that resolves selects the one server used for all groups. The names
        // that follow it are never looked up.
        for (String name : boxNames )
        {
            serverLocation = this.findESSLocation(name);
            if (serverLocation != null)
            {
                // Create the DeviceServerMapping object
                serverMapping = new DeviceServerMapping(serverLocation, name);
                break;
            }
        }
        // This is null only when no name resolved, because the loop stops at the first hit. The
        // error then names the first box, whichever box was unresolved.
        if (serverLocation == null) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1200E", new String[] { boxNames[0] }) };
            return result;
        }        

        try {
            // Invoke the command
            result = this.essHwLayer.invokeSyncPITCopyFreezeThawCmd(serverMapping, ccwGroups,
                                                                boxNames, logicalSubsystems, sourceVolumeIDs, timeout);
        } catch (Throwable ex) {
            HWLog.log.exception(this, "fcCommand(FCFlags, String, int, int[], int, int[])", ex);
            result = new CommandResult[] { 
                new CommandResult("IWNH1215E", new String[] { }) };
            return result;
        }
        
        Log.exit(this, "invokeSyncPITCopyFreezeThawCmd");        
        return result;
    }
    
    /**
     * Prepares a query of the SGC volumes on the given box.
     * @param sourceBoxName name of the source box
     * @param sourceLogicalSubsystem source logical subsystem
     * @param sourceVolumeID source volume IDs
     * @return the result of the command
     * @throws CSMException
     */
    @Override
    public CommandResult prepQuerySGCVolumesCommand(String sourceBoxName,
                                 int sourceLogicalSubsystem,
                                 int[] sourceVolumeID)
        throws CSMException
    {                                
         final String METHOD = "prepQuerySGCVolumesCommand";
        
        if (sourceBoxName == null) {
            return new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
        }
        
        if (sourceLogicalSubsystem < 0){
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        }
        
        // Unlike querySGCVolumes, an empty volume array is not rejected here and is passed through
        // to the hardware layer.
        if (sourceVolumeID == null){
            return new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
        }
        // find the ESS server
        String[] serverLocation = this.findESSLocation(sourceBoxName);
        if (serverLocation == null) {
            return new CommandResult("IWNH1200E",
                    new String[] { sourceBoxName });
        }
        
        // Create the DeviceServerMapping object
        DeviceServerMapping serverMapping= new DeviceServerMapping(serverLocation, sourceBoxName);    
            
        CommandResult result = null;
        try
        {   result = this.essHwLayer.prepQuerySGCVolumesCommand(
                        serverMapping, 
                     sourceBoxName,
                     sourceLogicalSubsystem,
                     sourceVolumeID);
        }
        catch (Throwable ex) 
        {
            // This failure is logged and returned in the same way as the other commands, with no
            // message inserts.
            Log.exception(this, METHOD, ex);
            result = new CommandResult("IWNH1215E", new String[] {});
        }
        
        return result;
    }

}
