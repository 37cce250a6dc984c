/*
 * Carries a TASK_ACTION dual control request on one scheduled task, named by id and name, with the
 * action, an optional start time and a synchronous flag. It is built without a single session: the
 * task's sessions are kept in an array, so the base getSession stays null and toString shows no
 * session.
 */
package com.ibm.csm.common.events;

import java.util.Date;

/**
 * A request to act on a scheduled task.
 */
public class TaskActionDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	/** What to do with the task; NONE marks a task with no request pending. */
	public enum TaskActionType {
		NONE, REMOVE, DISABLE, ENABLE, MODIFY, RUN
	}

	private final String[] sessions;
	private final TaskActionType taskAction;
	private final int taskID;
	private final String taskName;
	/**
	 * May be null; ModifyTaskDCEvent always passes null.
	 */
	private final Date startAt;
	private final boolean synchronous;

	public TaskActionDCEvent(String[] sessions, String requestingUser, TaskActionType taskAction, int taskID,
		String taskName, Date startAt) {
		// The six-argument form sets synchronous to false.
		this(sessions, requestingUser, taskAction, taskID, taskName, startAt, false);
	}

	public TaskActionDCEvent(String[] sessions, String requestingUser, TaskActionType taskAction, int taskID,
		String taskName, Date startAt, boolean synchronous) {
		super(DualControlEventType.TASK_ACTION, requestingUser);
		this.sessions = sessions;
		this.taskAction = taskAction;
		this.taskID = taskID;
		this.taskName = taskName;
		this.startAt = startAt;
		this.synchronous = synchronous;
	}

	/** The sessions the task's actions act on. */
	public String[] getSessions() {
		return sessions;
	}

	public TaskActionType getTaskAction() {
		return taskAction;
	}

	public int getTaskID() {
		return taskID;
	}

	public String getTaskName() {
		return taskName;
	}

	public Date getStartAt() {
		return startAt;
	}

	public boolean getSynchronous() {
		return synchronous;
	}

	@Override
	public String toString() {
		// e.g. "TASK_ACTION by admin RUN task t1 (4)".
		return super.toString() + " " + taskAction + " task " + taskName + " (" + taskID + ")";
	}
}
