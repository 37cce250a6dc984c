/*
 * Carries one snapshot of storage capacity figures under the storage summary topic, with each
 * field marked for JSON serialization and read through a getter.
 */
package com.ibm.svc.gui.events;

import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.json.annotations.JSONSerializable;

public class StorageSummaryEvent extends ClientConsumableEvent
{
    private static final long serialVersionUID = 1L;

    @JSONSerializable
    private long allocatedCapacityBytes = 0;

    @JSONSerializable
    private long freeCapacityBytes = 0;

    @JSONSerializable
    private long totalCapacityBytes = 0;

    @JSONSerializable
    private long virtualCapacityBytes = 0;

    /**
     * As filled by StorageSummaryEventProducer, the whole percentage by which virtual capacity
     * exceeds total, e.g. virtual 1200 over total 1000 gives 20.
     */
    @JSONSerializable
    private long overAllocationPercentage = 0;

    /**
     * Arguments come in the same order as the fields above and are stored unchecked.
     */
    public StorageSummaryEvent(long allocatedCapacityBytes,
            long freeCapacityBytes,
            long totalCapacityBytes,
            long virtualCapacityBytes,
            long overAllocationPercentage)
    {
        super(ClientConsumableEvent.Topic.STORAGE_SUMMARY, null);
        this.allocatedCapacityBytes = allocatedCapacityBytes;
        this.freeCapacityBytes = freeCapacityBytes;
        this.totalCapacityBytes = totalCapacityBytes;
        this.virtualCapacityBytes = virtualCapacityBytes;
        this.overAllocationPercentage = overAllocationPercentage;
        // Sets the inherited singleton flag, as ConnectionStatusEvent does for its own topic.
        this.singleton = true;
    }

    public long getAllocatedCapacityBytes()
    {
        return allocatedCapacityBytes;
    }

    public long getFreeCapacityBytes()
    {
        return freeCapacityBytes;
    }

    public long getTotalCapacityBytes()
    {
        return totalCapacityBytes;
    }

    public long getVirtualCapacityBytes()
    {
        return virtualCapacityBytes;
    }

    public long getOverAllocationPercentage()
    {
        return overAllocationPercentage;
    }
}
