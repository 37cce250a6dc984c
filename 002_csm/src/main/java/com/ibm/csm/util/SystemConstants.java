package com.ibm.csm.util;

/**
 * Constants of the system the server runs on.
 */
public class SystemConstants {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
}
