package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMTrustedClientPrincipal;
import com.ibm.csm.server.log.Log;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * The base of the server's JAAS login modules. A module checks the credentials that its
 * callbacks collect; when they pass, commit puts a principal for the user (of the type the module
 * creates) and the user's groups into the subject, and maps the groups to the user in the access
 * controller.
 */
public abstract class LoginModule implements javax.security.auth.spi.LoginModule {

    /** The module's options from the JAAS configuration. */
    protected Map<String, ?> options;

    private Subject subject;

    private CallbackHandler callbackHandler;

    private boolean loginSucceeded = false;

    private final List<Principal> addedPrincipals = new ArrayList<Principal>();

    @Override
    public final void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
        localInitialize();
    }

    /** Set-up of the module once its callback handler and options are known. */
    protected void localInitialize() {
    }

    protected CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * @return true when the credentials are valid, false when this module has nothing to check
     */
    protected abstract boolean checkCredentials() throws LoginException;

    /** The name of the user that checkCredentials accepted. */
    protected abstract String getUsername();

    /** The groups of the user, or null. */
    protected abstract CSMGroupPrincipal[] getGroupsForUser() throws LoginException;

    /** The type of principal to create for the user: CSMPrincipal.USER or TRUSTED_CLIENT. */
    protected abstract int getPrincipalTypeToCreate();

    @Override
    public boolean login() throws LoginException {
        loginSucceeded = checkCredentials();
        Log.trace(this, "login", "Credentials accepted: " + loginSucceeded);
        return loginSucceeded;
    }

    @Override
    public boolean commit() throws LoginException {
        String name = loginSucceeded ? getUsername() : null;
        if (name == null) {
            return false;
        }
        List<Principal> principals = new ArrayList<Principal>();
        principals.add(getPrincipalTypeToCreate() == CSMPrincipal.TRUSTED_CLIENT ? new CSMTrustedClientPrincipal(name)
                : new CSMPrincipal(name));
        CSMGroupPrincipal[] groups = getGroupsForUser();
        if (groups != null) {
            for (CSMGroupPrincipal group : groups) {
                principals.add(group);
            }
            // the access controller finds the user's role through the groups it was last seen in
            CSMAccessController.mapGroupsToUser((CSMPrincipal) principals.get(0), groups);
        }
        for (Principal p : principals) {
            if (subject.getPrincipals().add(p)) {
                addedPrincipals.add(p);
            }
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        boolean wasUsed = loginSucceeded;
        logout();
        return wasUsed;
    }

    @Override
    public boolean logout() throws LoginException {
        subject.getPrincipals().removeAll(addedPrincipals);
        addedPrincipals.clear();
        loginSucceeded = false;
        return true;
    }
}
