package com.ibm.storage.ess.ni.communication.extensions.server;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.communication.extensions.NILowLevelCommunication;
import com.ibm.storage.ess.ni.communication.extensions.common.NIDisconnectionCommunication;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * One client session on the NI server: reads the client's serialized commands, runs each on the
 * service object that implements the command's interface (on an NI command processor thread) and writes the command back with its
 * answer, until the client disconnects. A command that opens a channel command stream turns the
 * session into that channel: the client's byte blocks go to the stream, and what the stream
 * gives is sent to the client as byte blocks.
 */
public class NIClientConnection implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NIClientConnection.class);

    private final NICommunicationServer server;
    private final Socket socket;
    private final ObjectInputStream in;
    private final ObjectOutputStream out;
    private final NIClientDescriptor descriptor;
    private final NIAuthorizationInfo authorization;
    private volatile boolean channel;

    NIClientConnection(NICommunicationServer server, Socket socket, ObjectInputStream in, ObjectOutputStream out,
            NIClientDescriptor descriptor, NIAuthorizationInfo authorization) {
        this.server = server;
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.descriptor = descriptor;
        this.authorization = authorization;
    }

    public NIAuthorizationInfo getAuthorizationInfo() {
        return authorization;
    }

    public NIClientDescriptor getClientDescriptor() {
        return descriptor;
    }

    /** Whether the session carries a channel command stream (bytes only: no events). */
    public boolean isChannel() {
        return channel;
    }

    public void run() {
        try {
            while (true) {
                Object message = in.readObject();
                if (message instanceof NIDisconnectionCommunication) {
                    break;
                }
                if (message instanceof NICommand) {
                    NICommand command = (NICommand) message;
                    execute(command);
                    Object data = command.retrieveResponseData();
                    if (data instanceof NIFastCCWIOStream) {
                        channel = true;
                        command.setResponseData(null);
                        handleLowLevelCommunication(command, null);
                        carry((NIFastCCWIOStream) data);
                        break;
                    }
                    handleLowLevelCommunication(command, null);
                }
            }
        } catch (Exception e) {
            logger.debug_general("Client " + descriptor + " went away: " + e);
        }
        close();
    }

    /** Hands the client's byte blocks to the stream and the stream's bytes to the client, until either ends. */
    private void carry(final NIFastCCWIOStream stream) throws Exception {
        Thread replies = new Thread(() -> {
            byte[] buffer = new byte[64 * 1024];
            try {
                InputStream input = stream.getInputStream();
                for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
                    handleLowLevelCommunication(Arrays.copyOf(buffer, count), null);
                }
            } catch (IOException e) {
                logger.debug_general("Channel of " + descriptor + " closed: " + e);
            }
            close();
        }, "NI channel " + descriptor.getToken());
        replies.setDaemon(true);
        replies.start();
        try {
            OutputStream output = stream.getOutputStream();
            for (Object message = in.readObject(); message instanceof byte[]; message = in.readObject()) {
                output.write((byte[]) message);
                output.flush();
            }
        } finally {
            stream.close();
        }
    }

    /** Runs the command on an NI command processor thread and waits for it. */
    private void execute(NICommand command) throws InterruptedException {
        if (command.getID() == null) {
            command.setID(new NICommandID());
        }
        command.getID().setClientID(descriptor.getToken());
        command.getAddress().setReturnAddress(new NIMessageRouterAddress(
                NIESSNIConstants.COMMAND_AGENT_HMC_PROCESS_CHANNEL_ID, NIMessageRouterMetaData.getEssServerName()));
        Object service;
        try {
            service = server.getService(command.getMethod().getDeclaringClass());
        } catch (Exception e) {
            command.setException(new NIUnsupportedException(e.toString()));
            return;
        }
        NICommandProcessor processor = new NICommandProcessor(command, service, authorization);
        processor.start();
        processor.join();
    }

    /** Sends a message (a command's answer, an event or a disconnection) to the client. */
    public void handleLowLevelCommunication(Object message, Object unused) throws IOException {
        synchronized (out) {
            out.writeObject(message);
            out.reset();
            out.flush();
        }
        if (message instanceof NIDisconnectionCommunication) {
            close();
        }
    }

    void close() {
        server.removeClient(descriptor.getToken());
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
