package com.ibm.csm.server.user;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

/**
 * Kicks off a task to clear expired rest tokens from the user manager
 *
 */
public class RESTTokenMonitor implements Work
{
	//private fields
	private final SchedulerService ss;
	/**
	 * Three hours: 180 * 60 = 10800 seconds. This is used when "server.rest.token.interval_secs"
	 * is not set.
	 */
	private static final long DEFAULT_INTERVAL_SECONDS = 180*60;
	private static final long MIN_INTERVAL_SECONDS = 1;
	private static final int MS_PER_SECONDS = 1000;

	/**
	 * Starts at 0, so the first schedule() call schedules the job for any configured value other
	 * than 0.
	 */
	private long pollingInterval = 0;

	/** the singleton instance */
	private static volatile RESTTokenMonitor restTokenMonitor = new RESTTokenMonitor();

	/**
	 * The singleton is created during class initialization, so loading this class before the
	 * CSMPOLL scheduler exists fails with the exception thrown here.
	 */
	public RESTTokenMonitor()
	{
		final String METHOD = "RESTTokenMonitor";
		Log.entry(this, METHOD);
		ss = SchedulerService.getScheduler("CSMPOLL");

		if (null == ss) {
			throw new IllegalStateException("Thread pool not yet initialized");
		}

		Log.exit(this, METHOD);
	}

	public static RESTTokenMonitor getRESTTokenMonitor()
	{
		if(null == restTokenMonitor) {
			restTokenMonitor = new RESTTokenMonitor();
		}

		return restTokenMonitor;
	}

	/**
	 * Schedule a job for this token monitor if the polling interval changed.
	 */
	public void schedule()
	{
		if(this.setPollingInterval()) {
			// The first run is immediate. The period is in milliseconds, so the default of 10800
			// seconds becomes 10800000.
			ss.schedule(this, System.currentTimeMillis(), this.pollingInterval * MS_PER_SECONDS);
		}
	}

	/**
	 * Read the configured polling interval; returns true if it changed
	 */
	private boolean setPollingInterval() {
		final String METHOD = "determinePollingInterval";
		boolean intervalChanged = false;
		// A configured value below 1 counts as unchanged while the stored value is the clamped 1.
		long new_interval = CSMConfiguration.get("server.rest.token.interval_secs", DEFAULT_INTERVAL_SECONDS);
		//reschedule the task with the new interval
		if(new_interval != this.pollingInterval && (new_interval >= MIN_INTERVAL_SECONDS || this.pollingInterval != MIN_INTERVAL_SECONDS)) {
			intervalChanged = true;

			//check if the interval is too small
			if(new_interval < MIN_INTERVAL_SECONDS) {
				Log.trace(this, METHOD, "Interval " + new_interval +
						" is too small, setting to minimum interval "
						+ MIN_INTERVAL_SECONDS);
				new_interval = MIN_INTERVAL_SECONDS;
			} else {
				Log.trace(this, METHOD, "AutoBackupMonitor polling interval set to " + new_interval);
			}
			this.pollingInterval = new_interval;
		}

		return intervalChanged;
	}

	/**
	 * stop the job for the token monitor
	 */
	public void cancel()
	{
		ss.cancel(this);
	}

	@Override
	public void work()
	{
		final String METHOD = "work";
		Log.entry(this, METHOD);

		UserMgr.getUserMgr().findAndClearExpiredTokens();
		// Rereading the interval after each sweep lets a changed setting take effect. When the
		// interval is unchanged, nothing is rescheduled.
		schedule();

		Log.exit(this, METHOD);
	}
}
