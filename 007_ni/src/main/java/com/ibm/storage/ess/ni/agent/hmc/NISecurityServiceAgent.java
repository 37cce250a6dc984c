package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.agent.hmc.syslog.NISyslogFileHandler;
import com.ibm.storage.ess.ni.agent.hmc.syslog.NISyslogFileHandlerFactory;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.application.results.auditLog.NIAuditLogResult;
import com.ibm.storage.ess.ni.application.results.security.NIDaysToExpireQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIGroupsInUserAccountQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIMaxFailedLoginsQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPasswordHistoryQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPasswordMinAgeQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPasswordMinLengthQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyResult;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.application.results.security.NISecurityResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountsInGroupQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountsQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserGroupQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserGroupsQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserGroupsResult;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogCommandInfo;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogEntryFormatter;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogEntryImpl;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogExportServer;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogFileHandler;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogTable;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogTableEntry;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogUtil;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuthenticationPolicyActivatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuthenticationPolicyRenamedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuthenticationPolicyStateChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuthenticationPolicyTestedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NICustomRoleCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NICustomRoleDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILocalAuthenticationPolicyPasswdSettingModifiedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRemoteAuthenticationPolicyCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRemoteAuthenticationPolicyDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRemoteAuthenticationPolicyLocalAdminChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRemoteAuthenticationPolicyMappingAddedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRemoteAuthenticationPolicyMappingRemovedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRemoteAuthenticationPolicySettingsModifiedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountModifiedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserLockedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIUserUnlockedEventImpl;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIParameterInvalidServerException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.resource.NIAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NILocalAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;
import com.ibm.storage.ess.ni.resource.NIUserGroupImpl;
import com.ibm.storage.ess.ni.results.NIAuditLogResultImpl;
import com.ibm.storage.ess.ni.results.NIDaysToExpireQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIEssPolicyTestResultImpl;
import com.ibm.storage.ess.ni.results.NIGroupsInUserAccountQueryResultImpl;
import com.ibm.storage.ess.ni.results.NILocalPolicyTestResultImpl;
import com.ibm.storage.ess.ni.results.NIMaxFailedLoginsQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPasswordHistoryQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPasswordMinAgeQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPasswordMinLengthQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPolicyQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPolicyResultImpl;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.results.NISecurityResultImpl;
import com.ibm.storage.ess.ni.results.NIUserAccountQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIUserAccountsInGroupQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIUserAccountsQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIUserGroupQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIUserGroupsQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIUserGroupsResultImpl;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseManager;
import com.ibm.storage.ess.ni.security.NISecuritySynchronizer;
import com.ibm.storage.ess.ni.security.authentication.NIEssClientAuthenticator;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.security.common.NICustomRolesPermissionsProcessor;
import com.ibm.storage.ess.ni.security.common.NIDualControlSupervisor;
import com.ibm.storage.ess.ni.security.common.NIPasswordRules;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.security.common.NISynchronizationData;
import com.ibm.storage.ess.ni.security.common.NIUserScopeAuthorizer;
import com.ibm.storage.ess.ni.security.common.NIUserScopeRules;
import com.ibm.storage.ess.ni.security.common.NIUserSecurityAction;
import com.ibm.storage.ess.ni.services.NISecurityService;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventMonitor;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The agent for the Security service, which resides in the CommandAgent. It provides
 * the methods for performing security-related commands (user account management,
 * password settings, authentication policies, audit log management, etc.).
 */
public class NISecurityServiceAgent implements NISecurityService {
    private static final Logger logger = NILoggerFactory.getLogger(NISecurityServiceAgent.class);

    /**
     * The <code>NISecuritySynchronizer</code> object.
     */
    private NISecuritySynchronizer syncObject;

    /**
     * The <code>NISecurityDatabaseHelper</code> object.
     */
    private NISecurityDatabaseHelper databaseHelper = null;

    /**
     * The <code>NIUserScopeAuthorizer</code> object.
     */
    private NIUserScopeAuthorizer userScopeAuthorizer = new NIUserScopeAuthorizer();

    /**
     * The <code>NISystemEventMonitor</code> object for monitoring the performed events
     * and generating alerts if necessary.
     */
    private NISystemEventMonitor eventMonitor = null;

    /**
     * The static singleton instance of this class.
     */
    public static NISecurityServiceAgent agent;

    /*
     * Indicates if this is a custom Role
     */
    private static final boolean CUSTOM_ROLE = true;

    /*
     * Indicates if mandatory methods should be added
     */
    private static final boolean ADD_MANDATORY = true;

    /*
     * Maximum number of allowed custom roles in the DB
     */
    private static final int MAX_LIMIT_CUSTOM_ROLE = 128;

    /*
     * Random source for the one time audit log export keys
     */
    private static final SecureRandom KEY_RANDOM = new SecureRandom();

    /**
     * Constructor.
     */
    private NISecurityServiceAgent() {
        // Obtain the synchronizer, the database helper and the event monitor.
        syncObject = NISecuritySynchronizer.getSecuritySynchronizer();
        databaseHelper = NISecurityDatabaseManager.getDatabaseHelper();
        eventMonitor = NISystemEventAgent.getSystemEventAgent().getEventMonitor();

        if (isLocalRepositoryUsed()) {
            logger.debug_general("running under local repository");
        } else {
            logger.debug_general("running under remote repository");
        }
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static NISecurityServiceAgent getInstance() {
        synchronized (NISecurityServiceAgent.class) {
            if (agent == null) {
                agent = new NISecurityServiceAgent();
            }
        }
        return agent;
    }

    /**
     * Forwards and processes the specified event.
     *
     * @param evt
     *            The NIEvent to be forwarded and processed, e.g. the event regarding
     *            creation of user account.
     */
    private void processEvent(NIEventImpl evt) {
        // The event is first forwarded via the event forwarder.
        NIEventServerImpl.getForwarder().forwardEvent(evt);

        // Then the event is processed by the NISystemEventMonitor for
        // possible alert notification.
        eventMonitor.processEvent(evt);
    }

    /**
     * Adds the specified user account to the security local user store and dual HMC if configured.
     * <p>
     * If the operation completes successfully, a user-created event is fired and forwarded to the NIEventManager.<br>
     *
     * @param account
     *            The specified user account.
     *
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult addUserAccount(NIUserAccount account) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result;

        // If local user repository is being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // check for dual control
            NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
            NIDualControlSupervisor.authorizeUserAccount(authInfo, account);

            if (account != null) {
                // Only a user account with a non-null name would be created.
                String userName = account.getName();
                if (userName != null) {
                    // Weed out those that do not meet the requirement.
                    String password = ((NIUserAccountImpl)account).getPassword();
                    // Validate user account name
                    if (!NISecurityUtil.isUserAccountNameFormatValid(userName)) {
                        result = new NISecurityResultImpl(false, -1099689680);
                    } else if (!isUserGroupsCombinationValid(account.getUserGroups())) {
                        result = new NISecurityResultImpl(false, -1099688959);
                    } else if (!NIPasswordRules.isPasswordFormatValid(password, userName,
                            databaseHelper.getSecurityEntry().getPasswordMinLength())) {
                        result = new NISecurityResultImpl(false, -1099689725);
                    } else {
                        // Check for Resource Scope
                        NIUserScopeRules.applyDefaultUserScope(account);

                        int errorCode = NIUserScopeRules.validateUserScopeFormat(account.getResourceScope());
                        if (errorCode == 0) {
                            if (!userScopeAuthorizer.isAuthorized(account)) {
                                errorCode = -1099688428;
                            }
                        }
                        if (errorCode != 0) {
                            result = new NISecurityResultImpl(false, errorCode);
                        } else {
                            String[] userGroupNames = verifyUserGroups(account.getUserGroups());

                            // Create a new NIUserAccountImpl so that it caches its userName.
                            NIUserAccountImpl acct = new NIUserAccountImpl(
                                    userName,
                                    password,
                                    userGroupNames,
                                    account.getResourceScope());
                            // Package the specified user account and the definition of
                            // operation
                            NISynchronizationData data = new NISynchronizationData(
                                    1,
                                    1,
                                    acct,
                                    null);
                            // Request to store this data.
                            result = syncObject.performRequest(data);
                            // If that succeeded, let the event manager know.
                            if (result.isSuccessful()) {
                                String allSelectedGroups = connectStringArray(userGroupNames);

                                processEvent(new NIUserAccountCreatedEventImpl(userName,
                                                                               allSelectedGroups,
                                                                               account.getResourceScope()));
                            }
                        }
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099689716);
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689716);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    private boolean isUserGroupsCombinationValid(String[] userGroups) {
        userGroups = verifyUserGroups(userGroups);

        boolean bSuccess = true;
        if (null != userGroups) {
            // Validate custom
            int cellCount = 0, hmcServCount = 0, hmcPECount = 0;

            if (userGroups.length != 1) {
                logger.debug_general("Validating groups combination: " + userGroups.toString());

                for (String groupName : userGroups) {
                    NIUserGroup group = databaseHelper.getUserGroup(groupName);

                    if (null != group) {
                        if (group.isCustomGroup()) {
                            cellCount++;
                        }
                        if (group.getName().equals("esshmcpe")) {
                            if (hmcPECount == 0) {
                                hmcPECount++;
                            }
                        } else {
                            if (group.getName().equals("esshmcserv")) {
                                if (hmcServCount == 0) {
                                    hmcServCount++;
                                }
                            }
                        }
                        if (cellCount > 0 && userGroups.length > 1) {
                            logger.error("Only one custom role is allowed.");
                            bSuccess = false;
                            break;
                        }
                        if ((hmcServCount != 0 || hmcPECount != 0) && userGroups.length > 1) {
                            String customRole = hmcServCount != 0 ? "esshmcserv" : "esshmcpe";
                            logger.error(customRole + " cannot be combined with other existing roles.");
                            bSuccess = false;
                            break;
                        }
                    }
                }
            }
        }

        return bSuccess;
    }

    private String[] verifyUserGroups(String[] userGroups) {
        String[] tmpGroups = new String[userGroups.length];
        int validCount = 0;
        boolean isValidated = false;

        for (int i = 0; i < userGroups.length; i++) {
            NIUserGroup group = databaseHelper.getUserGroup(userGroups[i]);

            if (group != null) {
                tmpGroups[validCount++] = userGroups[i];
                isValidated = true;
            }
        }

        String[] validatedUserGroups = null;

        if (isValidated) {
            validatedUserGroups = new String[validCount];
            for (int i = 0; i < validCount; i++) {
                validatedUserGroups[i] = tmpGroups[i];
            }
        }

        return validatedUserGroups;

    }

    /**
     * Deletes the user account for the specified user name from the user repository and dual HMC if configured.
     * <p>
     * If the operation completes successfully, a user-deleted event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user name.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult deleteUserAccount(String userName) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            if ("hscroot".equals(userName)) {
                return new NISecurityResultImpl(false, -1099688399);
            }
            NIUserAccount account = databaseHelper.getUserAccount(userName);
            // check for dual control
            if (account != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                NIDualControlSupervisor.authorizeUserAccount(authInfo, userName);

                // check if authInfo is null or the user is deleting his/her own account
                if (authInfo == null || !authInfo.getUserName().equals(userName)) {
                    if (userScopeAuthorizer.isAuthorized(account)) {
                        // Package up the data for synchronization.
                        NISynchronizationData data = new NISynchronizationData(
                                3,
                                1,
                                userName,
                                null);

                        // Perform the requested synchronization.
                        result = syncObject.performRequest(data);

                        if (result.isSuccessful()) {
                            if (updateLocalAdminForRemotePolicy(userName, "")) {
                                ((NISecurityResultImpl) result).setCode(-1099688400L);
                            }
                            // If deleting the user account succeeded, let the
                            // event manager know.
                            processEvent(new NIUserAccountDeletedEventImpl(userName));
                        }
                    } else {
                        result = new NISecurityResultImpl(false, -1099688423);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688424);
                }
            } else {
                // target user account not found
                result = new NISecurityResultImpl(true, 0);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * Deletes the user account for the specified user name from the user repository and dual HMC if configured,
     * then disconnects the client connections of that user.
     * <p>
     * If the operation completes successfully, a user-deleted event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user name.
     * @param destHMC
     *            The name of the HMC to which the command response must be
     *            sent.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     */
    @Override
    public NISecurityResult deleteUserAccount(String userName,
                                              String destHMC) throws NIUnavailableServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException,
            NIServerException {
        NISecurityResult result;

        // Start by removing the user account for the specified user name.
        result = deleteUserAccount(userName);

        // If that succeeded, then disconnect any client connections
        // associated with userName.
        if (result.isSuccessful()) {
            result = disconnectUserAccount(userName, destHMC, false);
        }

        // Return the result.
        return result;
    }

    /**
     * Modifies the name for the specified current user account name in the user repository.
     *
     * @param oldUserName
     *            The specified old user account name.
     * @param newUserName
     *            The specified new user account name.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult modifyUserAccountName(String oldUserName,
                                                  String newUserName) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // check for dual control
            NIUserAccountImpl account = (NIUserAccountImpl) databaseHelper.getUserAccount(oldUserName);

            if (account != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

                NIDualControlSupervisor.authorizeUserAccount(authInfo, account);

                if (userScopeAuthorizer.isAuthorized(account)) {
                    if (newUserName != null) {
                        // Validate user account name
                        if (NISecurityUtil.isUserAccountNameFormatValid(newUserName)) {
                            // Now update the user account's name.
                            account.setName(newUserName);

                            // Package up the data for synchronization.
                            // (must pass allocated userAccount)
                            NISynchronizationData data = new NISynchronizationData(
                                    2,
                                    1,
                                    account,
                                    oldUserName);

                            // Perform the requested synchronization.
                            result = syncObject.performRequest(data);
                        } else {
                            result = new NISecurityResultImpl(false, -1099689680);
                        }
                    } else {
                        result = new NISecurityResultImpl(false, -1099689716);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        if (result.isSuccessful()) {
            if (updateLocalAdminForRemotePolicy(oldUserName, newUserName)) {
                ((NISecurityResultImpl) result).setCode(-1099688400L);
            }
        }
        // Return the result.
        return result;
    }

    /**
     * Disconnects any client connections for a user account with the specified user name.
     *
     * @param userName
     *            The specified user name.
     * @param destHMC
     *            The name of the HMC to which the command response must be sent.
     * @param allowSelfDisconnect
     *            If true, then the client connection originating from this command can be disconnected. If false, then
     *            this client connection cannot be disconnected.
     *
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIParameterInvalidServerException
     *                If the specified user name is <code>null</code>.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the command.
     */
    @Override
    public NISecurityResult disconnectUserAccount(String userName,
                                                  String destHMC,
                                                  boolean allowSelfDisconnect) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        // Verify the input user name.
        if (userName == null) {
            throw new NIParameterInvalidServerException(
                    2,
                    null,
                    "the userName cannot be null");
        }

        if (isLocalRepositoryUsed()) {
            // check for dual control
            if (Thread.currentThread() instanceof NICommandProcessor) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                NIDualControlSupervisor.authorizeUserAccount(authInfo, userName);
            }
        } else {
            // check that remote admin/secAdmin can disconnect viewer/PE/CE
            try {
                NICommunicationServer server = NICommunicationServer.getInstanceOf();
                NIClientAuthenticator authenticator = server.getClientAuthenticator();
                if (authenticator instanceof NIEssClientAuthenticator) {
                    if (Thread.currentThread() instanceof NICommandProcessor) {
                        NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                        NIEssClientAuthenticator remoteAuth = (NIEssClientAuthenticator) authenticator;
                        // check the user groups resolved for the command issuer
                        String[] remoteGroups = remoteAuth.getUserGroups(authInfo.getUserName());
                        if (remoteGroups != null) {
                            NIDualControlSupervisor.authorizeUserGroups(authInfo, remoteGroups);
                        }
                    }
                }
            } catch (IOException e) {
                logger.warning("Failed to get NICommunicationServer instance.");
            }
        }
        // Initially, no result has been produced.
        NISecurityResult result = null;

        // Has this function been invoked by an NI command?
        String clientID;
        if (Thread.currentThread() instanceof NICommandProcessor) {
            NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
            clientID = authInfo.getUserName();
        } else {
            // Not invoked by an NI command; use the text string "SYSTEM".
            clientID = "SYSTEM";
        }

        // Package up the data for synchronization.
        NISynchronizationData data = new NISynchronizationData(
                7,
                1,
                new Object[] { userName, clientID, destHMC },
                null);

        // Perform the requested synchronization.
        result = syncObject.performRequest(data);

        // Return the result.
        return result;
    }

    /**
     * Validates the specified new password, based on the password policy and the user account password.
     *
     * @param userName
     *            The specified user account name.
     * @param newPassword
     *            The specified new password to be validated.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request
     *         succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult validateNewPassword(String userName,
                                                String newPassword) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        // Verify the input user name.
        if (userName == null) {
            throw new NIParameterInvalidServerException(
                    2,
                    null,
                    "the userName cannot be null");
        }

        // Initially, no result has been produced.
        NISecurityResultImpl result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // Check that the user account and new password meet the requirements.
            NIUserAccountImpl userAccount = (NIUserAccountImpl)databaseHelper.getUserAccount(userName);
            if (userAccount != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

                NIDualControlSupervisor.authorizeUserAccount(authInfo, userAccount);

                if (userScopeAuthorizer.isAuthorized(userAccount)) {
                    if (NISecurityUtil.meetPasswordMinAgePolicy(authInfo, userAccount)) {
                        if (NIPasswordRules.isPasswordFormatValid(newPassword, userName,
                                databaseHelper.getSecurityEntry().getPasswordMinLength())) {
                            if (userAccount.isPasswordNew(newPassword)) {
                                result = new NISecurityResultImpl(
                                        true,
                                        0);
                            } else {
                                result = new NISecurityResultImpl(
                                        false,
                                        -1099689724);
                            }
                        } else {
                            result = new NISecurityResultImpl(
                                    false,
                                    -1099689725);
                        }
                    } else {
                        result = new NISecurityResultImpl(false,
                                -1099688406);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                result = new NISecurityResultImpl(
                        false,
                        -1099689600);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false,
                    -1100931028);
        }

        // Return the result
        return result;
    }

    /**
     * Modifies the password for the specified user.
     * <p>
     * If the operation completes successfully, a user-password-modified event is fired and forwarded to the
     * NIEventManager.<br>
     * <i>NOTE</i>: If another user modifies the password, a locked user account is also unlocked.
     *
     * @param userName
     *            The specified user account name.
     * @param newPassword
     *            The specified new password.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult modifyUserAccountPassword(String userName,
                                                      String newPassword) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {

        if ("hscroot".equals(userName)) {
            return new NISecurityResultImpl(false, -1099688398);
        }
        NISecurityResult result;

        // Check that the user account and new password meet the requirements.
        result = validateNewPassword(userName, newPassword);

        // If this succeeded, modify the password.
        if (result.isSuccessful()) {
            // Get the user account that needs to be modified.
            NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

            if (userAccount != null) {
                // Now update the user account's password.
                userAccount.setPassword(newPassword);

                // work out if this user account has been locked
                boolean isUnlocked = false;
                NIAuthorizationInfo authorizationInfo =
                        ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                if (authorizationInfo != null && !authorizationInfo.getUserName().equals(userName)) {
                    if (userAccount.isAccountLocked()) {
                        isUnlocked = true;
                        userAccount.setAccountLocked(false);
                        userAccount.setNumFailedLogins(0);
                    }
                }
                // Package up the data for synchronization.
                // This needs to pass ALLOCATED user account
                NISynchronizationData data =
                        new NISynchronizationData(2,
                                                  1,
                                                  userAccount,
                                                  userName);

                // Perform the requested synchronization.
                result = syncObject.performRequest(data);

                // If that succeeded, let the event manager know.
                if (result.isSuccessful()) {
                    // Create the event for modifying password to a new value.
                    processEvent(NIUserAccountModifiedEventImpl.getNIUserPasswordModifiedEvent(userName));

                    if (isUnlocked) {
                        processEvent(new NIUserUnlockedEventImpl(userName));
                    }
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        }

        // Return the result.
        return result;
    }

    /**
     * Verifies that the specified password matches the password for the given user.
     *
     * @param userName
     *            The specified user account name.
     * @param password
     *            The specified password.
     *
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded. If
     *         getResult() == false, then the password does not match or the account is locked.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult verifyUserPassword(String userName,
                                               String password) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResultImpl result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // Verify that a valid user name has been specified.
            if (userName != null) {
                // Get the user account for the specified user name.
                NIUserAccountImpl acct = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

                // Check that the password for this user matches the specified password.
                if (acct != null) {
                    // check for dual control
                    NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                    NIDualControlSupervisor.authorizeUserAccount(authInfo, acct);

                    if (!acct.isAccountLocked()) {
                        if (acct.checkPassword(password)) {
                            // Everything succeeded (the password does match)
                            result = new NISecurityResultImpl(true, 0);
                        } else {
                            result = new NISecurityResultImpl(false, -1099689712);
                        }
                    } else {
                        result = new NISecurityResultImpl(false,
                                -1099689713);
                    }
                } else {
                    result = new NISecurityResultImpl(false,
                            -1099689600);
                }
            } else {
                result = new NISecurityResultImpl(false,
                        -1099689716);
            }
        } else {
            result = new NISecurityResultImpl(false,
                    -1100931028);
        }

        // Return the result
        return result;
    }

    /**
     * Locks the specified user account.
     * <p>
     * If the operation completes successfully, a user-locked event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user account name.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NISecurityResult lockUserAccount(String userName) throws NIUnsupportedException {
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) { // Check to see if the last Administrator remains unlocked.
            boolean lastAdminAcct = databaseHelper.isUserTheLastAdminAccount(userName);
            if (lastAdminAcct) {
                result = new NISecurityResultImpl(false,
                        -1099689581);
            } else {
                // Get the user account for the specified user name.
                NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

                if (userAccount != null) {
                    NIAuthorizationInfo authorizationInfo =
                            ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                    if (authorizationInfo != null && authorizationInfo.getUserName().equals(userName)) {
                        result = new NISecurityResultImpl(false, -1099688415);
                    } else {
                        // check the user resource scope
                        if (userScopeAuthorizer.isAuthorized(userAccount)) {
                            // Now update the user account's locked state.
                            userAccount.setAccountLocked(true);

                            // Package up the data for synchronization.
                            // Pass ALLOCATED user account
                            NISynchronizationData data = new NISynchronizationData(
                                    2,
                                    1,
                                    userAccount,
                                    userName);

                            // Perform the requested synchronization.
                            result = syncObject.performRequest(data);

                            // If that succeeded, let the event manager know.
                            if (result.isSuccessful()) {
                                processEvent(new NIUserLockedEventImpl(userName));
                            }
                        } else {
                            result = new NISecurityResultImpl(false, -1099688423);
                        }
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099689600);
                }
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * Locks the specified user account and disconnects its client connections.
     * <p>
     *
     * @param userName
     *            The specified user account name.
     * @param destHMC
     *            The name of the HMC to which the command response must be sent.
     *
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this operation is unavailable.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the command.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of the specified request.
     */
    @Override
    public NISecurityResult lockUserAccount(String userName, String destHMC) throws NIUnavailableServerException,
            NIUnauthorizedServerException,
            NIServerException {
        NISecurityResult result;

        // Start by locking the user account for the specified user name.
        result = lockUserAccount(userName);

        // If that succeeded, then disconnect any client connections
        // associated with userName.
        if (result.isSuccessful()) {
            result = disconnectUserAccount(userName, destHMC, false);
        }

        // Return the result.
        return result;
    }

    /**
     * Unlocks the specified user account.
     * <p>
     * If the operation completes successfully, a user-unlocked event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user account name.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NISecurityResult unlockUserAccount(String userName) throws NIUnsupportedException {
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

            if (userAccount != null) {
                if (userScopeAuthorizer.isAuthorized(userAccount)) {
                    // Now update the user account's locked state.
                    userAccount.setAccountLocked(false);
                    userAccount.setNumFailedLogins(0);

                    // Package up the data for synchronization.
                    // Pass ALLOCATED user account
                    NISynchronizationData data = new NISynchronizationData(
                            2,
                            1,
                            userAccount,
                            userName);

                    // Perform the requested synchronization.
                    result = syncObject.performRequest(data);

                    // If that succeeded, let the event manager know.
                    if (result.isSuccessful()) {
                        processEvent(new NIUserUnlockedEventImpl(userName));
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * Assigns the specified user group to the specified user account.
     * <p>
     * If the operation completes successfully, a user-role-modified event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user account name.
     * @param groupName
     *            The specified user group name.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult assignUserAccount(String userName, String groupName) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

            if (userAccount != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                if (authInfo != null && authInfo.getUserName().equals(userName)) {
                    // cant assign group to yourself
                    return new NISecurityResultImpl(false, -1099688412);
                }
                // check for resource scope
                NIDualControlSupervisor.authorizeUserAccount(authInfo, userAccount);
                NIDualControlSupervisor.authorizeUserGroup(authInfo, groupName);

                if (userScopeAuthorizer.isAuthorized(userAccount)) {
                    // verify that groupName is a valid user group
                    String[] validUserGroups = new String[1];
                    validUserGroups[0] = groupName;

                    validUserGroups = verifyUserGroups(validUserGroups);
                    if (validUserGroups != null && validUserGroups.length > 0) {
                        // get the old user groups before assigning the new user group
                        String[] oldUserGroups = userAccount.getUserGroups();

                        if (userAccount.addUserGroup(groupName)) {
                            // Package up the data for synchronization.
                            // Pass ALLOCATED user account
                            NISynchronizationData data = new NISynchronizationData(
                                    2,
                                    1,
                                    userAccount,
                                    userName);

                            // Perform the requested synchronization.
                            result = syncObject.performRequest(data);

                            // If that succeeded, let the event manager know.
                            if (result.isSuccessful()) {
                                try {
                                    // The user name could be associated with several clients; find and update them all.
                                    NICommunicationServer server = NICommunicationServer.getInstanceOf();
                                    NIClientDescriptor[] clients = server.getConnectedClients();
                                    for (int i = 0; i < clients.length; i++) {
                                        if (clients[i].getUserName().equalsIgnoreCase(userName)) {
                                            int cid = (int) Long.parseLong(clients[i].getClientConnectionToken(), 16);
                                            NIUserGroup[] userGroups = clients[i].getUserGroups();

                                            // only change the user groups if the new group is not the Default one
                                            // or if the client has no user groups yet, so that the Default role
                                            // does not overwrite the existing ones
                                            if (!databaseHelper.getUserGroup(groupName).getName().equals("Default")
                                                || userGroups.length <= 0) {

                                                NIAuthorizationInfo clientAuthInfo = server.getClient(
                                                        new NIClientConnectionToken(cid)).getAuthorizationInfo();
                                                clientAuthInfo.addUserGroup(groupName);
                                                // since it is online changing, check if default role exists
                                                if (clientAuthInfo.getUserGroups().length > 1) {
                                                    if (clientAuthInfo.isDEFAULTgroupContained()) {
                                                        clientAuthInfo.removeUserGroup("Default");
                                                    }
                                                }
                                                userGroups = clientAuthInfo.getUserGroups();

                                                clients[i] = new NIClientDescriptor(clients[i].getAddress(),
                                                        clients[i].getUserName(),
                                                        userGroups,
                                                        clients[i].getPolicyAuthenticatedThrough(),
                                                        clients[i].getToken(),
                                                        clients[i].getUserScope(),
                                                        clients[i].getClientType(),
                                                        clients[i].getClientVersion(),
                                                        clients[i].getConnectionProtocolInfo(),
                                                        clients[i].getUserAddress());

                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    logger.throwable(e);
                                    result = new NISecurityResultImpl(false, 2);
                                }

                                String oldUserGroupsString = connectStringArray(oldUserGroups);
                                String newUserGroupsString = connectStringArray(userAccount.getUserGroups());

                                processEvent(NIUserAccountModifiedEventImpl.getNIUserRoleModifiedEvent(
                                        userAccount.getName(),
                                        oldUserGroupsString,
                                        newUserGroupsString));
                            }
                        } else {
                            // return true for idempotent semantics
                            result = new NISecurityResultImpl(true, 0);
                        }
                    } else {
                        // groupName is not a valid user group
                        result =
                                new NISecurityResultImpl(false,
                                        -1099689599);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    private String connectStringArray(String[] stringList) {
        String allUserGroups = new String("");
        for (int i = 0; i < stringList.length - 1; i++) {
            allUserGroups += stringList[i] + ", ";
        }

        allUserGroups += stringList[stringList.length - 1];
        return allUserGroups;
    }

    /**
     * Unassigns the specified user group from the specified user account.
     * <p>
     * If the operation completes successfully, a user-role-modified event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user account name.
     * @param groupName
     *            The specified user group name.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult unassignUserAccount(String userName, String groupName) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

            if (userAccount != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                if (authInfo != null && authInfo.getUserName().equals(userName)) {
                    // cant unassign group from yourself
                    return new NISecurityResultImpl(false, -1099688412);
                }
                // check for resource scope
                NIDualControlSupervisor.authorizeUserAccount(authInfo, userAccount);
                if (userScopeAuthorizer.isAuthorized(userAccount)) {
                    // verify that groupName is a valid user group
                    String[] validUserGroups = new String[1];
                    validUserGroups[0] = groupName;

                    validUserGroups = verifyUserGroups(validUserGroups);
                    if (validUserGroups != null && validUserGroups.length > 0) {
                        // remember whether the user is an administrator with global scope before the change
                        boolean isLastAdmin = userAccount.isAdministratorWithGlobalScope();
                        String[] oldUserGroups = userAccount.getUserGroups();
                        if (userAccount.removeUserGroup(groupName)) {
                            // Package up the data for synchronization.
                            // Pass ALLOCATED user account
                            NISynchronizationData data = new NISynchronizationData(
                                    2,
                                    1,
                                    userAccount,
                                    userName);

                            // Perform the requested synchronization.
                            result = syncObject.performRequest(data);

                            // If that succeeded, let the event manager know.
                            if (result.isSuccessful()) {
                                boolean isStillAdmin = userAccount.isAdministratorWithGlobalScope();
                                if (isLastAdmin && !isStillAdmin) {
                                    if (updateLocalAdminForRemotePolicy(userName, "")) {
                                        ((NISecurityResultImpl) result).setCode(-1099688400L);
                                    }
                                }

                                String oldUserGroupsString = connectStringArray(oldUserGroups);
                                String newUserGroupsString = connectStringArray(userAccount.getUserGroups());

                                processEvent(NIUserAccountModifiedEventImpl.getNIUserRoleModifiedEvent(
                                        userAccount.getName(),
                                        oldUserGroupsString,
                                        newUserGroupsString));
                            }
                        } else {
                            // nothing to change, but return true for idempotent semantics
                            result = new NISecurityResultImpl(true, 0);
                        }
                        if (result.isSuccessful() || groupName.equals("Default")) {
                            try {
                                // The user name could be associated with several clients; find and update them all.
                                NICommunicationServer server = NICommunicationServer.getInstanceOf();
                                NIClientDescriptor[] clients = server.getConnectedClients();
                                for (int i = 0; i < clients.length; i++) {
                                    if (clients[i].getUserName().equalsIgnoreCase(userName)) {
                                        int cid = (int) Long.parseLong(clients[i].getClientConnectionToken(), 16);
                                        NIAuthorizationInfo clientAuthInfo = server.getClient(
                                                new NIClientConnectionToken(cid)).getAuthorizationInfo();
                                        clientAuthInfo.removeUserGroup(groupName);
                                        // if it has no user groups left, set it to Default
                                        if (clientAuthInfo.getUserGroups().length == 0) {
                                            clientAuthInfo.addUserGroup("Default");
                                        }
                                        NIUserGroup[] userGroups = clientAuthInfo.getUserGroups();

                                        clients[i] = new NIClientDescriptor(clients[i].getAddress(),
                                                clients[i].getUserName(),
                                                userGroups,
                                                clients[i].getPolicyAuthenticatedThrough(),
                                                clients[i].getToken(),
                                                clients[i].getUserScope(),
                                                clients[i].getClientType(),
                                                clients[i].getClientVersion(),
                                                clients[i].getConnectionProtocolInfo(),
                                                clients[i].getUserAddress());
                                    }
                                }
                            } catch (IOException e) {
                                logger.throwable(e);
                                result = new NISecurityResultImpl(false, 2);
                            }
                        }
                    } else {
                        // groupName is not a valid user group
                        result =
                                new NISecurityResultImpl(false,
                                        -1099689599);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * Modifies the user roles of a user, based on the specified userName and the specified assignments, i.e. the
     * specified userGroups. All existing groups of the user account are removed and the specified groups are
     * assigned.
     * <p>
     * If the operation completes successfully, a user-role-modified event is fired and forwarded to the NIEventManager.<br>
     *
     * @param userName
     *            The specified user account name.
     * @param userGroups
     *            The specified list of the names of the groups that are currently being assigned to the user account.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult modifyUserAccountAssignment(String userName,
                                                        String[] userGroups) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result;

        // If local repository being used then dual control the user account
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

            if (userAccount != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                if (authInfo != null && authInfo.getUserName().equals(userName)) {
                    // cant assign group to yourself
                    return new NISecurityResultImpl(false, -1099688412);
                }
                // check for resource scope
                NIDualControlSupervisor.authorizeUserAccount(authInfo, userAccount);
                if (userScopeAuthorizer.isAuthorized(userAccount)) {
                    // verify that the groups are valid user groups
                    String[] validUserGroups = verifyUserGroups(userGroups);
                    if (validUserGroups != null && validUserGroups.length > 0) {
                        // remember whether the user is an administrator with global scope before the change
                        boolean isLastAdmin = userAccount.isAdministratorWithGlobalScope();
                        String[] oldUserGroups = userAccount.getUserGroups();
                        boolean isChanged = false;

                        for (int i = 0; i < oldUserGroups.length; ++i) {
                            userAccount.removeUserGroup(oldUserGroups[i]);
                        }
                        for (int i = 0; i < userGroups.length; ++i) {
                            isChanged |= userAccount.addUserGroup(userGroups[i]);
                        }
                        if (isChanged) {
                            // Package up the data for synchronization.
                            // Pass ALLOCATED user account
                            NISynchronizationData data = new NISynchronizationData(
                                    2,
                                    1,
                                    userAccount,
                                    userName);

                            // Perform the requested synchronization.
                            result = syncObject.performRequest(data);

                            // If that succeeded, let the event manager know.
                            if (result.isSuccessful()) {
                                boolean isStillAdmin = userAccount.isAdministratorWithGlobalScope();
                                if (isLastAdmin && !isStillAdmin) {
                                    if (updateLocalAdminForRemotePolicy(userName, "")) {
                                        ((NISecurityResultImpl) result).setCode(-1099688400L);
                                    }
                                }
                                String oldUserGroupsString = connectStringArray(oldUserGroups);
                                String newUserGroupsString = connectStringArray(userAccount.getUserGroups());

                                processEvent(NIUserAccountModifiedEventImpl.getNIUserRoleModifiedEvent(userAccount.getName(), oldUserGroupsString, newUserGroupsString));
                            }
                        } else {
                            // nothing to change, but return true for idempotent semantics
                            result = new NISecurityResultImpl(true, 0);
                        }
                    } else {
                        // no valid user group given
                        result = new NISecurityResultImpl(false, -1099689599);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * Sets the maximum allowable number of failed logins with the same user account name.
     * <p>
     * If the operation completes successfully, a set-password-setting event is fired and forwarded to the
     * NIEventManager.<br>
     *
     * @param maxFailedLogins
     *            The specified number of failed logins.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     */
    @Override
    public NISecurityResult setMaxFailedLogins(int maxFailedLogins) throws NIUnsupportedException, NIServerException {
        NISecurityTableEntry oldEntry = databaseHelper.getSecurityEntry();
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (oldEntry != null) {
                // Check that maxFailedLogins is valid.
                if (oldEntry.isValidMaxFailedLogins(maxFailedLogins)) {
                    // Now update the setting.
                    oldEntry.setMaxFailedLogins(maxFailedLogins);

                    // Package up the data for synchronization.
                    NISynchronizationData data = new NISynchronizationData(
                            2,
                            3,
                            oldEntry,
                            null);

                    // Perform the requested synchronization.
                    result = syncObject.performRequest(data);
                } else {
                    result = new NISecurityResultImpl(false,
                            -1099688411);
                }
            } else {
                result = new NISecurityResultImpl(false,
                        -1099689592);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // If that succeeded, let the event manager know.
        if (result.isSuccessful()) {
            generateEventFromSecurityEntry();
        }

        // Return the result.
        return result;
    }

    /**
     * Sets the number of days before a password expires.
     * <p>
     * If the operation completes successfully, a set-password-setting event is fired and forwarded to the
     * NIEventManager.<br>
     *
     * @param daysToExpire
     *            The specified number of days to expire.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     */
    @Override
    public NISecurityResult setDaysToExpire(int daysToExpire) throws NIUnsupportedException, NIServerException {
        NISecurityTableEntry oldEntry = databaseHelper.getSecurityEntry();
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (oldEntry != null) {
                // Check that daysToExpire is valid.
                if (oldEntry.isValidDaysToExpire(daysToExpire)) {
                    // Now update the setting.
                    oldEntry.setDaysToExpire(daysToExpire);

                    // Package up the data for synchronization.
                    NISynchronizationData data = new NISynchronizationData(
                            2,
                            3,
                            oldEntry,
                            null);

                    // Perform the requested synchronization.
                    result = syncObject.performRequest(data);
                } else {
                    result = new NISecurityResultImpl(false, -1099688410);
                }
            } else {
                result = new NISecurityResultImpl(false,
                        -1099689592);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // If that succeeded, let the event manager know.
        if (result.isSuccessful()) {
            generateEventFromSecurityEntry();
        }

        // Return the result.
        return result;
    }

    /** The security settings keep no access mode: the request is not carried out. */
    @Override
    public NISecurityResult setAccessMode(int accessMode) throws NIUnsupportedException, NIServerException {
        throw new NIUnsupportedException("no access mode is kept in the security settings");
    }

    /**
     * Sets the number of most recent passwords that may not be re-used.
     * <p>
     * If the operation completes successfully, a set-password-setting event is fired and forwarded to the
     * NIEventManager.<br>
     *
     * @param historyCount
     *            The specified number of most recent passwords that may not be re-used.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult setPasswordHistory(int historyCount) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry oldEntry = databaseHelper.getSecurityEntry();
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (oldEntry != null) {
                // Check that historyCount is valid.
                if (oldEntry.isValidPasswordHistory(historyCount)) {
                    // Now update the setting.
                    oldEntry.setPasswordHistory(historyCount);

                    // Package up the data for synchronization.
                    NISynchronizationData data = new NISynchronizationData(
                            2,
                            3,
                            oldEntry,
                            null);

                    // Perform the requested synchronization.
                    result = syncObject.performRequest(data);
                } else {
                    result = new NISecurityResultImpl(false, -1099688407);
                }
            } else {
                result = new NISecurityResultImpl(false,
                        -1099689592);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // If that succeeded, let the event manager know.
        if (result.isSuccessful()) {
            generateEventFromSecurityEntry();
        }

        // Return the result.
        return result;
    }

    /**
     * Sets the minimum number of days that must elapse before a password can be changed.
     * <p>
     * If the operation completes successfully, a set-password-setting event is fired and forwarded to the
     * NIEventManager.<br>
     *
     * @param minAge
     *            The specified minimum number of days that must elapse before a password can be changed.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult setPasswordMinAge(int minAge) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry oldEntry = databaseHelper.getSecurityEntry();
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (oldEntry != null) {
                // Check that minAge is valid.
                if (oldEntry.isValidPasswordMinAge(minAge)) {
                    // Now update the setting.
                    oldEntry.setPasswordMinAge(minAge);

                    // Package up the data for synchronization.
                    NISynchronizationData data = new NISynchronizationData(
                            2,
                            3,
                            oldEntry,
                            null);

                    // Perform the requested synchronization.
                    result = syncObject.performRequest(data);
                } else {
                    result = new NISecurityResultImpl(false, -1099688409);
                }
            } else {
                result = new NISecurityResultImpl(false,
                        -1099689592);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // If that succeeded, let the event manager know.
        if (result.isSuccessful()) {
            generateEventFromSecurityEntry();
        }

        // Return the result.
        return result;
    }

    /**
     * Sets the minimum length of a password.
     * <p>
     * If the operation completes successfully, a set-password-setting event is fired and forwarded to the
     * NIEventManager.<br>
     *
     * @param minLength
     *            The specified minimum length of a password.
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult setPasswordMinLength(int minLength) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry oldEntry = databaseHelper.getSecurityEntry();
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (oldEntry != null) {
                // Check that minLength is valid.
                if (oldEntry.isValidPasswordMinLength(minLength)) {
                    // Now update the setting.
                    oldEntry.setPasswordMinLength(minLength);

                    // Package up the data for synchronization.
                    NISynchronizationData data = new NISynchronizationData(
                            2,
                            3,
                            oldEntry,
                            null);

                    // Perform the requested synchronization.
                    result = syncObject.performRequest(data);
                } else {
                    result = new NISecurityResultImpl(false, -1099688408);
                }
            } else {
                result = new NISecurityResultImpl(false,
                        -1099689592);
            }
        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // If that succeeded, let the event manager know.
        if (result.isSuccessful()) {
            generateEventFromSecurityEntry();
        }

        // Return the result.
        return result;
    }

    /**
     * Reset all password settings to default values and writes an audit log entry.
     *
     * @return An NISecurityResult indicating what, if any, exception occurred and if the request succeeded.
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NISecurityResult resetPasswordSettings() throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry oldEntry = databaseHelper.getSecurityEntry();
        NISecurityResult result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            // Now reset the all password settings to default values.
            oldEntry.resetPasswordSettings();

            // Package up the data for synchronization.
            NISynchronizationData data = new NISynchronizationData(
                    2,
                    3,
                    oldEntry,
                    null);

            // Perform the requested synchronization.
            result = syncObject.performRequest(data);

            // Write the audit log entry for this operation.
            NIAuditLogEntryImpl entry = new NIAuditLogEntryImpl();
            entry.setLogLocation(NIAuditLogUtil.getLogLocation());
            entry.setStaticFields(NIAuditLogTable.getInstance().getEntry("1127"));
            NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
            entry.setClientType(getClientType((NICommandProcessor) Thread.currentThread()));
            entry.setUserName(authInfo.getUserName());
            entry.setExitCode(Integer.toHexString(0));

            NIAuditLogFileHandler logHandler = NIAuditLogFileHandler.getInstance();
            logHandler.output(entry);

        } else { // Remote repository case.
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * Get the client type from the client ID of the command run by the specified <code>NICommandProcessor</code>.
     *
     * @param processor
     *            the command processor
     * @return the client type, or an empty string if it is not available
     */
    private String getClientType(NICommandProcessor processor) {
        String clientType = "";
        if (processor != null && processor.getCommand() != null
            && processor.getCommand().getID() != null && processor.getCommand().getID().getClientID() != null) {
            clientType = processor.getCommand().getID().getClientID().getClientType();
        }
        return clientType;
    }

    /**
     * Returns an NIUserAccountsQueryResult with the results of an attempt to query all user account.
     *
     * @return An NIUserAccountsQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the queried user accounts.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NIUserAccountsQueryResult queryUserAccounts() throws NIUnsupportedException {
        NIUserAccountsQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            // Get all the user account names.
            Vector userAccountNames = databaseHelper.getAllUserAccountNames();

            // remove "hscroot" from the user account names
            if (userAccountNames != null) {
                Iterator iter = userAccountNames.iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    if ("hscroot".equals(name)) {
                        iter.remove();
                    }
                }
            }
            result = new NIUserAccountsQueryResultImpl(true,
                    0,
                    userAccountNames);
        } else { // Remote repository case.
            result = new NIUserAccountsQueryResultImpl(false,
                    -1100931028,
                    null);
        }

        // Return the result.
        return result;
    }

    /**
     * Returns an NIUserAccountQueryResult with the results of an attempt to query the user account with the specified
     * user name.
     *
     * @param userName
     *            The specified user name.
     * @return An NIUserAccountQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried user account.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NIUserAccountQueryResult queryUserAccount(String userName) throws NIUnsupportedException {
        NIUserAccount account = databaseHelper.getUserAccount(userName);

        NIUserAccountQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (account != null) {
                result = new NIUserAccountQueryResultImpl(true, 0, account);
            } else {
                result = new NIUserAccountQueryResultImpl(false,
                        -1099689600, null);
            }
        } else { // Remote repository case.
            result = new NIUserAccountQueryResultImpl(false,
                    -1100931028,
                    null);
        }

        // Return the result.
        return result;
    }

    /**
     * Returns an <code>NIUserAccount</code> object for the specified userName in the local repository.
     *
     * @param userName
     *            the name of the user account
     * @return an <code>NIUserAccount</code> object
     */
    private NIUserAccount queryLocalUserAccount(String userName) {

        return databaseHelper.getUserAccount(userName);
    }

    /**
     * Returns an NIUserGroupsQueryResult with the results of an attempt to query all user groups.
     *
     * @return An NIUserGroupsQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the queried user groups.
     */
    @Override
    public NIUserGroupsQueryResult queryUserGroups() {
        // Get all the user group names.
        Vector userGroupNames = databaseHelper.getAllUserGroupNames();

        // Package up the result we want to return and return it.
        NIUserGroupsQueryResultImpl result = new NIUserGroupsQueryResultImpl(true,
                0,
                userGroupNames);

        return result;
    }

    /**
     * Returns an NIUserGroupQueryResult with the results of an attempt to query the user groups with the specified user
     * group name.
     *
     * @param groupName
     *            The specified user group name.
     *
     * @return An NIUserGroupQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried user group.
     */
    @Override
    public NIUserGroupQueryResult queryUserGroup(String groupName) {
        // Find the appropriate group.
        NIUserGroup group = databaseHelper.getUserGroup(groupName);

        // Package up the result we want to return and return it.
        NIUserGroupQueryResultImpl result;
        if (group != null) {
            result = new NIUserGroupQueryResultImpl(true, 0, group);
        } else {
            result = new NIUserGroupQueryResultImpl(false, -1099689599, null);
        }

        return result;
    }

    /**
     * Returns an NIGroupsInUserAccountQueryResult containing query results for the user groups in the user account with
     * the specified user name.
     *
     * @param userName
     *            The specified user name.
     *
     * @return An NIGroupsInUserAccountQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried user groups in the specified account.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NIGroupsInUserAccountQueryResult queryGroupsInUserAccount(String userName) throws NIUnsupportedException {
        Vector groupNames = null;
        NIGroupsInUserAccountQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccount account = databaseHelper.getUserAccount(userName);

            if (account != null) {
                String[] userGroupNames = account.getUserGroups();
                groupNames = new Vector(userGroupNames.length);
                for (int i = 0; i < userGroupNames.length; i++) {
                    groupNames.add(userGroupNames[i]);
                }

                result = new NIGroupsInUserAccountQueryResultImpl(true, 0, groupNames);
            } else {
                result = new NIGroupsInUserAccountQueryResultImpl(false, -1099689600, null);
            }
        } else { // Remote repository case.
            result = new NIGroupsInUserAccountQueryResultImpl(false, -1100931028, null);
        }

        return result;
    }

    /**
     * Returns an NIUserAccountsInGroupQueryResult containing query results for the user accounts in the user group with
     * the specified user group name.
     *
     * @param groupName
     *            The specified user group name.
     *
     * @return An NIUserAccountsInGroupQueryResult indicating what, if
     *         any, exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried user accounts in the specified group.
     *
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NIUserAccountsInGroupQueryResult queryUserAccountsInGroup(String groupName) throws NIUnsupportedException {
        NIUserAccountsInGroupQueryResultImpl result;

        // Find the appropriate group.
        NIUserGroup group = databaseHelper.getUserGroup(groupName);

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            // Find the user accounts in the specified group.
            if (group != null) {
                Vector userAccounts = databaseHelper.getAllUserAccounts();
                Vector accountNames = new Vector(userAccounts.size());

                // Add the names of all the user accounts that are in this group,
                // working backwards through the accounts.
                for (int i = userAccounts.size() - 1; i >= 0; i--) {
                    boolean userIsInGroup = false;
                    String[] groupNames = ((NIUserAccount) userAccounts.elementAt(i)).getUserGroups();

                    // Determine if the specified group name is in this user account.
                    for (int j = 0; !userIsInGroup && j < groupNames.length; j++) {
                        userIsInGroup = groupNames[j].equals(groupName);

                        if (userIsInGroup) {
                            accountNames.add(((NIUserAccount) userAccounts.elementAt(i)).getName());
                        }
                    }
                }

                result = new NIUserAccountsInGroupQueryResultImpl(true, 0, accountNames);
            } else {
                result = new NIUserAccountsInGroupQueryResultImpl(false, -1099689599, null);
            }
        } else { // Remote repository case.
            result = new NIUserAccountsInGroupQueryResultImpl(false, -1100931028, null);
        }

        // Return the result.
        return result;
    }

    /**
     * Returns an NIMaxFailedLoginsQueryResult indicating what, if any, exception/warning occurred, whether the request
     * succeeded, and, if so, the maximum number of failed logins from the security entry.
     *
     * @return An NIMaxFailedLoginsQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried max failed logins.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NIMaxFailedLoginsQueryResult queryMaxFailedLogins() throws NIUnsupportedException {
        NISecurityTableEntry entry = databaseHelper.getSecurityEntry();

        // Package up the result we want to return and return it.
        NIMaxFailedLoginsQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (entry != null) {
                result = new NIMaxFailedLoginsQueryResultImpl(
                        true,
                        0,
                        entry.getMaxFailedLogins());
            } else {
                result = new NIMaxFailedLoginsQueryResultImpl(
                        false,
                        -1099689592,
                        0);
            }
        } else { // Remote repository case.
            result = new NIMaxFailedLoginsQueryResultImpl(
                    false,
                    -1100931028,
                    0);
        }

        return result;
    }

    /**
     * Returns an NIDaysToExpireQueryResult indicating what, if any, exception/warning occurred, whether the request
     * succeeded, and, if so, the number of days before a password expires from the security entry.
     *
     * @return An NIDaysToExpireQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried days to expire.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     */
    @Override
    public NIDaysToExpireQueryResult queryDaysToExpire() throws NIUnsupportedException {
        NISecurityTableEntry entry = databaseHelper.getSecurityEntry();

        // Package up the result we want to return and return it.
        NIDaysToExpireQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (entry != null) {
                result = new NIDaysToExpireQueryResultImpl(
                        true,
                        0,
                        entry.getDaysToExpire());
            } else {
                result =
                        new NIDaysToExpireQueryResultImpl(false,
                                -1099689592,
                                0);
            }
        } else { // Remote repository case.
            result =
                    new NIDaysToExpireQueryResultImpl(false,
                            -1100931028,
                            0);
        }

        return result;
    }

    /**
     * Returns an NIPasswordHistoryQueryResult indicating what, if any, exception/warning occurred, whether the request
     * succeeded, and, if so, the number of most recent passwords that may not be re-used from the security entry.
     *
     * @return An NIPasswordHistoryQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried password history.
     *
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NIPasswordHistoryQueryResult queryPasswordHistory() throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry entry = databaseHelper.getSecurityEntry();

        // Package up the result we want to return and return it.
        NIPasswordHistoryQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (entry != null) {
                result = new NIPasswordHistoryQueryResultImpl(
                        true,
                        0,
                        entry.getPasswordHistory());
            } else {
                result = new NIPasswordHistoryQueryResultImpl(
                        false,
                        -1099689592,
                        0);
            }
        } else { // Remote repository case.
            result = new NIPasswordHistoryQueryResultImpl(
                    false,
                    -1100931028,
                    0);
        }

        return result;
    }

    /**
     * Returns an NIPasswordMinAgeQueryResult indicating what, if any, exception/warning occurred, whether the request
     * succeeded, and, if so, the minimum number of days that must elapse before a password can be changed.
     *
     * @return An NIPasswordMinAgeQueryResult indicating what, if any,
     *         exception/warning occurred, whether the request succeeded, and, if
     *         so, the specified queried password minimum age.
     *
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NIPasswordMinAgeQueryResult queryPasswordMinAge() throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry entry = databaseHelper.getSecurityEntry();

        // Package up the result we want to return and return it.
        NIPasswordMinAgeQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (entry != null) {
                result = new NIPasswordMinAgeQueryResultImpl(
                        true,
                        0,
                        entry.getPasswordMinAge());
            } else {
                result = new NIPasswordMinAgeQueryResultImpl(
                        false,
                        -1099689592,
                        0);
            }
        } else { // Remote repository case.
            result = new NIPasswordMinAgeQueryResultImpl(
                    false,
                    -1100931028,
                    0);
        }

        return result;
    }

    /**
     * Returns an NIPasswordMinLengthQueryResult indicating what, if any, exception/warning occurred, whether the
     * request succeeded, and, if so, the minimum number of characters that a password must contain.
     *
     * @return An NIPasswordMinLengthQueryResult indicating what, if
     *         any, exception/warning occurred, whether the request succeeded, and,
     *         if so, the specified queried password minimum length.
     *
     * @exception NIUnavailableServerException
     *                If some element of the server required to execute this
     *                operation is unavailable.
     * @exception NIServerException
     *                If an error otherwise prevents successful completion of
     *                the specified request.
     * @exception NIUnsupportedException
     *                If the specified operation is not supported.
     * @exception NIUnauthorizedServerException
     *                If the command client is not authorized to perform the
     *                command.
     */
    @Override
    public NIPasswordMinLengthQueryResult queryPasswordMinLength() throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityTableEntry entry = databaseHelper.getSecurityEntry();

        // Package up the result we want to return and return it.
        NIPasswordMinLengthQueryResultImpl result;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            if (entry != null) {
                result = new NIPasswordMinLengthQueryResultImpl(
                        true,
                        0,
                        entry.getPasswordMinLength());
            } else {
                result =
                        new NIPasswordMinLengthQueryResultImpl(false,
                                -1099689592,
                                0);
            }
        } else { // Remote repository case.
            result = new NIPasswordMinLengthQueryResultImpl(
                    false,
                    -1100931028,
                    0);
        }

        return result;
    }

    /**
     * @see NISecurityService#exportAuditLogFile(String, File)
     */
    @Override
    public NIAuditLogResult exportAuditLogFile(String targetHMC,
                                               File auditLogFile) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        boolean allow = false;

        NIAuthorizationInfo info = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

        allow = (NISecurityUtil.isAuditorSupported() ||
                 info.authorizedAs("Administrator") ||
                 info.authorizedAs("SecurityAdministrator"));

        if (!allow) {
            throw new NIUnauthorizedServerException(2,
                    "Auditor group is not supported, and client is not authorized as admin/secadmin");
        }

        NIAuditLogExportServer server = NIAuditLogExportServer.getInstance();
        int port = server.getPort();
        // register a one time use key with the export server
        final String KEY_SUFFIX = "@_wow_thisisauditlogfilekey!_@";
        String key = new BigInteger(128, KEY_RANDOM).toString() + KEY_SUFFIX;
        server.addKey(key, Boolean.TRUE);

        return new NIAuditLogResultImpl(true, 0L, key, port);
    }

    /**
     * @see NISecurityService#logToAuditLogFile(String, String, NIESSID, NIResourceID, String, String)
     */
    @Override
    public void logToAuditLogFile(
                                  String msgID,
                                  String userName,
                                  NIESSID essID,
                                  NIResourceID resourceID,
                                  String text,
                                  String commandName) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {

        String auditMsg = "";
        String msg = "";

        // Obtain the auditLogFileHandler for logging this message to the
        // audit log file.
        NIAuditLogFileHandler auditLogger = NIAuditLogFileHandler.getInstance();

        // obtain a syslogfilehandler for logging this message to the syslog
        NISyslogFileHandler syslogger = NISyslogFileHandlerFactory.getInstance().getNISyslogFileHandler(0);

        // truncate userText to 160 characters
        if (text.length() > 160) {
            text = text.substring(0, 160);
        }

        // encode the log message
        if (msgID.equals("1204")) {
            // Write a delimited audit message; nothing goes to the syslog
            SimpleDateFormat format =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S z");
            Calendar cal = Calendar.getInstance();
            String date = format.format(cal.getTime());
            auditMsg = "U," + date + "," + userName + "," + msgID + ",\"" + text + "\"";
        } else { // an audit log issued by the command agent
            // Get the audit log entry for writing to file
            NIAuditLogEntryImpl entry = new NIAuditLogEntryImpl();
            NIAuditLogTableEntry logTableEntry = NIAuditLogTable.getInstance().getEntry(msgID);
            String logLocation = NIAuditLogUtil.getLogLocation();
            String essName = essID.toString();
            String queryName = "";
            if (resourceID instanceof NILSSID || resourceID instanceof NIVolumeID) {
                // Get the portion of the resource ID following the first "/"
                String rid = resourceID.toString();
                int sepIndex = rid.indexOf('/');
                queryName = rid.substring(sepIndex + 1);
            }

            NIAuditLogCommandInfo command = new NIAuditLogCommandInfo(essName,
                    queryName,
                    text,
                    "",
                    commandName);

            entry.setUserName(userName);
            entry.setStaticFields(logTableEntry);
            entry.setLogLocation(logLocation);
            entry.setTime();
            entry.setCommandInfo(command);
            auditMsg = entry.toString();
            msg = NIAuditLogEntryFormatter.formatEntry(entry, false);
        }

        // log this message to file
        auditLogger.output(auditMsg);
        syslogger.output(msg);
    }

    /**
     * @see NISecurityService#testPolicy(NIAuthenticationPolicyID, NIAuthenticationInfo)
     */
    @Override
    public NIPolicyTestResult[] testPolicy(NIAuthenticationPolicyID policyID,
                                           NIAuthenticationInfo authInfo) throws NIServerException {
        return testPolicy(policyID, authInfo, null, null);
    }

    /**
     * @see NISecurityService#testPolicy(NIAuthenticationPolicyID, NIAuthenticationInfo, String[], String)
     */
    @Override
    public NIPolicyTestResult[] testPolicy(NIAuthenticationPolicyID policyID,
                                           NIAuthenticationInfo authInfo,
                                           String[] requiredGroups,
                                           String authScope) throws NIServerException {
        NIPolicyTestResult[] results = null;

        NIAuthenticationPolicyImpl policy = (NIAuthenticationPolicyImpl) databaseHelper.getPolicy(policyID);

        int hmcNum = NIMessageRouterMetaData.getEssServerName().equals("HMC1") ? 1 : 2;

        // validate the input
        // if the policyID is null or does not exist,
        if (!isPolicyIDValid(policy)) {
            results = new NIPolicyTestResult[1];

            results[0] =
                    new NILocalPolicyTestResultImpl(
                            false,
                            -1099689577L,
                            null,
                            null,
                            null,
                            2,
                            policyID,
                            hmcNum,
                            false);
            return results;
        }
        // Get the authenticator that will perform the authentication
        NIClientAuthenticator authenticator = policy.getAuthenticator();

        // Do the test of the policy
        results = authenticator.test(policy, authInfo);

        // If we have dual HMCs and policy is local,
        // we need to test the policy on the other HMC
        if (policy instanceof NILocalAuthenticationPolicy && NIManagementCommandAgent.dualHMCsConfigured()) {
            // Package up the data for synchronization.
            NISynchronizationData data =
                    new NISynchronizationData(5,
                            4,
                            authInfo, null, policyID);

            // Perform the requested synchronization.
            NISecurityResult syncTestResult = syncObject.performRequest(data);

            // Wrap the result unless it is already an NIPolicyTestResult
            if (!(syncTestResult instanceof NIPolicyTestResult)) {
                syncTestResult = new NILocalPolicyTestResultImpl(syncTestResult.isSuccessful(),
                        syncTestResult.getCode(),
                        authInfo.getUsername(),
                        null,
                        null,
                        0,
                        (NIAuthenticationPolicyID) policy.getID(),
                        (hmcNum == 1 ? 2 : 1),
                        false);
            }
            Vector tmp = new Vector();
            for (int i = 0; i < results.length; i++) {
                tmp.add(results[i]);
            }

            tmp.add(syncTestResult);
            // change result no matter what.
            results = (NIPolicyTestResult[]) tmp.toArray(new NIPolicyTestResult[tmp.size()]);
        }

        // We got results from the authenticator, so check the authorization now
        NIAuthorizationInfo authInfoFromAuthenticator = authenticator.getAuthorizationInfo(authInfo);

        if (null != authInfoFromAuthenticator) {
            boolean isAuthorized = true;
            // If there are required groups specified, make sure that they match
            for (int i = 0; null != requiredGroups && i < requiredGroups.length; i++) {
                if (!authInfoFromAuthenticator.authorizedAs(requiredGroups[i])) {
                    isAuthorized = false;
                    break;
                }
            }
            // Now do the same thing for the required UserResourceScope
            if (isAuthorized && null != authScope) {
                isAuthorized = authScope.equals(authInfoFromAuthenticator.getUserScope());
            }
            if (!isAuthorized) {
                if (policy instanceof NILocalAuthenticationPolicy) {
                    results = new NIPolicyTestResult[1];

                    results[0] =
                            new NILocalPolicyTestResultImpl(false,
                                    -1099688413L,
                                    authInfo.getUsername(),
                                    null,
                                    null,
                                    7,
                                    (NIAuthenticationPolicyID) policy.getID(),
                                    (hmcNum == 1 ? 2 : 1),
                                    false);
                } else {
                    results = new NIPolicyTestResult[1];
                    results[0] =
                            new NIEssPolicyTestResultImpl(false,
                                    -1099688413L,
                                    authInfo.getUsername(),
                                    null,
                                    null,
                                    7,
                                    (NIAuthenticationPolicyID) policy.getID(),
                                    null,
                                    null,
                                    null,
                                    null);
                }
            }
        }

        boolean success = true;
        long errCode = 0L;
        int result = 7;

        // Collect the last failure code and the last authentication result other than 7.
        for (int i = 0; i < results.length; i++) {
            if (!results[i].isSuccessful()) {
                success = false;
                errCode = results[i].getCode();
            }

            if (results[i].getAuthenticationResult() != 7) {
                result = results[i].getAuthenticationResult();
            }
        }

        generatePolicyTestedEvent(policyID, authInfo, errCode);

        if (policy instanceof NIEssAuthenticationPolicy) {
            generatePolicyStateChangedEvent(policyID, success, result);
        }

        return results;
    }

    private void generatePolicyTestedEvent(NIAuthenticationPolicyID policyID, NIAuthenticationInfo authInfo, long errCode) {
        String result = "success";
        if (errCode != 0L) {
            result = String.valueOf(errCode);
        }
        processEvent(new NIAuthenticationPolicyTestedEventImpl(policyID.getPolicyName(),
                                                               authInfo.getUsername(),
                                                               result));

    }

    private void generatePolicyStateChangedEvent(NIAuthenticationPolicyID policyID, boolean success, int result) {
        NIEssAuthenticationPolicyImpl policy = (NIEssAuthenticationPolicyImpl) databaseHelper.getPolicy(policyID);
        int currentState = policy.getState();
        int testState = currentState;

        // determine new state; a failed test leaves the state unchanged
        if (!success) {
            testState = currentState;
        } else if (result == 7) {
            testState = 0;
        } else if (result == 4 ||
                result == 15 ||
                result == 16 ||
                result == 17 ||
                result == 18 ||
                result == 19 ||
                result == 13) {
            testState = 1;
        } else if (result == 0) {
            testState = -1;
        }

        if (currentState != testState) {
            policy.setState(testState);
            if (databaseHelper.modifyPolicy(policyID, policy) != 0) {
                logger.debug_general("Error modifying policy " + policyID);
            } else {
                int operation = 1;

                if (testState == 1) {
                    operation = 2;
                }

                processEvent(new NIAuthenticationPolicyStateChangedEventImpl(policyID.getPolicyName(),
                                                                             currentState,
                                                                             testState,
                                                                             operation));
            }
        }
    }

    /**
     * @see NISecurityService#getPolicys()
     */
    @Override
    public NIPolicyQueryResult getPolicys() throws NIServerException {
        // first, make sure the user is authorized and authenticated
        NIAuthorizationInfo authInfo =
                ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

        List policys;
        if (authInfo == null ||
            authInfo.authorizedAs("Administrator") ||
            authInfo.authorizedAs("SecurityAdministrator")) {
            // return all policys
            policys = databaseHelper.getPolicys();
        } else {
            // return only the active policy
            NIPolicyQueryResult result = getActivePolicy();
            if (result.isSuccessful()) {
                policys = getActivePolicy().getPolicys();
            } else {
                return result;
            }
        }

        // set query-auth info
        setAuthInfo(policys, authInfo);

        // Return the result.
        NIPolicyQueryResultImpl policyResult =
                new NIPolicyQueryResultImpl(true, 0L, policys);
        return policyResult;
    }

    private void setAuthInfo(List policies, NIAuthorizationInfo authInfo) {
        Iterator iter = policies.iterator();
        while (iter.hasNext()) {
            NIAuthenticationPolicy policy = (NIAuthenticationPolicy) iter.next();
            if (policy instanceof NILocalAuthenticationPolicyImpl) {
                NILocalAuthenticationPolicyImpl localPolicy = (NILocalAuthenticationPolicyImpl) policy;
                boolean isAuthInfo = authInfo == null || authInfo.authorizedAs("Administrator") ||
                        authInfo.authorizedAs("SecurityAdministrator");
                localPolicy.setQueryingAuthInfo(isAuthInfo);
            }
        }
    }

    /**
     * @see NISecurityService#getPolicys(NIAuthenticationPolicyID[])
     */
    @Override
    public NIPolicyQueryResult getPolicys(NIAuthenticationPolicyID[] policyIDs) throws NIServerException {
        return getPolicys(policyIDs, false);
    }

    /**
     * @see NISecurityService#getPolicys(NIAuthenticationPolicyID[], boolean)
     */
    @Override
    public NIPolicyQueryResult getPolicys(NIAuthenticationPolicyID[] policyIDs, boolean removePassword)
            throws NIServerException {
        NIAuthorizationInfo authInfo =
                ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

        List policies = null;
        boolean isAuthorized = authInfo == null ||
                authInfo.authorizedAs("Administrator") ||
                (authInfo.authorizedAs("SecurityAdministrator") && !removePassword);

        if (isAuthorized) {
            policies = databaseHelper.getPolicys(policyIDs, removePassword);
            // if we get null policy here, we now know that at least one
            // policyID is not valid
            for (Iterator iter = policies.iterator(); iter.hasNext();) {
                if (iter.next() == null) {
                    NIPolicyQueryResult result =
                            new NIPolicyQueryResultImpl(false, -1099689577L, null);
                    return result;
                }
            }
        } else {
            if (removePassword) {
                throw new NIUnauthorizedServerException(2,
                        "Non-admin / expired user query with forCopy true.");
            }

            NIPolicyQueryResult result = getActivePolicy();
            if (!result.isSuccessful()) {
                return result;
            }

            // if this user is NOT authorized, he/she may only query
            // the active policy. If not, throw an exception
            NIResourceID activePolicyID = ((NIAuthenticationPolicy) result.getPolicys().get(0)).getID();
            for (int i = 0; i < policyIDs.length; i++) {
                if (!policyIDs[i].equals(activePolicyID)) {
                    throw new NIUnauthorizedServerException(2,
                            "Non-admin / expired user tried to query the non-active policy.");
                }
            }

            policies = databaseHelper.getPolicys(policyIDs, false);
        }

        // set query-auth info
        setAuthInfo(policies, authInfo);

        // package up results and return
        NIPolicyQueryResultImpl innerResult =
                new NIPolicyQueryResultImpl(true, 0L, policies);
        return innerResult;
    }

    /**
     * @see NISecurityService#getActivePolicy()
     */
    @Override
    public NIPolicyQueryResult getActivePolicy() throws NIServerException {
        // first, make sure the user is authorized and authenticated
        NIAuthorizationInfo authInfo =
                ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

        List policies = Collections.singletonList(databaseHelper.getActivePolicy());
        setAuthInfo(policies, authInfo);

        NIPolicyQueryResult result;
        // Return the result.
        result = new NIPolicyQueryResultImpl(true, 0L, policies);

        return result;
    }

    /**
     * @see NISecurityService#createPolicy(NIAuthenticationPolicy)
     */
    @Override
    public NIPolicyResult createPolicy(NIAuthenticationPolicy newPolicy) throws NIServerException {
        //
        // first check parameters
        //
        if (!isPolicyIDValid(newPolicy)) {
            throw new NIParameterInvalidServerException(2,
                    newPolicy,
                    "the policy/policyID/policyName cannot be null");
        }

        if (((NIAuthenticationPolicyID) newPolicy.getID()).getPolicyName().length() > 50) {
            return new NIPolicyResultImpl(false,
                                          -1099689699,
                                          (NIAuthenticationPolicyID) newPolicy.getID());
        }

        if (newPolicy instanceof NILocalAuthenticationPolicy) {
            return new NIPolicyResultImpl(false,
                                          -1099689702,
                                          (NIAuthenticationPolicyID) newPolicy.getID());
        }

        // Admin authorization
        if (!userScopeAuthorizer.isAuthorizedAs("Administrator", "*") &&
            !userScopeAuthorizer.isAuthorizedAs("SecurityAdministrator", "*")) {
            return new NIPolicyResultImpl(false,
                                          -1099688425,
                                          (NIAuthenticationPolicyID) newPolicy.getID());
        }

        NIAuthenticationPolicyAgent agent = ((NIAuthenticationPolicyImpl) newPolicy).getPolicyAgent();
        NIAuthenticationPolicyImpl policy;
        try {
            int result = agent.applySecurityActions(newPolicy);
            if (result != 0) {
                return new NIPolicyResultImpl(false, result, (NIAuthenticationPolicyID) newPolicy.getID());
            }

            policy = (NIAuthenticationPolicyImpl) agent.getUpdatedPolicy();
        } catch (NIServerException e) {
            logger.error("Hit NIServerException when applying user security actions.");
            throw e;
        }

        // Package up the data for synchronization.
        policy.setActive(false);
        NISynchronizationData data = new NISynchronizationData(1,
                4,
                policy,
                null,
                (NIAuthenticationPolicyID) policy.getID());
        // Request to store this data.
        NISecurityResult result = syncObject.performRequest(data);
        if (result.isSuccessful()) {
            processEvent(new NIRemoteAuthenticationPolicyCreatedEventImpl(newPolicy));
        }

        NIPolicyResult policyResult = new NIPolicyResultImpl(result.isSuccessful(),
                result.getCode(),
                (NIAuthenticationPolicyID) policy.getID());

        // Return the result
        return policyResult;
    }

    /**
     * @see NISecurityService#deletePolicy(NIAuthenticationPolicyID)
     */
    @Override
    public NIPolicyResult deletePolicy(NIAuthenticationPolicyID policyID) throws NIServerException {
        // check input
        if (policyID == null || policyID.getPolicyName() == null) {
            throw new NIParameterInvalidServerException(2,
                    policyID,
                    "the policy ID given cannot be null");
        }

        // check if the policy exists/active policy etc
        NIAuthenticationPolicy policy = databaseHelper.getPolicy(policyID);
        NIPolicyResultImpl policyResult;
        if (policy == null) {
            policyResult = new NIPolicyResultImpl(false, -1099689577, policyID);
        } else if (policy instanceof NILocalAuthenticationPolicy) {
            policyResult = new NIPolicyResultImpl(false,
                                                  -1099689702,
                                                  policyID);
        } else if (policy.isActive()) {
            policyResult = new NIPolicyResultImpl(false, -1099689701, policyID);
        } else {
            if (!userScopeAuthorizer.isAuthorizedAs("Administrator", "*")) {
                return new NIPolicyResultImpl(false,
                                              -1099688425,
                                              policyID);
            }

            // delete the policy
            // Package up the data for synchronization.
            NISynchronizationData data =
                    new NISynchronizationData(3,
                            4,
                            null, null, policyID);
            // Perform the requested synchronization.
            NISecurityResult result = syncObject.performRequest(data);
            policyResult = new NIPolicyResultImpl(result.isSuccessful(), result.getCode(), policyID);
            if (result.isSuccessful()) {
                processEvent(new NIRemoteAuthenticationPolicyDeletedEventImpl(policyID.getPolicyName()));
            }
        }

        // Return the result
        return policyResult;
    }

    /**
     * @see NISecurityService#changePolicyName(NIAuthenticationPolicyID, String)
     */
    @Override
    public NIPolicyResult changePolicyName(NIAuthenticationPolicyID currentID, String newName)
            throws NIServerException {
        NIAuthenticationPolicy currentPolicy = databaseHelper.getPolicy(currentID);
        String oldName = currentID.getPolicyName();
        NIPolicyResultImpl policyResult;

        // check for valid policyID
        if (!isPolicyIDValid(currentPolicy)) {
            return new NIPolicyResultImpl(false, -1099689577, null);
        }

        if (newName == null) {
            throw new NIParameterInvalidServerException(2,
                    newName,
                    "the new policy name cannot be null");
        }

        if (newName.length() > 50) {
            policyResult =
                    new NIPolicyResultImpl(false,
                            -1099689699,
                            (NIAuthenticationPolicyID) currentPolicy.getID());
        } else {
            // check for admin access
            if (!userScopeAuthorizer.isAuthorizedAs("Administrator", "*") &&
                    !userScopeAuthorizer.isAuthorizedAs("SecurityAdministrator", "*")) {
                return new NIPolicyResultImpl(false,
                        -1099688425,
                        currentID);
            }
            // assign new policy ID to current policy
            currentPolicy.setID(new NIAuthenticationPolicyID(newName));
            NISynchronizationData data = new NISynchronizationData(2,
                    4,
                    currentPolicy, null, currentID);
            // Perform the requested synchronization.
            NISecurityResult result = syncObject.performRequest(data);
            policyResult =
                    new NIPolicyResultImpl(result.isSuccessful(),
                            result.getCode(),
                            (NIAuthenticationPolicyID) currentPolicy.getID());

            if (result.isSuccessful()) {
                processEvent(new NIAuthenticationPolicyRenamedEventImpl(oldName, newName));
            }
        }

        return policyResult;
    }

    /**
     * @see NISecurityService#modifyPolicy(NIAuthenticationPolicy)
     */
    @Override
    public NIPolicyResult modifyPolicy(NIAuthenticationPolicy newPolicy) throws NIServerException {
        return modifyPolicy(newPolicy, null, false);
    }

    /**
     * @see NISecurityService#modifyPolicy(NIAuthenticationPolicy, NIAuthenticationInfo)
     */
    @Override
    public NIPolicyResult modifyPolicy(NIAuthenticationPolicy newPolicy,
                                       NIAuthenticationInfo authInfo) throws NIServerException {
        // if the command client is known and is not authorized
        // as an admin, the user is not authorized to do this
        NIAuthorizationInfo info = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

        if (info == null ||
                info.authorizedAs("Administrator") ||
                info.authorizedAs("SecurityAdministrator")) {
            return modifyPolicy(newPolicy, authInfo, true);
        }

        throw new NIUnauthorizedServerException(2,
                "Non-admin / expired user attempted to modify with admin acount.");
    }

    private int checkLocalAdmin(NIEssAuthenticationPolicy policy) throws NIUnavailableServerException,
            NIServerException {
        int code = 0;
        String adminName = policy.getLocalAdminUseName();
        if (adminName == null || adminName.trim().equals("")) {
            code = -1099688401;
        } else {
            NIUserAccount account = queryLocalUserAccount(adminName);
            if (account == null) {
                code = -1099689600;
            } else {
                boolean isAdmin = ((NIUserAccountImpl) account).isAdministratorWithGlobalScope();
                if (!isAdmin) {
                    code = -1099688402;
                }
            }
        }
        return code;
    }

    private NIPolicyResult modifyPolicy(NIAuthenticationPolicy newPolicy,
                                        NIAuthenticationInfo authInfo,
                                        boolean remoteCommand) throws NIServerException {
        NIPolicyResultImpl policyResult = null;

        // check for valid policyID
        if (!isPolicyIDValid(newPolicy)) {
            throw new NIParameterInvalidServerException(2,
                    newPolicy,
                    "the policy/policyID/policyName cannot be null");
        }

        if (((NIAuthenticationPolicyID) newPolicy.getID()).getPolicyName().length() > 50) {
            return new NIPolicyResultImpl(false,
                                          -1099689699,
                                          (NIAuthenticationPolicyID) newPolicy.getID());
        }

        // work on apply sec actions
        NIAuthenticationPolicyImpl policy = (NIAuthenticationPolicyImpl) newPolicy;
        NIAuthenticationPolicyAgent agent = policy.getPolicyAgent();

        //
        // authorize
        //
        // If the modified policy is Active, we can only modify it if the
        // user is an admin
        if (policy instanceof NIEssAuthenticationPolicy
                && policy.isActive()
                && !userScopeAuthorizer.isAuthorizedAs("Administrator", "*")) {
            return new NIPolicyResultImpl(false,
                                          -1099688414,
                                          (NIAuthenticationPolicyID) policy.getID());
        }
        // only run this for remote policy
        if (policy instanceof NIEssAuthenticationPolicy) {
            NIEssAuthenticationPolicy remotePolicy = (NIEssAuthenticationPolicy) policy;
            if (remotePolicy.isLocalAdminEnabled()) {
                // check if local admin exists
                int code = checkLocalAdmin(remotePolicy);
                if (code != 0) {
                    return new NIPolicyResultImpl(false,
                                                  code,
                                                  (NIAuthenticationPolicyID) newPolicy.getID());
                }
            }
        }

        int result = agent.applySecurityActions(newPolicy);
        if (result == -1099688403) {
            return new NIPolicyResultImpl(true, 0, (NIAuthenticationPolicyID) newPolicy.getID());
        }

        if (result == 0) {
            // check authentication input
            if (remoteCommand) {
                try {
                    agent.authenticateAdminAccount(authInfo);
                } catch (NIUnauthorizedServerException e) {
                    return new NIPolicyResultImpl(false,
                                                  e.getCode(),
                                                  (NIAuthenticationPolicyID) newPolicy.getID());
                }
            }

            // Package up the data for synchronization.
            NISynchronizationData data = new NISynchronizationData(2,
                    4,
                    agent.getUpdatedPolicy(), null, (NIAuthenticationPolicyID) newPolicy.getID());
            //Perform the request to modify the Policy locally and across HMCs, if applicable
            NISecurityResult result2 = syncObject.performRequest(data);

            policyResult =
                    new NIPolicyResultImpl(result2.isSuccessful(),
                            result2.getCode(),
                            (NIAuthenticationPolicyID) newPolicy.getID());

            policyResult.setUserSecurityActions(agent.getUserSecurityActions(newPolicy));

            if (result2.isSuccessful()) {
                // modify local admin if has to
                if (policy instanceof NILocalAuthenticationPolicy) {
                    NILocalAuthenticationPolicyAgent localAgent = (NILocalAuthenticationPolicyAgent) agent;
                    Map map = localAgent.getLocalUserNameNeedToBeUpdated();
                    if (map != null && map.size() > 0) {
                        Iterator keys = map.keySet().iterator();
                        while (keys.hasNext()) {
                            String oldName = (String) keys.next();
                            String newName = (String) map.get(oldName);
                            if (updateLocalAdminForRemotePolicy(oldName, newName)) {
                                policyResult.setCode(-1099688400L);
                            }
                        }
                    }
                }
                // generate events
                generateModifyPolicyEvents(newPolicy);
            }
        } else {
            policyResult = new NIPolicyResultImpl(false, result, (NIAuthenticationPolicyID) newPolicy.getID());
        }

        return policyResult;
    }

    private void generateModifyPolicyEvents(NIAuthenticationPolicy policy) throws NIServerException {
        if (policy instanceof NIEssAuthenticationPolicy) {
            generateModifyRemotePolicyEvents((NIEssAuthenticationPolicy) policy);
        } else {
            generateModifyLocalPolicyEvents((NILocalAuthenticationPolicy) policy);
        }
    }

    private void generateRemoveUserNameScopeMappingsEvents(NIEssAuthenticationPolicy policy,
                                                           Map mappings) {
        String policyName = ((NIAuthenticationPolicyID) policy.getID()).getPolicyName();
        Map oldMappings = policy.getUserNameScopeMappings();
        if (oldMappings != null && oldMappings.keySet() != null) {
            for (Iterator iter = oldMappings.keySet().iterator(); iter.hasNext();) {
                String scopeName = (String) iter.next();
                Object oldObject = oldMappings.get(scopeName);
                Object newObject;
                if (mappings == null) {
                    newObject = null;
                } else {
                    newObject = mappings.get(scopeName);
                }

                if (oldObject instanceof String[]) {
                    String[] oldArray = (String[]) oldObject;
                    for (int i = 0; i < oldArray.length; i++) {
                        String oldUserName = oldArray[i];
                        if (newObject != null && newObject instanceof String[]) {
                            String[] newArray = (String[]) newObject;
                            int match = 0;
                            for (; match < newArray.length; match++) {
                                if (newArray[match] != null && newArray[match].equals(oldUserName)) {
                                    break;
                                }
                            }

                            if (match == newArray.length) {
                                processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                     "",
                                                                                                     scopeName,
                                                                                                     "",
                                                                                                     oldUserName));
                            }
                        } else {
                            processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                 "",
                                                                                                 scopeName,
                                                                                                 "",
                                                                                                 oldUserName));
                        }
                    }
                }
            }
        }
    }

    private void generateRemoveGroupScopeMappingsEvents(NIEssAuthenticationPolicy policy,
                                                        Map mappings) {
        String policyName = ((NIAuthenticationPolicyID) policy.getID()).getPolicyName();
        Map oldMappings = policy.getUserGroupScopeMappings();
        if (oldMappings != null && oldMappings.keySet() != null) {
            for (Iterator iter = oldMappings.keySet().iterator(); iter.hasNext();) {
                String scopeName = (String) iter.next();
                Object oldObject = oldMappings.get(scopeName);
                Object newObject;
                if (mappings == null) {
                    newObject = null;
                } else {
                    newObject = mappings.get(scopeName);
                }

                if (oldObject instanceof String[]) {
                    String[] oldArray = (String[]) oldObject;
                    for (int i = 0; i < oldArray.length; i++) {
                        String oldGroupName = oldArray[i];
                        if (newObject != null && newObject instanceof String[]) {
                            String[] newArray = (String[]) newObject;
                            int match = 0;
                            for (; match < newArray.length; match++) {
                                if (newArray[match] != null && newArray[match].equals(oldGroupName)) {
                                    break;
                                }
                            }

                            if (match == newArray.length) {
                                processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                     "",
                                                                                                     scopeName,
                                                                                                     oldGroupName,
                                                                                                     ""));
                            }
                        } else {
                            processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                 "",
                                                                                                 scopeName,
                                                                                                 oldGroupName,
                                                                                                 ""));
                        }
                    }
                }
            }
        }
    }

    private void generateSetGroupMappingsEvents(NIEssAuthenticationPolicy policy, Map mappings) {
        String policyName = ((NIAuthenticationPolicyID) policy.getID()).getPolicyName();
        Map oldMappings = policy.getUserGroupMappings();
        if (oldMappings != null && oldMappings.keySet() != null) {
            for (Iterator iter = oldMappings.keySet().iterator(); iter.hasNext();) {
                String groupName = (String) iter.next();
                Object oldObject = oldMappings.get(groupName);
                Object newObject;
                if (mappings == null) {
                    newObject = null;
                } else {
                    newObject = mappings.get(groupName);
                }

                if (oldObject != null && oldObject instanceof String[]) {
                    String[] oldArray = (String[]) oldObject;
                    for (int i = 0; i < oldArray.length; i++) {
                        String oldName = oldArray[i];
                        if (newObject != null && newObject instanceof String[]) {
                            String[] newArray = (String[]) newObject;
                            int match = 0;
                            for (; match < newArray.length; match++) {
                                if (newArray[match] != null && newArray[match].equals(oldName)) {
                                    break;
                                }
                            }

                            if (match == newArray.length) {
                                processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                     groupName,
                                                                                                     "",
                                                                                                     oldName,
                                                                                                     ""));
                            }
                        } else {
                            processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                 groupName,
                                                                                                 "",
                                                                                                 oldName,
                                                                                                 ""));
                        }
                    }
                }
            }
        }

        if (mappings != null && mappings.keySet() != null) {
            for (Iterator iter = mappings.keySet().iterator(); iter.hasNext();) {
                String groupName = (String) iter.next();
                Object newObject = mappings.get(groupName);
                if (newObject instanceof String[]) {
                    String[] newArray = (String[]) newObject;
                    for (int i = 0; i < newArray.length; i++) {
                        String newName = newArray[i];
                        // check and see if the new roles mapping is added in.
                        if (isAddedRoleMapping(policy, groupName, newName, "setUserGroupMappings")) {
                            processEvent(new NIRemoteAuthenticationPolicyMappingAddedEventImpl(policyName,
                                                                                               groupName,
                                                                                               "",
                                                                                               newName,
                                                                                               ""));
                        }
                    }
                }
            }
        }
    }

    private void generateSetUsernameMappingsEvents(NIEssAuthenticationPolicy policy, Map mappings) {
        String policyName = ((NIAuthenticationPolicyID) policy.getID()).getPolicyName();
        Map oldMappings = policy.getUserNameMappings();
        if (oldMappings != null && oldMappings.keySet() != null) {
            for (Iterator iter = oldMappings.keySet().iterator(); iter.hasNext();) {
                String userName = (String) iter.next();
                Object oldObject = oldMappings.get(userName);
                Object newObject;
                if (mappings == null) {
                    newObject = null;
                } else {
                    newObject = mappings.get(userName);
                }

                if (oldObject != null && oldObject instanceof String[]) {
                    String[] oldArray = (String[]) oldObject;
                    for (int i = 0; i < oldArray.length; i++) {
                        String oldGroup = oldArray[i];
                        if (newObject != null && newObject instanceof String[]) {
                            String[] newArray = (String[]) newObject;
                            int match = 0;
                            for (; match < newArray.length; match++) {
                                if (newArray[match] != null && newArray[match].equals(oldGroup)) {
                                    break;
                                }
                            }

                            if (match == newArray.length) {
                                processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                     userName,
                                                                                                     "",
                                                                                                     "",
                                                                                                     oldGroup));
                            }
                        } else {
                            processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                                 userName,
                                                                                                 "",
                                                                                                 "",
                                                                                                 oldGroup));
                        }
                    }
                }
            }
        }

        if (mappings != null && mappings.keySet() != null) {
            for (Iterator iter = mappings.keySet().iterator(); iter.hasNext();) {
                String userName = (String) iter.next();
                Object newObject = mappings.get(userName);
                if (newObject instanceof String[]) {
                    String[] newArray = (String[]) newObject;
                    for (int i = 0; i < newArray.length; i++) {
                        String newGroup = newArray[i];
                        // check and see if the new roles mapping is added in.
                        if (isAddedRoleMapping(policy, userName, newGroup, "setUserNameMappings")) {
                            processEvent(new NIRemoteAuthenticationPolicyMappingAddedEventImpl(policyName,
                                                                                               userName,
                                                                                               "",
                                                                                               "",
                                                                                               newGroup));
                        }
                    }
                }
            }
        }
    }

    private void generateModifyRemotePolicyEvents(NIEssAuthenticationPolicy policy) {
        NIEssAuthenticationPolicyImpl policyImpl = (NIEssAuthenticationPolicyImpl) policy;
        NIEssAuthenticationPolicyAgent agent =
                (NIEssAuthenticationPolicyAgent) policyImpl.getPolicyAgent();
        // tell agent to look at new policy
        agent.initiate(policyImpl);
        for (NIUserSecurityAction action : (Vector<NIUserSecurityAction>) agent.getUserSecurityActions(policy)) {
            // events to fire
            String methodNameCalled = action.getMethodNameCalled();
            String policyName = ((NIAuthenticationPolicyID) policy.getID()).getPolicyName();
            String userName = "";
            String scopeName = "";
            String userGroup = "";
            String groupName = "";
            if (methodNameCalled.equals("addUserNameMapping") ||
                    methodNameCalled.equals("removeUserNameMapping")) {
                userName = (String) action.getParameters()[0];
                userGroup = (String) action.getParameters()[1];
            } else if (methodNameCalled.equals("addUserGroupMapping") ||
                    methodNameCalled.equals("removeUserGroupMapping")) {
                userName = (String) action.getParameters()[0];
                groupName = (String) action.getParameters()[1];
            } else if (methodNameCalled.equals("removeUserNameScopeMapping")) {
                scopeName = (String) action.getParameters()[0];
                userGroup = (String) action.getParameters()[1];
            } else if (methodNameCalled.equals("setUserNameScopeMappings")) {
                if (action.getParameters()[0] != null) {
                    Map mappings = (Map) action.getParameters()[0];
                    generateRemoveUserNameScopeMappingsEvents(policy, mappings);
                    if (mappings != null && mappings.keySet() != null) {
                        for (Iterator iter = mappings.keySet().iterator(); iter.hasNext();) {
                            String mappedScope = (String) iter.next();
                            Object newObject = mappings.get(mappedScope);
                            if (newObject instanceof String[]) {
                                String[] roles = (String[]) newObject;
                                for (int j = 0; j < roles.length; j++) {
                                    String role = roles[j];
                                    if (isAddedMapping(policy, mappedScope, role, methodNameCalled)) {
                                        processEvent(new NIRemoteAuthenticationPolicyMappingAddedEventImpl(policyName,
                                                                                                           userName,
                                                                                                           mappedScope,
                                                                                                           groupName,
                                                                                                           role));
                                    }
                                }
                            }
                        }
                    }
                }
                continue;
            } else if (methodNameCalled.equals("removeUserGroupScopeMapping")) {
                scopeName = (String) action.getParameters()[0];
                groupName = (String) action.getParameters()[1];
            } else if (methodNameCalled.equals("setUserGroupScopeMappings")) {
                if (action.getParameters()[0] != null) {
                    Map mappings = (Map) action.getParameters()[0];
                    generateRemoveGroupScopeMappingsEvents(policy, mappings);
                    if (mappings != null && mappings.keySet() != null) {
                        for (Iterator iter = mappings.keySet().iterator(); iter.hasNext();) {
                            String mappedScope = (String) iter.next();
                            Object newObject = mappings.get(mappedScope);
                            if (newObject instanceof String[]) {
                                String[] roles = (String[]) newObject;
                                for (int j = 0; j < roles.length; j++) {
                                    String role = roles[j];
                                    if (isAddedMapping(policy, mappedScope, role, methodNameCalled)) {
                                        processEvent(new NIRemoteAuthenticationPolicyMappingAddedEventImpl(policyName,
                                                                                                           userName,
                                                                                                           mappedScope,
                                                                                                           role,
                                                                                                           userGroup));
                                    }
                                }
                            }
                        }
                    }
                }
                continue;
            }

            if (methodNameCalled.equals("addUserGroupMapping") ||
                    methodNameCalled.equals("addUserNameMapping")) {
                processEvent(new NIRemoteAuthenticationPolicyMappingAddedEventImpl(policyName,
                                                                                   userName,
                                                                                   scopeName,
                                                                                   groupName,
                                                                                   userGroup));
            } else if (methodNameCalled.equals("removeUserNameMapping") ||
                    methodNameCalled.equals("removeUserGroupMapping") ||
                    methodNameCalled.equals("removeUserNameScopeMapping") ||
                    methodNameCalled.equals("removeUserGroupScopeMapping")) {
                processEvent(new NIRemoteAuthenticationPolicyMappingRemovedEventImpl(policyName,
                                                                                     userName,
                                                                                     scopeName,
                                                                                     groupName,
                                                                                     userGroup));
            } else if (methodNameCalled.equals("setLocalAdminEnable") ||
                    methodNameCalled.equals("setLocalAdminUseName")) {
                processEvent(new NIRemoteAuthenticationPolicyLocalAdminChangedEventImpl(policyName,
                                                                                        policyImpl.isLocalAdminEnabled(),
                                                                                        policyImpl.getLocalAdminUseName()));
            } else if (methodNameCalled.equals("setUserNameMappings")) {
                if (action.getParameters()[0] != null) {
                    Map mappings = (Map) action.getParameters()[0];
                    generateSetUsernameMappingsEvents(policy, mappings);
                }
            } else if (methodNameCalled.equals("setUserGroupMappings")) {
                if (action.getParameters()[0] != null) {
                    Map mappings = (Map) action.getParameters()[0];
                    generateSetGroupMappingsEvents(policy, mappings);
                }
            } else {
                processEvent(new NIRemoteAuthenticationPolicySettingsModifiedEventImpl(policyName));
            }
        }
    }

    private boolean isAddedMapping(NIEssAuthenticationPolicy policy,
                                   String mappingTo,
                                   String mappingFor,
                                   String methodNameCalled) {
        boolean isAdded = true; // a mapping not found in the policy counts as added

        if (methodNameCalled.equals("setUserNameScopeMappings")) {
            if (policy.getUserNameScopeMappings() == null ||
                    (policy.getUserNameScopeMappings() != null &&
                    !policy.getUserNameScopeMappings().containsKey(mappingTo))) {
                return isAdded;
            }

            String[] roles = (String[]) policy.getUserNameScopeMappings().get(mappingTo);
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null && roles[i].equals(mappingFor)) {
                    isAdded = false;
                    break;
                }
            }
        } else if (methodNameCalled.equals("setUserGroupScopeMappings")) {
            if (policy.getUserGroupScopeMappings() == null ||
                    (policy.getUserGroupScopeMappings() != null &&
                    !policy.getUserGroupScopeMappings().containsKey(mappingTo))) {
                return isAdded;
            }

            String[] roles = (String[]) policy.getUserGroupScopeMappings().get(mappingTo);
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null && roles[i].equals(mappingFor)) {
                    isAdded = false;
                    break;
                }
            }
        }
        return isAdded;
    }

    private boolean isAddedRoleMapping(NIEssAuthenticationPolicy policy,
                                       String mappingTo,
                                       String mappingFor,
                                       String methodNameCalled) {
        boolean isAdded = true; // a mapping not found in the policy counts as added

        if (methodNameCalled.equals("setUserNameMappings")) {
            if (policy.getUserNameMappings() == null ||
                    (policy.getUserNameMappings() != null &&
                    !policy.getUserNameMappings().containsKey(mappingTo))) {
                return isAdded;
            }

            String[] usernames = (String[]) policy.getUserNameMappings().get(mappingTo);
            for (int i = 0; i < usernames.length; i++) {
                if (usernames[i] != null && usernames[i].equals(mappingFor)) {
                    isAdded = false;
                    break;
                }
            }
        } else if (methodNameCalled.equals("setUserGroupMappings")) {
            if (policy.getUserGroupMappings() == null ||
                    (policy.getUserGroupMappings() != null &&
                    !policy.getUserGroupMappings().containsKey(mappingTo))) {
                return isAdded;
            }

            String[] roles = (String[]) policy.getUserGroupMappings().get(mappingTo);
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null && roles[i].equals(mappingFor)) {
                    isAdded = false;
                    break;
                }
            }
        }
        return isAdded;
    }

    private String joinStringArray(String[] stringArray, char separator) {
        String retString = "";
        if (stringArray == null || stringArray.length == 0) {
            return retString;
        } else {
            for (int i = 0; i < stringArray.length; i++) {
                retString = retString + stringArray[i];
                retString += separator;
            }
            retString = retString.substring(0, retString.length() - 1);
        }
        return retString;
    }

    private void generateModifyLocalPolicyEvents(NILocalAuthenticationPolicy policy) throws NIServerException {
        // get secsettings API
        NILocalAuthenticationPolicyImpl localPolicy = (NILocalAuthenticationPolicyImpl) policy;
        List methods = localPolicy.getSetMethods();

        if (methods.contains("setSecuritySettings")
                || methods.contains("setDaysToExpire")
                || methods.contains("setMaxFailedLogins")
                || methods.contains("setPasswordMinAge")
                || methods.contains("setPasswordMinLength")
                || methods.contains("setPasswordHistory")) {
            // simply pick the latest
            generateLocalPolicyPasswdSettingModifiedEvent(((NIAuthenticationPolicyID) policy.getID()).getPolicyName(),
                    policy.getDaysToExpire(),
                    policy.getMaxFailedLogins(),
                    policy.getPasswordMinAge(),
                    policy.getPasswordMinLength(),
                    policy.getPasswordHistory());
        }
    }

    private void generateLocalPolicyPasswdSettingModifiedEvent(String policyName,
                                                               int daysToExpire,
                                                               int maxFailedLogins,
                                                               int pwMinAge,
                                                               int pwMinLength,
                                                               int pwHistory) {

        processEvent(new NILocalAuthenticationPolicyPasswdSettingModifiedEventImpl(policyName,
                                                                                   daysToExpire,
                                                                                   maxFailedLogins,
                                                                                   pwMinAge,
                                                                                   pwMinLength,
                                                                                   pwHistory));
    }

    private void generateEventFromSecurityEntry() throws NIUnauthorizedServerException {
        NISecurityTableEntry securityEntry = databaseHelper.getSecurityEntry();
        NILocalAuthenticationPolicy localPolicy = databaseHelper.getLocalPolicy();
        String policyName = "";
        if (localPolicy != null) {
            policyName = ((NIAuthenticationPolicyID) localPolicy.getID()).getPolicyName();
        }

        generateLocalPolicyPasswdSettingModifiedEvent(policyName,
                securityEntry.getDaysToExpire(),
                securityEntry.getMaxFailedLogins(),
                securityEntry.getPasswordMinAge(),
                securityEntry.getPasswordMinLength(),
                securityEntry.getPasswordHistory());
    }

    /**
     * @see NISecurityService#activatePolicy(NIAuthenticationPolicyID, NIAuthenticationInfo)
     */
    @Override
    public NIPolicyResult activatePolicy(NIAuthenticationPolicyID policyID,
                                         NIAuthenticationInfo authInfo) throws NIServerException {
        NIPolicyResultImpl policyResult = null;
        NIAuthenticationPolicy activePolicy = databaseHelper.getActivePolicy();

        // get the policy from ID
        NIAuthenticationPolicy policy = databaseHelper.getPolicy(policyID);

        // check for valid policyID
        if (isPolicyIDValid(policy)) {
            //
            // first authorize: is the user an admin
            //
            if (!userScopeAuthorizer.isAuthorizedAs("Administrator", "*")) {
                return new NIPolicyResultImpl(false,
                        -1099688425,
                        (NIAuthenticationPolicyID) policy.getID());
            }

            //
            // now authenticate
            //
            NIClientAuthenticator authenticator = ((NIAuthenticationPolicyImpl) policy).getAuthenticator();
            NIPolicyTestResult[] results = authenticator.test(policy, authInfo);

            NIAuthenticationFailureException exception = null;
            for (int i = 0; i < results.length; i++) {
                if (results[i] != null) {
                    if (results[i].getAuthenticationException() == null) {
                        exception = null;
                        break;
                    }

                    exception = results[i].getAuthenticationException();
                }
            }

            if (exception != null) {
                throw exception;
            }

            boolean isAuthorized =
                    userScopeAuthorizer.isAuthorizedAs(authenticator.getAuthorizationInfo(authInfo),
                            "Administrator",
                            "*");
            if (!isAuthorized) {
                return new NIPolicyResultImpl(false,
                        -1099688426,
                        (NIAuthenticationPolicyID) policy.getID());
            }

            //
            // Now do the activation
            //
            // Package up the data for synchronization.
            NISynchronizationData data = new NISynchronizationData(4,
                    4,
                    null, null, policyID);
            // Request to store this data.
            NISecurityResult result = syncObject.performRequest(data);
            policyResult = new NIPolicyResultImpl(result.isSuccessful(), result.getCode(), policyID);
            if (result.isSuccessful()) {

                NIEventImpl event = new NIAuthenticationPolicyActivatedEventImpl(policy, activePolicy);
                processEvent(event);
            }
        } else // output return code POLICY ID INVALID
        {
            policyResult = new NIPolicyResultImpl(false, -1099689577, null);
        }
        return policyResult;
    }

    private boolean isLocalRepositoryUsed() {
        NIAuthenticationPolicy policy = databaseHelper.getActivePolicy();
        return (policy instanceof NILocalAuthenticationPolicy);
    }

    private boolean isPolicyIDValid(NIAuthenticationPolicy policy) {
        return (policy != null) && (policy.getID() != null) && (((NIAuthenticationPolicyID) policy.getID()).getPolicyName() != null);
    }

    @Override
    public NISecurityResult modifyUserResourceScope(String userName,
                                                    String userScope) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {

        userScope = NIUserScopeRules.convertNullUserScope(userScope);

        int errorCode = NIUserScopeRules.validateUserScopeFormat(userScope);
        if (errorCode == 0) {
            if (!userScopeAuthorizer.isAuthorized(userScope)) {
                errorCode = -1099688423;
            }
        }

        NISecurityResult result;
        if (errorCode != 0) {
            result = new NISecurityResultImpl(false, errorCode);
            return result;
        }

        // If local repository being used then dual control
        // the user account
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccountImpl userAccount = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);
            boolean wasAdmin = false;
            String oldUserScope = "";
            if (userAccount != null) {
                // get whether the user is current admin
                wasAdmin = userAccount.isAdministratorWithGlobalScope();
                oldUserScope = userAccount.getResourceScope();
                NIAuthorizationInfo authInfo =
                        ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                if (!(authInfo != null && authInfo.getUserName().equals(userName))) {
                    // modifying the own account is not allowed
                    NIDualControlSupervisor.authorizeUserAccount(authInfo, userAccount);
                    if (userScopeAuthorizer.isAuthorized(userAccount)) {
                        userAccount.setResourceScope(userScope);
                        // Package up the data for synchronization.
                        // Pass ALLOCATED user account
                        NISynchronizationData data = new NISynchronizationData(
                                2,
                                1,
                                userAccount,
                                userName);

                        // Request to store this data.
                        result = syncObject.performRequest(data);
                        if (result.isSuccessful()) {
                            boolean isStillAdmin =
                                    userAccount.isAdministratorWithGlobalScope();
                            if (wasAdmin && !isStillAdmin) {
                                if (updateLocalAdminForRemotePolicy(userName, "")) {
                                    ((NISecurityResultImpl) result).setCode(-1099688400L);
                                }
                            }
                            // The user name could be associated with several clients; find and update them all.
                            try {
                                NICommunicationServer server = NICommunicationServer.getInstanceOf();
                                NIClientDescriptor[] clients = server.getConnectedClients();
                                for (int i = 0; i < clients.length; i++) {
                                    if (clients[i].getUserName().equalsIgnoreCase(userName)) {
                                        int cid = (int) Long.parseLong(clients[i].getClientConnectionToken(), 16);
                                        clients[i] = new NIClientDescriptor(clients[i].getAddress(),
                                                clients[i].getUserName(),
                                                clients[i].getUserGroups(),
                                                clients[i].getPolicyAuthenticatedThrough(),
                                                clients[i].getToken(),
                                                userScope,
                                                clients[i].getClientType(),
                                                clients[i].getClientVersion(),
                                                clients[i].getConnectionProtocolInfo(),
                                                clients[i].getUserAddress());
                                        server.getClient(new NIClientConnectionToken(cid)).getAuthorizationInfo()
                                                .setUserResourceScope(userScope);

                                    }
                                }

                                if (result.isSuccessful()) {
                                    processEvent(NIUserAccountModifiedEventImpl.getNIUserScopeModifiedEvent(userName,
                                            oldUserScope,
                                            userScope));
                                }
                            } catch (IOException e) {
                                logger.throwable(e);
                                result = new NISecurityResultImpl(false, 2);
                            }
                        }
                    } else {
                        result = new NISecurityResultImpl(false, -1099688423);
                    }
                } else {
                    result = new NISecurityResultImpl(false, -1099688415);
                }

            } else {
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else // Remote repository case
        {
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;

    }

    private boolean updateLocalAdminForRemotePolicy(String oldName, String newName) {
        boolean modified = false;
        List policies = databaseHelper.getPolicys();
        if (policies != null && policies.size() > 0) {
            for (int i = 0; i < policies.size(); i++) {
                if (policies.get(i) != null && policies.get(i) instanceof NIEssAuthenticationPolicy) {
                    NIEssAuthenticationPolicy remotePolicy = (NIEssAuthenticationPolicy) policies.get(i);
                    if (remotePolicy.getLocalAdminUseName() != null
                        && remotePolicy.getLocalAdminUseName().equals(oldName)) {
                        String policyName = ((NIAuthenticationPolicyID) remotePolicy.getID()).getPolicyName();
                        logger.debug_general("Policy " + policyName + " is using "
                                + oldName + " as local administrator. ");
                        remotePolicy.setLocalAdminUseName(newName);
                        if (newName == null || newName.trim().equals("")) {
                            remotePolicy.setLocalAdminEnable(false);
                        }
                        try {
                            if (modifyPolicy(remotePolicy, null, false).isSuccessful()) {
                                modified = true;
                            }
                        } catch (NIServerException e) {
                            logger.warning("Tried to modify local administrator "
                                    + oldName + " for Policy " + policyName + ". But failed.");
                        }
                        logger.debug_general("Modified local administrator "
                                + oldName + " for Policy " + policyName);
                    }
                }
            }
        }
        return modified;
    }

    @Override
    public NIPolicyTestResult[] testRemoteUser(NIAuthenticationPolicyID policyID,
                                               NIAuthenticationInfo authInfo) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NIPolicyTestResult[] results = null;
        if (policyID == null || authInfo == null) {
            // silently return a neutral result for invalid input
            results = new NIPolicyTestResult[1];
            results[0] =
                    new NIEssPolicyTestResultImpl(true,
                            0L,
                            null,
                            new NIUserGroup[0],
                            new NIAuthenticationFailureException(5),
                            5,
                            policyID,
                            (URL) null,
                            new String[0],
                            null, null);

            return results;
        }

        NIAuthenticationPolicy policy = databaseHelper.getPolicy(policyID);
        // The remote authenticator will take care of whether the ID is valid
        if (policy instanceof NIEssAuthenticationPolicy) {
            NIClientAuthenticator authenticator =
                    ((NIEssAuthenticationPolicyImpl) policy).getAuthenticator();
            results = authenticator.test(policy, authInfo);

        } else // the policy is not remote
        {
            results = new NIPolicyTestResult[1];
            results[0] =
                    new NIEssPolicyTestResultImpl(true,
                            0L,
                            authInfo.getUsername(),
                            new NIUserGroup[0],
                            new NIAuthenticationFailureException(5),
                            5,
                            policyID,
                            (URL) null,
                            new String[0],
                            null, null);
        }

        return results;
    }

    @Override
    public NIGroupsInUserAccountQueryResult queryUserGroups(String userName,
                                                            NIAuthenticationInfo authInfo) throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        logger.debug_general("Querying User Group(s) for " + userName + ".");

        NIGroupsInUserAccountQueryResultImpl result = null;

        if (isLocalRepositoryUsed()) {
            logger.debug_general("Getting user account.");

            NIUserAccount user = databaseHelper.getUserAccount(userName);

            if (user != null) {
                String[] userGroupNames = user.getUserGroups();
                Vector groupNames = new Vector(userGroupNames.length);
                for (int i = 0; i < userGroupNames.length; i++) {
                    groupNames.add(userGroupNames[i]);
                }

                logger.debug_general("Local. User Group(s) found: " + Arrays.toString(userGroupNames) + ".");

                result = new NIGroupsInUserAccountQueryResultImpl(true, 0, groupNames);
            } else {
                result = new NIGroupsInUserAccountQueryResultImpl(false, -1099689600, null);
            }
        } else {
            logger.debug_general("Getting remote policy.");

            NIAuthenticationPolicy policy = databaseHelper.getActivePolicy();

            if (policy instanceof NIEssAuthenticationPolicy) {
                NIEssAuthenticationPolicyImpl remotePolicy = (NIEssAuthenticationPolicyImpl) policy;

                logger.debug_general("Testing remote policy.");

                NIPolicyTestResult[] results = remotePolicy.getAuthenticator().test(policy, authInfo);

                if (results != null && results.length > 0) {
                    boolean isFound = false;

                    for (NIPolicyTestResult res : results) {
                        NIUserGroup[] userGroups = res.getUsergroups();

                        if (res.isSuccessful() && userGroups != null && userGroups.length > 0) {
                            Vector groupNames = new Vector(userGroups.length);
                            for (int i = 0; i < userGroups.length; i++) {
                                groupNames.add((userGroups[i]).getName());
                            }
                            isFound = true;
                            logger.debug_general("Remote. User Group(s) found: " + Arrays.toString(userGroups) + ".");

                            result = new NIGroupsInUserAccountQueryResultImpl(true, 0, groupNames);
                            break;
                        }
                    }

                    if (!isFound) {
                        NIUserAccount userAccount = databaseHelper.getUserAccount(userName);

                        if (userAccount != null) {
                            String[] userGroupNames = userAccount.getUserGroups();
                            Vector groupNames = new Vector(userGroupNames.length);
                            boolean isAdmin = false;
                            for (int i = 0; i < userGroupNames.length; i++) {
                                if (userGroupNames[i].equals("Administrator")) {
                                    isAdmin = true;
                                }
                                groupNames.add(userGroupNames[i]);
                            }
                            if (isAdmin) {
                                logger.debug_general("Remote. Local Admin Enabled and User Group(s) found: " + Arrays.toString(userGroupNames) + ".");

                                return new NIGroupsInUserAccountQueryResultImpl(true, 0, groupNames);
                            } else {
                                logger.error("User groups not found for " + userName + ". ");

                                return new NIGroupsInUserAccountQueryResultImpl(false, -1099694075, null);
                            }
                        } else {
                            logger.error("User groups not found for " + userName + ". ");

                            result = new NIGroupsInUserAccountQueryResultImpl(false, -1099694075, null);
                        }
                    }
                } else {
                    logger.error("User groups not found for " + userName + ". Remote policy test failed.");

                    result = new NIGroupsInUserAccountQueryResultImpl(false, -1099688413, null);
                }
            } else {
                logger.error("Remote policy is not enabled.");

                result = new NIGroupsInUserAccountQueryResultImpl(false, -1099694075, null);
            }
        }

        // Return the result.
        return result;
    }

    /**
     * @see com.ibm.storage.ess.ni.services.NISecurityService#getRoles()
     */
    @Override
    public NIUserGroupsResult getRoles() throws NIUnsupportedException, NIUnauthorizedServerException,
            NIUnavailableServerException, NIServerException {
        // Get all the user groups.
        NIUserGroup[] userGroups = null;
        Vector groups = databaseHelper.getAllUserGroups();
        NIUserGroupsResultImpl result = null;

        if (groups != null) {
            userGroups = new NIUserGroup[groups.size()];
            groups.toArray(userGroups);
            // Package up the result we want to return and return it.
            result = new NIUserGroupsResultImpl(true, 0L, userGroups);
        } else {
            result = new NIUserGroupsResultImpl(false, 2L, null);
        }

        return result;
    }

    /**
     * @see com.ibm.storage.ess.ni.services.NISecurityService#getRoles(boolean)
     */
    @Override
    public NIUserGroupsResult getRoles(boolean showNonSelectableCustomRoles) throws NIUnsupportedException,
            NIUnauthorizedServerException,
            NIUnavailableServerException,
            NIServerException {
        // Get all the user groups.
        NIUserGroup[] userGroups = null;
        Vector groups = databaseHelper.getAllUserGroups(showNonSelectableCustomRoles);
        NIUserGroupsResultImpl result = null;

        if (groups != null) {
            userGroups = new NIUserGroup[groups.size()];
            groups.toArray(userGroups);
            // Package up the result we want to return and return it.
            result = new NIUserGroupsResultImpl(true, 0L, userGroups);
        } else {
            result = new NIUserGroupsResultImpl(false, 2L, null);
        }

        return result;
    }

    /**
     * @see com.ibm.storage.ess.ni.services.NISecurityService#createCustomRole(java.lang.String, java.lang.String,
     *      java.util.List)
     */
    @Override
    public NISecurityResult createCustomRole(String roleName, String description, List<NICustomRolesPermissions> perms)
            throws NIUnsupportedException, NIUnauthorizedServerException, NIUnavailableServerException,
            NIServerException {
        NISecurityResult result = null;
        Vector roleNames = databaseHelper.getAllUserGroupNames();
        int numCustomRoles = databaseHelper.getNumCustomRoles();

        // Check for existing role name
        if (roleNames.contains(roleName) || numCustomRoles >= MAX_LIMIT_CUSTOM_ROLE) {
            if (numCustomRoles >= MAX_LIMIT_CUSTOM_ROLE) {
                result = new NISecurityResultImpl(false, -1099688960);
            } else {
                result = new NISecurityResultImpl(false, -1099688397);
            }
        } else {
            // Derive a Custom role
            List servicesMethods = new ArrayList();
            NICustomRolesPermissionsProcessor.buildServicesMethods(servicesMethods, perms, ADD_MANDATORY);
            String[] servicesMethodsArray = new String[servicesMethods.size()];
            servicesMethods.toArray(servicesMethodsArray);
            NIUserGroupImpl groupImpl = new NIUserGroupImpl(roleName, description, servicesMethodsArray, CUSTOM_ROLE);
            groupImpl.setPermissions(perms);

            // Package up the data for synchronization and store the data
            NISynchronizationData data = new NISynchronizationData(1,
                    2, groupImpl, null);
            // Perform the requested synchronization.
            result = syncObject.performRequest(data);

            if (result.isSuccessful()) {
                processEvent(new NICustomRoleCreatedEventImpl(roleName, description, perms));
            }
        }

        return result;
    }

    /**
     * @see com.ibm.storage.ess.ni.services.NISecurityService#deleteCustomRole(java.lang.String)
     */
    @Override
    public NISecurityResult deleteCustomRole(String roleName) throws NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result = null;
        NIUserGroup role = databaseHelper.getUserGroup(roleName);

        if (role == null || !role.isCustomGroup()) {

            // Specific error if this is a system role
            if (role != null) {
                result = new NISecurityResultImpl(false, -1099688405);
            } else {
                result = new NISecurityResultImpl(false, -1099689599);
            }
        } else if (databaseHelper.getNumUserInGroup(roleName) > 0
                   || databaseHelper.getNumRemoteInGroup(databaseHelper.getPolicys(false), roleName) > 0) {

            result = new NISecurityResultImpl(false, -1099688396);
        } else {
            String desc = role.getDescription();

            NISynchronizationData data = new NISynchronizationData(3,
                    2, roleName, null);
            // Perform the requested synchronization.
            result = syncObject.performRequest(data);

            if (result.isSuccessful()) {
                processEvent(new NICustomRoleDeletedEventImpl(roleName, desc));
            }
        }

        return result;
    }

    /**
     * @see com.ibm.storage.ess.ni.services.NISecurityService#modifyUserAccessMode(java.lang.String,
     *      com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode)
     */
    @Override
    public NISecurityResult modifyUserAccessMode(String userName, NIUserAccountAccessMode accessMode)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        NISecurityResult result = null;

        // Verify that the local user account repository is being used.
        if (isLocalRepositoryUsed()) {
            // Get the user account for the specified user name.
            NIUserAccountImpl account = (NIUserAccountImpl) databaseHelper.getUserAccount(userName);

            if (account != null) {
                NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
                if (authInfo != null && authInfo.getUserName().equals(userName)) {
                    // cant modify own access mode
                    result = new NISecurityResultImpl(false, -1099688415);
                } else if (userScopeAuthorizer.isAuthorized(account)) {
                    if (account.isPEorCE()) {
                        // Remember the current access mode for the event.
                        NIUserAccountAccessMode oldAccessMode = account.getAccessMode();

                        // Now update the user account's access mode.
                        account.setAccessMode(accessMode);

                        // Package up the data for synchronization.
                        // Pass ALLOCATED user account
                        NISynchronizationData data = new NISynchronizationData(
                                2,
                                1,
                                account,
                                userName);

                        // Perform the requested synchronization.
                        result = syncObject.performRequest(data);

                        // If that succeeded, let the event manager know.
                        if (result.isSuccessful()) {
                            processEvent(NIUserAccountModifiedEventImpl.
                                         getNIUserAccessModeModifiedEvent(userName,
                                                                          oldAccessMode,
                                                                          accessMode));
                        }
                    } else {
                        // Only PE or CE accounts can have their access mode changed
                        result = new NISecurityResultImpl(false, -1099688395);
                    }
                } else {
                    // Command issuer not authorized to perform this command on this account
                    result = new NISecurityResultImpl(false, -1099688423);
                }
            } else {
                // User account do not exist
                result = new NISecurityResultImpl(false, -1099689600);
            }
        } else // Remote repository case.
        {
            result = new NISecurityResultImpl(false, -1100931028);
        }

        // Return the result.
        return result;
    }

    /**
     * @see com.ibm.storage.ess.ni.services.NISecurityService#isAuditorSupported()
     */
    @Override
    public NIResult isAuditorSupported() throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException {
        NIResultImpl result = null;

        if (NISecurityUtil.isAuditorSupported()) {
            result = new NIResultImpl(true, 0L);
        } else {
            result = new NIResultImpl(false, 2L);
        }

        return result;
    }
}
