/*
 * Keeps one scheduled task: its schedule, copied action options with one runner each, run dates,
 * message history and chained success and failure task ids, and it registers its next run with the
 * CSMTASK scheduler service. start, scheduleNext and changeSchedule compute the next date and hand
 * a ScheduledWork to the scheduler, while stop, runNow and cancelWorkForShutdown first cancel the
 * current work. When the work fires, it runs the action runners in order and records each result.
 * It may then build a log package, may force-run a chained task, posts a completion event and
 * calls scheduleNext(true) to queue the following run. State changes are guarded by LOCK and saved
 * through updateDB, which writes nothing on a standby server, and every snapshot built by getInfo
 * is also pushed to the ScheduleManager's info map.
 */
package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.events.ScheduledTaskEvent;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.schedule.NoTaskSchedule;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds a scheduled task which runs on a schedule and contains actions to run.
 *
 */
public class ScheduledTask {
    private static final String SCHEDULER_SERVICE = "CSMTASK";
    /**
     * A chained task id of 0 means there is no task to run; the run-on-success and run-on-failure
     * checks treat any id of 0 or below as none.
     */
    public static final int NO_TASK_TO_RUN = 0;

    private int id;
    private String name;
    private String description;
    private boolean logOnFailure;
    private boolean enabled;
    /**
     * NONE means no approval is pending; any other action type makes isPendingApproval return
     * true.
     */
    private TaskActionDCEvent.TaskActionType pendingApproval = TaskActionDCEvent.TaskActionType.NONE;
    /**
     * A value of 0 also means the offset is not yet chosen: getOffsetForScheduling then derives it
     * from the minute of the next run and stores it.
     */
    private int offset = 0; //minute offset for scheduling
    /**
     * For scheduled runs this holds the planned run time rather than the actual start time; forced
     * runs store the actual start time.
     */
    private Date lastRan;
    private Date nextRun;
    /**
     * The work instance that is currently queued or running; it is replaced at every scheduling
     * and set to null on standby or when the task is disabled.
     */
    private ScheduledWork work;
    private TaskSchedule schedule;
    private List<ScheduledActionOption> actions;
    private List<ScheduledActionRunner> actionRunners;
    /**
     * Distinct session names of the actions, in order of first appearance; setActions rebuilds it.
     */
    private List<String> affectedSessions;
    private List<CmdResult> messageHistory;
    private int runTaskOnSuccess = 0;
    private int runTaskOnFailure = 0;
    /**
     * Guards scheduling, cancelling and database updates between API callers and the scheduler
     * thread; Java monitors are reentrant, so the nested synchronized blocks in scheduleNext,
     * cancelCurrentWork and updateDB do not block a thread that already holds it.
     */
    private Object LOCK = new Object();

    public ScheduledTask(int id, String name, String description, TaskSchedule schedule, boolean logOnFailure, boolean enabled, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
        // New tasks start with no run dates and an empty, modifiable message history, which
        // addResult appends to.
        this(id, name, description, schedule, logOnFailure, enabled, null, null, new ArrayList<CmdResult>(), runTaskOnSuccess, runTaskOnFailure, actions);
    }

    /**
     * Build a task with its last and next run dates and its message history.
     */
    public ScheduledTask(int id, String name, String description, TaskSchedule schedule, boolean logOnFailure, boolean enabled, Date lastRan, Date nextRun, List<CmdResult> messageHistory, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setSchedule(schedule);
        this.setLogOnFailure(logOnFailure);
        // enabled has no setter and is assigned directly; nothing is scheduled here, so the task
        // only runs after start or scheduleNext is called.
        this.enabled = enabled;
        this.setLastRan(lastRan);
        this.setNextRun(nextRun);
        // setActions stores the copies made by copy() rather than the caller's option objects, and
        // it builds one runner for each copy.
        this.setActions(actions);
        this.setMessageHistory(messageHistory);
        this.setRunTaskOnSuccess(runTaskOnSuccess);
        this.setRunTaskOnFailure(runTaskOnFailure);
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    protected void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    public Date getLastRan() {
        return lastRan;
    }

    protected void setLastRan(Date lastRan) {
        this.lastRan = lastRan;
    }

    public Date getNextRun() {
        return nextRun;
    }

    protected void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    private ScheduledWork getWork() {
        return work;
    }

    private void setWork(ScheduledWork work) {
        this.work = work;
    }

    public TaskSchedule getSchedule() {
        return schedule;
    }

    private void setSchedule(TaskSchedule schedule) {
        // A null schedule becomes a NoTaskSchedule; hasNoSchedule detects it, and scheduleNext
        // then marks the task disabled.
        if (schedule != null) {
            this.schedule = schedule;
        } else {
            this.schedule = new NoTaskSchedule();
        }
    }

    public void changeSchedule(TaskSchedule schedule) {
        String METHOD = "changeSchedule";

        // The new schedule is stored even when the task is disabled, so a later start uses it; an
        // equal schedule leaves the queued work in place.
        synchronized (LOCK) {
            TaskSchedule current = getSchedule();
            setSchedule(schedule);

            if (!isEnabled()) {
                return;
            }

            if (current.equals(getSchedule())) {
                return;
            }

            //need to re-schedule
            Log.trace(this, METHOD, "Schedule has changed, re-schedule.");
            // The work is cancelled without clearing nextRun, so scheduleNext decides from the
            // stored date whether to keep it or compute a new one.
            cancelCurrentWork(false);
            scheduleNext();
        }
    }

    public List<ScheduledActionOption> getActions() {
        return actions;
    }

    protected void setActions(ScheduledActionOption... actions) {
        //we need to make copies, we only want to have the parameters...
        this.actions = new ArrayList<ScheduledActionOption>();

        // Runners are built from these copies in the same order, so the step numbers passed at run
        // time follow the option order.
        for (int i = 0; i < actions.length; i++) {
            getActions().add(actions[i].copy());
        }

        affectedSessions = new ArrayList<String>();
        // Session names are deduplicated and keep their first appearance: actions on sessions A, B
        // and A give [A, B].
        for (ScheduledActionOption action : this.getActions()) {
            if (!affectedSessions.contains(action.getSessionName())) {
                affectedSessions.add(action.getSessionName());
            }
        }

        //build the runners
        buildActionRunners();
    }

    public List<ScheduledActionRunner> getActionRunners() {
        return actionRunners;
    }

    protected void setActionRunners(List<ScheduledActionRunner> actionRunners) {
        this.actionRunners = actionRunners;
    }

    public List<CmdResult> getMessageHistory() {
        return messageHistory;
    }

    protected void setMessageHistory(List<CmdResult> messageHistory) {
        this.messageHistory = messageHistory;
    }

    public boolean isLogOnFailure() {
        return logOnFailure;
    }

    protected void setLogOnFailure(boolean logOnFailure) {
        this.logOnFailure = logOnFailure;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void buildActionRunners() {
        // One runner per action, created by ScheduledActionFactory in action order; it is rebuilt
        // each time the actions are replaced.
        this.actionRunners = new ArrayList<ScheduledActionRunner>(actions.size());

        for (ScheduledActionOption action : actions) {
            ScheduledActionRunner actionRunner = ScheduledActionFactory.createActionRunner(action);
            actionRunners.add(actionRunner);
        }
    }

    /**
     * Calculate the next run date and schedule work for that time.
     *
     * @return The info object which we generate, this will have the successful messages
     */
    public ScheduledTaskInfo scheduleNext() {
        return scheduleNext(false);
    }

    /**
     * Calculate the next run date and schedule work for that time.
     *
     * @return The info object which we generate, this will have the successful messages
     */
    public ScheduledTaskInfo scheduleNext(boolean runCompleted) {
        String METHOD = "scheduleNext(" + this.getName() + ")";
        Log.entry(this, METHOD);

        // On a standby server nothing is queued or written to the database; nextRun is cleared and
        // a plain snapshot is returned.
        if (isStandby()) {
            setWork(null);
            setNextRun(null);
            return getInfo();
        }

        // A disabled task, or one with a NoTaskSchedule, loses its work reference, is marked
        // disabled, is saved, and gets IWNR2213I, which start checks for.
        if (!isEnabled() || hasNoSchedule()) {
            setWork(null);
            enabled = false;
            updateDB(false);
            return getInfo("IWNR2213I");
        }

        // updateDB returns true on failure, so this flag carries that inverted sense.
        boolean error = false;
        synchronized (LOCK) {
            Date next = this.getNextRun();
            Date now = new Date();
            // Unless a branch below changes it, the next date is counted from now.
            Date from = now;

            //if we are rescheduling after a completed run and the next run is already set,
            //use the last ran time to schedule
            if (next != null && getLastRan() != null) {
                // A scheduled run stores its planned time as lastRan, so counting from it keeps
                // the cadence: if a run is planned for 10:05 and finishes at 10:40, the next date
                // is computed from 10:05 and not from 10:40.
                if (runCompleted) {
                    from = getLastRan();
                }
            }

            if (next != null) {
                String dateStr = RMUtil.getFormattedDate(next);
                // A stored date in the future is kept: next stays set, so the computation below is
                // skipped and work is queued again for that same date.
                if (now.before(next)) {
                    //next date is set and it's in the future, we don't need to re-schedule...we already have this registered
                    if (this.getWork() != null && this.getWork().isRunning() && runCompleted) {
                    }
                } else {
                    //next is in the past
                    if (this.getWork() != null && this.getWork().isRunning()) {
                        //next is setup but it's in the past and the work is still running. we don't need to re-schedule just do nothing
                    } else {
                        //we were stuck on next but it's passed and we aren't running!
                        addResult(this, METHOD, new CmdResult("IWNR2206W", new String[]{this.getName(), dateStr}));
                        // The dates missed since then are skipped: the new date is the first date of
                        // the schedule after now, counted from the missed one.
                        Date following;
                        // Example with a schedule whose getNextDate steps one day: next is Monday
                        // 10:05 and now is Wednesday 12:00. Tuesday and Wednesday 10:05 are not
                        // after now, so from ends at Wednesday 10:05, and the recomputation after
                        // next is cleared gives Thursday 10:05.
                        for (from = next; !(following = schedule.getNextDate(from, this.getOffsetForScheduling())).after(now); ) {
                            from = following;
                        }
                    }
                    // Clearing next makes the date be recomputed from from, which holds the last
                    // missed date, lastRan or now, depending on the branch taken.
                    next = null;
                }
            }

            if (next == null) {
                next = schedule.getNextDate(from, this.getOffsetForScheduling());
            }

            // Queuing the work, recording nextRun and saving all happen under LOCK, so
            // cancelCurrentWork, which takes the same lock, cannot run between these steps.
            createWorkAndSchedule(next);

            setNextRun(next);
            error = updateDB(false);
        }

        if (!error) {
            // Only the date part goes into the message, in the JVM default locale's date format.
            String dateStr = (DateFormat.getDateInstance()).format(this.getNextRun());
            return getInfo("IWNR2207I", new String[]{name, dateStr});
        }

        return getInfo("IWNR2299E");
    }

    private boolean isStandby() {
        //if no HA, we are fine
        if (CSM.getHaManager() == null) {
            return false;
        }

        // The server is standby when the HA manager reports it inactive; in that state scheduling
        // and database writes are skipped.
        return !CSM.getHaManager().isActive();
    }

    /**
     * Create the work for this object and schedule for a particular date.
     */
    private void createWorkAndSchedule(Date next) {
        createWorkAndSchedule(next, false, false);
    }

    private void createWorkAndSchedule(Date next, boolean force, boolean synchronous) {
        String METHOD = "createWorkAndSchedule(" + this.getName() + ")";
        // force lets the work run even when the task is disabled; synchronous runs it at once on
        // the calling thread, which then also carries out the actions, the chained-task triggers
        // and the rescheduling in ScheduledWork.work.
        Log.trace(this, METHOD, "Scheduling work for " + next.toString());

        ScheduledWork work = new ScheduledWork(force, this);
        setWork(work);

        if (!synchronous) {
            // The work is handed to the CSMTASK scheduler service to fire at next.
            this.getSchedulerService().schedule(work, next, true);
        } else {
            work.work();
        }
    }

    public ScheduledTaskInfo runNow(boolean synchronous) {
        String METHOD = "runNow(" + this.getName() + ")";
        Log.trace(this, METHOD, "Running task now. synchronous=" + synchronous);

        // The started message is built and logged before the run; an asynchronous call returns it.
        ScheduledTaskInfo stInfo = getInfo("IWNR2208I");
        Log.message(this, METHOD, stInfo);

        synchronized (LOCK) {
            // Any queued run is cancelled so the task does not also fire at its old date; nextRun
            // is kept, so the rescheduling after this run still sees the old date.
            cancelCurrentWork(false);
            // When synchronous is true, the whole run happens here while LOCK is held, so other
            // callers that need LOCK wait until it ends.
            createWorkAndSchedule(new Date(), true, synchronous);
            updateDB(false);
        }

        if (synchronous) {
            try {
                //let's find the last message key and use that to generate a real info object to return with message from processing...
                List<CmdResult> messages = getMessageHistory();
                if (messages != null && messages.size() > 0) {
                    // For a synchronous run, the key of the message the run added last is reported
                    // instead of the started message; if building that fails, the started message
                    // is returned.
                    String lastMsgKey = messages.get(messages.size() - 1).getMsgKey();
                    return getInfo(lastMsgKey);
                }
            } catch (Throwable e) {
                Log.exception(this, METHOD, e);
            }
        }

        return stInfo;
    }

    /**
     * Stop any work that is already scheduled
     *
     * @param clearNextRun, if true, i will set the next run date to null, if false, I'll leave the next run date as is.
     */
    private void cancelCurrentWork(boolean clearNextRun) {
        String METHOD = "cancelCurrentWork";

        synchronized (LOCK) {
            if (clearNextRun) {
                setNextRun(null);
            }

            ScheduledWork work = getWork();
            if (work != null) {
                // The work is marked stopped first, so work() returns early even if the scheduler
                // still fires it, for example when cancel fails or the work was already dequeued.
                work.setStopped(true);

                try {
                    this.getSchedulerService().cancel(this.getWork());
                } catch (Exception e) {
                    Log.exception(this, METHOD, e);
                }
            }
        }
    }

    private SchedulerService getSchedulerService() {
        // The scheduler is looked up by name on every call and not cached.
        return SchedulerService.getScheduler(SCHEDULER_SERVICE);
    }

    public ScheduledTaskInfo updateRunningStatus(boolean running) {
        // Pushes the running flag into the ScheduleManager's info map for this task id and returns
        // what that call returns.
        return ScheduleManager.getScheduleManager().updateInfoMapRunningStatus(this.getId(), running);
    }

    public ScheduledTaskInfo getInfo() {
        return getInfo("IWNR2205I");
    }

    private ScheduledTaskInfo getInfo(String msgKey) {
        // By default the task name is the only insert.
        return getInfo(msgKey, new String[]{this.getName()});
    }

    private ScheduledTaskInfo getInfo(String msgKey, String[] inserts) {
        // The snapshot gets fresh Date, CmdResult and list objects, so editing it does not change
        // the task's own dates, history or lists; it is also registered in the ScheduleManager's
        // info map, so every getInfo call, including those through addResult, refreshes that map.
        ScheduledTaskInfo info = new ScheduledTaskInfo(this.getId(), msgKey, inserts);
        info.setName(this.getName());
        info.setDescription(this.getDescription());
        info.setLogOnFailure(new Boolean(this.isLogOnFailure()));
        info.setRunning(new Boolean(this.isRunning()));
        info.setEnabled(new Boolean(this.isEnabled()));
        info.setPendingApproval(new Boolean(this.isPendingApproval()));
        info.setRunTaskOnSuccess(getRunTaskOnSuccess());
        info.setRunTaskOnFailure(getRunTaskOnFailure());

        //must make copies of the date...
        if (this.getLastRan() != null) {
            info.setLastRan(new Date(this.getLastRan().getTime()));
        }
        if (this.getNextRun() != null) {
            info.setNextRun(new Date(this.getNextRun().getTime()));
        }
        info.setOffset(new Integer(this.getOffset()));

        if (schedule != null) {
            info.setSchedule(schedule.createDuplicateTaskSchedule());
        }

        if (this.getMessageHistory() != null) {
            ArrayList<CmdResult> messages = new ArrayList<CmdResult>();
            for (CmdResult message : this.getMessageHistory()) {
                // Each message is rebuilt from its key, inserts and base date, so only those three
                // fields reach the snapshot.
                messages.add(new CmdResult(message.getMsgKey(), message.getInserts(), message.getBaseDate()));
            }
            info.setMessages(messages);
        }

        if (this.getActions() != null) {
            ArrayList<ScheduledActionOption> actions = new ArrayList<ScheduledActionOption>();
            for (ScheduledActionOption action : this.getActions()) {
                actions.add(action.copy());
            }
            info.setActions(actions);
        }

        if (this.getAffectedSessions() != null) {
            ArrayList<String> affectedSessions = new ArrayList<String>();
            for (String session : this.getAffectedSessions()) {
                affectedSessions.add(session);
            }
            info.setAffectedSessions(affectedSessions);
        }

        ScheduleManager.getScheduleManager().updateInfoMap(info);

        return info;
    }

    public List<String> getAffectedSessions() {
        return affectedSessions;
    }

    /**
     * Return whether this task is running or not.
     */
    public boolean isRunning() {
        // Without any work, for example before the first scheduling or after scheduleNext dropped
        // it, the task counts as not running.
        if (this.getWork() == null) {
            return false;
        }

        return this.getWork().isRunning();
    }

    public ScheduledTaskInfo stop() {
        String METHOD = "stop(" + this.getName() + ")";
        Log.trace(this, METHOD, "Disabling and canceling task");

        // enabled is cleared before LOCK is taken, so a scheduled work that fires from now on sees
        // the task disabled and exits unless it was forced.
        this.enabled = false;

        synchronized (LOCK) {
            // true clears nextRun, so a later start computes a fresh date; resetting offset to 0
            // makes getOffsetForScheduling derive a new minute then.
            this.cancelCurrentWork(true);
            this.setOffset(0);
            boolean error = this.updateDB(false);

            if (error) {
                return getInfo("IWNR2299E");
            }
            return this.getInfo("IWNR2210I");
        }
    }

    public boolean updateDB() {
        return updateDB(true);
    }

    private boolean updateDB(boolean updateActions) {
        // Returns true when the write fails or throws, and false on success and on standby, where
        // nothing is written; the public updateDB() passes true for updateActions, and internal
        // calls pass false.
        final String METHOD = "updateDB";
        boolean error = false;

        synchronized (LOCK) {
            try {
                if (isStandby()) {
                    //no error in standby mode, the database is not updated
                    return false;
                }

                error = !SessionDBCmdHandler.updateScheduledTask(this, updateActions);
            } catch (Exception e) {
                Log.exception(this, METHOD, e);
                error = true;
            }

            return error;
        }
    }

    public void cancelWorkForShutdown() {
        synchronized (LOCK) {
            // Cancels the queued work without clearing nextRun, without disabling the task and
            // without writing to the database.
            this.cancelCurrentWork(false);
        }
    }

    public ScheduledTaskInfo start() {
        return start(null);
    }

    public ScheduledTaskInfo start(Date date) {
        String METHOD = "start(" + this.getName() + ")";
        Log.trace(this, METHOD, "Enabling and scheduling task.");

        enabled = true;
        // A given date becomes nextRun and scheduleNext keeps it if it is in the future; a past
        // date is reported as missed and moved forward, and null lets the schedule pick a date
        // counted from now.
        this.setNextRun(date);

        ScheduledTaskInfo info = scheduleNext();

        // A successful schedule is reported with IWNR2209I, except for the IWNR2213I result of a
        // disabled or schedule-less task, whose key is kept.
        if (info.isSuccessful() && !info.getMsgKey().equals("IWNR2213I")) {
            info.setMsgKey("IWNR2209I");
        }
        return info;
    }

    public void addResult(Object obj, String method, CmdResult result) {
        // Logs the result under the task id, appends it to the history, then refreshes the
        // ScheduleManager's info map through getInfo.
        Log.record(obj, method, result, this.getId());
        messageHistory.add(result);
        this.getInfo();
    }

    private boolean hasNoSchedule() {
        if (this.getSchedule() instanceof NoTaskSchedule) {
            return true;
        }
        return false;
    }

    /**
     * One queued or running execution of the task: force marks a manual run, cancelCurrentWork
     * sets stopped, running is mirrored into the ScheduleManager's info map, and task is the outer
     * task, which is passed to each action runner.
     */
    private class ScheduledWork implements Work {
        private boolean running = false;
        private boolean force = false;
        private boolean stopped = false;
        private ScheduledTask task;

        public ScheduledWork(boolean force, ScheduledTask task) {
            this.force = force;
            this.task = task;
        }

        @Override
        public void work() {
            String METHOD = "work(" + ScheduledTask.this.getName() + ")";
            Log.entry(this, METHOD);

            //save the original enabled value
            boolean isEnabled = ScheduledTask.this.isEnabled();
            // This value is compared again at the end to detect a change of enablement during a
            // manual run.
            Log.trace(this, METHOD, "At the start of running this task the enabled value was set to " + isEnabled);

            if (force) {
                Log.trace(this, METHOD, "the running of this task was forced (manually run)");
            }

            // A scheduled run of a disabled task does nothing, while a forced run goes ahead
            // anyway.
            if (!isEnabled && !force) {
                Log.trace(this, METHOD, "This task is not enabled and was not forced to run, exiting.");
                return;
            }

            if (isStopped()) {
                Log.trace(this, METHOD, "This work instance was stopped but not removed from queue, returning");
                return;
            }

            setRunning(true);

            // A scheduled run stores its planned time as lastRan, which scheduleNext(true) later
            // counts from; a forced run stores the actual start time.
            if (ScheduledTask.this.nextRun != null && !force) {
                ScheduledTask.this.setLastRan(ScheduledTask.this.nextRun);
            } else {
                ScheduledTask.this.setLastRan(new Date());
            }

            CmdResult result = new CmdResult("IWNR2211I", new String[]{ScheduledTask.this.getName()});
            ScheduledTask.this.addResult(this, METHOD, result);

            Log.trace(this, METHOD, "Performing " + ScheduledTask.this.getActionRunners().size() + " actions");
            boolean error = false; //if set to true, no more actions will be executed
            // Steps are numbered from 1 and passed to each runner for use in its messages.
            int step = 1;

            for (ScheduledActionRunner actionRunner : ScheduledTask.this.getActionRunners()) {
                try {
                    result = actionRunner.action(task, step);
                } catch (Exception e) {
                    Log.exception(this, METHOD, e);
                    Log.trace(this, METHOD, "Exception performing action.");
                    // An exception from a runner becomes an IWNR2299E result, which is then judged
                    // like any returned result.
                    result = new CmdResult("IWNR2299E", new String[]{ScheduledTask.this.getName()});
                }

                ScheduledTask.this.addResult(this, METHOD, result);

                if (result.isSuccessful()) {
                    Log.trace(this, METHOD, "The action returned success.");
                } else if (result.isWarning()) {
                    Log.trace(this, METHOD, "The action returned a warning.");
                } else {
                    Log.trace(this, METHOD, "The action returned an error, halting task.");
                    error = true;

                    //need to put a package on the logs...if the task is set for it
                    if (ScheduledTask.this.isLogOnFailure()) {
                        Log.trace(this, METHOD, "Creating log package.");
                        // This placeholder is what gets recorded if building the log package
                        // throws; otherwise the result of the package call replaces it.
                        result = new RMCmdResult("IWNR1199E", new String[0]);
                        try {
                            result = CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();
                        } catch (Exception e) {
                            Log.exception(this, METHOD, e);
                        }
                        ScheduledTask.this.addResult(this, METHOD, result);
                    }

                    // All remaining actions are skipped after the first error.
                    break;
                }
                step++;
            }

            // Check property for packaging logs at completion of task
            boolean packageLogsWhenComplete = CSMConfiguration.get("csm.server.package_logs_when_task_completes." + getTaskNameForPropertiesFile(), false);
            if (packageLogsWhenComplete) {
                try {
                    result = CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();
                } catch (Exception e) {
                    Log.exception(this, METHOD, e);
                }
            }

            Log.trace(this, METHOD, "Work for this task completed.");

            result = new CmdResult("IWNR2212I", new String[]{ScheduledTask.this.getName()});

            if (error) {
                // An error replaces the completion key with IWNR2219E, and only the failure chain
                // is tried; a clean run tries only the success chain.
                result.setMsgKey("IWNR2219E");

                //if an error happened, then we need to kick the other task if defined
                //otherwise, kick the success task if defined
                if (ScheduledTask.this.getRunTaskOnFailure() > 0) {
                    Log.trace(this, METHOD, "A failure occurred...need to force run task " + ScheduledTask.this.getRunTaskOnFailure());
                    try {
                        // The name is looked up through ScheduleManager; only when a name is found
                        // is the chained task announced and started through the session manager,
                        // and a CSMException from starting it is only logged.
                        String runOnFailureTaskName = getRunTaskOnFailureName();
                        if (runOnFailureTaskName != null) {
                            ScheduledTask.this.addResult(this, METHOD, new CmdResult("IWNR2231I", new String[]{ScheduledTask.this.getName(), runOnFailureTaskName}));
                            CSM.getCSM().getSessionManager().runTaskNow(ScheduledTask.this.getRunTaskOnFailure());
                        } else {
                            //Don't add ScheduledTask message if task doesn't exist, log instead.
                            Log.trace(this, METHOD, "Did not find a scheduled task with ID " + ScheduledTask.this.getRunTaskOnFailure());
                        }
                    } catch (CSMException e) {
                        Log.exception(this, METHOD, e);
                    }
                } else {
                    Log.trace(this, METHOD, "no failure task defined");
                }
            } else {
                if (ScheduledTask.this.getRunTaskOnSuccess() > 0) {
                    Log.trace(this, METHOD, "No failure occurred...need to force run success task " + ScheduledTask.this.getRunTaskOnSuccess());
                    try {
                        String runOnSuccessTaskName = getRunTaskOnSuccessName();
                        if (runOnSuccessTaskName != null) {
                            ScheduledTask.this.addResult(this, METHOD, new CmdResult("IWNR2230I", new String[]{ScheduledTask.this.getName(), runOnSuccessTaskName}));
                            CSM.getCSM().getSessionManager().runTaskNow(ScheduledTask.this.getRunTaskOnSuccess());
                        } else {
                            //Don't add ScheduledTask message if task doesn't exist, log instead.
                            Log.trace(this, METHOD, "Did not find a scheduled task with ID " + ScheduledTask.this.getRunTaskOnSuccess());
                        }
                    } catch (CSMException e) {
                        Log.exception(this, METHOD, e);
                    }
                } else {
                    Log.trace(this, METHOD, "No success task defined");
                }
            }

            // The final completion or failure message is added after any chaining messages.
            ScheduledTask.this.addResult(this, METHOD, result);

            // post the scheduled task completed event
            EventService.postEvent(new ScheduledTaskEvent(ScheduledTask.this.getName(), !error));

            //schedule again unless the enablement changed during a manual run
            if (force && isEnabled != ScheduledTask.this.isEnabled()) {
                Log.trace(this, METHOD, "The scheduled task was enabled while the task was being manually run...do NOT reschedule the task and the enablement would schedule the task");
            } else {
                // true makes scheduleNext count from lastRan; because this work still reports
                // running at this point, a past nextRun is not reported as missed.
                ScheduledTask.this.scheduleNext(true);
            }

            // Running is cleared last, after the next work has already been queued.
            setRunning(false);
        }

        private String getTaskNameForPropertiesFile() {
            String taskName = ScheduledTask.this.getName();
            if (taskName != null) {
                return taskName.replaceAll(" ", "_");
            } else {
                return taskName;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
            // Every change is pushed to the ScheduleManager's info map.
            ScheduledTask.this.updateRunningStatus(running);
        }

        public boolean isStopped() {
            return stopped;
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }
    }

    public int getOffset() {
        return offset;
    }

    public int getOffsetForScheduling() {
        // With offset 0, the minute of nextRun, or of the current time when there is none, in the
        // JVM default time zone, becomes the stored offset: a nextRun at 14:37 gives 37. A minute
        // of 0 leaves offset at 0, so it is derived again on each call.
        if (offset == 0) {
            Date date = getNextRun();
            if (date == null) {
                date = new Date();
            }
            LocalDateTime fromLocal = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            this.offset = fromLocal.getMinute();
        }

        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isPendingApproval() {
    	if (TaskActionDCEvent.TaskActionType.NONE.equals(pendingApproval)) {
    		return false;
    	} else {
    		return true;
    	}
    }

    public TaskActionDCEvent.TaskActionType getPendingApprovalType() {
    	return pendingApproval;
    }

    public boolean setPendingApproval(TaskActionDCEvent.TaskActionType pendingAprovalType, boolean updateDB) {
    	// Stores the type; when updateDB is true it also saves the task and returns updateDB's
    	// error flag, otherwise it returns false without writing.
    	this.pendingApproval = pendingAprovalType;
    	if (updateDB) {
    		return updateDB(false);
    	} else {
    		return false;
    	}
    }

    public int getRunTaskOnSuccess() {
        return runTaskOnSuccess;
    }

    public String getRunTaskOnSuccessName() {
        // Resolves the chained task id to a name through ScheduleManager, and returns null when no
        // task is chained (id 0 or below).
        if (runTaskOnSuccess > 0) {
            return ScheduleManager.getScheduleManager().getTask(getRunTaskOnSuccess()).getName();
        } else {
            return null;
        }
    }

    public void setRunTaskOnSuccess(int runTaskOnSuccess) {
        this.runTaskOnSuccess = runTaskOnSuccess;
    }

    public int getRunTaskOnFailure() {
        return runTaskOnFailure;
    }

    public String getRunTaskOnFailureName() {
        // The same lookup for the task chained on failure.
        if (runTaskOnFailure > 0) {
            return ScheduleManager.getScheduleManager().getTask(getRunTaskOnFailure()).getName();
        } else {
            return null;
        }
    }

    public void setRunTaskOnFailure(int runTaskOnFailure) {
        this.runTaskOnFailure = runTaskOnFailure;
    }
}
