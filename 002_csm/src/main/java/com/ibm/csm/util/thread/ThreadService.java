package com.ibm.csm.util.thread;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of threads that runs Work. Pools are created once under a name (createThreadService)
 * and looked up by that name (getThreadService).
 */
public class ThreadService {

    public static final int DEFAULT_CORE_THREAD_COUNT = 5;

    public static final int DEFAULT_MAX_THREAD_COUNT = 20;

    public static final long DEFAULT_KEEP_ALIVE_TIME_MS = 60000L;

    private static final Map<String, ThreadService> services = new TreeMap<String, ThreadService>();

    private final String name;

    private final ThreadPoolExecutor executor;

    private ThreadService(final String name, int coreThreads, int maxThreads, long keepAliveMs) {
        this.name = name;
        // At most maxThreads run at once; more work waits in the queue. Below the core count,
        // idle threads exit after the keep-alive time.
        this.executor = new ThreadPoolExecutor(maxThreads, maxThreads, keepAliveMs, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(coreThreads < maxThreads);
    }

    /**
     * Creates the pool of the given name with the default sizes, or returns the one already there.
     *
     * @param log
     *          the logger of the component that owns the pool; the pool itself does not log (work
     *          that fails ends with the pool thread's uncaught exception handler)
     */
    public static ThreadService createThreadService(String name, Object log) {
        return createThreadService(name, DEFAULT_CORE_THREAD_COUNT, DEFAULT_MAX_THREAD_COUNT,
                DEFAULT_KEEP_ALIVE_TIME_MS, log);
    }

    /**
     * Creates the pool of the given name, or returns the one already there.
     */
    public static ThreadService createThreadService(String name, int coreThreads, int maxThreads, long keepAliveMs,
            Object log) {
        synchronized (services) {
            ThreadService ts = services.get(name);
            if (ts == null) {
                ts = new ThreadService(name, coreThreads, Math.max(1, maxThreads), keepAliveMs);
                services.put(name, ts);
            }
            return ts;
        }
    }

    /**
     * @throws ThreadServiceNotFoundException
     *           when no pool of that name was created
     */
    public static ThreadService getThreadService(String name) {
        synchronized (services) {
            ThreadService ts = services.get(name);
            if (ts == null) {
                throw new ThreadServiceNotFoundException(name);
            }
            return ts;
        }
    }

    /**
     * Returns the pool of that name, creating it with the default sizes when there is none.
     */
    public static ThreadService getThreadService(String name, Object log) {
        return createThreadService(name, log);
    }

    /**
     * Queues the work to run on one of the pool's threads.
     *
     * @throws RejectedExecutionException
     *           when the pool is shut down
     */
    public void addWork(final Work work) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                work.work();
            }
        });
    }

    public String getName() {
        return name;
    }

    /**
     * Stops the pool: queued work is still run, new work is refused.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Shuts every pool down and forgets them.
     */
    public static void shutdownAll() {
        synchronized (services) {
            for (ThreadService ts : services.values()) {
                ts.shutdown();
            }
            services.clear();
        }
    }

    /**
     * @return one line per pool: its name, threads, active threads, queued and completed work
     */
    public static String getThreadServiceStatistics() {
        StringBuilder sb = new StringBuilder();
        synchronized (services) {
            for (ThreadService ts : services.values()) {
                ThreadPoolExecutor e = ts.executor;
                sb.append(ts.name).append(": threads=").append(e.getPoolSize()).append(" active=")
                        .append(e.getActiveCount()).append(" max=").append(e.getMaximumPoolSize()).append(" queued=")
                        .append(e.getQueue().size()).append(" completed=").append(e.getCompletedTaskCount())
                        .append('\n');
            }
        }
        return sb.toString();
    }
}
