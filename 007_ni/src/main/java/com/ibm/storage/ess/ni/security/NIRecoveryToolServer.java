package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;
import com.ibm.storage.ess.ni.security.common.NIRecoveryToolPacket;
import com.ibm.storage.ess.ni.security.common.NISecurityDefault;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The running ESSNI server's side of the security recovery tool (SecurityRecoveryUtility): on the
 * port of {@link NIConnectionManager} it reads the number of request packets, then the packets, and
 * answers each with a response packet of its request type and a code (0 when done), applying the
 * requests to the security repository this server holds: a reset makes the named default accounts
 * again with their default passwords and groups, marks the single local reset and activates the
 * local policy; a terminate disconnects the clients. A resync or a peer test needs the peer HMC,
 * and a reset while a peer HMC is configured needs it too unless forced: they answer that the
 * peer is unavailable.
 */
public class NIRecoveryToolServer implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NIRecoveryToolServer.class);

    /** The code of a request that needs the peer HMC, which does not answer. */
    static final int PEER_UNAVAILABLE = -1099689723;

    private final ServerSocket serverSocket;

    private NIRecoveryToolServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Listens on the address of the NI server; the requests are served on a thread of their own. */
    public static void start(InetAddress address) throws IOException {
        Thread thread = new Thread(new NIRecoveryToolServer(new ServerSocket(NIConnectionManager.RECOVERY_PORT, 5,
                address)), "NI recovery tool server");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                if (!isLocal(socket.getInetAddress())) {
                    logger.debug_general("Recovery tool connection refused from " + socket.getInetAddress());
                    continue;
                }
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                for (int count = in.readInt(); count > 0; count--) {
                    NIRecoveryToolPacket request = (NIRecoveryToolPacket) in.readObject();
                    NIRecoveryToolPacket response = new NIRecoveryToolPacket(request.getRequestType(), answer(request));
                    response.addOption(request.getOptions());
                    out.writeObject(response);
                    out.flush();
                }
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                logger.throwable(e);
            }
        }
    }

    /** Whether the peer is this host, through the loopback or one of its own interfaces. */
    private static boolean isLocal(InetAddress address) throws IOException {
        return address.isLoopbackAddress() || address.isAnyLocalAddress()
                || NetworkInterface.getByInetAddress(address) != null;
    }

    private static int answer(NIRecoveryToolPacket request) throws IOException {
        logger.debug_general("Recovery tool request " + request);
        switch (request.getRequestType()) {
        case NIRecoveryToolPacket.RESET_REQUEST:
            if (NIManagementCommandAgent.dualHMCsConfigured() && !request.contains(NIRecoveryToolPacket.OPTION_RESET_FORCE)) {
                return PEER_UNAVAILABLE;
            }
            return reset(request);
        case NIRecoveryToolPacket.TERMINATE_REQUEST:
            NICommunicationServer.getInstanceOf().disconnectAllExceptCIMClient();
            return 0;
        case NIRecoveryToolPacket.RESYNC_REQUEST:
        case NIRecoveryToolPacket.TEST_PEER_CONNECTION_REQUEST:
            return PEER_UNAVAILABLE;
        default:
            return NIRecoveryToolPacket.INVALID;
        }
    }

    private static synchronized int reset(NIRecoveryToolPacket request) {
        NISecurityDatabaseHelper helper = NISecurityDatabaseManager.getDatabaseHelper();
        int[] options = { NIRecoveryToolPacket.OPTION_RESET_ADMIN, NIRecoveryToolPacket.OPTION_RESET_SECADMIN,
                NIRecoveryToolPacket.OPTION_RESET_PE, NIRecoveryToolPacket.OPTION_RESET_CE };
        String[][] accounts = {
                { NISecurityDefault.DEFAULT_USERNAME, NISecurityDefault.DEFAULT_PASSWORD, "Administrator" },
                { NISecurityDefault.DEFAULT_SECURITY_USERNAME, NISecurityDefault.DEFAULT_SECURITY_PASSWORD,
                        "SecurityAdministrator" },
                { NISecurityDefault.DEFAULT_PE_USERNAME, NISecurityDefault.DEFAULT_PE_PASSWORD, "esshmcpe" },
                { NISecurityDefault.DEFAULT_CE_USERNAME, NISecurityDefault.DEFAULT_CE_PASSWORD, "esshmcserv" } };
        int rc = 0;
        for (int i = 0; i < options.length && rc == 0; i++) {
            if (request.contains(options[i])) {
                NIUserAccountImpl account = new NIUserAccountImpl(accounts[i][0], accounts[i][1],
                        new String[] { accounts[i][2] });
                rc = helper.getUserAccount(accounts[i][0]) == null ? helper.insertUserAccount(account)
                        : helper.updateUserAccount(accounts[i][0], account);
            }
        }
        if (rc == 0) {
            rc = helper.updateSingleLocalResetField(true);
        }
        NILocalAuthenticationPolicy policy = helper.getLocalPolicy();
        if (rc == 0 && !policy.isActive()) {
            rc = helper.activatePolicy((NIAuthenticationPolicyID) policy.getID());
        }
        return rc;
    }
}
