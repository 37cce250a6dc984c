/*
 * Maps each service interface of a connection to the object that implements it and hands them out
 * through one typed getter per interface. Subclasses fill the map in their constructors through
 * put: the 2107 holder, which the 1750 holder inherits, puts a proxy stub for every entry of
 * SERVICE_INTERFACES and then a local event service, while the 2105 holder swaps in local event
 * and performance services. Every getter is a single lookup through get, so an interface never put
 * yields null.
 */
package com.ibm.storage.ess.ni.client.extensions.services;

import com.ibm.storage.ess.ni.services.NIAsyncPPRCService;
import com.ibm.storage.ess.ni.services.NIBeaconService;
import com.ibm.storage.ess.ni.services.NICloudProviderService;
import com.ibm.storage.ess.ni.services.NICodeLoadService;
import com.ibm.storage.ess.ni.services.NIConfigHMCFirewallService;
import com.ibm.storage.ess.ni.services.NIConfigurationRecoveryService;
import com.ibm.storage.ess.ni.services.NICopyCommonService;
import com.ibm.storage.ess.ni.services.NIDeadlockRecoveryKeyService;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NIESSNIService;
import com.ibm.storage.ess.ni.services.NIEventService;
import com.ibm.storage.ess.ni.services.NIFRURepairService;
import com.ibm.storage.ess.ni.services.NIFastCCWService;
import com.ibm.storage.ess.ni.services.NIFileManagementService;
import com.ibm.storage.ess.ni.services.NIFlashCopyService;
import com.ibm.storage.ess.ni.services.NIHostConfigurationService;
import com.ibm.storage.ess.ni.services.NIInitialConfigurationService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIMArrayConfigService;
import com.ibm.storage.ess.ni.services.NIPPRCService;
import com.ibm.storage.ess.ni.services.NIPerformanceService;
import com.ibm.storage.ess.ni.services.NIPersistentDataService;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIProblemLogService;
import com.ibm.storage.ess.ni.services.NISafeguardedCopyService;
import com.ibm.storage.ess.ni.services.NISecurityService;
import com.ibm.storage.ess.ni.services.NISessionService;
import com.ibm.storage.ess.ni.services.NISyslogConfigurationService;
import com.ibm.storage.ess.ni.services.NISystemEventService;
import com.ibm.storage.ess.ni.services.NITraceService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the services of one connection, by their interface. The dummy holder, used while not
 * connected, holds none, so every getter gives null.
 */
public class NIServicesHolder {
    /** Every service interface a connection hands out. */
    public static final Class[] SERVICE_INTERFACES = {
        NIAsyncPPRCService.class,
        NIBeaconService.class,
        NICloudProviderService.class,
        NICodeLoadService.class,
        NIConfigHMCFirewallService.class,
        NIConfigurationRecoveryService.class,
        NICopyCommonService.class,
        NIDeadlockRecoveryKeyService.class,
        NIDiagnosticControlService.class,
        NIDomainService.class,
        NIESSNIService.class,
        NIEventService.class,
        NIFRURepairService.class,
        NIFastCCWService.class,
        NIFileManagementService.class,
        NIFlashCopyService.class,
        NIHostConfigurationService.class,
        NIInitialConfigurationService.class,
        NILogicalConfigurationService.class,
        NIMArrayConfigService.class,
        NIPPRCService.class,
        NIPerformanceService.class,
        NIPersistentDataService.class,
        NIPhysicalConfigurationService.class,
        NIProblemLogService.class,
        NISafeguardedCopyService.class,
        NISecurityService.class,
        NISessionService.class,
        NISyslogConfigurationService.class,
        NISystemEventService.class,
        NITraceService.class
    };

    /**
     * Shared by every caller, and no code here puts into it, so all its getters return null and
     * callers must check before use.
     */
    private static final NIServicesHolder DUMMY = new NIServicesHolder();

    /**
     * Keyed by the interface Class object itself; a HashMap without locking, which the shown
     * subclasses fill only in their constructors.
     */
    private final Map<Class, Object> services = new HashMap<Class, Object>();

    public static NIServicesHolder getDummyServicesHolder() {
        return DUMMY;
    }

    /**
     * A later put for the same interface replaces the earlier one; the 2107 holder relies on this
     * by stubbing every interface first and then putting its local event service over the stub, so
     * swapping those steps would leave the event service a server stub.
     */
    protected void put(Class service, Object implementation) {
        services.put(service, implementation);
    }

    /**
     * Class.cast returns null for a missing entry and throws ClassCastException if the object put
     * under this key does not implement the interface, so a wrong put fails here rather than at
     * put.
     */
    protected <T> T get(Class<T> service) {
        return service.cast(services.get(service));
    }

    public NIAsyncPPRCService getAsyncPPRCService() {
        return get(NIAsyncPPRCService.class);
    }

    public NIBeaconService getBeaconService() {
        return get(NIBeaconService.class);
    }

    public NICloudProviderService getCloudProviderService() {
        return get(NICloudProviderService.class);
    }

    public NICodeLoadService getCodeLoadService() {
        return get(NICodeLoadService.class);
    }

    public NIConfigHMCFirewallService getConfigHMCFirewallService() {
        return get(NIConfigHMCFirewallService.class);
    }

    public NIConfigurationRecoveryService getConfigurationRecoveryService() {
        return get(NIConfigurationRecoveryService.class);
    }

    public NICopyCommonService getCopyCommonService() {
        return get(NICopyCommonService.class);
    }

    public NIDeadlockRecoveryKeyService getDeadlockRecoveryKeyService() {
        return get(NIDeadlockRecoveryKeyService.class);
    }

    public NIDiagnosticControlService getDiagnosticControlService() {
        return get(NIDiagnosticControlService.class);
    }

    public NIDomainService getDomainService() {
        return get(NIDomainService.class);
    }

    /**
     * On 2107 holders this is a proxy stub that answers getStatusOfConnectionToHMC from the client
     * without asking the server; its other methods go through client.send.
     */
    public NIESSNIService getEssniService() {
        return get(NIESSNIService.class);
    }

    /**
     * Never a stub on the shown holders: the 2107 one is the local service the client delivers its
     * events to, and the 2105 one is the queued service handed to that holder's constructor.
     */
    public NIEventService getEventService() {
        return get(NIEventService.class);
    }

    public NIFRURepairService getFRURepairService() {
        return get(NIFRURepairService.class);
    }

    /**
     * On 2107 holders the stub's connect opens a stream through client.openFastCCWStream instead
     * of sending a request.
     */
    public NIFastCCWService getFastCCWService() {
        return get(NIFastCCWService.class);
    }

    public NIFileManagementService getFileManagementService() {
        return get(NIFileManagementService.class);
    }

    public NIFlashCopyService getFlashCopyService() {
        return get(NIFlashCopyService.class);
    }

    public NIHostConfigurationService getHostConfigurationService() {
        return get(NIHostConfigurationService.class);
    }

    public NIInitialConfigurationService getInitialConfigurationService() {
        return get(NIInitialConfigurationService.class);
    }

    public NILogicalConfigurationService getLogicalConfigurationService() {
        return get(NILogicalConfigurationService.class);
    }

    public NIMArrayConfigService getMArrayConfigService() {
        return get(NIMArrayConfigService.class);
    }

    public NIPPRCService getPPRCService() {
        return get(NIPPRCService.class);
    }

    /**
     * On a 2105 holder this is built on the client itself, while the other 2105 stubs use only its
     * transport.
     */
    public NIPerformanceService getPerformanceService() {
        return get(NIPerformanceService.class);
    }

    public NIPersistentDataService getPersistentDataService() {
        return get(NIPersistentDataService.class);
    }

    public NIPhysicalConfigurationService getPhysicalConfigurationService() {
        return get(NIPhysicalConfigurationService.class);
    }

    public NIProblemLogService getProblemLogService() {
        return get(NIProblemLogService.class);
    }

    public NISafeguardedCopyService getSafeguardedCopyService() {
        return get(NISafeguardedCopyService.class);
    }

    public NISecurityService getSecurityService() {
        return get(NISecurityService.class);
    }

    public NISessionService getSessionService() {
        return get(NISessionService.class);
    }

    public NISyslogConfigurationService getSyslogConfigurationService() {
        return get(NISyslogConfigurationService.class);
    }

    public NISystemEventService getSystemEventService() {
        return get(NISystemEventService.class);
    }

    /**
     * The getters match SERVICE_INTERFACES one to one; a new service needs an array entry, so
     * holders stub it, and a getter, so callers can reach it.
     */
    public NITraceService getTraceService() {
        return get(NITraceService.class);
    }
}
