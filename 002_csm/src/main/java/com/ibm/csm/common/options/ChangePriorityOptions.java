/*
 * Carries the deletion priority for the Set Priority command on snapshot groups; the priority is
 * fixed at construction, and putValues reports it under "priority".
 */
package com.ibm.csm.common.options;

import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;

import java.util.Map;

/**
 * The deletion priority the snapshot groups are given.
 */
public class ChangePriorityOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    private final XIVDeletionPriority priority;

    public ChangePriorityOptions(XIVDeletionPriority priority) {
        super("Set Priority");
        this.priority = priority;
    }

    public XIVDeletionPriority getPriority() {
        return priority;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        // A null priority still goes into the map, but toXML leaves that attribute out.
        values.put("priority", priority);
    }
}
