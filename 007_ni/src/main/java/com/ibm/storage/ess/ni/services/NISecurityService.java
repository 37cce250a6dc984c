/*
 * Declares the operations on user accounts, user groups, password rules, the audit log,
 * authentication policies and custom roles. Most account and settings calls take plain Strings or
 * ints and return NISecurityResult, and the matching queries each return their own result type.
 * The policy operations work with NIAuthenticationPolicyID and NIAuthenticationInfo. The declared
 * checked exceptions differ from method to method, from all four down to none, so a caller's catch
 * blocks depend on the exact overload it calls.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.application.results.auditLog.NIAuditLogResult;
import com.ibm.storage.ess.ni.application.results.security.NIDaysToExpireQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIGroupsInUserAccountQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIMaxFailedLoginsQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPasswordHistoryQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPasswordMinAgeQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPasswordMinLengthQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyResult;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.application.results.security.NISecurityResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountsInGroupQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountsQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserGroupQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserGroupsQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserGroupsResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import java.io.File;
import java.util.List;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyQueryResult;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountQueryResult;

/**
 * Users, user groups, authentication policies and roles.
 */
public interface NISecurityService {

    /**
     * Takes a whole NIUserAccount object, whereas the other account calls identify the account by
     * a user name String.
     */
    NISecurityResult addUserAccount(NIUserAccount account) throws NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Declares only the unsupported and unauthorized exceptions. The destHMC overload below adds
     * the unavailable and server exceptions.
     */
    NISecurityResult deleteUserAccount(String userName) throws NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult deleteUserAccount(String userName, String destHMC) throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException;

    /**
     * Takes the old name first and the new name second. Swapping them still compiles, since both
     * are Strings.
     */
    NISecurityResult modifyUserAccountName(String oldUserName, String newUserName) throws NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Among the calls that take a destHMC, allowSelfDisconnect is the only extra parameter.
     */
    NISecurityResult disconnectUserAccount(String userName, String destHMC, boolean allowSelfDisconnect) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes the same userName and newPassword pair as modifyUserAccountPassword and declares the
     * same four exceptions.
     */
    NISecurityResult validateNewPassword(String userName, String newPassword) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult modifyUserAccountPassword(String userName, String newPassword) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Declares only the unsupported and unauthorized exceptions, fewer than validateNewPassword.
     */
    NISecurityResult verifyUserPassword(String userName, String password) throws NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Declares only NIUnsupportedException. The destHMC overload below declares the unavailable,
     * unauthorized and server exceptions, but not NIUnsupportedException.
     */
    NISecurityResult lockUserAccount(String userName) throws NIUnsupportedException;

    NISecurityResult lockUserAccount(String userName, String destHMC) throws NIUnavailableServerException, NIUnauthorizedServerException, NIServerException;

    /**
     * Has no destHMC overload, unlike lockUserAccount, and declares only NIUnsupportedException.
     */
    NISecurityResult unlockUserAccount(String userName) throws NIUnsupportedException;

    /**
     * assignUserAccount and unassignUserAccount each handle one group name, while
     * modifyUserAccountAssignment below takes the whole array of group names at once.
     */
    NISecurityResult assignUserAccount(String userName, String groupName) throws NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult unassignUserAccount(String userName, String groupName) throws NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult modifyUserAccountAssignment(String userName, String[] userGroups) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The three setters from here to setAccessMode declare only the unsupported and server
     * exceptions. The password-rule setters after them declare all four.
     */
    NISecurityResult setMaxFailedLogins(int maxFailedLogins) throws NIUnsupportedException, NIServerException;

    NISecurityResult setDaysToExpire(int daysToExpire) throws NIUnsupportedException, NIServerException;

    /**
     * Here the access mode is a bare int, whereas modifyUserAccessMode takes an
     * NIUserAccountAccessMode object.
     */
    NISecurityResult setAccessMode(int accessMode) throws NIUnsupportedException, NIServerException;

    NISecurityResult setPasswordHistory(int historyCount) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult setPasswordMinAge(int minAge) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult setPasswordMinLength(int minLength) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult resetPasswordSettings() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The user and group queries up to queryDaysToExpire declare at most NIUnsupportedException.
     * queryUserGroups() and queryUserGroup declare no checked exception at all.
     */
    NIUserAccountsQueryResult queryUserAccounts() throws NIUnsupportedException;

    NIUserGroupsQueryResult queryUserGroups();

    NIUserGroupQueryResult queryUserGroup(String groupName);

    NIGroupsInUserAccountQueryResult queryGroupsInUserAccount(String userName) throws NIUnsupportedException;

    NIUserAccountsInGroupQueryResult queryUserAccountsInGroup(String groupName) throws NIUnsupportedException;

    NIMaxFailedLoginsQueryResult queryMaxFailedLogins() throws NIUnsupportedException;

    NIDaysToExpireQueryResult queryDaysToExpire() throws NIUnsupportedException;

    /**
     * The password-rule queries mirror the setters above and, like them, declare all four
     * exceptions.
     */
    NIPasswordHistoryQueryResult queryPasswordHistory() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIPasswordMinAgeQueryResult queryPasswordMinAge() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIPasswordMinLengthQueryResult queryPasswordMinLength() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes a target HMC name and a java.io.File, and returns an NIAuditLogResult.
     */
    NIAuditLogResult exportAuditLogFile(String targetHMC, File auditLogFile) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Returns nothing, so a failed write reaches the caller only as a declared exception. essID
     * and resourceID are typed identifiers, while the other four arguments are Strings.
     */
    void logToAuditLogFile( String msgID, String userName, NIESSID essID, NIResourceID resourceID, String text, String commandName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The policy calls from here to activatePolicy, and the getPolicys and getActivePolicy queries
     * at the end, declare only NIServerException.
     */
    NIPolicyTestResult[] testPolicy(NIAuthenticationPolicyID policyID, NIAuthenticationInfo authInfo) throws NIServerException;

    /**
     * Adds requiredGroups and authScope to the two-argument form.
     */
    NIPolicyTestResult[] testPolicy(NIAuthenticationPolicyID policyID, NIAuthenticationInfo authInfo, String[] requiredGroups, String authScope) throws NIServerException;

    NIPolicyResult createPolicy(NIAuthenticationPolicy newPolicy) throws NIServerException;

    NIPolicyResult deletePolicy(NIAuthenticationPolicyID policyID) throws NIServerException;

    /**
     * Identifies the policy by its current NIAuthenticationPolicyID and takes the new name as a
     * String.
     */
    NIPolicyResult changePolicyName(NIAuthenticationPolicyID currentID, String newName) throws NIServerException;

    NIPolicyResult modifyPolicy(NIAuthenticationPolicy newPolicy) throws NIServerException;

    /**
     * Adds the NIAuthenticationInfo that activatePolicy and testPolicy also take.
     */
    NIPolicyResult modifyPolicy(NIAuthenticationPolicy newPolicy, NIAuthenticationInfo authInfo) throws NIServerException;

    NIPolicyResult activatePolicy(NIAuthenticationPolicyID policyID, NIAuthenticationInfo authInfo) throws NIServerException;

    NISecurityResult modifyUserResourceScope(String userName, String userScope) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes the same policy ID and authentication info as testPolicy, but declares all four
     * exceptions rather than only NIServerException.
     */
    NIPolicyTestResult[] testRemoteUser(NIAuthenticationPolicyID policyID, NIAuthenticationInfo authInfo) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Overloads queryUserGroups with a user name and authentication info. It returns
     * NIGroupsInUserAccountQueryResult, as queryGroupsInUserAccount does, not the
     * NIUserGroupsQueryResult of the no-argument form.
     */
    NIGroupsInUserAccountQueryResult queryUserGroups(String userName, NIAuthenticationInfo authInfo) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The no-argument getRoles and its boolean overload both return NIUserGroupsResult.
     */
    NIUserGroupsResult getRoles() throws NIUnsupportedException, NIUnauthorizedServerException, NIUnavailableServerException, NIServerException;

    NIUserGroupsResult getRoles(boolean showNonSelectableCustomRoles) throws NIUnsupportedException, NIUnauthorizedServerException, NIUnavailableServerException, NIServerException;

    /**
     * The permissions arrive as a java.util.List of NICustomRolesPermissions, alongside the name
     * and description Strings.
     */
    NISecurityResult createCustomRole(String roleName, String description, List<NICustomRolesPermissions> perms) throws NIUnsupportedException, NIUnauthorizedServerException, NIUnavailableServerException, NIServerException;

    /**
     * Declares only the unsupported and unauthorized exceptions, fewer than createCustomRole.
     */
    NISecurityResult deleteCustomRole(String roleName) throws NIUnsupportedException, NIUnauthorizedServerException;

    NISecurityResult modifyUserAccessMode(String userName, NIUserAccountAccessMode accessMode) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes no arguments and returns a plain NIResult.
     */
    NIResult isAuditorSupported() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Single-user counterpart of queryUserAccounts, declaring only NIUnsupportedException, as that
     * method does.
     */
    NIUserAccountQueryResult queryUserAccount(String userName) throws NIUnsupportedException;

    /**
     * Three overloads: all policies, the policies of an ID array, and that array with a
     * removePassword flag.
     */
    NIPolicyQueryResult getPolicys() throws NIServerException;

    NIPolicyQueryResult getPolicys(NIAuthenticationPolicyID[] policyIDs) throws NIServerException;

    NIPolicyQueryResult getPolicys(NIAuthenticationPolicyID[] policyIDs, boolean removePassword) throws NIServerException;

    NIPolicyQueryResult getActivePolicy() throws NIServerException;
}
