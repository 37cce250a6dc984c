package com.ibm.csm.util.thread;

/**
 * A unit of work that a ThreadService runs on one of its pool threads, or that a SchedulerService
 * runs at a given time.
 */
public interface Work {

    /**
     * Does the work. Runs on a pool thread.
     */
    void work();
}
