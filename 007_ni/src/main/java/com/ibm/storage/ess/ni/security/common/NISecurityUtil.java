package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIHMCAccess;
import com.ibm.storage.ess.ni.application.resource.NIIOPort;
import com.ibm.storage.ess.ni.application.resource.NIIPSecConnection;
import com.ibm.storage.ess.ni.application.resource.NILoginPreference;
import com.ibm.storage.ess.ni.application.resource.NIStorageFacility;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.option.NIIPSecCreate;
import com.ibm.storage.ess.ni.option.config.NISFPowerControlMode;

/**
 * Security settings and helpers shared by the NI client and server.
 */
public final class NISecurityUtil {
    /** The JVM property that puts the JSSE into NIST SP 800-131a mode ("strict" or "transition"). */
    public static final String SP800_131_PROPERTY = "com.ibm.jsse2.sp800-131";

    /** The JVM property that tells whether the Auditor user group is supported ("true"). */
    public static final String AUDITOR_SUPPORTED_PROPERTY = "com.ibm.storage.ess.ni.security.auditorSupported";

    /** The parameter types of the service methods that the user groups' method lists name. */
    public static final Class[] POWER_ON_OFF_PARMS = { NIStorageFacility.class };
    public static final Class[] ADD_IPSEC_CERTIFICATE_PARAM = { int.class, String.class, String.class, String.class,
            NIIPSecCreate[].class };
    public static final Class[] REMOVE_IPSEC_CERTIFICATES_PARAM = { int.class, String[].class };
    public static final Class[] CREATE_IPSEC_CONNECTIONS_PARAM = { int.class, String.class, String.class,
            NIIPSecCreate[].class };
    public static final Class[] DELETE_IPSEC_CONNECTIONS_PARAM = { int.class, String[].class };
    public static final Class[] START_IPSEC_DAEMON_PARAM = { int.class };
    public static final Class[] STOP_IPSEC_DAEMON_PARAM = { int.class };
    public static final Class[] ACTIVATE_IPSEC_CONNECTIONS_PARAM = { int.class, NIIPSecConnection[].class };
    public static final Class[] DEACTIVATE_IPSEC_CONNECTIONS_PARAM = { int.class, NIIPSecConnection[].class };
    public static final Class[] DISABLE_1750_PORT_PARMS = { int.class };
    /* The deadlock recovery key, cloud provider and initial configuration methods take no parameters. */
    public static final Class[] DRK_ACTION_PARAMS = {};
    public static final Class[] CREATE_CLOUD_SERVER_PARAM = {};
    public static final Class[] DELETE_CLOUD_SERVER_PARAM = {};
    public static final Class[] TEST_CONNECT_PARMS = {};
    public static final Class[] ENABLE_1750_PORT_PARMS = { int.class };
    public static final Class[] MODIFY_SECURITY_MODE_PARMS = { int.class, int.class };
    public static final Class[] SET_LOGIN_MESSAGE_PARAM = { NILoginPreference.class };
    public static final Class[] REQUEST_POWER_CONTROL_MODE_PARAMS = { NIStorageFacilityID.class,
            NISFPowerControlMode.class };
    public static final Class[] MODIFY_HMC_ACCESS_METHOD_PARAM = { int.class, NIHMCAccess.class };
    public static final Class[] MODIFY_ESS_METHOD_PARAM = { NIESS.class };
    public static final Class[] MODIFY_PORT_METHOD_PARAM = { NIIOPort.class, boolean.class };
    public static final Class[] MODIFY_PORT_METHOD_SINGLE_PARAM = { NIIOPort.class };
    public static final Class[] TEST_KEY_RETRIEVAL_METHOD_PARAM = { NIEncryptionGroupID.class };
    public static final Class[] MODIFY_PWD_PARMS = { String.class, String.class };
    public static final Class[] VALIDATE_NEW_PASSWORD_PARMS = { String.class, String.class };
    public static final Class[] IS_AUDITOR_SUPPORTED_PARMS = {};
    public static final Class[] QUERY_USER_ACCOUNT_PARMS = { String.class };
    public static final Class[] QUERY_USER_ACCOUNTS_PARMS = {};
    public static final Class[] QUERY_USER_GROUP_PARMS = { String.class };
    public static final Class[] QUERY_USER_GROUPS_PARMS = {};
    public static final Class[] QUERY_USER_GROUPS_IN_ACCOUNT_PARMS = { String.class, NIAuthenticationInfo.class };
    public static final Class[] QUERY_GROUPS_IN_ACCOUNT_PARMS = { String.class };

    private NISecurityUtil() {
    }

    /** Whether the Auditor user group may be given to accounts. */
    public static boolean isAuditorSupported() {
        return Boolean.getBoolean(AUDITOR_SUPPORTED_PROPERTY);
    }

    /** The number of this HMC: 2 on HMC2, else 1. */
    public static int getHMC() {
        return "HMC2".equals(NIMessageRouterMetaData.getEssServerName()) ? 2 : 1;
    }

    /** Whether this HMC has a peer HMC. */
    public static boolean dualHMCsConfigured() {
        return NIManagementCommandAgent.dualHMCsConfigured();
    }

    /**
     * Whether a user account name may be used: 1 to 16 characters, letters, digits, "_", "-", "."
     * and "@", beginning with a letter.
     */
    public static boolean isUserAccountNameFormatValid(String userName) {
        return userName != null && userName.matches("[A-Za-z][A-Za-z0-9_.@-]{0,15}");
    }

    /** The name of the method whose Method.toString() text is given. */
    public static String parseMethodName(String methodSignature) {
        String beforeParameters = methodSignature.substring(0, methodSignature.indexOf('('));
        return beforeParameters.substring(beforeParameters.lastIndexOf('.') + 1);
    }

    /**
     * Whether the JVM runs in strict NIST SP 800-131a mode. Then only TLS 1.2 is spoken and the
     * legacy port 1750 is not used.
     */
    public static boolean isStrictSecurityMode() {
        return "strict".equalsIgnoreCase(System.getProperty(SP800_131_PROPERTY, "").trim());
    }
    /**
     * Whether a user may change this account's password now: a user changing his own password
     * must have kept the current one for the minimum password age (in days) of the security
     * settings; a change by another user is not bound by it.
     */
    public static boolean meetPasswordMinAgePolicy(NIAuthorizationInfo authInfo,
            com.ibm.storage.ess.ni.resource.NIUserAccountImpl account) {
        if (authInfo == null || !authInfo.getUserName().equals(account.getName())) {
            return true;
        }
        int minAgeDays = com.ibm.storage.ess.ni.security.NISecurityDatabaseManager.getDatabaseHelper()
                .getSecurityEntry().getPasswordMinAge();
        long ageMillis = System.currentTimeMillis() - account.getPasswordChangedDate().getTime();
        return ageMillis >= minAgeDays * 24L * 60 * 60 * 1000;
    }

    /** Copies a file over any file of the destination's name. */
    public static void CopyFile(java.io.File src, java.io.File dst) throws java.io.IOException {
        java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
