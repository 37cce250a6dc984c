/*
 * Contract for a scheduled action: it exposes its option and runs against a task and frequency.
 */
package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.schedule.ScheduledActionOption;

public interface ScheduledActionRunner {
	
	ScheduledActionOption getOption();
	CmdResult action(ScheduledTask st, int frequency);
	
}
