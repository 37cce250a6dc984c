package com.ibm.csm.server.session.zos;

import java.net.InetSocketAddress;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Names that the server's properties give to a z/OS connection, in place of the ones its host
 * reports: csm.zos.&lt;host&gt;.&lt;port&gt;.sysplex and csm.zos.&lt;host&gt;.&lt;port&gt;.system
 * (a sysplex of NONSYSPLEX, or none, marks a host outside any sysplex).
 */
public class ZOSConnectionAliasManager {

    private static final String PROPERTY_BASE = "csm.zos.";

    /**
     * @return the names set for the address, or null when the properties set no system name for it
     */
    public static ZOSHostIdentifier getZOSHostIdentifierFromSystemNameAndSysplexName(InetSocketAddress address) {
        if (address == null) {
            return null;
        }
        String key = PROPERTY_BASE + address.getHostString() + "." + address.getPort() + ".";
        String systemName = CSMConfiguration.get(key + "system");
        if (systemName == null || systemName.trim().length() == 0) {
            return null;
        }
        String sysplexName = CSMConfiguration.get(key + "sysplex");
        if (sysplexName == null || sysplexName.trim().length() == 0) {
            sysplexName = ZOSHostIdentifier.NON_SYSPLEX_NAME;
        }
        return new ZOSHostIdentifier(sysplexName.trim(), systemName.trim());
    }
}
