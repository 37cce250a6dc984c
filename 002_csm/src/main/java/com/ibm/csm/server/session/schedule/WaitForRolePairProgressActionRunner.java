package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.WaitForRolePairProgressActionOption;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.polling.ProgressMonitor;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Date;

/**
 * Performs the wait for role-pair progress scheduled action.
 * 
 */
public class WaitForRolePairProgressActionRunner implements ScheduledActionRunner
{
	private WaitForRolePairProgressActionOption option;
	
	/**
	 * 7200000 ms is 120 minutes. It is the fallback passed to the configuration lookup when the
	 * option carries a negative timeout.
	 */
	private static final long DEFAULT_TIMEOUT = 7200000L;
	/**
	 * 100 means the wait ends only when the role pair reports full completion, unless
	 * configuration supplies another value.
	 */
	private static final long DEFAULT_PERCENTCOMPLETE = 100L;
	 
	/**
	 * Constructor.
	 */
	public WaitForRolePairProgressActionRunner(WaitForRolePairProgressActionOption opt)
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
		String rolePair = option.getRolePair();
		long desiredPercentComplete = option.getPercentageComplete();
		// Only a negative timeout is replaced. A zero timeout is kept, and the do-while still
		// queries once.
		if (timeout < 0)
		{
			timeout = CSMConfiguration.get("com.server.system.schedule.action.waitfor.timeout",
				DEFAULT_TIMEOUT);
		}
		
		// Any requested percentage outside 0..100 is replaced by the configured value.
		if (desiredPercentComplete < 0 || desiredPercentComplete > 100)
		{
			desiredPercentComplete = CSMConfiguration.get(
				"com.server.system.schedule.action.waitfor.rolepair.percentcomplete", DEFAULT_PERCENTCOMPLETE);
		}
		StateMgr sm = StateMgr.getStateMgr(sessionName);

		// Get the time in milliseconds to calculate the end time when we
		// will timeout if we don't hit the desired state
		long start = System.currentTimeMillis();
		long end = start + timeout;

		// Initialize the current time for the while() loop
		long current = start;

		// Convert the timeout to minutes for the messages.
		long minutes = Math.round(timeout / 1000.0 / 60.0);
		Log.trace(this, METHOD, "Waiting " + timeout + " milliseconds " + " (" + minutes + "mins)"
			+ " for session " + sessionName + " and role pair " + rolePair + " to get to "
			+ desiredPercentComplete + " percentage complete");

		// Set the default results in case there is a timeout. This
		// assumes that the sync will hit the desired percentage complete before timing out.
		CmdResult result = new CmdResult("IWNR2225E", new String[]{task.getName(),
							   String.valueOf(step), sessionName, rolePair, Long.toString(desiredPercentComplete), Long.toString(minutes)});
		// Sleep between queries, in milliseconds. Default 2000.
		int queryInterval = CSMConfiguration.get("com.csm.queryinterval.action.waitfor.rolepair.percentcomplete", 2000);
		ProgressMonitor pm = null;
		
		do
		{
			// The monitor is looked up again on every pass. Only the one found on the last pass is
			// restarted after the loop.
			pm = sm.getProgressMonitor(rolePair);
			if (pm != null) {
                // The monitor is cancelled before monitor() is called directly here, and start()
                // is called once the wait ends.
                pm.cancel();
                Log.debug(this, METHOD, "found a progress monitor for the role pair so call monitor to do the hw queries and update the pairs");
                pm.monitor();
                sm.updateSequenceProgress(rolePair);
			}
			
			SequenceInfo seq = sm.getSequenceInfo(rolePair);
			Progress progress = seq.getProgress();
			boolean dataExposureProgress = false;
			if (progress instanceof SVCDataExposure) {
				dataExposureProgress = true;
			}

			// Data-exposure progress on a session with change volumes is skipped and queried again
			// after the sleep.
			if (dataExposureProgress && "MMCVSVC".equals(sm.getCopyRules().getShortName())) {
				Log.debug(this, METHOD, "session is MM w/ change volumes and progress is data exposure so this is a restart...so loop again until progress is returned");
			} else {
				// MIN_VALUE marks a null progress, which ends the wait with IWNR2226E rather than
				// a timeout.
				int currentPercentComplete = Integer.MIN_VALUE;
				if (progress != null) {
					currentPercentComplete = progress.getPercentComplete();
				}
				Log.debug(this, METHOD, "current percent cpomplete for role pair " + rolePair
						+ " is " + currentPercentComplete);
				if (currentPercentComplete == Integer.MIN_VALUE) {
				    result = new CmdResult("IWNR2226E", new String[]{task.getName(),
							   String.valueOf(step), sessionName, rolePair});
				    break;
				}
				// -2147483647 marks progress that is currently unknown
				if (currentPercentComplete == -2147483647) {
					// Unknown progress is queried again after the sleep.
					Log.debug(this, METHOD, "progress for session " + sessionName
							+ " and role pair " + rolePair + " is currently UNKNOWN");
				} else if (currentPercentComplete >= 0 && currentPercentComplete <= 100) {
					if (currentPercentComplete >= desiredPercentComplete)
					{
						// current was last set at the end of the previous pass. A match on the first pass
						// reports 0 minutes.
						long elapsed = current - start;
						minutes = Math.round(elapsed / 1000.0 / 60.0);
						result = new CmdResult("IWNR2224I", new String[]{task.getName(),
											   String.valueOf(step), sessionName, rolePair, Long.toString(desiredPercentComplete), Long.toString(minutes)});
						break;
					}
				} else {
					Log.debug(this, METHOD, "progress for session " + sessionName
							+ " and role pair " + rolePair + " is currently not between 0 and 100");
				}
			}	
			try {
				Thread.sleep(queryInterval);
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the wait goes on.
				Log.exception(this, METHOD, e);
			}
			// Update the current time so we can check if we timedout yet
			current = System.currentTimeMillis();
		} while (end > current);
		// sm is non-null here because it was already dereferenced inside the loop.
		if (pm != null) {
			if (sm != null) {
				sm.updateStateMgrInformation(false, true);
			}
			pm.start();
		}

		result.setBaseDate(new Date());
		return result;
	}
}
