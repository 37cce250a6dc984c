/*
 * Carries one volume's attributes as text strings, one field per attribute the box lists. It has a
 * no-argument constructor and a getter and setter for each attribute, so a parser can fill them in
 * any order. No value is parsed, checked or converted here: sizes, flags such as locked and
 * modified, times and the delete priority stay as the box wrote them. The one derived answer,
 * isSnapshot, looks only at snapshotOf.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;

/**
 * A volume of an XIV box with its attributes as the box lists them (all as text).
 */
public class XIVVolume implements Serializable {

    private static final long serialVersionUID = 1L;

    private String volume;

    private String id;

    private String name;

    private String creator;

    private String creatorCategory;

    /**
     * Kept apart from sizeMiB and capacity; nothing here keeps them in step, so setting one leaves
     * the others as they were.
     */
    private String size;

    private String sizeMiB;

    private String capacity;

    private String serial;

    private String cgId;

    private String cgName;

    private String masterId;

    private String masterName;

    private String sgName;

    private String sgSnapshotOf;

    /**
     * Text, not a boolean, while XIVSnapGroup takes locked and modified as booleans; whoever
     * builds the group has to turn the box's word into one.
     */
    private String locked;

    private String modified;

    /**
     * No date is parsed here; XIVSnapGroup holds its timestamp as a Date, so any conversion from
     * this text happens outside this class.
     */
    private String snapshotTime;

    private String snapshotTimeOnMaster;

    private String msecMctime;

    private String snapshotSerial;

    private String pool;

    private String poolName;

    /**
     * Raw text that XIVDeletionPriority.fromString can read: "3" or " 3 " gives PRIORITY_3,
     * "priority_4" gives PRIORITY_4, and "9" or null give PRIORITY_UNKNOWN.
     */
    private String deletePriority;

    private String internal;

    private String usedCapacity;

    private String usedCapacityMiB;

    /**
     * The only field that isSnapshot reads.
     */
    private String snapshotOf;

    private String snapshotOfUid;

    private String lockedByPool;

    private String wwn;

    private String remoteCopyUid;

    private String mirrored;

    private String shortLivedIo;

    /** Whether the volume is a snapshot of another volume. */
    public boolean isSnapshot() {
        // Length is checked without trimming, so " " counts as a snapshot while null and "" do
        // not.
        return snapshotOf != null && snapshotOf.length() > 0;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        // Like each setter in this class, stores the argument as given, null included, with no
        // check or conversion.
        this.volume = volume;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatorCategory() {
        return creatorCategory;
    }

    public void setCreatorCategory(String creatorCategory) {
        this.creatorCategory = creatorCategory;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSizeMiB() {
        return sizeMiB;
    }

    public void setSizeMiB(String sizeMiB) {
        this.sizeMiB = sizeMiB;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getCgId() {
        return cgId;
    }

    public void setCgId(String cgId) {
        this.cgId = cgId;
    }

    public String getCgName() {
        return cgName;
    }

    public void setCgName(String cgName) {
        this.cgName = cgName;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getSgName() {
        return sgName;
    }

    public void setSgName(String sgName) {
        this.sgName = sgName;
    }

    public String getSgSnapshotOf() {
        return sgSnapshotOf;
    }

    public void setSgSnapshotOf(String sgSnapshotOf) {
        this.sgSnapshotOf = sgSnapshotOf;
    }

    /**
     * Returns the box's text unchanged; this class has no boolean view of this attribute.
     */
    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getSnapshotTime() {
        return snapshotTime;
    }

    public void setSnapshotTime(String snapshotTime) {
        this.snapshotTime = snapshotTime;
    }

    public String getSnapshotTimeOnMaster() {
        return snapshotTimeOnMaster;
    }

    public void setSnapshotTimeOnMaster(String snapshotTimeOnMaster) {
        this.snapshotTimeOnMaster = snapshotTimeOnMaster;
    }

    public String getMsecMctime() {
        return msecMctime;
    }

    public void setMsecMctime(String msecMctime) {
        this.msecMctime = msecMctime;
    }

    public String getSnapshotSerial() {
        return snapshotSerial;
    }

    public void setSnapshotSerial(String snapshotSerial) {
        this.snapshotSerial = snapshotSerial;
    }

    public String getPool() {
        return pool;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getDeletePriority() {
        return deletePriority;
    }

    public void setDeletePriority(String deletePriority) {
        // Accepts any text; whether it is a valid priority is found out only when the text is
        // parsed.
        this.deletePriority = deletePriority;
    }

    public String getInternal() {
        return internal;
    }

    public void setInternal(String internal) {
        this.internal = internal;
    }

    public String getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(String usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public String getUsedCapacityMiB() {
        return usedCapacityMiB;
    }

    public void setUsedCapacityMiB(String usedCapacityMiB) {
        this.usedCapacityMiB = usedCapacityMiB;
    }

    public String getSnapshotOf() {
        return snapshotOf;
    }

    public void setSnapshotOf(String snapshotOf) {
        // Setting null or "" here turns isSnapshot back to false.
        this.snapshotOf = snapshotOf;
    }

    public String getSnapshotOfUid() {
        return snapshotOfUid;
    }

    public void setSnapshotOfUid(String snapshotOfUid) {
        this.snapshotOfUid = snapshotOfUid;
    }

    public String getLockedByPool() {
        return lockedByPool;
    }

    public void setLockedByPool(String lockedByPool) {
        this.lockedByPool = lockedByPool;
    }

    public String getWwn() {
        return wwn;
    }

    public void setWwn(String wwn) {
        this.wwn = wwn;
    }

    public String getRemoteCopyUid() {
        return remoteCopyUid;
    }

    public void setRemoteCopyUid(String remoteCopyUid) {
        this.remoteCopyUid = remoteCopyUid;
    }

    public String getMirrored() {
        return mirrored;
    }

    public void setMirrored(String mirrored) {
        // Stays text, unlike XIVMirror, which turns the box's active, connected and operational
        // answers into booleans.
        this.mirrored = mirrored;
    }

    public String getShortLivedIo() {
        return shortLivedIo;
    }

    public void setShortLivedIo(String shortLivedIo) {
        this.shortLivedIo = shortLivedIo;
    }

    @Override
    public String toString() {
        // Shows four attributes only and prints unset ones as "null". The class has no equals or
        // hashCode, so two volumes with the same attributes are still different keys in a set or
        // map.
        return "XIVVolume[" + id + ", " + name + ", pool " + poolName + ", size " + size + "]";
    }
}
