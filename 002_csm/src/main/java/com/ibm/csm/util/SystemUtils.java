package com.ibm.csm.util;

import java.nio.charset.Charset;

/**
 * Facts about the system the server runs on.
 */
public class SystemUtils {

    private static final boolean ZOS = System.getProperty("os.name", "").toLowerCase().contains("z/os");

    /**
     * @return whether the server runs on z/OS
     */
    public static boolean isZOS() {
        return ZOS;
    }

    /**
     * @return the charset files are written with on this platform
     */
    public static Charset getPlatformCharset() {
        return Charset.defaultCharset();
    }
}
