/*
 * Runs a scheduled command on one session: action reads the command and session name from the
 * option given at construction, passes both to the session manager and returns its result
 * unchanged.
 */
package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.schedule.CommandScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;

/**
 * The command scheduled action runner runs scheduled session commands
 */
public class CommandScheduledActionRunner implements ScheduledActionRunner {
	/**
	 * Supplies both the session name and the command for every run; getOption returns this same
	 * object.
	 */
	private CommandScheduledActionOption option;
	
	public CommandScheduledActionRunner(CommandScheduledActionOption option) {
		this.option = option;
	}
	@Override
	public ScheduledActionOption getOption() {
		return option;
	}

	/**
	 * Neither task nor step is consulted, so every step runs the same command.
	 */
	@Override
	public CmdResult action(ScheduledTask task, int step) {
		final String METHOD = "action";
		Log.entry(this, METHOD);
		
		String command = option.getCommand();
		Log.trace(this, METHOD, "Performing " + command + " on session " + option.getSessionName());
		
		SessionMgr mgr = CSM.getCSM().getSessionManager();
		RMCmdResult result = mgr.runCommand(option.getSessionName(), command, false);
		
		Log.exit(this, METHOD, result);
		return result;
	}

}
