package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMLDAPCredential;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.CollectionUtils;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.websphere.security.auth.CredentialDestroyedException;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * A login module that validates user credentials against the remote CSMAuth server when LDAP is
 * enabled, and otherwise or on failure against the user registry configuration for WebSphere
 * Application Server.
 */
public class WebSphereLoginModule extends LoginModule {

    /**
     * The WebSphere login context name to use for authentication.
     */
    private static final String WEBSPHERE_LOGIN_CONTEXT_NAME = CSMConfiguration.get("com.ibm.csm.server.security.WebSphereLoginModule.LoginContextName", "system.DEFAULT");

    /**
     * The name callback handler to retrieve the user name.
     */
    private final NameCallback userNameCallback = new NameCallback("Name: ");

    /**
     * The password callback handler to retrieve the user password.
     */
    private final PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);

    /**
     * The configured LDAP group display name rdn type.
     */
    private final String LDAP_GROUP_DISPLAY_NAME = CSMConfiguration.get("ldap.group.rdn.type", "cn");

    /**
     * The authentication service.
     */
    public static final String AUTH_SERVICE = "/CSMAuth/web/auth/authenticateuser";

    /**
     * The get group display name service.
     */
    public static final String GET_GROUP_DISPLAY_NAME_SERVICE = "/CSMAuth/web/auth/getGroupDisplayName";

    /**
     * The credential found from authenticating against the local WebSphere and/or the remote
     * CSMAuth.
     */
    private CSMLDAPCredential credential = null;

    /**
     * Instantiates a new WebSphere login module.
     */
    public WebSphereLoginModule() {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void localInitialize() {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkCredentials() throws LoginException {

        String METHOD = "checkCredentials";

        Log.entry(this, METHOD, "WebsphereLoginModule");

        // The flag is read on every call, so a configuration change affects the next login. When
        // it is false, only the WebSphere login below is attempted.
        final boolean ldapEnabled = CSMConfiguration.get("csm.server.ldap.enabled", false);
        // This starts as an empty credential so the catch blocks can record a result on it. If the
        // service call throws, this object is the one kept.
        CSMLDAPCredential csmcredential = new CSMLDAPCredential();

        if (ldapEnabled) {
            try {
                Log.trace(this, METHOD, "Attempt LDAP authentication with CSMAuth server");
                // Authenticate with CSMAuth

                // get name and password from the handler
                getCallbackHandler().handle(new Callback[] { userNameCallback, passwordCallback });

                // prepare LDAP credential from CSMAuth
                final URL url = new URL("https", CSMConfiguration.get("communications.auth.host", "localhost"), CSMConfiguration
                        .get("communications.auth.port", 9562), AUTH_SERVICE);
                final LDAPRESTCall service = new LDAPRESTCall(url);
                service.setMethod(LDAPRESTCall.Method.GET);
                Log.debug(this, METHOD, "Using user and password credentials for user: " + userNameCallback.getName());
                service.setParameter("authuser", userNameCallback.getName());
                // The password goes to CSMAuth only in the form produced by PasswordUtil.encode,
                // never as the raw callback characters.
                final String authpass = PasswordUtil.encode(new String(passwordCallback.getPassword()));
                service.setParameter("authpass", authpass);

                // get credential from the CSMAuth service call
                csmcredential = service.call(CSMLDAPCredential.class);

            } catch (IOException ioe) {
                Log.exception(this, METHOD, ioe);
                // Any CSMAuth failure is recorded rather than rethrown, so the local WebSphere
                // login below is still tried. The recorded result is reported if that login also
                // fails.
                csmcredential.setCredResult(CSMLDAPCredential.Results.CSMAUTH_CALL_FAILED);
            } catch (Exception ex) {
                Log.exception(this, METHOD, ex);
                csmcredential.setCredResult(CSMLDAPCredential.Results.CSMAUTH_CALL_FAILED);
            }

            Log.trace(this, METHOD, "csmcredentialresult: " + csmcredential.getCredResult());

            // The CSMAuth credential is accepted only if it is valid and names an authenticated
            // user. Otherwise control falls through to the local login.
            if (csmcredential.isCredentialValid()) {
                if (wasAuthenticationSuccessful(csmcredential)) {
                    Log.trace(this, METHOD, csmcredential.toString());
                    credential = csmcredential;
                    return true;
                }
            }
        } else {
            Log.trace(this, METHOD, "Remote LDAP authentication is not enabled");
        }

        // Try basic authentication
        Log.trace(this, METHOD, "Trying local Basic Authentication");

        // The same handler is given to the WebSphere login context, which may ask it again for the
        // name and password.
        final CallbackHandler handler = getCallbackHandler();

        Log.trace(this, METHOD, "login handler:" + handler.getClass() + " " + handler.toString());
        Log.trace(this, METHOD, "login context name: " + WEBSPHERE_LOGIN_CONTEXT_NAME);
        final LoginContext lc = new LoginContext(WEBSPHERE_LOGIN_CONTEXT_NAME, handler);
        try {
            lc.login();
        } catch (LoginException le) {
            Log.exception(this, METHOD, le);
            // This always throws, so the subject below is only read after a successful login.
            handleLoginException(ldapEnabled, csmcredential, le);
        }
        final Subject subject = lc.getSubject();

        // Only the first WSCredential is used. If the subject has none, the method returns false
        // without throwing.
        final Set<WSCredential> wsCredentials = subject.getPublicCredentials(WSCredential.class);
        if (!wsCredentials.isEmpty()) {
            final WSCredential wsCredential = wsCredentials.iterator().next();

            credential = buildCSMLDAPCredential(wsCredential);

            // The field has already been replaced with this credential even when it is expired or
            // destroyed. With LDAP enabled, the reported result is that of this local credential,
            // not the CSMAuth one.
            if (!credential.isCredentialValid()) {

                handleLoginException(ldapEnabled, credential, new LoginException());
            }

            Log.trace(this, METHOD, credential.toString());

            return true;
        }

        return false;
    }

    /**
     * Construct and throw an exception.
     * 
     * @param ldapEnabled
     *            is ldap enabled
     * @param cred
     *            creds
     * @param le
     *            login exception
     * @throws LoginException
     *             always
     */
    private void handleLoginException(final boolean ldapEnabled, final CSMLDAPCredential cred, final LoginException le) throws LoginException {
        // This never returns normally. With LDAP enabled, the cause is wrapped together with the
        // credential result, for example CSMAUTH_CALL_FAILED; otherwise the original exception is
        // rethrown unchanged.
        if (ldapEnabled) {
            throw new CSMLoginException(cred.getCredResult(), le);
        } else {
            throw le;
        }

    }

    /**
     * Check for new credential criteria.
     * 
     * @param credential
     *            the credential
     * @return true, if successful
     */
    protected boolean wasAuthenticationSuccessful(final CSMLDAPCredential credential) {
        // check for explicit failure code and succeed if no failure
        if (credential.getUnauthenticated() || credential.getSecurityName() == null) {
            // An explicit unauthenticated flag or a missing security name both count as failure,
            // even if the credential itself is valid.
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getUsername() {
        // Use the user's information from the credential found at login.

        try {
            // Any failure, including no credential having been stored by a login, is logged and
            // returns null instead of throwing.
            final String user = WebSphereUserRegistry.stripRealm(credential.getSecurityName());
            return user;
        } catch (Exception e) {
            Log.exception(this, "getUserName", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final CSMGroupPrincipal[] getGroupsForUser() throws LoginException {
        final String METHOD = "getGroupsForUser";
        // Use the user's information from the credential found at login.
        try {

            // A null group list returns null, which differs from the empty array returned when the
            // list has no entries.
            final List<String> groups = credential.getGroupIds();
            if (groups == null) {
                return null;
            }

            final ArrayList<CSMGroupPrincipal> groupPrincipals = new ArrayList<CSMGroupPrincipal>(groups.size());
            for (final String group : groups) {
                Log.trace(this, METHOD, "group with realm: " + group);
                // The realm is stripped before the name is tested as a DN.
                final String g = WebSphereUserRegistry.stripRealm(group);

                String ldapGroupDisplayName = g;
                try {
                    Log.trace(this, METHOD, "group without realm: " + g);
                    // throws if the group is not a valid LDAP name
                    new LdapName(g);

                    // get the display name of the group
                    ldapGroupDisplayName = getLDAPDisplayName(g);

                } catch (InvalidNameException e) {
                    Log.trace(this, METHOD, "not a LDAP name so process it as a basic user registry group");
                }

                Log.trace(this, METHOD, "adding group " + ldapGroupDisplayName + " to user " + credential.getSecurityName());
                groupPrincipals.add(new CSMGroupPrincipal(ldapGroupDisplayName));
            }

            if (groupPrincipals.isEmpty()) {
                return new CSMGroupPrincipal[0];
            }

            return CollectionUtils.toArray(groupPrincipals);
        } catch (Exception ex) {
            Log.exception(this, METHOD, ex);
            // Any failure becomes a LoginException carrying only the message; the original
            // exception is not attached as its cause.
            throw new LoginException(ex.getMessage());
        }
    }

    /**
     * Query the CSMAuth server for the display name of the specified LDAP group.
     * 
     * @param ldapName
     *            the LDAP fully qualified group DN
     * @return the display name of the LDAP group, or the given name if none is found or the call
     *         fails.
     */
    private String getLDAPDisplayName(final String ldapName) {

        final String METHOD = "getLDAPDisplayName";

        try {
            Log.trace(this, METHOD, "Call CSMAuth server to get display name for " + ldapName);

            // This uses the same host and port settings and defaults as the authentication call.
            final URL url = new URL("https", CSMConfiguration.get("communications.auth.host", "localhost"), CSMConfiguration.get(
                    "communications.auth.port", 9562), GET_GROUP_DISPLAY_NAME_SERVICE);

            final LDAPRESTCall service = new LDAPRESTCall(url);
            service.setMethod(LDAPRESTCall.Method.GET);
            service.setParameter("groupDN", ldapName);

            final UserListResult result = service.call(UserListResult.class);
            final List<String> names = result.getNames();
            // A missing or empty name list falls back to the DN. When several names come back,
            // only the first is used.
            if (names == null || names.isEmpty()) {
                return ldapName;
            }
            return result.getNames().get(0);

        } catch (IOException ioe) {
            Log.exception(this, METHOD, ioe);
        } catch (Exception ex) {
            Log.exception(this, METHOD, ex);
        }

        // This method never throws. Every failure, including a null result, is logged and yields
        // the DN that was passed in.
        return ldapName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPrincipalTypeToCreate() {
        return 0;
    }

    /**
     * Create a CSMLDAPCredential for use by the CSM that is based on the underlying WSCredential
     * for the examined subject.
     * 
     * @param wsCredential
     *            the WSCredential to base the CSMLDAPCredential contents on.
     * @return a CSMLDAPCredential for use by the CSM that is based on the underlying WSCredential
     *         for the examined subject.
     */
    private CSMLDAPCredential buildCSMLDAPCredential(final WSCredential wsCredential) {

        final String METHOD = "buildCSMLDAPCredential";
        final CSMLDAPCredential csmLDAPCred = new CSMLDAPCredential();

        if (wsCredential != null) {
            try {

                csmLDAPCred.setSecurityName(wsCredential.getSecurityName());
                csmLDAPCred.setUniqueSecurityName(wsCredential.getUniqueSecurityName());
                csmLDAPCred.setRealmName(wsCredential.getRealmName());
                csmLDAPCred.setRealmSecurityName(wsCredential.getRealmSecurityName());
                csmLDAPCred.setRealmUniqueSecurityName(wsCredential.getRealmUniqueSecurityName());
                csmLDAPCred.setPrimaryGroupId(wsCredential.getPrimaryGroupId());
                csmLDAPCred.setGroupIds(wsCredential.getGroupIds());
                // The result is set to CREDENTIAL_FOUND only after every field has been copied. If
                // an exception occurs part way, the fields already copied stay set while the
                // result reports expired or destroyed.
                csmLDAPCred.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_FOUND);

            } catch (CredentialExpiredException cee) {
                Log.exception(this, METHOD, cee);
                csmLDAPCred.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_EXPIRED);
            } catch (CredentialDestroyedException cde) {
                Log.exception(this, METHOD, cde);
                csmLDAPCred.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_DESTROYED);
            }
        } else {
            // A null WSCredential still produces a credential object, marked NO_CREDENTIAL, so
            // callers always receive a non-null value.
            csmLDAPCred.setCredResult(CSMLDAPCredential.Results.NO_CREDENTIAL);
        }

        return csmLDAPCred;
    }

}
