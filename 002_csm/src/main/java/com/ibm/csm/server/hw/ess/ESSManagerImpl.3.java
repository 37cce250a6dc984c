package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCatalogPopulator;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ESSStateMonitor;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Front end for ESS copy commands. Each call checks its arguments, resolves the box to a server
 * location and hands off to essHwLayer. Bad input, an unknown box or any Throwable comes back as
 * an error CommandResult or RelationshipResult, so callers read the message key instead of
 * catching exceptions.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager
{
    private ESSHardwareLayer essHwLayer;
    
    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    public final CommandResult fcCommand(
            FCFlags flags, String boxName, int[] sourceLogicalSubsystem, 
            int[][] sourceVolumeID, int[] targetLogicalSubsystem, int[][] targetVolumeID)
    {
        // Checks run in order and the first failure is returned. IWNH1210E names a null argument,
        // IWNH1211E names two arguments whose lengths differ, and IWNH1212E names an empty one.
        // Worked example: two source LSSs need two target LSSs and two rows in each volume ID
        // array. The lengths of the rows themselves are never compared.
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceLogicalSubsystem.length == 0)
            return new CommandResult("IWNH1212E", new String[]{"sourceLogicalSubsystem"});
        else if (targetLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[]{"targetLogicalSubsystem"});
        else if (sourceLogicalSubsystem.length != targetLogicalSubsystem.length)
            return new CommandResult(
                    "IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetLogicalSubsystem"});
        else if (sourceVolumeID == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});
        else if (targetVolumeID == null)
            return new CommandResult("IWNH1210E", new String[]{"targetVolumeID"});
        else if (sourceVolumeID.length != targetVolumeID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceVolumeID", "targetVolumeID"});
        else if (sourceVolumeID.length != sourceLogicalSubsystem.length)
            return new CommandResult(
                    "IWNH1211E", new String[]{"sourceVolumeID", "sourceLogicalSubsystem"});

        // A null location means the box name is unknown, so IWNH1200E carries that name back.
        final String[] serverLocation = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});

        DeviceServerMapping serverMapping = 
            new DeviceServerMapping(serverLocation, boxName);

        CommandResult result = null;
        
        // The command is run only once.
        try {
            result = essHwLayer.fcCommand(serverMapping,
                                          flags, boxName,
                                          sourceLogicalSubsystem, sourceVolumeID,
                                          targetLogicalSubsystem, targetVolumeID);
        }

        catch (Throwable ex) {
            // Any Throwable from the hardware layer is logged and becomes IWNH1215E with no
            // message arguments.
            HWLog.log.exception(this, "fcCommand(FCFlags, String, int[], int[][], int[], int[][])", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }
        
        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public final CommandResult prepFCCommand(int backupID, 
                                             FCFlags flags, 
                                             String boxName, 
                                             int sourceLogicalSubsystem, 
                                             int[] sourceVolumeIDs,
                                             int targetLogicalSubsystem, 
                                             int[] targetVolumeIDs)
    {
        final String METHOD = "prepFCCommand";
        // A negative source LSS is reported under IWNH1210E like a null. The target LSS and target
        // volume IDs are passed on unchecked.
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceVolumeIDs == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});

        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
        CommandResult result = null;

        try {
            result = essHwLayer.prepFCCommand(serverMapping, flags, backupID, boxName, sourceLogicalSubsystem, sourceVolumeIDs, targetLogicalSubsystem, targetVolumeIDs) ;
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public final CommandResult prepCheckinCommand(int backupID, 
                                                  SGCFlags flags, 
                                                  String boxName, 
                                                  int sourceLogicalSubsystem,
                                                  int[] sourceVolumeIDs)
    {
        final String METHOD = "prepCheckinCommand";
        
        // Only this prep method rejects a backupID of 0.
        if (backupID == 0)
            return new CommandResult("IWNH1210E", new String[]{"backupID"});
        else if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceVolumeIDs == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
        CommandResult result = null;

        // The command is run only once.
        try {
            result = essHwLayer.prepCheckinCommand(serverMapping, flags, backupID, boxName, sourceLogicalSubsystem, sourceVolumeIDs) ;
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult prepFreezeThawCommand(int backupID, 
                                               FreezeThawFlags flags, 
                                               String sourceBoxName, 
                                               int sourceLogicalSubsystem, 
                                               int sourceSSID,
                                               String targetBoxName, 
                                               int targetLogicalSubsystem, 
                                               int targetSSID)
    {
        // The target box, LSS and SSID are ignored. Only the source side is prepared.
        return prepFreezeThawCommand(backupID, flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID);
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult prepFreezeThawCommand(int backupID, FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID)
    {
        final String METHOD = "prepFreezeThawCommand";
        
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});

        final String serverLocation[] = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{sourceBoxName});
        
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
        
        CommandResult result = null;
        
        try {
            result = essHwLayer.prepFreezeThawCommand(serverMapping, flags, backupID, sourceLogicalSubsystem, sourceSSID);
        }

        catch (Throwable ex) {
            HWLog.log.exception(this, "prepFreezeThawCommand", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult invokeFCCommand(int backupID, CCWBuffer ccws, FCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs) 
    {
        final String METHOD = "invokeFCCommand";
        
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceVolumeIDs == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);

        CommandResult result = null;
        
        try {
            result = essHwLayer.invokeFCCommand(serverMapping, ccws, flags, backupID, sourceLogicalSubsystem, sourceVolumeIDs);
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult invokeCheckinCommand(int backupID, CCWBuffer ccws, 
                                              SGCFlags flags, 
                                              String boxName, 
                                              int sourceLogicalSubsystem,
                                              int[] sourceVolumeIDs) 
    {
        final String METHOD = "invokeCheckinCommand";
        
        // Only flags and ccws are checked here; box, LSS and volume IDs go straight to the
        // hardware layer.
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (ccws == null)
            return new CommandResult("IWNH1210E", new String[]{"ccws"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);

        CommandResult result = null;
        
        try {
            result = essHwLayer.invokeCheckinCommand(serverMapping, ccws, flags, backupID, sourceLogicalSubsystem, sourceVolumeIDs);
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult invokeFreezeThawCommand(int backupID, CCWBuffer ccws, 
                                               FreezeThawFlags flags, 
                                               String boxName, 
                                               int sourceLogicalSubsystem, 
                                               int sourceSSID) 
    {
        final String METHOD = "invokeFreezeThawCommand";
        
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (ccws == null)
            return new CommandResult("IWNH1210E", new String[]{"ccws"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
        CommandResult result = null;
        
        try {
            result = essHwLayer.invokeFreezeThawCommand(serverMapping, 
                                                        ccws, flags, backupID, 
                                                        sourceLogicalSubsystem, 
                                                        sourceSSID);
        }

        catch (Throwable ex) {
            HWLog.log.exception(this, "invokeFreezeThawCommand", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    
    /**
     * Sleep a predetermined time before running the command again.  Will
     * rerun the cluster LSS configuration first if the retry manager asks for it.
     * 
     * @throws InterruptedException
     */
    private void sleepForCommandRetry(
            ESSCommandRetryManager retryManager, DeviceServerMapping serverMapping) throws InterruptedException
    {
        // The LSS configuration is rerun before the pause when the retry manager asks for it, so
        // the next attempt works from fresh configuration.
        if (retryManager.isQueryLSSConfig())
        {
            essHwLayer.runClusterLSSConfig(serverMapping);
        }
        HWLog.log.warning(this, "commandRetryNeeded",
                       "Query had connection problems and we have more than one connection, will redrive the command.  Attempt: " + 
                       retryManager.getAttempt());
        sleep(retryManager.getSleepTimeMS());
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Query Relationship functions
    ///////////////////////////////////////////////////////////////////////////////////
    /**
     * {@inheritDoc} <br>
     * 
     * 
     */
    public RelationshipResult queryFCRelationships(
                                String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
                                int targetLogicalSubsystem, int[] targetVolumeID)
    {
        return queryFCRelationships(boxName, 
                                    sourceLogicalSubsystem, sourceVolumeID, 
                                    targetLogicalSubsystem, targetVolumeID, false, false) ;
    }

    /**
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public RelationshipResult queryFCRelationships(
                                String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
                                int targetLogicalSubsystem, int[] targetVolumeID, boolean isFRR, boolean isSGC)
    {
        // An empty source list is rejected. An empty target list is then caught by the length
        // comparison.
        if (boxName == null)
            return new RelationshipResult("IWNH1210E", new String[]{"boxName"});
        else if (sourceVolumeID == null)
            return new RelationshipResult("IWNH1210E", new String[]{"sourceVolumeID"});
        else if (targetVolumeID == null)
            return new RelationshipResult("IWNH1210E", new String[]{"targetVolumeID"});
        else if (sourceVolumeID.length == 0)
            return new RelationshipResult("IWNH1212E", new String[]{"sourceVolumeID"});
        else if (sourceVolumeID.length != targetVolumeID.length)
            return new RelationshipResult("IWNH1211E", new String[]{"sourceVolumeID", "targetVolumeID"});
        // These working copies shrink between attempts to only the volumes that still need a
        // retry. The original arrays are kept for building the final result.
        int[] srcVolumeID = sourceVolumeID;
        int[] tgtVolumeID = targetVolumeID;
        
        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();
        // The locations are looked up again on every pass, so a retry can pick up a different
        // server.
        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
        
        while ( retryManager.hasNextAttempt() )
        {
            final String essniServerLocation = findESSNILocation(boxName);
            // Get serverLocation since needed to create DeviceServerMapping 
            // even if not using ESSNI
            final String serverLocation[] = findESSLocation(boxName);
            if (serverLocation == null)
                return new RelationshipResult("IWNH1200E", new String[]{boxName});
            // This mapping is built even when the ESSNI path is taken, because
            // sleepForCommandRetry needs it to rerun the LSS configuration.
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
            try {
                DeviceServerMapping essniServerMapping = 
                        new DeviceServerMapping( new String[]{essniServerLocation}, boxName );
                // ESSNI is used only when all three conditions hold. An FRR query skips the
                // device-type check.
                if ( shouldUseESSNIAPI(essniServerMapping, serverLocation)
                     && isFCESSNIQueryEnabled()
                     && (isFRR || allowESSNIqueryForHWType(boxName, sourceLogicalSubsystem)) )
                {
                    // The source and target volumes are both placed on the same box.
                    ESSVolumeIdentification[] sourceVolumes = 
                            getESSVolumeIdentifications( boxName, sourceLogicalSubsystem, srcVolumeID );
                    ESSVolumeIdentification[] targetVolumes = 
                        getESSVolumeIdentifications( boxName, targetLogicalSubsystem, tgtVolumeID );
                    result = 
                        essHwLayer.queryFCRelationshipsESSNI(essniServerMapping, boxName, sourceVolumes, targetVolumes, isSGC);
                }
                else
                {
                    result = essHwLayer.queryFCRelationships(
                            serverMapping, boxName, 
                            sourceLogicalSubsystem, srcVolumeID,
                            targetLogicalSubsystem, tgtVolumeID);
                }
                
                // The retry manager looks at this attempt's result to decide whether another
                // attempt is needed.
                retryManager.processResult(result);
                
                if ( retryManager.isRetryNeeded() ) 
                {
                    sleepForCommandRetry(retryManager, serverMapping);
                    // This is checked after the pause, so a retry pause happens even before the
                    // final attempt's results are merged. On the final attempt every entry is
                    // kept, failures included, so the failing ids show up in the answer.
                    if ( retryManager.isLastAttempt() )
                    {
                        // in the event of a failure on the final attempt, merge ALL the results we got during 
                        // the multiple attempts.
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    }
                    else 
                    {
                        // Entries that succeeded are kept now, and only the failed source and
                        // target pairs are sent on the next attempt.
                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        srcVolumeID = ESSCommandRetryManager.getSourceVolumesToRetry(result);
                        tgtVolumeID = ESSCommandRetryManager.getTargetVolumesToRetry(result);
                    }
                    retryManager.nextAttempt();
                }
                else 
                {
                    // No retry is needed, so every entry from this attempt is kept and the loop
                    // ends.
                    allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    retryManager.finish();
                }
            }
            catch (Throwable ex) {
                // A Throwable on any attempt, including an interrupted pause, throws away the
                // entries gathered so far.
                HWLog.log.exception(this, "queryFCRelationships(String,int,int[],int,int[])", ex);
                return new RelationshipResult("IWNH1215E", new String[0]);
            }
        }
        
        RelationshipResult res = new RelationshipResult();
        // The final answer is built from the full requested lists, not the narrowed retry lists,
        // so every requested pair is covered. Worked example: four pairs are asked for and the
        // first attempt fails one. The second attempt sends only that pair, and the result still
        // lists all four.
        ArrayList<ESSVolumeIdentification> srcids = new ArrayList<ESSVolumeIdentification>(sourceVolumeID.length);
        ArrayList<ESSVolumeIdentification> tgtids = new ArrayList<ESSVolumeIdentification>(targetVolumeID.length);
        for (int i = 0; i < sourceVolumeID.length; ++i)
        {
            srcids.add(new ESSVolumeIdentification(boxName, sourceLogicalSubsystem, sourceVolumeID[i]));
        }
        for (int i = 0; i < targetVolumeID.length; ++i)
        {
            tgtids.add(new ESSVolumeIdentification(boxName, targetLogicalSubsystem, targetVolumeID[i]));
        }
        
        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, srcids, tgtids));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, srcids, tgtids));

        // if all ids were successful, just return success.  If any id failed, the
        // per-id results are kept so the errors can be shown against those ids.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I";  // SUCCESS!
        for (RelationshipResult eachResult : res.getTheResults())
        {
            // A missing per-id result counts as a failure.
            if (eachResult == null || !eachResult.isSuccessful())
            {
                msgKey = "IWNH1001E"; // QueryFCRel has errors.
                allSuccessful = false;
                break;
            }
        }
        if (allSuccessful) // theResults is only kept when there was a failure.
        {
            res.setTheResults(null);
        }
        res.setMsgKey(msgKey);
        
        return res;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#checkForSinglePathCondition(java.lang.String)
     */
    @Override
    public void checkForSinglePathCondition(String essName)
    {
        // The monitor is cast to ESSStateMonitor without a check. If there is no populator, or it
        // is not an ESS one, nothing is done.
        final String boxName = ESSElementCreator.getEssElementID(essName);
        BoxManager boxMgr = essHwLayer.getBoxManager(boxName);
        ESSStateMonitor monitor = ((ESSStateMonitor)boxMgr.getStateMonitor());
        final ElementCatalogPopulator ecp = monitor.getECPopulator();
        if ((ecp != null) && (ecp instanceof ESSElementCatalogPopulator))
        {
            final ESSElementCatalogPopulator essECP = (ESSElementCatalogPopulator) ecp;
            essECP.checkForSinglePathCondition();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshPathConfiguration(java.lang.String)
     */
    @Override
    public void refreshPathConfiguration(String essName)
    {
        final String boxName = ESSElementCreator.getEssElementID(essName);
        BoxManager boxMgr = essHwLayer.getBoxManager(boxName);
        ESSStateMonitor monitor = ((ESSStateMonitor)boxMgr.getStateMonitor());
        final ElementCatalogPopulator ecp = monitor.getECPopulator();
        // Only an ESS populator can be refreshed; otherwise the call does nothing.
        if (ecp instanceof ESSElementCatalogPopulator)
        {
            final ESSElementCatalogPopulator essECP = (ESSElementCatalogPopulator) ecp;
            essECP.refresh();
        }
    }

    /**
     * This function determines if the ESSNI API may be used for the given LSS.
     * Unless the csm.server.fc_ckd_use_ccw_query setting is on, it always may;
     * with the setting on, only LSSs of CCW device type 2 may.
     */
    private boolean allowESSNIqueryForHWType(String essName, int sourceLogicalSubsystem)
    {
        // The METHOD label and the debug flag are used only for tracing.
        final String METHOD = "isFB";
        final boolean debug = CSMConfiguration.get("csm.server.fc_query_debug", false);
        
        // When set, only LSSs of device type 2 may use the ESSNI query; the others use the CCW query.
        if (CSMConfiguration.get("csm.server.fc_ckd_use_ccw_query", false))
        {
            final String boxName = ESSElementCreator.getEssElementID(essName);
            BoxManager boxMgr = essHwLayer.getBoxManager(boxName);
            ESSStateMonitor monitor = ((ESSStateMonitor)boxMgr.getStateMonitor());
            
            // If there is no combined memory map, config stays null and is still passed on to
            // getDeviceType.
            ESSConfig config = null;
            if (monitor.getCombinedMemoryMap() != null)
            {
                config = monitor.getCombinedMemoryMap().getEssBitmap();
            }
            return (LSSConfig.getCcwLssDeviceType(
                                  ESSStateMonitor.getDeviceType(config, essName, sourceLogicalSubsystem)) == 2);
        }
        else
        {
            // Without the setting every LSS may use the ESSNI query
            if (debug)      Log.trace(this, METHOD, "did not force ckd volumes to use ccw query");
            return true;
        }
    }

}
