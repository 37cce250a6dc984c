/*
 * Forces every pair of one role pair in a session to a given state. execute finds the session's
 * state manager, reads a role name and a state word from the tokenizer, and normalizes the word
 * through validPairState. It then writes the state to all pairs in the repository, sets or clears
 * the GM leg suspended flag, and refreshes the state manager. The result is 0 only when all these
 * steps were reached; a missing session, an unknown state, a missing token or any exception leaves
 * it at 2.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.common.PairStates;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

/**
 * Forces the pair states of a session.
 *
 */
final class EmperorForceSessPairStates
{
    public static final String NULL = "null";
	public static final String INTERAL_CALL = "internal force command";
	/**
     * Force the state of all pairs in a role pair of the session.
     * The tokens are the role name followed by the new pair state.
     */
	public static int execute(String sessionName, StringTokenizer strTok)
	{
		RMLog.log.entry("EmperorForceSessState", "execute","Emperor Command to force the pair states");
		// Failure code for every path that does not reach the end of the update. This includes
		// NoSuchElementException when fewer than two tokens follow the order number, which the
		// outer catch absorbs.
		int result = 2;
		try
		{
    		StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
    		if (sm != null)
    		{
    			String roleName = strTok.nextToken();
    			String secParm = strTok.nextToken();
    			String newPairState = validPairState(secParm);
    			// Null means the word matched no known state, and in that case no pair or flag is
    			// changed.
    			if (newPairState == null)
    			{
    	    			RMLog.log.trace("EmperorForceSessState", "execute", "a valid state was not passed in...attempt to use string " + secParm + " as a filename");
    			}
    			else
    			{
					RMLog.log.trace("EmperorForceSessState", "execute", "a valid state was passed in");

					Repository.pair.updateAllPairsStateInSequence(sessionName, roleName, newPairState);
					// The pairs are already updated when the flag is set. A failure while setting
					// the flag is logged, but it stops neither the refresh nor the success result.
					try
					{
						setSuspendedGMLeg(sm,roleName,newPairState);
					}
					catch (Exception e)
					{
						RMLog.log.exception("EmperorForceSessState", "execute",e);
					}
					sm.updateStateMgrInformation(false,false);
					result = 0;
    			}
    		}
    		else
    		{
	    			RMLog.log.trace("EmperorForceSessState", "execute", "force event for session " + sessionName + " was issued but session does not exist");
    		}
		}
		catch (Exception e)
		{
			RMLog.log.exception("EmperorForceSessState", "exception", e);
		}
		RMLog.log.exit("EmperorForceSessState", "execute","Emperor command to force the pair states is complete: " + result);
		return(result);
	}
	/**
	 * Only sequences whose internal type is GM or GMTurbo are touched. For these, the flag is set
	 * when the forced state is exactly Suspended and cleared for any other state, so forcing
	 * Prepared on a suspended GM leg clears it. A role name without a sequence is ignored, and
	 * exceptions are logged, not thrown.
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
     * Returns the canonical spelling of a recognized state, or null. Matching ignores case, so
     * "target available" becomes "Target Available", and the first matching branch sets the value.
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
		// If no literal matched, reflection checks each public static String field of PairStates.
		// field.get(null) reads the static value, the first value that matches ignoring case is
		// returned, and a field that cannot be read is skipped.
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
