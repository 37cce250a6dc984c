package com.ibm.storage.ess.ni.messageRouter;

import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;

/**
 * A numbered channel of a server on the message router, with the stream of the messages that
 * arrive at it and the stream that sends from it.
 */
public class NIMessageRouterChannel {
    private final NIMessageRouterAddress address;
    private final NIMessageRouterInputStream input;
    private final NIMessageRouterOutputStream output;

    NIMessageRouterChannel(NIMessageRouter router, NIMessageRouterAddress address, int bufferSize) {
        this.address = address;
        this.input = new NIMessageRouterInputStream(bufferSize);
        this.output = new NIMessageRouterOutputStream(router);
    }

    public NIMessageRouterAddress getAddress() {
        return address;
    }

    public NIMessageRouterInputStream getNIMessageRouterInputStream() {
        return input;
    }

    public NIMessageRouterOutputStream getNIMessageRouterOutputStream() {
        return output;
    }
}
