/*
 * Holds the event log entries of a query as an array that is never null.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.EventLogEntry;

public class EventLogQueryResult extends CliResult 
{
	private EventLogEntry [] eventLog = new EventLogEntry[0];
	
	public EventLogQueryResult() {
		//  Intentionally left blank
	}
	
	public EventLogQueryResult(String errorCode, String message, 
							   EventLogEntry[] eventLog) {
		super(errorCode, null, message);
		setEventLog(eventLog);
	}
	
	/**
	 * A null array is normalised to an empty one, so callers can always iterate.
	 */
	public void setEventLog(EventLogEntry [] events) {
		if(events == null) {
			eventLog = new EventLogEntry[0];
		} else {
			eventLog = events;
		}
	}
	
	public EventLogEntry [] getEventLog() {
		return eventLog;
	}
	
	@Override
	public String toString() 
	{
		StringBuffer text = new StringBuffer();
		// Each entry is written on its own line with a trailing newline. An empty log gives "".
		for(int i = 0; i < eventLog.length; i++) {
			text.append(eventLog[i]).append("\n");
		}
		return text.toString();
	}
}
