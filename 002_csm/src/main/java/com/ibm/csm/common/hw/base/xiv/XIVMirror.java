/*
 * Records one mirror's status as read from the box's text output. The box's yes/no answers become
 * booleans, and its role, designation, failover, error and sync-state words become enum constants
 * through each enum's fromText. The RPO strings are kept raw and turned into seconds only when
 * read. The id is fixed at construction, and every other field starts as null, false or 0 until
 * its setter has run.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;

/**
 * The status of a mirror (volume or consistency group) on an XIV box as the box reports it. The
 * enumerated attributes are set from the box's text and read as constants.
 */
public class XIVMirror implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compared ignoring case, so "YES" or "Yes" also count as yes; any other text, null included,
     * gives false.
     */
    private static final String YES = "yes";

    private final String id;

    private boolean active;

    private boolean connected;

    private boolean hyperswapEnabled;

    private String creator;

    private String creatorCategory;

    /**
     * Null both before setCurrentRole runs and when the box's word matches no XIVMirrorRole
     * constant, so callers can't tell those two cases apart.
     */
    private XIVMirrorRole currentRole;

    private XIVDesignation designation;

    private long estimatedSyncTime;

    private XIVFailoverStatus failoverStatus;

    private String initType;

    private String lastReplicatedSnapshotTime;

    private String localPeerId;

    private String localPeerName;

    /**
     * Unlike role and designation, this never becomes null once its setter has run: unmatched or
     * null text maps to XIVMirrorError.Unknown.
     */
    private XIVMirrorError mirrorError;

    private String mirrorObject;

    private boolean operational;

    private String remoteMirrorId;

    private String remotePeerName;

    /**
     * Kept as the box's text; getRemoteRpoInSeconds parses it again on each call.
     */
    private String remoteRpo;

    private String scheduleName;

    private long sizeToSynchronize;

    private String specifiedRpo;

    private int syncProgress;

    /**
     * Set through XIVSyncState.fromText, so text such as "RPO OK" lands on RPO_OK after the space
     * becomes '_', and unmatched text lands on Unknown.
     */
    private XIVSyncState syncState;

    private String syncType;

    private String targetId;

    private String targetName;

    /**
     * Only the id is final; a mirror is built from its id and then filled one field at a time.
     */
    public XIVMirror(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    /** Active when the box says "yes". */
    public void setActive(String active) {
        this.active = YES.equalsIgnoreCase(active);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connected when the box says "yes". */
    public void setConnected(String connected) {
        this.connected = YES.equalsIgnoreCase(connected);
    }

    public boolean isOperational() {
        return operational;
    }

    /** Operational when the box says "yes". */
    public void setOperational(String operational) {
        this.operational = YES.equalsIgnoreCase(operational);
    }

    public boolean isHyperswapEnabled() {
        return hyperswapEnabled;
    }

    /**
     * Unlike active, connected and operational, this flag is taken as a boolean rather than as box
     * text.
     */
    public void setHyperswapEnabled(boolean hyperswapEnabled) {
        this.hyperswapEnabled = hyperswapEnabled;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCreatorCategory(String creatorCategory) {
        this.creatorCategory = creatorCategory;
    }

    public XIVMirrorRole getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(String currentRole) {
        // For example "smaster" and "SMASTER" both map to sMaster, because the name match ignores
        // case.
        this.currentRole = XIVMirrorRole.fromText(currentRole);
    }

    public XIVDesignation getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = XIVDesignation.fromText(designation);
    }

    public void setEstimatedSyncTime(long estimatedSyncTime) {
        this.estimatedSyncTime = estimatedSyncTime;
    }

    public XIVFailoverStatus getFailoverStatus() {
        return failoverStatus;
    }

    public void setFailoverStatus(String failoverStatus) {
        // Unmatched text leaves null, not NA; NA is chosen only when the box says "NA" in any
        // case.
        this.failoverStatus = XIVFailoverStatus.fromText(failoverStatus);
    }

    public void setInitType(String initType) {
        this.initType = initType;
    }

    public void setLastReplicatedSnapshotTime(String lastReplicatedSnapshotTime) {
        this.lastReplicatedSnapshotTime = lastReplicatedSnapshotTime;
    }

    public String getLocalPeerId() {
        return localPeerId;
    }

    public void setLocalPeerId(String localPeerId) {
        this.localPeerId = localPeerId;
    }

    public String getLocalPeerName() {
        return localPeerName;
    }

    public void setLocalPeerName(String localPeerName) {
        this.localPeerName = localPeerName;
    }

    public XIVMirrorError getMirrorError() {
        return mirrorError;
    }

    public void setMirrorError(String mirrorError) {
        this.mirrorError = XIVMirrorError.fromText(mirrorError);
    }

    public void setMirrorObject(String mirrorObject) {
        this.mirrorObject = mirrorObject;
    }

    public void setRemoteMirrorId(String remoteMirrorId) {
        this.remoteMirrorId = remoteMirrorId;
    }

    public String getRemotePeerName() {
        return remotePeerName;
    }

    public void setRemotePeerName(String remotePeerName) {
        this.remotePeerName = remotePeerName;
    }

    public void setRemoteRpo(String remoteRpo) {
        this.remoteRpo = remoteRpo;
    }

    /** The RPO of the remote peer in seconds; -1 when the box gave none. */
    public int getRemoteRpoInSeconds() {
        return toSeconds(remoteRpo);
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public long getSizeToSynchronize() {
        return sizeToSynchronize;
    }

    public void setSizeToSynchronize(long sizeToSynchronize) {
        this.sizeToSynchronize = sizeToSynchronize;
    }

    public void setSpecifiedRpo(String specifiedRpo) {
        this.specifiedRpo = specifiedRpo;
    }

    /** The RPO set for the mirror in seconds; -1 when the box gave none. */
    public int getSpecifiedRpoInSeconds() {
        return toSeconds(specifiedRpo);
    }

    /**
     * Parses the whole trimmed text as whole seconds: " 300 " gives 300. Null text fails in trim
     * with a NullPointerException, and "" or "5m" fail with a NumberFormatException. Both are
     * caught as RuntimeException and give -1.
     */
    private static int toSeconds(String rpo) {
        try {
            return Integer.parseInt(rpo.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public int getSyncProgress() {
        return syncProgress;
    }

    public void setSyncProgress(int syncProgress) {
        this.syncProgress = syncProgress;
    }

    public XIVSyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = XIVSyncState.fromText(syncState);
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public String toString() {
        // Reads fields without null checks, so unset peers, target and role print as "null".
        return "XIVMirror[" + id + ", " + localPeerName + " -> " + targetName + ":" + remotePeerName + ", role "
                + currentRole + ", " + syncState + (active ? ", active" : ", inactive")
                + (connected ? ", connected" : ", disconnected") + "]";
    }
}
