package com.ibm.ess.api.client;

import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.config.DualCommandResult;
import com.ibm.ess.api.tools.HeartbeatHelper;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Monitors all the clients that are using the heartbeat API against the ESS
 * box. It ensures that heartbeat is called before the freeze timeout value.
 */
final class HeartbeatMonitor extends Thread {

    /**
     * Thread running flag.
     */
    private volatile boolean threadRunning = false;

    /**
     * Heartbeat mapping class.
     */
    private final HeartbeatMapping heartbeatMap;

    /**
     * Handles all of the commands for the checking the heartbeat.
     */
    private final HeartbeatCommandManager commandMgr;

    /**
     * Constructor.
     */
    public HeartbeatMonitor() {
        super();
        this.threadRunning = false;
        this.heartbeatMap = new HeartbeatMapping(this);
        this.commandMgr = new HeartbeatCommandManager(this);
        // Both fields are assigned before start, and start happens-before everything in run, so
        // the monitor thread sees them set. The command manager's constructor starts its own
        // thread first, so both threads are running when this constructor returns.
        super.start();
    }

    /**
     * Shutdown the heartbeat monitor.
     * @throws Throwable
     * @see java.lang.Object#finalize()
     */
    protected final void finalize() throws Throwable {
        try {
            shutdown();
        } finally {
            super.finalize();
        }
    }

    /**
     * Stops the heartbeat monitor.
     */
    private final void shutdown() {
        // The command manager is stopped first. Clearing the flag and calling notifyAll under this
        // lock wakes the run loop from wait, so it leaves at once instead of at the end of its
        // timeout.
        this.commandMgr.stopThread();
        synchronized (this) {
            this.threadRunning = false;
            notifyAll();
        }
    }

    /**
     * Readds all the heartbeat command mappings that are registered for the API
     * client.
     * @param apiClient The API client that already exists in the heartbeat
     * mapping table that has encountered a error condition (see rc=180).
    */
    public final void reconnectEvent(final ESSAPIClient apiClient) {
        this.heartbeatMap.reconnectEvent(apiClient);
    }

    /**
     * Updates the heartbeat mapping with the availability of the logical
     * subsystems for the API client and wakes up the monitor.
     * @param apiClient The API client that wants to be updated.
     * @param isAlive The availability state of the logical subsystems.
     * @param lssArr The LSS ids whose availability changed.
     */
    public final synchronized void lssAvailabilityEvent(final ESSAPIClient apiClient,
                                                        final boolean isAlive,
                                                        final int[] lssArr) {
        this.heartbeatMap.lssAvailabilityEvent(apiClient, isAlive, lssArr);
        // This wakes the run loop so that a client whose subsystems changed availability is
        // reconsidered now, not after the current wait.
        notifyAll();
    }

    /**
     * Monitors the list of clients and heartbeats it to make sure that each
     * client is connected.
     * @see java.lang.Thread#run()
     */
    public final void run() {
        Logger.entry(this, "run()", "Starting the heartbeat monitor...");
        this.threadRunning = true;
        // Running the heartbeat monitor
        while (this.threadRunning) {
            // The lock is held for the whole pass and released only inside wait. The synchronized
            // add, remove and availability methods run in between, and their notifyAll cuts a wait
            // short so the next client is chosen again against the changed table.
            synchronized (this) {
                final HeartbeatMapping.CcwHeartbeatClient client = this.heartbeatMap.nextHeartbeat();
                if (client == null) {
                    // shutdown clears the flag and notifies under this same lock. Either the flag
                    // is seen false here, or the notify arrives while this thread waits, so the
                    // wakeup cannot be lost.
                    if (this.threadRunning) {
                        // No clients need to have the heartbeat ran against
                        try {
                            // With no client to heartbeat, the loop still wakes after this bounded
                            // time, as well as on any notifyAll, and asks again.
                            wait(HeartbeatHelper.calcClientHeartbeatMs(60));
                        } catch (final InterruptedException ex) {
                            // Interruption is only logged. The loop ends only when threadRunning
                            // is cleared.
                            Logger.exception(this, "run()", ex);
                        }
                    }
                } else {
                    // Calculate the wait time
                    final long waitTime = ((client.getClientHeartbeatTimeoutSecs() * 1000L)
                        - (System.currentTimeMillis() - client.getLastHeartbeatTime()));
                    // waitTime is the time left before the client is due: the timeout in ms minus
                    // the time since the last heartbeat. Example: a 30 s timeout and a heartbeat
                    // 25,000 ms ago leave 5,000 ms. The 1000L keeps the product in long
                    // arithmetic. Zero or less means the client is already due, so there is no
                    // wait. threadRunning is read under the same lock that shutdown uses to clear
                    // it, so a shutdown cannot slip in between this check and the wait.
                    if ((waitTime > 0) && this.threadRunning) {
                        Logger.debug(this,
                                     "run()",
                                     new StringBuffer().append("Waiting for ")
                                         .append(waitTime).append("ms to send heartbeat to client ")
                                         .append(client.toString()).toString());
                        try {
                            wait(waitTime);
                        } catch (final InterruptedException ex) {
                            Logger.exception(this, "run()", ex);
                        }
                    }
                    // Purposefully add a little bit of pad to be more aggressive
                    // with the heartbeat
                    long currTime = System.currentTimeMillis();
                    // The time is rechecked here because the wait above also ends on any
                    // notifyAll, such as a mapping change, before the client is due. The check
                    // allows 10 ms of slack so that a wait returning a few milliseconds early
                    // still heartbeats instead of looping for a tiny wait. Example: with a 30 s
                    // timeout and the last heartbeat 29,995 ms ago, 10 + 29,995 = 30,005 is at
                    // least 30,000, so the heartbeat is sent.
                    if ((this.threadRunning
                            && ((10 + currTime) - client.getLastHeartbeatTime()) >= (client.getClientHeartbeatTimeoutSecs() * 1000L))) {
                        // A client that is not alive keeps its old last heartbeat time. By the
                        // formula above it therefore counts as already due, and it is heartbeated
                        // on the first pass that finds it alive again.
                        if (client.isAlive()) {
                            // The client is alive, heartbeat the ESS
                            client.setLastHeartbeatTime(currTime);
                            try {
                                issueHeartbeat(client);
                            } catch (final Exception ex) {
                                Logger.exception(this, "run()", ex);
                            }
                        } else {
                            // Don't run the heartbeat on this client
                            Logger.debug(this,
                                         "run()",
                                         new StringBuffer().append("Client is not alive: ")
                                         .append(client.toString()).toString());
                        }
                    }
                }
            }
        }
        Logger.warn(this, "run()", "The heartbeat monitor has been shutdown");
    }

    /**
     * Sends the heartbeat to the ESS client.
     * @param client We will be sending the heartbeat for this client.
     * @see com.ibm.ess.api.client.HeartbeatMapping.CcwHeartbeatClient
     */
    private void issueHeartbeat(final HeartbeatMapping.CcwHeartbeatClient client) {
        // This runs with the monitor's lock held and then takes the command manager's lock. Code
        // holding the command manager's lock must therefore not wait for the monitor's lock.
        this.commandMgr.invokeHeartbeat(client.getApiClient());
    }

    /**
     * Gets the lowest heartbeat freeze timeout for the client.
     * @param apiClient The client whose freeze timeout is requested.
     * @return The lowest freeze timeout in seconds for the client.
     * @see com.ibm.ess.api.client.HeartbeatMapping.getLowFreezeTimeoutSecs.
     */
    public final int getLowFreezeTimeoutSecs(final ESSAPIClient apiClient) {
        return this.heartbeatMap.getLowFreezeTimeoutSecs(apiClient);
    }

    /**
     * Removes the heartbeat client for the API client that is provided.
     * @param apiClient The API client that is to be removed.
     */
    public final synchronized void removeHeartbeatClient(final ESSAPIClient apiClient) {
        this.heartbeatMap.removeHeartbeatClient(apiClient);
    }

    /**
     * Adds the heartbeat client for the API client that is provided.
     * @param apiClient The API client that is to be added.
     * @param mappingSessionName The session name for the mapping that is being
     * added.
     * @param freezeTimeoutSecs The freeze timeout in seconds.
     * @param options Contains the type of session that is to be created.
     * @param sourceBoxName The source box name of the source storage controller.
     * @param sourceLogicalSubsystem The source LSS within the source SC.
     * @param sourceSSID The source SSID for the source LSS.
     * @param targetBoxName The target box name of the target storage controller.
     * @param targetLogicalSubsystem The target LSS within the target SC.
     * @param targetSSID The target SSID for the target LSS.
     * @param deviceAddress The device address used by the specified functions.
     * @return The result of adding the mapping to the heartbeat mapping table.
     */
    public final synchronized boolean addHeartbeatMapping(final ESSAPIClient apiClient,
                                                          final String mappingSessionName,
                                                          final int freezeTimeoutSecs,
                                                          final int[] options,
                                                          final String sourceBoxName,
                                                          final int sourceLogicalSubsystem,
                                                          final int sourceSSID,
                                                          final String targetBoxName,
                                                          final int targetLogicalSubsystem,
                                                          final int targetSSID,
                                                          final int deviceAddress) {
        final boolean result = this.heartbeatMap.addHeartbeatMapping(apiClient,
                                                                     mappingSessionName,
                                                                     freezeTimeoutSecs,
                                                                     options,
                                                                     sourceBoxName,
                                                                     sourceLogicalSubsystem,
                                                                     sourceSSID,
                                                                     targetBoxName,
                                                                     targetLogicalSubsystem,
                                                                     targetSSID,
                                                                     deviceAddress);
        // An empty list is passed to the availability update and the run loop is woken, so the
        // next heartbeat is chosen from the table as just changed. The result of the add is
        // returned only after that.
        this.heartbeatMap.updateLssAvailability(new ArrayList<>(16));
        notifyAll();
        return result;
    }

    /**
     * Removes a mapping session from the client.
     * @param apiClient The containing API client (creator of the mapping).
     * @param mappingSessionName The session name for the mapping that is being
     * removed.
     * @param sourceBoxName The source box name.
     * @param sourceLogicalSubsystem The source logical subsystem id.
     * @param targetBoxName The target box name.
     * @param targetLogicalSubsystem The target logical subsystem id.
     * @param deviceAddress The device address used by the specified functions.
     */
    public final synchronized void removeHeartbeatMapping(final ESSAPIClient apiClient,
                                                          final String mappingSessionName,
                                                          final String sourceBoxName,
                                                          final int sourceLogicalSubsystem,
                                                          final String targetBoxName,
                                                          final int targetLogicalSubsystem,
                                                          final int deviceAddress) {
        this.heartbeatMap.removeHeartbeatMapping(apiClient,
                                                 mappingSessionName,
                                                 sourceBoxName,
                                                 sourceLogicalSubsystem,
                                                 targetBoxName,
                                                 targetLogicalSubsystem,
                                                 deviceAddress);
        // As with adding, availability is updated with an empty list and the run loop is woken to
        // pick again.
        this.heartbeatMap.updateLssAvailability(new ArrayList<>(16));
        notifyAll();
    }

    /**
     * Queues a command that adds the heartbeat mappings for the API client.
     * @param apiClient The API client that the mappings are added for.
     * @param mappingSessionName The session names for each of the mappings.
     * @param lssMapping The logical subsystem mapping for the logical
     * subsystems that are to be kept track of.
     * @param freezeTimeoutSecs The new freeze timeout in seconds that will be
     * passed to the API client.
     */
    protected final void addHeartbeatMapping(final ESSAPIClient apiClient,
                                             final String[] mappingSessionName,
                                             final HeartbeatMapping.LssCommandMapping[] lssMapping,
                                             final int freezeTimeoutSecs) {
        // This only queues the command, which runs later on a pool thread, so it returns before
        // the ESS has the mappings. A request equal to one already queued or running is dropped
        // with a warning.
        this.commandMgr.addHeartbeatMapping(apiClient, mappingSessionName, lssMapping, freezeTimeoutSecs);
    }

    /**
     * Updates the freeze timeout for the API client that is provided.
     * @param apiClient The API client that has its freeze timeout updated.
     * @param freezeTimeoutSecs The new value that is to be set for the freeze
     * timeout.
     */
    protected final void updateHeartbeatTimeout(final ESSAPIClient apiClient,
                                                final int freezeTimeoutSecs) {
        // This only queues the update. A request equal to one already queued or running is dropped
        // with a warning.
        this.commandMgr.updateHeartbeatTimeout(apiClient, freezeTimeoutSecs);
    }

    /**
     * Checks to see if the the current running commands threads contain the
     * new command that is being added to the command thread queue.
     * @param cmdThreads The command threads that are currently running.
     * @param cmdRequest The new command thread that is being added.
     * @return true If the new command thread equals one of the command threads
     * in the command threads array; false, otherwise.
     */
    private static boolean checkRunningCommandThreads(final HeartbeatCommandManager.CommandThread[] cmdThreads,
                                                      final HeartbeatCommandManager.CommandThread cmdRequest) {
        // The bound 16 matches MAX_NUMBER_COMMAND_THREADS, the length of both pool arrays, which
        // must be at least that long. Matching uses equals, so a different object with the same
        // content counts as already running. Callers hold the command manager's lock, so the slots
        // cannot change during the scan.
        for (int i = 0; i < (16); i++) {
            if ((cmdThreads[i] != null)
                    && cmdThreads[i].equals(cmdRequest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Monitors the internal queues and runs the queued heartbeat and mapping
     * commands in thread pools.
     */
    protected final class HeartbeatCommandManager extends Thread {

        /**
         * Maximum number of heartbeat retry attempts.
         */
        private static final int MAX_NUMBER_HEARTBEAT_RETRIES = 5;
        /**
         * Maximum number of command threads that can be ran in the thread pool
         * at the same time.
         */
        private static final int MAX_NUMBER_COMMAND_THREADS = 16;

        /**
         * Amount of mappingCommandThreads that are currently running.
         */
        private int mappingCommandRunningCount = 0;

        /**
         * Amount of heartbeat threads that are currently running.
         */
        private int heartbeatRunningCount = 0;

        /**
         * The command threads that are currently executing.
         */
        private final CommandThread[] mappingCommandThreads;

        /**
         * The heartbeat commands that are currently running.
         */
        private final CommandThread[] heartbeatThreads;

        /**
         * The command thread queue is contains all the command threads that are
         * to be run.
         */
        private final LinkedList<CommandThread> mappingCommandQueue;

        /**
         * The heartbeat queue is contains all the heartbeats that are
         * to be run.
         */
        private final LinkedList<CommandThread> heartbeatQueue;

        /**
         * This is used to notify the thread if it should be stopped.
         */
        private volatile boolean threadRunning = false;

        /**
         * The containing heartbeat monitor class.
         */
        private final HeartbeatMonitor hbMon;

        /**
         * Constructor.
         * @param hbMon The containing heartbeat monitor class.
         */
        private HeartbeatCommandManager(final HeartbeatMonitor hbMon) {
            super();
            this.hbMon = hbMon;
            this.mappingCommandThreads = new CommandThread[MAX_NUMBER_COMMAND_THREADS];
            this.heartbeatThreads = new CommandThread[MAX_NUMBER_COMMAND_THREADS];
            this.mappingCommandQueue = new LinkedList<CommandThread>();
            this.heartbeatQueue = new LinkedList<CommandThread>();
            // Every field is set before start, so the manager thread sees them. This runs inside
            // the HeartbeatMonitor constructor, before the monitor thread starts.
            super.start();
        }

        /**
         * Continually waits for the command thread to be added to the queue and
         * runs the commands.
         * @see java.lang.Thread#run()
         */
        public void run() {
            Logger.entry(this, "run()", "The heartbeat command manager has started...");
            // The manager holds its own lock for the whole loop and gives it up only inside wait.
            // Queueing, completion and stopThread all take this lock and end with notifyAll, which
            // is what wakes the loop. The wait has no timeout, so any path that makes a command
            // startable must notify.
            synchronized (this) {
                this.threadRunning = true;
                while (this.threadRunning) {
                    // Heartbeats are drained before mapping commands on every pass, and each kind
                    // has its own pool of 16 slots, so a backlog of mapping commands cannot hold a
                    // heartbeat back.
                    while (this.threadRunning && (this.heartbeatQueue.size() > 0)) {
                        final CommandThread cmdThread = this.heartbeatQueue.removeFirst();
                        if (!startHeartbeatThread(cmdThread)) {
                            // When the pool is full the command goes back to the head, keeping
                            // queue order, and it is tried again after a completion's notifyAll.
                            // It has not been started, which matters because a Thread can be
                            // started only once.
                            this.heartbeatQueue.addFirst(cmdThread);
                            // Exit the loop and wait for a running thread to
                            // complete
                            break;
                        }
                    }
                    while (this.threadRunning && (this.mappingCommandQueue.size() > 0)) {
                        final CommandThread cmdThread = this.mappingCommandQueue.removeFirst();
                        if (!startMappingCommandThread(cmdThread)) {
                            this.mappingCommandQueue.addFirst(cmdThread);
                            // Exit the loop and wait for a running thread to
                            // complete
                            break;
                        }
                    }
                    // Wait for the next command to be queued
                    if (this.threadRunning)
                        try {
                            wait();
                        } catch (final InterruptedException ex) {
                            Logger.exception(this, "run()", ex);
                        }
                }
            }
            Logger.exit(this, "run()", "The heartbeat command manager has been shutdown");
        }

        /**
         * Adds a command thread that contains the api client that needs to be
         * heartbeated.
         * @param apiClient The api client that is to have the heartbeat
         * command sent to the ESS.
         */
        public synchronized void invokeHeartbeat(final ESSAPIClient apiClient) {
            final HeartbeatThread cmdThread = new HeartbeatThread(apiClient);
            // Duplicates are judged by apiClient alone, so at most one heartbeat per client is
            // queued or running. While one is slow, later requests for that client are dropped
            // with a warning.
            if (this.heartbeatQueue.contains(cmdThread)
                    || checkRunningCommandThreads(this.heartbeatThreads, cmdThread)) {
                Logger.warn(this,
                            "invokeHeartbeat(ESSAPIClient)",
                            new StringBuffer().append("The heartbeat has already been added to the pool")
                            .append(" to be run: apiClient=")
                            .append(apiClient.toString()).toString());
            } else {
                this.heartbeatQueue.addLast(cmdThread);
                notifyAll();
            }
        }

        /**
         * Add a new command thread to run the mapping command, which will add
         * the heartbeat mapping session to the registered clients.
         * @param apiClient The API client.
         * @param mappingSessionName The session names for each of the mappings.
         * @param lssMapping The logical subsystem mapping for the logical
         * subsystems.
         * @param freezeTimeoutSecs Update the specified api client with the
         * specified freeze timeout in seconds.
         */
        public synchronized void addHeartbeatMapping(final ESSAPIClient apiClient,
                                                     final String[] mappingSessionName,
                                                     final HeartbeatMapping.LssCommandMapping[] lssMapping,
                                                     final int freezeTimeoutSecs) {
            final AddHeartbeatMappingThread thread = new AddHeartbeatMappingThread(apiClient,
                                                                                   mappingSessionName,
                                                                                   lssMapping,
                                                                                   freezeTimeoutSecs);
            // Equal means the same client, the same freeze timeout, and the same session names and
            // LSS mappings in the same order. Only such an exact repeat is dropped.
            if (this.mappingCommandQueue.contains(thread)
                    || checkRunningCommandThreads(this.mappingCommandThreads, thread)) {
                Logger.warn(this,
                            "addHeartbeatMapping()",
                            new StringBuffer().append("The heartbeat command request has already been added")
                            .append(" to the pool: apiClient=")
                            .append(apiClient.toString())
                            .append(", freezeTimeoutSecs=")
                            .append(freezeTimeoutSecs)
                            .append(", lssSize=")
                            .append(lssMapping.length).toString());
            } else {
                this.mappingCommandQueue.addLast(thread);
                notifyAll();
            }
        }

        /**
         * Add a new command thread to run the update freeze timeout command.
         * @param apiClient Execute the update freeze timeout command for
         * this API client.
         * @param freezeTimeoutSecs The new freeze timeout in seconds.
         */
        public synchronized void updateHeartbeatTimeout(final ESSAPIClient apiClient,
                                                        final int freezeTimeoutSecs) {
            final UpdateHeartbeatTimeoutThread thread = new UpdateHeartbeatTimeoutThread(apiClient, freezeTimeoutSecs);
            // A different freeze timeout for the same client is a separate command, so two updates
            // for one client may both be queued and may run at the same time.
            if (this.mappingCommandQueue.contains(thread)
                    || checkRunningCommandThreads(this.mappingCommandThreads, thread)) {
                Logger.warn(this,
                            "updateHeartbeatTimeout(ESSAPIClient,int)",
                            new StringBuffer().append("The heartbeat command request has already been added")
                            .append(" to the pool: apiClient=")
                            .append(apiClient.toString())
                            .append(", freezeTimeoutSecs=")
                            .append(freezeTimeoutSecs).toString());
            } else {
                this.mappingCommandQueue.addLast(thread);
                notifyAll();
            }
        }

        /**
         * Gets the containing heartbeat monitor class.
         * @return The containing heartbeat monitor.
         */
        protected HeartbeatMonitor getHeartbeatMonitor() {
            return this.hbMon;
        }

        /**
         * Called by the HeartbeatMonitor class to stop the heartbeat command
         * manager.
         */
        public synchronized void stopThread() {
            // Commands still queued are never started after this. Threads already started run to
            // their end and still clear their slots.
            this.threadRunning = false;
            notifyAll();
        }

        /**
         * Starts the heartbeat thread, which runs a heartbeat against the API
         * client that is provided.
         * @param cmdThread The command thread that is to start.
         * @return true If the command thread was started successfully;
         * false, otherwise.
         */
        private final synchronized boolean startHeartbeatThread(final CommandThread cmdThread) {
            // The count must equal the number of non-null slots. The fatal branch below is reached
            // only if the two drift apart.
            if (this.heartbeatRunningCount >= MAX_NUMBER_COMMAND_THREADS) {
                Logger.warn(this,
                            "startHeartbeatThread()",
                            new StringBuffer().append("The heartbeat thread pool had too many commands running")
                            .append(" at the moment; will have to wait: ")
                            .append(cmdThread.toString()).toString());
                return false;
            }
            for (int i = 0; i < MAX_NUMBER_COMMAND_THREADS; i++) {
                if (this.heartbeatThreads[i] == null) {
                    this.heartbeatThreads[i] = cmdThread;
                    // The index is stored before start, and start happens-before run, so the new
                    // thread sees it and can free this slot when it finishes.
                    cmdThread.setRunnerIndex(i);
                    cmdThread.start();
                    this.heartbeatRunningCount++;
                    Logger.debug(this,
                                 "startHeartbeatThread()",
                                 new StringBuffer().append("The heartbeat thread pool started a new thread for")
                                     .append(" the command ")
                                     .append(cmdThread.toString())
                                     .append(": numberThreads=")
                                     .append(this.heartbeatRunningCount).toString());
                    return true;
                }
            }
            Logger.fatal(this,
                         "startHeartbeatThread()",
                         new StringBuffer().append("The heartbeat thread was not able to be started even though")
                         .append(" there was enough room to run the thread: ")
                         .append(cmdThread.toString()).toString());
            return false;
        }

        /**
         * Finished heartbeat thread and removes it from the heartbeat thread
         * pool array.
         * @param threadIndex The heartbeat thread index that needs to be
         * removed.
         */
        private final synchronized void completeHeartbeatThread(final int threadIndex) {
            // Remove the thread from the pool
            this.heartbeatThreads[threadIndex] = null;
            // This is called from the finishing pool thread. notifyAll wakes the manager loop,
            // which may be waiting with queued heartbeats that found the pool full.
            this.heartbeatRunningCount--;
            notifyAll();
        }

        /**
         * Starts the heartbeat mapping command. If not enough room exists in
         * the pool, then it will be deferred to the queue.
         * @param cmdThread The command thread that is to start.
         * @return true If the command thread was started successfully;
         * false, otherwise.
         */
        private final synchronized boolean startMappingCommandThread(final CommandThread cmdThread) {
            if (this.mappingCommandRunningCount >= MAX_NUMBER_COMMAND_THREADS) {
                Logger.warn(this,
                            "startMappingCommandThread()",
                            new StringBuffer().append("The command thread pool had too many commands running")
                            .append(" at the moment; will have to wait: ")
                            .append(cmdThread.toString()).toString());
                return false;
            }
            for (int i = 0; i < MAX_NUMBER_COMMAND_THREADS; i++) {
                if (this.mappingCommandThreads[i] == null) {
                    this.mappingCommandThreads[i] = cmdThread;
                    // This works as in the heartbeat pool: the index is set before start so the
                    // thread can free its slot.
                    cmdThread.setRunnerIndex(i);
                    cmdThread.start();
                    this.mappingCommandRunningCount++;
                    Logger.debug(this,
                                 "startMappingCommandThread()",
                                 new StringBuffer().append("The command thread pool started a new thread for")
                                     .append(" the command ")
                                     .append(cmdThread.toString())
                                     .append(": numberThreads=")
                                     .append(this.mappingCommandRunningCount).toString());
                    return true;
                }
            }
            Logger.fatal(this,
                         "startMappingCommandThread()",
                         new StringBuffer().append("The command thread was not able to be started even though")
                         .append(" there was enough room to run the thread: ")
                         .append(cmdThread.toString()).toString());
            return false;
        }

        /**
         * Finished the command thread and removes it from the mapping
         * thread pool array.
         * @param threadIndex The command thread index that needs to be removed.
         */
        private final synchronized void completeMappingCommandThread(final int threadIndex) {
            // Remove the thread from the pool
            this.mappingCommandThreads[threadIndex] = null;
            // notifyAll lets the manager loop start a mapping command that was put back at the
            // head of the queue.
            this.mappingCommandRunningCount--;
            notifyAll();
        }

        /**
         * Base class for the commands that are run in the thread pools.
         */
        private abstract class CommandThread extends Thread {

            /**
             * THe thread pool index that this thread is currently occupying.
             */
            private int runnerIndex = -1;

            /**
             * Pure virtual run method that is overridden.
             * @see java.lang.Thread#run()
             */
            public abstract void run();

            /**
             * Gets the index of the thread pool that is being occupied for this
             * command.
             * @return The index of the thread pool that is being occupied for
             * this command.
             */
            public final int getRunnerIndex() {
                return this.runnerIndex;
            }

            /**
             * Sets the index of the thread pool that is being occupied for this
             * command.
             * @param runnerIndex The thread pool index.
             */
            public final void setRunnerIndex(final int runnerIndex) {
                this.runnerIndex = runnerIndex;
            }

            /**
             * Retrieves a string to show the command thread.
             */
            public abstract String toString();

            /**
             * Pure virtual method that needs to be overridden for the
             * utilization of the hash map object.
             */
            public abstract int hashCode();

            /**
             * Pure virtual method that needs to be overridden to detect
             * duplicate commands in the queues and thread pools.
             */
            public abstract boolean equals(Object obj);
        }

        /**
         * Handles running a heartbeat for an API client. This is added to a
         * command queue and invoked when the queue should start it.
         */
        private final class HeartbeatThread extends CommandThread {

            /**
             * The API client that is to have the heartbeat ran against it.
             */
            private final ESSAPIClient apiClient;

            /**
             * Constructor.
             * @param apiClient The API client that issue the heartbeat command
             * to.
             * @see com.ibm.ess.api.client.ESSAPIClient.invokeHeartbeat();
             */
            private HeartbeatThread(final ESSAPIClient apiClient) {
                super();
                this.apiClient = apiClient;
            }

            /**
             * Sends the heartbeat for the API client, retrying if it failed.
             * @see java.lang.Thread#run()
             */
            public final void run() {
                try {
                    // There are at most 5 attempts with a 100 ms sleep between them, so 4 sleeps
                    // and about 400 ms of pause before giving up. An exception in an attempt
                    // counts as a failed attempt.
                    for (int i = 0; i < MAX_NUMBER_HEARTBEAT_RETRIES; i++) {
                        try {
                            if (issueHeartbeat()) {
                                // Heartbeat was successful; move on
                                break;
                            }
                        } catch (final Throwable ex) {
                            // Should not get here...
                            Logger.exception(this, "run()", ex);
                        }
                        // The command failed
                        if ((i + 1) < MAX_NUMBER_HEARTBEAT_RETRIES) {
                            Logger.error(this,
                                         "run()",
                                         new StringBuffer().append("Failed to run the heartbeat for")
                                         .append(" the runner index ").append(getRunnerIndex())
                                         .append(" for thread ").append(toString())
                                         .append("; retry number ").append(i + 1).toString());
                            try {
                                Thread.sleep(100);
                            } catch (final InterruptedException ex) {
                                Logger.exception(this, "run()", ex);
                            }
                        } else {
                            Logger.error(this,
                                         "run()",
                                         new StringBuffer().append("Failed to run the heartbeat for")
                                         .append(" the runner index ").append(getRunnerIndex())
                                         .append(" for thread ").append(toString())
                                         .append("; no more retries")
                                         .toString());
                        }
                    }
                } catch (final Throwable ex) {
                    // Should not get here
                    Logger.exception(this, "run()", ex);
                }
                // -1 means the command was never given a slot, and only a slotted command frees
                // one. Every Throwable is caught above, so this is reached whatever the
                // heartbeat's outcome.
                if (getRunnerIndex() > -1) {
                    completeHeartbeatThread(getRunnerIndex());
                }
            }

            /**
             * Sends a single heartbeat against the API client.
             * @return true If the heartbeat command ran successfully;
             * false, otherwise.
             */
            private boolean issueHeartbeat() {
                Logger.entry(this,
                             "issueHeartbeat()",
                             new StringBuffer().append("Sending heartbeat for client: ")
                                 .append(this.apiClient.toString()).toString());
                // The two timestamps give the call's runtime in ms for the log line below.
                long timestamp1 = System.currentTimeMillis();
                DualCommandResult result = this.apiClient.invokeHeartbeat();
                long timestamp2 = System.currentTimeMillis();
                Logger.info(this,
                            "issueHeartbeat()",
                            new StringBuffer().append("Heartbeat has been sent; rc=")
                            .append(result.getReturnCode())
                            .append(", rc_c0=")
                            .append(result.getReturnCodeCluster0())
                            .append(", rc_c1=")
                            .append(result.getReturnCodeCluster1())
                            .append("; apiClient=")
                            .append(this.apiClient.toString())
                            .append("; runtime=")
                            .append(timestamp2 - timestamp1).toString());
                // Only an overall return code of 0 is success. A 180 from either cluster is
                // handled next, and any other code returns false, which leads to a retry.
                if (result.getReturnCode() == 0) {
                    Logger.exit(this,
                                "issueHeartbeat()",
                                new StringBuffer().append("Heartbeat has completed successfully for client ")
                                .append(this.apiClient.toString()).toString());
                    return true;
                } else if ((result.getReturnCodeCluster0() == 180)
                        || (result.getReturnCodeCluster1() == 180)) {
                    // No mappings exist for at least one of the clusters;
                    // invoke the reconnect event to readd all of the mappings
                    HeartbeatMonitor.this.reconnectEvent(this.apiClient);
                    Logger.warn(this,
                                "issueHeartbeat()",
                                new StringBuffer().append("No mappings exist for at least one of the clusters;")
                                .append(" will readd the mappings for ")
                                .append(this.apiClient.toString())
                                .append("; rc_c0=")
                                .append(result.getReturnCodeCluster0())
                                .append("; rc_c1=")
                                .append(result.getReturnCodeCluster1()).toString());
                    // This is reported as success so that no retry follows. Recovery is left to
                    // the reconnect event above.
                    return true;
                }
                Logger.exit(this,
                            "issueHeartbeat()",
                            new StringBuffer().append("Heartbeat has failed for client ")
                            .append(this.apiClient.toString())
                            .append("; rc_c0=")
                            .append(result.getReturnCodeCluster0())
                            .append(", rc_c1=")
                            .append(result.getReturnCodeCluster1()).toString());

                return false;
            }

            /**
             * Retrieves a string to show the command thread.
             */
            public String toString() {
                return new StringBuffer().append("hbClient=")
                    .append(this.apiClient.toString()).toString();
            }

            /**
             * Used for the hash list.
             * @see java.lang.Object#hashCode()
             */
            public int hashCode() {
                return this.apiClient.hashCode();
            }

            /**
             * Comparing this obj with the obj that is passed in.
             * @see java.lang.Object#equals(java.lang.Object)
             */
            public boolean equals(final Object obj) {
                // Equality is by client only, matching hashCode. This is what keeps
                // invokeHeartbeat to one heartbeat per client.
                if (!(obj instanceof HeartbeatThread)) {
                    return false;
                }
                final HeartbeatThread theObj = (HeartbeatThread) obj;
                return this.apiClient.equals(theObj.apiClient);
            }
        }

        /**
         * Handles a heartbeat mapping command.
         */
        private abstract class MappingCommandThread extends CommandThread {

            /**
             * Constructor.
             */
            private MappingCommandThread() {
                super();
            }

            /**
             * Runs the command and invokes the failure routine if it failed.
             */
            public final void run() {
                // This starts as failed so that an exception thrown by runCommand also leads to
                // the pause and commandFailed.
                boolean failedCommand = true;
                try {
                    if (runCommand()) {
                        // Command was successful; move on
                        failedCommand = false;
                    } else {
                        // The command failed
                        Logger.error(this,
                                     "run()",
                                     new StringBuffer().append("Failed to run the command for")
                                     .append(" the runner index ")
                                     .append(getRunnerIndex()).append(" for thread ")
                                     .append(toString()).toString());
                    }
                } catch (final Throwable ex) {
                    // Should not get here...
                    Logger.exception(this, "run()", ex);
                }
                // The slot is freed before the 3 s pause and commandFailed, so a failing command
                // does not hold a pool slot during its back-off. Once the slot is freed, an equal
                // command queued by the failure routine is no longer matched as running and is not
                // dropped as a duplicate.
                if (getRunnerIndex() > -1) {
                    completeMappingCommandThread(getRunnerIndex());
                }
                if (failedCommand) {
                    try {
                        Thread.sleep(3000);
                    } catch (final InterruptedException ex) {
                        Logger.exception(this, "run()", ex);
                    }
                    Logger.error(this,
                                 "run()",
                                 new StringBuffer().append("Invoking the failed command")
                                 .append(" routine for the thread ")
                                 .append(toString()).toString());
                    commandFailed();
                }
            }

            /**
             * Runs the specific command for this command.
             */
            protected abstract boolean runCommand();

            /**
             * Handles the command execution failure.
             */
            protected abstract void commandFailed();
        }

        /**
         * Handles the add heartbeat mapping command for the heartbeat.
         */
        private final class AddHeartbeatMappingThread extends MappingCommandThread {

            /**
             * The API client containing the heartbeat.
             */
            private final ESSAPIClient apiClient;

            /**
             * The session names for each of the mappings (for retry
             * capabilities).
             */
            private String[] mappingSessionName = new String[0];

            /**
             * The logical subsystem mapping for the logical subsystems (for
             * retry capabilities).
             */
            private HeartbeatMapping.LssCommandMapping[] lssMapping = new HeartbeatMapping.LssCommandMapping[0];

            /**
             * The new freeze timeout in seconds.
             */
            private final int freezeTimeoutSecs;

            /**
             * Constructor.
             * @param apiClient The API client.
             * @param mappingSessionName The session names for each of the
             * mappings.
             * @param lssMapping The logical subsystem mapping for the logical
             * subsystems.
             * @param freezeTimeoutSecs Update the specified api client with the
             * specified freeze timeout in seconds.
             */
            private AddHeartbeatMappingThread(final ESSAPIClient apiClient,
                                              final String[] mappingSessionName,
                                              final HeartbeatMapping.LssCommandMapping[] lssMapping,
                                              final int freezeTimeoutSecs) {
                super();
                this.apiClient = apiClient;
                this.mappingSessionName = mappingSessionName;
                this.lssMapping = lssMapping;
                this.freezeTimeoutSecs = freezeTimeoutSecs;
            }

            /**
             * Execute the API client add mapping command.
             */
            protected boolean runCommand() {
                // The mappings are unpacked into parallel arrays that share one index, so element
                // i of each array describes mapping i. mappingSessionName is passed as is and must
                // line up with lssMapping, since hashCode and equals index it by lssMapping's
                // length. An empty lssMapping sends empty arrays and counts as success if the call
                // returns.
                final int arrLen = this.lssMapping.length;
                final int[][] options = new int[arrLen][];
                final String[] sourceBoxName = new String[arrLen];
                final int[] sourceLSS = new int[arrLen];
                final int[] sourceSSID = new int[arrLen];
                final String[] targetBoxName = new String[arrLen];
                final int[] targetLSS = new int[arrLen];
                final int[] targetSSID = new int[arrLen];
                final int[] deviceAddress = new int[arrLen];
                for (int i = 0; i < arrLen; i++) {
                    options[i] = this.lssMapping[i].getOptions();
                    sourceBoxName[i] = this.lssMapping[i].getSourceBoxName();
                    sourceLSS[i] = this.lssMapping[i].getSourceLogicalSubsystem();
                    sourceSSID[i] = this.lssMapping[i].getSourceSSID();
                    targetBoxName[i] = this.lssMapping[i].getTargetBoxName();
                    targetLSS[i] = this.lssMapping[i].getTargetLogicalSubsystem();
                    targetSSID[i] = this.lssMapping[i].getTargetSSID();
                    deviceAddress[i] = this.lssMapping[i].getDeviceAddress();
                }
                final DualCommandResult[] result;
                try {
                    result = this.apiClient.addHeartbeatMapping(this.mappingSessionName,
                                                                options,
                                                                sourceBoxName,
                                                                sourceLSS,
                                                                sourceSSID,
                                                                targetBoxName,
                                                                targetLSS,
                                                                targetSSID,
                                                                deviceAddress);
                } catch (final CommandCreationException ex) {
                    // Command failed to be created; something is wrong with the
                    // parameters
                    Logger.fatal(this, "runCommand()", "The command failed to create successfully: " + ex.getMessage());
                    Logger.exception(this, "run()", ex);
                    // A creation failure returns false, so it too goes through the 3 s pause and
                    // commandFailed.
                    return false;
                }
                boolean wasSuccessful = true;
                // One result is expected per mapping, in mapping order. A single non-zero return
                // code fails the whole batch, and commandFailed then reconnects the client as a
                // whole rather than only the failed entry.
                for (int i = 0; i < arrLen; i++) {
                    if (result[i].getReturnCode() != 0) {
                        wasSuccessful = false;
                        Logger.warn(this,
                                    "runCommand()",
                                    new StringBuffer().append("Failed to run the command to update")
                                    .append(" the freeze timeout for the command at index ")
                                    .append(i)
                                    .append("; sourceBox=")
                                    .append(sourceBoxName[i])
                                    .append(", sourceLSS=")
                                    .append(sourceLSS[i])
                                    .append(": returnCode_0=")
                                    .append(result[i].getReturnCodeCluster0())
                                    .append(", returnCode_1=")
                                    .append(result[i].getReturnCodeCluster1()).toString());
                    }
                }
                return wasSuccessful;
            }

            /**
             * If the heartbeat command failed, then reconnect the mappings to
             * the ESS switch (which requires readding all the mappings).
             */
            protected void commandFailed() {
                HeartbeatMonitor.this.heartbeatMap.reconnectEvent(this.apiClient);
            }

            /**
             * Retrieves a string to show the command thread.
             */
            public String toString() {
                return new StringBuffer().append("hbClient=")
                    .append(this.apiClient.toString()).append(",freezeTimeout=")
                    .append(this.freezeTimeoutSecs)
                    .append(",numMappings=")
                    .append(this.mappingSessionName.length).toString();
            }

            /**
             * Used for the hash list.
             * @see java.lang.Object#hashCode()
             */
            public int hashCode() {
                // Summing gives equal commands equal hashes, as equals requires, because equal
                // objects share the client, the timeout and every element pair. Only lssMapping's
                // length bounds the loop.
                int hashCodeAdd = 0;
                final int arrLen = this.lssMapping.length;
                for (int i = 0; i < arrLen; i++) {
                    hashCodeAdd += (this.mappingSessionName[i].hashCode()
                        + this.lssMapping[i].hashCode());
                }
                return this.apiClient.hashCode() + this.freezeTimeoutSecs + hashCodeAdd;
            }

            /**
             * Comparing this obj with the obj that is passed in.
             * @see java.lang.Object#equals(java.lang.Object)
             */
            public boolean equals(final Object obj) {
                if (!(obj instanceof AddHeartbeatMappingThread)) {
                    return false;
                }
                final AddHeartbeatMappingThread theObj = (AddHeartbeatMappingThread) obj;
                if (this.apiClient.equals(theObj.apiClient)
                        && (this.freezeTimeoutSecs == theObj.freezeTimeoutSecs)) {
                    // Any exception while comparing, such as a shorter array or a null element,
                    // makes the commands unequal instead of propagating out of the queue's
                    // contains call.
                    try {
                        final int arrLen = this.lssMapping.length;
                        if (arrLen != theObj.lssMapping.length) {
                            return false;
                        }
                        for (int i = 0; i < arrLen; i++) {
                            if (!this.mappingSessionName[i].equals(theObj.mappingSessionName[i])) {
                                return false;
                            }
                            if (!this.lssMapping[i].equals(theObj.lssMapping[i])) {
                                return false;
                            }
                        }
                        return true;
                    } catch (final Exception ex) {
                        return false;
                    }
                }
                return false;
            }
        }

        /**
         * Handles the update freeze timeout command for the heartbeat.
         */
        private final class UpdateHeartbeatTimeoutThread extends MappingCommandThread {

            /**
             * The API client containing the heartbeat.
             */
            private final ESSAPIClient apiClient;

            /**
             * The new freeze timeout in seconds.
             */
            private final int freezeTimeoutSecs;

            /**
             * Constructor.
             * @param apiClient The API client.
             * @param freezeTimeoutSecs Update the specified api client with the
             * specified freeze timeout in seconds.
             */
            private UpdateHeartbeatTimeoutThread(final ESSAPIClient apiClient,
                                                 final int freezeTimeoutSecs) {
                super();
                this.apiClient = apiClient;
                this.freezeTimeoutSecs = freezeTimeoutSecs;
            }

            /**
             * Execute the API client update freeze timeout command.
             */
            protected boolean runCommand() {
                final DualCommandResult result = this.apiClient.updateHeartbeatFreezeTimeout(this.freezeTimeoutSecs);
                if (result.getReturnCode() == 0) {
                    return true;
                }
                Logger.warn(this,
                            "runCommand()",
                            new StringBuffer().append("Failed to run the command to update")
                            .append(" the freeze timeout: returnCode_0=")
                            .append(result.getReturnCodeCluster0())
                            .append(", returnCode_1=")
                            .append(result.getReturnCodeCluster1()).toString());
                return false;
            }

            /**
             * If the update of the heartbeat freeze timeout failed, then resend
             * the freeze timeout for the client.
             */
            protected void commandFailed() {
                // This runs 3 s after the failure, with the pool slot already freed.
                HeartbeatMonitor.this.heartbeatMap.resendClientFreezeTimeout(this.apiClient);
            }

            /**
             * Retrieves a string to show the command thread.
             */
            public String toString() {
                return new StringBuffer().append("hbClient=")
                    .append(this.apiClient.toString()).append(",freezeTimeout=")
                    .append(this.freezeTimeoutSecs).toString();
            }

            /**
             * Used for the hash list.
             * @see java.lang.Object#hashCode()
             */
            public int hashCode() {
                // This is kept consistent with equals: client plus timeout.
                return this.apiClient.hashCode() + this.freezeTimeoutSecs;
            }

            /**
             * Comparing this obj with the obj that is passed in.
             * @see java.lang.Object#equals(java.lang.Object)
             */
            public boolean equals(final Object obj) {
                if (!(obj instanceof UpdateHeartbeatTimeoutThread)) {
                    return false;
                }
                final UpdateHeartbeatTimeoutThread theObj = (UpdateHeartbeatTimeoutThread) obj;
                return (this.apiClient.equals(theObj.apiClient)
                    && (this.freezeTimeoutSecs == theObj.freezeTimeoutSecs));
            }
        }
    }
}
