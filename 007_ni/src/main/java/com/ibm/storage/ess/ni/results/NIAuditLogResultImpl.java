/*
 * Carries an audit-log key and port alongside the success flag and code, which go to NIResultImpl.
 * The constructor sets both fields once; they are final, and the getters return them unchanged.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.auditLog.NIAuditLogResult;

/**
 * Where the audit log can be fetched.
 */
public class NIAuditLogResultImpl extends NIResultImpl implements NIAuditLogResult {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final int port;

    public NIAuditLogResultImpl(boolean successful, long code, String key, int port) {
        super(successful, code);
        this.key = key;
        this.port = port;
    }

    public String getKey() {
        return key;
    }

    public int getPort() {
        return port;
    }
}
