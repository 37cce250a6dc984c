/*
 * Forces a session's state through the state manager found by the session name. It returns 0 on
 * success, or 2 when the session is missing or any step throws.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

/**
 * Forces the state, and optionally the production role, of a session.
 */
final class EmperorForceSessState
{
	/**
	 * Passed to the state manager as the reason for each forced change.
	 */
	public static final String INTERAL_CALL = "internal force command";

	/**
	 * Expects the new session state and, optionally, the new production role.
	 */
	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorForceSessState", "execute", "Emperor Command to force the session state");
		// Stays 2 when the session does not exist or a call throws. A missing state token makes
		// nextToken throw NoSuchElementException, which the catch also turns into 2.
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				String state = strTok.nextToken();
				// With a second token the production role changes along with the state, and the
				// information update is a separate call. Without it, one call both changes the
				// state and updates.
				if (strTok.hasMoreTokens())
				{
					sm.changeSessionStateAndProductionRole(state, strTok.nextToken(), INTERAL_CALL);
					sm.updateStateMgrInformation(false, true);
				}
				else
				{
					sm.changeSessionStateAndUpdateInfo(state, true, INTERAL_CALL);
				}
				result = 0;
			}
			else
			{
				RMLog.log.trace("EmperorForceSessState", "execute",
						"force state for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceSessState", "exception", e);
		}
		RMLog.log.exit("EmperorForceSessState", "execute", "Emperor command to force the session state is complete: " + result);
		return (result);
	}
}
