/*
 * Starts and stops the HMC-side command agent. start builds the domain service agent unless the
 * simulator property selects otherwise, hands it to the hardware, system-event, EKM, emailer and
 * event-server parts, registers the service objects with cmdAgent, then starts the EKM heartbeat
 * and MRPD monitor threads. The performance query and Easy Tier heat-data threads start only when
 * enabled and a primary-HMC marker file exists; stop halts whichever of them was created, closes
 * the performance database and then calls super.stop(). super.start() runs last, after
 * registration and thread startup.
 */
package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.agent.hmc.ekm.NIEKMHeartbeatThread;
import com.ibm.storage.ess.ni.agent.hmc.hardware.NIHardwareEventListener;
import com.ibm.storage.ess.ni.agent.hmc.hardware.NIHardwareResourceQueryAdapter;
import com.ibm.storage.ess.ni.agent.hmc.mrpd.NIMrpdMonitor;
import com.ibm.storage.ess.ni.commandagent.NICommandAgentStartupException;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.emailer.NIEmailerClient;
import com.ibm.storage.ess.ni.eventManager.client.NIEventServer;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.performance.NIPerformanceDatabaseManager;
import com.ibm.storage.ess.ni.performance.agent.NIEasyTierHeatDataProcessThread;
import com.ibm.storage.ess.ni.performance.agent.NIPerformanceQueryThread;
import com.ibm.storage.ess.ni.performance.agent.NIPerformanceResultMonitor;
import com.ibm.storage.ess.ni.systemevent.NISystemEventManager;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;

import java.io.File;

/**
 * Agent which runs on the server side of the command-based architecture.
 */
public class NIHMCCommandAgent extends NIManagementCommandAgent
{
    private static final Logger logger = NILoggerFactory.getLogger(NIHMCCommandAgent.class);

	/**
	 * Set only in start when the simulator property is "false"; otherwise it stays null and
	 * getDomainServiceAgent returns null.
	 */
	NIDomainServiceAgent dsa = null;
	
	NICommunicationServer commServer = null;
    
    /**
     * Stays null unless start created it, which is why stop checks before stopping it.
     */
    NIPerformanceQueryThread perfQueryThread = null;
	
    NIEasyTierHeatDataProcessThread easyTierHeatDataProcessThread = null;
    
	public NIDomainServiceAgent getDomainServiceAgent()
	{
		return dsa;
	}
	
    /**
     * Thread shutdown and the database close come before super.stop().
     */
    public void stop()
    {
    	if(perfQueryThread != null){
    		perfQueryThread.stopRunning();
    	}
    	if(easyTierHeatDataProcessThread != null)
    	{
        easyTierHeatDataProcessThread.stopRunning();
    	}
        NIPerformanceDatabaseManager.getInstance().closeDatabase();
        super.stop();
    }
    
    public NIHMCCommandAgent(NIEventServer eventServer, NIMessageRouterAddress localCommandAgentAddress, NICommunicationServer commServer) 
    {
        super(eventServer, localCommandAgentAddress);
		this.commServer = commServer;
    }

    public void start() throws NICommandAgentStartupException
    {
    	logger.debug_general("Starting Command Agent...");
    	
    	NIDomainServiceAgent dsa = null;
        //if simulator property is false we go to real domain service agent. if it is true then we use simulator domain service agent.
    	if(System.getProperty("com.ibm.storage.ess.ni.agent.SimulatorProperty", "false").compareTo("false") == 0)
    	{
    	    logger.debug_general("Getting dsa instance.");
    		this.dsa = NIDomainServiceAgent.getInstance();
    		dsa = this.dsa;
    		// cmdAgent is set as parent before the agent is passed to any other part below.
    		this.dsa.setParentAgent(cmdAgent);
    	}
    	logger.debug_general("Calling HRQA init domain service.");
		// Receives this.dsa even when it is null on the simulator path.
		NIHardwareResourceQueryAdapter.initDomainService(this.dsa);
        logger.debug_general("Calling HEL init domain service.");
		NIHardwareEventListener.initDomainServiceAgent(this.dsa);
		
		NISystemEventAgent systemEventAgent = null;
		boolean enableSystemEventAgent = NISystemEventAgent.isSystemEventEnabled();
		if (enableSystemEventAgent)
		{
		    logger.debug_general("SEDBMGR is enabled.");
		    // Both calls run only when system events are enabled; the returned event database
		    // manager is not kept here.
		    NISystemEventAgent.getSystemEventAgent().setDomainService(this.dsa);
		    NISystemEventManager.getSystemEventManager().getEventDatabaseManager();
		}
		
		logger.debug_general("Getting SEAgent instance.");
		NISystemEventServiceAgent sysEvtSerAgent= NISystemEventServiceAgent.getInstance();
		
		logger.debug_general("SEAgent instance obtained. Getting hmcPhyConSerAgent instance.");
		NIHMCPhysicalConfigurationServiceAgent hmcPhyConSerAgent = NIHMCPhysicalConfigurationServiceAgent.getInstance();
		
		logger.debug_general("hmcPhyConSerAgent instance obtained. Instantiating perDatSerAgent.");
		NIPersistentDataServiceAgent perDatSerAgent = new NIPersistentDataServiceAgent();
		
		logger.debug_general("perDatSerAgent instance created. Instantiating essniSerAgent.");
		NIESSNIServiceAgent  essniSerAgent = new NIESSNIServiceAgent(commServer);
		
		logger.debug_general("essniSerAgent instance created. Instantiating ekmSerAgent.");
		NIEKMServiceAgent ekmSerAgent = new NIEKMServiceAgent(this.dsa);
		
		logger.debug_general("ekmSerAgent instance created. Instantiating diaConSerAgent.");
		NIDiagnosticControlServiceAgent diaConSerAgent = new NIDiagnosticControlServiceAgent();
		
		logger.debug_general("diaConSerAgent instance created. Getting filManSerAgent instance.");
		NIFileManagementServiceAgent filManSerAgent = NIFileManagementServiceAgent.getInstance();
		
		logger.debug_general("filManSerAgent instance obtained. Getting perSerAgent instance.");
		NIPerformanceServiceAgent perSerAgent = NIPerformanceServiceAgent.getInstance();
		
		logger.debug_general("perSerAgent instance obtained. Getting sysLogConSerAgent instance.");
		NISyslogConfigurationServiceAgent sysLogConSerAgent = NISyslogConfigurationServiceAgent.getInstance();
		
		logger.debug_general("sysLogConSerAgent instance obtained. Getting conHmcFirSerAgent instance.");
	 	NIConfigHMCFirewallServiceAgent conHmcFirSerAgent = NIConfigHMCFirewallServiceAgent.getInstance();

		// this.dsa and the local dsa hold the same agent on the real path; on the simulator path
		// the local is null.
		cmdAgent.setServiceClasses(new Object[] { this.dsa, eventServer, dsa, hmcPhyConSerAgent,
                perDatSerAgent, essniSerAgent, ekmSerAgent, diaConSerAgent,
                filManSerAgent, sysEvtSerAgent, perSerAgent, sysLogConSerAgent, conHmcFirSerAgent});
        
        logger.debug_general("cmdAgent service classes set.");

        ((NIEventServerImpl) eventServer).setDomainService(this.dsa);
        NIEmailerClient.getInstance().setDomainService(this.dsa);
        
		// The heartbeat thread gets the domain service agent before it is started.
		NIEKMHeartbeatThread ekmhbt = NIEKMHeartbeatThread.getNIEKMHeartbeatThread();
		ekmhbt.setDomainServiceAgent(this.dsa);
		ekmhbt.start();
		
        logger.debug_general("EKM Heartbeat Thread Started");
		
		// The MRPD monitor is built with the same agent and starts at once.
		NIMrpdMonitor mrpdMonitor = new NIMrpdMonitor(this.dsa);
		mrpdMonitor.start();
        
        logger.debug_general("MRPD monitor Thread Started");
        
        // Start NIPerformanceQueryThread if enabled and this is the primary HMC.
        if (NIPerformanceResultMonitor.isPerformanceMonitoringEnabled() && new File("/opt/esshmc/data/hmcprimary").isFile()) {
        	perfQueryThread = new NIPerformanceQueryThread(this.dsa);
            perfQueryThread.start();
            logger.debug_general("Performance Monitoring Thread Started");
        }
        else
        {
            // Reached when monitoring is disabled or the primary-HMC marker file is absent;
            // perfQueryThread then stays null, which stop handles.
            logger.debug_general(NIPerformanceResultMonitor.touchFileName+" touch file present, Performance Monitoring Thread Disabled");
        }

        // Start EasyTierHeatDataProcessThread if enabled and this is the primary HMC.
        if (NIEasyTierHeatDataProcessThread.isEasyTierHeatDataProcessEnabled() && new File("/opt/esshmc/data/hmcprimary").isFile()) {
        	easyTierHeatDataProcessThread = new NIEasyTierHeatDataProcessThread();
            easyTierHeatDataProcessThread.start();
            logger.debug_general("Easy Tier Heat Data Process Thread Started");
        }
        else
        {
            // Reached when heat-data processing is disabled or the marker file is absent; the
            // thread field stays null.
            logger.debug_general(NIEasyTierHeatDataProcessThread.etTouchFileName+" touch file present, Easy Tier Heat Data Process Thread Disabled");
        }

		// Called only after service classes are registered and the threads above are started.
		super.start();
    }
}
