package com.ibm.csm.common.results;

import com.ibm.csm.common.security.CSMPrincipal;

/**
 * The result of a log on: the principal logged on, or null when it failed.
 */
public class AuthenticationResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final CSMPrincipal principal;

    public AuthenticationResult(String msgKey, String[] inserts) {
        this(msgKey, inserts, null);
    }

    public AuthenticationResult(String msgKey, String[] inserts, CSMPrincipal principal) {
        super(msgKey, inserts);
        this.principal = principal;
    }

    public CSMPrincipal getPrincipal() {
        return principal;
    }
}
