/*
 * Carries one scheduled task's settings and run state back to a client, together with the message
 * of the request, since it is a CmdResult built from a message key and inserts. The id is fixed at
 * construction and every other field is set afterwards through setters, so a fresh instance has
 * null dates and schedule, false flags, zero follow-up tasks and empty lists. buildJSONMap turns
 * the fields into the map sent as JSON, but the messages and actions lists stay on the object and
 * are not put in that map.
 */
package com.ibm.csm.common.schedule;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The state of a scheduled task, as handed to clients, with the message of the request that
 * produced it.
 */
public class ScheduledTaskInfo extends CmdResult {
	private static final long serialVersionUID = 1L;

	/**
	 * Final, so the id cannot change after construction; the JSON map writes it under "id".
	 */
	private final int id;
	private String name;
	private String description;
	private TaskSchedule schedule;
	private boolean logOnFailure;
	private boolean running;
	private boolean enabled;
	private boolean pendingApproval;
	private int runTaskOnSuccess;
	private int runTaskOnFailure;
	private Date lastRan;
	private Date nextRun;
	/**
	 * Boxed so it can stay null when not set; TaskSchedule.getNextDate takes the minute of the
	 * hour as an int, so a caller needs a value before handing it there.
	 */
	private Integer offset;
	private List<CmdResult> messages = new ArrayList<CmdResult>();
	private List<ScheduledActionOption> actions = new ArrayList<ScheduledActionOption>();
	private List<String> affectedSessions = new ArrayList<String>();

	/**
	 * @param id the task id, -1 when the request found or made no task
	 */
	public ScheduledTaskInfo(int id, String msgKey, String[] inserts) {
		super(msgKey, inserts);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public TaskSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(TaskSchedule schedule) {
		this.schedule = schedule;
	}

	public boolean isLogOnFailure() {
		return logOnFailure;
	}

	/**
	 * Takes a Boolean and unboxes it into the primitive field, so a null argument throws
	 * NullPointerException; the same holds for setEnabled, setPendingApproval and the Boolean
	 * setRunning.
	 */
	public void setLogOnFailure(Boolean logOnFailure) {
		this.logOnFailure = logOnFailure;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setRunning(Boolean running) {
		this.running = running;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPendingApproval() {
		return pendingApproval;
	}

	public void setPendingApproval(Boolean pendingApproval) {
		this.pendingApproval = pendingApproval;
	}

	public int getRunTaskOnSuccess() {
		return runTaskOnSuccess;
	}

	public void setRunTaskOnSuccess(int runTaskOnSuccess) {
		this.runTaskOnSuccess = runTaskOnSuccess;
	}

	public int getRunTaskOnFailure() {
		return runTaskOnFailure;
	}

	public void setRunTaskOnFailure(int runTaskOnFailure) {
		this.runTaskOnFailure = runTaskOnFailure;
	}

	public Date getLastRan() {
		return lastRan;
	}

	public void setLastRan(Date lastRan) {
		this.lastRan = lastRan;
	}

	public Date getNextRun() {
		return nextRun;
	}

	public void setNextRun(Date nextRun) {
		this.nextRun = nextRun;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/** The messages of the task's runs, oldest first. */
	public List<CmdResult> getMessages() {
		return messages;
	}

	/**
	 * Stores the caller's list itself rather than a copy, so later changes to it show through
	 * getMessages; setActions and setAffectedSessions behave the same way.
	 */
	public void setMessages(ArrayList<CmdResult> messages) {
		this.messages = messages;
	}

	public List<ScheduledActionOption> getActions() {
		return actions;
	}

	public void setActions(ArrayList<ScheduledActionOption> actions) {
		this.actions = actions;
	}

	public List<String> getAffectedSessions() {
		return affectedSessions;
	}

	public void setAffectedSessions(ArrayList<String> affectedSessions) {
		this.affectedSessions = affectedSessions;
	}

	/** The task as a map for the REST and GUI JSON; dates are epoch milliseconds. */
	@Override
	public Map<String, Object> buildJSONMap() {
		// Starts from the map the CmdResult base builds and adds the task fields under the keys
		// clients read, such as "isRunning" and "isEnabled" for running and enabled.
		Map<String, Object> map = super.buildJSONMap();
		map.put("id", id);
		map.put("name", name);
		map.put("description", description);
		// A schedule is written as its JSON text from TaskSchedule.toString, for example
		// {"type":"interval","intervalHours":4}; a task with no schedule gives a null entry.
		map.put("schedule", schedule == null ? null : schedule.toString());
		map.put("logOnFailure", logOnFailure);
		map.put("isRunning", running);
		map.put("isEnabled", enabled);
		map.put("isPendingApproval", pendingApproval);
		map.put("runTaskOnSuccess", runTaskOnSuccess);
		map.put("runTaskOnFailure", runTaskOnFailure);
		// Unset dates stay null rather than becoming 0.
		map.put("lastRan", lastRan == null ? null : lastRan.getTime());
		map.put("nextRun", nextRun == null ? null : nextRun.getTime());
		map.put("affectedSessions", affectedSessions);
		return map;
	}
}
