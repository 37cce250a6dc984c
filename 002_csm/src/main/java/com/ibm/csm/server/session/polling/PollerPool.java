package com.ibm.csm.server.session.polling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pool on which pollers query their drivers side by side. It is made on first use and
 * ended when the server stops.
 */
public class PollerPool {

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static ExecutorService service;

    public static synchronized ExecutorService getThreadService() {
        if (service == null || service.isShutdown()) {
            service = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "PollerPool-" + threadCount.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return service;
    }

    public static synchronized void shutdown() {
        if (service != null) {
            service.shutdown();
            service = null;
        }
    }
}
