/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt.entity;

/** One source volume and the target volume its heat map goes to. */
public class DS8KVolumeMapping {
    private String srcVolumeID;
    private String targetVolumeID;

    public String getSrcVolumeID() { return srcVolumeID; }
    public void setSrcVolumeID(String srcVolumeID) { this.srcVolumeID = srcVolumeID; }
    public String getTargetVolumeID() { return targetVolumeID; }
    public void setTargetVolumeID(String targetVolumeID) { this.targetVolumeID = targetVolumeID; }
}
