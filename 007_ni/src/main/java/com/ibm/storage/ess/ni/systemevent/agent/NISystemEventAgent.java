/*
 * Builds one lazily created system-event pipeline whose parts depend on whether NIAgentProperties
 * reports an MC or a CEC node. Touch-file checks run once at class load and decide whether events,
 * and the CS subset of them, are enabled. The constructor creates two queues, picks the generators
 * and pollers for the node type, and passes them to a generating thread, a polling manager and a
 * delivery thread. start() launches these components and shutdown() stops and releases them.
 * Configuration services are set on the agent after construction and read back through its
 * getters.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIAgentProperties;
import com.ibm.storage.ess.ni.agent.sfiserver.NIMArrayConfigServiceAgent;
import com.ibm.storage.ess.ni.eventManager.common.NIEventQueue;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NIHostConfigurationService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;
import com.ibm.storage.ess.ni.systemevent.hmc.NIHardwareSystemEventGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NISystemEventAgent {

    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventAgent.class);

    private static final String DISABLE_SYSTEM_EVENT_TOUCH_FILE_PATH_HMC =
            "/opt/essni/etc/SystemEvent.diabled";
    private static final String DISABLE_SYSTEM_EVENT_TOUCH_FILE_PATH_LPAR = "/essni/etc/SystemEvent.diabled";
    private static final String DISABLE_CS_SYSTEM_EVENT_TOUCH_FILE_PATH_LPAR =
            "/essni/etc/CSSystemEvent.disabled";

    /**
     * Set only by the static block below; true when the node is MC or CEC and the matching disable
     * touch file does not exist at class load.
     */
    private static boolean systemEventEnabled;
    /**
     * Never true unless systemEventEnabled is true; on a CEC it is further turned off by its own
     * touch file, while on an MC it simply follows systemEventEnabled.
     */
    private static boolean csSystemEventEnabled;

    static {

        // Check if the entire system event generation framework is to be disabled at start up
        // by checking the TouchFile availability

        if (NIAgentProperties.is2107MC()
                && new File(DISABLE_SYSTEM_EVENT_TOUCH_FILE_PATH_HMC).exists() == false) {

            systemEventEnabled = true;

        } else if (NIAgentProperties.is2107CEC()
                && new File(DISABLE_SYSTEM_EVENT_TOUCH_FILE_PATH_LPAR).exists() == false) {
            systemEventEnabled = true;
        } else {
            // disabled by touch file, or neither HMC nor CEC
            systemEventEnabled = false;
        }

        // Example: on a CEC with the LPAR SystemEvent file absent but the CSSystemEvent file
        // present, systemEventEnabled ends true and csSystemEventEnabled ends false.
        if (systemEventEnabled == false) {
            csSystemEventEnabled = false;
        } else {
            if (NIAgentProperties.is2107CEC()) {
                if (new File(DISABLE_CS_SYSTEM_EVENT_TOUCH_FILE_PATH_LPAR).exists() == false) {
                    csSystemEventEnabled = true;
                } else {
                    csSystemEventEnabled = false;
                }
            } else {
                // for 2107 MC
                csSystemEventEnabled = systemEventEnabled;
            }
        }
    }

    /**
     * Lazily created by getSystemEventAgent and kept for the life of the class loader.
     */
    private static NISystemEventAgent sea = null;

    private NIEventQueue eventQueue;

    private NISystemEventQueue systemEventQueue;

    private NISystemEventMonitor eventMonitor;

    /**
     * Raw lists of generator and poller objects; both stay null when the node is neither MC nor
     * CEC, and are passed on as null.
     */
    private List systemEventGenerators;
    private List systemEventPollers;

    private NISystemEventPollingMgr systemEventPollingManager;

    private NISystemEventPeerMonitor systemEventPeerMonitor;

    private NISystemEventGeneratingThread systemEventGeneratingThread;
    private NISystemEventDeliveryThread systemEventDeliveryThread;

    private NILogicalConfigurationService logicalConfigurationService;

    private NIHostConfigurationService hostConfigurationService;

    private NIDomainService domainService;

    private NIMArrayConfigServiceAgent mArrayConfigService;

    private NIPhysicalConfigurationService physicalConfigurationService;

    private NISystemEventAgent() {

        this.eventQueue = new NIEventQueue("SEAGENTEVENTQ");
        // The system-event queue must be assigned before the generator and poller lists are built,
        // because the CEC pollers and the bulk generator are constructed with it.
        this.systemEventQueue = new NISystemEventQueue("SEAGENTSYSEVENTQ");
        this.eventMonitor = new NISystemEventMonitor(eventQueue);

        // The MC check comes first, so a node reporting both types gets the HMC lists.
        if (NIAgentProperties.is2107MC()) {
            systemEventGenerators = getHMCSystemEventGenerators();
            systemEventPollers = getHMCSystemEventPollers();
        } else if (NIAgentProperties.is2107CEC()) {
            systemEventGenerators = getCECSystemEventGenerators();
            systemEventPollers = getCECSystemEventPollers();
        }

        // Only a CEC gets a peer monitor; elsewhere the generating thread receives null for it and
        // start/shutdown skip it.
        if (NIAgentProperties.is2107CEC()) {
            systemEventPeerMonitor = new NISystemEventPeerMonitor(this);
        }
        systemEventGeneratingThread = new NISystemEventGeneratingThread(eventQueue,
                systemEventQueue, systemEventGenerators, systemEventPeerMonitor);
        systemEventDeliveryThread = new NISystemEventDeliveryThread(systemEventQueue, this);
        systemEventPollingManager = new NISystemEventPollingMgr(systemEventPollers);
    }

    private List getHMCSystemEventGenerators() {

        List list = new ArrayList();
        list.add(new NIStorageSystemEventGenerator(this));
        list.add(new NISecuritySystemEventGenerator(this));
        list.add(new NIHardwareSystemEventGenerator(this));
        return list;

    }

    /**
     * An MC has no pollers, so the polling manager is built with an empty list there.
     */
    private List getHMCSystemEventPollers() {

        List list = new ArrayList();
        return list;

    }

    private List getCECSystemEventPollers() {

        List list = new ArrayList();
        list.add(new NIPoolSystemEventPoller(systemEventQueue, this));
        list.add(new NIMArraySystemEventPoller(systemEventQueue, this));
        list.add(new NIVolumeSystemEventPoller(systemEventQueue, this));
        return list;

    }

    private List getCECSystemEventGenerators() {

        List list = new ArrayList();
        list.add(new NIPoolSystemEventGenerator(this));
        list.add(new NILSSSystemEventGenerator(this));
        list.add(new NIVolumeSystemEventGenerator(this));
        list.add(new NIStorageSystemEventGenerator(this));
        list.add(new NIHostPortSystemEventGenerator(this));
        list.add(new NIHostSystemEventGenerator(this));
        list.add(new NIHostClusterSystemEventGenerator(this));
        list.add(new NIMArraySystemEventGenerator(this));
        list.add(new NIResourceGroupSystemEventGenerator(this));
        list.add(new NIEncryptionPolicySystemEventGenerator(this));
        list.add(new NIBackupVolumeLockSystemEventGenerator(this));
        // These two generators are added only when CS events are enabled, which the static block
        // has settled before any instance can be built.
        if (isCSSystemEventEnabled()) {
            list.add(new NISessionSystemEventGenerator(this));
            list.add(new NIAsyncPPRCSystemEventGenerator(this));
        }
        // The bulk generator is added last, after every per-resource generator.
        list.add(getCECBulkSystemEventGenerator());
        return list;

    }

    private NIBulkSystemEventGenerator getCECBulkSystemEventGenerator() {

        // CS-related generators are registered as observers of the bulk generator rather than
        // placed in the generator list.
        NIBulkSystemEventGenerator beg = new NIBulkSystemEventGenerator(systemEventQueue);
        if (isCSSystemEventEnabled()) {
            beg.addObserver(new NIFlashCopySystemEventGenerator(this));
            beg.addObserver(new NIPPRCSystemEventGenerator(this));
            beg.addObserver(new NIPPRCPathSystemEventGenerator(this));
        }
        // This thread starts as soon as the agent is constructed, before start() is called, and is
        // not stopped by shutdown().
        Thread begT = new Thread(beg);
        begT.start();
        return beg;

    }

    /**
     * Synchronized so that concurrent first callers share one instance; construction does not
     * check isSystemEventEnabled, so callers must check it themselves.
     */
    public static synchronized NISystemEventAgent getSystemEventAgent() {

        if (null == sea) {
            sea = new NISystemEventAgent();
        }

        return sea;
    }

    public void start() {

        // The delivery thread, which holds the system-event queue, is started before the
        // generating thread and pollers that are handed the same queue.
        systemEventDeliveryThread.start();
        systemEventGeneratingThread.start();
        systemEventPollingManager.startPolling();
        if (systemEventPeerMonitor != null) {
            systemEventPeerMonitor.start();
        }

    }

    /**
     * Each component is stopped in its own try block, so a RuntimeException from one is logged and
     * the rest still shut down.
     */
    public void shutdown() {

        try {
            if (null != systemEventGeneratingThread) {
                systemEventGeneratingThread.shutDown();
                // Nulling the reference makes a second shutdown call skip this step; it also means
                // start() cannot be called again on this instance.
                systemEventGeneratingThread = null;
            }
        } catch (RuntimeException e) {
            logger.throwable(e);
        }

        try {
            if (null != systemEventPollingManager) {

                systemEventPollingManager.stopPolling();
                systemEventPollingManager = null;
            }
        } catch (RuntimeException e) {
            logger.throwable(e);
        }

        try {
            if (null != systemEventDeliveryThread) {
                systemEventDeliveryThread.shutDown();
                systemEventDeliveryThread = null;
            }
        } catch (RuntimeException e) {
            logger.throwable(e);
        }

        try {
            if (null != systemEventPeerMonitor) {
                systemEventPeerMonitor.shutDown();
                systemEventPeerMonitor = null;
            }
        } catch (RuntimeException e) {
            logger.throwable(e);
        }
    }

    public NISystemEventMonitor getEventMonitor() {
        return eventMonitor;
    }

    public static boolean isSystemEventEnabled() {
        return systemEventEnabled;
    }

    public static boolean isCSSystemEventEnabled() {
        return csSystemEventEnabled;
    }


    /**
     * Each service is null until its setter is called, so anything reading it through the getters
     * must run after the service has been set.
     */
    public void setLogicalConfigurationService(
            NILogicalConfigurationService logicalConfigurationService) {
        this.logicalConfigurationService = logicalConfigurationService;
    }

    public NILogicalConfigurationService getLogicalConfigurationService() {
        return logicalConfigurationService;
    }

    public void setHostConfigurationService(NIHostConfigurationService hostConfigurationService) {
        this.hostConfigurationService = hostConfigurationService;
    }

    public NIHostConfigurationService getHostConfigurationService() {
        return hostConfigurationService;
    }

    public void setMArrayConfigService(NIMArrayConfigServiceAgent mArrayConfigService) {
        this.mArrayConfigService = mArrayConfigService;
    }

    public NIMArrayConfigServiceAgent getMArrayConfigService() {
        return mArrayConfigService;
    }

    public void setPhysicalConfigurationService(
            NIPhysicalConfigurationService physicalConfigurationService) {
        this.physicalConfigurationService = physicalConfigurationService;
    }

    public NIPhysicalConfigurationService getPhysicalConfigurationService() {
        return physicalConfigurationService;
    }

    public NIDomainService getDomainService() {
        return domainService;
    }

    public void setDomainService(NIDomainService domainService) {
        this.domainService = domainService;
    }

    /**
     * Returns false only when the system-event queue is null; otherwise the event is handed to
     * that queue and true is returned.
     */
    public boolean enqueueSystemEvent(NISystemEventImpl systemEvent) {

        if (null != this.systemEventQueue) {
            this.systemEventQueue.enqueueSystemEvent(systemEvent);
            return true;
        }

        return false;
    }

}
