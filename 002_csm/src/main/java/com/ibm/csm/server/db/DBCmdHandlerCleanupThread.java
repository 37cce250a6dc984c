/*
 * Watches every DBCmdHandler through a phantom reference registered here. When the collector
 * enqueues a reference that was never closed, the thread counts it as leaked and closes its
 * connection. register and unregister maintain the open set, and the single daemon thread blocks
 * on the reference queue.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.log.RMLog;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Closes the connections of the DBCmdHandlers that the garbage collector found dropped without
 * being closed, and counts them.
 */
public final class DBCmdHandlerCleanupThread extends Thread {

    private static final String CLASSNAME = DBCmdHandlerCleanupThread.class.getName();

    private static DBCmdHandlerCleanupThread cleanupThread = null;

    private final ReferenceQueue<DBCmdHandler> queue = new ReferenceQueue<DBCmdHandler>();

    /** The references of the handlers not closed yet */
    private final Set<DBCmdHandlerPhantomReference> open = ConcurrentHashMap.newKeySet();

    private final AtomicLong total = new AtomicLong(0);

    private final AtomicLong leaked = new AtomicLong(0);

    private DBCmdHandlerCleanupThread() {
        super("DBCmdHandlerCleanup");
        setDaemon(true);
    }

    /**
     * Creates and starts the single instance on first use. The method is synchronized so that
     * concurrent first callers cannot start two threads.
     */
    public static synchronized DBCmdHandlerCleanupThread getCleanupThread() {
        if (cleanupThread == null) {
            cleanupThread = new DBCmdHandlerCleanupThread();
            cleanupThread.start();
        }
        return cleanupThread;
    }

    ReferenceQueue<DBCmdHandler> getQueue() {
        return queue;
    }

    void register(DBCmdHandlerPhantomReference reference) {
        // total counts every registration and never goes down. The open set also keeps the
        // reference itself strongly reachable, because a phantom reference that is itself
        // collected is never enqueued.
        total.incrementAndGet();
        open.add(reference);
    }

    void unregister(DBCmdHandlerPhantomReference reference) {
        // Called from DBCmdHandlerPhantomReference.close. A reference that is missing from the set
        // when it is dequeued is treated as properly closed.
        open.remove(reference);
    }

    /** How many handlers were made */
    public long getTotal() {
        return total.get();
    }

    /** How many handlers were dropped without being closed */
    public long getLeakCount() {
        return leaked.get();
    }

    /** How many handlers are open now */
    public int getSize() {
        return open.size();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Reference<? extends DBCmdHandler> reference = queue.remove();
                DBCmdHandlerPhantomReference handler = (DBCmdHandlerPhantomReference) reference;
                // Membership in the set separates a leak from a normal close: close removes the
                // reference first, so only handlers dropped while still open reach this branch.
                // handler.close also unregisters the reference.
                if (open.contains(handler)) {
                    leaked.incrementAndGet();
                    RMLog.log.warning(CLASSNAME, "run", "Closing the connection of a DBCmdHandler that was not closed: " + handler);
                    handler.close();
                }
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop; any other failure is logged and
                // the loop keeps waiting.
                return;
            } catch (Throwable t) {
                RMLog.log.exception(CLASSNAME, "run", t);
            }
        }
    }
}
