package com.ibm.csm.common.hw.base.svc;

/**
 * A FlashCopy consistency group on an SVC cluster. Its group state is the FlashCopy status code
 * of the cluster (3 preparing, 4 prepared, 5 copying, 11 idle or copied, 0x8001 stopped, 0x8002
 * stopping, 0x1000 empty: a group without maps, which has nothing to stop).
 */
public class SVCFCConsistencyGroup extends SVCConsistencyGroup {

    private static final long serialVersionUID = 1L;

    private static final int PREPARING = 0x03;

    private static final int PREPARED = 0x04;

    private static final int COPYING = 0x05;

    private static final int IDLE_OR_COPIED = 0x0B;

    private static final int STOPPED = 0x8001;

    private static final int STOPPING = 0x8002;

    private static final int EMPTY = 0x1000;

    public SVCFCConsistencyGroup(String systemName, String consistencyGroupName, String systemConsistencyGroupID) {
        super(systemName, systemConsistencyGroupID, consistencyGroupName);
    }

    /** Reads a group back from the name {@link #getCGroupName()} gave. */
    public static SVCFCConsistencyGroup parseConsistencyGroup(String cGroupName) {
        String[] parts = cGroupName.split(SEPARATOR, -1);
        if (parts.length < 3) {
            return new SVCFCConsistencyGroup(null, cGroupName, null);
        }
        return new SVCFCConsistencyGroup(parts[0], parts[2], parts[1]);
    }

    public boolean isPreparing() {
        return getGroupState() == PREPARING;
    }

    public boolean isPrepared() {
        return getGroupState() == PREPARED;
    }

    public boolean isCopying() {
        return getGroupState() == COPYING;
    }

    public boolean isIdle() {
        return getGroupState() == IDLE_OR_COPIED;
    }

    public boolean isStopped() {
        return getGroupState() == STOPPED || getGroupState() == EMPTY;
    }

    public boolean isStopping() {
        return getGroupState() == STOPPING;
    }
}
