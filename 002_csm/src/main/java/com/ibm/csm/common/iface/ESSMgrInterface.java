/*
 * Declares the operations a server offers on ESS and DS storage systems, added to those of IHwMgr.
 * It covers FC, PPRC, freeze/thaw and session commands, addressed by box name, logical subsystem,
 * SSID and volume ids. It also covers path, relationship and session-state queries, and the
 * hardware mapping that adds and removes boxes and z/OS and proxy connections. Many commands come
 * as two overloads: one takes a single subsystem with a flat volume id array, and the other takes
 * subsystem arrays with two-dimensional volume id arrays.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileMapResult;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.replication.hw.conn.Connection;

import java.util.Collection;
import java.util.List;

/**
 * Commands and queries to ESS and DS storage systems: copy relationships, paths, sessions and the hardware mapping.
 */
public interface ESSMgrInterface extends IHwMgr {

    /**
     * Drops a box by name and reports through a ServerMappingResult, the result type that the
     * hardware mapping methods below also return.
     */
    ServerMappingResult removeStorageSystem(String boxName) throws CSMException;

    /**
     * removeDeviceStatusListener takes a listener object back, so a caller that wants to
     * unregister must keep the reference it registered here.
     */
    void addDeviceStatusListener(DeviceStatusListener listener) throws CSMException;

    void removeDeviceStatusListener(DeviceStatusListener listener) throws CSMException;

    /**
     * The string-parameter form declares CSMClientException, while the Connection overload below
     * declares CSMException, so callers of the two forms handle different exception types.
     */
    ServerMappingResult addHardwareMapping(String[] deviceParms) throws CSMClientException;

    ServerMappingResult addHardwareMapping(Connection deviceConnection) throws CSMException;

    /**
     * Addresses a single box, with one source subsystem and one target subsystem; the source and
     * target volume ids for those subsystems are passed as arrays.
     */
    CommandResult fcCommand(FCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, int targetLogicalSubsystem, int[] targetVolumeID) throws CSMClientException;

    /**
     * Array form of fcCommand: still one box, but each subsystem argument becomes an array and
     * each volume id argument a two-dimensional array.
     */
    CommandResult fcCommand(FCFlags flags, String boxName, int[] sourceLogicalSubsystem, int[][] sourceVolumeID, int[] targetLogicalSubsystem, int[][] targetVolumeID) throws CSMClientException;

    /**
     * Each side is addressed by box name, logical subsystem and SSID.
     */
    CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID) throws CSMClientException;

    /**
     * Unlike the other array overloads here, this form keeps a single source box name but takes an
     * array of target box names.
     */
    CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName, int[] sourceLogicalSubsystem, int[] sourceSSID, String[] targetBoxName, int[] targetLogicalSubsystem, int[] targetSSID) throws CSMClientException;

    /**
     * Uses the same addressing as freezeThawCommand plus a heartbeat name, and stopFreezeHeartbeat
     * is given that name again.
     */
    CommandResult startFreezeHeartbeat(FreezeThawFlags flags, String heartbeatName, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID) throws CSMClientException;

    /**
     * Takes only the name, box names and subsystems, with no flags and no SSIDs.
     */
    CommandResult stopFreezeHeartbeat(String heartbeatName, String sourceBoxName, int sourceLogicalSubsystem, String targetBoxName, int targetLogicalSubsystem) throws CSMClientException;

    /**
     * Addresses the master by box, subsystem and SSID under a session number. It also takes a
     * control path and three integer settings whose units this signature does not state.
     */
    CommandResult manageAsyncPPRC(ManageAsyncPPRCFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPath, int consistencyGroupInterval, int maxXDCCoordinationTime, int maxConsistencyGroupDrain) throws CSMClientException;

    CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) throws CSMClientException;

    /**
     * Names source volumes on one subsystem and, alongside them, a target box, subsystem and
     * volume numbers.
     */
    CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String essName, int lssNumber, int ssid, int[] volumeNumbers, String tgtESSName, int tgtLSSNumber, int[] tgtVolumeNumbers) throws CSMClientException;

    CommandResult pathCommand(PathFlags flags, ESSPathIdentification thePath) throws CSMClientException;

    /**
     * Bulk form of pathCommand, taking any Collection of path identifications rather than one
     * path.
     */
    CommandResult pathCommandBulk(PathFlags flags, Collection<ESSPathIdentification> thePaths) throws CSMClientException;

    /**
     * A third path form: an array of paths together with the name of the source box they leave
     * from.
     */
    CommandResult pathCommand(PathFlags flags, String sourceBoxName, ESSPathIdentification[] thePaths) throws CSMClientException;

    CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID) throws CSMClientException;

    CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName, int[] sourceLogicalSubsystem, int[] sourceSSID, int[][] sourceVolumeID, String targetBoxName, int[] targetLogicalSubsystem, int[] targetSSID, int[][] targetVolumeID) throws CSMClientException;

    /**
     * Takes no box, unlike the ESS path queries, and returns the generic path state result type.
     */
    GenericPathStateResult queryAllGenericPaths() throws CSMClientException;

    ESSPathStateResult queryAllPaths(String sourceBoxName) throws CSMClientException;

    /**
     * Narrows queryAllPaths to a single source logical subsystem of the box.
     */
    ESSPathStateResult queryAllPaths(String sourceBoxName, int sourceLSS) throws CSMClientException;

    QueryAsyncMasterStatusResultDetailed queryAsyncMasterStatus(SessionFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID) throws CSMClientException;

    QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) throws CSMClientException;

    /**
     * Full form: each side is given by box, subsystem, SSID and WWNN, with the path type first.
     */
    QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID, String sourceWWNN, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN) throws CSMClientException;

    ESSDetailsResult queryEssDetails(String essName) throws CSMClientException;

    /**
     * Short form: only the path type and the two box names.
     */
    QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, String targetBoxName) throws CSMClientException;

    /**
     * Volumes are given as identification objects rather than subsystem and id integers.
     */
    RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes) throws CSMClientException;

    /**
     * Integer form for one box; the overload below adds isFRR and isSGC and declares CSMException
     * instead of CSMClientException.
     */
    RelationshipResult queryFCRelationships(String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, int targetLogicalSubsystem, int[] targetVolumeID) throws CSMClientException;

    ESSServerConfigResults queryHardwareMapping() throws CSMClientException;

    /**
     * The no-argument form differs from this one only by the includeHaInfo flag.
     */
    ESSServerConfigResults queryHardwareMapping(boolean includeHaInfo) throws CSMClientException;

    ESSPathStateResult queryPathState(ESSPathIdentification thePath) throws CSMClientException;

    /**
     * The only PPRC relationship query with a doRetry flag, and it declares CSMException.
     */
    RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes, boolean doRetry) throws CSMException;

    RelationshipResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID) throws CSMClientException;

    QueryXDCIncrementStatusResult queryXDCIncrementStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) throws CSMClientException;

    QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) throws CSMClientException;

    QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) throws CSMClientException;

    /**
     * Takes parallel subsystem and SSID arrays and no session number, unlike the single-subsystem
     * overload above.
     */
    QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, String essName, int[] lssNumber, int[] ssid) throws CSMClientException;

    /**
     * Multi-volume form; the overload below queries one volume with a companion volume, subsystem
     * and box.
     */
    QueryCSBitmapsResult queryCSBitmaps(int[] options, String essName, int lssNumber, int ssid, int[] volIDs, int bitmapType) throws CSMException;

    QueryCSBitmapsResult queryCSBitmaps(int[] options, String essName, int lssNumber, int ssid, int volID, int bitmapType, int companionVolID, int companionLSS, String companionESSName) throws CSMException;

    /**
     * Takes a server location, whereas removeStorageSystem takes a box name.
     */
    ServerMappingResult removeHardwareMapping(String serverLocation) throws CSMClientException;

    ServerMappingResult updateHardwareMapping(String[] deviceParms) throws CSMClientException;

    /**
     * The candidate, add and remove z/OS methods identify boxes by name; removeZOSConnection
     * instead takes a connection name.
     */
    ServerMappingResult getCandidateZOSStorageSystems() throws CSMClientException;

    ServerMappingResult addStorageSystemToZOS(String boxName) throws CSMClientException;

    ServerMappingResult removeStorageSystemFromZOS(String boxName) throws CSMClientException;

    /**
     * Adding a box to a proxy also records a site location, which removal does not take.
     */
    ServerMappingResult addStorageSystemToProxy(String proxyName, String boxName, String siteLocation) throws CSMClientException;

    ServerMappingResult removeStorageSystemFromProxy(String proxyName, String boxName) throws CSMClientException;

    ServerMappingResult removeZOSConnection(String connectionName) throws CSMClientException;

    /**
     * Same addressing as the other integer overload, plus issueToSource to choose a side.
     */
    RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID) throws CSMClientException;

    /**
     * Source-only form that returns a PPRCQueryVolumeResult rather than a RelationshipResult.
     */
    PPRCQueryVolumeResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID) throws CSMClientException;

    QueryFeatureCodeResult queryFeatureCodes(String essName) throws CSMException;

    /**
     * The disruptive flag is passed through to the state save.
     */
    CmdResult createStateSave(String essName, boolean disruptive) throws CSMException;

    ServerMappingResult updateHardwareMapping(Connection deviceConnection) throws CSMException;

    CmdResult updateVolumeInformation(List<String> volumeIds) throws CSMException;

    RelationshipResult queryFCRelationships(String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, int targetLogicalSubsystem, int[] targetVolumeID, boolean isFRR, boolean isSGC) throws CSMException;

    /**
     * The start, stop and reset write monitor calls share one addressing form: box, subsystem and
     * a single volume.
     */
    CmdResult startWriteMonitor(String essName, int lss, int volume) throws CSMException;

    CmdResult stopWriteMonitor(String essName, int lss, int volume) throws CSMException;

    CmdResult resetWriteMonitor(String essName, int lss, int volume) throws CSMException;

    /**
     * setSoftFence and resetSoftFence take a subsystem and an array of volumes on it.
     */
    CmdResult setSoftFence(String essName, int lss, int[] volumes) throws CSMException;

    CmdResult resetSoftFence(String essName, int lss, int[] volumes) throws CSMException;

    FileMapResult getConfigurationDataFiles(String essName) throws CSMException;

    /**
     * getPortPairingCSV returns the data as a FileDataCmdResult, and setPortPairingCSV below takes
     * the data as a single string.
     */
    FileDataCmdResult getPortPairingCSV() throws CSMException;

    CmdResult setPortPairingCSV(String data) throws CSMException;

    CommandResult setCharacteristicCommand(PPRCSetCharacteristicsFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int[] targetVolumeID) throws CSMException;

    /**
     * The prep methods take a backup id and declare no checked exception, so callers get no
     * checked exception to catch from them.
     */
    CommandResult prepFCCommand(int backupID, FCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs, int targetLogicalSubsystem, int[] targetVolumeIDs);

    CommandResult prepFreezeThawCommand(int backupID, FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID);

    CommandResult prepFreezeThawCommand(int backupID, FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID);

    CommandResult prepCheckinCommand(int backupID, SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs);

    /**
     * The invoke methods take a CCWBuffer plus a backup id and the same box and subsystem
     * addressing as the prep methods.
     */
    CommandResult invokeCheckinCommand(int backupID, CCWBuffer ccws, SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs);

    CommandResult invokeFreezeThawCommand(int backupID, CCWBuffer ccws, FreezeThawFlags flags, String boxName, int sourceLogicalSubsystem, int sourceSSID);

    CommandResult invokeFCCommand(int backupID, CCWBuffer ccws, FCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs);

    /**
     * prepQuerySGCVolumesCommand takes the same arguments but returns a plain CommandResult and
     * declares CSMException.
     */
    QuerySGCVolumesResult querySGCVolumes(String sourceBoxName, int sourceLogicalSubsystem, int[] sourceVolumeID) throws CSMClientException;

    /**
     * Takes a backup id, SGC flags, and source and target volumes on one box.
     */
    CommandResult sgcRecoveryCommand(int backupID, SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs, int targetLogicalSubsystem, int[] targetVolumeIDs) throws CSMException;

    /**
     * checkForSinglePathCondition and refreshPathConfiguration return nothing, so they report
     * trouble only through CSMException.
     */
    void checkForSinglePathCondition(String boxName) throws CSMException;

    void refreshPathConfiguration(String boxName) throws CSMException;

    /**
     * Takes parallel arrays of buffers, box names, subsystems and volume id rows, plus a timeout,
     * and returns an array of results rather than one.
     */
    CommandResult[] invokeSyncPITCopyFreezeThawCommand(CCWBuffer[] ccwBuffers, String[] boxNames, int[] logicalSubsystems, int[][] sourceVolumeIDs, int timeout) throws CSMException;

    CommandResult prepQuerySGCVolumesCommand(String sourceBoxName, int sourceLogicalSubsystem, int[] sourceVolumeID) throws CSMException;
}
