package com.ibm.storage.ess.ni.security.common;

/**
 * Security settings and helpers shared by the NI client and server.
 */
public final class NISecurityUtil {
    /** The JVM property that puts the JSSE into NIST SP 800-131a mode ("strict" or "transition"). */
    public static final String SP800_131_PROPERTY = "com.ibm.jsse2.sp800-131";

    private NISecurityUtil() {
    }

    /**
     * Whether the JVM runs in strict NIST SP 800-131a mode. Then only TLS 1.2 is spoken and the
     * legacy port 1750 is not used.
     */
    public static boolean isStrictSecurityMode() {
        return "strict".equalsIgnoreCase(System.getProperty(SP800_131_PROPERTY, "").trim());
    }
}
