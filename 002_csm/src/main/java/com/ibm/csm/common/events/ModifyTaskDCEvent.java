/*
 * Extends a task action request with the full new definition of a scheduled task: name,
 * description, schedule, failure logging, follow-on values and scheduled actions. The constructor
 * fixes the task action to MODIFY and passes a null start time up, so getStartAt is always null
 * here.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.TaskSchedule;

/**
 * A request to change a scheduled task.
 */
public class ModifyTaskDCEvent extends TaskActionDCEvent {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final TaskSchedule schedule;
	private final boolean logOnFailure;
	private final int runTaskOnSuccess;
	private final int runTaskOnFailure;
	private final ScheduledActionOption[] scheduledActions;

	/**
	 * @param taskName the task's current name
	 * @param name the task's new name
	 */
	public ModifyTaskDCEvent(String[] sessions, String requestingUser, int taskID, String taskName, String name,
		String description, TaskSchedule schedule, boolean logOnFailure, int runTaskOnSuccess, int runTaskOnFailure,
		ScheduledActionOption... scheduledActions) {
		// The base type stays TASK_ACTION; MODIFY is only the task action inside it.
		super(sessions, requestingUser, TaskActionType.MODIFY, taskID, taskName, null);
		this.name = name;
		this.description = description;
		this.schedule = schedule;
		this.logOnFailure = logOnFailure;
		this.runTaskOnSuccess = runTaskOnSuccess;
		this.runTaskOnFailure = runTaskOnFailure;
		// The varargs array is stored as passed: a call with no actions gives an empty array,
		// while an explicit null array gives null.
		this.scheduledActions = scheduledActions;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public TaskSchedule getSchedule() {
		return schedule;
	}

	public boolean isLogOnFailure() {
		return logOnFailure;
	}

	public int getRunTaskOnSuccess() {
		return runTaskOnSuccess;
	}

	public int getRunTaskOnFailure() {
		return runTaskOnFailure;
	}

	public ScheduledActionOption[] getScheduledActions() {
		return scheduledActions;
	}
}
