package com.ibm.storage.ess.ni.commandagent.infrastructure;

import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouter;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterChannel;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterReturnStatus;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;

import java.io.IOException;

/**
 * Sends commands (and their replies) over the message router to their destination address and
 * receives the commands that arrive at its own address.
 */
public class NIMRCommandCommunicator {
    /** How many commands may wait at the address. */
    private static final int BUFFER_SIZE = 1000;

    private final NIMessageRouterAddress address;
    private NIMessageRouterChannel channel;

    public NIMRCommandCommunicator(NIMessageRouterAddress address) {
        this.address = address;
    }

    public NIMessageRouterAddress getAddress() {
        return address;
    }

    /** Opens the channel of the own address; true when it takes commands. */
    public synchronized boolean connect() throws NIMessageRouterException {
        if (channel == null) {
            channel = NIMessageRouter.openChannel(address, BUFFER_SIZE);
            channel.getNIMessageRouterInputStream().acceptMessage();
        }
        return true;
    }

    /** Connects and returns the open channel of the own address. */
    private synchronized NIMessageRouterChannel openedChannel() throws NIMessageRouterException {
        connect();
        return channel;
    }

    /** Sends the command to its destination address; true when it was delivered. */
    public boolean send(NICommand command) {
        try {
            return openedChannel().getNIMessageRouterOutputStream().send(command.getAddress().getDestinationAddress(), command)
                    .getStatus() == NIMessageRouterReturnStatus.DELIVERED;
        } catch (IOException e) {
            return false;
        } catch (NIMessageRouterException e) {
            return false;
        }
    }

    /** The next command that arrives at the own address, waiting for it. */
    public NICommand receive() throws InterruptedException, NIMessageRouterException {
        return (NICommand) openedChannel().getNIMessageRouterInputStream().readObject();
    }

    /** The next command, waiting at most the milliseconds; null when none came. */
    public NICommand receive(long timeoutMillis) throws InterruptedException, NIMessageRouterException {
        return (NICommand) openedChannel().getNIMessageRouterInputStream().readObject(timeoutMillis);
    }


    public synchronized void disconnect() {
        if (channel != null) {
            NIMessageRouter.closeNIMessageRouterChannel(channel);
            channel = null;
        }
    }
}
