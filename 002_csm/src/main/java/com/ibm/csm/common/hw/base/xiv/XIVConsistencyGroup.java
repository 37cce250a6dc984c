package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * A consistency group on an XIV box: the box serial (system name), the group id on the box ("-1"
 * while not known) and the group name. Its text form, {@code <serial>:<id>:<name>}, is what the
 * session stores; {@link #parse(String)} reads it back.
 */
public class XIVConsistencyGroup extends ConsistencyGroup {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = ":";

    private final String cgID;

    public XIVConsistencyGroup(String systemName, String cgID, String cGroupName) {
        super(systemName, cGroupName);
        this.cgID = cgID;
    }

    /** Reads a group from its text form; a text without ':' is taken as a group name alone. */
    public static XIVConsistencyGroup parse(String text) {
        String[] parts = text.split(SEPARATOR, 3);
        if (parts.length < 3) {
            return new XIVConsistencyGroup(null, "-1", text);
        }
        return new XIVConsistencyGroup(parts[0], parts[1], parts[2]);
    }

    public String getCgID() {
        return cgID;
    }

    /** Groups are equal when they are on the same box and have the same id and name. */
    @Override
    public boolean equals(Object other) {
        return other instanceof XIVConsistencyGroup && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return getSystemName() + SEPARATOR + cgID + SEPARATOR + getCGroupName();
    }
}
