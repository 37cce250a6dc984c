package com.ibm.storage.ess.ni.server;

import com.ibm.storage.ess.ni.agent.hmc.NIFastCCWServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIFlashCopyServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIHMCCommandAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIPPRCServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NISafeguardedCopyServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NISecurityServiceAgent;
import com.ibm.storage.ess.ni.agent.sfiserver.NILogicalConfigurationServiceAgent;
import com.ibm.storage.ess.ni.agent.sfiserver.NISFICommandAgent;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.commandagent.NICommandAgentStartupException;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.security.NIAuthenticatedUserMonitor;
import com.ibm.storage.ess.ni.resource.NIAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.NIRecoveryToolServer;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseManager;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The NI server's start: sets the communication server listening on the NI port 1751 of the
 * address named by
 * com.ibm.storage.ess.ni.server.address (this machine's loopback when unset), logging the clients
 * in through the authenticator of the active authentication policy of the security repository
 * and running their security, channel command and copy services (FlashCopy, Safeguarded Copy, PPRC) commands on the
 * console's agents, and the
 * authenticated user monitor on its local port, the security recovery tool's server on the same
 * address; and the command agent of the first LPAR of
 * each storage image that the resource manager holds, on its message router address (channel 1 of
 * the image's ID and 0), where the server sends on the commands of the LPARs' services.
 */
public class NIESSNIServer {
    private static NIESSNIServer instance;

    private final NICommunicationServer commServer;

    private NIESSNIServer(NICommunicationServer commServer) {
        this.commServer = commServer;
    }

    public static synchronized NIESSNIServer getInstanceOf() throws IOException {
        if (instance == null) {
            throw new IOException("NI server not started");
        }
        return instance;
    }

    public NICommunicationServer getCommunicationServer() {
        return commServer;
    }

    public void setClientAuthenticator(NIClientAuthenticator authenticator) {
        commServer.setClientAuthenticator(authenticator);
    }

    public static synchronized NIESSNIServer start(int port, InetAddress address) throws IOException {
        instance = new NIESSNIServer(NICommunicationServer.start(port, address));
        instance.setClientAuthenticator(((NIAuthenticationPolicyImpl) NISecurityDatabaseManager.getDatabaseHelper()
                .getActivePolicy()).getAuthenticator());
        NIFastCCWServiceAgent channel = new NIFastCCWServiceAgent();
        NIFlashCopyServiceAgent flashCopy = new NIFlashCopyServiceAgent(channel);
        instance.commServer.setServiceClasses(new Object[] { NISecurityServiceAgent.getInstance(), channel,
                flashCopy, new NISafeguardedCopyServiceAgent(flashCopy), new NIPPRCServiceAgent(channel) });
        NIAuthenticatedUserMonitor.getInstance();
        NIRecoveryToolServer.start(address);
        startHMCCommandAgent();
        startStorageImageAgents();
        return instance;
    }

    /** The console's own command agent (channel 2 of the server's name) runs the clients' other service commands. */
    private static void startHMCCommandAgent() throws IOException {
        NIHMCCommandAgent agent = new NIHMCCommandAgent(NIEventServerImpl.getInstance(),
                new NIMessageRouterAddress(2, NIMessageRouterMetaData.getEssServerName()), instance.commServer);
        instance.commServer.setCommandAgent(agent.getCommandAgent());
        try {
            agent.start();
        } catch (NICommandAgentStartupException e) {
            throw new IOException("console command agent not started: " + e.getMessage(), e);
        }
    }

    private static void startStorageImageAgents() throws IOException {
        try {
            for (Object image : NILogicalConfigurationServiceAgent.getInstance().getESSs().getResourceList()) {
                new NISFICommandAgent(NIEventServerImpl.getInstance(),
                        new NIMessageRouterAddress(1, ((NIESS) image).getID() + "0")).start();
            }
        } catch (NIServerException | NICommandAgentStartupException e) {
            throw new IOException("storage image agents not started: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("com.ibm.jsse2.sp800-131", System.getProperty("com.ibm.jsse2.sp800-131", "strict"));
        int port = 1751;
        InetAddress address = InetAddress.getByName(System.getProperty("com.ibm.storage.ess.ni.server.address"));
        start(port, address);
        System.out.println("NI server listening on " + address.getHostAddress() + ":" + port);
        Thread.currentThread().join();
    }
}
