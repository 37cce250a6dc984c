/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt.entity;

import java.util.ArrayList;
import java.util.List;

/** A source box, a target box and the volume mappings between them. */
public class DS8KRelationship {
    private final String srcId;
    private final String targetId;
    private List<DS8KVolumeMapping> volMappingList = new ArrayList<DS8KVolumeMapping>();

    public DS8KRelationship(String srcId, String targetId) {
        this.srcId = srcId;
        this.targetId = targetId;
    }

    public String getSrcId() { return srcId; }
    public String getTargetId() { return targetId; }
    public List<DS8KVolumeMapping> getVolMappingList() { return volMappingList; }
    public void setVolMappingList(List<DS8KVolumeMapping> volMappingList) { this.volMappingList = volMappingList; }
}
