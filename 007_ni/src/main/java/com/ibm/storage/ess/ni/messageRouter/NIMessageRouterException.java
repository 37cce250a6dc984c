package com.ibm.storage.ess.ni.messageRouter;

/**
 * A channel of the message router that cannot be opened.
 */
public class NIMessageRouterException extends Exception {
    private static final long serialVersionUID = 1L;

    public NIMessageRouterException(String message) {
        super(message);
    }
}
