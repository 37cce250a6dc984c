package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StateMgr implements SessionStateManager, StateChangeEventListener
{
	private String sessionName;
	
	// Replaces a failover message on the pair with the cleared message.
	private void clearPairMsg(PairLocal p)
	{
		// Only the three keys that this class itself writes (2090E, 2091E, 2092W) count as
		// failover messages. Any other last result, including other errors, is left in place.
		if (p != null && isFailedOverMessage(p.getLastResult()))
		{
			CmdResult msg = new CmdResult("IWNR2071I", new String[]{p.getSessionName(), p.getCopysetID(),
						p.getSourceID(), p.getTargetID()});
			p.setLastResult(msg);
			Repository.pair.updatePairLastResult(p);
		}
	}
	private boolean isFailedOverMessage(CmdResult lastResult)
	{
		if (lastResult == null)
		{
			return false;
		}
		String msgKey = lastResult.getMsgKey();
		if ("IWNR2090E".equals(msgKey))
		{
			return true;
		}
		if ("IWNR2091E".equals(msgKey))
		{
			return true;
		}
		if ("IWNR2092W".equals(msgKey))
		{
			return true;
		}
		return false;
	}
	private void setInactivePairAsFailed(PairLocal p, String sequence)
	{
		// The pair's own failure uses the session name held by this manager rather than the pair's
		// session name, which clearPairMsg uses.
		CmdResult msgForPair = new CmdResult("IWNR2090E", new String[]{sessionName, p.getCopysetID(),
					p.getSourceID(), p.getTargetID(), sequence});
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setInactivePairAsPartFailed(PairLocal p, String sequence, String failedVolume)
	{
		CmdResult msgForPair = new CmdResult("IWNR2091E", new String[]{sessionName, p.getCopysetID(),
					p.getSourceID(), p.getTargetID(), sequence, failedVolume});
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setAssociatedPairAsFailed(PairLocal p, String inactiveSequence,
				String associatedSeq, String role)
	{
		PairLocal associatedPair = findAssociatedPair(p, associatedSeq);
		// With no associated pair in the given sequence, nothing is written.
		if (associatedPair == null)
		{
			return;
		}
		CmdResult currentLastResult = associatedPair.getLastResult(); 
		// An existing error message on the associated pair is kept.
		if (currentLastResult == null || !currentLastResult.isError()) 
		{
			// The associated pair gets only a warning, and only if it holds no error yet, so an
			// earlier failure stays visible.
			CmdResult msg = new CmdResult("IWNR2092W", new String[]{sessionName, associatedPair.getCopysetID(),
						associatedPair.getSourceID(), associatedPair.getTargetID(), associatedSeq, inactiveSequence, role});
			associatedPair.setLastResult(msg);
			Repository.pair.updatePairLastResult(associatedPair);
		}
	}
/*============================================================================================================================================================
 * Inner Classes 
 *============================================================================================================================================================*/
	private static class PairRelationshipBindingMap
	{
		private final Map<String, ESSContinuousRelationship> relationships = new HashMap<String, ESSContinuousRelationship>();
		/*
		 * @param pair - PairLocal
		 * @param relationship - ESSContinuousRelationship
		 */
		public void put(PairLocal pair, ESSContinuousRelationship relationship)
		{
			// Bindings are keyed by source ID, so a second relationship for the same source
			// replaces the first.
			relationships.put(pair.getSourceID(), relationship);
		}
		/*
		 * Throws QueryFailedException if no relationship was bound to the source.
		 */
		public boolean isFailedOver(String sourceId) throws QueryFailedException
		{
			ESSContinuousRelationship rel = relationships.get(sourceId);
			if (rel == null)
			{
				throw new QueryFailedException();
			}
			// A bound relationship reports failed over only when its source state equals 2. A
			// missing binding throws instead of returning false, so an unanswered query is not
			// read as a healthy pair.
			return rel.getSourceState() == 2;
		}
	}
	private static class QueryFailedException extends Exception
	{
		private static final long serialVersionUID = 1L;
		private static final String defaultMessage = "Query Failed.  Check the previous query result for details.";
		private QueryFailedException()
		{
			super(defaultMessage);
		}
		@SuppressWarnings("unused")
		private QueryFailedException(String message)
		{
			super(message);
		}
	}
	//========================================================================================================================
	//========================================================================================================================
	//========================================================================================================================
	private PairRelationshipBindingMap checkByDirection(Collection<PairLocal> pairs , String sequence, boolean direction)
	{
		// On an empty collection, a null relationship array, or failed sub-results, the returned
		// map lacks those sources, and isFailedOver then throws QueryFailedException for them.
		final String METHOD = "checkByDirection";
		PairRelationshipBindingMap bindingMap = new PairRelationshipBindingMap();
		if (pairs.isEmpty())
		{
			return bindingMap;
		}
		Map<String,PairLocal> map = new HashMap<String,PairLocal>();
		for (PairLocal p : pairs)
		{
			p.setDirection(direction);
			// Pairs are keyed by the ID on the side named by direction: the source ID when true,
			// the target ID when false.
			String id = direction ? p.getSourceID() : p.getTargetID();
			map.put(id, p);
		}
		// Check one or more volumes
		RelationshipResult result = RemoteCopyProgressMonitor.queryESSRelationships(pairs, direction, false);
		RelationshipResult[] results = result.getTheResults();
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		if (relationships == null) // Nothing found
		{
			return bindingMap;
		}
		// Individual results are only checked when the overall result
		// failed and sub-results are present.
		boolean checkSubResult;
		if (results == null || results.length == 0)
		{
			checkSubResult = false;
		}
		else if (result.isSuccessful())
		{
			checkSubResult = false;
		}
		else
		{
			checkSubResult = true;
		}
		trace(this, METHOD, "relationships length = " + relationships.length);
		int index = 0;
		for (Relationship<?,?> r : relationships)
		{
			ESSContinuousRelationship rel = (ESSContinuousRelationship)r;
			// A null entry still advances the index so that later relationships stay aligned with
			// their sub-results by position.
			if (rel == null) 
			{
				++index;
				continue;
			}
			// Once index reaches results.length, the remaining relationships are bound without a
			// sub-result check.
			if (checkSubResult && index < results.length)
			{
				// Skip relationships whose sub-result failed.
				RelationshipResult subResult = results[index++];
				if (!subResult.isSuccessful())
				{
					continue;
				}
			}
			String sourceId	= ((ESSVolumeIdentification)rel.getSource()).getElementID();
			PairLocal p = map.get(sourceId);
			bindingMap.put(p, rel);
		}
		return bindingMap;
	}
	/*
	 * @returns the sequence associated with the inactive sequence for the given direction and production role.
	 */
	private String getAssociatedSequence(String inactiveSeq, boolean direction, 
				String prodRole)
	{
		final String METHOD = "getAssociatedSequence";
		entry(this, METHOD);
		String associatedSequence = getCopyRules().getAssociatedSequence(inactiveSeq, direction, prodRole);
		exit(this, METHOD, associatedSequence);
		return associatedSequence;
	}

	public String getParallelSequence(String sequence)
	{
		return getParallelSequence(sequence, this.getActiveHostLocation()); 
	}
	/*
	* @param sequence the inactive sequence.
	* @param productionRole the current production role.
	* @returns the parallel sequence for the given production role.
	*/
	private static String getParallelSequence(String sequence, String productionRole)
	{
		// The sequence that replaces the inactive one depends on the production role. For example,
		// with production at H1, an inactive H1-H2 yields H1-H3, and H2-H3, which does not touch
		// H1, yields itself. A null or unknown role or sequence reaches the exception.
		if ("H1".equals(productionRole))
		{
			if ("H1-H2".equals(sequence)) return "H1-H3"; // We are notified of H1-H2 inactive.
			else if ("H1-H3".equals(sequence)) return "H1-H2"; // We are notified of H1-H3 inactive.
			else if ("H2-H3".equals(sequence)) return sequence; // We are notified of H2-H3 inactive state.
		}
		if ("H2".equals(productionRole))
		{
			if ("H1-H2".equals(sequence)) return "H2-H3"; // We are notified of H1-H2 inactive.
			else if ("H1-H3".equals(sequence)) return sequence; // We are notified of H1-H3 inactive.
			else if ("H2-H3".equals(sequence)) return "H1-H2"; // We are notified of H2-H3 inactive state.
		}
		if ("H3".equals(productionRole))
		{
			if ("H1-H2".equals(sequence)) return sequence; // We are notified of H1-H2 inactive.
			else if ("H1-H3".equals(sequence)) return "H2-H3"; // We are notified of H1-H3 inactive.
			else if ("H2-H3".equals(sequence)) return "H1-H3"; // We are notified of H2-H3 inactive state.
		}
		throw new IllegalArgumentException("Unable to handle the case.");		
	}
	/*
	 * @param pair the inactive pair
	 * @param assocatedSequence the sequence in which the associated pair is looked up.
	 */
	private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence)
	{
		return  Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
	}
	/*
	 * Returns copies of the pairs of the sequence; unless forced, only those flagged for multi-target failover checks.
	 */
	private Collection<PairLocal> getPairsToCheck(String sequenceName, boolean force)
	{
		Collection<PairLocal> pairsToCheck = new ArrayList<PairLocal>();
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
		for (PairLocal p : pairs)
		{
			// With force set, every pair of the sequence is returned, whatever its multi-target
			// failover flag.
			if (!force && !p.getCheckForMultiTargetFailover())
			{
				continue;
			}
			pairsToCheck.add(new PairLocal(p));
		}
		return pairsToCheck;
	}	

	private void trace(Object obj, String method, String text)
	{
		Log.trace(obj, method, "== "  + getSessionName() + " == " + text);
	}
	private void entry(Object obj, String method)
	{
		Log.entry(obj, method, "== "  + getSessionName() + " == ");
	}
	private void entry(Object obj, String method, String text)
	{
		Log.entry(obj, method, "== "  + getSessionName() + " == " + text);
	}
	private void entry(Object obj, String method, Object insert)
	{
		Log.entry(obj, method, "== "  + getSessionName() + " == " + insert);
	}
	private void exit(Object obj, String method)
	{
		Log.exit(obj, method, "== "  + getSessionName() + " == ");
	}	
	private void exit(Object obj, String method, Object text)
	{
		Log.exit(obj, method, "== "  + getSessionName() + " == " + text);
	}
	
	private AtomicBoolean purgingConfig = new AtomicBoolean(false);
	
	public boolean isPurgingConfig()
	{
		return purgingConfig.get();
	}
	/**
	 * This returns false without changing anything when the current value differs from expected.
	 * Only one caller can therefore switch purging from false to true until it is set back.
	 */
	public boolean setPurgingConfig(boolean expected, boolean update)
	{
		return purgingConfig.compareAndSet(expected, update); 
	}
	
	private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();	
	/**
	 * This returns the live table, not a copy, so callers share and modify the same map.
	 */
	public Hashtable<String, StatusMessage> getStatusMessages() {
		return statusMessages;
	}
	
	private boolean enableNormalGCSession = false;

	public boolean getEnableNormalGCSession(){
		return this.enableNormalGCSession;
	}
	
	public void setEnableNormalGCSession(boolean enableNormalGCSession){
		this.enableNormalGCSession=enableNormalGCSession;
	}
	
}
