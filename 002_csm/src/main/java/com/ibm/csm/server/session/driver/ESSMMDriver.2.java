package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.mm.FreezeEventPriorityComparator;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Driver that turns hardware pair events for this session's sequence into stored pair states,
 * state change events for the listener, and a combined pair message.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{
	/**
	 * Changes the pair states for the provided set of pairs.
	 * <p>
	 * The method will determine the final state of the pair(s) and then
	 * send the event back to the state manager to decide. If the event is
	 * not valid, then deal with the problems.
	 * <p>
	 *
	 * @param events
	 *          Event data to make the state process decide.
	 * @param listener
	 *          Listener to respond to
	 */
	@Override
	public void changePairStates(final Collection<PairEvent> events, final StateChangeEventListener listener)
	{
		final String METHOD = "changePairStates";
		Object thisObj = this;
		entry(thisObj, METHOD, sessionName);

		// The direction is read once, so every hardware query in this call uses the same
		// orientation even if the sequence direction changes meanwhile.
		final boolean direction = getSequenceDirection();
		final HashMap<PairExtended, PairEvent> allPairsToProcessPairSourceEventMap = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> pairsToRequeryMap = new HashMap<PairExtended, PairEvent>();
		final HashMap<PairExtended, PairEvent> possibleFailoverEvents = new HashMap<PairExtended, PairEvent>();
		final HashMap<PairExtended, PairEvent> externalFailbackPairs = new HashMap<PairExtended, PairEvent>();
		final HashMap<PairExtended, PairEvent> externalHSSuspendedPairs = new HashMap<PairExtended, PairEvent>();
		final Collection<PairExtended> pairsForMsg = new ArrayList<PairExtended>();
		boolean pairError = false;
		Log.info(this, METHOD, buildTraceString(events));

		// A sequence that is not participating gets nothing: no pair is updated and the listener
		// is never called.
		if (!getStateMgr().isSequenceParticipating(sequenceName))
		{
			exit(thisObj, METHOD, "role pair is not a participating sequence so will not process the event for the pairs");
			return;
		}

		// Step 1: See if we have two events for the same actual pair, if we do
		// use the most recent event and drop the rest!
		final HashMap<String, PairEvent> uniquePairHash = new HashMap<String, PairEvent>();
		// Events are keyed by the pair's string form. Only a strictly newer timestamp replaces an
		// entry, so with equal timestamps the first event seen wins. An event that throws here is
		// logged and dropped.
		for (final PairEvent pairEvent : events)
		{
			try
			{
				final String key = pairEvent.getPair().toString();
				final PairEvent event = uniquePairHash.get(key);
				if (event != null)
				{
					if (pairEvent.getEvent().getTimestamp() > event.getEvent().getTimestamp())
					{
						uniquePairHash.put(key, pairEvent);
					}
				}
				else
				{
					uniquePairHash.put(key, pairEvent);
				}
			}
			catch (final Exception e)
			{
				Log.exception(this, METHOD, e);
			}
		}

		// One date is shared by every message set in this call, so all pair and parent messages
		// carry the same time.
		final Date cmdDate = new Date();
		// Step 2: Process one event at a time
		for (PairEvent pairEvent : uniquePairHash.values())
		{
			// The event's pair copy may be stale. The stored pair is used instead, keeping the
			// event's relationship and event data.
			PairLocal pLatest = pairEvent.getPair();
			pLatest = findPairFromRepository(pLatest.getSourceID(), pLatest.getTargetID(), pLatest.getSessionName());
			pairEvent = new PairEvent(pLatest, pairEvent.getRelationship(), pairEvent.getEvent());

			PairExtended pEx = new PairExtended(pLatest);
			final String pairTracePrefix = getPairTracePrefix(pEx);

			// Source and target handling are exclusive, but the hyperswap suspend check below
			// applies to every event, whichever branch ran.
			if (eventShouldBeProcessedAsSource(pairEvent))
			{
				allPairsToProcessPairSourceEventMap.put(pEx, pairEvent);

				if (doesSourceNeedToBeQueried(pairEvent))
				{ // we cannot tell what state this pair is in. Requery for the correct state.
					trace(thisObj, METHOD, pairTracePrefix + " adding to requery list.");
					pairsToRequeryMap.put(pEx, pairEvent);
				}

				if (isPossibleExternalFailbackInPairDirection(pairEvent))
				{
					Log.info(thisObj, METHOD, pairTracePrefix + " possible external failback in pair direction");
					externalFailbackPairs.put(pEx, pairEvent);
				}
			}
			else if (eventShouldBeProcessedAsTarget(pairEvent))
			{
				// driver is the target at this point
				possibleFailoverEvents.put(pEx, pairEvent);
			}
			// suspend events while hyperswap is enabled but disconnected from IOS
			// are collected so they can be checked at the target
			if (suspendEventAfterIOSDisconnectedAndHSEnabled(pairEvent))
			{
				Log.info(thisObj, METHOD, "adding pairs to externalHSSuspendedPairs" + pairEvent.getPair());
				externalHSSuspendedPairs.put(pEx, pairEvent);
			}
		}

		// Step 3: Requery for relationships if needed
		// If a source query fails such that the relationship is null, then the map
		// will be returned so we can log the pair and re-query it.
		final HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> pairsToReRequeryMap = new HashMap<PairExtended, PairEvent>();
		RequeryMapHolder reQueryMaps = reQueryRelationships(pairsToRequeryMap, pairsToQueryAtTarget, direction);
		pairsToReRequeryMap = reQueryMaps.getPairsWithNullRelationship();
		pairsToQueryAtTarget.putAll(reQueryMaps.getpairsToQueryAtTarget());

		// Pairs still lacking a relationship get exactly one more query. After that they are
		// removed from the failover, failback and source maps, so no state is written for them.
		if (!pairsToReRequeryMap.isEmpty())
		{
			Log.info(this, METHOD, "last ditch effort to re-query for pairs with a null relationship. Map size " + pairsToReRequeryMap.size());
			// we will re-try one more time to query this pair
			reQueryMaps = reQueryRelationships(pairsToReRequeryMap, pairsToQueryAtTarget, direction);
			pairsToReRequeryMap = reQueryMaps.getPairsWithNullRelationship();
			pairsToQueryAtTarget.putAll(reQueryMaps.getpairsToQueryAtTarget());

			for (final PairExtended pEx : pairsToReRequeryMap.keySet())
			{
				Log.info(this, METHOD,
						"Relationship was null, the pair queried for this session may be invalid.. Removing pair " + pEx.getCopysetID() + " result from all maps!");

				// -- removing this pair from all events/maps so we don't update the pair state for it. --
				removePairFromMap(possibleFailoverEvents, pEx);
				removePairFromMap(externalFailbackPairs, pEx);
				removePairFromMap(allPairsToProcessPairSourceEventMap, pEx);
			}

			// This early return can only happen after the second query. In that case the listener
			// gets no events and no pair message is built.
			if (allPairsToProcessPairSourceEventMap.isEmpty() && possibleFailoverEvents.isEmpty())
			{
				exit(thisObj, METHOD, "All pairs to process or possible failover events was empty. ");
				return;
			}
		}

		// Step 4: Now query to see if HW is in direction of pair
		// Now re-query the pairs and get the correct relationship for those we
		// think might be an external failback
		if (!externalFailbackPairs.isEmpty())
		{
			Log.info(thisObj, METHOD, "going to requery in the direction of the pair to see if an external failback occurred.");
			// This query uses the opposite of the sequence direction. A pair keeps the
			// relationship it arrived with when this query returns nothing for it.
			final Map<PairExtended, Relationship> table = hwQueryPairs(!direction, externalFailbackPairs.keySet());

			for (final Map.Entry<PairExtended, PairEvent> entry : externalFailbackPairs.entrySet())
			{
				final PairExtended pEx = entry.getKey();
				final PairEvent pairEvent = entry.getValue();
				final Relationship rel = table.get(pEx);
				if (rel != null)
				{
					pairEvent.updateRelationship(pEx, rel);
				}
			}
		}

		// Step 5: See if we have been failed over...
		// Now we need to decide what to do with all of the possible external failovers
		// Failover is declared if the HW in the reverse direction is not DEFINED.
		boolean firstUnexpectedSuspendEvent = true;
		final ArrayList<StateChangeEvent> stateChangeEvents = new ArrayList<StateChangeEvent>();

		// no failover checking if we are in zOS hyperswap
		if (!possibleFailoverEvents.isEmpty() && !iszOSHyperSwap())
		{
			Log.info(thisObj, METHOD, "There are events that could indicate external failover");
			final Hashtable<PairExtended, Relationship> failoverPairsQuery = hwQueryPairs(true, !direction, possibleFailoverEvents.keySet());

			for (final Map.Entry<PairExtended, PairEvent> entry : possibleFailoverEvents.entrySet())
			{
				PairExtended pEx = entry.getKey();
				final Relationship reverseRel = failoverPairsQuery.get(pEx);

				// we only care if the target actually exists!
				if (reverseRel != null)
				{
					// Get the pair from DB and refresh it as it may have been updated by other events
					final PairLocal newPair = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
					pEx = new PairExtended(newPair);
					// Any reverse state other than "Defined" counts as failover. The pair moves to
					// "Target Available". It gets IWNR2746E if it was already Suspended; otherwise
					// it gets IWNR2745E and is also marked inconsistent.
					if (!reverseRel.isPairState("Defined"))
					{
						// the role pair is flowing in failover direction and target exists.
						pEx.setNewIsShadowing(false);
						pEx.setNewState("Target Available");
						pEx.setNewPendingState("");
						pEx.setNewPendingReasonCode(0);
						pEx.setNewIsNew(false);

						if ("Suspended".equals(pEx.getState()))
						{
							pEx.setNewMsgID("IWNR2746E", cmdDate);
						}
						else
						{
							pEx.setNewMsgID("IWNR2745E", cmdDate);
							pEx.setNewIsConsistent(false);
						}
						pairsForMsg.add(pEx);

						// treat it as error in order to prevent the check command success message.
						pairError = true;
						updatePairInDB(pEx);

						final StateChangeEvent event = new StateChangeEvent(null, // no event name.
								pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), // pair state
								false, pEx.getTimestamp(), // information about the command that will drive this event.
								pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), // new state information
								true, pEx.getNewTimestamp()); // new command information.
						// These failover events are unnamed. They are queued with the others and
						// delivered after sorting.
						event.setEventName(null);
						stateChangeEvents.add(event);
					}
				}
			}
		}

		// combine the pairs to requery at the target from the different sources
		if (!externalHSSuspendedPairs.isEmpty())
		{
			pairsToQueryAtTarget.putAll(getMaptoRequeryAtTgtIfUnexpectedSuspend(externalHSSuspendedPairs));
		}
		pairsToQueryAtTarget.putAll(getMaptoRequeryAtTgtIfUnexpectedSuspend(allPairsToProcessPairSourceEventMap));

		// see if any of these events indicate that we must verify the target HW to determine
		// if the Suspend is expected
		for (final Map.Entry<PairExtended, PairEvent> entry : allPairsToProcessPairSourceEventMap.entrySet())
		{
			final PairExtended pEx = entry.getKey();
			final PairEvent pairEvent = entry.getValue();

			if (isSuspendedUnexpectedly(pairEvent))
			{
				// we will need to look at target HW to see if potential for UNEXPECTED_SUSPEND
				pairsToQueryAtTarget.put(pEx, pairEvent);
			}
		}

		// pairsToQueryAtTarget should have an entry for all pairs to query at target
		final HashMap<PairExtended, String> targetHWStateMap = new HashMap<>(pairsToQueryAtTarget.size());
		if (!pairsToQueryAtTarget.isEmpty())
		{
			Log.info(thisObj, METHOD, "requerying for pairs at target to determine target hardware state");
			final Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToQueryAtTarget.keySet());

			// Now check all the pairs that need to be queried at target
			for (final Map.Entry<PairExtended, PairEvent> entry : pairsToQueryAtTarget.entrySet())
			{
				final PairExtended pEx = entry.getKey();
				final PairEvent pairEvent = entry.getValue();

				final Relationship reverseRel = revTable.get(pEx);
				if (reverseRel != null)
				{
					targetHWStateMap.put(pEx, reverseRel.getPairState());
				}
				else
				{
					trace(thisObj, METHOD, getPairTracePrefix(pEx) + "failed to query for the pair at the target");
				}
			}
		}

		// now go through all of the pairs and process the event as necessary.
		int throwOutCount = 0;
		for (final Map.Entry<PairExtended, PairEvent> entry : allPairsToProcessPairSourceEventMap.entrySet())
		{
			final PairExtended pEx = entry.getKey();
			final PairEvent pairEvent = entry.getValue();

			final String targetHWState = targetHWStateMap.get(pEx);

			// The pair is skipped when its stored state differs from the state seen when the event
			// was read, because another event has already moved it. Skipped pairs are only counted
			// and logged.
			final PairLocal newPair = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
			if (!pEx.getState().equals(newPair.getState()))
			{
				// immediately throw out the pair if it already changed in the db
				// wait until session manager processes this event and handles it
				throwOutCount++;
				continue;
			}
			// Create a pairExtended version of the newPair for clarity...
			final PairExtended pairEx = new PairExtended(newPair);

			// We need to display the command success message if the initial state was Unknown,
			// except when the last result was IWNR5429E or IWNR5442E.
			if ("Unknown".equals(pairEx.getState()) && (pairEx.getLastResult() != null && !"IWNR5429E".equals(pairEx.getLastResult().getMsgKey())
					&& !"IWNR5442E".equals(pairEx.getLastResult().getMsgKey())))
			{
				pairEx.setNewMsgID("IWNR2071I", cmdDate);
			}
			final ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pairEx, pairEvent.getRelationship(), targetHWState);
			Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + "Information: " + pairLogic);
			String eventName = null;

			if (pairLogic.isDuplicateEvent())
			{
				trace(thisObj, METHOD, getPairTracePrefix(pairEx) + "Duplicate Event, nothing to do.");
				continue;
			}

			pairEx.setNewIsShadowing(pairLogic.isShadowing());
			pairEx.setNewState(pairLogic.getPairState());
			pairEx.setNewPendingState(pairLogic.getPendingState());
			pairEx.setNewIsConsistent(pairLogic.isConsistent());
			pairEx.setNewPendingReasonCode(0);
			pairEx.setNewIsNew(pairLogic.isNew());

			// Group membership is cleared only when the pair falls back to "Defined" unexpectedly.
			if (pairEx.getNewState().equals("Defined") && !pairLogic.isExpected())
			{
				// reset the group membership after the pair transitioned back to Defined
				pairEx.setNewIsInHWConsistencyGroup(false);
			}

			// Saved so a suspend message handled below can undo any change this pair makes to
			// pairError.
			final boolean prevPairError = pairError;

			// Note: be careful here, only overwrite the pairError if the
			// message was a failure.
			if (pairLogic.getLastResultMessage() != null)
			{
				Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + pairLogic.getLastResultMessage());

				pairEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
				if (!pairEx.getLastResult().isSuccessful())
				{
					pairsForMsg.add(pairEx);
					pairError = pairEx.getLastResult().isError();
				}
			}
			// Update the suspend reason if there is one to update.
			if (pairLogic.getSusReason() != -3)
			{
				// only set if we have a valid value...
				pairEx.setNewSusReasonCode(String.valueOf(pairLogic.getSusReason()));

				// Show the command message for suspend events...
				Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + pairEx.getLastResult());

				// For every reason except 15, the message is logged for this pair alone. The pair
				// is also taken out of the parent message and pairError is restored, so only
				// reason 15 stays in the combined message.
				if (pairLogic.getSusReason() != 15)
				{// exclude 0F
					RMCmdResult lastResult = new RMCmdResult(pairEx.getLastResult().getMsgKey(), pairEx.getLastResult().getInserts(), pairEx.getLastResult().getBaseDate());
					lastResult.setSession(sessionName);
					Log.message(thisObj, METHOD, lastResult);

					// reset the state of the individual pair so as no longer to build a master
					// message containing this pair's "error" message - unless it's reason code 0F
					pairsForMsg.remove(pairEx);
					pairError = prevPairError;
				}
			}
			if (pairLogic.getDoFreeze())
			{
				Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + "NOTICE: This pair had an error that is going to cause a freeze.");
				// This name marks the event that may trigger a freeze. Only the first such event
				// in a call keeps it.
				eventName = "UNEXPECTED Suspend";
			}

			// Update the pair state!
			updatePairInDB(pairEx);

			// Entering "Prepared" records an out-of-sync count of 0 at the current time.
			if ("Prepared".equals(pairEx.getNewState()))
			{
				final PairLocal pairLocal = findPairFromRepository(pairEx.getSourceID(), pairEx.getTargetID(), sessionName);
				pairLocal.addOutOfSyncCount(0L, System.currentTimeMillis());
			}

			// send the state change event
			final boolean oldIsError = CmdResult.parseResultType(pairEx.getOldMessageID()) != 0;
			final boolean newIsError = CmdResult.parseResultType(pairEx.getMostRecentMsgID()) != 0;

			final StateChangeEvent event = new StateChangeEvent(eventName, pairEx.getState(), pairEx.getIsConsistent(), // current state information
					pairEx.getIsShadowing(), // current state information
					oldIsError, pairEx.getTimestamp(), // information about the command that will drive this event.
					pairEx.getNewState(), pairEx.getNewIsConsistent(), // new state information
					pairEx.getNewIsShadowing(), // new state information
					newIsError, pairEx.getNewTimestamp()); // new command information.
			event.setSequenceName(this.getSequenceName());

			if ("UNEXPECTED Suspend".equals(eventName))
			{
				// The first unexpected suspend is sent at once, before sorting and before every
				// other event. Any later ones lose their name and go into the sorted queue, so the
				// listener sees only one named freeze trigger per call.
				if (firstUnexpectedSuspendEvent)
				{
					firstUnexpectedSuspendEvent = false;
					listener.stateChangeEvent(getRefToDriverLocal(), event);
				}
				else
				{
					debug(thisObj, METHOD, "Additional UNEXPECTED_SUSPEND event will not be sent, sending on without event name");
					event.setEventName(null);
					stateChangeEvents.add(event);
				}
			}
			else
			{
				stateChangeEvents.add(event);
			}
		} // end of for loop

		if (throwOutCount > 0)
		{
			Log.info(this, METHOD, "throwOutCount = " + throwOutCount);
		}

		// Events are ordered by freeze priority before delivery. This includes the failover events
		// built earlier.
		Collections.sort(stateChangeEvents, new FreezeEventPriorityComparator());

		// and now go back to the session manager state logic engine with the events
		for (final StateChangeEvent sce : stateChangeEvents)
		{
			if (sce == null)
			{
				continue;
			}
			listener.stateChangeEvent(getRefToDriverLocal(), sce);
		}

		// Now check to see if we have to show a pair message..
		if (!pairsForMsg.isEmpty())
		{
			final CmdResult[] pairResults = ResultPackage.cmdExit(pairsForMsg, false, null, cmdDate);
			// A parent message is logged only if some pair result was produced. It is IWNR2099E
			// when pairError is set and IWNR2098W otherwise.
			if (pairResults.length != 0)
			{
				String parentMsg = "IWNR2098W";
				if (pairError)
				{
					parentMsg = "IWNR2099E";
				}

				final RMCmdResult result = new RMCmdResult(parentMsg, new String[]
				{ sessionName }, pairResults);

				// Always set the session so the correct routing is done...
				result.setSession(sessionName);
				Log.message(this, METHOD, result);
			}
		}

		// The count leaves out the unexpected suspend event that was sent immediately.
		exit(this, METHOD, "Processed: " + stateChangeEvents.size());
	}

	/**
	 * Checks whether the event is a suspend event for a sequence that is manageable by
	 * hyperswap while disconnected from IOS.
	 *
	 * @param pairEvent
	 *          the event to check
	 * @return true if the event is such a suspend event; false otherwise.
	 */
	private boolean suspendEventAfterIOSDisconnectedAndHSEnabled(final PairEvent pairEvent)
	{
		final String METHOD = "suspendEventAfterIOSDisconnectedAndHSEnabled";

		// check if session is a hyperswap session, IOS in not connected and this is a suspend event!
		final ZOSHyperswapManager zosHSManager = getZOSHSM();
		// Requires session and sequence names, a hyperswap manager, a sequence it can manage, IOS
		// disconnected, and a suspend event. If any of these is missing, the answer is false.
		if (null != sessionName && null != sequenceName
				&& null != zosHSManager
				&& zosHSManager.isManageableByHyperswap(sessionName, sequenceName)
				&& !getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected()
				&& pairEvent.isSuspendEvent())
		{
			exit(this, METHOD, "Process as target since HS enabled but disconnected from IOS. Return true.");
			return true;
		}
		return false;
	}

	/**
	 * Overridable source of the hyperswap manager. A null result makes the IOS-disconnected check
	 * answer false.
	 */
	protected ZOSHyperswapManager getZOSHSM()
	{
		return CSM.getZoshm();
	}

	/**
	 * Get the map of pairs to requery at target if the state of the pair is suspended unexpected
	 *
	 * @param pairsToProcess
	 *          the pairs and their events to check
	 * @return the pairs whose events indicate an unexpected suspend
	 */
	HashMap<PairExtended, PairEvent> getMaptoRequeryAtTgtIfUnexpectedSuspend(final HashMap<PairExtended, PairEvent> pairsToProcess)
	{
		// Builds a new map and leaves the input unchanged. An empty input gives an empty map.
		final String METHOD = "getMaptoRequeryAtTgtIfUnexpectedSuspend";
		entry(this, METHOD);
		final HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<PairExtended, PairEvent>();
		for (final Map.Entry<PairExtended, PairEvent> entry : pairsToProcess.entrySet())
		{
			final PairExtended pEx = entry.getKey();
			final PairEvent pairEvent = entry.getValue();

			if (isSuspendedUnexpectedly(pairEvent))
			{
				// we will need to look at target HW to see if potential for UNEXPECTED_SUSPEND
				pairsToQueryAtTarget.put(pEx, pairEvent);
			}
		}
		exit(this, METHOD, "Num pairs to requery: " + pairsToQueryAtTarget.size());
		return pairsToQueryAtTarget;
	}

	/**
	 * True only for set HyperswapOptions with IOS connected, and then only if the sequence is
	 * hyperswapable.
	 */
	private boolean iszOSHyperSwap()
	{
		Options opt = CSM.getZoshm().getHyperswapOptions(getStateMgr(), getSequenceName());
		if ((opt != null)
				&& (opt instanceof HyperswapOptions)
				&& ((HyperswapOptions)opt).isSet()
				&& getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected())
		{
			return getStateMgr().getCopyRules().getSequence(sequenceName).isHyperswapable();
		}
		return false;
	}

	private boolean iszOSHF()
	{
		return (getStateMgr().isZOSHardenedFreezeSet(getSequenceName())
				&& getStateMgr().getCopyRules().getSequence(getSequenceName()).isHyperswapable());
	}

	/**
	 * Check if the event should be processed as target.
	 *
	 * @return true if the event should be processed as target; false otherwise.
	 */
	protected boolean eventShouldBeProcessedAsTarget(final PairEvent event)
	{
		// The event must carry a relationship, because its source is read without a null check.
		final String METHOD = "eventShouldBeProcessedAsTarget";

		final PairLocal pair = event.getPair();
		final Relationship hwRelationship = event.getRelationship();
		final String hwPairSrcID = hwRelationship.getSource().toString();

		final String pairTracePrefix = getPairTracePrefix(pair);

		// A pair already in "Target Available" is never treated as a failover candidate again.
		if ("Target Available".equals(pair.getState()))
		{
			return false;
		}

		// if this pair is reported at the target and the SUSPEND event
		// considering the pair direction the event could indicates the
		// potential a external TARGET/failover situation...Check it out.
		if (hwPairSrcID.equals(pair.getSourceID()) != getSequenceDirection()
				&& hwRelationship.getPairState().equals("SUSPENDED"))
		{
			// This is reached when the hardware source equals the pair source while direction is
			// false, or differs while it is true, and the hardware reports SUSPENDED.
			Log.info(this, METHOD, pairTracePrefix + " Detected potential external failover condition");
			return true;
		}
		return false;
	}

}
