/*
 * Authenticates the users of a remote policy over JAAS and builds their authorization from the
 * policy's mappings. getAuthorizationInfo first tries remoteLogin, which walks the policy's login
 * context names and returns the principal names of the first subject that logs in. When every
 * context refuses, only the policy's local administrator can fall back to the base class's local
 * check. Groups and scope come from mapped, which turns principal names or the user name into
 * mapping keys. The groups found at a remote login are kept per user name in a map guarded by this
 * object's lock, while test repeats the remote login without storing anything.
 */
package com.ibm.storage.ess.ni.security.authentication;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.results.NIEssPolicyTestResultImpl;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

import java.io.File;
import java.net.URL;
import java.security.Principal;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The authenticator of a remote policy: logs users in at the policy's authentication service
 * through the JAAS login contexts written for its URLs, trying them in order, and maps the user's
 * name and remote groups (the principals of the logged-in subject) to user groups and a resource
 * scope by the policy's mappings. While the service refuses, the policy's local administrator may
 * still log in against the local repository.
 */
public class NIEssClientAuthenticator extends NIClientAuthenticatorBase implements NIClientAuthenticator {
    private static final Logger logger = NILoggerFactory.getLogger(NIEssClientAuthenticator.class);

    /** The failure code of a login the authentication service refused. */
    private static final int REMOTE_LOGIN_FAILED = 13;

    private final NIEssAuthenticationPolicyImpl policy;
    /**
     * Maps a user name to the group names of that user's last successful remote login; it is read
     * and written only under this object's lock, and each new login replaces the user's entry.
     */
    private final Map<String, String[]> userGroups = new HashMap<String, String[]>();

    public NIEssClientAuthenticator(NIEssAuthenticationPolicyImpl policy) {
        this.policy = policy;
    }

    /** The user groups found for the user at the last login, null when the user did not log in. */
    public synchronized String[] getUserGroups(String userName) {
        return userGroups.get(userName);
    }

    public NIAuthorizationInfo getAuthorizationInfo(NIAuthenticationInfo authInfo)
            throws NIAuthenticationFailureException {
        // A missing name or password is refused before any login context is tried.
        if (authInfo == null || authInfo.getUsername() == null || authInfo.getPassword() == null) {
            throw new NIAuthenticationFailureException(NIAuthenticationFailureException.NO_AUTHENTICATION_INFO);
        }
        List<String> remoteNames = remoteLogin(authInfo);
        if (remoteNames == null) {
            // The fallback applies only to the configured local administrator name, and only while
            // it is enabled; anyone else whose remote login failed gets REMOTE_LOGIN_FAILED.
            if (policy.isLocalAdminEnabled() && authInfo.getUsername().equals(policy.getLocalAdminUseName())) {
                return localAdmin(authInfo);
            }
            throw new NIAuthenticationFailureException(REMOTE_LOGIN_FAILED);
        }
        NIAuthorizationInfo authorization = new NIAuthorizationInfo(authInfo.getUsername());
        // Groups from principal matches come first, then groups from the user name. For example, a
        // principal ops under Monitor=[ops] and the user alice under Admin=[alice] give [Monitor,
        // Admin]; with no match at all the user lands in Default.
        List<String> groups = mapped(policy.getUserGroupMappings(), remoteNames);
        groups.addAll(mapped(policy.getUserNameMappings(), java.util.Collections.singletonList(authInfo.getUsername())));
        if (groups.isEmpty()) {
            groups.add("Default");
        }
        // The authorization drops repeated groups, and a group that is missing from the repository
        // still counts as a group but adds no methods.
        for (String group : groups) {
            authorization.addUserGroup(group);
            NIUserGroup userGroup = databaseHelper.getUserGroup(group);
            if (userGroup != null) {
                authorization.addAllowedMethods(userGroup.getAllowedMethods());
            }
        }
        // The scope is the first match, with user name mappings before group mappings, so a name
        // mapping wins over a group mapping; without any match the scope is PUBLIC.
        List<String> scopes = mapped(policy.getUserNameScopeMappings(),
                java.util.Collections.singletonList(authInfo.getUsername()));
        scopes.addAll(mapped(policy.getUserGroupScopeMappings(), remoteNames));
        authorization.setUserResourceScope(scopes.isEmpty() ? "PUBLIC" : scopes.get(0));
        // Only the map update holds the lock; the login and lookups above run unlocked, so logins
        // of different users do not wait on each other.
        synchronized (this) {
            userGroups.put(authInfo.getUsername(), groups.toArray(new String[groups.size()]));
        }
        return authorization;
    }

    private NIAuthorizationInfo localAdmin(NIAuthenticationInfo authInfo) throws NIAuthenticationFailureException {
        // Runs the base class's local check with true, as the local authenticator's login does,
        // and throws any code other than AUTHENTICATED as the failure.
        int code = isLocalAuthenticated(authInfo, true);
        if (code != NIAuthenticationFailureException.AUTHENTICATED) {
            throw new NIAuthenticationFailureException(code);
        }
        // Removes the authorization that the base class mapped to this info, so the entry does not
        // stay in its map. The user then becomes Administrator with scope * whatever the account's
        // own groups are, and nothing is put in userGroups.
        NIAuthorizationInfo authorization = (NIAuthorizationInfo) authorizationInfoMapping.remove(authInfo);
        authorization.addUserGroup("Administrator");
        NIUserGroup admin = databaseHelper.getUserGroup("Administrator");
        if (admin != null) {
            authorization.addAllowedMethods(admin.getAllowedMethods());
        }
        authorization.setUserResourceScope("*");
        return authorization;
    }

    /** The keys of the mappings whose values hold one of the names. */
    private static List<String> mapped(Map mappings, List<String> names) {
        // Each key is taken once, in the order the map iterates its entries. For example,
        // {Admin=[x], Monitor=[y, x]} with names [x] gives Admin and Monitor, and with [z] an
        // empty list. A null map or a null value array counts as no match.
        List<String> keys = new ArrayList<String>();
        if (mappings == null) {
            return keys;
        }
        for (Iterator it = mappings.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String[] values = (String[]) entry.getValue();
            for (int i = 0; values != null && i < values.length; i++) {
                if (names.contains(values[i]) && !keys.contains(entry.getKey())) {
                    keys.add((String) entry.getKey());
                }
            }
        }
        return keys;
    }

    /**
     * Logs in at the service through the login contexts in order; the names of the subject's
     * principals (the user and the remote groups), or null when every context refused.
     */
    private List<String> remoteLogin(final NIAuthenticationInfo authInfo) {
        // No context names means no attempt and a null result, the same as when every context
        // refuses.
        String[] contexts = policy.getLoginContextNames();
        for (int i = 0; contexts != null && i < contexts.length; i++) {
            try {
                // The JAAS configuration is read again from the policy's file for each context,
                // and each try gets a new Subject, so principals from a refused try never carry
                // over.
                Configuration configuration = Configuration.getInstance("JavaLoginConfig",
                        new URIParameter(new File(policy.getJaasConfigFileLocation()).toURI()));
                Subject subject = new Subject();
                // Answers the login modules' callbacks with the given name and password; any other
                // kind of callback is refused with UnsupportedCallbackException.
                LoginContext context = new LoginContext(contexts[i], subject, callbacks -> {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(authInfo.getUsername());
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(authInfo.getPassword().toCharArray());
                        } else {
                            throw new UnsupportedCallbackException(callback);
                        }
                    }
                }, configuration);
                context.login();
                List<String> names = new ArrayList<String>();
                // The principal names are returned as the subject holds them, and the first
                // context that logs in ends the loop.
                for (Principal principal : subject.getPrincipals()) {
                    names.add(principal.getName());
                }
                return names;
            } catch (LoginException e) {
                // A refusal is logged at debug level and the next context is tried; any other
                // exception is logged as a warning and also moves on to the next context.
                logger.debug_general("Login of " + authInfo.getUsername() + " at " + contexts[i] + " refused: " + e);
            } catch (Exception e) {
                logger.warning("Login context " + contexts[i] + " not usable: " + e);
            }
        }
        return null;
    }

    /** Tries the login at the service. */
    public NIPolicyTestResult[] test(NIAuthenticationPolicy testedPolicy, NIAuthenticationInfo authInfo) {
        // Only the tested policy's ID is read; the login and the mappings use this authenticator's
        // own policy.
        NIAuthenticationPolicyID id = (NIAuthenticationPolicyID) testedPolicy.getID();
        String userName = authInfo == null ? null : authInfo.getUsername();
        // A null info or a null password skips remoteLogin entirely and yields a failure result
        // instead of an exception.
        List<String> remoteNames = authInfo == null || authInfo.getPassword() == null ? null : remoteLogin(authInfo);
        if (remoteNames == null) {
            NIAuthenticationFailureException failure = new NIAuthenticationFailureException(REMOTE_LOGIN_FAILED);
            return new NIPolicyTestResult[] { new NIEssPolicyTestResultImpl(false, 0L, userName, new NIUserGroup[0],
                    failure, REMOTE_LOGIN_FAILED, id, firstURL(), new String[0], new String[0], new String[0]) };
        }
        // Unlike the login, this method keeps name matches and group matches apart in the result,
        // adds no Default group, reads no repository groups and stores nothing in userGroups.
        List<String> byName = mapped(policy.getUserNameMappings(), java.util.Collections.singletonList(userName));
        List<String> byGroup = mapped(policy.getUserGroupMappings(), remoteNames);
        NIAuthorizationInfo authorization = new NIAuthorizationInfo(userName);
        // The authorization here only merges the two lists without repeats to give the groups for
        // the result.
        for (String group : byName) {
            authorization.addUserGroup(group);
        }
        for (String group : byGroup) {
            authorization.addUserGroup(group);
        }
        return new NIPolicyTestResult[] { new NIEssPolicyTestResultImpl(true, 0L, userName,
                authorization.getUserGroups(), null, NIAuthenticationFailureException.AUTHENTICATED, id, firstURL(),
                remoteNames.toArray(new String[remoteNames.size()]), byName.toArray(new String[byName.size()]),
                byGroup.toArray(new String[byGroup.size()])) };
    }

    private URL firstURL() {
        // The result is labelled with the first service URL, or with null when the policy lists
        // none.
        List urls = policy.getAuthenticationServiceURLs();
        return urls == null || urls.isEmpty() ? null : (URL) urls.get(0);
    }
}
