package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

/**
 * Raises the event that a driver raises when all pairs of a role pair reach a state
 * ("ALL " + role pair + state), without touching the pairs.
 */
final class EmperorFakePairEvents
{
	/**
	 * Expects the role pair name and then the pair state.
	 */
	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorFakePairEvents", "execute", "Emperor Command to fake pair events");
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				String roleName = strTok.nextToken();
				String state = EmperorForceSessPairStates.validPairState(strTok.nextToken());
				if (state != null)
				{
					sm.processEvent(new StateChangeEvent("ALL " + roleName + state, roleName));
					sm.updateStateMgrInformation(false, false);
					result = 0;
				}
			}
			else
			{
				RMLog.log.trace("EmperorFakePairEvents", "execute",
						"fake pair events for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorFakePairEvents", "exception", e);
		}
		RMLog.log.exit("EmperorFakePairEvents", "execute", "Emperor command to fake pair events is complete: " + result);
		return (result);
	}
}
