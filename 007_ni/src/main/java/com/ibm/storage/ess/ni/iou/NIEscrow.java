package com.ibm.storage.ess.ni.iou;

import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NITimeoutServerException;

/**
 * Holds the result of a request that is answered later, by another thread: the requester waits in
 * issueIou until the answer is deposited, or the escrow's time is up.
 */
public class NIEscrow {
    private final Class resultClass;
    private long timeout;
    private Object result;
    private boolean deposited;

    NIEscrow(Class resultClass) {
        this.resultClass = resultClass;
    }

    public Class getResultClass() {
        return resultClass;
    }

    /** How long issueIou waits, in milliseconds (0 waits for good). */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** Hands the answer to the waiting requester. */
    public synchronized void deposit(Object result) {
        this.result = result;
        deposited = true;
        notifyAll();
    }

    /** Waits for the answer; a request not answered in time fails with a timeout. */
    public synchronized Object issueIou() throws NIServerException {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!deposited) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    throw new NITimeoutServerException(0);
                }
                wait(timeout > 0 ? left : 0);
            }
        } catch (InterruptedException e) {
            throw new NITimeoutServerException(0);
        }
        return result;
    }
}
