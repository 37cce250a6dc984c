package com.ibm.csm.common.hw.base;

import java.util.regex.Pattern;

/**
 * Checks of the settings the hardware layer reads.
 */
public final class HardwareProperties {

    /** A host name: dot separated labels of letters, digits and inner hyphens, 63 characters at most each. */
    private static final Pattern HOST_NAME = Pattern
            .compile("(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");

    /** An IPv6 address: hex groups and colons, with an optional dotted IPv4 tail. */
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:]*:[0-9A-Fa-f:.]*");

    private HardwareProperties() {
    }

    /** Whether the name is a host name, a dotted IPv4 address or an IPv6 address. */
    public static boolean isValidHostName(String hostName) {
        if (hostName == null) {
            return false;
        }
        String name = hostName.trim();
        return name.length() > 0 && (HOST_NAME.matcher(name).matches() || IPV6.matcher(name).matches());
    }
}
