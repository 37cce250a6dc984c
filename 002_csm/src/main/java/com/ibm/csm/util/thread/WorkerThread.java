package com.ibm.csm.util.thread;

/**
 * Work whose caller can wait for it: work() runs performWork() and then marks the work complete,
 * waitForComplete() blocks until then.
 */
public abstract class WorkerThread implements Work {

    private boolean complete = false;

    /**
     * The work itself.
     */
    protected abstract void performWork();

    @Override
    public void work() {
        try {
            performWork();
        }
        finally {
            workComplete();
        }
    }

    /**
     * Marks the work complete and wakes those waiting for it.
     */
    public synchronized void workComplete() {
        complete = true;
        notifyAll();
    }

    /**
     * Blocks until the work is complete.
     */
    public synchronized void waitForComplete() {
        while (!complete) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
