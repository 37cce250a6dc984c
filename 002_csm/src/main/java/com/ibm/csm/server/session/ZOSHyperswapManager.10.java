package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRAHeader;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager,
		InternalEventListener, CSMComponent, IZOSEventManager {

	/**
	 * Performs a load test of the hyperswap configuration for the given
	 * sequence.
	 * 
	 * @param sessionName the name of the session
	 * @param sequenceName the name of the sequence
	 * @return the {@code CmdResult}
	 */
	public CmdResult loadTest(String sessionName, String sequenceName) {
		// A config that is already loaded is never load-tested again. Otherwise both directions
		// are tested with the same policy, SSID map and pairs, and only the direction flag is
		// flipped.
		final String METHOD = "loadTest";
		Log.keyEntry(
				this,
				METHOD,
				"performing a load test for session " + sessionName
						+ " and sequence " + sequenceName, sessionName);
		Log.zOSDetailTrace(this, METHOD, "loadtest on session " + sessionName
				+ " and sequence " + sequenceName, sessionName);

		if (hasConfigBeenLoaded(sessionName, sequenceName)) {
			Log.trace(this, METHOD,
					"There is already an existing HS config - skipping load test");
			Log.zOSDetailTrace(this, METHOD,
					"There is already an existing HS config - skipping load test", sessionName);
			// don't try to load again since we already succeeded defining a hs config for this seq
			// clear any existing HS status messages
			List<PairLocal> pairs = Repository.pair.findPairsBySequence(
					sequenceName, sessionName);
			// Only successful results and HS/HF messages are reset to IWNH1000I. Any other error
			// already on a pair is kept, so it stays visible to the user.
			for (PairLocal pair : pairs) {
				// only overwrite successful results or HS/HF messages
				if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
					pair.setLastResult(new CmdResult("IWNH1000I", new String[]{}));
					Repository.pair.updatePairLastResult(pair);
				}	
			}
			return new CmdResult("IWNH1000I", new String[] {});
		}
		boolean direction = getHyperswapDirectionFromDB(sessionName, sequenceName);
		
		Log.info(this, METHOD, "direction = "+direction);
		Log.zOSDetailTrace(this, METHOD, "loadTest direction is "+direction, sessionName);
		
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
		SequenceInfo seqInfo = getSessionMgr().getSequenceInfo(sessionName, sequenceName);
		seqsToLoad.add(seqInfo);
		byte policy = getPolicyBits(sessionName, sequenceName);
		
		// The SSID map and pair list come only from the requested sequence, because seqsToLoad
		// holds just that one entry.
		Map<SSIDPair, List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, seqsToLoad);
		List<Pair> pairs = getPairs(ssids);

		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
		if (hyperswapHandler == null) {
			Log.error(this, METHOD, "Hyperswap Handler is null");
			return new CmdResult("IWNH1512E", new String[] { METHOD });
		}

		IZOSConnectionMonitor monitor = ZOSConnectionManager
				.findConnectionByID(hyperswapHandler.getZOSID());
		// The handler null check must come first, because the monitor is looked up by the
		// handler's z/OS ID.
		if (!monitor.isConnected()) {
			Log.error(this, METHOD, "Monitor is not connected");
			return new CmdResult("IWNH1512E", new String[] { METHOD });
		}

		// Loadtest in the specified direction
		byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, direction,
				(byte) 34, sequenceName, false, seqsToLoad);
		HSIBCommandResult forwardRes = hyperswapHandler.loadTestOneDir(buffer,
				hyperswapHandler.getDefaultTimeout());

		// Loadtest in reverse
		byte[] buffer2 = getSessionConfiguration(sessionName, policy, ssids, pairs, !direction,
				(byte) 34, sequenceName, false, seqsToLoad);
		// The reverse test always runs, even when the forward test returned no results, so both
		// return codes are there for the check below.
		HSIBCommandResult reverseRes = hyperswapHandler.loadTestOneDir(buffer2,
				hyperswapHandler.getDefaultTimeout());
		// If the forward results are missing, the forward return code is reported. If only the
		// reverse results are missing, the reverse return code is reported. The reason code is
		// always "0".
		if ((forwardRes.getResults() == null) || (reverseRes.getResults() == null)) {
			int rc = forwardRes.getReturnCode();
			if (forwardRes.getResults() != null) {
				rc = reverseRes.getReturnCode();
			}
			HSIBCmdResult res = new HSIBCmdResult("IWNR5425E", new String[] { sessionName,
					Integer.toString(rc), "0" });
			Log.zOSDetailTrace(this, METHOD,
					"loadTest failed with return code: " + rc + " and reason code 0.  Returning message IWNR5425E and setting all pairs to this unless already set to a HF/HS error", sessionName);
			
			for (Pair pair : pairs) {
				if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
					pair.setLastResult(res);
					PairLocal pl = Repository.pair.findPair(pair.getSourceID(),
							pair.getTargetID(), sessionName);
					pl.setLastResult(pair.getLastResult());
					Repository.pair.updatePairLastResult(pl);
				}	
			}

			return res;
		}
		
		ZOSHyperswapResponsePacket forward = forwardRes.getResults();
		ZOSHyperswapResponsePacket reverse = reverseRes.getResults();
		// The forward direction is checked first. If both directions lack NEDs, only the forward
		// one is recorded. The last argument marks which direction failed.
		if (isSecNEDNotSpecified(forward) || isPrimNEDNotSpecified(forward)) {
			// NEDs not found for the provided direction
			Log.zOSDetailTrace(this, METHOD, "NEDS not found in test on direction "+direction, sessionName);
			setNEDNotFoundError(sessionName, ssids, pairs, forward, direction, false);
			return new HSIBCmdResult("IWNR5426E", new String[] { sessionName });
		} else if (isSecNEDNotSpecified(reverse) || isPrimNEDNotSpecified(reverse)) {
			Log.zOSDetailTrace(this, METHOD, "NEDS not found in test on direction "+!direction, sessionName);
			setNEDNotFoundError(sessionName, ssids, pairs, reverse, !direction, true);
			return new HSIBCmdResult("IWNR5426E", new String[] { sessionName });
		}

		// Check if any of the devices are online - if NONE are online return error
		int forwardBits = (int) forward.getDeviceStatus();
		// In the forward response, bit 0x40000 means the targets are online, which is an error for
		// either direction.
		if ((forwardBits & 0x40000) != 0) {
			// TARGET should not be online for either direction
			setTgtOnlineError(sessionName, forward, direction);
			return new HSIBCmdResult("IWNR5427E", new String[] { sessionName });

		} else {
			int reverseBits = (int) reverse.getDeviceStatus();
			// The same bit in the reverse response refers to the reverse targets, which are this
			// direction's sources. When it is clear, no source is online and the load test fails
			// with IWNR5428E.
			if ((reverseBits & 0x40000) == 0) {
				// the sources (targets of the reverse direction) are not online
				for (Pair pair : pairs) {
					if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
						// if there is a non-hs related message here we will
						// not overwrite that message
						pair.setLastResult(new CmdResult("IWNR5428E",
								new String[] { sessionName }));
						PairLocal pl = Repository.pair.findPair(pair
								.getSourceID(), pair.getTargetID(), sessionName);
						pl.setLastResult(pair.getLastResult());
						Repository.pair.updatePairLastResult(pl);
					}
				}
				Log.zOSDetailTrace(this, METHOD, "load test determined that none of the sources are online", sessionName);
				return new HSIBCmdResult("IWNR5428E", new String[] { sessionName });
			} else {
				// the sources are online
				for (Pair pair : pairs) {
					if (pair.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey()) ) {
						// if there is a non-hs related message here we will
						// not overwrite that message
						pair.setLastResult(new CmdResult("IWNH1000I",
								new String[] {}));
						PairLocal pl = Repository.pair.findPair(pair
								.getSourceID(), pair.getTargetID(), sessionName);
						pl.setLastResult(pair.getLastResult());
						Repository.pair.updatePairLastResult(pl);
					}
				}

				return new CmdResult("IWNH1000I", new String[] {});
			}
		}

	}

	/**
	 * Return true if the NED is NOT specified and false if it is.
	 * 
	 * @param hsrp the response packet
	 * @return true if not found
	 */
	private static boolean isSecNEDNotSpecified(ZOSHyperswapResponsePacket hsrp) {

		// Device status bit 0x2000 reports a missing secondary NED outright, so the volume pairs
		// are only scanned when it is clear. A null header or null pair list counts as specified.
		if ((hsrp.getDeviceStatus() & 0x2000) != 0) {
			return true;
		}

		HSRAHeader header = hsrp.getHsraHeader();
		if (null != header) {
			List<HSRAElement> elements = header.getVolumePairs();
			if (null != elements) {
				for (HSRAElement element : elements) {
					byte[] toNED = element.getToNED();

					try {
						// One volume pair without a to-NED is enough to return true.
						if (isNedFound(toNED)) {
							continue;
						} else {
							return true;
						}

					} catch (UnsupportedEncodingException e) {
						Log.exception("ZOSHyperswapManager",
								"isSecNEDNotSpecified", e);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Return true if the NED is NOT specified and false if it is.
	 * 
	 * @param hsrp the response packet
	 * @return true if not found
	 */
	private static boolean isPrimNEDNotSpecified(
			ZOSHyperswapResponsePacket hsrp) {

		// Same rules as isSecNEDNotSpecified, but using status bit 0x4000 and each element's
		// from-NED.
		if ((hsrp.getDeviceStatus() & 0x4000) != 0) {
			return true;
		}

		HSRAHeader header = hsrp.getHsraHeader();
		if (null != header) {
			List<HSRAElement> elements = header.getVolumePairs();
			if (null != elements) {
				for (HSRAElement element : elements) {
					byte[] fromNED = element.getFromNED();

					try {
						if (isNedFound(fromNED)) {
							continue;
						} else {
							return true;
						}
					} catch (UnsupportedEncodingException e) {
						Log.exception("ZOSHyperswapManager",
								"isSecNEDNotSpecified", e);
						return false;
					}
				}
			}
		}
		return false;
	}

	private boolean areAllSeqsSameLoadType(SequenceInfo seq1, SequenceInfo seq2) {
		ArrayList<SequenceInfo> sameLoadTypeCheck = new ArrayList<SequenceInfo>();
		sameLoadTypeCheck.add(seq1);
		sameLoadTypeCheck.add(seq2);
		
		return areAllSeqsSameLoadType(sameLoadTypeCheck);
	}
	/**
	 * A single sequence always matches itself and no state manager is queried. If any sequence has
	 * HyperSwap set, all of them must have it. Otherwise all must have Hardened Freeze. For
	 * example, 3 sequences with 2 HS and 1 HF-only give false. An empty list gives true, because 0
	 * HF equals size 0.
	 */
	private boolean areAllSeqsSameLoadType(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsSameLoadType";
		Log.entry(this, METHOD);
		int numHF = 0;
		int numHS = 0;
		boolean sameLoadType = false;
		
		if (seqs.size() == 1) {
			return true;
		}
		// A sequence with both flags set counts toward both totals.
		for (SequenceInfo seq : seqs) {			
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			if (sm.isZOSHardenedFreezeSet(seq.getSequenceName())) {
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HF set");
				numHF++;
			}				
			if (sm.isZOSHyperSwapSet(seq.getSequenceName())) { 
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " has HS set");
				numHS++;
			}				
		}
		
		if (numHS > 0) {
			if (numHS == seqs.size()) {
				sameLoadType = true;
			}
		} else {
			if (numHS == 0) {
				if (numHF == seqs.size()) {
					sameLoadType = true;					
				}
			}
		}
		Log.exit(this, METHOD, sameLoadType);
		return sameLoadType;
		
	}
	
	/**
	 * Every pair state count must be named "Prepared". A sequence with an empty count array, or an
	 * empty list, counts as ready. The scan stops at the first sequence that is not ready.
	 */
	private boolean areAllSeqsReadyToLoad(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsReadyToLoad";
		Log.entry(this, METHOD);
		boolean allReadyToLoad = true;
		
		for (SequenceInfo seq : seqs) {
			PairStateCount[] counts = seq.getPairStateCount();		
			for (PairStateCount count : counts) {
				String state = count.getStateName();					
				if (!"Prepared".equals(state)) {
					Log.trace(this, METHOD, "session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " is not ready to load...not all pairs are Prepared");
					allReadyToLoad = false;	
					break;
				}
			}	
			if (!allReadyToLoad) {
				break;					
			}			
		}
		Log.exit(this, METHOD, allReadyToLoad);
		return allReadyToLoad;				
	}
	private boolean areAnySequencesAlreadyPurging(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAnySequencesAlreadyPurging";
		Log.entry(this, METHOD);
		boolean areAnyPurging = false;
		
		// Purging is checked per session, so any sequence in a purging session counts. The scan
		// stops at the first hit.
		for (SequenceInfo seq : seqs) {			
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD, "session " + seq.getSessionName() + " is purging");
				areAnyPurging = true;
				break;
			}							
		}		
		Log.exit(this, METHOD, areAnyPurging);
		return areAnyPurging;
	}
	private boolean areAnySequencesAlreadyLoaded(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsReadyToLoad";
		Log.entry(this, METHOD);
		boolean anyAlreadyLoaded = false;
		
		// True when at least one of the given sequences is found loaded.
		ArrayList<SequenceInfo> loadedSeqs = findAllLoadedSequences(seqs);
		if (!loadedSeqs.isEmpty()) {
			anyAlreadyLoaded = true;
		}			
		Log.exit(this, METHOD, anyAlreadyLoaded);
		return anyAlreadyLoaded;

	}
	
	
	// look at all sessions on this system and find out if the userdefinedCGName is used by any session that is purgingConfig
	// check this passed in session name and then all others
	private boolean areAnyPairsWithSameCGNamePurging(String sessionName, String sequenceName) {
		final String METHOD = "areAnyPairsWithSameCGNamePurging";
		Log.entry(this, METHOD, "sessionName: "+sessionName+" sequenceName: "+sequenceName);
		
		try {
			// A null or empty session name means there is nothing to check, so the result is
			// false.
			if ((sessionName == null) || (sessionName.equals(""))) {
				// no session name, nothing to check
				Log.exit(this, METHOD, false);
				return false;
			}
			StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
			SequenceInfo sq = sm.getSequenceInfo(sequenceName);
			// If the session itself is purging, the result is true whatever its CG name is.
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD, "found sequence " + sq.getSequenceName()
						+ " and session " + sessionName + " is purgingConfig");
				return true;
			}
			String userDefinedCG = sq.getUserDefinedCGName();
			Log.trace(this, METHOD, "userDefinedCG name on sequence is " + userDefinedCG);
			// A blank CG name never matches other sessions. The comparison below uses the
			// untrimmed name and also covers this session.
			if ((userDefinedCG != null) && (!userDefinedCG.trim().equals(""))) {
				ArrayList<StateMgr> sessions = getSessionMgr().getSessionStateMgrs();
				for (StateMgr statemgr: sessions) {
					ArrayList<SequenceInfo> seqsInSession = statemgr.getSequences();
					for(SequenceInfo seq: seqsInSession) {
						if (userDefinedCG.equals(seq.getUserDefinedCGName()) && statemgr.isPurgingConfig()) {
							Log.trace(this, METHOD, "found sequence " + seq.getSequenceName() + " and session " + seq.getSessionName() + " is purgingConfig");
							return true;
						}
					}
				}			
			} 
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD, false);
		return false;
	}

	public ArrayList<SequenceInfo> findSequencesToLoad(String sessionName, String sequenceName) {
		final String METHOD = "findSequencesToLoad";
		Log.entry(this, METHOD, "sessionName: "+sessionName+" sequenceName: "+sequenceName);
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();
		boolean userDefinedCGNameFound = false;
		
		try {
			// The caller always gets a list, never null. It is empty when no session name is
			// given.
			if ((sessionName == null) || (sessionName.equals(""))) {
				// no session name, return the empty list
				Log.exit(this, METHOD, userDefinedCGNameFound);
				return seqsToLoad;
			}
			StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
			SequenceInfo sq = sm.getSequenceInfo(sequenceName);
			// A purging sequence is left out itself, but sequences sharing its CG name are still
			// added below.
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
						+ " in session " + sessionName + " is purging so will not return it in the list of sequences to load");
			} else {
				// Only a sequence whose pairs all share the single state "Defined" is skipped. A
				// mix of states, including Defined, is added.
				if (sq.getPairStateCount().length == 1) {
					// if we're in a define state don't include it in the list of seqs to check here
					if ("Defined".equals(sq.getPairStateCount()[0].getStateName())) {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
								+ " in session " + sessionName + " is in a Defined state so do NOT add to the list of sequences");
					} else {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName() + " in session " + sessionName + " is added to the list of sequences to load");
						seqsToLoad.add(sq);						
					}
				} else {
					Log.trace(this, METHOD, "sequence " + sq.getSequenceName() + " in session " + sessionName + " is added to the list of sequences to load");
					seqsToLoad.add(sq);					
				}
			}
			// see if we have a userDefinedCG name that we need to bring along for this ride
			String userDefinedCG = sq.getUserDefinedCGName();
			// Sequences in other sessions with the same non-blank user-defined CG name must be
			// loaded together with this one.
			if ((userDefinedCG != null) && (!userDefinedCG.trim().equals(""))) {
				userDefinedCGNameFound = true;
				Log.info(this, METHOD, "session " + sessionName + " and role pair " + sequenceName + " has a user defined cg name of " + userDefinedCG + " search for other sessions with that name");
				ArrayList<SequenceInfo> matchingSeqs = getSessionMgr()
						.findAllSequenceWithSameUserDefinedCGName(sessionName, sequenceName, true);
				seqsToLoad.addAll(matchingSeqs);					
			} 
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD, userDefinedCGNameFound);
		return seqsToLoad;
	}
		
	private void removeLoadFailedStatusMessageFromAllSessions(String sessionName, String seqName) {
		ArrayList<SequenceInfo> seqs = new ArrayList<SequenceInfo>();
		StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
		SequenceInfo seqInfo = sm.getSequenceInfo(seqName);
		// An unknown sequence leaves every status message untouched.
		if (seqInfo != null) {
			seqs.add(seqInfo);
			removeLoadFailedStatusMessageFromAllSessions(seqs);
		} 
		
	}
	private void removeLoadFailedStatusMessageFromAllSessions(ArrayList<SequenceInfo> seqs) { 
		for (SequenceInfo seq: seqs) {			
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			// Both load-failure messages, IWNR5448W and IWNR5449E, are removed for each sequence,
			// whichever one was posted.
			HyperswapMessage hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5448W");
			sm.removeStatusMessage(hsmsg);
			hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5449E");
			sm.removeStatusMessage(hsmsg);

		}
	}

}
