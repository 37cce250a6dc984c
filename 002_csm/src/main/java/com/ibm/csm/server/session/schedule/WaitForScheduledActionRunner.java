package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.WaitForScheduledActionOption;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;

import java.util.Date;

/**
 * Performs the wait for scheduled action.
 * 
 */
public class WaitForScheduledActionRunner implements ScheduledActionRunner
{
	private WaitForScheduledActionOption option;
	
	/**
	 * 3600000 ms is 60 minutes, used as the fallback when the option's timeout is negative.
	 */
	private static final long DEFAULT_TIMEOUT = 3600000L;
	
	/**
	 * Constructor.
	 */
	public WaitForScheduledActionRunner(WaitForScheduledActionOption opt)
	{
		option = opt;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.schedule.ScheduledActionRunner#getOption()
	 */
	@Override
	public ScheduledActionOption getOption()
	{
		return option;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.schedule.ScheduledActionRunner#action(com.ibm.csm.server.session.schedule.ScheduledTask, int)
	 */
	@Override
	public CmdResult action(ScheduledTask task, int step)
	{
		final String METHOD = "action";
		Log.entry(this, METHOD);
		String sessionName = option.getSessionName();
		long timeout = option.getTimeout();
		String waitForState = option.getState();
		String state = "Unknown";
		// Only a negative timeout is replaced. A zero timeout still gets one state check from the
		// do-while.
		if (timeout < 0)
		{
			timeout = CSMConfiguration.get("com.server.system.schedule.action.waitfor.timeout",
				DEFAULT_TIMEOUT);
		}

		// do the actual action here..
		SessionMgr mgr = CSM.getCSM().getSessionManager();

		// Get the time in milliseconds to calculate the end time when we
		// will timeout if we don't hit the desired state
		long start = System.currentTimeMillis();
		long end = start + timeout;

		// Initialize the current time for the while() loop
		long current = start;

		// Convert the timeout to minutes for the messages.
		long minutes  = Math.round(timeout / 1000.0 / 60.0);
		Log.trace(this, METHOD, "Waiting " + timeout + " milliseconds " + " (" + minutes + "mins)"
			+ " for session " + sessionName + " to get to state " + waitForState);

		// Set the default results in case there is a timeout. This
		// assumes that the sync will hit the desired state before timing out.
		CmdResult result = new CmdResult("IWNR2221E", new String[]{task.getName(),
							   String.valueOf(step), sessionName, waitForState, Long.toString(minutes)});
		do
		{
			SessionInfo session = mgr.getSessionInfo(sessionName);
			state = session.getState();
			// The match ignores case, so "prepared" matches "Prepared".
			if (state.equalsIgnoreCase(waitForState))
			{
				// current was last set after the previous sleep. A match on the first pass reports
				// 0 minutes.
				long elapsed = current - start;
				minutes  = Math.round(elapsed / 1000.0 / 60.0);
				result = new CmdResult("IWNR2220I", new String[]{task.getName(),
									   String.valueOf(step), sessionName, waitForState, Long.toString(minutes)});
				break;
			}
			
			try
			{
				// The state is polled every second until it matches or end passes.
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged, and polling continues.
				Log.exception(this, METHOD, e);
			}
			// Update the current time so we can check if we timedout yet
			current = System.currentTimeMillis();
		}
		while (end > current);

		result.setBaseDate(new Date());
		return result;
	}
}
