/*
 * Exposes the user-management interface to the GUI by routing each command through a FakeClient
 * instead of calling the server's user manager directly. Each command method builds an anonymous
 * SMAction whose call() looks up the user manager from CSM and invokes the same-named method with
 * the captured arguments. It hands that action to client.cmd and returns whatever cmd returns.
 * Access-control-list listeners are not sent as commands; they are registered and removed on the
 * client for AccessControlListEvent. The only state is the client passed in at construction, which
 * all methods share.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.iface.UserMgrInterface;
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
import com.ibm.csm.server.CSM;

/**
 * Declared final, so no subclass can override the delegating methods below.
 */
public final class UserMgrClientImpl implements UserMgrInterface {

    /**
     * Client that runs each command action and holds listener registrations; set once in the
     * constructor and never reassigned.
     */
    private final FakeClient client;

    /**
     * Looks the user manager up from CSM on each call rather than caching it. Each action
     * therefore uses whatever manager CSM returns at the moment call() runs, not when this wrapper
     * was created.
     */
    private UserMgrInterface getService() {
        return CSM.getUserManager();
    }

    /**
     * The connection is stored as given; a null here would only surface as a NullPointerException
     * at the first command or listener call.
     */
    public UserMgrClientImpl(FakeClient conn) {
        client = conn;
    }

    @Override
    public RMCmdResult addUser(final String username, final String password, final CSMUserRole role)
            throws CSMException {
        // Pattern used by every command below: the arguments are captured by the anonymous action,
        // and nothing touches the user manager until client.cmd invokes call(). call() declares
        // CSMException, matching this method's throws clause.
        return client.cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                // Qualified with UserMgrClientImpl.this so the call resolves to the outer class's
                // getService even from inside the anonymous action.
                return UserMgrClientImpl.this.getService().addUser(username, password, role);
            }
        });
    }

    @Override
    public RMCmdResult deleteUser(final String username) throws CSMException {
        return client.cmd(new SMAction<RMCmdResult>() {

            @Override
            public RMCmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().deleteUser(username);
            }
        });
    }

    @Override
    public CmdResult changePassword(final String username, final String newPassword)
            throws CSMException {
        // Overload without the old password. It goes to the service's two-argument changePassword,
        // so whatever check applies is decided there, not in this class.
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().changePassword(username, newPassword);
            }
        });
    }

    @Override
    public CmdResult changePassword(final String username, final String oldPassword,
            final String newPassword) throws CSMException {
        // Three-argument overload; username, old and new password are all passed through
        // unchanged.
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().changePassword(username, oldPassword, newPassword);
            }
        });
    }

    @Override
    public Boolean isBasicRegistryUser(final String username) throws CSMException {
        // Returns the boxed Boolean from cmd as it is, so a null result reaches the caller as null
        // rather than failing here.
        return client.cmd(new SMAction<Boolean>() {
            @Override
            public Boolean call() throws CSMException {
                return UserMgrClientImpl.this.getService().isBasicRegistryUser(username);
            }
        });
    }

    @Override
    public AuthenticationResult requestToken(final String username, final String password)
            throws CSMException {
        // Credentials are captured in the action object and passed to the service unchanged; no
        // checking or transformation happens in this class.
        return client.cmd(new SMAction<AuthenticationResult>() {

            @Override
            public AuthenticationResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().requestToken(username, password);
            }
        });
    }

    @Override
    public AuthenticationResult authenticate(final AuthenticationParcel authParcel)
            throws CSMException {
        return client.cmd(new SMAction<AuthenticationResult>() {

            @Override
            public AuthenticationResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().authenticate(authParcel);
            }
        });
    }

    @Override
    public UserListResult getGroupNames(final String filter, final int max) throws CSMException {
        // filter and max are forwarded unchanged; what a zero or negative max means is left to the
        // service.
        return client.cmd(new SMAction<UserListResult>() {

            @Override
            public UserListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getGroupNames(filter, max);
            }
        });
    }

    @Override
    public UserListResult getUserIDs(final String filter, final int max) throws CSMException {
        return client.cmd(new SMAction<UserListResult>() {

            @Override
            public UserListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getUserIDs(filter, max);
            }
        });
    }

    @Override
    public AccessControlListResult getAccessControlList() throws CSMException {
        return client.cmd(new SMAction<AccessControlListResult>() {

            @Override
            public AccessControlListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getAccessControlList();
            }
        });
    }

    @Override
    public CmdResult grantPermission(final CSMPrincipal id, final RMPermission permission)
            throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().grantPermission(id, permission);
            }
        });
    }

    @Override
    public CmdResult grantPermission(final CSMPrincipal id, final RMPermission[] permissions)
            throws CSMException {
        // The array reference itself is captured, not a copy, so the service sees the same array
        // the caller passed in.
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().grantPermission(id, permissions);
            }
        });
    }

    @Override
    public CmdResult grantRole(final CSMPrincipal id, final CSMUserRole role) throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().grantRole(id, role);
            }
        });
    }

    @Override
    public CmdResult revokePermission(final CSMPrincipal id, final RMPermission permission)
            throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().revokePermission(id, permission);
            }
        });
    }

    @Override
    public CmdResult revokeRole(final CSMPrincipal id, final CSMUserRole role) throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().revokeRole(id, role);
            }
        });
    }

    @Override
    public CmdResult setRole(final CSMPrincipal id, final CSMUserRole role) throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().setRole(id, role);
            }
        });
    }

    @Override
    public CmdResult revokeAccess(final CSMPrincipal id) throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().revokeAccess(id);
            }
        });
    }

    @Override
    public AccessControlListResult getCurrentUsersPermissions() throws CSMException {
        return client.cmd(new SMAction<AccessControlListResult>() {
            @Override
            public AccessControlListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getCurrentUsersPermissions();
            }
        });
    }

    @Override
    public void addAccessControlListListener(AccessControlListListener listener) throws CSMException {
        // Listeners bypass cmd: the client registers the listener for AccessControlListEvent with
        // a null second argument, and no service call is made.
        client.addListener(AccessControlListEvent.class, null, listener);
    }

    public void removeAccessControlListListener(AccessControlListListener listener)
            throws CSMException {
        // Uses the same event class and null argument as addAccessControlListListener.
        client.removeListener(AccessControlListEvent.class, null, listener);
    }

    @Override
    public LDAPConfigurationResult getLDAPConfiguration() throws CSMException {
        return client.cmd(new SMAction<LDAPConfigurationResult>() {

            @Override
            public LDAPConfigurationResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getLDAPConfiguration();
            }
        });
    }

    @Override
    public RMCmdResult testLDAPConfiguration(LDAPConfiguration config, byte[] cert) throws CSMException {
        // config and cert are not declared final but are never reassigned, so the anonymous action
        // can capture them as effectively final. Assigning to either in this method would stop it
        // compiling.
        return client.cmd(new SMAction<RMCmdResult>() {

            @Override
            public RMCmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().testLDAPConfiguration(config, cert);
            }
        });
    }

    @Override
    public RMCmdResult testLDAPConfiguration(String xml, byte[] cert, boolean isSSL) throws CSMException {
        // XML-string form of the test; xml, cert and isSSL are all forwarded unchanged.
        return client.cmd(new SMAction<RMCmdResult>() {

            @Override
            public RMCmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().testLDAPConfiguration(xml, cert, isSSL);
            }
        });
    }

    @Override
    public RMCmdResult setLDAPConfiguration(LDAPConfiguration config, byte[] cert,
            boolean overwrite) throws CSMException {
        // The overwrite flag is forwarded as is; what happens when a configuration already exists
        // is decided by the service.
        return client.cmd(new SMAction<RMCmdResult>() {

            @Override
            public RMCmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().setLDAPConfiguration(config, cert, overwrite);
            }
        });
    }

    @Override
    public RMCmdResult setLDAPConfiguration(String xml, byte[] cert, boolean overwrite, boolean isSSL)
            throws CSMException {
        return client.cmd(new SMAction<RMCmdResult>() {

            @Override
            public RMCmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().setLDAPConfiguration(xml, cert, overwrite, isSSL);
            }
        });
    }

    @Override
    public CmdResult removeLDAPConfiguration() throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {

            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().removeLDAPConfiguration();
            }
        });
    }

    @Override
    public UserListResult getBasicGroupNames(final String filter, final int max) throws CSMException {
        // The Basic and LDAP variants of the name queries follow the same pass-through pattern;
        // which registry is searched is chosen by the service method name alone.
        return client.cmd(new SMAction<UserListResult>() {

            @Override
            public UserListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getBasicGroupNames(filter, max);
            }
        });
    }

    @Override
    public UserListResult getLDAPGroupNames(final String filter, final int max) throws CSMException {
        return client.cmd(new SMAction<UserListResult>() {

            @Override
            public UserListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getLDAPGroupNames(filter, max);
            }
        });
    }

    @Override
    public UserListResult getBasicUserNames(final String filter, final int max) throws CSMException {
        return client.cmd(new SMAction<UserListResult>() {

            @Override
            public UserListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getBasicUserNames(filter, max);
            }
        });
    }

    @Override
    public UserListResult getLDAPUserNames(final String filter, final int max) throws CSMException {
        return client.cmd(new SMAction<UserListResult>() {

            @Override
            public UserListResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().getLDAPUserNames(filter, max);
            }
        });
    }

    @Override
    public boolean isDualControlEnabled() throws CSMException {
        // cmd returns a Boolean that is unboxed with booleanValue() to match the primitive return
        // type. A null result would throw NullPointerException here, unlike isBasicRegistryUser,
        // which keeps the box.
        return client.cmd(new SMAction<Boolean>() {
            @Override
            public Boolean call() throws CSMException {
                return UserMgrClientImpl.this.getService().isDualControlEnabled();
            }
        }).booleanValue();
    }

    @Override
    public RMCmdResult setDualControl(final boolean enabled) throws CSMException {
        return client.cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().setDualControl(enabled);
            }
        });
    }

    @Override
    public DualControlEventInfo getDCRequests() throws CSMException {
        return client.cmd(new SMAction<DualControlEventInfo>() {
            @Override
            public DualControlEventInfo call() throws CSMException {
                return UserMgrClientImpl.this.getService().getDCRequests();
            }
        });
    }

    @Override
    public CmdResult approveDCRequest(final int id) throws CSMException {
        // id is passed straight to the service; this class does not check that it refers to an
        // existing request.
        return client.cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().approveDCRequest(id);
            }
        });
    }

    @Override
    public CmdResult rejectDCRequest(final int id, final String comment) throws CSMException {
        // The comment string is forwarded with the rejection, including null or empty values.
        return client.cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                return UserMgrClientImpl.this.getService().rejectDCRequest(id, comment);
            }
        });
    }

}
