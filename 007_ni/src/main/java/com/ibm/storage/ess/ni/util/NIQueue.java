package com.ibm.storage.ess.ni.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue of bounded size between threads. When an entry comes to a full queue,
 * the oldest entries, the given percentage of the size (at least one), are dropped to make room.
 */
public class NIQueue {
    private final String name;
    private final int size;
    private final int reduction;
    private final LinkedList<Object> entries = new LinkedList<Object>();

    /**
     * @param size the most entries the queue holds
     * @param reductionPercent the share of the size dropped when the queue is full
     */
    public NIQueue(String name, int size, double reductionPercent) {
        this.name = name;
        this.size = size;
        this.reduction = Math.max(1, (int) (size * reductionPercent / 100));
    }

    public synchronized void enqueue(Object entry) {
        if (entries.size() >= size) {
            for (int i = 0; i < reduction && !entries.isEmpty(); i++) {
                entries.removeFirst();
            }
        }
        entries.addLast(entry);
        notifyAll();
    }

    /** Takes the oldest entry, waiting for one when the queue is empty. */
    public synchronized Object dequeue() throws InterruptedException {
        while (entries.isEmpty()) {
            wait();
        }
        return entries.removeFirst();
    }

    public synchronized int size() {
        return entries.size();
    }

    public String toString() {
        return "NIQueue[" + name + ", " + entries.size() + "/" + size + "]";
    }
}
