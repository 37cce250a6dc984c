package com.ibm.csm.common.results;

import com.ibm.csm.common.security.CSMPrincipal;

import java.util.Date;

/**
 * A log on token given to a principal, with the time it was made and the time it expires.
 */
public class TokenRequestResult extends AuthenticationResult {

    private static final long serialVersionUID = 1L;

    private final String token;

    private final Date created_time;

    private final Date expired_time;

    public TokenRequestResult(String token, Date created_time, Date expired_time, CSMPrincipal principal, String msgKey,
            String[] inserts) {
        super(msgKey, inserts, principal);
        this.token = token;
        this.created_time = created_time;
        this.expired_time = expired_time;
    }

    public String getToken() {
        return token;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public Date getExpired_time() {
        return expired_time;
    }
}
