package com.ibm.storage.ess.ni.messageRouter;

import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * The message router between the NI processes of the storage system (the HMCs' servers and the
 * LPARs' agents): each process opens numbered channels under its server's name, and a message
 * sent to an address goes to the channel open there. The processes that share this JVM reach each
 * other; a server with no open channel is unreachable.
 */
public class NIMessageRouter {
    private static final Map<NIMessageRouterAddress, NIMessageRouterChannel> CHANNELS =
            new HashMap<NIMessageRouterAddress, NIMessageRouterChannel>();

    private final String essServerName;

    NIMessageRouter(String essServerName) {
        this.essServerName = essServerName;
    }

    public String getEssServerName() {
        return essServerName;
    }

    /** Opens a channel of this server, or gives the one already open under the number. */
    public NIMessageRouterChannel createNIMessageRouterChannel(int bufferSize, int channel)
            throws NIMessageRouterException {
        if (bufferSize <= 0) {
            throw new NIMessageRouterException("no room for messages on channel " + channel);
        }
        NIMessageRouterChannel open = openChannel(new NIMessageRouterAddress(channel, essServerName), bufferSize);
        NIProcessChannelTable.getProcessChannelTable().put(channel, open);
        return open;
    }

    /** Opens the channel of the address, or gives the one already open there. */
    public static NIMessageRouterChannel openChannel(NIMessageRouterAddress address, int bufferSize) {
        synchronized (CHANNELS) {
            NIMessageRouterChannel open = CHANNELS.get(address);
            if (open == null) {
                open = new NIMessageRouterChannel(NIMessageRouterFactory.getInstanceOf(), address, bufferSize);
                CHANNELS.put(address, open);
                NIRoutingTable.getRoutingTable().serverOnline(address.getEssServerName());
            }
            return open;
        }
    }

    /** Closes the channel: messages sent to it are not taken any more. */
    public static void closeNIMessageRouterChannel(NIMessageRouterChannel channel) {
        synchronized (CHANNELS) {
            CHANNELS.remove(channel.getAddress());
        }
        channel.getNIMessageRouterInputStream().close();
    }

    static boolean route(NIMessageRouterAddress destination, Object message) {
        NIMessageRouterChannel channel;
        synchronized (CHANNELS) {
            channel = CHANNELS.get(destination);
        }
        return channel != null && channel.getNIMessageRouterInputStream().offer(message);
    }
}
