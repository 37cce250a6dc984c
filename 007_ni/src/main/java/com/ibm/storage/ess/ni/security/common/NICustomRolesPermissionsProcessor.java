/*
 * Collects the Method.toString() names of the service methods a custom role may call.
 * buildServicesMethods scans the public methods of each interface in SERVICES and reads each
 * method's NICustomRolesRequiredPermissions. It appends a method when the role holds every
 * permission that method lists, or, if asked, when the method is marked mandatory.
 */
package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.services.*;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Derives the methods a custom role may call from its permissions: every service method whose
 * NICustomRolesRequiredPermissions are all among the role's permissions, and, when asked, every
 * method marked mandatory. Methods are named by Method.toString(), as in NISecurityDefault.
 */
public final class NICustomRolesPermissionsProcessor {
    /**
     * Only methods of these classes are scanned, so a service method declared elsewhere never gets
     * into a role's list.
     */
    private static final Class<?>[] SERVICES = {
        NIAsyncPPRCService.class, NICodeLoadService.class, NIConfigurationRecoveryService.class,
        NICopyCommonService.class, NIDomainService.class, NIFlashCopyService.class, NIFRURepairService.class,
        NIHostConfigurationService.class, NILogicalConfigurationService.class, NIPersistentDataService.class,
        NIPerformanceService.class, NIPhysicalConfigurationService.class, NIPPRCService.class,
        NIProblemLogService.class, NISecurityService.class, NISessionService.class, NITraceService.class,
        NIInitialConfigurationService.class, NIESSNIService.class, NIDiagnosticControlService.class,
        NIDeadlockRecoveryKeyService.class, NIFileManagementService.class, NIBeaconService.class,
        NIMArrayConfigService.class, NISystemEventService.class, NISyslogConfigurationService.class,
        NIConfigHMCFirewallService.class, NICloudProviderService.class, NISafeguardedCopyService.class };

    private NICustomRolesPermissionsProcessor() {
    }

    /**
     * Appends to servicesMethods without clearing it and skips names already there, so a caller
     * can merge several calls into one list.
     */
    public static void buildServicesMethods(List servicesMethods, List<NICustomRolesPermissions> perms,
            boolean addMandatory) {
        for (Class<?> service : SERVICES) {
            for (Method method : service.getMethods()) {
                NICustomRolesRequiredPermissions required =
                        method.getAnnotation(NICustomRolesRequiredPermissions.class);
                if (required == null) {
                    continue;
                }
                List<NICustomRolesPermissions> needed = java.util.Arrays.asList(required.value());
                // A method that lists no permissions is never granted by permissions, only as
                // mandatory. For example, a method needing [A, B] is refused to a role with [A]
                // and granted to one with [A, B, C]; null perms grants nothing.
                boolean granted = !needed.isEmpty() && perms != null && perms.containsAll(needed);
                if ((granted || (addMandatory && required.isMandatory()))
                        && !servicesMethods.contains(method.toString())) {
                    servicesMethods.add(method.toString());
                }
            }
        }
    }
}
