/*
 * Names the snapshot group that the Restore command on snapshot groups goes back to; the name is
 * fixed at construction and reported under "snapGroupName".
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The snapshot group a restore goes back to.
 */
public class RestoreOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    private final String snapGroupName;

    public RestoreOptions(String snapGroupName) {
        super("Restore");
        this.snapGroupName = snapGroupName;
    }

    public String getSnapGroupName() {
        return snapGroupName;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("snapGroupName", snapGroupName);
    }
}
