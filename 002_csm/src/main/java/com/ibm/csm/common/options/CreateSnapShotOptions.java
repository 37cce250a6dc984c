/*
 * Carries the name and deletion priority of a new snapshot group, both fixed at construction and
 * reported by putValues; with no sequence name, the key is just "Create Snapshot".
 */
package com.ibm.csm.common.options;

import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;

import java.util.Map;

/**
 * The name and deletion priority of the snapshot group a Create Snapshot command makes.
 */
public class CreateSnapShotOptions extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Create Snapshot";

    private final String snapGroupName;
    private final XIVDeletionPriority priority;

    public CreateSnapShotOptions(String snapGroupName, XIVDeletionPriority priority) {
        super(NAME);
        this.snapGroupName = snapGroupName;
        this.priority = priority;
    }

    public String getSnapGroupName() {
        return snapGroupName;
    }

    public XIVDeletionPriority getPriority() {
        return priority;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        // Both values go in even when they are null; buildJSONMap keeps the null entries, while
        // toXML drops them from the element.
        values.put("snapGroupName", snapGroupName);
        values.put("priority", priority);
    }
}
