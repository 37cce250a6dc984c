package com.ibm.csm.util.thread;

/**
 * A gate that threads pass while it is open and wait at while it is closed.
 */
public class ThreadGate {

    private boolean open;

    /**
     * @param open
     *          whether the gate starts open
     */
    public ThreadGate(boolean open) {
        this.open = open;
    }

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    public synchronized void close() {
        open = false;
    }

    /**
     * Waits until the gate is open.
     */
    public synchronized void await() throws InterruptedException {
        while (!open) {
            wait();
        }
    }
}
