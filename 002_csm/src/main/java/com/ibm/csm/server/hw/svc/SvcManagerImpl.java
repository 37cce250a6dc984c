package com.ibm.csm.server.hw.svc;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCSyncConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncCGFlags;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCConsistencyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCRemoteCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.IHardwareMapping;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.hw.svc.cli.SVCCLIConnectionHelper;
import com.ibm.csm.server.hw.svc.cli.SVCCLIHardwareClient;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.util.StringUtil;
import com.ibm.replication.hw.SANVolumeController;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is the API for access to the svc manager class
 */
public class SvcManagerImpl extends HardwareManager implements SVCMgrInterface, CSMComponent, IHardwareManager {

    private SVCHardwareLayer svcHardware = null;

    SvcManagerImpl() {
        init();
    }

    /**
     * The hardware layer starts on its own thread, so it runs concurrently with startup() and with
     * the first requests.
     */
    void init() {
        /**
         * Create the SVCHardwareLayer to do the work - the server location mappings will be refreshed
         * in the startup() method
         */
        this.svcHardware = new SVCHardwareLayer();

        // Start the hardware layer on its own thread
        new Thread(this.svcHardware, "SVCHWL.STARTUP").start();
    }

    /**
     * startup is called after the ECDB component has come up
     */
    @Override
    public void startup() {
        HWLog.log.entry(this, "startup()");
        try {
            // Every stored location is refreshed asynchronously. A throwable is logged and ends
            // the loop, so startup() itself never throws.
            Collection<ServerLocationMapping> serverLocations = ServerMappingHelper.getAllServerLocations();
            Iterator<ServerLocationMapping> iterator = serverLocations.iterator();
            while (iterator.hasNext()) {
                ServerLocationMapping server = iterator.next();

                // refresh the configuration for each known server location
                refreshHardwareConfig(server.getServerLocation());
            }
        } catch (Throwable t) {
            HWLog.log.exception(this, "startup()", t);
        }

        HWLog.log.exit(this, "startup()");
    }

    public ArrayList<DeviceBoxEvent> checkForDisconnectedHw(boolean throwEvent) {
        final String METHOD = "checkForDisconnectedHw";
        Log.entry(this, METHOD);

        // The mapping query takes the reader lock, so this check sees a consistent set of configs.
        SVCServerConfigResults svcconfigresults = queryHardwareMapping();
        ServerConfig[] configs = svcconfigresults.getServerConfig();
        ArrayList<DeviceBoxEvent> deviceEvents = new ArrayList<DeviceBoxEvent>();

        try {
            for (ServerConfig config : configs) {
                if (config instanceof SVCServerConfig) {
                    SVCServerConfig svcconfig = (SVCServerConfig) config;
                    String deviceID = SVCElementCreator.createDeviceElementID(svcconfig.getDeviceName());
                    Element deviceElement = SVCElementCreator.getClusterElement(deviceID);
                    Log.trace(this, METHOD, "ServerConfig serverconfigname: " + config.getServerConfigName()
                            + " state: " + config.getServerState() + " deviceID: " + config.getDeviceName()
                            + " deviceElement: " + deviceElement);

                    // any state other than 0 means the server is not connected
                    if (config.getServerState() != 0) {
                        Log.trace(this, METHOD, "server " + deviceID + " is not connected");
                        deviceEvents.add(new DeviceBoxEvent(1, SVCECConstants
                                .deviceSpecificTypeConstant(), deviceID, deviceElement.getInternalName(), deviceID,
                                DeviceBoxEvent.Caller.TAKEOVER));
                    }
                }
            }

            // The list is returned even when no event is posted or when an exception stopped the
            // loop partway.
            if ((!deviceEvents.isEmpty()) && throwEvent) {
                Log.trace(this, METHOD, "throwing bulk event for all disconnected devices");
                EventService.postEvent(new DeviceBoxBulkEvent(deviceEvents.toArray(new DeviceBoxEvent[deviceEvents
                        .size()])));
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        Log.exit(this, METHOD);
        return deviceEvents;
    }

    @Override
    public void shutdown() {
        // The base class shuts down first, and then the hardware layer thread is stopped.
        super.shutdown();
        svcHardware.shutDown(); // stop the hardware layer thread
    }

    /**
     * This method allows the hardware layer classes to get the interface mapping by component type
     */
    @Override
    public IHardwareMapping getHwMappingInterface() {
        return svcHardware;
    }

    /**
     * This method returns the locations for the cluster name passed in
     * 
     * @param clusterName The name of the cluster
     * @return String[] The server locations of the cluster or null
     */
    private final String[] findClusterLocation(String clusterName) {
        // The name is lower-cased before the lookup. The result array keeps the collection's
        // order, and a null mapping row leaves a null entry at its index.
        if (clusterName == null) { // No need to check for an empty string - getLocationFromClusterName will take care
                                   // of that.
            HWLog.log.error(this, "findClusterLocation(String)", "Cluster name passed in was NULL");
            return null;
        }

        Collection<ClusterServerMapping> serverLocations = ServerMappingHelper.getLocationFromClusterName(clusterName
                .toLowerCase());
        // Callers test for null to report IWNH1200E. An empty array is never returned.
        if (serverLocations == null || serverLocations.size() == 0) {
            // No hardware mapping was found for the cluster
            return null;
        }

        String[] locations = new String[serverLocations.size()];
        int locIndex = 0;
        Iterator<ClusterServerMapping> iterator = serverLocations.iterator();
        while (iterator.hasNext()) {
            ClusterServerMapping loc = iterator.next();
            String locationName = null;
            if (loc != null)
                locationName = loc.getServerLocation();
            locations[locIndex++] = locationName;
        }
        return locations;
    }

    /**
     * This method gets the element for a particular eqID.
     * 
     * @param ht The hashtable containing the search parameters
     * @return The element catalog result of the search
     */
    protected ElementCatalogResult getElement(Hashtable<String, String> ht) {
        return CSM.getECMgr().getElement(ht);
    }

    /**
     * This method gets the cluster name from the ID provided.
     * 
     * @param clusterID the ID or alias of the cluster
     * @return The name of the cluster from the id or null if it is not mapped to the name supplied.
     */
    protected String getClusterNameFromID(String clusterID) {
        if (clusterID == null) {
            return null;
        }
        String clusterName = null;
        try {
            // The ID or alias is resolved from memory. An unknown cluster is logged and gives
            // null, which findClusterLocation then turns into a null location.
            clusterName = SVCMemoryMap.getClusterNameByIDAlias(clusterID);
        } catch (ClusterNotFoundException cnfe) {
            Log.exception(this, "getClusterNameFromID", cnfe);
        }
        return clusterName;
    }

    /**
     * This method executes the FlashCopy commands on the hardware.
     * 
     * @param flags The flags to affect the command
     * @param sourceVolume the source volumes to use for the command
     * @param targetVolume the target volumes to use for the command
     * @return A result object representing the result of the command execution
     */
    public CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification[] sourceVolume,
            SVCVolumeIdentification[] targetVolume) {

        // validate parameters
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[] { "flags" });
        }
        if (sourceVolume == null) {
            return new CommandResult("IWNH1210E", new String[] { "sourceVolume" });
        }
        if (sourceVolume.length == 0) {
            return new CommandResult("IWNH1212E", new String[] { "sourceVolume" });
        }
        if (targetVolume == null) {
            return new CommandResult("IWNH1210E", new String[] { "targetVolume" });
        }
        // Both arrays must be non-empty and equal in length. For example, 2 sources and 3 targets
        // give IWNH1211E with both parameter names as inserts.
        if (sourceVolume.length != targetVolume.length) {
            return new CommandResult("IWNH1211E", new String[] { "sourceVolume", "targetVolume" });
        }

        int arrLen = sourceVolume.length;
        String[][] serverLocation = new String[arrLen][];
        DeviceServerMapping[] serverMapping = new DeviceServerMapping[arrLen];
        for (int i = 0; i < arrLen; i++) {
            // A null source entry leaves a null mapping at its index, keeping the mapping array
            // aligned with the volumes.
            if (sourceVolume[i] != null) {
                serverLocation[i] = findClusterLocation(sourceVolume[i].getSystemName());
                serverMapping[i] = new DeviceServerMapping(serverLocation[i], sourceVolume[i].getSystemName());
            } else
                serverLocation[i] = null;
        } // next

        CommandResult result = null;
        // Now, attempt to run the command
        try {
            // An unresolved cluster still yields a mapping, with a null location, and the hardware
            // layer handles it.
            result = svcHardware.fcCommand(serverMapping, flags, sourceVolume, targetVolume);
        } catch (Exception ex) {
            HWLog.log.exception(this, "fcCommand(FCFlags,SVCVolumeIdentification,SVCVolumeIdentification)", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method executes the FlashCopy Consistency group commands on the hardware.
     * 
     * @param flags The flags to affect the command
     * @param cGroup the consistency group to use (id of the group)
     * @param relationship the relationship of the consistency group
     * @return A result object representing the result of the command execution
     */
    public CommandResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup cGroup, SVCPITRelationship relationship) {

        // validate parameters
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[] { "FCCGFlags" });
        }

        if (cGroup == null) {
            return new CommandResult("IWNH1210E", new String[] { "SVCFCConsistencyGroup" });
        }
        // command 100 creates the group, so it needs no group name
        if ((flags.getCommand() != 100)
                && ((cGroup.getCGroupName() == null) || (cGroup.getCGroupName().trim().length() == 0))) {
            return new CommandResult("IWNH1210E", new String[] { "SVCConsistencyGroup.cGroupName" });
        }
        if (cGroup.getSystemName() == null || cGroup.getSystemName().trim().length() == 0) {
            return new CommandResult("IWNH1210E", new String[] { "SVCConsistencyGroup.systemName" });
        }

        HWLog.log.debug(this, "fcCGroupCommand(...)", "System name of cGroup = " + cGroup.getSystemName());
        // The group's system name may be an ID or an alias. When it cannot be resolved,
        // clusterName is null and the IWNH1200E insert is null.
        String clusterName = getClusterNameFromID(cGroup.getSystemName());
        String[] serverLocation = findClusterLocation(clusterName);
        if (serverLocation == null) {
            return new CommandResult("IWNH1200E", new String[] { clusterName });
        }
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, clusterName);

        CommandResult result = null;

        try {
            result = svcHardware.fcCGroupCommand(serverMapping, flags, cGroup, relationship);
        } catch (Exception ex) {
            HWLog.log.exception(this, "fcCGroupCommand(FCCGFlags,SVCFCConsistencyGroup,SVCPITRelationship)", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method executes the SYNCHRONOUS remote copy commands on the hardware.
     * 
     * @param flags The flags to affect the command
     * @param sourceVolume the source volumes to use for the command
     * @param targetVolume the target volumes to use for the command
     * @return A result object representing the result of the command execution
     */
    @Deprecated
    public CommandResult syncCopyCommand(SyncFlags flags, SVCVolumeIdentification[] sourceVolume,
            SVCVolumeIdentification[] targetVolume) {
        return remoteCopyCommand(flags, sourceVolume, targetVolume);
    }

    /**
     * This method executes the remote copy commands on the hardware.
     * 
     * @param flags The flags to affect the command
     * @param sourceVolumes the source volumes to use for the command
     * @param targetVolumes the target volumes to use for the command
     * @return A result object representing the result of the command execution
     */
    public CommandResult remoteCopyCommand(RemoteCopyFlags flags, SVCVolumeIdentification[] sourceVolumes,
            SVCVolumeIdentification[] targetVolumes) {

        // validate parameters
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[] { "flags" });
        }
        if (sourceVolumes == null) {
            return new CommandResult("IWNH1210E", new String[] { "sourceVolume" });
        }
        if (sourceVolumes.length == 0) {
            return new CommandResult("IWNH1212E", new String[] { "sourceVolume" });
        }
        if (targetVolumes == null) {
            return new CommandResult("IWNH1210E", new String[] { "targetVolume" });
        }
        if (sourceVolumes.length != targetVolumes.length) {
            return new CommandResult("IWNH1211E", new String[] { "sourceVolume", "targetVolume" });
        }

        ArrayList<DeviceServerMapping[]> serverMappingList = new ArrayList<DeviceServerMapping[]>();
        // First look for the server mappings for the masters
        DeviceServerMapping[] masterClusterMappings = new DeviceServerMapping[sourceVolumes.length];
        for (int i = 0; i < sourceVolumes.length; i++) {
            // The system names are used directly, without alias translation, to find each side's
            // locations.
            String[] serverLocation = findClusterLocation(sourceVolumes[i].getSystemName());
            masterClusterMappings[i] = new DeviceServerMapping(serverLocation, sourceVolumes[i].getSystemName());
        }
        // Now look for the server mappings for the slaves
        DeviceServerMapping[] auxiliaryClusterMappings = new DeviceServerMapping[targetVolumes.length];
        for (int i = 0; i < targetVolumes.length; i++) {
            String[] serverLocation = findClusterLocation(targetVolumes[i].getSystemName());
            auxiliaryClusterMappings[i] = new DeviceServerMapping(serverLocation, targetVolumes[i].getSystemName());
        }

        // If the command is create (101) then it should only be issued to the master cluster.
        if (flags.getCommand() == 101) {
            HWLog.log.debug(this, "remoteCopyCommand", "Command is create - only issuing to master cluster.");
            serverMappingList.add(masterClusterMappings);
        }
        // The user has indicated that they want to issue the command to the slave cluster first
        // (option 507, OPTION_ISSUE_SECONDARY) so add this to the front of the list, then do the master cluster
        else if (flags.hasOption(507)) {
            HWLog.log.debug(this, "remoteCopyCommand", "Issuing to the auxiliary clusters first.");
            serverMappingList.add(auxiliaryClusterMappings);
            serverMappingList.add(masterClusterMappings);
        } else {
            // The last option is that the user wants to issue to the master cluster first
            HWLog.log.debug(this, "remoteCopyCommand", "Issuing to the master clusters first.");
            serverMappingList.add(masterClusterMappings);
            serverMappingList.add(auxiliaryClusterMappings);
        }

        CommandResult result = null;
        // Now, iterate across each of the possible server mappings (master & slave)
        Iterator<DeviceServerMapping[]> mappings = serverMappingList.iterator();
        while (mappings.hasNext()) {
            DeviceServerMapping[] serverMappings = mappings.next();
            // Now, attempt to run the command
            try {
                // Primary issue?
                if (serverMappings[0].getDeviceName().equalsIgnoreCase(sourceVolumes[0].getSystemName())) {
                    // needs OPTION_ISSUE_SECONDARY removed from flags
                    if (flags.hasOption(507)) {
                        HWLog.log
                                .debug(this, "remoteCopyCommand",
                                        "Current Server Mapping is for the source, so removing the OPTION_ISSUE_SECONDARY option.");
                        // The caller's flags object is changed in place. After the loop it keeps
                        // whichever setting of option 507 the last attempted pass needed, so
                        // callers that reuse the flags see that state.
                        flags.removeOption(507);
                    }
                }
                // Auxiliary
                else {
                    // needs OPTION_ISSUE_SECONDARY added to flags
                    if (!flags.hasOption(507)) {
                        HWLog.log
                                .debug(this, "remoteCopyCommand",
                                        "Current Server Mapping is for the target, so adding OPTION_ISSUE_SECONDARY option.");
                        flags.addOption(507);
                    }
                }
                result = svcHardware.remoteCopyCommand(serverMappings, flags, sourceVolumes, targetVolumes);
                HWLog.log.trace(this, "remoteCopyCommand", result.toString());
                // A non-zero result with no sub results moves on to the next mapping. With sub
                // results, one success or one key starting with CMMVC stops the loop. Any other
                // failing sub result, including IWNH1031E, lets the next mapping be tried.
                if (result.getResultType() != CmdResult.INFO) {
                    // If there are no sub results - then some sort of error has occurred, so try again
                    if (result.getTheResults() == null || result.getTheResults().length == 0) {
                        HWLog.log.debug(this, "remoteCopyCommand", "Command failed with: " + result
                                + " - trying next server mapping.");
                    } else {
                        // There are sub results, so check whether it is safe to try the next server mapping
                        boolean tryAgainstAlternateCluster = true;
                        CommandResult[] subResults = result.getTheResults();
                        // For example, sub results of IWNH1031E and then a CMMVC key stop the loop
                        // at the second entry, and that combined result is returned without trying
                        // the other side.
                        for (int i = 0; i < subResults.length && tryAgainstAlternateCluster; i++) {
                            // One command has succeeded - so drop out here....
                            if (subResults[i].getResultType() == CmdResult.INFO) {
                                tryAgainstAlternateCluster = false;
                                break;
                            }
                            // We've failed the command and have a CMMVC error code
                            if (subResults[i].getMsgKey().startsWith("CMMVC")) {
                                tryAgainstAlternateCluster = false;
                                break;
                            }
                            // IWNH1031E - not connected - so try again
                            if ("IWNH1031E".equals(subResults[i].getMsgKey())) {
                                HWLog.log.debug(this, "remoteCopyCommand",
                                        "Failed command - trying against alternate cluster");
                            }
                        } // next

                        // One of the sub-command results denoted that we should not attempt against the next server
                        // mapping.
                        if (tryAgainstAlternateCluster == false) {
                            HWLog.log.debug(this, "remoteCopyCommand",
                                    "Not attempting to try against the next server mapping.");
                            break;
                        }
                    }
                }
                // The command succeeded
                else {
                    break;
                }
            } catch (Exception ex) {
                HWLog.log.exception(this, "remoteCopyCommand", ex);
                // An exception ends the whole command at once. Remaining mappings are not tried,
                // and the caller gets IWNH1215E with no inserts.
                return new CommandResult("IWNH1215E", new String[0]);
            }
        }

        if (result == null) {
            HWLog.log.debug(this, "remoteCopyCommand", "result=null, so return INTERNAL_COMMAND_ERROR");
            return new CommandResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method executes the SYNCHRONOUS remote copy Consistency group commands on the hardware.
     * 
     * @param flags The flags to affect the command
     * @param cGroup the consistency group to use (id of the group)
     * @param relationship the relationship of the consistency group
     * @return A result object representing the result of the command execution
     */
    @Deprecated
    public CommandResult syncCopyCGroupCommand(SyncCGFlags flags, SVCSyncConsistencyGroup cGroup,
            SVCContinuousRelationship relationship) {
        return remoteCopyConsistencyGroupCommand(flags, cGroup, relationship);
    }

    /**
     * This method executes the remote copy Consistency group commands on the hardware.
     * 
     * @param flags The flags to affect the command
     * @param cGroup the consistency group to use (id of the group)
     * @param relationship the relationship of the consistency group
     * @return A result object representing the result of the command execution
     */
    public CommandResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags,
            SVCRemoteCopyConsistencyGroup cGroup, SVCContinuousRelationship relationship) {

        // validate parameters
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[] { "FCCGFlags" });
        }

        if (cGroup == null) {
            return new CommandResult("IWNH1210E", new String[] { "SVCFCConsistencyGroup" });
        }
        // command 100 creates the group, so it needs no group name
        if ((flags.getCommand() != 100)
                && ((cGroup.getCGroupName() == null) || (cGroup.getCGroupName().trim().length() == 0))) {
            return new CommandResult("IWNH1210E", new String[] { "SVCConsistencyGroup.cGroupName" });
        }
        if (cGroup.getSystemName() == null || cGroup.getSystemName().trim().length() == 0) {
            return new CommandResult("IWNH1210E", new String[] { "SVCConsistencyGroup.systemName" });
        }

        if (flags.getCommand() == 100) {
            return createRemoteCopyConsistencyGroup(flags, cGroup);
        }

        // A null remote cluster name is accepted; only a blank one is rejected. Create (100) has
        // already branched off above and applies the same check itself.
        if (cGroup.getRemoteClusterName() != null && cGroup.getRemoteClusterName().trim().length() == 0) {
            return new CommandResult("IWNH1210E", new String[] { "SVCSyncConsistencyGroup.remoteClusterName" });
        }

        // The first server mapping will be for the cluster the command is going to be issued to
        // The second server mapping will be for the cluster the command may be issued to in the event that the
        // connection fails for the first
        ArrayList<DeviceServerMapping> serverMappingList = new ArrayList<DeviceServerMapping>();
        // Option 507 (OPTION_ISSUE_SECONDARY): issue to the auxiliary first, then the master
        if (flags.hasOption(507) && cGroup.isRemoteConsistencyGroupIDKnown()) {
            HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand", "Issuing to the secondary of: "
                    + cGroup.getRemoteClusterName());
            String auxClusterName = getClusterNameFromID(cGroup.getRemoteClusterName());
            String[] initialServerLocation = findClusterLocation(auxClusterName);
            // If the auxiliary has no location, the command fails here without falling back to the
            // master. A missing backup location below is skipped silently instead.
            if (initialServerLocation == null) {
                return new CommandResult("IWNH1200E", new String[] { auxClusterName });
            }
            serverMappingList.add(new DeviceServerMapping(initialServerLocation, auxClusterName));
            if (cGroup.isInterCluster()) {
                String backupClusterName = getClusterNameFromID(cGroup.getSystemName());
                String[] backupServerLocation = findClusterLocation(backupClusterName);
                if (backupServerLocation != null) {
                    serverMappingList.add(new DeviceServerMapping(backupServerLocation, backupClusterName));
                }
            }
        }
        // This is the straight forward command against the local cluster - no OPTION_ISSUE_SECONDARY flag so first
        // trying against the master
        else {
            HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand", "Attempting to find cluster location for: "
                    + cGroup.getSystemName() + ", " + cGroup);
            String masterClusterName = getClusterNameFromID(cGroup.getSystemName());
            String[] initialServerLocation = findClusterLocation(masterClusterName);
            if (initialServerLocation == null) {
                return new CommandResult("IWNH1200E", new String[] { masterClusterName });
            }
            serverMappingList.add(new DeviceServerMapping(initialServerLocation, masterClusterName));
            // It is an inter-cluster relationship so if the user issues it to the master and the connection fails,
            // then try against the aux of the relationship
            if (cGroup.isInterCluster() && cGroup.isRemoteConsistencyGroupIDKnown()) {
                String backupClusterName = getClusterNameFromID(cGroup.getRemoteClusterName());
                String[] backupServerLocation = findClusterLocation(backupClusterName);
                if (backupServerLocation != null) {
                    serverMappingList.add(new DeviceServerMapping(backupServerLocation, backupClusterName));
                }
            }
        }

        CommandResult result = null;

        Iterator<DeviceServerMapping> mappings = serverMappingList.iterator();
        // Now, aattempt to execute the command
        while (mappings.hasNext()) {
            try {
                DeviceServerMapping serverMapping = mappings.next();

                // The master cluster name is re-derived from the group's system name on every
                // pass. A null name skips this mapping entirely. If every mapping is skipped,
                // result stays null and IWNH1215E is returned below.
                String serverMappingClusterName = getClusterNameFromID(cGroup.getSystemName());
                HWLog.log.info(this, "remoteCopyConsistencyGroupCommand", "serverMappingClusterName = "
                        + serverMappingClusterName + ", serverMapping.getDeviceName() = "
                        + serverMapping.getDeviceName());

                if (serverMappingClusterName == null) {
                    HWLog.log.warning(this, "remoteCopyConsistencyGroupCommand",
                            "Could not find a serverMappingClusterName");
                    continue;
                }
                // Current Server Mapping is for the auxiliary
                if (!serverMappingClusterName.equalsIgnoreCase(serverMapping.getDeviceName())) {
                    if (!flags.hasOption(507)) {
                        // We've got a failover scenario, so need to re-issue the command against this aux cluster
                        HWLog.log
                                .debug(this, "remoteCopyConsistencyGroupCommand",
                                        "Current Server Mapping is for the auxiliary so adding OPTION_ISSUE_SECONDARY option.");
                        flags.addOption(507);
                    }
                }
                // Current Server Mapping is for the master
                else {
                    // No, so does the flag contain the OPTION_ISSUE_SECONDARY?
                    if (flags.hasOption(507)) {
                        // Yes, so remove it
                        HWLog.log
                                .debug(this, "remoteCopyConsistencyGroupCommand",
                                        "Current Server Mapping is for the master so removing OPTION_ISSUE_SECONDARY option.");
                        flags.removeOption(507);
                    }
                }
                result = svcHardware.remoteCopyConsistencyGroupCommand(serverMapping, flags, cGroup, relationship);
                HWLog.log.trace(this, "remoteCopyConsistencyGroupCommand", result.toString());

                // We got a non-successful result
                if ((result.getResultType() != CmdResult.INFO)) {
                    // The result wasn't a return code from the cluster
                    if (!result.getMsgKey().startsWith("CMMVC")) {
                        // IWNH1031E - not connected - so try again
                        if ("IWNH1031E".equalsIgnoreCase(result.getMsgKey())) {
                            HWLog.log.info(this, "remoteCopyConsistencyGroupCommand",
                                    "Disconnected from cluster, trying other cluster");
                            continue;
                        }
                        // Log if a sub-result reports a failure from the cluster, then try the next cluster
                        if ((result.getTheResults() != null) && (result.getTheResults().length > 0)) {
                            for (CommandResult cr : result.getTheResults()) {
                                if (cr.getMsgKey().startsWith("CMMVC")) {
                                    HWLog.log.info(this, "remoteCopyConsistencyGroupCommand",
                                            "Command has sub results that indicate a failure from the cluster");
                                    break;
                                }
                            }
                        }
                        // Reaching the end of the list after such failures leaves the last failing
                        // result as the one returned.
                        continue;
                    } else {
                        // Failure coming from the actual cluster, so log it and stop here
                        HWLog.log.info(this, "remoteCopyConsistencyGroupCommand",
                                "Failure with command error from cluster");
                    }
                }
                break;
            } catch (Exception ex) {
                HWLog
                        .log
                        .exception(this,
                                "remoteCopyConsistencyGroupCommand(SyncCGFlags,SVCSyncConsistencyGroup,SVCContinuousRelationship)",
                                ex);
                return new CommandResult("IWNH1215E", new String[0]);
            }
        }

        if (result == null) {
            HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand",
                    "result=null, so return INTERNAL_COMMAND_ERROR");
            return new CommandResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * Creates a remote copy consistency group depending on the relationship type.
     * 
     * @param flags The flags to affect the command
     * @param cGroup the remote copy consistency group
     * @return the result from the remote copy consistency group creation
     */
    public CommandResult createRemoteCopyConsistencyGroup(RemoteCopyCGFlags flags,
            SVCRemoteCopyConsistencyGroup cGroup) {

        if (cGroup.getRemoteClusterName() != null && cGroup.getRemoteClusterName().trim().length() == 0) {
            return new SVCRemoteCopyGroupResult("IWNH1210E", new String[] { "SVCSyncConsistencyGroup.remoteClusterName" });
        }

        HWLog.log
                .trace(
                        this,
                        "createRemoteCopyConsistencyGroup(RemoteCopyCGFlags,SVCRemoteCopyConsistencyGroup)",
                        "cGroup.getSystemName() = " + cGroup.getSystemName() + ", cGroup.getRemoteName() = "
                                + cGroup.getRemoteClusterName());

        String localClusterName = getClusterNameFromID(cGroup.getSystemName());
        String[] serverLocation = findClusterLocation(localClusterName);
        if (serverLocation == null) {
            return new SVCRemoteCopyGroupResult("IWNH1200E", new String[] { localClusterName });
        }

        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, localClusterName);

        SVCConsistencyGroupResult result = null;
        try {
            // The cast assumes the layer answers a create with an SVCConsistencyGroupResult. A
            // mismatch throws inside the try and becomes IWNH1215E.
            result = (SVCConsistencyGroupResult) svcHardware.remoteCopyConsistencyGroupCommand(serverMapping, flags,
                    cGroup, null);
        } catch (Exception ex) {
            HWLog.log.exception(this, "createRemoteCopyConsistencyGroup", ex);
            return new SVCRemoteCopyGroupResult("IWNH1215E", new String[0]);
        }
        // A failed create is returned unchanged. No query is made and nothing is rolled back.
        if (result.getResultType() != CmdResult.INFO) { return result; }

        if (cGroup.isInterCluster()) {
            SVCRemoteCopyConsistencyGroup primaryCG = (SVCRemoteCopyConsistencyGroup) result
                    .getConsistencyGroup();
            // set auxiliary cluster name since the result will only have id
            primaryCG.setRemoteClusterName(cGroup.getRemoteClusterName());
            HWLog.log.trace(this, "createRemoteCopyConsistencyGroup", "Successfully created consistency group = "
                    + primaryCG.toString() + ", and remotecluster = " + primaryCG.getRemoteClusterName());
            // query (-2) issued to the secondary (option 507)
            RemoteCopyCGFlags querySecondaryFlags = new RemoteCopyCGFlags(-2, new int[] { 507 });
            // The partner group is looked up by querying the auxiliary (option 507) with the group
            // just created. This works because the remote cluster name was copied onto it first.
            QueryConsistencyGroupResult consistencyGroupResult = queryConsistencyGroup(querySecondaryFlags,
                    primaryCG);
            SVCRemoteCopyConsistencyGroup remoteCG = (SVCRemoteCopyConsistencyGroup) consistencyGroupResult
                    .getTheConsistencyGroup();

            HWLog.log.debug(this, "createRemoteCopyConsistencyGroup", "RemoteCG Found is: " + remoteCG);
            // Without the partner group the inter-cluster create counts as failed. The local group
            // is destroyed on a best-effort basis, and a failure of that delete is only logged.
            if (remoteCG == null) {
                HWLog.log.error(this, "createRemoteCopyConsistencyGroup",
                        "Could not locate remoteCG - result of consistency group query was: "
                                + consistencyGroupResult.toString());

                // delete the created consistency group since the remote one could not be found
                HWLog.log.info(this, "createRemoteCopyConsistencyGroup",
                        "Now attempting deletion of consistency group created.");
                try {
                    RemoteCopyCGFlags deletionFlags = new RemoteCopyCGFlags(101);
                    SVCRemoteCopyConsistencyGroup consistencyGroup = new SVCRemoteCopyConsistencyGroup(cGroup
                            .getSystemName(), result.getStringReturnCode());
                    svcHardware.remoteCopyConsistencyGroupCommand(serverMapping, deletionFlags, consistencyGroup,
                            null);
                } catch (Exception ex) {
                    HWLog.log.error(this, "createRemoteCopyConsistencyGroup",
                            "Failed to destroy consistency group created.");
                    HWLog.log.exception(this, "createRemoteCopyConsistencyGroup", ex);
                }
                // The insert is the text of the query result, so the message shows why the partner
                // was not found.
                return new SVCRemoteCopyGroupResult("IWNH1451E", new String[] { consistencyGroupResult.toString() });
            }

            // set the remote cluster name and consistency group ID found on the auxiliary
            primaryCG.setRemoteClusterName(remoteCG.getRemoteClusterName());
            // The primary group takes the remote cluster name and remote group ID that the
            // auxiliary reported, replacing the name set from the request above.
            primaryCG.setRemoteConsistencyGroupID(remoteCG.getRemoteConsistencyGroupID());
            HWLog.log.debug(this, "createRemoteCopyConsistencyGroup", "primaryCG is: " + primaryCG);

            // reset returnCode with new consistency group object string representation
            result.setStringReturnCode(primaryCG.toString());
        } else {
            // not inter-cluster, so the remote consistency group ID is the local one
            SVCRemoteCopyConsistencyGroup remoteCG = (SVCRemoteCopyConsistencyGroup) result.getConsistencyGroup();
            // For an intra-cluster group both IDs are the same, so the remote ID is set to the
            // local one. Later queries can then treat both kinds of group alike.
            remoteCG.setRemoteConsistencyGroupID(remoteCG.getSystemConsistencyGroupID());
        }

        return result;
    }

    /**
     * This method queries the remote copy relationships specified from the hardware.
     * 
     * @param sourceVolumes the volume ids for the master volume data
     * @param targetVolumes the volume ids for the aux volume data
     * @return the result object from the query
     */
    public RelationshipResult queryRelationships(SVCVolumeIdentification[] sourceVolumes,
            SVCVolumeIdentification[] targetVolumes) {

        // validate parameters
        if (sourceVolumes == null) {
            return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        }
        if (targetVolumes == null) {
            return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        }
        if (sourceVolumes.length != targetVolumes.length) {
            return new RelationshipResult("IWNH1211E", new String[] { "sourceVolumes", "targetVolumes" });
        }
        if (sourceVolumes.length == 0) {
            return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        }

        int arrLen = sourceVolumes.length;
        String[][] serverLocation = new String[arrLen][];
        DeviceServerMapping[] serverMapping = new DeviceServerMapping[arrLen];
        for (int i = 0; i < arrLen; i++) {
            if (sourceVolumes[i] != null) {
                serverLocation[i] = findClusterLocation(sourceVolumes[i].getSystemName());
                serverMapping[i] = new DeviceServerMapping(serverLocation[i], sourceVolumes[i].getSystemName());
            } else
                serverLocation[i] = null;
        } // next

        RelationshipResult result = null;

        // Now, attempt to run the command
        try {
            result = svcHardware.queryRelationships(serverMapping, sourceVolumes, targetVolumes);
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])", ex);
            return new RelationshipResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method queries the fc relationships specified from the hardware.
     * 
     * @param sourceVolumes the volume ids for the master volume data
     * @param targetVolumes the volume ids for the aux volume data
     * @return the result object from the query
     */
    public RelationshipResult queryFCRelationships(SVCVolumeIdentification[] sourceVolumes,
            SVCVolumeIdentification[] targetVolumes) {

        // validate parameters
        if (sourceVolumes == null) {
            HWLog.log.error(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                    "Source volumes specified are null");
            return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        }
        if (targetVolumes == null) {
            HWLog.log.error(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                    "Target volumes specified are null");
            return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        }
        if (sourceVolumes.length != targetVolumes.length) {
            HWLog.log.error(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                    "The number of source volumes and target volumes are not equal");
            return new RelationshipResult("IWNH1211E", new String[] { "sourceVolumes", "targetVolumes" });
        }
        if (sourceVolumes.length == 0) {
            HWLog.log.error(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                    "No volumes to query for.");
            return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        }

        int arrLen = sourceVolumes.length;
        String[][] serverLocation = new String[arrLen][];
        DeviceServerMapping[] serverMapping = new DeviceServerMapping[arrLen];
        for (int i = 0; i < arrLen; i++) {
            if (sourceVolumes[i] != null) {
                serverLocation[i] = findClusterLocation(sourceVolumes[i].getSystemName());
                serverMapping[i] = new DeviceServerMapping(serverLocation[i], sourceVolumes[i].getSystemName());
            } else
                serverLocation[i] = null;
        } // next

        RelationshipResult result = null;

        // Now, attempt to run the command
        try {
            result = svcHardware.queryFCRelationships(serverMapping, sourceVolumes, targetVolumes);
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])", ex);
            return new RelationshipResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method queries the remote copy relationships specified from the hardware.
     * 
     * @param sourceVolumes the volume ids for the master volume data
     * @param targetVolumes the volume ids for the aux volume data
     * @param copyType the type of relationship which is being queried
     * @return the result object from the query
     */
    public RelationshipResult queryRemoteCopyRelationships(SVCVolumeIdentification[] sourceVolumes,
            SVCVolumeIdentification[] targetVolumes, int copyType) {

        // validate parameters
        if (sourceVolumes == null) {
            HWLog.log.error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                    "Source volumes specified are null");
            return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        }
        if (targetVolumes == null) {
            HWLog.log.error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                    "Target volumes specified are null");
            return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        }
        if (sourceVolumes.length != targetVolumes.length) {
            HWLog
                    .log
                    .error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                            "The number of source volumes and target volumes are not equal");
            return new RelationshipResult("IWNH1211E", new String[] { "sourceVolumes", "targetVolumes" });
        }
        if (sourceVolumes.length == 0) {
            HWLog
                    .log
                    .error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])",
                            "No volumes to query for.");
            return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        }

        int arrLen = sourceVolumes.length;
        String[][] serverLocation = new String[arrLen][];
        DeviceServerMapping[] serverMapping = new DeviceServerMapping[arrLen];
        for (int i = 0; i < arrLen; i++) {
            if (sourceVolumes[i] != null) {
                serverLocation[i] = findClusterLocation(sourceVolumes[i].getSystemName());
                serverMapping[i] = new DeviceServerMapping(serverLocation[i], sourceVolumes[i].getSystemName());
            } else
                serverLocation[i] = null;
        } // next

        RelationshipResult result = null;

        // Now, attempt to run the command
        try {
            result = svcHardware.queryRemoteCopyRelationships(serverMapping, sourceVolumes, targetVolumes, copyType);
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[])", ex);
            return new RelationshipResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method queries the consistency group specified from the hardware.
     * 
     * @param consistencyGroup the consistency group to query for
     * @return the result object from the query
     */
    public QueryConsistencyGroupResult queryConsistencyGroup(ConsistencyGroup consistencyGroup) {
        if (consistencyGroup == null) { return new QueryConsistencyGroupResult("IWNH1210E",
                new String[] { "consistencyGroup" }); }

        if (!(consistencyGroup instanceof SVCConsistencyGroup)) {
            HWLog.log.error(this, "queryConsistencyGroup", "Consistency group is not a SVCConsistencyGroup");
            return new QueryConsistencyGroupResult("IWNH1210E", new String[] { "consistencyGroup" });
        }

        // -2 is the query command
        RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2);

        // begin from the auxiliary (option 507) if only the remote CG id is known
        if (consistencyGroup instanceof SVCRemoteCopyConsistencyGroup) {
            SVCRemoteCopyConsistencyGroup remoteCopyCG = (SVCRemoteCopyConsistencyGroup) consistencyGroup;
            // Option 507 is added only when the local group ID is unknown but the remote one is
            // known. A group with both IDs known is queried master first.
            if (!remoteCopyCG.isSystemConsistencyGroupIDKnown() && remoteCopyCG.isRemoteConsistencyGroupIDKnown()) {
                queryFlags.addOption(507);
            }
        }

        return queryConsistencyGroup(queryFlags, consistencyGroup);
    }

    /**
     * This method queries the consistency group specified from the hardware.
     * 
     * @param flags the query flags - option 507 (OPTION_ISSUE_SECONDARY) issues to the auxiliary first, 509 to the
     *            master cluster only and 510 to the auxiliary cluster only
     * @param consistencyGroup the consistency group to query for
     * @return the result object from the query
     */
    public QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, ConsistencyGroup consistencyGroup) {
        if (consistencyGroup == null) { return new QueryConsistencyGroupResult("IWNH1210E",
                new String[] { "consistencyGroup" }); }
        if (consistencyGroup.getSystemName() == null || consistencyGroup.getSystemName().trim().length() == 0) {
            return new QueryConsistencyGroupResult("IWNH1210E", new String[] { "ConsistencyGroup.getSystemName()" });
        }
        if (consistencyGroup.getCGroupName() == null || consistencyGroup.getCGroupName().trim().length() == 0) {
            return new QueryConsistencyGroupResult("IWNH1210E", new String[] { "ConsistencyGroup.getCGroupName()" });
        }

        ArrayList<DeviceServerMapping> deviceServerMappings = new ArrayList<DeviceServerMapping>();

        HWLog.log.debug(this, "queryConsistencyGroup(CFlags, ConsistencyGroup)", "System name of cGroup = "
                + consistencyGroup.getSystemName());
        String clusterName = getClusterNameFromID(consistencyGroup.getSystemName());
        String[] masterServerLocation = findClusterLocation(clusterName);
        DeviceServerMapping masterServerMapping = new DeviceServerMapping(masterServerLocation, clusterName);

        if (consistencyGroup instanceof SVCRemoteCopyConsistencyGroup) {
            SVCRemoteCopyConsistencyGroup cgroup = (SVCRemoteCopyConsistencyGroup) consistencyGroup;
            if (cgroup.isInterCluster()) {
                String auxClusterName = getClusterNameFromID(cgroup.getRemoteClusterName());
                String[] auxiliaryServerLocation = findClusterLocation(auxClusterName);
                DeviceServerMapping auxiliaryServerMapping = new DeviceServerMapping(auxiliaryServerLocation,
                        auxClusterName);
                // Option 509 wins over 510, and 510 wins over 507. Only 509 and 510 restrict the
                // query to a single cluster. Without any of them the master is tried first and the
                // auxiliary second.
                if (flags.hasOption(509)) {
                    HWLog.log.trace(this, "queryConsistencyGroup",
                            "Querying for consistency group against the primary cluster only");
                    deviceServerMappings.add(masterServerMapping);
                } else if (flags.hasOption(510)) {
                    HWLog.log.trace(this, "queryConsistencyGroup",
                            "Querying for consistency group against the aux cluster only");
                    deviceServerMappings.add(auxiliaryServerMapping);
                } else if (flags.hasOption(507)) {
                    HWLog.log.trace(this, "queryConsistencyGroup",
                            "Querying for consistency group against the auxiliary cluster first.");
                    deviceServerMappings.add(auxiliaryServerMapping);
                    deviceServerMappings.add(masterServerMapping);
                } else {
                    deviceServerMappings.add(masterServerMapping);
                    deviceServerMappings.add(auxiliaryServerMapping);
                }
            } else {
                deviceServerMappings.add(masterServerMapping);
            }
        } else {
            deviceServerMappings.add(masterServerMapping);
        }

        QueryConsistencyGroupResult result = null;

        Iterator<DeviceServerMapping> mappings = deviceServerMappings.iterator();
        // Now, aattempt to execute the command
        while (mappings.hasNext()) {
            DeviceServerMapping serverMapping = mappings.next();
            // A mapping without a location stops the whole query with IWNH1200E. This happens even
            // when it is the first of two mappings and the second one has a location.
            if (serverMapping.getServerLocation() == null) {
                HWLog.log.trace(this, "queryConsistencyGroup", "No server location found for: " + serverMapping);
                return new QueryConsistencyGroupResult("IWNH1200E", new String[] { serverMapping.getDeviceName() });
            }

            // The comparison with the master name is case-sensitive. Every other mapping gets
            // option 507 added, and the caller's flags object keeps the last setting.
            String deviceName = getClusterNameFromID(consistencyGroup.getSystemName());
            if (serverMapping.getDeviceName().equals(deviceName)) {
                if (flags.hasOption(507)) {
                    HWLog.log
                            .trace(this, "queryConsistencyGroup",
                                    "Querying against the master cluster - removing the OPTION_ISSUE_SECONDARY option");
                    flags.removeOption(507);
                }
            } else {
                if (!flags.hasOption(507)) {
                    HWLog.log
                            .trace(this, "queryConsistencyGroup",
                                    "Querying against the auxiliary cluster - adding the OPTION_ISSUE_SECONDARY option.");
                    flags.addOption(507);
                }
            }

            try {
                result = svcHardware.queryConsistencyGroup(serverMapping, flags, consistencyGroup);
                // connection failures - so try the next mapping
                if ("IWNH1351E".equals(result.getMsgKey())) {
                    HWLog.log.trace(this, "queryConsistencyGroup", "Connection failure to " + serverMapping
                            + ", attempting the query at the next CIM Agent");
                    continue;
                }
                if ("IWNH1031E".equals(result.getMsgKey())) {
                    HWLog.log.trace(this, "queryConsistencyGroup", "Connection failure to " + serverMapping
                            + ", attempting the query at the next cluster.");
                    continue;
                }
                // add to result original cg info if missing
                else if (result.getResultType() == CmdResult.INFO
                        && result.getTheConsistencyGroup() != null
                        && consistencyGroup instanceof SVCRemoteCopyConsistencyGroup) {
                    SVCRemoteCopyConsistencyGroup remoteGroup = (SVCRemoteCopyConsistencyGroup) consistencyGroup;
                    SVCRemoteCopyConsistencyGroup queriedGroup = (SVCRemoteCopyConsistencyGroup) result
                            .getTheConsistencyGroup();
                    // IDs the cluster did not report are copied from the group the caller passed
                    // in. The returned group then carries both IDs whenever the caller knew them.
                    if (!queriedGroup.isSystemConsistencyGroupIDKnown()) {
                        queriedGroup.setSystemConsistencyGroupID(remoteGroup.getSystemConsistencyGroupID());
                    }
                    if (!queriedGroup.isRemoteConsistencyGroupIDKnown()) {
                        queriedGroup.setRemoteConsistencyGroupID(remoteGroup.getRemoteConsistencyGroupID());
                    }
                }
            } catch (Exception ex) {
                HWLog.log.exception(this, "queryConsistencyGroup(ConsistencyGroup)", ex);
                return new QueryConsistencyGroupResult("IWNH1215E", new String[0]);
            }
            break;
        } // next

        if (result == null) {
            HWLog.log.debug(this, "queryConsistencyGroup(ConsistencyGroup)",
                    "result=null, so return INTERNAL_COMMAND_ERROR");
            return new QueryConsistencyGroupResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method queries the event log for the parameters specified.
     * 
     * @param filters a hash map containing the options to be used with the filters used
     * @param clusterName the cluster to run against
     * @return A result object providing the query results.
     */
    public SVCEventLogResult queryEventLog(HashMap<String, String[]> filters, String clusterName) {

        // validate parameters
        if (clusterName == null) {
            return new SVCEventLogResult("IWNH1210E", new String[] { "Cluster" });
        }

        HWLog.log.debug(this, "queryEventLog(filter, clusterName)", "System name = " + clusterName);
        String[] masterServerLocation = findClusterLocation(clusterName);
        DeviceServerMapping serverMapping = new DeviceServerMapping(masterServerLocation, clusterName);

        SVCEventLogResult result = null;

        // Now, aattempt to execute the command
        if (serverMapping.getServerLocation() == null) {
            HWLog.log.trace(this, "queryEventLog", "No server location found for: " + serverMapping);
            return new SVCEventLogResult("IWNH1200E", new String[] { serverMapping.getDeviceName() });
        }

        try {
            result = svcHardware.queryEventLog(serverMapping, filters);
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryEventLog()", ex);
            return new SVCEventLogResult("IWNH1215E", new String[0]);
        }

        if (result == null) {
            HWLog.log.debug(this, "queryEventLog()", "result=null, so return INTERNAL_COMMAND_ERROR");
            return new SVCEventLogResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method queries information on a single vdisk.
     * 
     * @param name the name of the vdisk on the cluster
     * @param volumeID the volume identification of the volume
     * @return a result object indicating the success or failure of the operation
     */
    public SVCSingleVolumeQueryResult queryVDisk(String name, SVCVolumeIdentification volumeID) {
        final String METHOD = "queryVDisk";
        // validate parameters
        if (name == null) {
            return new SVCSingleVolumeQueryResult("IWNH1210E", new String[] { "name" });
        }
        if (volumeID == null) {
            return new SVCSingleVolumeQueryResult("IWNH1210E", new String[] { "volumeID" });
        }

        HWLog.log.debug(this, "queryVDisk(name, volumeID)", "Volume name = " + name + ": System name = "
                + volumeID.getSystemName());
        // The system name is used as given, without the alias translation the group commands
        // apply.
        String[] serverLocation = findClusterLocation(volumeID.getSystemName());
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, volumeID.getSystemName());

        SVCSingleVolumeQueryResult result = null;

        // Now, aattempt to execute the command
        if (serverMapping.getServerLocation() == null) {
            HWLog.log.trace(this, METHOD, "No server location found for: " + serverMapping);
            return new SVCSingleVolumeQueryResult("IWNH1200E", new String[] { serverMapping.getDeviceName() });
        }

        try {
            result = svcHardware.queryVDisk(serverMapping, name);
        } catch (Exception ex) {
            HWLog.log.exception(this, METHOD, ex);
            return new SVCSingleVolumeQueryResult("IWNH1215E", new String[0]);
        }

        if (result == null) {
            HWLog.log.debug(this, METHOD, "result=null, so return INTERNAL_COMMAND_ERROR");
            return new SVCSingleVolumeQueryResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * This method queries for system details.
     * 
     * @param clusterName The name of the cluster to use for this query. Cannot be null.
     * @return A result object representing the results of the query.
     */
    public SVCDetailsResult querySystemDetails(String clusterName) {
        // validate parameters
        if (clusterName == null) {
            return new SVCDetailsResult("IWNH1210E", new String[] { "Cluster" });
        }

        HWLog.log.debug(this, "querySystemDetails(clusterName)", "System name = " + clusterName);
        String[] masterServerLocation = findClusterLocation(clusterName);
        DeviceServerMapping serverMapping = new DeviceServerMapping(masterServerLocation, clusterName);

        SVCDetailsResult result = null;

        // Now, aattempt to execute the command
        if (serverMapping.getServerLocation() == null) {
            HWLog.log.trace(this, "querySystemDetails", "No server location found for: " + serverMapping);
            return new SVCDetailsResult("IWNH1200E", new String[] { serverMapping.getDeviceName() });
        }

        try {
            result = svcHardware.querySystemDetails(serverMapping);
        } catch (Exception ex) {
            HWLog.log.exception(this, "querySystemDetails(clusterName)", ex);
            return new SVCDetailsResult("IWNH1215E", new String[0]);
        }

        if (result == null) {
            HWLog.log.debug(this, "querySystemDetails(clusterName)", "result=null, so return INTERNAL_COMMAND_ERROR");
            return new SVCDetailsResult("IWNH1215E", new String[0]);
        }
        return result;
    }

    /**
     * Executes a path command against the source local cluster of the path.
     * 
     * @param flags the flags to use on the path command
     * @param thePath the path to issue the command for
     */
    public CommandResult pathCommand(PathFlags flags, SVCPathIdentification thePath) {

        // validate parameters
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[] { "PathFlags" });
        }
        if (thePath == null) {
            return new CommandResult("IWNH1210E", new String[] { "SVCPathIdentification" });
        }
        // Both ends must be named, but the command goes only to the source local cluster.
        if (thePath.getSourceLocalCluster() == null || thePath.getSourceLocalCluster().trim().length() == 0) {
            return new CommandResult("IWNH1210E", new String[] { "SVCPathIdentification.getSourceLocalCluster" });
        }
        if (thePath.getTargetRemoteCluster() == null || thePath.getTargetRemoteCluster().trim().length() == 0) {
            return new CommandResult("IWNH1210E", new String[] { "SVCPathIdentification.getTargetRemoteCluster" });
        }

        String clusterName = getClusterNameFromID(thePath.getSourceLocalCluster());
        String[] serverLocation = findClusterLocation(clusterName);
        if (serverLocation == null) {
            CommandResult result = new CommandResult("IWNH1200E", new String[] { thePath.getSourceLocalCluster() });
            HWLog.log.message(this, "pathCommand(PathFlags,SVCPathIdentification)", result);
            return result;
        }
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, clusterName);

        CommandResult result = null;

        try {
            result = svcHardware.pathCommand(serverMapping, flags, thePath);
        } catch (Exception ex) {
            HWLog.log.exception(this, "pathCommand(PathFlags,SVCPathIdentification)", ex);
            result = new CommandResult("IWNH1215E", new String[0]);
        }
        // Both success and failure results are logged as messages before returning.
        HWLog.log.message(this, "pathCommand(PathFlags,SVCPathIdentification)", result);
        return result;
    }

    /**
     * Queries the paths specified (array), each against the source local cluster of the path.
     * 
     * @param thePaths the paths to query for
     * @return a result object describing the result of the query.
     */
    @Override
    public SVCPathQueryResult queryPaths(SVCPathIdentification[] thePaths) {
        // validate parameters
        if (thePaths == null) { return new SVCPathQueryResult("IWNH1210E", new String[] { "thePaths" }); }
        if (thePaths.length == 0) { return new SVCPathQueryResult("IWNH1212E", new String[] { "thePaths" }); }

        int arrLen = thePaths.length;
        String[][] serverLocation = new String[arrLen][];
        DeviceServerMapping[] serverMapping = new DeviceServerMapping[arrLen];

        for (int i = 0; i < arrLen; i++) {
            if (thePaths[i] != null) {
                // A null path leaves a null mapping at its index. An unresolved source cluster
                // gives a mapping with a null name and location.
                String clusterName = getClusterNameFromID(thePaths[i].getSourceLocalCluster());
                serverLocation[i] = findClusterLocation(clusterName);
                serverMapping[i] = new DeviceServerMapping(serverLocation[i], clusterName);
            } else
                serverLocation[i] = null;
        } // next

        SVCPathQueryResult result = null;

        try {
            result = svcHardware.queryPaths(serverMapping, thePaths);
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryPaths(SVCVolumeIdentification[])", ex);
            return new SVCPathQueryResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /**
     * Queries all generic paths.
     * 
     * @return a result object describing the result of the query.
     */
    @Override
    public GenericPathStateResult queryAllGenericPaths() {
        try {
            return svcHardware.queryAllGenericPaths();
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryAllGenericPaths()", ex);
            return new GenericPathStateResult("IWNH1215E", new String[0]);
        }
    }

    /**
     * This method refreshes the cached configuration data for a specific server location.
     * 
     * @param serverLocation The server location to refresh
     * @return The result of the refresh
     */
    public ServerMappingResult refreshHardwareConfig(String serverLocation) {
        return refreshHardwareConfig(serverLocation, false);
    }

    public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation) {
        return refreshHardwareConfig(serverLocation, true);
    }

    private ServerMappingResult refreshHardwareConfig(String serverLocation, boolean isSynchronous) {
        HWLog.log.entry(this, "refreshHardwareConfig(String)", "Entering with serverLocation=" + serverLocation
                + "  isSynchronous: " + isSynchronous);
        ServerMappingResult theResult = null;
        // The location is trimmed and must already be stored. Otherwise IWNH1204E is returned and
        // the layer is not called.
        if (serverLocation == null) { return new ServerMappingResult("IWNH1210E", new String[] { "serverLocation" }); }

        serverLocation = serverLocation.trim();

        // Make sure there is a mapping for this server location.
        ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
        if (serverLoc == null) {
            theResult = new ServerMappingResult("IWNH1204E", new String[] { serverLocation });
            HWLog.log.exit(this, "refreshHardwareConfig(String)", theResult.toString());
            return theResult;
        }

        // The device name is left empty because a refresh is addressed by location alone.
        DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] { serverLocation }, "");

        try {
            theResult = svcHardware.refreshHardwareConfig(serverMapping, isSynchronous);
        } catch (Exception ex) {
            HWLog.log.exception(this, "refreshHardwareConfig(String)", ex);
            theResult = new ServerMappingResult("IWNH1215E", new String[0]);
        }
        HWLog.log.exit(this, "refreshHardwareConfig(String)", theResult.toString());
        return theResult;
    }

    /**
     * Finds the next free notification port, starting from 6120.
     * 
     * @return A free notification port
     */
    private final synchronized int getFreeIndicationPort() {
        Collection<ServerLocationMapping> locations = ServerMappingHelper.getAllServerLocations();
        // With no stored locations the first port, 6120, is free at once.
        if (locations == null || locations.size() == 0) { return 6120; }

        // Ports are tried upward from 6120 until no stored location uses one. For example,
        // locations on 6120 and 6121 give 6122. Each try rescans every location.
        int notificationPort = 6120;
        boolean foundFreePort = false;

        while (!foundFreePort) {
            foundFreePort = true;
            Iterator<ServerLocationMapping> theIterator = locations.iterator();
            while (theIterator.hasNext()) {
                ServerLocationMapping serverLoc = theIterator.next();
                if (notificationPort == serverLoc.getNotificationPort()) {
                    foundFreePort = false;
                    break;
                }
            }
            // If a free port was not found, try the next port
            if (!foundFreePort) {
                notificationPort++;
            }
        }

        return notificationPort;
    }

    /**
     * Checks the format of the server location. The server location may be [address]:[port] or [address]. If it is
     * not resolvable as given, try to strip the port.
     * 
     * @param serverLocation The String passed in from the client side.
     * @return A String containing the server location in lower case.
     */
    private static final String checkServerLocationFormat(String serverLocation) {
        try {
            // No exception? Then the location resolves as given.
            InetAddress.getByName(serverLocation);
            return serverLocation.toLowerCase();
        } catch (UnknownHostException uhe) {
            // This is a fall through to try other options
        }

        int lastColon = serverLocation.lastIndexOf(':');
        // No colons indicates there is no port.
        if (lastColon < 0) { return serverLocation.toLowerCase(); }

        // A location with a dot keeps its port unless the port is 22. In that case everything from
        // the first colon on is cut, so the stored form is the bare host.
        if (serverLocation.indexOf('.') >= 0) {
            // Contains a dot, so it is a host name or address with a port.
            if (serverLocation.endsWith(":22")) {
                // Strip off the default port 22.
                int firstColon = serverLocation.indexOf(':');
                return serverLocation.substring(0, firstColon).toLowerCase();
            }
            return serverLocation.toLowerCase();
        } else {
            // This could be a host name with a port, so strip the port and try again.
            String withoutPort = serverLocation.substring(0, lastColon);
            try {
                InetAddress.getByName(withoutPort);
                return withoutPort.toLowerCase();
            } catch (UnknownHostException uhe2) {
                // Still not resolvable, so use the location as given.
                return serverLocation.toLowerCase();
            }
        }
    }

    private static final boolean checkHwLocationInDb(String hostname) {
        ServerLocationMapping slm = ServerMappingHelper.getServerLocation(hostname);
        // True if this exists in the database.
        return (slm != null);
    }

    private final boolean doesHwMappingExist(String location) throws UnknownHostException {
        if (checkHwLocationInDb(location)) { return true; }
        // getAllByName throws UnknownHostException when the name does not resolve. The caller maps
        // this to IWNH1005E.
        InetAddress[] addresses = InetAddress.getAllByName(SVCCLIConnectionHelper.getHost(location));
        for (InetAddress address : addresses) {
            if (checkHwLocationInDb(address.getHostAddress())) { return true; }
            if (checkHwLocationInDb(address.getHostName())) { return true; }
            // Each check is a separate database lookup, and the canonical name may need a reverse
            // lookup. The cost grows with the number of resolved addresses.
            if (checkHwLocationInDb(address.getCanonicalHostName())) { return true; }
        }
        return false;
    }

    private final HardwareManager.ConnectionTestWrapper testConnectionSettings(SVCDeviceParameters connectionInfo) {
        final String METHOD = "testConnectionSettings()";
        HWLog.log.entry(this, "testConnectionSettings()", "serverLocation = " + connectionInfo.getServerAddress()
                + ", username = " + connectionInfo.getUserName());

        ConnectionTestWrapper wrapper = SVCCLIHardwareClient.testConnectionSettings(connectionInfo);

        Log.exit(this, "testConnectionSettings()", "authType = " + wrapper.getAuthType() + ", cli username = "
                + wrapper.getCLIUserName());
        return wrapper;
    }

    public ServerMappingResult addHardwareMapping(Connection deviceConnection) {
        return addHardwareMapping(deviceConnection.getConnectionParameters());
    }

    /**
     * This method adds a hardware mapping to the svc server config. It fails with an internal database exception if the
     * server could not persist the hardware mapping that was passed in.
     * 
     * @param deviceParms The parameters [address, username, password, siteLocation]. The last parm, site location, is
     *            optional.
     * @return A result with a msgid for the result, with possible inserts for the msg key
     */
    public synchronized ServerMappingResult addHardwareMapping(String[] deviceParms) {
        final String METHOD = "addHardwareMapping(String[])";
        String serverAddress = deviceParms != null && deviceParms.length > 0 ? deviceParms[0] : "null";
        Log.entry(this, METHOD, "Entering for the device " + serverAddress);

        // Make sure the user has permission to do this
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        ServerMappingResult parameterCheckResult = checkAddHardwareMappingParametesr(deviceParms);
        if (!parameterCheckResult.isSuccessful()) {
            Log.exit(this, METHOD, "Invalid parameters: " + parameterCheckResult);
            return parameterCheckResult;
        }

        deviceParms[0] = checkServerLocationFormat(deviceParms[0]);

        String siteLocationName;
        // The site location is read only from a fourth non-null parameter.
        if (deviceParms.length == 4 && deviceParms[3] != null) {
            siteLocationName = deviceParms[3];
        } else {
            siteLocationName = null;
        }

        String address = deviceParms[0];
        String username = deviceParms[1];
        char[] password = deviceParms[2].toCharArray();
        SVCDeviceParameters deviceParameters = new SVCDeviceParameters(address, username, password);

        // The connection test runs before the location lock is taken, so the network wait does not
        // block readers of the mappings. The duplicate check below still runs under the lock.
        ConnectionTestWrapper wrapper = testConnectionSettings(deviceParameters);

        // Result type 2 means the connection test failed.
        ServerMappingResult testResult = wrapper.getServerMappingResult();
        // Type 2 is a hard failure and is returned as is. Types 0 and 1 carry on, and a type 1
        // warning may be returned at the end instead of the add result.
        if (testResult.getResultType() == CmdResult.ERROR) {
            Log.exit(this, METHOD, "Unable to connect to " + address + " (username=" + username + "): " + testResult);
            return testResult;
        }

        // We want to obtain the SVC Location lock so that we get a consistent view of the database
        ISVCHardwareLayer.LOCK_SVC_LOCATION.obtainWriterLock();
        try {
            // If the serverLoc already exists, we consider this whole thing a failure.
            Log.debug(this, METHOD, "Checking mappings in database for " + address);
            try {
                // A duplicate is found by the address as given and also by every resolved IP, host
                // name and canonical name. The same device reached under another name is therefore
                // rejected with IWNH1201E.
                if (doesHwMappingExist(address)) {
                    Log.exit(this, METHOD, "Hardware mapping already exists");
                    return new ServerMappingResult("IWNH1201E", new String[] { address });
                }
            } catch (UnknownHostException ex) {
                Log.trace(this, METHOD, "UnknownHostException occured for " + address);
                Log.exception(this, METHOD, ex);
                return new ServerMappingResult("IWNH1005E", new String[] { address });
            }
            Log.debug(this, METHOD, "Mappings did not exist in database for " + address);

            // Now, insert it into the database. We need to set up the serverLoc object for it.
            ServerLocationMapping serverLoc = new ServerLocationMapping(address);
            deviceParameters.setClusterName(wrapper.getName());
            serverLoc.setUsername(username);
            // Store the password encrypted.
            try {
                Schryption sch = new Schryption(RBPK.rbpkStr);
                // Only the encrypted form goes into the mapping. If encryption fails, nothing has
                // been written yet, and IWNH1301E is returned.
                serverLoc.setPassword(sch.encrypt(new String(password)));
            } catch (SchryptionException ex) {
                Log.exception(this, METHOD, ex);
                Log.exit(this, METHOD, "Error when schrypting the password for " + address);
                return new ServerMappingResult("IWNH1301E", new String[0]);
            }

            // Now, set up the uniqueID, and the SVCType and the SiteLocation information too..
            String uniqueName = HardwareLayer.createGUID();
            serverLoc.setUniqueName(uniqueName);
            serverLoc.setAuthType(wrapper.getAuthType());
            serverLoc.setCLIUsername(wrapper.getCLIUserName());
            deviceParameters.setAuthType(wrapper.getAuthType());
            deviceParameters.setCLIUserName(wrapper.getCLIUserName());
            deviceParameters.setClusterName(wrapper.getName());
            deviceParameters.setClusterElementID(wrapper.getSVCCluster().getAsElement().getElementID());
            String platform = wrapper.getEnv().getPlatform().name();
            // Platform names that contain the V5000 marker are cut to the length of the V5000
            // device type constant. Underscores then become hyphens for the stored SVC type.
            if (platform.contains(SVCECConstants.v5000Constant())) {
                platform = platform.substring(0, SVCECConstants.deviceTypeConstantStorwizeV5000().length());
            }
            serverLoc.setSVCType(platform.replaceAll("_", "-"));

            // Run the database updates as one transaction
            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                // Failures of these settings are only logged
                try {
                    db.setAutoCommit(false);
                } catch (Exception ex) {
                    Log.exception(this, "addHardwareMapping(String[]):setAutoCommit", ex);
                }
                try {
                    db.setTransactionIsolation(1);
                } catch (Exception ex) {
                    Log.exception(this, "addHardwareMapping(String[]):setTransactionIsolation", ex);
                }

                // A site name that is null or blank leaves the site location unset rather than
                // failing.
                if (siteLocationName != null && siteLocationName.trim().length() > 0) {
                    int siteLocID = getSiteLocationID(db, siteLocationName);
                    // An ID of zero or less means the site name is unknown. The transaction is
                    // rolled back before anything was created, and IWNH1219E names both the site
                    // and the address.
                    if (siteLocID <= 0) {
                        try {
                            db.rollback();
                        } catch (Exception ex) {
                            Log.exception(this, "addHardwareMapping(String[]):rollback_siteLocID", ex);
                        }
                        ServerMappingResult theResult = new ServerMappingResult("IWNH1219E", new String[] {
                                siteLocationName, address });
                        Log.exit(this, METHOD, theResult.toString());
                        return theResult;
                    }
                    serverLoc.setSiteLocationID(siteLocID);
                }

                if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                    try {
                        db.rollback();
                    } catch (Exception ex) {
                        Log.exception(this, "addHardwareMapping(String[]):rollback_create", ex);
                    }
                    Log.exit(this, METHOD, "Failed to persist server location");
                    return new ServerMappingResult("IWNH1202E", new String[] { address });
                }

                // Add the mapping to the hardware layer
                ServerMappingResult theResult = null;
                try {
                    theResult = svcHardware.addHardwareMapping(deviceParameters);
                } catch (Exception ex) {
                    Log.exception(this, METHOD, ex);
                    theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                }
                // The database row is committed only when the hardware layer answers IWNH1612I.
                // Any other answer, including a layer exception, rolls the row back and returns
                // the layer's result.
                if (!theResult.getMsgKey().equals("IWNH1612I")) {
                    try {
                        db.rollback();
                    } catch (Exception ex) {
                        Log.exception(this, "addHardwareMapping(String[]):rollback_error", ex);
                    }
                } else {
                    try {
                        db.commit();
                    } catch (Exception ex) {
                        Log.exception(this, "addHardwareMapping(String[]):commit", ex);
                        // A failed commit is reported as IWNH1007E with the exception message.
                        // This happens even though the hardware layer already accepted the
                        // mapping.
                        theResult = new ServerMappingResult("IWNH1007E", new String[] { ex.getMessage() });
                        try {
                            db.rollback();
                        } catch (Exception ex2) {
                            Log.exception(this, "addHardwareMapping(String[]):rollback_after_commit", ex2);
                        }
                    }
                }

                // Return the connection test result if it was a warning (type 1) and the add succeeded (type 0)
                if (((testResult.getResultType() == CmdResult.WARNING)
                        || "IWNH1414I".equals(testResult.getMsgKey()))
                        && (theResult.getResultType() == CmdResult.INFO)) {
                    theResult = testResult;
                }
                Log.exit(this, METHOD, "Exiting for device " + address + " with result: " + theResult);
                return theResult;
            } catch (Throwable ex) {
                // Roll back and exit with an internal error.
                try {
                    db.rollback();
                } catch (Exception ex2) {
                    Log.exception(this, "addHardwareMapping(String[]):internal_err", ex2);
                }
                Log.exception(this, "addHardwareMapping(String[]):Throwable", ex);
                Log.exit(this, METHOD, "Unexpected internal error");
                return new ServerMappingResult("IWNH1215E", new String[0]);
            } finally {
                try {
                    db.close();
                } catch (Exception ex) {
                    Log.exception(this, "addHardwareMapping(String[]):db.close", ex);
                }
            }
        } catch (Throwable t) {
            Log.exception(this, "addHardwareMapping(String[]):Throwable", t);
            Log.exit(this, METHOD, "Unexpected internal error");
            return new ServerMappingResult("IWNH1215E", new String[0]);
        } finally {
            // The writer lock is released on every path, including the early returns inside the
            // try.
            ISVCHardwareLayer.LOCK_SVC_LOCATION.releaseWriterLock();
        }
    }

    /**
     * 
     * @param deviceParms [location,username,password,siteLocation]
     * @return state of parameters (valid or not)
     */
    protected ServerMappingResult checkAddHardwareMappingParametesr(String[] deviceParms) {
        if (deviceParms == null) { return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" }); }
        // Exactly three or four parameters are accepted. For example, five give IWNH1213E with the
        // inserts "5", "deviceParms" and "3,4". Only the site location may be null.
        if (deviceParms.length != 3 && deviceParms.length != 4) {
            return new ServerMappingResult("IWNH1213E", new String[] { Integer.toString(deviceParms.length),
                    "deviceParms", Integer.toString(3) + "," + Integer.toString(4) });
        }

        // first 3 are mandatory
        if (deviceParms[0] == null) { return new ServerMappingResult("IWNH1210E", new String[] { "address" }); }
        if (deviceParms[1] == null) { return new ServerMappingResult("IWNH1210E", new String[] { "username" }); }
        if (deviceParms[2] == null) { return new ServerMappingResult("IWNH1210E", new String[] { "password" }); }

        return new ServerMappingResult();
    }

    /**
     * This method will list all members of the hardwareserver mapping in the ECDB.
     * 
     * @return The server configurations of all hardware mappings.
     */
    @Override
    public SVCServerConfigResults queryHardwareMapping() {
        return queryHardwareMapping(false);
    }

    /**
     * This method will list all members of the hardwareserver mapping in the ECDB.
     * 
     * @param queryHaInfo Whether to query for high availability information
     * @return An array of SVCServerConfig objects that represent the server configurations.
     */
    @Override
    public SVCServerConfigResults queryHardwareMapping(boolean queryHaInfo) {
        // The reader lock gives a view of the mappings that is consistent with add, update and
        // remove, which all take the writer lock.
        ISVCHardwareLayer.LOCK_SVC_LOCATION.obtainReaderLock();
        try {
            Collection<ServerLocationMapping> hardwareMappings = ServerMappingHelper.getAllServerLocations();

            HAServerInfo haServerInfo = null;
            List<ServerConfig> remoteServerConfigs = null;
            // HA information and the remote configs are fetched once and shared by every mapping
            // built below.
            if (queryHaInfo) {
                haServerInfo = getHaServerInfo();
                remoteServerConfigs = getRemoteServerConfigs(haServerInfo);
            }

            List<SVCServerConfig> serverConfigList = new ArrayList<SVCServerConfig>(hardwareMappings.size());
            Iterator<ServerLocationMapping> iterator = hardwareMappings.iterator();
            while (iterator.hasNext()) {
                ServerLocationMapping serverLoc = iterator.next();
                if (serverLoc == null) {
                    continue;
                }

                SVCServerConfig serverConfig = buildSvcServerConfig(serverLoc, queryHaInfo, remoteServerConfigs,
                        haServerInfo);
                serverConfigList.add(serverConfig);
                HWLog.log.trace(this, "queryHardwareMapping()", new StringBuffer("SVC Server Configuration Query: ")
                        .append(serverConfig.toString()).toString());
            }
            // The insert of IWNH1610I is the number of configs returned; null rows are not
            // counted.
            return new SVCServerConfigResults(serverConfigList.toArray(new SVCServerConfig[serverConfigList.size()]),
                    "IWNH1610I", new String[] { Integer.toString(serverConfigList.size()) });
        } catch (Throwable t) {
            HWLog.log.exception(this, "queryHardwareMapping", t);
            SVCServerConfigResults results = new SVCServerConfigResults("IWNH1215E", new String[0]);
            HWLog.log.exit(this, "queryHardwareMapping", results.toString());
            return results;
        } finally {
            ISVCHardwareLayer.LOCK_SVC_LOCATION.releaseReaderLock();
        }
    }

    /**
     * This method will build the server configuration object
     * 
     * @param serverLoc The serverlocationmapping object
     */
    private final SVCServerConfig buildSvcServerConfig(ServerLocationMapping serverLoc, boolean includeHAInfo,
            List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo) {
        /**
         * Get the state of the server
         */
        int serverClusterState = -1;
        String deviceName = null;
        int[] serverStates = null;
        try {
            serverStates = svcHardware.queryHardwareMappingStates(serverLoc.getServerLocation());
            // The state is used only when exactly one value is reported. No states, or several,
            // leave -1. A query exception is logged and also leaves -1.
            if ((serverStates != null) && (serverStates.length == 1)) {
                serverClusterState = serverStates[0];
            }
        } catch (Exception ex) {
            HWLog.log.exception(this, "queryHardwareMapping():queryHardwareMappingStates", ex);
        }

        /**
         * get element ids
         */
        String[] elemIDArr = null;
        try {
            HWLog.log.debug(this, "queryHardwareMapping()", "Querying for clusters from server location "
                    + serverLoc.getServerLocation());
            List<ClusterServerMapping> clusters = ServerMappingHelper.getClustersFromServerLocation(serverLoc
                    .getServerLocation());
            int arrLen = clusters.size();
            elemIDArr = new String[arrLen];

            for (int i = 0; i < arrLen; i++) {
                ClusterServerMapping csm = clusters.get(i);
                if (csm != null) {
                    elemIDArr[i] = SVCElementCreator.createDeviceElementID(csm.getClusterName());
                    // The device name ends up as the cluster name of the last non-null row. A null
                    // row leaves a null element ID in the array at its index.
                    deviceName = csm.getClusterName();
                }
            }
        } catch (Throwable ex) {
            HWLog.log.exception(this, "queryHardwareMapping():elementIDs", ex);
            // If the cluster lookup fails, the config gets an empty element ID array, and the
            // device name stays null.
            elemIDArr = new String[0];
        }
        String svcElementID = SVCElementCreator.createDeviceElementID(deviceName);
        SiteLocation siteLoc = findSiteLocationByBoxId(svcElementID);
        // parse port
        int port = 22;

        // The port is read only when a colon comes after the first character and splits the
        // location into exactly two tokens. For example, "name:2222" gives 2222 and "name" gives
        // 22. A value that does not parse also keeps 22.
        if (serverLoc.getServerLocation().indexOf(':') > 0) {
            StringTokenizer tokenizer = new StringTokenizer(serverLoc.getServerLocation(), ":");
            if (tokenizer.countTokens() == 2) {
                try {
                    tokenizer.nextToken(); // skip server name
                    String portString = tokenizer.nextToken();
                    port = Integer.parseInt(portString);
                } catch (Exception ex) {
                    HWLog.log.exception(this, "queryHardwareMapping():port", ex);
                }
            }
        }

        SVCServerConfig serverConfig = new SVCServerConfig(deviceName, serverLoc.getServerLocation(),
                serverClusterState, serverLoc.getUsername(), port, siteLoc, elemIDArr, serverLoc.getSVCType());

        // Add HA information, if requested
        if (includeHAInfo) {
            addHaInformationForServer(serverConfig, remoteServerConfigs, haServerInfo);
        }

        return serverConfig;
    }

    /**
     * This method updates a svc server hardware mapping, if it sits in the database. An empty username or password
     * keeps the current value from the database.
     * 
     * @param deviceParms The parameters [address, username, password, siteLocation]
     */

    public synchronized ServerMappingResult updateHardwareMapping(String[] deviceParms) {
        final String METHOD = "updateHardwareMapping";
        String serverAddress = deviceParms != null && deviceParms.length > 0 ? deviceParms[0] : null;
        Log.entry(this, METHOD, "Entering for the device " + serverAddress);
        // Make sure the user has permission to do this
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        if (deviceParms == null) { return new ServerMappingResult("IWNH1210E", new String[] { "deviceParms" }); }

        if (deviceParms.length != 3 && deviceParms.length != 4) {
            return new ServerMappingResult("IWNH1213E", new String[] { Integer.toString(deviceParms.length),
                    "deviceParms", Integer.toString(3) + "," + Integer.toString(4) });
        }

        if (serverAddress == null) {
            Log.exit(this, METHOD, "Server address not specified.");
            return new ServerMappingResult("IWNH1210E", new String[] { "server address" });
        }

        serverAddress = checkServerLocationFormat(serverAddress.trim());

        String username = StringUtil.trim(deviceParms[1]);
        username = (username.length() == 0 ? null : username);
        String password = StringUtil.trim(deviceParms[2]);
        password = (password.length() == 0 ? null : password);

        Log.entry(this, METHOD, "Entering for the device " + serverAddress);

        // Send the original values to the client, but keep our versions.
        String[] clientDeviceParms = new String[7];
        for (int i = 0; i < 3; i++) {
            clientDeviceParms[i] = deviceParms[i];
        }

        // This will be the schryption code that we use if we need it.
        Schryption sch = null;
        try {
            sch = new Schryption(RBPK.rbpkStr);
        } catch (SchryptionException ex) {
            Log.exception(this, METHOD, ex);
            Log.exit(this, METHOD, "Schryption failure.");
            return new ServerMappingResult("IWNH1301E", new String[0]);
        }

        // Read the current server location under the lock and fill in any credentials that were not given.
        // The lock is released before the connection is tested.
        boolean hasUpdatedAuth = false;
        ServerLocationMapping serverLoc = null;
        SVCHardwareLayer.LOCK_SVC_LOCATION.obtainWriterLock();
        try {
            serverLoc = ServerMappingHelper.getServerLocation(serverAddress);
            if (serverLoc == null) {
                Log.exit(this, METHOD, "Unable to find server location for " + serverAddress);
                return new ServerMappingResult("IWNH1204E", new String[] { serverAddress });
            }

            // A username or password that is blank after trimming keeps the stored value. Either
            // one given marks the credentials as changed, and only then is the connection tested.
            if (username == null) {
                username = serverLoc.getUsername();
            } else {
                hasUpdatedAuth = true;
            }
            if (password == null) {
                try {
                    // The stored password is decrypted so a new username can be tested with the
                    // existing password. If it cannot be decrypted, IWNH1302E is returned before
                    // any change.
                    password = sch.decrypt(serverLoc.getPassword());
                } catch (SchryptionException ex) {
                    Log.exception(this, METHOD, ex);
                    Log.exit(this, METHOD, "Deschryption failure");
                    return new ServerMappingResult("IWNH1302E", new String[0]);
                }
            } else {
                hasUpdatedAuth = true;
            }
        } catch (Throwable t) {
            Log.exception(this, METHOD + ":Throwable", t);
            Log.exit(this, METHOD, "Internal error");
            return new ServerMappingResult("IWNH1215E", new String[0]);
        } finally {
            SVCHardwareLayer.LOCK_SVC_LOCATION.releaseWriterLock();
        }

        // Test the connection only if the credentials have changed.
        if (hasUpdatedAuth) {
            SVCDeviceParameters deviceParameters = new SVCDeviceParameters(serverAddress, username, password
                    .toCharArray());

            ConnectionTestWrapper wrapper = testConnectionSettings(deviceParameters);

            // Result type 2 means the connection test failed.
            ServerMappingResult testResult = wrapper.getServerMappingResult();
            if (testResult.getResultType() == CmdResult.ERROR) {
                Log.exit(this, METHOD, "Unable to connect to " + serverAddress + " (username=" + username + "): "
                        + testResult);
                return testResult;
            }

            // The mapping object read under the first lock is changed here, outside any lock. The
            // new CLI username and auth type come from the successful test.
            serverLoc.setCLIUsername(wrapper.getCLIUserName());
            serverLoc.setAuthType(wrapper.getAuthType());
        }
        // Obtain the writer lock again to update the mapping.
        SVCHardwareLayer.LOCK_SVC_LOCATION.obtainWriterLock();
        try {
            if (hasUpdatedAuth) {
                // The credentials were changed, so set the username and password.
                serverLoc.setUsername(username);
                String encPassword = null;
                try {
                    encPassword = sch.encrypt(password);
                } catch (SchryptionException ex) {
                    Log.exception(this, METHOD, ex);
                    Log.exit(this, METHOD, "Failed to encrypt password");
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }
                if (encPassword != null) {
                    serverLoc.setPassword(encPassword);
                }
            }

            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                // Failures of these settings are only logged
                try {
                    db.setAutoCommit(false);
                } catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):setAutoCommit", ex);
                }
                try {
                    db.setTransactionIsolation(1);
                } catch (Exception ex) {
                    HWLog.log.exception(this, METHOD + ":setTransactionIsolation", ex);
                }

                // We need the ID of the site location we are working with.
                clientDeviceParms[5] = Integer.toString(serverLoc.getSiteLocationID());

                if (!ServerMappingHelper.updateServerLocation(db, serverLoc)) {
                    try {
                        db.rollback();
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD + ":rollback_update", ex);
                    }
                    Log.exit(this, METHOD, "Failed to persist server location");
                    return new ServerMappingResult("IWNH1205E", new String[] { serverAddress });
                }

                ServerMappingResult theResult = null;
                try {
                    theResult = svcHardware.updateHardwareMapping(serverAddress, clientDeviceParms);
                } catch (Exception ex) {
                    Log.exception(this, METHOD, ex);
                    theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                }

                // The update is committed only when the hardware layer answers IWNH1613I. Any
                // other answer, including a layer exception, rolls back and is returned as given.
                if (!theResult.getMsgKey().equals("IWNH1613I")) {
                    try {
                        db.rollback();
                    } catch (Exception ex) {
                        Log.exception(this, METHOD + ":rollback_error", ex);
                    }
                } else {
                    // OK, so committing to the database is somewhat important.
                    boolean wasSuccessful = false;
                    try {
                        db.commit();
                        wasSuccessful = true;
                    } catch (Exception ex) {
                        Log.exception(this, METHOD + ":commit", ex);
                        theResult = new ServerMappingResult("IWNH1007E", new String[] { ex.getMessage() });
                        try {
                            db.rollback();
                        } catch (Exception ex2) {
                            Log.exception(this, METHOD + ":rollback_after_commit", ex2);
                        }
                    }

                    if (wasSuccessful) {
                        // If the operation was successful, we should set up the serverconfig result member,
                        // so that the client side can update itself with this new server config object.
                        ArrayList<ServerConfig> remoteServerConfigs = new ArrayList<ServerConfig>();
                        HAServerInfo haServerInfo = null;

                        // The config is rebuilt without HA data, so the client gets the state,
                        // port and site of the stored mapping.
                        theResult.setServerConfig(buildSvcServerConfig(serverLoc, false, remoteServerConfigs,
                                haServerInfo));
                    }
                }

                Log.exit(this, METHOD, "Exiting for device " + serverAddress + " with result: " + theResult);
                return theResult;
            } catch (Throwable ex) {
                try {
                    db.rollback();
                } catch (Exception ex2) {
                    Log.exception(this, METHOD + ":internal_err", ex2);
                }
                Log.exception(this, METHOD + ":Throwable", ex);
                Log.exit(this, METHOD, "Internal error");
                return new ServerMappingResult("IWNH1215E", new String[0]);
            } finally {
                try {
                    db.close();
                } catch (Exception ex) {
                    Log.exception(this, METHOD + ":db.close", ex);
                }
            }
        } catch (Throwable t) {
            Log.exception(this, METHOD + ":Throwable", t);
            Log.exit(this, METHOD, "Internal error");
            return new ServerMappingResult("IWNH1215E", new String[0]);
        } finally {
            SVCHardwareLayer.LOCK_SVC_LOCATION.releaseWriterLock();
        }
    }

    /**
     * This method removes a hardware mapping from the svc server config by its server location.
     * 
     * @param serverLocation The server location being removed
     * @return The result of the removal
     */

    public synchronized ServerMappingResult removeHardwareMapping(String serverLocation) {
        HWLog.log.entry(this, "removeHardwareMapping(String)", "Entering with serverLocation=" + serverLocation);

        // Make sure the user has permission to do this
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        ServerMappingResult theResult = null;
        if (serverLocation == null) { return new ServerMappingResult("IWNH1210E", new String[] { "serverLocation" }); }

        serverLocation = checkServerLocationFormat(serverLocation);

        // Hold the writer lock while the mapping is removed.
        SVCHardwareLayer.LOCK_SVC_LOCATION.obtainWriterLock();
        try {
            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                // Failures of these settings are only logged
                try {
                    db.setAutoCommit(false);
                } catch (Exception ex) {
                    HWLog.log.exception(this, "removeHardwareMapping(String):setAutoCommit", ex);
                }
                try {
                    db.setTransactionIsolation(1);
                } catch (Exception ex) {
                    HWLog.log.exception(this, "removeHardwareMapping(String):setTransactionIsolation", ex);
                }

                // Get the mapping as it stands now.
                ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
                // An unknown location is a warning (IWNH1199W), not an error. Callers that remove
                // by box treat it as a failure because its result type is not 0.
                if (serverLoc == null) {
                    ServerMappingResult result4 = new ServerMappingResult("IWNH1199W", new String[] { serverLocation });
                    HWLog.log.exit(this, "removeHardwareMapping(String)", new StringBuffer("Exiting for device ")
                            .append(serverLocation).append(" with result: ").append(result4.toString()).toString());
                    return result4;
                }

                // Remove it from the database first, and then from the hardware layer.
                if (!ServerMappingHelper.removeServerLocation(serverLocation)) {
                    try {
                        db.rollback();
                    } catch (Exception ex) {
                        HWLog.log.exception(this, "removeHardwareMapping(String):rollback_update", ex);
                    }
                    ServerMappingResult result4 = new ServerMappingResult("IWNH1203E", new String[] { serverLocation });
                    HWLog.log.exit(this, "removeHardwareMapping(String)", new StringBuffer("Exiting for device ")
                            .append(serverLocation).append(" with result: ").append(result4.toString()).toString());
                    return result4;
                }

                // Now, remove the thing from the svcHardwareLayer.
                ServerMappingResult result4 = null;
                try {
                    result4 = svcHardware.removeHardwareMapping(serverLocation);
                } catch (Exception ex) {
                    HWLog.log.exception(this, "removeHardwareMapping(String)", ex);
                    result4 = new ServerMappingResult("IWNH1215E", new String[0]);
                }

                // The commit follows only an IWNH1614I answer from the hardware layer. Any other
                // answer rolls back.
                if (!result4.getMsgKey().equals("IWNH1614I")) {
                    try {
                        db.rollback();
                    } catch (Exception ex) {
                        HWLog.log.exception(this, "removeHardwareMapping(String):rollback_error", ex);
                    }
                } else {
                    // OK, so committing to the database is somewhat important.
                    try {
                        db.commit();
                    } catch (Exception ex) {
                        HWLog.log.exception(this, "removeHardwareMapping(String):commit", ex);
                        result4 = new ServerMappingResult("IWNH1007E", new String[] { ex.getMessage() });
                        try {
                            db.rollback();
                        } catch (Exception ex2) {
                            HWLog.log.exception(this, "removeHardwareMapping(String):rollback_after_commit", ex2);
                        }
                    }
                }

                HWLog.log.exit(this, "removeHardwareMapping(String)", new StringBuffer("Exiting for device ").append(
                        serverLocation).append(" with result: ").append(result4.toString()).toString());
                return result4;
            } catch (Throwable ex) {
                try {
                    db.rollback();
                } catch (Exception ex2) {
                    HWLog.log.exception(this, "removeHardwareMapping(String):internal_err", ex2);
                }
                HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", ex);

                theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                HWLog.log.exit(this, "removeHardwareMapping(String)", theResult.toString());
                return theResult;
            } finally {
                try {
                    db.close();
                } catch (Exception ex) {
                    HWLog.log.exception(this, "removeHardwareMapping(String):db.close", ex);
                }
            }
        } catch (Throwable t) {
            HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", t);

            theResult = new ServerMappingResult("IWNH1215E", new String[0]);
            HWLog.log.exit(this, "removeHardwareMapping(String)", theResult.toString());
            return theResult;
        } finally {
            SVCHardwareLayer.LOCK_SVC_LOCATION.releaseWriterLock();
        }
    }

    /**
     * Gets the relevant SiteLocationHelper for this implementation.
     * 
     * @return A SiteLocationHelper for this implementation
     */
    @Override
    protected final SiteLocationHelper getSiteLocationHelper() {
        // A new helper is returned on each call.
        return new ServerMappingHelper();
    }

    /**
     * Add a device status listener.
     * 
     * @param listener The device status listener to add
     */
    @Override
    public void addDeviceStatusListener(DeviceStatusListener listener) {
        // Only supported on the client side
        throw new RuntimeException("This method is not supported on the server side");
    }

    /**
     * Remove a device status listener.
     * 
     * @param listener The device status listener to remove
     */
    @Override
    public void removeDeviceStatusListener(DeviceStatusListener listener) {
        // Only supported on the client side
        throw new RuntimeException("This method is not supported on the server side");
    }

    /**
     * Add the given element status listener. Not supported on the server side.
     * 
     * @param listener The element status listener.
     */
    public void addElementStatusListener(ElementStatusListener listener) {
        // Only supported on the client side
        throw new RuntimeException("addElementStatusListener(): This method is not supported on the server side");
    }

    /**
     * Remove an ElementStatusListener. Not supported on the server side.
     */
    public void removeElementStatusListener(ElementStatusListener listener) {
        // Only supported on the client side
        throw new RuntimeException("removeElementStatusListener(): This method is not supported on the server side");
    }

    /**
     * Register an ElementCatalogPopulationListener. Not supported on the server side.
     */
    public final void addElementCatalogPopulationListener(ElementCatalogPopulationListener listener)
            throws CSMClientException {
        // Only supported on the client side
        throw new RuntimeException(
                "addElementCatalogPopulationListener(): This method is not supported on the server side");
    }

    /**
     * Unregister an ElementCatalogPopulationListener. Not supported on the server side.
     */
    public final void removeElementCatalogPopulationListener(ElementCatalogPopulationListener listener)
            throws CSMClientException {
        // Only supported on the client side
        throw new RuntimeException(
                "removeElementCatalogPopulationListener(): This method is not supported on the server side");
    }

    /**
     * This method allows the hardware layer to send events.
     * 
     * @param event the event to send
     */
    public void sendEvent(BaseEvent event) {
        // Events are handed to the hardware layer, which sends them.
        svcHardware.sendEvent(event);
    }

    @Override
    public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException {
        return refreshStorageSystemConfig(boxName, true);
    }

    public ServerMappingResult refreshStorageSystemConfig(String boxName) throws CSMException {
        final String METHOD_NAME = "refreshStorageSystemConfig";
        HWLog.log.entry(this, METHOD_NAME, boxName);

        // Make sure the user has permission to do this
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        if (boxName == null) {
            HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }

        // Query all hardware mappings to discover all connections available for this boxName

        // get all the connections available
        SVCServerConfigResults queryRes = this.queryHardwareMapping();

        // if the query is not successful, return it immediately
        if (queryRes.getResultType() != CmdResult.INFO) {
            HWLog.log.exit(this, METHOD_NAME, queryRes.getMsgKey());
            return new ServerMappingResult(queryRes.getMsgKey(), queryRes.getInserts());
        }

        ServerConfig[] configs = queryRes.getServerConfig();
        List<ServerMappingResult> results = new ArrayList<ServerMappingResult>();

        // for each connection that is for the boxName given
        for (ServerConfig config : configs) {
            if (config instanceof SVCServerConfig) {
                SVCServerConfig svcConfig = (SVCServerConfig) config;
                // Every stored connection whose cluster element ID equals the box name is
                // refreshed. These refreshes are asynchronous, unlike the overload that takes
                // isSynchronous.
                if (svcConfig.getClusterElementID().equals(boxName)) {
                    // refresh each config
                    results.add(refreshHardwareConfig(config.getServerConfigName()));
                }
            }
        }

        // we have the state after refresh all, combine it
        ServerMappingResult res = this.combineRefreshResults(results, boxName);
        HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
        return res;
    }

    private ServerMappingResult refreshStorageSystemConfig(String boxName, boolean isSynchronous) {
        final String METHOD_NAME = "refreshStorageSystemConfig";
        HWLog.log.entry(this, METHOD_NAME, boxName + " isSynchronous: " + isSynchronous);

        // Make sure the user has permission to do this
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        if (boxName == null) {
            HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }

        // Query all hardware mappings to discover all connections available for this boxName

        // get all the connections available
        SVCServerConfigResults queryRes = this.queryHardwareMapping();

        // if the query is not successful, return it immediately
        if (queryRes.getResultType() != CmdResult.INFO) {
            HWLog.log.exit(this, METHOD_NAME, queryRes.getMsgKey());
            return new ServerMappingResult(queryRes.getMsgKey(), queryRes.getInserts());
        }

        ServerConfig[] configs = queryRes.getServerConfig();
        List<ServerMappingResult> results = new ArrayList<ServerMappingResult>();

        // for each connection that is for the boxName given
        for (ServerConfig config : configs) {
            if (config instanceof SVCServerConfig) {
                SVCServerConfig svcConfig = (SVCServerConfig) config;
                if (svcConfig.getClusterElementID().equals(boxName)) {
                    // refresh each config
                    results.add(refreshHardwareConfig(config.getServerConfigName(), isSynchronous));
                }
            }
        }

        // we have the state after refresh all, combine it
        ServerMappingResult res = this.combineRefreshResults(results, boxName);
        HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
        return res;
    }

    private ServerMappingResult combineRefreshResults(List<ServerMappingResult> results, String boxName) {
        // No matching connection means the box is unknown, reported as IWNH1204E with the box
        // name.
        if (results == null || results.size() == 0) { return new ServerMappingResult("IWNH1204E", new String[] { boxName }); }

        boolean successful = true;
        // check the overall result
        for (ServerMappingResult result : results) {
            // Any non-zero type, a warning included, makes the combined result IWNH1618E. Every
            // sub-result is attached either way, so the caller can see which connection failed.
            if (result.getResultType() != CmdResult.INFO) {
                successful = false;
            }
        }

        if (successful) {
            return new ServerMappingResult("IWNH1611I", new String[] { boxName }, results
                    .toArray(new ServerMappingResult[0]));
        }

        return new ServerMappingResult("IWNH1618E", new String[] { boxName }, results
                .toArray(new ServerMappingResult[0]));
    }

    public ServerMappingResult removeStorageSystem(String boxName) throws CSMException {
        final String METHOD_NAME = "removeStorageSystem";
        HWLog.log.entry(this, METHOD_NAME, boxName);

        // Make sure the user has permission to do this
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        if (boxName == null) {
            HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }

        // Query all hardware mappings to discover all connections available for this boxName

        // get all the connections available
        SVCServerConfigResults queryRes = this.queryHardwareMapping();

        if (queryRes.getResultType() != CmdResult.INFO) {
            HWLog.log.exit(this, METHOD_NAME, queryRes.getMsgKey());
            return new ServerMappingResult(queryRes.getMsgKey(), queryRes.getInserts());
        }

        ServerConfig[] configs = queryRes.getServerConfig();

        List<ServerMappingResult> results = new ArrayList<ServerMappingResult>();

        // for each connection purge any connections for the boxName given
        for (ServerConfig config : configs) {
            if (config instanceof SVCServerConfig) {
                SVCServerConfig svcConfig = (SVCServerConfig) config;
                if (svcConfig.getClusterElementID().equals(boxName)) {
                    ServerMappingResult removeRes = this.removeHardwareMapping(config.getServerConfigName());
                    // Only successful removals carry the removed config, so the client can drop it
                    // from its view.
                    if (removeRes.getResultType() == CmdResult.INFO) {
                        removeRes.setServerConfig(svcConfig);
                    }
                    results.add(removeRes);
                }
            }
        }

        ServerMappingResult res = this.combineRemoveResults(results, boxName);
        HWLog.log.message(this, METHOD_NAME, res);
        HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
        return res;
    }

    private ServerMappingResult combineRemoveResults(List<ServerMappingResult> results, String boxName) {
        // No matching connection gives the warning IWNH1199W, the same key used for a single
        // unknown location.
        if (results == null || results.size() == 0) {
            return new ServerMappingResult("IWNH1199W", new String[] { boxName });
        }

        boolean successful = true;
        // check the overall result
        for (ServerMappingResult result : results) {
            if (result.getResultType() != CmdResult.INFO) {
                successful = false;
            }
        }

        if (successful) {
            return new ServerMappingResult("IWNH1624I", new String[] { boxName }, results
                    .toArray(new ServerMappingResult[0]));
        }

        return new ServerMappingResult("IWNH1616E", new String[] { boxName }, results
                .toArray(new ServerMappingResult[0]));
    }

    @Override
    protected ServerConfig queryHardwareMappingSpecific(ServerConfig config, CSMClient remoteServer) {
        final String METHOD_NAME = "queryHardwareMappingSpecific";

        if (config == null) {
            return null;
        }

        if (!(config instanceof SVCServerConfig)) {
            return null;
        }

        SVCServerConfig svcServerConfigOrig = (SVCServerConfig) config;

        try {
            SVCServerConfigResults results = remoteServer.getSVCMgr().queryHardwareMapping();

            if (!results.isSuccessful()) {
                return null;
            }

            for (ServerConfig serverConfig : results.getServerConfig()) {
                if (serverConfig instanceof SVCServerConfig) {
                    SVCServerConfig svcServerConfig = (SVCServerConfig) serverConfig;
                    // A remote config matches only when both the cluster and the device element
                    // IDs are equal.
                    if (svcServerConfig.getClusterElementID().equals(svcServerConfigOrig.getClusterElementID())
                            && svcServerConfig.getDeviceElementID().equals(svcServerConfigOrig.getDeviceElementID())) {
                        return svcServerConfig;
                    }
                }
            }

            return null;
        } catch (CSMException e) {
            HWLog.log.exception(this, METHOD_NAME, e);
            return null;
        }
    }

    @Override
    public void registerForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
        // The manager is registered with the remote server's SVC manager, so it receives that
        // server's device status events.
        client.getSVCMgr().addDeviceStatusListener(manager);
    }

    @Override
    public void unregisterForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
        client.getSVCMgr().removeDeviceStatusListener(manager);
    }

    public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException {
        final String METHOD_NAME = "refreshStorageSystemConfigSynchronous(StorageSystem)";

        if (null == storageSystem) {
            HWLog.log.error(this, METHOD_NAME, "null storageSystem");
            return new ServerMappingResult("IWNH1210E", new String[] { "storageSystem" });
        }

        String clusterName = null;
        String aliasID = null;
        if (storageSystem instanceof SANVolumeController) {
            SANVolumeController svc = (SANVolumeController) storageSystem;

            // start off with the name
            clusterName = svc.getName();

            // this is the ID
            aliasID = svc.getAliasID();

            // The name is translated first. The alias is consulted only when getName() gave null,
            // so an unmapped non-null name is used as it stands.
            String potentialClusterName = this.getClusterNameFromID(clusterName);
            if (null != potentialClusterName) {
                clusterName = potentialClusterName;
            }

            if (null == clusterName) {
                potentialClusterName = this.getClusterNameFromID(aliasID);
                if (null != potentialClusterName) {
                    clusterName = potentialClusterName;
                }
            }

            if (null == clusterName) {
                HWLog.log.error(this, METHOD_NAME, "null clusterName");
                return new ServerMappingResult("IWNH1214E", new String[] { "clusterName" });
            }

            String boxName = SVCElementCreator.createDeviceElementID(clusterName);

            // The synchronous refresh matches configs by the cluster element ID built from the
            // resolved name.
            return refreshStorageSystemConfigSynchronous(boxName);
        }

        HWLog.log.error(this, METHOD_NAME, "invalid storageSystem");
        return new ServerMappingResult("IWNH1214E", new String[] { "storageSystem" });

    }

    @Override
    protected List<ServerConfig> queryHardwareMappingSpecific(CSMClient csm) {
        try {
            SVCServerConfigResults res = csm.getSVCMgr().queryHardwareMapping(false);
            if (!res.isSuccessful() || res.getServerConfig() == null) {
                return new ArrayList<ServerConfig>();
            }

            // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from
            // it. The empty lists returned on failure can be changed.
            return Arrays.asList(res.getServerConfig());
        } catch (CSMException csme) {
            HWLog.log.exception(this, "queryHardwareMappingSpecific", csme);
            return new ArrayList<ServerConfig>();
        }
    }

    @Override
    protected ServerConfig findMatchingRemoteConfig(ServerConfig config, List<ServerConfig> remoteConfigs) {
        if (!(config instanceof SVCServerConfig)) {
            return null;
        }
        SVCServerConfig svcServerConfigOrig = (SVCServerConfig) config;

        for (ServerConfig serverConfig : remoteConfigs) {
            if (serverConfig instanceof SVCServerConfig) {
                SVCServerConfig svcServerConfig = (SVCServerConfig) serverConfig;
                if (svcServerConfig.getClusterElementID().equals(svcServerConfigOrig.getClusterElementID())
                        && svcServerConfig.getDeviceElementID().equals(svcServerConfigOrig.getDeviceElementID())) {
                    return svcServerConfig;
                }
            }
        }

        return null;
    }

    @Override
    protected boolean hasServerLocationInitialized(String serverLocation) {
        final String METHOD = "hasServerLocationInitialized";
        int serverStates[] = svcHardware.queryHardwareMappingStates(serverLocation);

        // Any reported state counts as initialized, whatever its value. Only a null or empty array
        // means the layer has not set the location up.
        if (serverStates != null && serverStates.length != 0) {
            for (int state : serverStates) {
                Log.trace(this, METHOD, "connection state: " + state);
            }
            return true;
        }

        return false;
    }

    @Override
    protected String[] findDeviceLocation(String deviceName) {
        return findClusterLocation(deviceName);
    }

    public ServerMappingResult updateHardwareMapping(Connection connection) throws CSMException {
        return updateHardwareMapping(connection.getConnectionParameters());
    }

    public CmdResult updateVolumeInformation(List<String> volumeIds) throws CSMException {
        final String METHOD = "updateVolumeInformation";
        Log.entry(this, METHOD, volumeIds);
        if (volumeIds == null) { return new CmdResult("IWNH1210E", new String[] { "volumeIds" }); }

        if (volumeIds.isEmpty()) {
            return new CmdResult("IWNH1212E", new String[] { "volumeIds" });
        }

        Map<String, List<SVCVolumeIdentification>> ids = null;
        try {
            ids = validateVolumeIds(volumeIds);
        } catch (VolumeBuildException vbe) {
            Log.exception(this, METHOD, vbe);
            return new CmdResult("IWNE9305E", new String[] { vbe.getVolumeId() });
        }

        // Its size equals the number of input IDs. validateVolumeIds adds every ID to exactly one
        // group, so the index never runs past the end.
        DeviceServerMapping[] mappings = new DeviceServerMapping[volumeIds.size()];
        List<SVCVolumeIdentification> allVolumes = new ArrayList<SVCVolumeIdentification>(volumeIds.size());
        int i = 0;
        // Volumes are grouped per box, so the order sent to the layer follows HashMap iteration,
        // not the input order. The two arrays stay parallel: mappings[k] is the location of
        // allVolumes.get(k).
        for (Map.Entry<String, List<SVCVolumeIdentification>> entry : ids.entrySet()) {
            String boxName = entry.getKey();
            List<SVCVolumeIdentification> volumes = entry.getValue();
            // A box without a location still gets a mapping, with a null location, and the
            // hardware layer receives it as such.
            String[] clusterLocation = this.findClusterLocation(boxName);

            DeviceServerMapping location = new DeviceServerMapping(clusterLocation, boxName);

            for (int j = 0; j < volumes.size(); j++) {
                mappings[i++] = location;
                allVolumes.add(volumes.get(j));
            }
        }

        CmdResult res = svcHardware.queryVolumes(mappings, allVolumes);
        Log.exit(this, METHOD, res);
        return res;
    }

    private Map<String, List<SVCVolumeIdentification>> validateVolumeIds(List<String> volumeIds)
            throws VolumeBuildException {
        final String METHOD = "validateVolumeIds";
        Map<String, List<SVCVolumeIdentification>> ids = new HashMap<String, List<SVCVolumeIdentification>>();

        for (String volumeId : volumeIds) {
            try {
                SVCVolumeIdentification id = new SVCVolumeIdentification(volumeId);
                String boxName = id.getBoxName();
                if (!ids.containsKey(boxName)) {
                    ids.put(boxName, new ArrayList<SVCVolumeIdentification>());
                }
                ids.get(boxName).add(id);
            } catch (NullPointerException npe) {
                Log.exception(this, METHOD, npe);
                // assume the specified volumeId is bad
                throw new VolumeBuildException("Null Volume Id", volumeId);
            }
        }

        return ids;
    }

    public String getNtpIP(String clusterName) {
        // Every missing piece (name, location or mapping) gives null, so callers cannot tell which
        // lookup failed.
        if (clusterName == null) { return null; }
        String[] masterServerLocation = this.findClusterLocation(clusterName);
        if (masterServerLocation == null) { return null; }
        DeviceServerMapping serverMapping = new DeviceServerMapping(masterServerLocation, clusterName);
        if (serverMapping.getServerLocation() == null) { return null; }
        return this.svcHardware.getNtpIP(serverMapping);
    }

    public SVCClockResult querySystemClock(String clusterName) {
        final String METHOD = "querySystemClock";
        if (clusterName == null) {
            return new SVCClockResult("IWNH1210E", new String[] { "Cluster" });
        }
        String[] masterServerLocation = this.findClusterLocation(clusterName);
        // An unknown cluster is reported as IWNH1200E before the hardware layer is called.
        if (masterServerLocation == null) {
            HWLog.log.trace(this, METHOD, "Cluster location could not be found for " + clusterName);
            return new SVCClockResult("IWNH1200E", new String[] { clusterName });
        }
        DeviceServerMapping serverMapping = new DeviceServerMapping(masterServerLocation, clusterName);

        if (serverMapping.getServerLocation() == null) {
            HWLog.log.trace(this, METHOD, "Server location could not be found for " + clusterName);
            return new SVCClockResult("IWNH1200E", new String[] { serverMapping.getDeviceName() });
        }

        SVCClockResult result = null;
        try {
            result = this.svcHardware.querySystemClock(serverMapping);
        } catch (Exception ex) {
            HWLog.log.exception(this, METHOD, ex);
            return new SVCClockResult("IWNH1215E", new String[0]);
        }
        if (result == null) {
            HWLog.log.debug(this, METHOD, "result=null, so return INTERNAL_COMMAND_ERROR");
            return new SVCClockResult("IWNH1215E", new String[0]);
        }
        return result;
    }
}
