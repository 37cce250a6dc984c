package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSSuspendedPairAssimilationResult;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{ 

    private static final String NEWLINE = System.getProperty("line.separator");
	/**
	 * Assimilates all pairs of this driver with their current hardware state.
	 */
	public CmdResult[] assimilatePairs(CmdFlags flags, String timestamp)
			throws ControlException
	{
		entry(this, "assimilatePairs(CmdFlags, timestamp)");

		// Common data shared by this method and called methods
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);

		boolean sequenceDirection = getSequenceDirection();

		// Get all pairs
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(
				driverName, sessionName, sequenceName);
		Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs
				.size());

		for (PairLocal pLocal : pairs)
		{
			PairExtended pair = new PairExtended(pLocal);

			// If executing start with NSU, don't include suspended or
			// TAs
			if (flags.isOptionSet(ContinuousCmdOption.NOT_SUSPENDED_PAIRS))
			{
				// This compares the repository state, not the hardware state. Pairs skipped here
				// get no path setup, query or write-back.
				if ("Suspended".equals(pair.getState())
						|| "Target Available".equals(pair.getState()))
				{
					Log.info(this, "assimilatePairs", "pair with source "
							+ pair.getSourceID() + " and target "
							+ pair.getTargetID()
							+ " is Suspended or TA so will not assimilate it");

					continue;
				}
			}

			allPairs.add(pair);
		}

		// With no pairs left, nothing is sent to hardware or written back.
		if (allPairs.size() > 0)
		{
			// Set PPRC paths
			administerPath(flags, timestamp);

			// The outcome of the assimilation is not used; this command always returns an empty
			// result array.
			assimilatePairs(allPairs, sequenceDirection, cmdTime, flags,
					"IWNR2011I");

			// Update all the pairs with its context back to repository
			updatePairsInDB(allPairs);
		}

		exit(this, "assimilatePairs(CmdFlags, timestamp)");

		// no results are returned
		return new CmdResult[0];
	}

	/**
	 * Creates or updates pairs with HW State
	 * 
	 * @param pairsInExistingHWRel
	 *            pairs to assimilate
	 * @param sequenceDirection
	 *            direction of the pairs
	 * @param cmdTime
	 *            time of the command
	 * @param flags
	 *            command flags
	 * @param successMsg
	 *            message ID set on pairs that are assumed
	 * @return true if at least one pair is established
	 */
	private boolean assimilatePairs(
			Collection<PairExtended> pairsInExistingHWRel,
			boolean sequenceDirection, Date cmdTime, CmdFlags flags,
			String successMsg)
	{
		final String METHOD = "assimilatePairs";
		entry(this, METHOD);

		// did we get one established?
		boolean didOnePairEstablish = false;

		// construct TimeStamp for calling proper commands
		String strTime = RMUtil.getFormattedDate(cmdTime);

		// OK, we have a List of Pair objects representing persistent state.
		// Now we need to hardware query each pair (or the whole thing) to
		// get the status.
		Hashtable<PairExtended, Relationship> queryResults = hwQueryPairs(true,
				sequenceDirection, pairsInExistingHWRel, true);

		// The second query goes to the source side in reverse direction, which reads the target
		// volume as a primary. It also serves as the secondary state for the suspended handling
		// below.
		Hashtable<PairExtended, Relationship> queryTargetResults = hwQueryPairs(
				true, !sequenceDirection, pairsInExistingHWRel, true);

		// identify pairs by state..
		boolean forceTerminatePairs = false;

		if (flags.isOptionSet(ContinuousCmdOption.FORCE_TERM_F12_PAIRS))
		{
			Log.info(this, METHOD,
					"Force terminate pairs flag was passed in...terminate the pairs if we can not assimilate them");
			forceTerminatePairs = true;
		}
		ArrayList<PairExtended> pairstoForceTerm = new ArrayList<PairExtended>(
				pairsInExistingHWRel.size());

		ArrayList<PairExtended> pairstoTurnOnIR = new ArrayList<PairExtended>(
				pairsInExistingHWRel.size());

		/*
		 * Pairs that are in sync on the source but suspended at the target
		 * (failed over there) while still active at the source need to be
		 * stopped at the source
		 */
		ArrayList<PairExtended> pairstoStop = new ArrayList<PairExtended>(
				pairsInExistingHWRel.size());

		ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>();

		for (PairExtended pEx : pairsInExistingHWRel)
		{
			Relationship rel = queryResults.get(pEx);
			Relationship tgtrel = queryTargetResults.get(pEx);

			// A pair missing from either query is skipped outright, even when force terminate is
			// set.
			if ((rel == null) || (tgtrel == null))
			{
				Log.warning(this, "assimilatePairs",
						"Srcrel or tgtrel is null.  No results for this pair "
								+ pEx.getSourceID());
				continue;
			}

			String hwPairState = rel.getPairState();

			// A pair that is Defined at the source cannot be assumed. It is terminated and
			// restarted only when force terminate is set.
			if (hwPairState.equals("Defined"))
			{
				if (forceTerminatePairs == true)
				{
					pairstoForceTerm.add(pEx);
					continue;
				}
				else
				{
					Log
							.info(
									this,
									"assimilatePairs",
									"Cannot assume this pair because it must be in a different relationship. "
											+ pEx.getSourceID());

					// keep going with the remaining pairs
					continue;
				}
			}
			/*
			 * For pairs that report a state of "SUSPENDED" in hardware, they
			 * could either be in a failed over state, they could be in a state
			 * that can be resumed, or they could require out of sync tracks to
			 * be recovered. For now, move them into a common collection and
			 * delegate common, complex suspended handling between this and the
			 * SU assume
			 */
			else if (hwPairState.equals("SUSPENDED"))
			{
				Log
						.info(this, "assimilatePairs",
								"Pair is suspended, will attempt to assimilate suspended pair. "
										+ pEx.getSourceID());

				suspendedPairs.add(pEx);

				// Update the count of out-of-sync tracks for use in update
				PairLocal pl = Repository.pair.findPair(pEx.getSourceID(),
						pEx.getTargetID(), pEx.getSessionName());
				// The count is stamped with the current clock time, not with cmdTime.
				pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System
						.currentTimeMillis());
				continue;
			}

			/*
			 * This indicates that the pair is in a preparing/prepared state at
			 * the source, but is suspended at the target. Need to stop the
			 * pairs at the source
			 */
			else if ((hwPairState.equals("DUPLEX") || hwPairState
					.equals("SYNCHRONIZING"))
					&& "SUSPENDED".equals(tgtrel.getPairState()))
			{

				Log
						.info(this, "assimilatePairs",
								"Pair is preparing/prepared at the source but suspended at the target as as source...must be failed over at the target");
				// This check must stay ahead of the plain DUPLEX/SYNCHRONIZING branch. Otherwise a
				// pair failed over at the target would be assumed as Prepared or Preparing.
				pairstoStop.add(pEx);
				continue;
			}

			else if (hwPairState.equals("DUPLEX")
					|| hwPairState.equals("SYNCHRONIZING"))
			{
				didOnePairEstablish = true;

				// Update the count of out-of-sync tracks for use in update
				PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx
						.getTargetID(), pEx.getSessionName());
				pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System
						.currentTimeMillis());

				if (flags
						.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT))
				{

					// These pairs are collected now, but the reestablish with incremental resync
					// runs only after the suspended handling.
					pairstoTurnOnIR.add(pEx);
				}

				if (hwPairState.equals("DUPLEX"))
				{
					Log.info(this, "assimilatePairs",
							"This pair is being assumed as Prepared. "
									+ pEx.getSourceID());

					// DUPLEX is assumed as Prepared, which means consistent with no pending state.
					pEx.setNewState("Prepared");
					pEx.setNewPendingState("");
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsConsistent(true);
                    pEx.setNewIsShadowing(true);
                    pEx.setNewIsNew(false);
                    pEx.setNewMsgID(successMsg, cmdTime);
				}
				else
				{
					Log.info(this, "assimilatePairs",
							"This pair is being assumed as Preparing. "
									+ pEx.getSourceID());

					// SYNCHRONIZING is assumed as Preparing, which means not yet consistent, with
					// DUPLEX as the pending state.
					pEx.setNewState("Preparing");
					pEx.setNewPendingState("DUPLEX");
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsShadowing(true);
                    pEx.setNewIsNew(false);
                    pEx.setNewMsgID(successMsg, cmdTime);
				}
			}

			else if (forceTerminatePairs == true)
			{
				// Any state other than Defined, SUSPENDED, DUPLEX or SYNCHRONIZING is terminated
				// and restarted only under force terminate.
				pairstoForceTerm.add(pEx);

			}

			else
			{
				Log.info(this, "assumePairs",
						"Cannot assume this pair because its not SYNC or DUP. "
								+ pEx.getSourceID());
			}
		}

		if (!pairstoStop.isEmpty())
		{
			Log
					.info(this, METHOD,
							"stop pairs that may be failed over at tgt but still active at source");
			try
			{
				// The stop uses no command options instead of the caller's flags. Only pairs the
				// stop reports as successful move on to the suspended handling; on an exception
				// none of them do.
				stop(pairstoStop, ContinuousCmdOption
						.getCmdFlagsWithNoOptions(), strTime);
				for (PairExtended pEx : pairstoStop)
				{
					if (pEx.isNewMsgIDSuccess())
					{
						suspendedPairs.add(pEx);
					}
				}
			}
			catch (ControlException e)
			{
				// There was an error attempting to stop the pair
				Log.exception(this, METHOD, e);
			}

		}

		// This must run after the stop so that the stopped pairs are included. queryTargetResults
		// is passed as the secondary state, so the four-argument overload's own target query is
		// not issued.
		ESSSuspendedPairAssimilationResult eSSSuspendedPairAssimilationResult = assumeSuspendedPairs(
				suspendedPairs, sequenceDirection, flags, cmdTime,
				queryTargetResults);
		didOnePairEstablish |= eSSSuspendedPairAssimilationResult
				.didOnePairEstablish();
		pairstoTurnOnIR.addAll(eSSSuspendedPairAssimilationResult
				.getPairsForIncrementalResync());
		// Pairs the suspended handling marks for termination are taken only when force terminate
		// is set.
		if (forceTerminatePairs)
		{
			pairstoForceTerm.addAll(eSSSuspendedPairAssimilationResult
					.getPairsToForceTerminate());
		}
		if (!pairstoTurnOnIR.isEmpty())
		{
			Log
					.info(this, "assimilatePairs",
							"some pairs are getting assimilated but the IR bit is set...so we'll reestablish with IR to be safe");

			try
			{
				// build the hardware flags for the reestablish and drop
				// option 7 from them
				PPRCFlags hwFlags = buildHWFlags(1,
						flags);

				// Option 7 is dropped from the reestablish flags. A failure of the reestablish is
				// logged and does not prevent the force terminate step.
				if (hwFlags.hasOption(7))
				{
					hwFlags.removeOption(7);
				}

				copyCmd(sequenceDirection, pairstoTurnOnIR, "DUPLEX", hwFlags,
						"IWNR2011I", strTime);
			}
			catch (ControlException e)
			{
				Log.exception(this, "exception", e);
			}
		}
		// Force terminate runs last, after the reestablish, and its result does not change the
		// return value.
		if (!pairstoForceTerm.isEmpty())
		{
			Log
					.info(this, METHOD,
							"there are pairs to force terminate because assimilation failed and force terminate option was set");
			terminateAndRestartNormalPair(sequenceDirection,
					pairstoForceTerm, flags, strTime);

		}
		exit(this, METHOD, Boolean.valueOf(didOnePairEstablish));

		// This is true if a DUPLEX or SYNCHRONIZING pair was assumed or the suspended handling
		// established one. Stopped pairs and force-terminated restarts do not count.
		return didOnePairEstablish;
	}

	/**
	 * 
	 * Attempts to terminate the selected pairs and then restarts copy. Sets the
	 * flags to avoid assimilate and calls terminateBasic
	 * 
	 * 
	 * @param sequenceDirection
	 *            direction of the pairs
	 * @param pairs
	 * @param flags
	 * @param timestamp
	 * @return true if at least one pair is established
	 */
	private boolean terminateAndRestartNormalPair(boolean sequenceDirection,
			Collection<PairExtended> pairs, CmdFlags flags, String timestamp)
	{

		final String METHOD = "terminateAndRestartNormalPair";
		entry(this, METHOD);
		boolean didAtLeastOnEstablish=false;
		// Try to terminate and then restart the pair
		try
		{
			// Both directions are terminated, reverse first. An exception in either terminate
			// skips the rest, and false is returned.
			terminateBasic(!sequenceDirection, pairs, "IWNR2013I", timestamp,
					new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));

			terminateBasic(sequenceDirection, pairs, "IWNR2013I", timestamp,
					new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));

			trace(this, METHOD, "now try to restart the pairs again");

			// need to prevent assimilate step during start
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);

			didAtLeastOnEstablish = startNormalPairs(sequenceDirection,
					pairs, timestamp, flags);

		}
		catch (ControlException e)
		{
			Log.exception(this, METHOD, e);

		}
		exit(this, METHOD, Boolean.valueOf(didAtLeastOnEstablish));
		return didAtLeastOnEstablish;
	}

	protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(
			Collection<PairExtended> suspendedPairs, boolean sequenceDirection,
			CmdFlags flags, Date cmdTime)
	{
		final String METHOD = "assumeSuspendedPairs(doTgtquery)";
		entry(this, METHOD);
		// Empty input returns an empty result without a hardware query.
		if (suspendedPairs.isEmpty())
		{

			exit(this, METHOD, "No suspended pairs");
			return new ESSSuspendedPairAssimilationResult();

		}
		// This queries the target LSS in sequence direction without expecting the pairs to be
		// defined.
		Map<PairExtended, Relationship> secondaryState = hwQueryPairs(
				false, sequenceDirection, suspendedPairs);
		return assumeSuspendedPairs(suspendedPairs, sequenceDirection, flags,
				cmdTime, secondaryState);
	}

	/**
	 * Assumes pairs that report Suspended from hardware query.
	 * 
	 * @param suspendedPairs
	 *            Pairs that are reporting Suspended out of hardware query.
	 * @param sequenceDirection
	 *            TRUE if pairs are in the same direction of the incoming role,
	 *            or local is primary when role is PROCESSING or FALSE if the
	 *            pairs are in reverse direction
	 * @param flags
	 *            command flags
	 * @param cmdTime
	 *            time of the command
	 * @param secondaryState
	 *            query results of the pairs at the secondary
	 * @return the result of the assimilation
	 */
	protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(
			Collection<PairExtended> suspendedPairs, boolean sequenceDirection,
			CmdFlags flags, Date cmdTime, Map<PairExtended, Relationship> secondaryState)
	{
		final String METHOD = "assumeSuspendedPairs";
		entry(this, METHOD);
		
		ESSSuspendedPairAssimilationResult result = new ESSSuspendedPairAssimilationResult();
		
		
		if (suspendedPairs.isEmpty())
		{

			exit(this, METHOD, "No suspended pairs");
			return result;

		}

        /*
		 * Separate the pairs that need to be checked for a failover (no
		 * secondary Relationship or a suspended secondary) from the ones that
		 * are in a normal Suspended state.
		 */
		ArrayList<PairExtended> checkFailedoverPairs = new ArrayList<PairExtended>();
		ArrayList<PairExtended> pairsToResume = new ArrayList<PairExtended>();
		ArrayList<PairExtended> pairsToFailback = new ArrayList<PairExtended>();


		for (PairExtended pEx : suspendedPairs)
		{
			// Every value in secondaryState must be an ESSContinuousRelationship, or the cast
			// fails.
			ESSContinuousRelationship rel = (ESSContinuousRelationship) secondaryState
					.get(pEx);

			/*
			 * For pairs that are not in expected states, they get put into
			 * another collection for further interrogation
			 */

			if (rel == null)
			{
				trace(this, METHOD, "Adding " + pEx.getSourceID()
						+ " to check failed over pairs list.");
				checkFailedoverPairs.add(pEx);
			}
			else
			{
				String secondaryHwState = rel.getPairState();
				// A missing secondary result or a suspended secondary points to a failover at the
				// target, so these pairs go to a second query.
				if ("SUSPENDED".equals(secondaryHwState))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " has a secondary state of suspended. Adding to failed over list");
					checkFailedoverPairs.add(pEx);
				}
				else
				{

					trace(this, METHOD,
							"Will attempt to assume this pair as SUSPENDED. "
									+ pEx.getSourceID());

					// Any other secondary state is assumed Suspended and queued for
					// resynchronisation.
					pEx.setNewState("Suspended");
					pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsNew(false);
                    pairsToResume.add(pEx);
					
				}
			}
		}

		// Query the secondaries as primaries in reverse direction; those not
		// in Defined state are assumed as failed over
		if (!checkFailedoverPairs.isEmpty())
		{
			// The secondaries are queried as primaries in reverse direction.
			Map<PairExtended, Relationship> secondariesPrimaryState = hwQueryPairs(
					true, !sequenceDirection, checkFailedoverPairs);
			for (PairExtended pEx : checkFailedoverPairs)
			{
				ESSContinuousRelationship rel = (ESSContinuousRelationship) secondariesPrimaryState
						.get(pEx);
				// Only a non-null result that is not Defined leads to Target Available. No result
				// at all falls to the warning branch, and the pair is left unchanged.
				if ((rel != null)
						&& ((rel == null) || !"Defined".equals(rel
								.getPairState())))
				{

					trace(this, METHOD,
							"Will attempt to assume this pair as TARGET_AVAILABLE. "
									+ pEx.getSourceID());

					pEx.setNewState("Target Available");
					pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsNew(false);
                    pairsToFailback.add(pEx);             
					
				}
				else
				{
					Log
							.warning(
									this,
									METHOD,
									"Cannot assume this pair because the source is SUSPENDED but the secondary is DEFINED. "
											+ pEx.getSourceID());
				}

			}
		}
		Log.info(this, METHOD, "Going to attempt to resynchronize " + pairsToResume.size()
				+ " pairs and failback " + pairsToFailback.size() + " pairs");			

		try
		{	
			// we already queried so do not do again
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);
			// The first and last lists are empty, so only the resume and failback lists carry
			// pairs.
			boolean didOnePairEstablish = processStartNoPaths(sequenceDirection, Collections.<PairExtended>emptyList(),pairsToResume,pairsToFailback,flags,cmdTime,Collections.<PairExtended>emptyList());
			result.setOnePairEstablished(didOnePairEstablish);
			// Pairs are marked for incremental resync only when at least one pair established and
			// the option is set. Even then, only pairs whose new message ID reports success are
			// marked.
			if (didOnePairEstablish && flags
                    .isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT))
            {
				ArrayList<PairExtended> allSuspendedModifiedPairs = new ArrayList<PairExtended>();
				allSuspendedModifiedPairs.addAll(pairsToResume);
				allSuspendedModifiedPairs.addAll(pairsToFailback);
						
				for (PairExtended pEx : allSuspendedModifiedPairs)
				{
					if (pEx.isNewMsgIDSuccess())
					{
						result.markForIncrementalResync(pEx);
					}
				}		
			

            }
		}
		catch (ControlException controlEx)
		{
			// A failure of the start is only logged. The result is returned with whatever was set
			// before the failure.
			Log.exception(this, METHOD, controlEx);


		}			
		
		
		exit(this, METHOD);
		return result;

	}

	public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(
			boolean direction, Collection<P> pairs)
	{
		// The query is issued to the source LSS.
		return hwQueryPairs(true, direction, pairs);
	}

	public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(
			final boolean issueToSource, final boolean direction,
			final Collection<P> pairs)
	{
		// The pairs are treated as not expected to be defined.
		return hwQueryPairs(issueToSource, direction, pairs, false);
	}

	/**
	 * Does a query to get relationship information on all the given pairs.
	 * 
	 * @param issueToSource
	 *            TRUE if issuing to source LSS or FALSE to target LSS
	 * @param direction
	 *            TRUE if pairs are in the same direction of the incoming role,
	 *            or local is primary when role is PROCESSING or FALSE if the
	 *            pairs are in reverse direction
	 * @param pairs
	 *            collection that should contain pairs that are expected to be
	 *            in a continuous relationship
	 * @param expectedToBeDefined
	 *            TRUE if the pairs are expected to be defined in hardware
	 * @return the relationships found, keyed by pair
	 */
	public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(
			final boolean issueToSource, final boolean direction,
			final Collection<P> pairs, boolean expectedToBeDefined)
	{
		final String METHOD = "hwQueryPairs";

		// Callers look pairs up in this table and treat a missing entry as no hardware result.
		final Hashtable<P, Relationship> resultTable = new Hashtable<P, Relationship>(
				pairs.size());

		/*
		 * Hash Key is MDM element IDs from the two pre-calculated enterprise
		 * element IDs.
		 * 
		 * Hash Value is the pair
		 */

		final Hashtable<String, P> pairTable = new Hashtable<String, P>();

		String sBox;
		int sLSS;
		int sSSID;
		String tBox;
		int tLSS;
		int tSSID;

		// With direction false the roles swap. The target box, LSS and SSID are treated as the
		// primary side, so the pairs are queried in reverse.
		if (direction)
		{
			// information for source
			sBox = sourceBox;
			sLSS = sourceLSS;
			sSSID = sourceSSID;

			// information for target
			tBox = targetBox;
			tLSS = targetLSS;
			tSSID = targetSSID;
		}
		else
		{
			// information for source
			sBox = targetBox;
			sLSS = targetLSS;
			sSSID = targetSSID;

			// information for target
			tBox = sourceBox;
			tLSS = sourceLSS;
			tSSID = sourceSSID;
		}

		int increment = 0;

		int[] srcCCAs = new int[pairs.size()];
		int[] tgtCCAs = new int[pairs.size()];

		ESSVolumeIdentification srcVolIdents[] = new ESSVolumeIdentification[pairs
				.size()];
		ESSVolumeIdentification tgtVolIdents[] = new ESSVolumeIdentification[pairs
				.size()];

		for (P p : pairs)
		{
			String sID;
			String tID;

			if (direction)
			{
				sID = p.getSourceID();
				tID = p.getTargetID();
			}
			else
			{
				sID = p.getTargetID();
				tID = p.getSourceID();
			}

			try
			{
				int srcCCA = new ESSVolumeIdentification(sID).getVolumeID();
				int tgtCCA = new ESSVolumeIdentification(tID).getVolumeID();

				srcCCAs[increment] = srcCCA;
				tgtCCAs[increment] = tgtCCA;

				srcVolIdents[increment] = new ESSVolumeIdentification(sBox,
						sLSS, srcCCA);

				tgtVolIdents[increment] = new ESSVolumeIdentification(tBox,
						tLSS, tgtCCA);

				String mdmIDsource = ESSVolumeIdentification
						.buildElementIDFromKey(sID);
				String mdmIDtarget = ESSVolumeIdentification
						.buildElementIDFromKey(tID);

				// The key is the source element ID followed by the target element ID in query
				// orientation, so with direction false it starts with the pair's target. A
				// duplicate key keeps the last pair.
				pairTable.put(mdmIDsource + mdmIDtarget, p);

				increment++;
			}
			catch (VolumeBuildException vbe)
			{
				// A pair whose IDs cannot be parsed gets no key, and its array slot is reused by
				// the next pair, so it never appears in the returned table.
				Log.exception(this, METHOD, vbe.getMessage(), vbe);
			}
		}

		ESSManager essHardwareProxy = (ESSManager) hwGetProxy();

		RelationshipResult relationshipResult = null;

		// The target-side query takes plain CCA arrays with SSIDs, and the source-side query takes
		// full volume identifications. Both pass the inverse of expectedToBeDefined.
		if (!issueToSource)
		{
			relationshipResult = essHardwareProxy.queryPPRCRelationships(
					issueToSource, sBox, sLSS, sSSID, srcCCAs, tBox, tLSS,
					tSSID, tgtCCAs, !expectedToBeDefined);
		}
		else
		{
			trace(this, METHOD, "Query using ESSVolumeIdent arrays");
			relationshipResult = essHardwareProxy.queryPPRCRelationships(sBox,
					srcVolIdents, tgtVolIdents, !expectedToBeDefined);
		}

		if ((relationshipResult == null)
				|| (relationshipResult.getTheRelationships() == null)
				|| (relationshipResult.getTheRelationships().length == 0))
		{
			trace(this, METHOD, "Results from HW query was null or contained nothing.");
		}
		else
		{
			// Match the returned relationships to the pairs by their source
			// and target element IDs.

			Relationship[] relationships = relationshipResult
					.getTheRelationships();
			RelationshipResult[] relResults = relationshipResult
					.getTheResults();

			// just check that the relationships and pairTable are equal
			// also check that the passed in result type for the particular
			// relationship is indeed successful

			if (relationships.length != pairTable.size())
			{
				trace(this, METHOD,
						"size of relationship and pairTable is not equal.");
			}

			StringBuilder queryTrace = new StringBuilder();
			queryTrace.append("Results of query:" + NEWLINE);

			for (int i = 0; i < relationships.length; i++)
			{
				// Null entries are only logged. Hashtable rejects null values, so they could not
				// be stored anyway.
				if (relationships[i] == null)
				{
					queryTrace.append(i + ": null at relationships[i]"
							+ NEWLINE);
				}
				else
				{
					String sourceID = relationships[i].getSource().toString();
					String targetID = relationships[i].getTarget().toString();

					queryTrace.append(i + ": " + relationships[i].toString() + NEWLINE);

					// skip relationships whose query result was not successful
					if ((relResults != null)
							&& (relResults[i] != null)
							&& (relResults[i].getResultType() != 0))
					{
						queryTrace.append("\t"
								+ sourceID
								+ "got a "
								+ relResults[i].toString()
								+ " when querying the hardware. Not going to use the information.");
					}
					else
					{
						// A relationship is matched only when its source and target strings,
						// joined, equal the element-ID key built for a pair; a relationship whose
						// strings differ leaves its pair out of the result.
						P pEx = pairTable.get(sourceID + targetID);
						if (pEx != null)
						{
							resultTable.put(pEx, relationships[i]);
						}
					}
				}
			}
			trace(this, "hwQueryPairs", queryTrace.toString());
		}


		return resultTable;
	}
}
