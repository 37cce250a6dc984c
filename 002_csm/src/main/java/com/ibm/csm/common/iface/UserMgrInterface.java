/*
 * Declares the server calls for user administration: basic registry users and passwords, tokens
 * and authentication, listing users and groups, the access control list with its grants and
 * revokes per principal, the LDAP configuration and dual-control requests. Every call can fail
 * with CSMException, and most return a result object rather than a plain value.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.UserListResult;

/**
 * Manages users and groups: logging on, tokens, roles and permissions, the LDAP configuration and dual control.
 */
public interface UserMgrInterface {

    RMCmdResult addUser(String username, String password, CSMUserRole role) throws CSMException;

    RMCmdResult deleteUser(String username) throws CSMException;

    /**
     * Two overloads exist: this one sets a new password without the old one, and the next also
     * passes the current password.
     */
    CmdResult changePassword(String username, String newPassword) throws CSMException;

    CmdResult changePassword(String username, String oldPassword, String newPassword) throws CSMException;

    Boolean isBasicRegistryUser(String username) throws CSMException;

    AuthenticationResult requestToken(String username, String password) throws CSMException;

    AuthenticationResult authenticate(AuthenticationParcel authParcel) throws CSMException;

    /**
     * Takes a filter and a maximum count, as do the next lookup and the four basic and LDAP name
     * lookups further down.
     */
    UserListResult getGroupNames(String filter, int max) throws CSMException;

    UserListResult getUserIDs(String filter, int max) throws CSMException;

    AccessControlListResult getAccessControlList() throws CSMException;

    /**
     * Overloaded to grant either one permission or an array of them to the same principal.
     */
    CmdResult grantPermission(CSMPrincipal id, RMPermission permission) throws CSMException;

    CmdResult grantPermission(CSMPrincipal id, RMPermission[] permissions) throws CSMException;

    CmdResult grantRole(CSMPrincipal id, CSMUserRole role) throws CSMException;

    CmdResult revokePermission(CSMPrincipal id, RMPermission permission) throws CSMException;

    CmdResult revokeRole(CSMPrincipal id, CSMUserRole role) throws CSMException;

    CmdResult setRole(CSMPrincipal id, CSMUserRole role) throws CSMException;

    CmdResult revokeAccess(CSMPrincipal id) throws CSMException;

    AccessControlListResult getCurrentUsersPermissions() throws CSMException;

    void addAccessControlListListener(AccessControlListListener listener) throws CSMException;

    LDAPConfigurationResult getLDAPConfiguration() throws CSMException;

    /**
     * LDAP test and set each come in two forms: an LDAPConfiguration object, or raw XML text with
     * an explicit SSL flag; both forms take certificate bytes.
     */
    RMCmdResult testLDAPConfiguration(LDAPConfiguration config, byte[] cert) throws CSMException;

    RMCmdResult testLDAPConfiguration(String xml, byte[] cert, boolean isSSL) throws CSMException;

    RMCmdResult setLDAPConfiguration(LDAPConfiguration config, byte[] cert, boolean overwrite) throws CSMException;

    RMCmdResult setLDAPConfiguration(String xml, byte[] cert, boolean overwrite, boolean isSSL) throws CSMException;

    CmdResult removeLDAPConfiguration() throws CSMException;

    UserListResult getBasicGroupNames(String filter, int max) throws CSMException;

    UserListResult getLDAPGroupNames(String filter, int max) throws CSMException;

    UserListResult getBasicUserNames(String filter, int max) throws CSMException;

    UserListResult getLDAPUserNames(String filter, int max) throws CSMException;

    /**
     * The dual-control switch is read here as a boolean and set by the call below, which returns
     * an RMCmdResult.
     */
    boolean isDualControlEnabled() throws CSMException;

    RMCmdResult setDualControl(boolean enabled) throws CSMException;

    /**
     * Dual-control requests are approved or rejected by an int id; a rejection also takes a
     * comment.
     */
    DualControlEventInfo getDCRequests() throws CSMException;

    CmdResult approveDCRequest(int id) throws CSMException;

    CmdResult rejectDCRequest(int id, String comment) throws CSMException;
}
