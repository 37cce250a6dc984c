package com.ibm.csm.common.security;

/**
 * Checks users against the z/OS security server (SAF). The security server is reached only
 * through native z/OS services, which this build does not have: here no token and no permission
 * is ever confirmed, so a log on through SAF always fails.
 */
public class SAFAuthenticator {

    /**
     * @return the user the server runs under
     */
    public static String getPlatformUser() {
        return System.getProperty("user.name");
    }

    /**
     * @return whether the user may use the facility; false without the security server
     */
    public static boolean checkPermission(String user, String facility) {
        return false;
    }

    /**
     * @return whether the token is a valid pass ticket of the user; false without the security
     *         server
     */
    public static boolean decryptAndCheckUserFromToken(String token, String user) {
        return false;
    }
}
