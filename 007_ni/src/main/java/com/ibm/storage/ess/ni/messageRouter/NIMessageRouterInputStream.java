package com.ibm.storage.ess.ni.messageRouter;

import java.util.LinkedList;

/**
 * The messages that arrived at a channel, read in the order they came.
 */
public class NIMessageRouterInputStream {
    private final LinkedList<Object> messages = new LinkedList<Object>();
    private final int capacity;
    private boolean accepting;
    private boolean closed;

    NIMessageRouterInputStream(int capacity) {
        this.capacity = capacity;
    }

    /** From now on the channel takes messages; before, senders find it unreachable. */
    public synchronized void acceptMessage() {
        accepting = true;
    }

    synchronized boolean offer(Object message) {
        if (closed || !accepting || messages.size() >= capacity) {
            return false;
        }
        messages.addLast(message);
        notifyAll();
        return true;
    }

    /** The next message, waiting for one. */
    public synchronized Object readObject() throws InterruptedException, NIMessageRouterException {
        while (messages.isEmpty()) {
            if (closed) {
                throw new NIMessageRouterException("message router channel closed");
            }
            wait();
        }
        return messages.removeFirst();
    }

    /** The next message, waiting for it at most the milliseconds; null when none came. */
    public synchronized Object readObject(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (messages.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (closed || left <= 0) {
                return null;
            }
            wait(left);
        }
        return messages.removeFirst();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
