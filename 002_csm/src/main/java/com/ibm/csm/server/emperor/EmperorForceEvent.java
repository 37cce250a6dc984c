package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

/**
 * Forces a state change event on a session, as if a driver had raised it.
 */
final class EmperorForceEvent
{
	/**
	 * Expects the event name and, optionally, the role pair (sequence) it is for.
	 */
	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorForceEvent", "execute", "Emperor Command to force an event");
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				String eventName = strTok.nextToken();
				StateChangeEvent event = strTok.hasMoreTokens()
						? new StateChangeEvent(eventName, strTok.nextToken())
						: new StateChangeEvent(eventName);
				sm.processEvent(event);
				sm.updateStateMgrInformation(false, false);
				result = 0;
			}
			else
			{
				RMLog.log.trace("EmperorForceEvent", "execute",
						"force event for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceEvent", "exception", e);
		}
		RMLog.log.exit("EmperorForceEvent", "execute", "Emperor command to force an event is complete: " + result);
		return (result);
	}
}
