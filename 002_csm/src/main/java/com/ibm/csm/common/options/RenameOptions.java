/*
 * Carries the new name for the Rename command on snapshot groups; the name is set once at
 * construction and reported by putValues under "newName".
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The new name of the snapshot group to rename.
 */
public class RenameOptions extends CommandSnapGroupOptions {

    private static final long serialVersionUID = 1L;

    private final String newName;

    public RenameOptions(String newName) {
        super("Rename");
        this.newName = newName;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("newName", newName);
    }
}
