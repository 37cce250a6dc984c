/*
 * Records a remote copy relationship between two vdisk identifications, plus values read from the
 * cluster: native state, group id, primary side, status and the change volume and cycling
 * settings. The copy type goes to the Relationship base through setCopyType. The other fields are
 * plain holders written through setters, with no checks on their values.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A remote copy (Metro/Global Mirror) relationship between two SVC vdisks, with the cluster state
 * of the relationship (native state), its consistency group id (null outside a group), the
 * primary side and the change volumes and cycling of a Global Mirror with change volumes.
 */
public class SVCContinuousRelationship extends Relationship<SVCVolumeIdentification, SVCVolumeIdentification> {

    private static final long serialVersionUID = 1L;

    private int nativeState;

    private String consistencyGroup;

    private SVCConsistencyGroup.PrimaryCluster primaryCluster;

    /**
     * Starts at -1, which marks a status that setStatus has not yet set, since setStatus is its
     * only writer.
     */
    private int status = -1;

    /**
     * Starts at -1 and keeps that value until setMaster_change_vdisk_id assigns an id.
     */
    private int master_change_vdisk_id = -1;

    private String master_change_vdisk_name;

    /**
     * Uses the same -1 start value as the master change vdisk id, until setAux_change_vdisk_id
     * runs.
     */
    private int aux_change_vdisk_id = -1;

    private String aux_change_vdisk_name;

    private String cycling_mode;

    private int cycle_period;

    /**
     * Kept as the text given; nothing here parses it into a date.
     */
    private String freeze_time;

    public SVCContinuousRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target, int copyType) {
        // Delegates with a null pair state, so only the source, target and copy type are set.
        this(source, target, null, copyType);
    }

    public SVCContinuousRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target,
            String pairState) {
        // Does not call setCopyType, so the copy type is whatever the Relationship base holds by
        // default, unlike in the four-argument constructor.
        super(source, target, pairState);
    }

    public SVCContinuousRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target,
            String pairState, int copyType) {
        super(source, target, pairState);
        // Comes after super because a Java constructor must call super first; setCopyType is
        // inherited from the Relationship base.
        setCopyType(copyType);
    }

    public int getNativeState() {
        return nativeState;
    }

    public void setNativeState(int nativeState) {
        this.nativeState = nativeState;
    }

    public String getConsistencyGroup() {
        return consistencyGroup;
    }

    public void setConsistencyGroup(String consistencyGroup) {
        this.consistencyGroup = consistencyGroup;
    }

    public SVCConsistencyGroup.PrimaryCluster getPrimaryCluster() {
        return primaryCluster;
    }

    public void setPrimaryCluster(SVCConsistencyGroup.PrimaryCluster primaryCluster) {
        this.primaryCluster = primaryCluster;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMaster_change_vdisk_id(int master_change_vdisk_id) {
        this.master_change_vdisk_id = master_change_vdisk_id;
    }

    public String getMaster_change_vdisk_name() {
        return master_change_vdisk_name;
    }

    public void setMaster_change_vdisk_name(String master_change_vdisk_name) {
        this.master_change_vdisk_name = master_change_vdisk_name;
    }

    public void setAux_change_vdisk_id(int aux_change_vdisk_id) {
        this.aux_change_vdisk_id = aux_change_vdisk_id;
    }

    public String getAux_change_vdisk_name() {
        return aux_change_vdisk_name;
    }

    public void setAux_change_vdisk_name(String aux_change_vdisk_name) {
        this.aux_change_vdisk_name = aux_change_vdisk_name;
    }

    public void setCycling_mode(String cycling_mode) {
        this.cycling_mode = cycling_mode;
    }

    public void setCycle_period(int cycle_period) {
        this.cycle_period = cycle_period;
    }

    public void setFreeze_time(String freeze_time) {
        this.freeze_time = freeze_time;
    }
}
