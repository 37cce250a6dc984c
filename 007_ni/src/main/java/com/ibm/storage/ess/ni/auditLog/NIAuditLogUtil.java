package com.ibm.storage.ess.ni.auditLog;

import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;

/**
 * Helpers of the audit log.
 */
public class NIAuditLogUtil {
    private NIAuditLogUtil() {
    }

    /** Where entries are logged: the name of this server (HMC1, HMC2). */
    public static String getLogLocation() {
        return NIMessageRouterMetaData.getEssServerName();
    }
}
