package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.net.URL;

/**
 * The result of testing a login against a remote policy at one URL of its authentication
 * service: besides the local test result, the URL, the groups the user has at the service, the
 * resource scope found and the service's message.
 */
public class NIEssPolicyTestResultImpl extends NILocalPolicyTestResultImpl {
    private static final long serialVersionUID = 1L;

    private final URL serviceURL;
    private final String[] remoteGroups;
    private final String userScope;
    private final String message;

    public NIEssPolicyTestResultImpl(boolean successful, long code, String userName, NIUserGroup[] userGroups,
            NIAuthenticationFailureException authenticationException, int authenticationCode,
            NIAuthenticationPolicyID policyID, URL serviceURL, String[] remoteGroups, String userScope,
            String message) {
        super(successful, code, userName, userGroups, authenticationException, authenticationCode, policyID, 0, false);
        this.serviceURL = serviceURL;
        this.remoteGroups = remoteGroups;
        this.userScope = userScope;
        this.message = message;
    }

    public URL getServiceURL() {
        return serviceURL;
    }

    public String[] getRemoteGroups() {
        return remoteGroups;
    }

    public String getUserScope() {
        return userScope;
    }

    public String getMessage() {
        return message;
    }
}
