package com.ibm.csm.server.session.polling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.Work;

/**
 * A poll that runs until it is done: prePoll once, then poll and postPoll each round, a polling
 * interval apart (csm.polling.&lt;class name&gt;, in seconds, 10 by default), until poll sets it
 * done. postPoll of the last round sees isPollExiting true. A poll can query several drivers side
 * by side on the poller pool (setSinglePolls, runSinglePolls).
 */
public abstract class Poll implements Work {

    private static final long DEFAULT_INTERVAL_SECONDS = 10;

    private volatile boolean donePolling = false;

    private volatile boolean pollExiting = false;

    private Collection<Callable<Boolean>> singlePolls = new ArrayList<Callable<Boolean>>();

    /** The single polls of the running round that have not started yet. */
    private final Queue<Callable<Boolean>> queue = new ConcurrentLinkedQueue<Callable<Boolean>>();

    public abstract void prePoll();

    public abstract void poll();

    public abstract void postPoll();

    @Override
    public void work() {
        prePoll();
        while (true) {
            try {
                poll();
            } catch (RuntimeException e) {
                RMLog.log.exception(this, "work", e);
                setIsDonePolling(true);
            }
            if (donePolling) {
                pollExiting = true;
            }
            postPoll();
            if (pollExiting) {
                break;
            }
            try {
                Thread.sleep(CSMConfiguration.get("csm.polling." + getClass().getSimpleName(), DEFAULT_INTERVAL_SECONDS) * 1000L);
            } catch (InterruptedException e) {
                setIsDonePolling(true);
            }
        }
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean isPollExiting() {
        return pollExiting;
    }

    public void setIsDonePolling(boolean done) {
        donePolling = done;
    }

    public void setSinglePolls(Collection<Callable<Boolean>> singlePolls) {
        this.singlePolls = singlePolls;
    }

    /**
     * Runs the single polls side by side and waits for all of them; those still queued when the
     * queue is drained don't run in this round.
     */
    public void runSinglePolls() {
        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>(singlePolls.size());
        queue.addAll(singlePolls);
        for (final Callable<Boolean> single : singlePolls) {
            futures.add(PollerPool.getThreadService().submit(() -> queue.remove(single) ? single.call() : Boolean.FALSE));
        }
        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                RMLog.log.exception(this, "runSinglePolls", e.getCause());
            }
        }
    }

    /**
     * Drops the single polls of this round that have not started yet, when one of them finds that
     * the round cannot end the poll: the others are queried in the next round.
     */
    public void drainTheQueue() {
        queue.clear();
    }
}
