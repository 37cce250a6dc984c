/*
 * Declares the operations on copy sessions. These cover creating and destroying sessions and their
 * copy sets, checking and running commands, and setting options. They also cover querying state by
 * session, system, volume and copy set, listeners and log events, licences, database backups, RPO
 * and out-of-sync history, scheduled tasks, and volume relationship summaries. Several mutations
 * also come in a form taking an approved dual control event, which declares CSMException rather
 * than CSMClientException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.communication.SessionOverviewListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.license.LicenseCheckResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.events.CopysetActionDCEvent;
import com.ibm.csm.common.events.SetCGNameDCEvent;
import com.ibm.csm.common.events.SetOptionsDCEvent;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CheckCompatibilityResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.VolumeRelationshipSummary;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.replication.ResourceNotFoundException;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.Volume;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages the copy sessions: creating and removing sessions and copy sets, running commands, queries of
 * their state, tasks, licences, backups and logs.
 */
public interface SessionMgrInterface {

    RMCmdResult createSession(String sessionName, String copyType, String description) throws CSMClientException;

    RMCmdResult destroySession(String sessionName) throws CSMClientException;

    RMCmdResult createCopyset(String sessionName, CopySet[] copysets) throws CSMClientException;

    /**
     * Same as the form above, with a listener to receive command status.
     */
    RMCmdResult createCopyset(String sessionName, CopySet[] copysets, CommandStatusListener cmdStatusListener) throws CSMClientException;

    /**
     * Copy sets are removed by id strings, while creation takes CopySet objects.
     */
    RMCmdResult destroyCopyset(String sessionName, String[] copysets, boolean force) throws CSMClientException;

    RMCmdResult destroyCopyset(String sessionName, String[] copysets, boolean force, CommandStatusListener cmdStatusListener) throws CSMClientException;

    /**
     * The broadest destroyCopyset form: force, softDelete and a status listener together.
     */
    RMCmdResult destroyCopyset(String sessionName, String[] copysets, boolean force, boolean softDelete, CommandStatusListener cmdStatusListener) throws CSMClientException;

    CheckCompatibilityResult checkCompatibility(int api_client_version) throws CSMClientException;

    /**
     * checkCommand pairs with runCommand by session name and command string, and
     * checkSnapGroupCommand pairs with runSnapGroupCommand by a context object.
     */
    CheckCmdResult checkCommand(String sessionName, String cmd) throws CSMClientException;

    CheckCmdResult checkSnapGroupCommand(SnapGroupCommandContext context) throws CSMClientException;

    RMCmdResult runCommand(String sessionName, String cmd) throws CSMClientException;

    RMCmdResult runCommand(String sessionName, String cmd, Options options) throws CSMClientException;

    /**
     * Unlike the other runCommand forms, this one takes logMessage and declares CSMException.
     */
    RMCmdResult runCommand(String sessionName, String cmd, boolean logMessage) throws CSMException;

    RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) throws CSMClientException;

    RMCmdResult setSessionGroup(List<String> sessionNames, String groupName) throws CSMException;

    RMCmdResult setLocationsForSite(String sessionName, String siteName, String[] locationNames) throws CSMClientException;

    RMCmdResult setSessionRolePairCGName(String sessionName, String sequenceName, String cgName) throws CSMClientException;

    RMCmdResult setSessionExternalHyperSwapManagedState(String sessionName, String sequenceName, String hs_state) throws CSMClientException;

    RMCmdResult externalHyperSwapEventNotification(String sessionName, String sequenceName, String event_name) throws CSMClientException;

    RMCmdResult setOptionsAndDescription(String sessionName, String description, Options[] options) throws CSMClientException;

    /** Runs what a dual control request asked, once approved. */
    RMCmdResult setOptionsAndDescription(SetOptionsDCEvent event) throws CSMException;

    /**
     * setOptionsAndDescription takes the same session name and Options array, plus a description.
     */
    @Deprecated
    RMCmdResult setOptions(String sessionName, Options[] options) throws CSMException;

    /** Runs what a dual control request asked, once approved. */
    RMCmdResult setSessionRolePairCGName(SetCGNameDCEvent event) throws CSMException;

    /** Runs what a dual control request asked, once approved. */
    RMCmdResult destroyCopyset(CopysetActionDCEvent event) throws CSMException;

    SessionList getSessionOverviews() throws CSMException;

    /**
     * activeSessionsOnly narrows the list to the active sessions of the system.
     */
    SessionList getSessionsByStorageSystem(String systemName, boolean activeSessionsOnly) throws CSMException;

    /**
     * Also declares ResourceNotFoundException, so callers handle a volume the server cannot find
     * separately from CSMException.
     */
    boolean isVolumeInUse(Volume volume) throws CSMException, ResourceNotFoundException;

    boolean isStorageSystemInUse(StorageSystem theSystem) throws CSMException;

    SessionInfo getSessionInfo(String sessionName) throws CSMClientException;

    /**
     * Takes several volume ids in one call and returns a single mapping.
     */
    VolumeSessionMapping getSessionsByVolume(String[] volumeIDs) throws CSMException;

    PairInfo getPairInfo(String sessionName, String sequenceName) throws CSMClientException;

    CopyRulesResult getAvailableCopyRules() throws CSMClientException;

    BackupDetails getBackupDetails(String sessionName, String sequenceName, int backupid) throws CSMClientException;

    CopysetInfo getAllCopysets(String sessionName) throws CSMClientException;

    /**
     * A second all-copy-sets query, returning the same CopysetInfo type as getAllCopysets.
     */
    CopysetInfo getAllCopysetsMinimal(String sessionName) throws CSMClientException;

    CopysetInfo getCopyset(String sessionName, String copysetID) throws CSMClientException;

    AvailableCmds getAvailableCommands(String sessionName) throws CSMClientException;

    SequenceInfo getSequenceInfo(String sessionName, String sequenceName) throws CSMClientException;

    SequenceSpecificsResult getSequenceSpecifics(String sessionName, String sequenceName) throws CSMClientException;

    /**
     * Finds pair information from a copy set id, where getPairInfo uses a sequence name.
     */
    PairInfo getPairInfoByCopyset(String sessionName, String copysetID) throws CSMClientException;

    SnapshotInfo getSnapshotInfo(String sessionName, String groupName) throws CSMException;

    OptionsInfo getOptions(String sessionName) throws CSMClientException;

    DeviceInfo getSessionSystems(String sessionName) throws CSMClientException;

    SystemRoleInfo getSessionSystemsAndRoles(String sessionName) throws CSMClientException;

    DeviceInfo getSystemSessions(String systemName) throws CSMClientException;

    DeviceInfo getSessionSubSystems(String sessionName, String deviceName) throws CSMClientException;

    /**
     * Narrows the session's copy sets to one device and, within it, one subsystem name.
     */
    CopysetInfo getSessionCopysetsByDevice(String sessionName, String deviceName, String subSystemName) throws CSMClientException;

    /**
     * resultTypes lists which kinds of the last command's results to return.
     */
    RMCmdResult getLastCommandResults(String sessionName, int[] resultTypes) throws CSMClientException;

    RMCmdResult recordLogMessage(CmdResult cmdResult) throws CSMClientException;

    RMCmdResult makeLogPackage() throws CSMException;

    RMCmdResult setHeartbeat(boolean value) throws CSMClientException;

    GetHeartbeatResult getHeartbeat() throws CSMClientException;

    RMCmdResult requeryStates(String sessionName) throws CSMException;

    void addSessionOverviewListener(SessionOverviewListener listener) throws CSMException;

    void addSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException;

    void removeSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException;

    void addLogEventListener(LogEventListener listener) throws CSMException;

    void removeLogEventListener(LogEventListener listener) throws CSMException;

    /**
     * Fetches a bundle by a long event number; the two methods below take a count of recent events
     * instead.
     */
    LogEventBundle getLogEventBundle(long eventNumber) throws CSMClientException;

    LogEventBundle getRecentTopLevelLogEvents(int count) throws CSMClientException;

    LogEventBundle getRecentSessionLogEvents(String sessionName, int count) throws CSMClientException;

    LicenseResult queryLicense() throws CSMException;

    LicenseResult updateLicense(String newLicKey) throws CSMException;

    /**
     * updateLicense takes a key string, while this form takes the licence file content as bytes.
     */
    LicenseResult updateLicenseFile(byte[] licenseData) throws CSMException;

    RMCmdResult exportLicenseFiles() throws CSMException;

    /**
     * Checks a key and returns a LicenseCheckResult, not a LicenseResult like the update methods.
     */
    LicenseCheckResult checkLicenseKey(String licenseKey) throws CSMException;

    CmdResult exportLicenseKey() throws CSMException;

    RMCmdResult backupDatabase() throws CSMException;

    FileListResult getDatabaseBackups() throws CSMException;

    /**
     * Start and end times are passed as strings. The three RPO history forms return a history
     * result, CSV data, and a CSV export; the export declares CSMClientException.
     */
    ExportHistoryCmdResult getRPOHistory(String sessionName, String sequenceName, String startTime, String endTime) throws CSMException;

    FileDataCmdResult getRPOHistoryCSVData(String sessionName, String sequenceName, String startTime, String endTime) throws CSMException;

    /**
     * Same shape as the RPO history methods, for LSS out-of-sync history.
     */
    ExportHistoryCmdResult getLSSOOSHistory(String sessionName, String sequenceName, String startTime, String endTime) throws CSMException;

    FileDataCmdResult getLSSOOSHistoryCSVData(String sessionName, String sequenceName, String startTime, String endTime) throws CSMException;

    CSVExportCmdResult exportRPOHistory(String sessionName, String sequenceName, String startTime, String endTime) throws CSMClientException;

    CSVExportCmdResult exportLSSOOSHistory(String sessionName, String sequenceName, String startTime, String endTime) throws CSMClientException;

    SessionVolumeMapResult getSessionInfoByVolume(String volumeName) throws CSMException;

    /**
     * Adds a list of copy types to the volume lookup.
     */
    SessionVolumeMapResult getSessionInfoByVolume(String volumeName, ArrayList<String> copyTypes) throws CSMException;

    CSVExportConstraints exportRPOConstraints(String sessionName) throws CSMException;

    /**
     * Actions are passed as varargs; createTask takes an offset, which modifyTask does not.
     */
    ScheduledTaskInfo createTask(String name, String description, TaskSchedule schedule, boolean logOnFailure, int offset, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) throws CSMException;

    /**
     * The task is identified by its integer id, and the remaining arguments are its replacements.
     */
    ScheduledTaskInfo modifyTask(int taskid, String name, String description, TaskSchedule schedule, boolean logOnFailure, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) throws CSMException;

    List<ScheduledTaskInfo> getTasks() throws CSMException;

    /**
     * Looking a task up by session name gives a list, while looking one up by id gives a single
     * task.
     */
    List<ScheduledTaskInfo> getTask(String sessionName) throws CSMException;

    ScheduledTaskInfo getTask(int id) throws CSMException;

    CmdResult removeTask(int id) throws CSMException;

    ScheduledTaskInfo runTaskNow(int id) throws CSMException;

    /**
     * The synchronous flag is the only difference from the single-argument form.
     */
    ScheduledTaskInfo runTaskNow(int id, boolean synchronous) throws CSMException;

    /**
     * Takes the Date at which to start the task.
     */
    ScheduledTaskInfo startTask(int id, Date startAt) throws CSMException;

    ScheduledTaskInfo pauseTask(int id) throws CSMException;

    RMCmdResult pauseAllTasks() throws CSMException;

    VolumeRelationshipSummary getVolumeRelationshipSummary() throws CSMException;

    /**
     * The variants below narrow the summary to a box id, a subsystem or I/O group, or a box type.
     */
    VolumeRelationshipSummary getVolumeRelationshipSummaryForAllKnownVolumes() throws CSMException;

    VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBox(String boxID) throws CSMException;

    VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenSubBox(String lssOrIOgroup) throws CSMException;

    VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBoxType(String boxType) throws CSMException;
}
