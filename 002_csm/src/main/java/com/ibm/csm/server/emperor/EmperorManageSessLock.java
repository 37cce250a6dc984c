/*
 * Logs the lock status of a named session. When the next token is OFF, in any case, it swaps the
 * lock object inside the session's SessionLock by reflection. It returns 0 when the session exists
 * and 2 when it does not or on any exception.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.SessionLock;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows the lock of a session, or (OFF) frees it from a thread that holds it and never lets go,
 * by giving the session a new lock.
 */
final class EmperorManageSessLock
{
	public static final String OFF = "OFF";

	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorManageSessLock", "execute", "Emperor Command to manage the session lock");
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				SessionLock lock = sm.getSessionLock();
				RMLog.log.warning("EmperorManageSessLock", "execute", "session lock: " + lock.status());
				// Any other token, or none, only logs the status, and the token is consumed either
				// way.
				if (strTok.hasMoreTokens() && OFF.equalsIgnoreCase(strTok.nextToken()))
				{
					// The private field must be named sessionLock. If it is not,
					// NoSuchFieldException is caught and the result is 2, after the status has
					// already been logged.
					Field field = SessionLock.class.getDeclaredField("sessionLock");
					field.setAccessible(true);
					// The new lock is fair and unheld. A thread still holding the old lock keeps
					// it, while calls that read this field afterwards get the new one.
					field.set(lock, new ReentrantLock(true));
					RMLog.log.warning("EmperorManageSessLock", "execute", "session lock replaced: " + lock.status());
				}
				result = 0;
			}
			else
			{
				RMLog.log.trace("EmperorManageSessLock", "execute",
						"manage lock for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorManageSessLock", "exception", e);
		}
		RMLog.log.exit("EmperorManageSessLock", "execute", "Emperor command to manage the session lock is complete: " + result);
		return (result);
	}
}
