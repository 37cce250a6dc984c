/*
 * Holds the default security settings and builds, for each predefined user group, the list of
 * service methods that group may call. The settings are limits and defaults for failed logins,
 * password expiry, length, history and age, plus default account names and passwords and a
 * description for each group. getMethodsForUserGroup collects Method.toString() signatures into a
 * Vector, using addServiceMethods and removeServiceMethods for whole interfaces and
 * getDeclaredMethod lookups for single methods. It fills a shared list, copies out a read-only
 * subset, then extends, trims or replaces the list per group, and finally merges back the subset
 * and common security queries. A failed method lookup is logged, and the build goes on without
 * that method.
 */
package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.results.NIFilter;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.client.NIEventServer;
import com.ibm.storage.ess.ni.fastccw.NIInternalFCCWService;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NISyslogServerID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.services.NIAsyncPPRCService;
import com.ibm.storage.ess.ni.services.NIBeaconService;
import com.ibm.storage.ess.ni.services.NICloudProviderService;
import com.ibm.storage.ess.ni.services.NICodeLoadService;
import com.ibm.storage.ess.ni.services.NIConfigHMCFirewallService;
import com.ibm.storage.ess.ni.services.NIConfigurationRecoveryService;
import com.ibm.storage.ess.ni.services.NICopyCommonService;
import com.ibm.storage.ess.ni.services.NIDeadlockRecoveryKeyService;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NIESSNIService;
import com.ibm.storage.ess.ni.services.NIFRURepairService;
import com.ibm.storage.ess.ni.services.NIFileManagementService;
import com.ibm.storage.ess.ni.services.NIFlashCopyService;
import com.ibm.storage.ess.ni.services.NIHostConfigurationService;
import com.ibm.storage.ess.ni.services.NIInitialConfigurationService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIMArrayConfigService;
import com.ibm.storage.ess.ni.services.NIPPRCService;
import com.ibm.storage.ess.ni.services.NIPerformanceService;
import com.ibm.storage.ess.ni.services.NIPersistentDataService;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIProblemLogService;
import com.ibm.storage.ess.ni.services.NISafeguardedCopyService;
import com.ibm.storage.ess.ni.services.NISecurityService;
import com.ibm.storage.ess.ni.services.NISessionService;
import com.ibm.storage.ess.ni.services.NISyslogConfigurationService;
import com.ibm.storage.ess.ni.services.NISystemEventService;
import com.ibm.storage.ess.ni.services.NITraceService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * This class defines default values for the security configuration
 * and the method permissions of the predefined user groups.
 */


public class NISecurityDefault
{

    /**
     * Shared by every catch block in getMethodsForUserGroup: a NoSuchMethodException is logged
     * here and then swallowed, so a renamed or re-typed service method just drops out of the
     * permission list.
     */
    private static final Logger logger =
        NILoggerFactory.getLogger( NISecurityDefault.class );


    //
    // maximum number of previous passwords allowed
    //
    public static final int MAXIMUM_PREVIOUS_PASSWORDS  = 4;

    //
    // maximum number of user accounts to be supported
    //
    public static final int MAXIMUM_USER_ACCOUNTS       = 256;

    //
    // maximum number of authentication policys to be supported
    //
    public static final int MAXIMUM_POLICYS             = 100;


    /**
     * Allowed range for the failed-login limit; the default MAX_FAILED_LOGINS of 5 lies inside
     * 0..25.
     */
    public static final int MIN_VALUE_MAX_FAILED_LOGINS = 0;
    public static final int MAX_VALUE_MAX_FAILED_LOGINS = 25;

    /**
     * Allowed range for password expiry in days; the upper bound 9999 equals
     * DAYS_TO_EXPIRE_NEVER_EXPEIRE, so the largest accepted value is also the never-expire marker.
     */
    public static final int MIN_VALUE_DAYS_TO_EXPIRE = 0;
    public static final int MAX_VALUE_DAYS_TO_EXPIRE = 9999;

    /**
     * Sits within MIN_VALUE_MAX_FAILED_LOGINS..MAX_VALUE_MAX_FAILED_LOGINS, 0..25.
     */
    public static final int MAX_FAILED_LOGINS                        = 5;          // Default for max failed logins

    /**
     * Sits within the 0..9999 expiry range and is well below the 9999 never-expire marker.
     */
    public static final int DAYS_TO_EXPIRE                           = 90;         // Default for days to expire password

    /**
     * The legacy minimum length of 6 equals this lowest allowed value, so legacy policies still
     * fall inside the 6..16 range.
     */
    public static final int MIN_VALUE_PASSWORD_MIN_LENGTH            = 6;          // Lowest allowed minimum password length
    public static final int MAX_VALUE_PASSWORD_MIN_LENGTH            = 16;         // Highest allowed minimum password length
    public static final int DEFAULT_PASSWORD_MIN_LENGTH              = 8;          // Default for minimum password length
    /**
     * Default history 8 and legacy history 4 both lie in the 1..16 range; the legacy value also
     * equals MAXIMUM_PREVIOUS_PASSWORDS.
     */
    public static final int DEFAULT_PASSWORD_HISTORY                 = 8;          // Default for password history
    public static final int MIN_VALUE_PASSWORD_HISTORY               = 1;          // Minimum for password history
    public static final int MAX_VALUE_PASSWORD_HISTORY               = 16;         // Maximum for password history
    /**
     * No upper bound for minimum password age is defined alongside this minimum of 0.
     */
    public static final int DEFAULT_PASSWORD_MIN_AGE                 = 1;          // Default for minimum password age
    public static final int MIN_VALUE_PASSWORD_MIN_AGE               = 0;          // Minimum for minimum password age

    // Legacy default policy parameters
    public static final int LEGACY_DEFAULT_PASSWORD_MIN_LENGTH       = 6;          // Legacy value for minimum password length
    /**
     * Legacy age 0 equals MIN_VALUE_PASSWORD_MIN_AGE, the lowest accepted value.
     */
    public static final int LEGACY_DEFAULT_PASSWORD_MIN_AGE          = 0;          // Legacy value for minimum password age
    public static final int LEGACY_DEFAULT_PASSWORD_HISTORY          = 4;          // Legacy value for password history

    /**
     * Same number as MAX_VALUE_DAYS_TO_EXPIRE, so storing the maximum expiry doubles as "never
     * expire".
     */
    public static final int DAYS_TO_EXPIRE_NEVER_EXPEIRE             = 9999;        // Set DAYS_TO_EXPIRE to this value to indicate
    // never expire

    public static final boolean REPOSITORY_TO_USE = true;

    //
    // Default administrator account
    //

    public static final String DEFAULT_USERNAME = "admin";
    public static final String DEFAULT_PASSWORD = "admin";

    //
    // Default security administrator account
    //

    public static final String DEFAULT_SECURITY_USERNAME = "secadmin";
    public static final String DEFAULT_SECURITY_PASSWORD = "secadmin";

    public static final String DEFAULT_PE_USERNAME = "engineering";
    public static final String DEFAULT_PE_PASSWORD = "serv1cepe";

    public static final String DEFAULT_CE_USERNAME = "service";
    public static final String DEFAULT_CE_PASSWORD = "serv1cece";

    public static final String DEFAULT_SUPER_ADMIN_USERNAME = "hscroot";
    public static final String DEFAULT_SUPER_ADMIN_PASSWD = "abc123";


    //
    // Default policy name
    //
    public static final String DEFAULT_POLICYNAME   = "initialPolicy";

    //
    // Default group descriptions for each of the predefined groups
    //

    public static final String ADMIN_GROUP_DESC =
            "Administrator user group.  This group has access to all ESSNI Service " +
            "methods and all ESS Resources except for DRK configuration service";

    /**
     * Returned by getDescForUserGroup for the exact group name "SecurityAdministrator".
     */
    public static final String SECURITY_ADMIN_GROUP_DESC =
            "Security administrator user group.  This group has access to DRK " +
            "configuration service and EGs query service only.";

    /**
     * Returned for "OperatorPhysicalConf"; the text describes the intended scope, while the
     * signatures actually granted come from getMethodsForUserGroup.
     */
    public static final String OP_PHYSICAL_CONF_GROUP_DESC =
            "Physical Configuration operator user group.  This group has access to " +
            "ESSNI Service methods and Resources relating to Physical Configuration, " +
            "including Storage Plex, Storage Facility, Storage Facility Image, arrays, " +
            "ranks, and extent pool objects.  In addition, this user group inherits " +
            "all the authority of OP_LOG_CONFIG_USER_GROUP, OP_COPY_SERVICES_USER_GROUP, " +
            "OP_SERVICE_GROUP_DESC, and MONITOR_USER_GROUP, excluding security related methods.";

    /**
     * Returned for "OperatorLogicalConf".
     */
    public static final String OP_LOG_CONF_GROUP_DESC =
            "Logical Configuration operator user group.  This group has access to " +
            "ESSNI Service methods and Resources relating to Logical Volumes, Hosts, Host " +
            "Ports, Logical Subsystems, Logical Volumes, and Volume Groups, excluding " +
            "security related methods.  In addition, this user group inherits  all authority " +
            "of MONITOR_USER_GROUP.";

    /**
     * Returned for "OperatorCopyServices".
     */
    public static final String OP_COPY_SERV_GROUP_DESC =
            "Copy Services operator user group.  This group has access to all Copy Services " +
            "related ESSNI Service methods and Resources, excluding security related methods.  " +
            "In addition, this user group inherits all authority of MONITOR_USER_GROUP.";

    /**
     * Returned for "OperatorServiceFunctions".
     */
    public static final String OP_SERVICE_GROUP_DESC =
            "Service functions user group.  This group has access to all Service related ESSNI Service " +
            "methods and resources, i.e., peforming a code load, retrieving problem logs, etc.  In addition, " +
            "this user group inherits all authority of MONITOR_USER_GROUP.";


    /**
     * Returned for "Monitor".
     */
    public static final String MONITOR_GROUP_DESC =
            "Monitor user group.  This group has access to all read-only, " +
            "non-security related ESSNI Service methods and all ESS Resources.";


    /**
     * Returned for "Default".
     */
    public static final String DEFAULT_GROUP_DESC =
            "Default user group.  This group has no access to any ESSNI Service methods " +
            "or ESS Resources.  This is the ESSNI User Group assigned to a user account in " +
            "the ESSNI Security Repository that is not associated with any other user group.";

    /**
     * Returned for the group name "esshmcpe".
     */
    public static final String HMC_PE_GROUP_DESC =
            "PE user group.  This group basically has the same permissions as  Physical operator user gorup. And it can have some addtional permissions in future. It is designed for PE users to accomplish some service tasks which are implemented in DSGUI.";

    /**
     * Returned for the group name "esshmcserv".
     */
    public static final String HMC_CE_GROUP_DESC =
            "CE user group.  This group basically has the same permissions as  monitor user gorup. And it can have some addtional permissions in future. It is designed for CE users to accomplish some service tasks which are implemented in DSGUI.";

    /**
     * Returned for the group name "emcsuperadmin".
     */
    public static final String HMC_SUPER_ADMIN_GROUP_DESC =
            "Super admin group.  This group basically has the same permissions as administrator user group. It is designed for super admin users to accomplish some service tasks in lab mode.";


    /**
     * Return a description for the supplied User Group name.
     */
    public static String getDescForUserGroup( String userGroup )
    {
        // Each test calls equals on the string literal, so a null userGroup matches nothing and
        // falls through to "Undefined" without a NullPointerException. Matching is exact and
        // case-sensitive: "monitor" also yields "Undefined". "Auditor" has a method list in
        // getMethodsForUserGroup but no description here, so it also gets "Undefined".
        if ("Administrator".equals(userGroup))
            return ADMIN_GROUP_DESC;

        else if ("SecurityAdministrator".equals( userGroup ))
            return SECURITY_ADMIN_GROUP_DESC;

        else if ("OperatorCopyServices".equals( userGroup) )
            return OP_COPY_SERV_GROUP_DESC;

        else if ("OperatorLogicalConf".equals( userGroup) )
            return OP_LOG_CONF_GROUP_DESC;

        else if ("OperatorPhysicalConf".equals( userGroup) )
            return OP_PHYSICAL_CONF_GROUP_DESC;

        else if ("OperatorServiceFunctions".equals( userGroup) )
            return OP_SERVICE_GROUP_DESC;

        else if ("Monitor".equals( userGroup) )
            return MONITOR_GROUP_DESC;

        else if ("Default".equals( userGroup) )
            return DEFAULT_GROUP_DESC;

        else if ("esshmcpe".equals( userGroup) )
            return HMC_PE_GROUP_DESC;

        else if ("esshmcserv".equals(userGroup) )
            return HMC_CE_GROUP_DESC;

        else if ("emcsuperadmin".equals(userGroup) )
            return HMC_SUPER_ADMIN_GROUP_DESC;

        else
        {
            // Any other group gets a placeholder description.
            return "Undefined";
        }
    }

    /**
     * Returns the full Method.toString() signatures that the named group may call, in insertion
     * order. userGroup must not be null, because it is compared with userGroup.equals. Unknown
     * names yield an empty array. Duplicates are possible, since most adds do not check for an
     * existing entry.
     */
    public static String[] getMethodsForUserGroup( String userGroup )
    {
        // Capacity 350 is only a starting size; the Vector grows as addServiceMethods calls
        // ensureCapacity.
        Vector vector = new Vector( 350 );
        new Vector( 150 );

        //
        // Service interfaces whose methods are granted to the user groups
        //
        Class asyncPPRCService          = NIAsyncPPRCService.class;
        // Class handles for each service interface; their public methods' toString() forms are the
        // permission strings stored in the vector.
        Class codeLoadService           = NICodeLoadService.class;
        Class configurationRecoveryService = NIConfigurationRecoveryService.class;
        Class copyCommonService         = NICopyCommonService.class;
        Class domainService             = NIDomainService.class;
        Class flashCopyService          = NIFlashCopyService.class;
        Class fruRepairService          = NIFRURepairService.class;
        Class hostConfigurationService  = NIHostConfigurationService.class;
        Class logicalConfigurationService  = NILogicalConfigurationService.class;
        Class persistentDataService     = NIPersistentDataService.class;
        Class performanceService        = NIPerformanceService.class;
        Class physicalConfigurationService = NIPhysicalConfigurationService.class;
        Class pprcService               = NIPPRCService.class;
        Class problemLogService         = NIProblemLogService.class;
        Class securityService           = NISecurityService.class;
        Class sessionService            = NISessionService.class;
        Class traceService              = NITraceService.class;
        Class initialConfigurationService = NIInitialConfigurationService.class;
        Class essNiService              = NIESSNIService.class;
        Class diagnosticControlService     = NIDiagnosticControlService.class;
        Class internalFccwService       = NIInternalFCCWService.class;
        Class deadlockRecoveryKeyService = NIDeadlockRecoveryKeyService.class;
        Class fileManagementService     = NIFileManagementService.class;
        Class beaconService             = NIBeaconService.class;
        Class mArrayConfigService       = NIMArrayConfigService.class;
        Class systemEventService        = NISystemEventService.class;
        Class syslogConfigurationService= NISyslogConfigurationService.class;
        Class configHmcFirewallService  = NIConfigHMCFirewallService.class;
        Class cloudProviderService      = NICloudProviderService.class;
        Class safeguardedCopyService   = NISafeguardedCopyService.class;

        // These first services go to every group at this stage; later role branches either keep
        // this list or clear it and start over.
        addServiceMethods( vector, asyncPPRCService );
        addServiceMethods( vector, codeLoadService );
        addServiceMethods( vector, configurationRecoveryService );
        addServiceMethods( vector, domainService );
        addServiceMethods( vector, beaconService );
        addServiceMethods( vector, cloudProviderService );

        // For every group other than Administrator and emcsuperadmin, strips the IPSec, port 1750,
        // security mode, login message and cloud provider create/delete methods. This happens
        // before the read-only copy, so those signatures cannot reappear in the read-only subset.
        // The first failing lookup aborts the remaining removals in the block.
        if (!userGroup.equals("Administrator") && !userGroup.equals("emcsuperadmin"))
        {
            try {
                // Removal compares whole signature strings, so the parameter arrays from
                // NISecurityUtil must match the declared parameter types exactly, or
                // getDeclaredMethod throws instead.
                vector.remove(domainService.getDeclaredMethod("addIPSecCertificate", NISecurityUtil.ADD_IPSEC_CERTIFICATE_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("removeIPSecCertificates", NISecurityUtil.REMOVE_IPSEC_CERTIFICATES_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("createIPSecConnections", NISecurityUtil.CREATE_IPSEC_CONNECTIONS_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("deleteIPSecConnections", NISecurityUtil.DELETE_IPSEC_CONNECTIONS_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("startIPSecDaemon", NISecurityUtil.START_IPSEC_DAEMON_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("stopIPSecDaemon", NISecurityUtil.STOP_IPSEC_DAEMON_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("activateIPSecConnections", NISecurityUtil.ACTIVATE_IPSEC_CONNECTIONS_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("deactivateIPSecConnections", NISecurityUtil.DEACTIVATE_IPSEC_CONNECTIONS_PARAM).toString());
                vector.remove(domainService.getDeclaredMethod("disablePort1750", NISecurityUtil.DISABLE_1750_PORT_PARMS).toString());
                vector.remove(domainService.getDeclaredMethod("enablePort1750", NISecurityUtil.ENABLE_1750_PORT_PARMS).toString());
                vector.remove(domainService.getDeclaredMethod("modifySecurityMode", NISecurityUtil.MODIFY_SECURITY_MODE_PARMS).toString());
                vector.remove(domainService.getDeclaredMethod("setLoginMessage", NISecurityUtil.SET_LOGIN_MESSAGE_PARAM).toString());
                vector.remove(cloudProviderService.getDeclaredMethod("createCloudServiceProvider", NISecurityUtil.CREATE_CLOUD_SERVER_PARAM).toString());
                vector.remove(cloudProviderService.getDeclaredMethod("deleteCloudServiceProvider", NISecurityUtil.DELETE_CLOUD_SERVER_PARAM).toString());
            }
            catch(NoSuchMethodException ex){
                // Logs the missing method; any removals after the failed one in this try block are
                // skipped.
                logger.throwable( ex );
            }
        }

        //
        // Event subscription, connected clients and firewall options
        //
        try
        {
            // Added to the shared list before the read-only copy is made. The copy keeps
            // getConnectedClients and getHMCFirewallConfigureOptions, whose signatures contain
            // "get"; setSubscriber survives only if its full signature text happens to contain
            // "get" or "query".
            vector.add( NIEventServer.class.getDeclaredMethod( "setSubscriber",
                                                               new Class[]{NIClientConnectionToken.class, NIEventImpl[].class } ).toString() );
            // Passing null as the parameter types to getDeclaredMethod is treated as an empty
            // array, which selects the no-argument overload.
            vector.add( NIESSNIService.class.getDeclaredMethod( "getConnectedClients", null ).toString() );
            vector.add( configHmcFirewallService.getDeclaredMethod("getHMCFirewallConfigureOptions", new Class[]{int.class}).toString() );
        }
        catch(NoSuchMethodException ex){
            logger.throwable( ex );
        }

        // Completes the shared list with the remaining services. The security, diagnostic control,
        // ESSNI, copy common, file management, syslog and deadlock recovery key services are left
        // out here and granted per role below.
        addServiceMethods( vector, flashCopyService );
        addServiceMethods( vector, safeguardedCopyService );
        addServiceMethods( vector, fruRepairService );
        addServiceMethods( vector, hostConfigurationService );
        addServiceMethods( vector, logicalConfigurationService );
        addServiceMethods( vector, persistentDataService );
        addServiceMethods( vector, performanceService );
        addServiceMethods( vector, physicalConfigurationService );
        addServiceMethods( vector, pprcService );
        addServiceMethods( vector, problemLogService );
        addServiceMethods( vector, sessionService );
        addServiceMethods( vector, traceService );
        addServiceMethods( vector, initialConfigurationService );
        addServiceMethods( vector, internalFccwService );
        addServiceMethods( vector, mArrayConfigService );
        addServiceMethods( vector, systemEventService );


        //
        // Read-only methods: keep the signatures that contain
        // the word 'get' or 'query'.
        //
        Vector vMon = (Vector)vector.clone();
        // Walks backwards so that removeElementAt only shifts entries already checked. Going
        // forwards, removing index 2 of [a,b,c,d] would move d into index 2, and the next step at
        // index 3 would skip it.
        for( int i = vMon.size()-1; i >= 0; i-- )
        {
            String methodName = (String)vMon.elementAt( i );
            // indexOf tests the entire signature, including modifiers, return type, package,
            // declaring interface and parameter types, and it is case-sensitive. A "get" or
            // "query" anywhere in that text keeps the entry, while "Query" in mid-name does not
            // match.
            if( methodName.indexOf( "get" ) == -1 && methodName.indexOf( "query" ) == -1 )
            {
                vMon.removeElementAt( i );
            }
        }

        try
        {
            // Added by hand because the case-sensitive filter above misses "filterQueryVolumes",
            // which has a capital Q. The syslog service was not in the shared list, so its
            // read-only methods also have to be named explicitly.
            vMon.add( logicalConfigurationService.getDeclaredMethod( "filterQueryVolumes",
                                                                     new Class[]{NILSSID[].class, NIFilter.class} ).toString() );
            vMon.add( logicalConfigurationService.getDeclaredMethod( "filterQueryVolumes",
                                                                     new Class[]{NILSSID[].class, NIFilter.class, NIVolumeGroupID.class} ).toString() );
            vMon.add( syslogConfigurationService.getDeclaredMethod( "isTLSEnabled", new Class[]{int.class} ).toString());
            vMon.add( syslogConfigurationService.getDeclaredMethod( "getSyslogServer", new Class[]{}).toString());
            vMon.add( syslogConfigurationService.getDeclaredMethod( "getSyslogServer", new Class[]{NISyslogServerID[].class} ).toString());
        }
        catch(NoSuchMethodException ex){
            // A failed lookup here also skips the read-only syslog entries that follow it.
            logger.throwable( ex );
        }

        //
        // Build the method list based on user role
        //
        if (userGroup.equals("Administrator") || userGroup.equals("emcsuperadmin"))
        {
            // Only Administrator and emcsuperadmin keep the whole shared list and also receive
            // these six full services. Of the deadlock recovery key service they get only
            // authorizeDRKAction and cancelDRKAction.
            addServiceMethods( vector, securityService );
            addServiceMethods( vector, diagnosticControlService );
            addServiceMethods( vector, essNiService );
            addServiceMethods( vector, copyCommonService );
            addServiceMethods( vector, fileManagementService );
            addServiceMethods( vector, syslogConfigurationService );
            try
            {
                // Both DRK methods use the same NISecurityUtil.DRK_ACTION_PARAMS parameter array,
                // so they are looked up with identical parameter types.
                vector.add( deadlockRecoveryKeyService.getDeclaredMethod(
                        "authorizeDRKAction", NISecurityUtil.DRK_ACTION_PARAMS).toString() );
                vector.add( deadlockRecoveryKeyService.getDeclaredMethod(
                        "cancelDRKAction", NISecurityUtil.DRK_ACTION_PARAMS).toString() );
            }
            catch(NoSuchMethodException ex){
                logger.throwable( ex );
            }
        }
        else if( userGroup.equals("SecurityAdministrator") )
        {
            // Discards the shared list, and builds one from the security, persistent data,
            // deadlock recovery key and HMC firewall services. It then takes out
            // authorizeDRKAction and the policy and password-rule setters. The read-only subset is
            // still merged in at the end.
            vector.clear();
            addServiceMethods( vector, securityService );
            addServiceMethods( vector, persistentDataService );
            addServiceMethods( vector, deadlockRecoveryKeyService );
            addServiceMethods( vector, configHmcFirewallService );
            try
            {
                // Every lookup in this try shares one catch, so if authorizeDRKAction cannot be
                // found, none of the later adds or removals in the block happen.
                vector.remove(deadlockRecoveryKeyService.getDeclaredMethod("authorizeDRKAction", NISecurityUtil.DRK_ACTION_PARAMS).toString());

				//
                // Event subscription and connected clients
                //
                vector.add( NIEventServer.class.getDeclaredMethod( "setSubscriber",
                                                                   new Class[]{NIClientConnectionToken.class, NIEventImpl[].class } ).toString() );
                // Without a parameter array, the varargs call selects the no-argument
                // getConnectedClients.
                vector.add( NIESSNIService.class.getDeclaredMethod( "getConnectedClients" ).toString() );
                
                // These removals take away the security settings that change password and login
                // rules, and policy create, activate and delete. The matching query methods are
                // added back for this group in the common security block near the end.
                vector.remove( securityService.getDeclaredMethod( "setMaxFailedLogins", new Class[]{int.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "setDaysToExpire", new Class[]{int.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "setAccessMode", new Class[]{int.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "setPasswordMinLength", new Class[]{int.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "setPasswordMinAge", new Class[]{int.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "setPasswordHistory", new Class[]{int.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "activatePolicy",
                                                                  new Class[]{NIAuthenticationPolicyID.class, NIAuthenticationInfo.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "deletePolicy",
                                                                  new Class[]{NIAuthenticationPolicyID.class} ).toString() );
                vector.remove( securityService.getDeclaredMethod( "createPolicy",
                                                                  new Class[]{NIAuthenticationPolicy.class} ).toString() );

                // Export of files
                vector.add( fileManagementService.getDeclaredMethod( "queryExportFileNames",
                                                                    new Class[]{NIESSID.class, String.class, int.class, Object[].class} ).toString() );

                // Grants single file export methods without the rest of the file management
                // service; exportConfigurationData is not among them.
                vector.add( fileManagementService.getDeclaredMethod( "exportFile",
                                                                     new Class[]{NIESSID.class, String.class, File.class,
                                                                                 boolean.class, int.class, Object[].class} ).toString() );

                // get HMC WUI users
                vector.add( domainService.getDeclaredMethod( "queryHMCWUIUsers", new Class[]{} ).toString() );
            }
            catch(NoSuchMethodException ex){
                logger.throwable( ex );
            }
        }
        else if( userGroup.equals("OperatorPhysicalConf") || userGroup.equals("esshmcpe")  )
        {
            // OperatorPhysicalConf and esshmcpe keep the shared list built above, including the
            // IPSec-stripped domain service, and add file management.
            addServiceMethods( vector, fileManagementService );

            // For hmc pe, remove some subsvcs
            if(userGroup.equals("esshmcpe"))
            {
                // removeServiceMethods drops one copy of each public signature of these services.
                // Their read-only methods come back later, because the read-only subset was copied
                // before this removal and is merged at the end.
                removeServiceMethods( vector, asyncPPRCService );
                removeServiceMethods( vector, configurationRecoveryService );
                removeServiceMethods( vector, copyCommonService );
                removeServiceMethods( vector, flashCopyService );
                removeServiceMethods( vector, safeguardedCopyService );
                removeServiceMethods( vector, hostConfigurationService );
                removeServiceMethods( vector, logicalConfigurationService );
                removeServiceMethods( vector, pprcService );
                removeServiceMethods( vector, sessionService );
                removeServiceMethods( vector, mArrayConfigService );
                removeServiceMethods( vector, cloudProviderService );
                removeServiceMethods( vector, internalFccwService );
            }

            try
            {
                // getMethod, unlike getDeclaredMethod, also finds public methods inherited from
                // superinterfaces. For esshmcpe the logical configuration service is already
                // removed, so these calls find nothing and Vector.remove returns false.
                vector.remove( logicalConfigurationService.getMethod("createEncryptionGroup", NIEncryptionGroup.class).toString() );
                vector.remove( logicalConfigurationService.getMethod("deleteEncryptionGroup", NIEncryptionGroupID.class).toString() );
                vector.remove( logicalConfigurationService.getMethod("relabelEncryptionGroup", NIEncryptionGroupID.class, String.class, String.class).toString() );
            }
            catch(NoSuchMethodException ex){
                // If createEncryptionGroup is missing, the delete and relabel removals are skipped
                // as well.
                logger.throwable( ex );
            }

        }
        else if( userGroup.equals("OperatorLogicalConf") )
        {
            // Starts an empty list for logical configuration operators: persistent data, file
            // management and beacon services, plus a filtered subset of the logical configuration
            // service and the whole host configuration service.
            vector.clear();
            addServiceMethods( vector, persistentDataService );
            addServiceMethods( vector, fileManagementService );
            addServiceMethods( vector, beaconService );
            Method methods[] = logicalConfigurationService.getMethods();

            for( int i = 0; i < methods.length; i++ )
            {
                // NISecurityUtil.parseMethodName extracts text from the full signature, and the
                // result is lowercased, so the "volume" and "logicalsubsystem" tests below ignore
                // case.
                String methodName = NISecurityUtil.parseMethodName( methods[i].toString() ).toLowerCase();

                // if the method contains the word volume or logical subsystem
                // allow it
                if( methodName.indexOf("volume") != -1 ||
                    methodName.indexOf("logicalsubsystem") != -1 )
                {
                    // The stored entry is the full signature, not the parsed name, so it matches
                    // the form used everywhere else in the list.
                    vector.add( methods[i].toString() );
                }
            }
            addServiceMethods( vector, hostConfigurationService );
            try
            {
                vector.remove(domainService.getDeclaredMethod("manualPowerOff", NISecurityUtil.POWER_ON_OFF_PARMS).toString());
                vector.remove(domainService.getDeclaredMethod("manualPowerOn", NISecurityUtil.POWER_ON_OFF_PARMS).toString());
                vector.remove(domainService.getDeclaredMethod("requestPowerControlMode", NISecurityUtil.REQUEST_POWER_CONTROL_MODE_PARAMS).toString());
            }
            catch(NoSuchMethodException ex){
                logger.throwable( ex );
            }
        }
        else if( userGroup.equals("OperatorCopyServices") )
        {
            // Copy services operators get persistent data, file management and every copy-related
            // service: async PPRC, flash copy, safeguarded copy, PPRC, session and internal FCCW.
            vector.clear();
            addServiceMethods( vector, persistentDataService );
            addServiceMethods( vector, asyncPPRCService );
            addServiceMethods( vector, flashCopyService );
            addServiceMethods( vector, safeguardedCopyService );
            addServiceMethods( vector, pprcService );
            addServiceMethods( vector, sessionService );
            addServiceMethods( vector, internalFccwService );
            addServiceMethods( vector, fileManagementService );
        }
        else if( userGroup.equals("OperatorServiceFunctions") )
        {
            // Service function operators get persistent data, trace, code load, FRU repair,
            // problem log, diagnostic control and file management.
            vector.clear();
            addServiceMethods( vector, persistentDataService );
            addServiceMethods( vector, traceService );
            addServiceMethods( vector, codeLoadService );
            addServiceMethods( vector, fruRepairService );
            addServiceMethods( vector, problemLogService );
            addServiceMethods( vector, diagnosticControlService );
            addServiceMethods( vector, fileManagementService );
        }
        else if( userGroup.equals("Monitor") )
        {
            // Monitor starts with only persistent data and file management. The read-only subset,
            // testConnection, the security queries and logUsage are all added after the branches.
            vector.clear();
            addServiceMethods( vector, persistentDataService );
            addServiceMethods( vector, fileManagementService );
        }
        else if( userGroup.equals("Default") || userGroup.equals("Auditor"))
        {
            // Default and Auditor build a fixed array and return early, skipping the read-only
            // merge and every later step. Nine slots hold the nine lookups below. If one lookup
            // throws, it and every later slot stay null.
            String[] methodsArray = new String[9];
            int index = 0;
            try
            {
                methodsArray[index] = securityService.getDeclaredMethod( "modifyUserAccountPassword",
                                                                         NISecurityUtil.MODIFY_PWD_PARMS ).toString();
                index++;
                methodsArray[index] = securityService.getDeclaredMethod( "getPolicys", new Class[]{} ).toString();
                index++;
                methodsArray[index] = securityService.getDeclaredMethod( "getPolicys", new Class[]{NIAuthenticationPolicyID[].class} ).toString();
                index++;
                methodsArray[index] = securityService.getDeclaredMethod( "getPolicys", new Class[]{NIAuthenticationPolicyID[].class,boolean.class} ).toString();
                index++;
                methodsArray[index] = securityService.getDeclaredMethod( "getActivePolicy", new Class[]{} ).toString();
                index++;
                methodsArray[index] = NIESSNIService.class.getDeclaredMethod( "getConnectedClients" ).toString();
                index++;
                methodsArray[index] = NIESSNIService.class.getDeclaredMethod( "who" ).toString();
                index++;
                methodsArray[index] = securityService.getDeclaredMethod( "validateNewPassword",
                                                                         NISecurityUtil.VALIDATE_NEW_PASSWORD_PARMS ).toString();
                index++;

                // This last entry fills slot 8, so index is left at 8 and no increment is needed.
                methodsArray[index] = essNiService.getDeclaredMethod("logUsage", new Class[]{String.class}).toString();

            }
            catch(NoSuchMethodException ex){
                logger.throwable( ex );
            }

            if (userGroup.equals("Auditor"))
            {
                // Auditor keeps the nine Default entries in slots 0..8, and its three export
                // methods go into slots 9, 10 and 11 of a 12-slot array.
                String[] methodsArrayAuditor = new String[12];
                System.arraycopy(methodsArray, 0, methodsArrayAuditor, 0, methodsArray.length);
                // Resets index to 9, the first free slot after the copied entries, whatever value
                // the Default lookups left it at.
                index = methodsArray.length;

                try
                {
                    methodsArrayAuditor[index] = securityService.getDeclaredMethod("exportAuditLogFile", new Class[]{String.class, File.class}).toString();
                    index++;
                    methodsArrayAuditor[index] = fileManagementService.getDeclaredMethod("queryExportFileNames", new Class[]{NIESSID.class, String.class,
                                                                                          int.class, Object[].class}).toString();
                    index++;
                    methodsArrayAuditor[index] = fileManagementService.getDeclaredMethod("exportFile", new Class[]{NIESSID.class, String.class, File.class,
                                                                                          boolean.class, int.class, Object[].class}).toString();
                }
                catch(NoSuchMethodException ex)
                {
                    logger.throwable(ex);
                }

                methodsArray = methodsArrayAuditor;
            }



            // Returns before the read-only merge and the shared security additions, so Default and
            // Auditor hold only the entries set in the array.
            return methodsArray;
        }
        else if("esshmcserv".equals( userGroup))
        {
                //CE only gets HMC access, key retrieval test and resource modify permission
                vector.clear();
                // esshmcserv starts empty and gets HMC access, key retrieval testing, ESS and port
                // modification, and the persistent data service. Both modifyPort overloads are
                // listed because each overload has a different signature string.
                try
                {
                    vector.add(domainService.getDeclaredMethod("modifyHMCAccess", NISecurityUtil.MODIFY_HMC_ACCESS_METHOD_PARAM).toString());
                    vector.add(logicalConfigurationService.getDeclaredMethod("testKeyRetrieval", NISecurityUtil.TEST_KEY_RETRIEVAL_METHOD_PARAM).toString());

                    //resource modify permission
                    vector.add(domainService.getDeclaredMethod("modifyESS", NISecurityUtil.MODIFY_ESS_METHOD_PARAM).toString());
                    vector.add(physicalConfigurationService.getDeclaredMethod("modifyPort", NISecurityUtil.MODIFY_PORT_METHOD_PARAM).toString());
                    vector.add(physicalConfigurationService.getDeclaredMethod("modifyPort", NISecurityUtil.MODIFY_PORT_METHOD_SINGLE_PARAM).toString());
                    addServiceMethods(vector, persistentDataService);
                }
                catch (NoSuchMethodException ex)
                {
                    logger.throwable(ex);
                }
        }
        else
        {
            // Unknown group names get no permissions at all and skip every later step.
            return new String[0];
        }

        //
        // Add the read-only methods
        //
        for( int i = 0; i < vMon.size(); i++ )
        {
            // Adds only entries not already present, so the read-only subset creates no
            // duplicates. The contains check scans the whole vector each time, so cost grows with
            // both list sizes.
            if( !vector.contains(vMon.elementAt(i) ) )
            {
                vector.add( vMon.elementAt(i) );
            }
        }

        //
        // Groups other than Administrator, OperatorPhysicalConf, Default and
        // emcsuperadmin get the initial config testConnection.
        //
        if ( ! ( (userGroup.equals("Administrator")) || (userGroup.equals( "OperatorPhysicalConf"  )) || (userGroup.equals("Default"))|| userGroup.equals("emcsuperadmin")) ){
            // Excludes Administrator, OperatorPhysicalConf and emcsuperadmin, whose lists already
            // include every initial configuration method from the shared list. Every other group
            // that reaches this point, esshmcpe included, gets testConnection added.
            try
            {
                vector.add( initialConfigurationService.getDeclaredMethod( "testConnection", NISecurityUtil.TEST_CONNECT_PARMS ).toString() );
            }
            catch( NoSuchMethodException ex )
            {
                logger.throwable( ex );
            }

        }

        //
        // If the group is not Administrator, Default or emcsuperadmin, then it must be able
        // to query user accounts, policies and password settings.
        //
        if ( ! ( (userGroup.equals("Administrator")) || (userGroup.equals("Default")) || userGroup.equals("emcsuperadmin")  ) ){
            // Every non-administrator group that reaches this point can change its own password,
            // query accounts, groups and password rules, subscribe to events and verify a
            // password. Some entries may already be present, for example getConnectedClients from
            // the shared list, and are then added twice.
            try
            {
                vector.add( securityService.getDeclaredMethod( "modifyUserAccountPassword",
                                                               NISecurityUtil.MODIFY_PWD_PARMS ).toString() );
                vector.add( securityService.getDeclaredMethod("queryUserAccount", NISecurityUtil.QUERY_USER_ACCOUNT_PARMS ).toString());
                vector.add( securityService.getDeclaredMethod("queryUserAccounts", NISecurityUtil.QUERY_USER_ACCOUNTS_PARMS ).toString());
                vector.add( securityService.getDeclaredMethod("queryUserGroup", NISecurityUtil.QUERY_USER_GROUP_PARMS ).toString());
                vector.add( securityService.getDeclaredMethod("queryUserGroups", NISecurityUtil.QUERY_USER_GROUPS_PARMS ).toString());
                vector.add( securityService.getDeclaredMethod("queryGroupsInUserAccount", NISecurityUtil.QUERY_GROUPS_IN_ACCOUNT_PARMS ).toString());
                vector.add( securityService.getDeclaredMethod("queryUserGroups", NISecurityUtil.QUERY_USER_GROUPS_IN_ACCOUNT_PARMS ).toString());
                vector.add( securityService.getDeclaredMethod("isAuditorSupported", NISecurityUtil.IS_AUDITOR_SUPPORTED_PARMS ).toString());
                vector.add( NIEventServer.class.getDeclaredMethod( "setSubscriber",
                                                                   new Class[]{NIClientConnectionToken.class, NIEventImpl[].class } ).toString() );

                vector.add( NISecurityService.class.getDeclaredMethod("getPolicys", new Class[]{} ).toString());
                vector.add( NISecurityService.class.getDeclaredMethod("getPolicys", new Class[]{NIAuthenticationPolicyID[].class} ).toString());
                vector.add( NISecurityService.class.getDeclaredMethod("getPolicys", new Class[]{NIAuthenticationPolicyID[].class,boolean.class} ).toString());
                vector.add( securityService.getDeclaredMethod( "getActivePolicy", new Class[]{} ).toString() );
                vector.add( securityService.getDeclaredMethod("queryDaysToExpire", new Class[]{} ).toString());
                vector.add( securityService.getDeclaredMethod("queryMaxFailedLogins", new Class[]{} ).toString());
                vector.add( securityService.getDeclaredMethod("queryPasswordHistory", new Class[]{} ).toString());
                vector.add( securityService.getDeclaredMethod("queryPasswordMinAge", new Class[]{} ).toString());
                vector.add( securityService.getDeclaredMethod("queryPasswordMinLength", new Class[]{} ).toString());
                vector.add( NIESSNIService.class.getDeclaredMethod( "getConnectedClients" ).toString() );
                vector.add( NIESSNIService.class.getDeclaredMethod( "who" ).toString() );
                vector.add( securityService.getDeclaredMethod( "validateNewPassword", NISecurityUtil.VALIDATE_NEW_PASSWORD_PARMS ).toString() );
                vector.add( securityService.getDeclaredMethod( "verifyUserPassword", new Class[]{ String.class, String.class }).toString());
            }
            catch( NoSuchMethodException ex )
            {
                logger.throwable( ex );
            }
        }
        try {
            // Every group that reaches this point gets logUsage, whatever branch it took above.
            vector.add(essNiService.getDeclaredMethod("logUsage", new Class[]{String.class}).toString());
        }
        catch (NoSuchMethodException ex)
        {
            logger.throwable(ex);
        }

        //only Administrator and emcsuperadmin may export configuration data and modify zHyperLink
        if (!(userGroup.equals("Administrator")) && !userGroup.equals("emcsuperadmin") )
        {
            try
            {
                // Vector.remove drops only the first equal entry. If exportConfigurationData had
                // been added twice, one copy would remain.
                vector.remove( fileManagementService.getDeclaredMethod( "exportConfigurationData",
                                 new Class[]{NIESSID.class, File.class, boolean.class}).toString() );

                vector.remove( domainService.getDeclaredMethod( "modifyZHyperLinkRead", new Class[]{NIESSID.class, int.class} ).toString() );
                vector.remove( domainService.getDeclaredMethod( "modifyZHyperLinkWrite", new Class[]{NIESSID.class, int.class} ).toString() );

                // only the security administrator keeps the HMC WUI users query
                if( ! userGroup.equals( "SecurityAdministrator" ) )
                {
                    // The query is taken out here, after the read-only merge, because its name
                    // starts with "query" and the merge may have brought it back.
                    vector.remove( domainService.getDeclaredMethod(  "queryHMCWUIUsers", new Class[]{} ).toString() );
                }
            }
            catch( NoSuchMethodException ex )
            {
                logger.throwable( ex );
            }
        }


        // Convert the vector to a string array.
        String[] stringArray = new String[ vector.size() ];
        // Copies into an array of exactly vector.size(), so toArray fills the given array rather
        // than allocating a new one; order matches insertion order.
        vector.toArray( stringArray );

        return stringArray;

    }

    //
    // Adds the signatures of all public methods
    // of the service class to the vector.
    //
    private static void addServiceMethods( Vector vector, Class nserviceClass )
    {
        // obtain the public methods of the service class
        Method[] methods = nserviceClass.getMethods();

        // increase the capacity of the vector based on the number of methods
        // to 'speed up' the operation
        vector.ensureCapacity(vector.size()+methods.length);

        // for each method of the service exposed to the external entities
        for( int i = 0; i < methods.length; i++ )
        {
            // The signature string includes modifiers, return type, declaring interface, name,
            // parameter types and any throws clause. For an inherited method the declaring
            // interface is the parent, so it will not equal a string built from getDeclaredMethod
            // on the child.
            String methodSig =  methods[i].toString();

            // No duplicate check, so adding the same service twice lists each of its signatures
            // twice.
            vector.add( methodSig );
        }

    }


    /**
     * Removes the signatures of every public method of the given interface, including inherited
     * ones. Each call to Vector.remove drops only the first matching entry, so a signature added
     * twice keeps one copy.
     */
    private static void removeServiceMethods( Vector vector, Class nserviceClass )
    {
        // obtain the public methods of the service class
        Method[] methods = nserviceClass.getMethods();

        // for each method of the service exposed to the external entities
        for( int i = 0; i < methods.length; i++ )
        {
            vector.remove( methods[i].toString() );
        }

    }


} // end of class NISecurityDefault
