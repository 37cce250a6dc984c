package com.ibm.csm.util.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs Work at given times on the threads of a ThreadService. Schedulers are created once under a
 * name (createScheduler) and looked up by that name (getScheduler). Times are absolute, in
 * milliseconds or as a Date; a time in the past runs the work at once. Scheduling starts the
 * scheduler if it is not started yet.
 */
public class SchedulerService {

    private static final Map<String, SchedulerService> schedulers = new HashMap<String, SchedulerService>();

    private final String name;

    private final ThreadService threadService;

    private ScheduledExecutorService timer;

    /** pending schedules of each work, so that cancel can stop them */
    private final Map<Work, List<ScheduledFuture<?>>> scheduled = new IdentityHashMap<Work, List<ScheduledFuture<?>>>();

    private SchedulerService(String name, ThreadService threadService) {
        this.name = name;
        this.threadService = threadService;
    }

    /**
     * Creates the scheduler of the given name over the thread service, or returns the one already there.
     *
     * @param log
     *          the logger of the component that owns the scheduler; the scheduler itself does not log
     */
    public static SchedulerService createScheduler(String name, ThreadService threadService, Object log) {
        synchronized (schedulers) {
            SchedulerService ss = schedulers.get(name);
            if (ss == null) {
                ss = new SchedulerService(name, threadService);
                schedulers.put(name, ss);
            }
            return ss;
        }
    }

    /**
     * @throws ThreadServiceNotFoundException
     *           when no scheduler of that name was created
     */
    public static SchedulerService getScheduler(String name) {
        synchronized (schedulers) {
            SchedulerService ss = schedulers.get(name);
            if (ss == null) {
                throw new ThreadServiceNotFoundException(name);
            }
            return ss;
        }
    }

    /**
     * Starts the scheduler's timer; work scheduled before runs from then on.
     */
    public synchronized void startScheduler() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, name + "-scheduler");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    /**
     * Stops the scheduler; pending work does not run.
     */
    public synchronized void stopScheduler() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        scheduled.clear();
    }

    public static void stopAllSchedulers() {
        synchronized (schedulers) {
            for (SchedulerService ss : schedulers.values()) {
                ss.stopScheduler();
            }
            schedulers.clear();
        }
    }

    /**
     * Runs the work once, now.
     */
    public void schedule(Work work) {
        schedule(work, System.currentTimeMillis(), 0L);
    }

    /**
     * Runs the work once, at the given time.
     */
    public void schedule(Work work, Date time) {
        schedule(work, time.getTime(), 0L);
    }

    /**
     * Runs the work once, at the given time.
     *
     * @param shared
     *          true lets the work be scheduled again while an earlier schedule of it is pending;
     *          false replaces the pending schedules of the work
     */
    public synchronized void schedule(Work work, Date time, boolean shared) {
        if (!shared) {
            cancel(work);
        }
        schedule(work, time.getTime(), 0L);
    }

    /**
     * Runs the work at firstTime (absolute, in milliseconds), then every period milliseconds until
     * cancelled. A period of 0 runs it once.
     */
    public synchronized void schedule(Work work, long firstTime, long period) {
        List<ScheduledFuture<?>> list = scheduled.get(work);
        if (list == null) {
            list = new ArrayList<ScheduledFuture<?>>(1);
            scheduled.put(work, list);
        }
        if (timer == null) {
            startScheduler();
        }
        list.add(submit(work, firstTime, period));
    }

    /**
     * Stops all pending and repeated runs of the work. A run already handed to the thread service
     * still completes.
     */
    public synchronized void cancel(Work work) {
        List<ScheduledFuture<?>> list = scheduled.remove(work);
        if (list != null) {
            for (ScheduledFuture<?> f : list) {
                f.cancel(false);
            }
        }
    }

    private ScheduledFuture<?> submit(final Work work, long firstTime, long period) {
        long delay = Math.max(0L, firstTime - System.currentTimeMillis());
        Runnable hand = new Runnable() {
            @Override
            public void run() {
                threadService.addWork(work);
            }
        };
        if (period > 0) {
            return timer.scheduleAtFixedRate(hand, delay, period, TimeUnit.MILLISECONDS);
        }
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (SchedulerService.this) {
                    List<ScheduledFuture<?>> list = scheduled.get(work);
                    if (list != null) {
                        list.remove(self[0]);
                        if (list.isEmpty()) {
                            scheduled.remove(work);
                        }
                    }
                }
                hand.run();
            }
        }, delay, TimeUnit.MILLISECONDS);
        return self[0];
    }

    public String getName() {
        return name;
    }
}
