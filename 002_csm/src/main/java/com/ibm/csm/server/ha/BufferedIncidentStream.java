package com.ibm.csm.server.ha;

import java.util.ArrayList;
import java.util.List;

import com.ibm.csm.log.ILog;

/**
 * Keeps what was sent to the other server while it cannot yet process it. When the connection
 * fails, flush writes the kept objects to the log; clear drops them once they are safe.
 */
public class BufferedIncidentStream
{
	private final ILog log;
	private final List<Object> incidents = new ArrayList<Object>();

	public BufferedIncidentStream(ILog log)
	{
		this.log = log;
	}

	public final synchronized void write(Object incident)
	{
		incidents.add(incident);
	}

	public final synchronized void flush()
	{
		for (Object incident : incidents)
			log.warning(this, "flush()", "HA incident not processed by the other server: " + incident);
		incidents.clear();
	}

	public final synchronized void clear()
	{
		incidents.clear();
	}
}
