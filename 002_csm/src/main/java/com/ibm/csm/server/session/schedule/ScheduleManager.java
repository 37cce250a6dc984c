package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.schedule.CommandScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.replication.util.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Manages the scheduled tasks.
 */
public class ScheduleManager implements CSMComponent {

	/**
	 * The period is in milliseconds: 300000 ms is 5 minutes.
	 */
	private static final int STANDBY_REFRESH_RATE = 300000;										// 5 min
	private static final int MAX_TASK_NAME_LENGTH = 250;
	private static final int MAX_DESCRIPTION_LENGTH = 4096;
	private static final Pattern ILLEGAL_DESCRIPTION_CHARS = Pattern.compile("[<>&]");
	
	private static ScheduleManager scheduleManager = new ScheduleManager();
	
	/**
	 * LOCK serializes changes to the task maps and to the refresher.
	 */
	private Object LOCK = new Object();
	
	ScheduledTaskInfoRefresher standbyRefresher = null;
		
	// HashMap for the scheduled task keyed by task id.
	private Map<Integer, ScheduledTask> taskMap;
	
	// HashMap for the scheduled task information keyed by task id.
	private Map<Integer, ScheduledTaskInfo> taskInfoMap;
	
	private ScheduleManager() {
		
		taskMap = new HashMap<Integer, ScheduledTask>();
		taskInfoMap = new HashMap<Integer, ScheduledTaskInfo>();
	}

	@Override
	public void startup() {
	    // A plain startup is treated as not following an HA sync, so pending approvals are
	    // cleared.
	    startup(false);
	}
	
	public void startup(boolean onHASyncComplete) {
		
		final String METHOD = "startup";
		Log.entry(this, METHOD);
		
		synchronized (LOCK) {
			
			buildTaskMaps(true, onHASyncComplete);
			int count = taskMap.values().size();
			Log.trace(this, METHOD, "Starting with " + count + " scheduled tasks.");
			
			// Start the standby task info refresher job if this is a standby.
			if (!CSM.getHaManager().isActive()) {
				Log.trace(this, METHOD, "Standby, starting task info refresher.");
				standbyRefresher = new ScheduledTaskInfoRefresher();
				Date now = new Date();
				long firstTime = now.getTime() + STANDBY_REFRESH_RATE;
				// The refresher first runs one period after startup and then every period. For
				// example, starting at t it runs at t+300000 ms, then t+600000 ms.
				getSchedulerService().schedule(standbyRefresher, firstTime, STANDBY_REFRESH_RATE);
				}	
		}
		Log.exit(this, METHOD);
	}
		
	@Override
	public void shutdown() {
		
		final String METHOD = "shutdown";
		Log.entry(this, METHOD);
		
		synchronized (LOCK) {
			
			// Remove everything from the schedules.
			Map<Integer, ScheduledTask> taskMapCopy = taskMap;
			// The maps are swapped for empty ones before any task is cancelled, so lookups during
			// the cancel loop find nothing. The loop walks the old map through its own reference.
			taskMap = new HashMap<Integer, ScheduledTask>();
			taskInfoMap = new HashMap<Integer, ScheduledTaskInfo>();
		
			for (ScheduledTask task : taskMapCopy.values()) {
				try {
					// Each cancel is guarded separately, so one failure does not leave the
					// remaining tasks running.
					task.cancelWorkForShutdown();
				}
				catch (Exception e) {
					Log.trace(this, METHOD, "Exception canceling task.");
					Log.exception(this, METHOD, e);
				}
			}
			
			// A refresher exists only if startup ran on a standby.
			if (standbyRefresher != null) {
				try {
					getSchedulerService().cancel(standbyRefresher);
				}
				catch (Exception e) {
					Log.trace(this, METHOD, "Exception canceling refresher.");
					Log.exception(this, METHOD, e);
				}
				standbyRefresher = null;
			}
		}
	}
	
	/**
	 * @return	The schedule manager singleton.
	 */
	public static ScheduleManager getScheduleManager() {
		return scheduleManager;
	}
	
	/**
	 * Add a scheduled task for execution on the active server.
	 * 
	 * @param name					The name of the task.
	 * @param description			A description of the task.
	 * @param schedule				Defines the schedule for the task.
	 * @param logOnFailure			True if a failure should result in a log entry.
	 * @param offset				Number of seconds to offset setting the nextRun.
	 * @param runTaskOnSuccess		ID of task to schedule on successful run of this task
	 * @param runTaskOnFailure		ID of task to schedule on unsuccessful run of this task 
	 * @param actions				Actions defined for the schedule.
	 * 
	 * @return	Information about the task.
	 */
	public ScheduledTaskInfo createTask(String name, String description, TaskSchedule schedule,
			boolean logOnFailure, int offset, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
		
		final String METHOD = "createTask";
		
		if (!CSM.getHaManager().isActive()) {
			// Tasks can only be changed on the active server. A standby gets an error info with id
			// -1.
			return new ScheduledTaskInfo(-1, "IWNR1902E", new String[] {METHOD});
		}
		
		ScheduledTaskInfo info = createTaskNoMessage(name, description, schedule, logOnFailure, offset, runTaskOnSuccess, runTaskOnFailure, actions);
		Log.message(this, METHOD, info);
		return info;
	}
	
	/**
	 * Modify a scheduled task.
	 * 
	 * @param taskid 				The ID of the task to modify.
	 * @param name					The name of the task.
	 * @param description			A description of the task.
	 * @param schedule				Defines the schedule for the task.
	 * @param logOnFailure			True if failure should be logged.
	 * @param runTaskOnSuccess		ID of task to schedule on successful run of this task
	 * @param runTaskOnFailure		ID of task to schedule on unsuccessful run of this task 
	 * @param actions				Actions defined for the schedule.
	 * 
	 * @return	Information about the task.
	 */
	public ScheduledTaskInfo modifyTask(int taskid, String name, String description, TaskSchedule schedule, 
										boolean logOnFailure, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
		return modifyTask(taskid, name, description, schedule, logOnFailure, false, runTaskOnSuccess, runTaskOnFailure, actions);
	}
	public ScheduledTaskInfo modifyTask(int taskid, String name, String description, TaskSchedule schedule, 
										boolean logOnFailure, boolean clearPendingApproval,
										int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
		
		final String METHOD = "modifyTask";
		
		if (!CSM.getHaManager().isActive()) {
			return new ScheduledTaskInfo(-1, "IWNR1902E", new String[] {METHOD});
		}
		
		ScheduledTaskInfo info = modifyTaskNoMessage(taskid, name, description, schedule, logOnFailure, clearPendingApproval, runTaskOnSuccess, runTaskOnFailure, actions);
		Log.message(this, METHOD, info);
		return info;
	}
	
	/**
	 * Return information for all tasks.
	 * 
	 * @return	List of information for all tasks.
	 */
	public List<ScheduledTaskInfo> getTasks() {
		// This returns a copy, so callers can change the list without affecting the map.
		return new ArrayList<ScheduledTaskInfo>(taskInfoMap.values());
	}
	
	/**
	 * @param id	The ID of the task to retrieve.
	 * 
	 * @return	Information about the task, or an error result if the task doesn't exist.
	 */
	public ScheduledTaskInfo getTask(int id) {
		
		final String METHOD = "getTask";
		Log.entry(this, METHOD);
		
		ScheduledTaskInfo info = taskInfoMap.get(id);
		if (info == null) {
			// A missing task yields an error info with id -1 and the requested id as insert.
			return new ScheduledTaskInfo(-1, "IWNR2217E", new String[] { Integer.toString(id) });
		}
		
		return info;
	}
	
	public List<ScheduledTaskInfo> getTask(String sessionName) {
	    List<ScheduledTaskInfo> infos = new ArrayList<ScheduledTaskInfo>();
	    
	    // Leading and trailing whitespace is ignored, and the trimmed name must match an affected
	    // session exactly. A null name throws.
	    sessionName = sessionName.trim();
	    for (ScheduledTaskInfo info : taskInfoMap.values()) {
	        if (info.getAffectedSessions().contains(sessionName)) {
	            infos.add(info);
	        }
	    }

	    return infos;
	}
	
	/**
	 * Remove a task with scheduling information.
	 * 
	 * @param id	The ID of the task to remove.
	 * 
	 * @return	Information about the task.
	 */
	public CmdResult removeTask(int id) {
		
		final String METHOD = "removeTask";
		
		if (!CSM.getHaManager().isActive()) {
			return new CmdResult("IWNR1902E", new String[] {METHOD});
		}
		
		CmdResult result = removeTaskNoMessage(id);
		Log.message(this, METHOD, result);
		return result;
	}
	
	/**
	 * Run a task immediately.
	 * 
	 * @param id			The id of the task to run now.
	 * @param synchronous	If true, the run is synchronous, otherwise asynchronous.
	 * 
	 * @return Information about the task.
	 */
	public ScheduledTaskInfo runTaskNow(int id, boolean synchronous) {
		
		final String METHOD = "runTaskNow";
		
		if (!CSM.getHaManager().isActive()) {
			return new ScheduledTaskInfo(-1, "IWNR1902E", new String[] {METHOD});
		}
		
		ScheduledTaskInfo result = taskActionNoMessage(id, (task) -> task.runNow(synchronous));
		// The message is logged only for asynchronous runs whose key is not IWNR2208I.
		if (!result.getMsgKey().equals("IWNR2208I") && !synchronous) {
			Log.message(this, METHOD, result);
		}
		return result;
	}
	
	public ScheduledTaskInfo startTask(int id, Date date) {
		
		final String METHOD = "startTask";
		
		if (!CSM.getHaManager().isActive()) {
			return new ScheduledTaskInfo(-1, "IWNR1902E", new String[] {METHOD});
		}
		
		ScheduledTaskInfo result = taskActionNoMessage(id, (task) -> task.start(date));
		Log.message(this, METHOD, result);
		return result;
	}
	
	public ScheduledTaskInfo pauseTask(int id) {
		
		final String METHOD = "pauseTask";
		
		if (!CSM.getHaManager().isActive()) {
			return new ScheduledTaskInfo(-1, "IWNR1902E", new String[] {METHOD});
		}
		
		ScheduledTaskInfo result = taskActionNoMessage(id, (task) -> task.stop());
		Log.message(this, METHOD, result);
		return result;
	}
	
	public RMCmdResult pauseAll() {
		
		final String METHOD = "pauseAll";
		Log.entry(this, METHOD);
		
		if (!CSM.getHaManager().isActive()) {
			return new RMCmdResult("IWNR1902E", new String[] {METHOD});
		}
		
		try {
			// Pausing everything requires administrator permission. Single-task actions also admit
			// non-administrators whose task actions all verify.
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		} catch (CSMSecurityException e) {
			return new RMCmdResult("IWNR4000E", new String[0]);
		}
		
		RMCmdResult results = new RMCmdResult("IWNR2215I", new String[0]);
		// Tasks are paused one at a time, each under LOCK through taskActionNoMessage. An error
		// does not stop the loop; it only switches the overall key to IWNR2216E, and every
		// per-task message is appended.
		List<ScheduledTask> tasks;
		synchronized (LOCK) {
			tasks = new ArrayList<ScheduledTask>(taskMap.values());
		}
		for (ScheduledTask task : tasks) {
			ScheduledTaskInfo info = taskActionNoMessage(task.getId(), (t) -> t.stop());
			results.appendMsg(info.getMsgKey(), info.getInserts());
			if (info.isError()) {
				Log.trace(this, METHOD, "Error encountered pausing task "+task.getName());
				results.setMsgKey("IWNR2216E");
			}
		}
		
		Log.message(this, METHOD, results);
		return results;
	}
	
	public ScheduledTaskInfo setTaskPendingApproval(int id, TaskActionDCEvent.TaskActionType pendingApproval) {
		
		final String METHOD = "setTaskPendingApproval";
		Log.entry(this, METHOD, pendingApproval);
		
		if (!CSM.getHaManager().isActive()) {
			return new ScheduledTaskInfo(-1, "IWNR1902E", new String[] {METHOD});
		}
		
		synchronized (LOCK) {
			ScheduledTask task = taskMap.get(id);
			if (task == null) {
				return new ScheduledTaskInfo(-1, "IWNR2217E", new String[] {});
			}
			
			boolean allowed = verifyActionsPermissionForTask(task);
			if (!allowed) {
				return new ScheduledTaskInfo(-1, "IWNR4000E", new String[] {});
			}
			
			// Clearing the pending state of a task that is not pending is rejected.
			if (TaskActionDCEvent.TaskActionType.NONE.equals(pendingApproval) && !task.isPendingApproval()) {
				return new ScheduledTaskInfo(-1, "IWNR2699E", new String[] {});
			}
			
			boolean error = false;
			try {
				error = task.setPendingApproval(pendingApproval, true);
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				error = true;
			}
			
			// The info map is refreshed even on error, so it reflects the task's state after the
			// attempt.
			ScheduledTaskInfo info = addAndUpdateTaskInfoMap(task);
			
			if (error) {
				info.setMsgKey("IWNR2299E");
			} else if (TaskActionDCEvent.TaskActionType.NONE.equals(pendingApproval)) {
				info.setMsgKey("IWNR2223I");
			} else {
				info.setMsgKey("IWNR2222W");
			}
			
			return info;
		}
	}
	/**
	 * Update just the running status of a task with specified id
	 */
	protected ScheduledTaskInfo updateInfoMapRunningStatus(int id, boolean running) {

        final String METHOD = "updateInfoMapRunningStatus";
        Log.entry(this, METHOD, "running: "+running);
        
        // The info is updated in place. An unknown id returns null and no entry is created.
        ScheduledTaskInfo sti = taskInfoMap.get(id);
        if (sti != null) {
            sti.setRunning(running);
            taskInfoMap.put(id, sti);
        }
        
        return sti;
    }
	
    /**
     * Add/Update the ScheduledTaskInfo in the info map
     */
    protected void updateInfoMap(ScheduledTaskInfo info) {
        
        final String METHOD = "updateInfoMap";
        Log.entry(this, METHOD);
        
        // The info is keyed by its own id, so an existing entry for that id is replaced.
        taskInfoMap.put(info.getId(), info);
    }

	/****************************************************************************
	 ****** No Message Methods
	 ****************************************************************************/
	private ScheduledTaskInfo taskActionNoMessage(int id, Function<ScheduledTask, ScheduledTaskInfo> perform) {
		
		final String METHOD = "taskActionNoMessage";
		Log.entry(this, METHOD);
		
		synchronized (LOCK) {
			
			ScheduledTask task = taskMap.get(id);
			if (task == null) {
				return new ScheduledTaskInfo(-1, "IWNR2217E", new String[] { Integer.toString(id) });
			}
			
			boolean allowed = verifyActionsPermissionForTask(task);
			if (!allowed) {
				return new ScheduledTaskInfo(-1, "IWNR4000E", new String[0]);
			}
			
			ScheduledTaskInfo info = perform.apply(task);
			// The info returned by the action replaces the cached info for this task.
			taskInfoMap.put(task.getId(), info);
			return info;
		}
	}
	
	private CmdResult removeTaskNoMessage(int id) {
		
		final String METHOD = "removeTaskNoMessage";
		Log.entry(this, METHOD);
		
		synchronized (LOCK) {

			ScheduledTask task = taskMap.get(id);
			if (task == null) {
				return new CmdResult("IWNR2217E", new String[0]);
			}
			
			boolean allowed = verifyActionsPermissionForTask(task);
			if (!allowed) {
				return new CmdResult("IWNR4000E", new String[0]);
			}
			
			// The name is read before removal because it is needed for the success message.
			String name = task.getName();
			
			// Order matters: stop the task, detach it from backup drivers, drop it from both maps,
			// then delete it from the database. If the delete fails, the task is already gone from
			// memory and the call returns IWNR2299E.
			task.stop();
			
			removeTaskFromBackupSession(task);
			
			taskMap.remove(id);
			taskInfoMap.remove(id);
			
			try {
				SessionDBCmdHandler.removeScheduledTask(id);
			} catch (Exception e) {
				Log.trace(this, METHOD, "Problem removing task from the database!");
				Log.exception(this, METHOD, e);
				return new CmdResult("IWNR2299E", new String[0]);
			}
			
			return new CmdResult("IWNR2214I", new String[] {name});
		}
	}
	
	private ScheduledTaskInfo createTaskNoMessage(String name, String description, TaskSchedule schedule,
			boolean logOnFailure, int offset, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {
		
		final String METHOD = "createTaskNoMessage";
		Log.entry(this, METHOD);
		
		synchronized (LOCK) {
			
			ScheduledTaskInfo info = validateTaskArguments(name, description, actions);
			if (info != null) {
				Log.trace(this, METHOD, "Arguments are not valid");
				return info;
			}
			
			if (description == null) {
				// A null description is stored as an empty string, and any description is stored
				// trimmed. The name is validated in trimmed form but stored exactly as given.
				description = "";
			}
			description = description.trim();
			
			// Add the task to the database.
			ScheduledTask task = null;
			try {
				task = SessionDBCmdHandler.addScheduledTask(name, description, schedule, logOnFailure, offset, false, runTaskOnSuccess, runTaskOnFailure, actions);
			}
			catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
			// Database exceptions are only logged here. Any case where no task comes back is
			// reported as IWNR2201E with the name.
			if (task == null) {
				return new ScheduledTaskInfo(-1, "IWNR2201E", new String[] {name});
			}
			traceTaskInfo(METHOD, task);
			
			// Add the task to the maps and return the information.
			info = addAndUpdateTaskInfoMap(task);
			info.setMsgKey("IWNR2200I");
			info.setInserts(new String[] {name});
			// The creation message is also recorded in the task's own results.
			task.addResult(this, METHOD, new CmdResult("IWNR2200I", new String[] {name}));
			addTaskToBackupSession(info);
			return info;
		}
	}
	
	private ScheduledTaskInfo modifyTaskNoMessage(int taskid, String name, String description, TaskSchedule schedule,
			boolean logOnFailure, boolean clearPendingApproval, int runTaskOnSuccess, int runTaskOnFailure, ScheduledActionOption... actions) {

		final String METHOD = "modifyTaskNoMessage";
		Log.entry(this, METHOD);

		synchronized (LOCK) {

			ScheduledTask task = taskMap.get(taskid);
			if (task == null) {
				return new ScheduledTaskInfo(-1, "IWNR2217E", new String[] { Integer.toString(taskid) });
			}

			// Permission is judged against the task's existing actions, before the new arguments
			// are validated.
			boolean allowed = verifyActionsPermissionForTask(task);
			if (!allowed) {
				return new ScheduledTaskInfo(-1, "IWNR4000E", new String[0]);
			}

			ScheduledTaskInfo info = validateTaskArguments(name, description, actions);
			if (info != null) {
				Log.trace(this, METHOD, "Arguments are not valid");
				return info;
			}

			// Detaching must happen before setActions, because removal walks the task's current
			// affected sessions. The task is re-attached with the new info afterwards.
			removeTaskFromBackupSession(task);

			if (description == null) {
				description = "";
			}
			description = description.trim();

			// Change the task and update the database.
			task.setName(name);
			task.setDescription(description);
			task.setLogOnFailure(logOnFailure);
			task.setActions(actions);
			task.changeSchedule(schedule);
			task.setRunTaskOnSuccess(runTaskOnSuccess);
			task.setRunTaskOnFailure(runTaskOnFailure);
			
			if (clearPendingApproval) {
				task.setPendingApproval(TaskActionDCEvent.TaskActionType.NONE, false);
			}

			boolean error = false;
			try {
				// updateDB returns true on failure. Even then the in-memory task and maps keep the
				// new values, and the message becomes IWNR2299E.
				error = task.updateDB();
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				error = true;
			}

			// Return the task.
			info = addAndUpdateTaskInfoMap(task);
			info.setMsgKey("IWNR2218I");
			info.setInserts(new String[] { name });
			// This runs before the error check, so backup drivers get the new info even when the
			// database update failed.
			addTaskToBackupSession(info);
			
			if (error) {
				info.setMsgKey("IWNR2299E");
			}
			
			traceTaskInfo(METHOD, task);

			return info;
		}
	}
	
	private void addTaskToBackupSession(ScheduledTaskInfo info) {
	    
	    final String METHOD = "addTaskToBackupSession";
	    Log.entry(this, "addTaskToBackupSession");
	    
	    // Check to see if we have a "Backup" command action
	    List<ScheduledActionOption> actions = info.getActions();
	    for (ScheduledActionOption act : actions) {
	        if (act instanceof CommandScheduledActionOption) {
	            CommandScheduledActionOption cmdAction = (CommandScheduledActionOption)act;
	            // Only command actions whose command is exactly "Backup" attach the task, and they
	            // attach it to every ESSBackupDriver of that action's session.
	            if ("Backup".equals(cmdAction.getCommand())) {
	                // Get the backup driver
                    Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(cmdAction.getSessionName());
                    for (DriverLocal driver : drivers) {
                        if (driver.getCgInfo() instanceof ESSBackupDriver) {
                            ESSBackupDriver backupDriver = (ESSBackupDriver)driver.getCgInfo();
                            backupDriver.addScheduledTaskInfo(info);
                        }
                    }
	            }
	        }
	    }
	    Log.exit(this, "addTaskToBackupSession");
	}
	
	private void removeTaskFromBackupSession(ScheduledTask task) {
	    
	    final String METHOD = "removeTaskFromBackupSession";
	    Log.entry(this, "removeTaskFromBackupSession");
	    
	    // Removal goes by task id across every ESSBackupDriver in each affected session, whatever
	    // the action types are.
	    for (String session : task.getAffectedSessions()) {            
	        Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(session);
            
            for (DriverLocal driver : drivers) {
                if (driver.getCgInfo() instanceof ESSBackupDriver) {
                    ESSBackupDriver backupDriver = (ESSBackupDriver)driver.getCgInfo();
                    backupDriver.removeScheduledTaskInfo(task.getId());
                }
            }
	    }
	    	    
        Log.exit(this, "removeTaskFromBackupSession");
	}
	
	/** 
	 * Reload the task maps from the database.
	 * 
	 * @param start	True to trace and schedule the enabled tasks.
	 */
	private void buildTaskMaps(boolean start) {
	    buildTaskMaps(start, false);
	}

	
	/** 
	 * Reload the task maps from the database.
	 * 
	 * @param start				True to trace and schedule the enabled tasks.
	 * @param onHASyncComplete	True if called after an HA sync; pending approvals are then kept.
	 */
	private void buildTaskMaps(boolean start, boolean onHASyncComplete) {
	
		final String METHOD = "buildTaskMaps";
		Log.entry(this, METHOD);
		
		List<ScheduledTask> tasks = null;
		 
		// Load the tasks from the database and create the maps.
		try {
			tasks = SessionDBCmdHandler.getAllScheduledTasks();
		}
		catch (Exception e) {
			Log.trace(this, METHOD, "Error retrieving scheduled tasks from database during startup!");
			Log.exception(this, METHOD, e);
		}
	
		// If the database read failed, tasks stays null and both maps keep their previous contents
		// instead of being emptied.
		if (tasks != null) {
			
			taskMap.clear();
			taskInfoMap.clear();
		
			for (ScheduledTask task : tasks) {
			
				taskMap.put(task.getId(), task);
				
				if (start) {
					traceTaskInfo(METHOD, task);
					// On a normal startup a leftover pending approval is cleared. After an HA sync
					// it is kept.
					if (!onHASyncComplete && task.isPendingApproval()) {
						// If task is pending approval when we start we will clear the
						// pending state.
						setTaskPendingApproval(task.getId(), TaskActionDCEvent.TaskActionType.NONE);
					}
				}
				
				ScheduledTaskInfo info = task.getInfo();
				// Only enabled tasks are scheduled, and only when start is true.
				if (start && task.isEnabled()) {
					info = task.scheduleNext();
				}
				// This replaces whatever setTaskPendingApproval just put in the info map with the
				// task's own info, or with the result of scheduleNext.
				taskInfoMap.put(task.getId(), info);
				// Backup drivers are updated only on the active server.
				if (CSM.getHaManager().isActive()) {
				    addTaskToBackupSession(info);
				}
			}
		}
	}
	
	private void traceTaskInfo(final String METHOD, ScheduledTask task) {
		
		StringBuilder logit = new StringBuilder();
		logit.append("Found task:\n");
		logit.append("    name: ").append(task.getName()).append("\n");
		logit.append("    description: ").append(task.getDescription()).append("\n");
		logit.append("    enabled: ").append(task.isEnabled()).append("\n");
		logit.append("    log on failure: ").append(task.isLogOnFailure()).append("\n");
		logit.append("    last ran: ").append(task.getLastRan()).append("\n");
		logit.append("    next run: ").append(task.getNextRun()).append("\n");
		logit.append("    offset: ").append(task.getOffset()).append("\n");
		List<ScheduledActionOption> actions = task.getActions();
		int i = 1;
		for (ScheduledActionOption action : actions) {
			logit.append("    Action ").append(i).append(": ").append(action.getType()).append(" ")
					.append(action.getSessionName()).append(" ").append(action.getOptionsForDB())
					.append("\n");
			i++;
		}
		Log.trace(this, METHOD, logit.toString());
	}

	private ScheduledTaskInfo validateTaskArguments(String name, String description,
			ScheduledActionOption... actions) {

		final String METHOD = "validateTaskArguments";

		// Validate the name.
		if (validateName(name) == false) {
			Log.trace(this, METHOD, "Session name is invalid");
			return new ScheduledTaskInfo(-1, "IWNR2202E", new String[] {
					Integer.toString(MAX_TASK_NAME_LENGTH) });
		}

		// Validate the description.
		if (validateDescription(description) == false) {
			Log.trace(this, METHOD, "Description name is invalid");
			return new ScheduledTaskInfo(-1, "IWNR2203E", new String[] { name,
					Integer.toString(MAX_DESCRIPTION_LENGTH) });
		}

		// Validate the actions.
		if (validateActions(actions) == false) {
			Log.trace(this, METHOD, "Actions are invalid");
			return new ScheduledTaskInfo(-1, "IWNR2204E", new String[] { name });
		}
		
		return null;
	}


	private ScheduledTaskInfo addAndUpdateTaskInfoMap(ScheduledTask task) {
		taskMap.put(task.getId(), task);
		ScheduledTaskInfo info = task.getInfo();
		taskInfoMap.put(task.getId(), info);
		return info;
	}
	
	/**
	 * A null description is valid. After trimming, it must be at most 4096 characters and contain
	 * none of '<', '>' or '&'.
	 */
	private boolean validateDescription(String description) {
		if (description == null) {
			return true;
		}
		description = description.trim();
		if (description.length() > MAX_DESCRIPTION_LENGTH) {
			return false;
		}
		if (ILLEGAL_DESCRIPTION_CHARS.matcher(description).find()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * After trimming, a name must be 1 to 250 characters and use only characters allowed in
	 * session names.
	 */
	private boolean validateName(String name) {
		
		if (name == null) {
			return false;
		}
		
		name = name.trim();
		
		if (name.isEmpty()) {
			return false;
		}
		
		if (name.length() > MAX_TASK_NAME_LENGTH) {
			return false;
		}
		
		if (!Validation.isValidSessionNameChars(name)) {
			return false;
		}
		
		return true;
	}

	private boolean validateActions(ScheduledActionOption[] actions) {

		// A task needs at least one action, and every action must verify.
		if (actions == null || actions.length < 1) {
			return false;
		}

		for (int i = 0; i < actions.length; i++) {
			if (!ScheduledActionFactory.verifyActionOption(actions[i])) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * An administrator always passes. Otherwise every action the task currently has must pass
	 * verifyActionOption, and a task with no actions is denied.
	 */
	private boolean verifyActionsPermissionForTask(ScheduledTask task) {
		
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
			return true;
		} catch (CSMSecurityException e) {
			// Without administrator permission, every action of the task must be verified.
			List<ScheduledActionOption> actions = task.getActions();
			if (actions.size() == 0) {
				return false;
			}
			
			for (ScheduledActionOption action : actions) {
				if (!ScheduledActionFactory.verifyActionOption(action)) {
					return false;
				}
			}

			return true;
		}
	}
	
	private SchedulerService getSchedulerService() {
		// All scheduling goes through the shared "CSMTASK" scheduler.
		return SchedulerService.getScheduler("CSMTASK");
	}
	
	/**
	 * Used to periodically refresh the task info for the standby.
	 */
	private class ScheduledTaskInfoRefresher implements Work {

		@Override
		public void work() {
			Log.entry(this, "work");
			// This reloads both maps with start false, so no task is scheduled and pending
			// approvals are left as stored.
			synchronized (LOCK) {
				buildTaskMaps(false);
			}
		}
	
	}
}
