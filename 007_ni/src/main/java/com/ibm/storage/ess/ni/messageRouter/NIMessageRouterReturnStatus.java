package com.ibm.storage.ess.ni.messageRouter;

/**
 * What the message router did with a message: {@link #DELIVERED}, or {@link #UNREACHABLE} when
 * no channel of the addressed server listens.
 */
public class NIMessageRouterReturnStatus {
    public static final int DELIVERED = 9;
    public static final int UNREACHABLE = -20;

    private final int status;

    public NIMessageRouterReturnStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String toString() {
        return String.valueOf(status);
    }
}
