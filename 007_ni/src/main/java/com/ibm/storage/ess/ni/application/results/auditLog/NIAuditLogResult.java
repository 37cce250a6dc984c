package com.ibm.storage.ess.ni.application.results.auditLog;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * Where the audit log can be fetched: the port of the HMC's export server and the one-time key the
 * log is known by there.
 */
public interface NIAuditLogResult extends NIResult {
    String getKey();

    int getPort();
}
