/*
 * Reports one finished run of a scheduled task by name, with whether it succeeded; both values are
 * final and set only by the constructor.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * A scheduled task finished a run.
 */
public class ScheduledTaskEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final String taskname;
	private final boolean success;

	public ScheduledTaskEvent(String taskname, boolean success) {
		this.taskname = taskname;
		this.success = success;
	}

	public String getTaskname() {
		return taskname;
	}

	public boolean isSuccess() {
		return success;
	}
}
