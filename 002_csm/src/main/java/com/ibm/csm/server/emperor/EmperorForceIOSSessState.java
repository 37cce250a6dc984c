package com.ibm.csm.server.emperor;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.StringTokenizer;

/**
 * Forces the HyperSwap (IOS) load state of a role pair of a session.
 */
final class EmperorForceIOSSessState
{
	/**
	 * Expects the role pair name and then the load state (a SequenceInfo.IOSLoadState name, in
	 * any case).
	 */
	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorForceIOSSessState", "execute", "Emperor Command to force the IOS state");
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				String sequenceName = strTok.nextToken();
				String stateName = strTok.nextToken();
				for (SequenceInfo.IOSLoadState state : SequenceInfo.IOSLoadState.values())
				{
					if (state.name().equalsIgnoreCase(stateName))
					{
						sm.setIOSStateForSequence(sequenceName, state);
						sm.updateStateMgrInformation(false, true);
						result = 0;
					}
				}
			}
			else
			{
				RMLog.log.trace("EmperorForceIOSSessState", "execute",
						"force IOS state for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceIOSSessState", "exception", e);
		}
		RMLog.log.exit("EmperorForceIOSSessState", "execute", "Emperor command to force the IOS state is complete: " + result);
		return (result);
	}
}
