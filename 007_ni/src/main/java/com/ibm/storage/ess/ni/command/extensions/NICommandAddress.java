/*
 * Carries the two message router addresses of a command: the one it is sent to and the one its
 * reply goes back to. Both start null; the object travels serialized inside its command.
 */
package com.ibm.storage.ess.ni.command.extensions;

import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;

import java.io.Serializable;

/**
 * Where a command goes on the message router and where its reply is sent back.
 */
public class NICommandAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private NIMessageRouterAddress destinationAddress;
    /**
     * Null until set; NICommandProcessor sets only the destination on the commands it forwards.
     */
    private NIMessageRouterAddress returnAddress;

    public NIMessageRouterAddress getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(NIMessageRouterAddress destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public NIMessageRouterAddress getReturnAddress() {
        return returnAddress;
    }

    public void setReturnAddress(NIMessageRouterAddress returnAddress) {
        this.returnAddress = returnAddress;
    }
}
