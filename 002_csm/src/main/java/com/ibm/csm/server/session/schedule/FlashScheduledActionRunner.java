package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.schedule.FlashScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;

/**
 * The flash ScheduledActionRunner executes a scheduled Flash command
 *
 */
public class FlashScheduledActionRunner implements ScheduledActionRunner {

	private FlashScheduledActionOption option;
	
	/** The command we want to send along for a flash */
	public static final String COMMAND = "Flash";
	
	/**
	 * Construct a scheduled action for building a flash
	 * 
	 * @param option
	 */
	public FlashScheduledActionRunner(FlashScheduledActionOption option) {
		this.option = option;
	}
	
	@Override
	public ScheduledActionOption getOption() {
		return option;
	}

	@Override
	public CmdResult action(ScheduledTask task, int step) {
		final String METHOD = "action";
		Log.entry(this, METHOD);
		
		Log.trace(this, METHOD, "Performing Flash of " + option.getSessionName());
		
		SessionMgr mgr = CSM.getCSM().getSessionManager();
		// This always sends the fixed Flash command, the option supplies only the session name,
		// and task and step are not used.
		RMCmdResult result = mgr.runCommand(option.getSessionName(), COMMAND, false);
		
		Log.exit(this, METHOD, result);
		// The command result is returned unchanged, whether it succeeded or failed.
		return result;
	}
	
}
