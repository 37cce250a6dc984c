package com.ibm.csm.common.communication;

import java.util.Map;

/**
 * Progress of a long command: how many of its work units are done.
 */
public class CommandStatusEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final int totalWorkUnits;
	private final int completedWorkUnits;
	private String commandName;

	public CommandStatusEvent(int totalWorkUnits, int completedWorkUnits) {
		this.totalWorkUnits = totalWorkUnits;
		this.completedWorkUnits = completedWorkUnits;
	}

	public int getTotalWorkUnits() {
		return totalWorkUnits;
	}

	public int getCompletedWorkUnits() {
		return completedWorkUnits;
	}

	/** Completed units as a whole percentage of the total; 100 when there is nothing to do. */
	public int getPercentComplete() {
		if (totalWorkUnits <= 0) {
			return 100;
		}
		return (int) ((long) completedWorkUnits * 100 / totalWorkUnits);
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		map.put("commandName", commandName);
		map.put("percentComplete", getPercentComplete());
		return map;
	}

	@Override
	public String toString() {
		return "CommandStatusEvent[" + commandName + " " + completedWorkUnits + "/" + totalWorkUnits + "]";
	}
}
