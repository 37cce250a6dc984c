package com.ibm.csm.server.hw.ess;

/**
 * Whether a command is to be redriven, after how long, and whether the LSS configuration is to be
 * queried again first.
 */
public class ESSCommandRetry
{
	private boolean retry;
	private long sleepTime;
	private boolean queryLSSConfig;

	/** No redrive. */
	public ESSCommandRetry()
	{
		this.retry = false;
		this.sleepTime = 0;
	}

	/** A redrive after sleepTime milliseconds. */
	public ESSCommandRetry(final long sleepTime)
	{
		this.retry = true;
		this.sleepTime = sleepTime;
	}

	/**
	 * Adds the other retry to this one: a redrive if either asks for it, after the longer of the
	 * two waits, with an LSS configuration query if either asks for it.
	 */
	public void merge(final ESSCommandRetry other)
	{
		if (other == null || !other.retry)
		{
			queryLSSConfig |= other != null && other.queryLSSConfig;
			return;
		}
		sleepTime = retry ? Math.max(sleepTime, other.sleepTime) : other.sleepTime;
		retry = true;
		queryLSSConfig |= other.queryLSSConfig;
	}

	public boolean isRetry()
	{
		return retry;
	}

	public long getSleepTime()
	{
		return sleepTime;
	}

	public boolean isQueryLSSConfig()
	{
		return queryLSSConfig;
	}

	public void setQueryLSSConfig(final boolean queryLSSConfig)
	{
		this.queryLSSConfig = queryLSSConfig;
	}
}
