/*
 * Sets or releases a lock on one role pair of a session by running a sequence action through the
 * session's state manager, then refreshes that manager. execute reads the role pair name and an
 * ON/OFF word from the tokens that follow the order number. It returns 0 when the action ran, and
 * 2 when the session is missing, a token is absent or any exception occurs. The class also holds a
 * GM leg flag helper and a pair state normalizer that behave as in EmperorForceSessPairStates.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.common.PairStates;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

/**
 * Forces the lock on a role pair of a session on or off.
 *
 */
final class EmperorManagePracticeLock {
	public static final String NULL = "null";
	public static final String INTERAL_CALL = "internal force command";

	public static final String ON = "ON";
	public static final String OFF = "OFF";

	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorForceSessState", "execute","Emperor Command to force the pair states");
		// Stays 2 unless both the sequence action and the refresh complete without throwing.
		int result = 2;
		try
		{
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm != null)
			{
				String rolePairName = strTok.nextToken();
				String has = strTok.nextToken();
				RMLog.log.trace("EmperorForceSessState", "execute", "a valid state was passed in");
				// action 14 releases the lock, action 13 sets it
				SequenceAction seqAction = new SequenceAction(rolePairName, 14);
				// Only ON, in any case, selects action 13. OFF, a misspelling or any other word
				// releases the lock, so "on" locks and "of" unlocks.
				if(ON.equalsIgnoreCase(has)){
					seqAction = new SequenceAction(rolePairName, 13);
				}
				// The role pair name is passed both as the target and inside the action. If this
				// call throws, the refresh is skipped and the result stays 2.
				sm.runSequenceAction(rolePairName, seqAction);
				sm.updateStateMgrInformation(false, false);
				result = 0;
			}
			else
			{
				RMLog.log.trace("EmperorForceSessState", "execute",
						"force event for session " + sessionName + " was issued but session does not exist");
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceSessState", "exception", e);
		}
		RMLog.log.exit("EmperorForceSessState", "execute",
				"Emperor command to force the pair states is complete: " + result);
		return (result);
	}

	/**
	 * Acts only on sequences whose internal type is GM or GMTurbo. It sets the flag when the state
	 * is exactly Suspended and clears it for any other state. A role with no sequence is ignored,
	 * and exceptions are logged, not thrown.
	 */
	private static void setSuspendedGMLeg(StateMgr sm, String roleName, String newPairState)
	{
		/*
		 * mark a GM role pair as suspended or not, matching the forced pair state
		 */
		try
		{
			Sequence seq = sm.getCopyRules().getSequence(roleName);
			if (seq != null)
			{
				if ("GM".equals(seq.getInternalSeqType()) || "GMTurbo".equals(seq.getInternalSeqType()))
				{
	    			if ("Suspended".equals(newPairState))
	    			{
	    				RMLog.log.trace("EmperorForceSessState", "isSuspendedGMLeg", "trying to mark pairs in a GM role pair as suspended");
	    				sm.setGMLegSuspended(roleName,true);
	    			}
	    			else
	    			{
	    				sm.setGMLegSuspended(roleName,false);
	    			}
				}
			}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceSessState", "isSuspendedGMLog", e);
		}
	}
    /**
     * Maps a state word to its canonical spelling, ignoring case, so "suspended" returns
     * "Suspended". A word matching nothing returns null.
     */
    public static String validPairState(String state)
	{
		String pairState = null;
		if (state.equalsIgnoreCase("Defined"))
		{
			pairState = "Defined";
		}
		else if (state.equalsIgnoreCase("Failed"))
		{
			pairState = "Failed";
		}
		else if (state.equalsIgnoreCase("Prepared"))
		{
			pairState = "Prepared";
		}
		else if (state.equalsIgnoreCase("Preparing"))
		{
			pairState = "Preparing";
		}
		else if (state.equalsIgnoreCase("Target Available"))
		{
			pairState = "Target Available";
		}
		else if (state.equalsIgnoreCase("Terminating"))
		{
			pairState = "Terminating";
		}
		else if (state.equalsIgnoreCase("Defined"))
		{
			pairState = "Defined";
		}
		else if (state.equalsIgnoreCase("Prepared"))
		{
			pairState = "Prepared";
		}
		else if (state.equalsIgnoreCase("Preparing"))
		{
			pairState = "Preparing";
		}
		else if (state.equalsIgnoreCase("Recovering"))
		{
			pairState = "Recovering";
		}
		else if (state.equalsIgnoreCase("Restored"))
		{
			pairState = "Restored";
		}
		else if (state.equalsIgnoreCase("Restoring"))
		{
			pairState = "Restoring";
		}
		else if (state.equalsIgnoreCase("Suspended"))
		{
			pairState = "Suspended";
		}
		else if (state.equalsIgnoreCase("Target Available"))
		{
			pairState = "Target Available";
		}
		else if (state.equalsIgnoreCase("Defined"))
		{
			pairState = "Defined";
		}
		else if (state.equalsIgnoreCase("Prepared"))
		{
			pairState = "Prepared";
		}
		else if (state.equalsIgnoreCase("Preparing"))
		{
			pairState = "Preparing";
		}
		else if (state.equalsIgnoreCase("Suspended"))
		{
			pairState = "Suspended";
		}
		else if (state.equalsIgnoreCase("Target Available"))
		{
			pairState = "Target Available";
		}
		else if (state.equalsIgnoreCase("Tgt_Defined"))
		{
			pairState = "Tgt_Defined";
		}
		// Fallback that checks each public static String field of PairStates by reflection. The
		// first value that matches ignoring case wins, and a field that cannot be read is skipped.
		if (pairState == null)
		{
			// fall back to any public string constant declared in PairStates
			for (Field field : PairStates.class.getFields())
			{
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && String.class.isAssignableFrom(field.getType()))
				{
					try
					{
						String str = field.get(null).toString();
						if (state.equalsIgnoreCase(str))
						{
							pairState = str;
							break;
						}
					}
					catch (IllegalAccessException e)
					{
					}
				}
			}
		}
		return pairState;
	}
}
