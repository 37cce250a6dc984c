package com.ibm.storage.ess.ni.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.commandagent.NICommandAgent;
import com.ibm.storage.ess.ni.commandagent.NICommandAgentStartupException;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.eventManager.client.NIEventServer;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;


/**
 * Base of the command agents of the NI processes: the agent holds the service objects
 * ({@link #cmdAgent}) and, once started, runs the commands that other servers send to its address
 * on the message router (with the authorization of the user they were sent for, if any), sending
 * each back to the command's return address with its answer.
 */
public abstract class NIManagementCommandAgent implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NIManagementCommandAgent.class);

    protected final NIEventServer eventServer;
    protected final NIMessageRouterAddress localCommandAgentAddress;
    protected final NICommandAgent cmdAgent = new NICommandAgent();

    private NIMRCommandCommunicator communicator;
    private volatile boolean running;

    protected NIManagementCommandAgent(NIEventServer eventServer, NIMessageRouterAddress localCommandAgentAddress) {
        this.eventServer = eventServer;
        this.localCommandAgentAddress = localCommandAgentAddress;
    }

    public NICommandAgent getCommandAgent() {
        return cmdAgent;
    }

    /** Whether the peer HMC of this HMC is known to the message router. */
    public static boolean dualHMCsConfigured() {
        String peer = "HMC1".equals(NIMessageRouterMetaData.getEssServerName()) ? "HMC2" : "HMC1";
        return NIRoutingTable.getRoutingTable().get(peer) != null;
    }

    public void start() throws NICommandAgentStartupException {
        communicator = new NIMRCommandCommunicator(localCommandAgentAddress);
        try {
            communicator.connect();
        } catch (NIMessageRouterException e) {
            throw new NICommandAgentStartupException("cannot listen on " + localCommandAgentAddress + ": " + e.getMessage());
        }
        running = true;
        Thread thread = new Thread(this, "NI command agent " + localCommandAgentAddress);
        thread.setDaemon(true);
        thread.start();
        logger.debug_general("Command agent listening on " + localCommandAgentAddress);
    }

    public void stop() {
        running = false;
        if (communicator != null) {
            communicator.disconnect();
        }
    }

    public void run() {
        while (running) {
            try {
                NICommand command = communicator.receive();
                Object service = cmdAgent.getService(command.getMethod().getDeclaringClass());
                if (service == null) {
                    // the agent is the LPAR the command was sent to: no other to forward it to
                    command.setException(new NIUnsupportedException(command.getInterfaceName()));
                } else {
                    NICommandProcessor processor = new NICommandProcessor(command, service,
                            command.getAuthorizationInfo());
                    processor.start();
                    processor.join();
                }
                command.getAddress().setDestinationAddress(command.getAddress().getReturnAddress());
                if (!communicator.send(command)) {
                    logger.warning("Reply of " + command + " not delivered");
                }
            } catch (NIMessageRouterException e) {
                if (running) {
                    logger.throwable(e);
                }
                return;
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.throwable(e);
            }
        }
    }
}
