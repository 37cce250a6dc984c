package com.ibm.csm.server.session.zos;

/**
 * The sysplex and system name of a z/OS host. A host outside any sysplex has the sysplex name
 * NON_SYSPLEX_NAME.
 */
public class ZOSHostIdentifier {

    public static final String NON_SYSPLEX_NAME = "NONSYSPLEX";

    private final String sysplexName;

    private final String systemName;

    public ZOSHostIdentifier(String sysplexName, String systemName) {
        this.sysplexName = sysplexName;
        this.systemName = systemName;
    }

    public String getSysplexName() {
        return sysplexName;
    }

    public String getSystemName() {
        return systemName;
    }

    public boolean isSysplex() {
        return sysplexName != null && sysplexName.length() > 0 && !NON_SYSPLEX_NAME.equals(sysplexName);
    }
}
