/*
 * Holds the z/OS association of a session or role pair in at most one of two names, sysplex or
 * system. The static factories build an option for the sequence and set just one field, and
 * putValues writes the association as one tagged string.
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The z/OS sysplex or system a session, or one role pair of it, is associated with. NONE is no
 * association.
 */
public class ZOSSysplexOrSystemName extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "ZOSSysplexOrSystemName";

    /**
     * A single shared instance with no sequence name and neither field set, so putValues writes
     * "none" for it.
     */
    public static final ZOSSysplexOrSystemName NONE = new ZOSSysplexOrSystemName(null);

    private String sysplexName;
    private String systemName;

    /** An option with no association for the role pair. */
    public ZOSSysplexOrSystemName(String sequenceName) {
        super(NAME, sequenceName);
    }

    public static ZOSSysplexOrSystemName ZOSSysplexName(String sysplexName) {
        return ZOSSysplexName(sysplexName, null);
    }

    public static ZOSSysplexOrSystemName ZOSSysplexName(String sysplexName, String sequenceName) {
        ZOSSysplexOrSystemName option = new ZOSSysplexOrSystemName(sequenceName);
        option.sysplexName = sysplexName;
        return option;
    }

    public static ZOSSysplexOrSystemName ZOSSystemName(String systemName) {
        return ZOSSystemName(systemName, null);
    }

    public static ZOSSysplexOrSystemName ZOSSystemName(String systemName, String sequenceName) {
        ZOSSysplexOrSystemName option = new ZOSSysplexOrSystemName(sequenceName);
        option.systemName = systemName;
        return option;
    }

    /**
     * A factory given a null name leaves both fields null, so both checks are false and the option
     * acts like NONE.
     */
    public boolean isSysplex() {
        return sysplexName != null;
    }

    public boolean isSystem() {
        return systemName != null;
    }

    public String getSysplexName() {
        return sysplexName;
    }

    public String getSystemName() {
        return systemName;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        // Sysplex is tested first: a sysplex PLEX1 gives "sysplex:PLEX1", a system SYS1 gives
        // "system:SYS1", neither gives "none".
        values.put("zosAssociation", isSysplex() ? "sysplex:" + sysplexName : isSystem() ? "system:" + systemName : "none");
    }
}
