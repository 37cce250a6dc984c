package com.ibm.csm.common.results;

import com.ibm.csm.common.security.CSMPrincipal;

/**
 * The result of logging on with a token: the principal the token was given to, or null.
 */
public class TokenAuthenticateResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final CSMPrincipal principal;

    public TokenAuthenticateResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
        this.principal = null;
    }

    public TokenAuthenticateResult(CSMPrincipal principal, String msgKey, String[] inserts) {
        super(msgKey, inserts);
        this.principal = principal;
    }

    public CSMPrincipal getPrincipal() {
        return principal;
    }
}
