/*
 * Holds a mirror between two XIV volume ids, which go to the base Relationship, plus the mirror
 * state a caller copies in through setters: the XIVMirror status object, the source's role,
 * designation and flags, and the RPO and schedule values. Nothing is derived inside the class;
 * each getter returns what the last setter stored, and fields start as null, false or -1.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A mirror (synchronous or asynchronous remote copy) between two XIV volumes, with the mirror
 * status the box reports, the role and designation of the source, and the RPO and schedule of an
 * asynchronous mirror.
 */
public class XIVContinuousRelationship extends Relationship<XIVVolumeIdentification, XIVVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    private XIVMirror mirror;

    private XIVMirrorRole sourceRole;

    private XIVDesignation sourceDesignation;

    private boolean active;

    private boolean connected;

    private boolean operational;

    /**
     * Starts at -1, the same value XIVMirror's RPO getters return when the box gave no usable
     * number, so an unset RPO and an unreadable one look alike here.
     */
    private int rpo = -1;

    /**
     * Also -1 until setRemoteRPO runs, matching the value XIVMirror.getRemoteRpoInSeconds gives
     * for missing text.
     */
    private int remoteRPO = -1;

    private String scheduleName;

    /**
     * Source and target go unchanged to the Relationship constructor; every other field keeps its
     * default until its setter is called.
     */
    public XIVContinuousRelationship(XIVVolumeIdentification source, XIVVolumeIdentification target) {
        super(source, target);
    }

    public XIVMirror getMirror() {
        return mirror;
    }

    public void setMirror(XIVMirror mirror) {
        this.mirror = mirror;
    }

    public XIVMirrorRole getSourceRole() {
        return sourceRole;
    }

    public void setSourceRole(XIVMirrorRole sourceRole) {
        this.sourceRole = sourceRole;
    }

    public void setSourceDesignation(XIVDesignation sourceDesignation) {
        this.sourceDesignation = sourceDesignation;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setOperational(boolean operational) {
        this.operational = operational;
    }

    public int getRPO() {
        return rpo;
    }

    public void setRPO(int rpo) {
        this.rpo = rpo;
    }

    public void setRemoteRPO(int remoteRPO) {
        this.remoteRPO = remoteRPO;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }
}
