/*
 * Turns routing through NIMessageRouter into a status object: DELIVERED when the address has an
 * open channel that took the message, UNREACHABLE otherwise.
 */
package com.ibm.storage.ess.ni.messageRouter;

import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;

import java.io.IOException;

/**
 * Sends messages from a channel to the channel of an address.
 */
public class NIMessageRouterOutputStream {
    private final NIMessageRouter router;

    NIMessageRouterOutputStream(NIMessageRouter router) {
        this.router = router;
    }

    public NIMessageRouterReturnStatus send(NIMessageRouterAddress destination, Object message) throws IOException {
        // A full or closed buffer, or a channel not yet accepting messages, also reports
        // UNREACHABLE.
        return new NIMessageRouterReturnStatus(NIMessageRouter.route(destination, message)
                ? NIMessageRouterReturnStatus.DELIVERED : NIMessageRouterReturnStatus.UNREACHABLE);
    }
}
