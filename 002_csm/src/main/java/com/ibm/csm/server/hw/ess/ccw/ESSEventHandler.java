package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSSession;
import com.ibm.csm.common.hw.base.ess.ESSSessionMember;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.events.PathUpdateEvent;
import com.ibm.csm.common.hw.events.ess.ESSSessionEvent;
import com.ibm.csm.common.hw.events.ess.ESSSessionMemberEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ConcurentRefreshCache;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.events.AsyncPPRCStatusEvent;
import com.ibm.ess.api.events.BulkEvent;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.events.EventLostEvent;
import com.ibm.ess.api.events.EventLssUpdate;
import com.ibm.ess.api.events.EventPathUpdate;
import com.ibm.ess.api.events.EventReconfig;
import com.ibm.ess.api.events.FlashCopyEvent;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.events.PPRCEvent;
import com.ibm.ess.api.events.SessionEvent;
import com.ibm.ess.api.events.VolumeRepositoryEvent;
import com.ibm.ess.api.events.WrappedEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class handles sending out all events.
 */

final class ESSEventHandler extends Thread implements IEventListener {
	/**
	 * Monitor of the ESSStateMonitor
	 */
	private final ESSStateMonitor stateMonitor;

	/**
	 * Flag that tells this thread to run, or to shut down.
	 */
	private volatile boolean threadRunning = false;

	/**
	 * List of events that must be processed.
	 */
	private final List<Event> eventList;

	/**
	 * Subagent used to populate the element catalog.
	 */
	private ConfigEventPopulator ecPopulator = null;

	/**
	 * Hardware client used to hit box storage managers
	 */
	private HardwareClient hwClient = null;
	
	/**
	 * run() waits on this while the queue is empty; eventOccured and stopThread wake it.
	 */
	private final ConcurentRefreshCache eventAdded;

	/**
	 * Constructs an <code>ESSEventHandler</code>.
	 *
	 * @param  stateMonitor  The <code>ESSStateMonitor</code> this thread is running
	 *                       under.
	 * @param  hwClient      To query boxes.
	 */
	ESSEventHandler(final ESSStateMonitor stateMonitor, final HardwareClient hwClient) {
		super("ESSEventHandler");
		this.hwClient = hwClient;
		this.stateMonitor = stateMonitor;
		this.eventList = Collections.synchronizedList(new LinkedList<Event>());
		
		//start a thread that populates the element catalog after some time.
		ecPopulator = new ConfigEventPopulator();
		// The populator is started here, before this thread itself is started. Its first populate
		// comes after a one-minute sleep, and stopThread() stops it.
		ecPopulator.start();
		
		eventAdded = new ConcurentRefreshCache();
		eventAdded.turnCacheNotifyOn();
	}

	/**
	 * This is called when an event occurs. This method adds the event to a list of
	 * events and wakes up the event handler thread.
	 *
	 * @param  theEvent  The event that occured.
	 */
	public void eventOccured(final Event theEvent) {
		// The list is synchronized because callers add entries here while run() removes them on
		// this thread.
		eventList.add(theEvent);
		eventAdded.callNotify();
	}

	/**
	 * This method handles the events and determines what kind of event it is,
	 * converts that event into an event the 5specWorld can understand and sends out
	 * a DeviceEvent to whoever is listening for events.
	 *
	 * @param  theEvent  The event that occured.
	 *
	 * @return  True if the event was successfully handled and false if the event was
	 *          not successfully handled.
	 */
	private boolean handleEvent(final Event theEvent) {
		HWLog.log.trace(this,
				"handleEvent",
				new StringBuffer("Entering handle event ")
						.append(theEvent.getClass().toString()).append(":")
						.append(theEvent.getEventType()).toString());
		/* Refresh ElementCatalog on a ReConfig event */
		if ((theEvent instanceof EventReconfig) || (theEvent instanceof EventLssUpdate)) {
			HWLog.log.trace(this,
					"handleEvent",
					new StringBuffer("received a EventReconfig event notifying populateElementCatalog: ")
							.append(theEvent.toString()).toString());
			/*
			 * ecPopulator thread will be called to update the catalog but this thread will
			 * return undisturbed.
			 */
			ecPopulator.refresh();
			HWLog.log.trace(this,
					"handleEvent",
					new StringBuffer("finished notifying populateElementCatalog: ")
							.append(theEvent.toString()).toString());
		} else
		/* Send out an CSMPathUpdateEvent for Event Path Update events */
		if (theEvent instanceof EventPathUpdate) {
			/*
			 * If you enter here then you received an event path update for an unsolicited
			 * ESS configuration or some other unknown reason
			 */
			if (theEvent.getEventType() == 62) {
				// Only type 62 sends a PathUpdateEvent; the path refresh below runs for every
				// EventPathUpdate.
				HWLog.log.trace(this,
						"handleBulkEvent",
						new StringBuffer("(").append(stateMonitor.getBoxName())
								.append(") Event Path Update recieved, sending event.")
								.toString());
				stateMonitor.sendEvent(new PathUpdateEvent(stateMonitor.getBoxName()));
			}
			/*
			 * if path update event was recieved mark all ESS path statuses as want
			 * revalidate and notify the pathRefresh thread.
			 */
			stateMonitor.pathRefresh();
		} else
		/* If the event was a connection event then treat it as such. */
		if (theEvent instanceof EventConnection) {
			return handleConnectionEvent((EventConnection) theEvent);
		} else
		/* Convert the ESS specific event into a generic CSM event. */
		if (theEvent instanceof BulkEvent) {
			return handleBulkEvent((BulkEvent) theEvent);
		} /* handle wrapped event */
		else if (theEvent instanceof WrappedEvent) {
			final WrappedEvent wrapper = (WrappedEvent) theEvent;
			// Only wrapped type 1 is forwarded, and its payload must be a BaseEvent or the cast
			// throws. Other types are logged and dropped.
			if (wrapper.getWrappedType() == 1) {
				final BaseEvent baseEvent = (BaseEvent) wrapper.getWrappedObject();
				stateMonitor.sendEvent(baseEvent);
			} else {
				HWLog.log.trace(this,
						"handleEvent",
						"WrappedEvent not supported.  WrappedType: " +
								wrapper.getWrappedType());
			}
		} /* If the event was a Event Lost event. */
		else if (theEvent instanceof EventLostEvent) {
			HWLog.log.trace(this,
					"handleEvent",
					"Event lost event occured");
			return handleEventLostEvent((EventLostEvent) theEvent);
		} /* If the event was not a type supported then write a message to the log. */
		else {
			HWLog.log.trace(this,
					"handleEvent",
					new StringBuffer("Event not supported: ").append(theEvent.toString())
							.toString());
		}
		// Every branch except a failed connection event reports success, so only connection events
		// are ever requeued.
		return true;
	}

	/**
	 * Top-level lost events are forwarded as CSM events, while lost events inside a bulk list are
	 * only logged.
	 */
	private boolean handleEventLostEvent(final EventLostEvent theEvent) {
		final com.ibm.csm.common.hw.events.EventLostEvent eventLostEvent = new com.ibm.csm.common.hw.events.EventLostEvent(theEvent
				.getEventLostReason());
		
		stateMonitor.sendEvent(eventLostEvent);
		return true;
	}

	/**
	 * Gets the memory map or the hardware layer. Should always return a valid memory
	 * map.
	 *
	 * @return  ESSMemoryMap
	 */
	private ESSMemoryMap getMemoryMap() {
		return (ESSMemoryMap) stateMonitor.getMemoryMap(hwClient);
	}

	/**
	 * This method handles the event if the event is a bulk event. It determines the
	 * bulk event type and performs the required steps to create and send an event of
	 * that type to 5specWorld.
	 *
	 * @param  theEvent  The bulk event that occured.
	 *
	 * @return  True if the event was successfully handled and false if the event was
	 *          not successfully handled.
	 */
	private boolean handleBulkEvent(final BulkEvent theEvent) {
		final Event[] theEventList = theEvent.getBulkEventList();

		/* If we are unable to retreive a list then return. */
		if (theEventList == null) {
			HWLog.log.trace(this,
					"handleBulkEvent(BulkEvent)",
					new StringBuffer("(").append(stateMonitor.getBoxName())
							.append(") The bulk event list was null for the event ")
							.append(theEvent.toString()).toString());
			// A null list counts as handled, so the event is not requeued.
			return true;
		}

		final int arrLen = theEventList.length;

		/* If the array of events is empty then return. */
		if (arrLen == 0) {
			HWLog.log.warning(this,
					"handleBulkEvent(BulkEvent)",
					new StringBuffer("(").append(stateMonitor.getBoxName())
							.append(") The bulk event list contained NO events").toString());
			return true;
		}

		HWLog.log.debug(this,
				"handleBulkEvent(BulkEvent)",
				new StringBuffer("(").append(stateMonitor.getBoxName())
						.append(") The bulk event list contains ").append(arrLen)
						.append(" events").toString());

		for (int i = 0; i < arrLen; i++) {
			HWLog.log.debug(this,
					"handleBulkEvent(BulkEvent)",
					new StringBuffer("(").append(stateMonitor.getBoxName())
							.append(") Event occurred: ").append(theEventList[i].toString())
							.toString());

			/* Handle different types of events */
			switch (theEventList[i].getEventType()) {

				/* Device path status restored: revalidate and populate the catalog. */
				case 19 :
					// Type 19 only adds this log line and then does the same as 67.
					HWLog.log.info(this,
							"handleBulkEvent(BulkEvent)",
							"device path status was restored, revalidate and populate");
					// falls through
				case 67 :
					stateMonitor.setRevalidateOption(true);
					stateMonitor.populateElementCatalog();
					break;

				/* Handle a FlashCopy Event. */
				case 60 : {
					final FlashCopyEvent fcEvent = (FlashCopyEvent) theEventList[i];
					final ESSVolumeIdentification sourceVolume = ESSStateMonitor
							.buildEssVolume(fcEvent.getSourceVolume());
					final ESSVolumeIdentification targetVolume = ESSStateMonitor
							.buildEssVolume(fcEvent.getTargetVolume());
					final ESSPITRelationship theRelationship = new ESSPITRelationship(sourceVolume,
																					 targetVolume);
					theRelationship.setAsyncSequenceNumber(fcEvent.getFcSequenceNumber());
					theRelationship.setNumberOutOfSync(fcEvent.getNumOutOfSyncTracks());

					if (fcEvent.isPersistent()) {
						// Copy type 4 for a persistent relationship, 5 otherwise.
						theRelationship.setCopyType(4);
					} else {
						theRelationship.setCopyType(5);
					} /* end if */

					final int subType = fcEvent.getEventSubtype();

					// Subtypes 1, 2 and 4 mark an established pair. Subtype 3 and any unknown
					// subtype both give state 0 and "Defined"; an unknown one is also logged.
					if ((subType == 1) ||
							(subType == 2) ||
							(subType == 4)) {
						theRelationship.setSourceState(1);
						theRelationship.setTargetState(1);
						theRelationship.setPairState("PIT_ESTABLISHED");
					} else if (subType == 3) {
						theRelationship.setSourceState(0);
						theRelationship.setTargetState(0);
						theRelationship.setPairState("Defined");
					} else {
						HWLog.log.trace(this,
								"handleBulkEvent(BulkEvent)",
								new StringBuffer("(").append(stateMonitor.getBoxName())
										.append(") Invalid event subtype for the event: ")
										.append(fcEvent.toString()).toString());
						theRelationship.setSourceState(0);
						theRelationship.setTargetState(0);
						theRelationship.setPairState("Defined");
					} /* end if */

					if (fcEvent.isBackGroundCopyActive()) {
						theRelationship.addCopyMode(10);
					} /* end if */

					if (fcEvent.isChangeRecordingEnabled()) {
						theRelationship.addCopyMode(11);
					} /* end if */

					if (fcEvent.isRevertible()) {
						theRelationship.addCopyMode(13);
					} /* end if */

					if (fcEvent.isSrcWriteInhibited()) {
						theRelationship.addCopyMode(14);
					} /* end if */

					if (fcEvent.isTargetWriteInhibited()) {
						theRelationship.addCopyMode(15);
					} /* end if */

					int pairEventType = 3;

					if (fcEvent.isSource()) {
						// isSource wins if both flags are set; neither gives event type 3.
						pairEventType = 1;
					} else if (fcEvent.isTarget()) {
						pairEventType = 2;
					} /* end if */

					final PairStateChangeEvent pairEvent = new PairStateChangeEvent(pairEventType,
																				theRelationship,
																				convertEventSubtypeToPairEventReason(subType));
					stateMonitor.sendEvent(pairEvent);
					HWLog.log.debug(this,
							"handleBulkEvent(BulkEvent)",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") FC Pair Event: ").append(pairEvent).toString());

					break;
				} /* End FlashCopy case */

				/* Handle an Copy Services Event. */
				case 61 : {
					final PPRCEvent pprcEvent = (PPRCEvent) theEventList[i];
					final ESSVolumeIdentification sourceVolume = ESSStateMonitor
							.buildEssVolume(pprcEvent.getSourceVolume());
					final ESSVolumeIdentification targetVolume = ESSStateMonitor
							.buildEssVolume(pprcEvent.getTargetVolume());
					final ESSContinuousRelationship theRelationship = new ESSContinuousRelationship(sourceVolume,
																				   targetVolume);
					theRelationship.setNumberOutOfSync(pprcEvent.getOutOfSyncTracks());
					theRelationship.setStateChangeReasonCode(pprcEvent.getSuspendReasonCode());
				
					if (pprcEvent.isSynchronous()) {
						// Copy type 3 for synchronous, 2 otherwise.
						theRelationship.setCopyType(3);
					} else {
						theRelationship.setCopyType(2);
					} /* end if */

					int pprcState = 0;
					String pairState = "Defined";
					int pairEventType = 3;
					boolean wasSourceSuspend = false;

					// Source-side states 2, 1 and 4 give event type 1, and target-side 8, 16 and
					// 32 give type 2. An unlisted state leaves 0, "Defined" and type 3.
					switch (pprcEvent.getPprcState()) {

						/*
						 * Case the state is synchronizing.
						 */
						case 2 :
							pprcState = 1;
							pairState = "SYNCHRONIZING";
							pairEventType = 1;
							break;

						/*
						 * Case the state is Duplex.
						 */
						case 1 :
							pprcState = 3;
							pairState = "DUPLEX";
							pairEventType = 1;
							break;

						/*
						 * Case the state is suspended.
						 */
						case 4 :
							pprcState = 2;
							pairState = "SUSPENDED";
							pairEventType = 1;
							// Only a source-side suspend can raise the priority; a target suspend
							// (32) always goes out at the default priority.
							wasSourceSuspend = true;
							break;

						/*
						 * Case the state is Target Duplex
						 */
						case 8 :
							pprcState = 3;
							pairState = "DUPLEX";
							pairEventType = 2;
							break;

						/*
						 * Case the state is Target Synchronizing
						 */
						case 16 :
							pprcState = 1;
							pairState = "SYNCHRONIZING";
							pairEventType = 2;
							break;

						/*
						 * Case the state is Target Suspended
						 */
						case 32 :
							pprcState = 2;
							pairState = "SUSPENDED";
							pairEventType = 2;
							break;

						default :
							break;

					} /* end switch */

					// Source and target get the same state value.
					theRelationship.setSourceState(pprcState);
					theRelationship.setTargetState(pprcState);
					theRelationship.setPairState(pairState);

					if (pprcEvent.getFirstPassState() == 1) {
						theRelationship.addCopyMode(17);
					} /* end if */

					if (pprcEvent.isExtendedDistance()) {
						// Modes 11 and 13 are also used in the FlashCopy case, there for different
						// flags.
						theRelationship.addCopyMode(11);
					} /* end if */

					if (pprcEvent.isSecondaryReadEnabled()) {
						theRelationship.addCopyMode(12);
					} /* end if */

					// These two accessors return int; only the value 1 counts as enabled.
					if (pprcEvent.isSourceCascadingEnabled() == 1) {
						theRelationship.addCopyMode(13);
					} /* end if */

					if (pprcEvent.isTargetCascadingEnabled() == 1) {
						theRelationship.addCopyMode(14);
					} /* end if */

					if (pprcEvent.isTrustedPrimedForResync()) {
						theRelationship.addCopyMode(16);
					} /* end if */

					if (pprcEvent.isEligibleForAutoUnsuspend()) {
						theRelationship.addCopyMode(15);
					} /* end if */

					if (pprcEvent.isCriticalWriteState()) {
						theRelationship.addCopyMode(21);
					} /* end if */

					if (pprcEvent.isPPRCConsistencyGroup()) {
						theRelationship.addCopyMode(24);
					} /* end if */

					// Mode 25 is added when the path is not active.
					if (!pprcEvent.isPPRCPathActive()) {
						theRelationship.addCopyMode(25);
					} /* end if */

					if (pprcEvent.isPrimaryVolAddressed()) {
						theRelationship.addCopyMode(26);
					} /* end if */

					if (pprcEvent.isSecondaryAllowed()) {
						theRelationship.addCopyMode(27);
					} /* end if */

					if (pprcEvent.isSecRequestRetransmission()) {
						theRelationship.addCopyMode(28);
					} /* end if */

					if (pprcEvent.isSuspendConsistencyGroup()) {
						theRelationship.addCopyMode(29);
					} /* end if */

					if (pprcEvent.isVPDSet()) {
						theRelationship.addCopyMode(30);
					} /* end if */

					final PairStateChangeEvent pairEvent = buildPairStateChangeEvent(pairEventType,
																				  theRelationship,
																				  pprcEvent,
																				  wasSourceSuspend);
					stateMonitor.sendEvent(pairEvent);
					HWLog.log.debug(this,
							"handleBulkEvent(BulkEvent)",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") PPRC Pair Event: ").append(pairEvent).toString());

					break;
				} /* End Copy Services case */

				case 62 : {
					HWLog.log.trace(this,
							"handleBulkEvent(BulkEvent)",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") Event Path Update recieved, sending event.")
									.toString());
					// Unlike the top-level EventPathUpdate, a type 62 element always sends the
					// event and refreshes paths.
					stateMonitor.sendEvent(new PathUpdateEvent(stateMonitor.getBoxName()));
					stateMonitor.pathRefresh();
					break;
				} /* end Event Path Update case */

				case 69 : {

					final VolumeRepositoryEvent essRepoEvent = (VolumeRepositoryEvent) theEventList[i];

					final EssInfo ess = essRepoEvent.getEss();
					final String essName = ESSStateMonitor.buildEssName(ess.getEssType(),
							ess.getEssSequence());
					final com.ibm.csm.common.hw.events.VolumeRepositoryEvent volumeRepoEvent = new com.ibm.csm.common.hw.events.VolumeRepositoryEvent(essRepoEvent.getEventSubtype(),
																						   essName,
																						   ess.getWWNN(),
																						   essRepoEvent.getExtentPoolNumber(),
																						   essRepoEvent.getPercentFull(),
																						   ESSElementCreator
																								   .getEssElementID(essName));

					stateMonitor.sendEvent(volumeRepoEvent);
					HWLog.log.debug(this,
							"handleBulkEvent(BulkEvent)",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") Volume Repository Event: ")
									.append(volumeRepoEvent.toString()).toString());

					break;
				} /* End Volume Repository case */

				case 80 : {

					final EventLostEvent lostEvent = (EventLostEvent) theEventList[i];
					// Logged only, not forwarded.
					HWLog.log.info(this,
							"handleBulkEvent(BulkEvent)",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") Event Lost Event: ").append(lostEvent.toString())
									.append(", RC=").append(lostEvent.getEventLostReason())
									.toString());
					break;
				} /* end Event Lost Event case */

				default : {
					/* handle a supported csm event */
					if (theEventList[i] instanceof SessionEvent) {

						final SessionEvent sessionEvt = (SessionEvent) theEventList[i];
						final int[] volumeArr = sessionEvt.buildChangedVolumeArray();
						final int volArrLen = volumeArr.length;
						final ESSVolumeIdentification[] essVols = new ESSVolumeIdentification[volArrLen];
						final String essName = ESSStateMonitor.buildEssName(sessionEvt
								.getSessionEss().getEssType(), sessionEvt.getSessionEss()
								.getEssSequence());
						long essWwnn = sessionEvt.getSessionEss().getWWNN();

						// A non-positive WWNN falls back to this box's machine WWNN from the
						// memory map. If that fails, the original value is kept.
						if (essWwnn <= 0) {
							try {
								final ESSConfig essConfig = getMemoryMap().getEssBitmap();
								if (essConfig == null) {
									HWLog.log.warning(this,
											"handleBulkEvent(BulkEvent)",
											"ESSConfig is null");
								} else {
									essWwnn = essConfig.getMachineWWNN();
								}
							} catch (final Exception ex) {
								HWLog.log.exception(this,
										"handleBulkEvent(BulkEvent):"
												+ "Unexpected Exception getting ESS WWNN",
										ex);
							}

						}
						final int lssNum = sessionEvt.getLssNumber();
						final int ssid = sessionEvt.getSsid();

						// Every changed volume shares the event's ESS name, SSID and LSS. An empty
						// array gives a member with no volumes.
						for (int volIndex = 0; volIndex < volArrLen; volIndex++) {
							essVols[volIndex] = new ESSVolumeIdentification(essName, ssid, lssNum, volumeArr[volIndex]);
						}

						final ESSSessionMemberEvent memEvent = new ESSSessionMemberEvent(sessionEvt.getEventType(),
																			   new ESSSessionMember(sessionEvt
																					   .getSessionType(),
																							   sessionEvt.getSessionNumber(),
																							   essName,
																							   essWwnn,
																							   lssNum,
																							   ssid,
																							   essVols,
																							   sessionEvt.getEventType()));

						stateMonitor.sendEvent(memEvent);
						HWLog.log.debug(this,
								"handleBulkEvent(BulkEvent)",
								new StringBuffer("(").append(stateMonitor.getBoxName())
										.append(") Async Session Member Event: ")
										.append(memEvent).toString());

					} else if (theEventList[i] instanceof AsyncPPRCStatusEvent) {
						final AsyncPPRCStatusEvent asyncEvent = (AsyncPPRCStatusEvent) theEventList[i];
						final String masterEssName = ESSStateMonitor.buildEssName(asyncEvent
								.getMasterESS().getEssType(), asyncEvent
								.getMasterESS().getEssSequence());
						long masterWwnn = asyncEvent.getMasterESS().getWWNN();

						if (masterWwnn <= 0) {
							try {
								final ESSConfig essConfig = getMemoryMap().getEssBitmap();
								if (essConfig == null) {
									HWLog.log.warning(this,
											"handleBulkEvent(BulkEvent)",
											"ESSConfig is null");
								} else {
									masterWwnn = essConfig.getMachineWWNN();
								}
							} catch (final Exception ex) {
								HWLog.log.exception(this,
										"handleBulkEvent(BulkEvent):"
												+ "Unexpected Exception getting source WWNN", ex);
							}
						}
						// Without a subordinate ESS the session carries a null name and WWNN -1.
						String subEssName = null;
						long subEssWwnn = -1;

						if (asyncEvent.getSubordinateEss() != null) {
							subEssName = ESSStateMonitor.buildEssName(asyncEvent
									.getSubordinateEss().getEssType(),
																				asyncEvent
																						.getSubordinateEss()
																						.getEssSequence());
							subEssWwnn = asyncEvent.getSubordinateEss().getWWNN();

							// A non-positive subordinate WWNN is looked up by name through the
							// hardware layer. On failure the original value is kept.
							if (subEssWwnn <= 0) {
								try {
									subEssWwnn = ((ESSHardwareLayer) stateMonitor
											.getHardwareLayer())
											.findEssWwnn(subEssName);
								} catch (final Exception ex) {
									HWLog.log.exception(this,
											"handleBulkEvent(BulkEvent):"
													+
													"Unexpected Exception getting subordinate WWNN",
											ex);
								}
							}
						}

						final ESSSessionEvent sessionEvent = new ESSSessionEvent(asyncEvent.getEventType(),
																		   new ESSSession(asyncEvent
																				   .getSessionType(),
																						  masterEssName,
																						  masterWwnn,
																						  asyncEvent
																								  .getSessionNumber(),
																						  asyncEvent
																								  .getAsyncPprcState(),
																						  asyncEvent
																								  .getAsyncPprcFatalReason(),
																						  subEssName,
																						  subEssWwnn));

						stateMonitor.sendEvent(sessionEvent);
						HWLog.log.debug(this,
								"handleBulkEvent(BulkEvent)",
								new StringBuffer("(").append(stateMonitor.getBoxName())
										.append(") Async Session Event: ").append(sessionEvent)
										.toString());

					} else {
						HWLog.log.trace(this,
								"handleBulkEvent(BulkEvent)",
								new StringBuffer("(").append(stateMonitor.getBoxName())
										.append(") Unsupported Event: ")
										.append(theEventList[i].toString()).toString());
					} /*
						 * end if then else
						 */
				} /* End default case */
			} /* End switch */
		}
		return true;
	} /* End method handleBulkEvent */

	private void wakeUpElementCatalog() {
		try {
			// Throwable is caught so a catalog refresh failure does not stop the device event from
			// being sent.
			hwClient.getBoxManager().getElementCatalogPopulator().refresh();
	    } catch (final Throwable ex) {
	        HWLog.log.exception(this,
	                "wakeUpElementCatalog", ex);
	    }
	}	

	/**
	 * Handles connection events (path online, path offline, etc).
	 *
	 * @param  theEvent  The connection event to handle.
	 *
	 * @return  True if the event was successfully handled, and false if the event was
	 *          not handled successfully.
	 */
	private boolean handleConnectionEvent(final EventConnection theEvent) {
		final int eventType = theEvent.getEventType();
		int deviceEvent = 0;
		int[] lssInfo = null;

		switch (eventType) {
			// Part 1: mapping from CSM internal event to 5GA specific event.
			case 19 :
				/*
				 * A LSS path reconnected. Waking up Element Catalog to update the catalog
				 * immediately.
				 */
				HWLog.log.debug(this,
						"handleEvent(Event)",
						"LSS Path reconnected " +
								"waking up Element catalog");
				// falls through
			case 120 : {
				// Types 19 and 120 both map to device event 10; 19 only adds a log line.
				deviceEvent = 10;
				//call update element  catalog
				wakeUpElementCatalog();
				break;
			}

			case 100 : {
				// Type 100 also refreshes the cluster LSS configuration. This needs hwClient to be
				// an ESSHardwareClient, otherwise the cast throws and run() drops the event.
				deviceEvent = 2;
				//call update element  catalog
				wakeUpElementCatalog();
				// refresh the cluster info
                ((ESSHardwareClient) hwClient).getESSAPIClient().runClusterLSSConfig();
                break;
			}

			case 101 : {
				deviceEvent = 1;
				break;
			}

			case 102 : {
				deviceEvent = 16;
				break;
			}

			case 110 :
				deviceEvent = 4;
				// A null bitmap here, as for 111, sends one device-level event instead of one
				// event per LSS.
				lssInfo = theEvent.getLssBitmap();
				break;

			case 111 :
				deviceEvent = 3;
				lssInfo = theEvent.getLssBitmap();
				if (lssInfo == null) {
					HWLog.log.warning(this,
							"handleEvent(Event)",
							"LSS event with null bitmap: " + theEvent.toString());
				}
				break;

			case 121 : {
				deviceEvent = 9;
				break;
			}

			default :
				HWLog.log.warning(this,
						"handleEvent(Event)",
						new StringBuffer("(").append(stateMonitor.getBoxName())
								.append(") Invalid event type of ").append(eventType)
								.append(" for the event ").append(theEvent.toString())
								.toString());
				// Unknown types count as handled and are not retried.
				return true;
		}
		
		final ESSMemoryMap memMap = getMemoryMap();
		String essName = null;

		if (memMap == null) {
			HWLog.log.debug(this,
					"handleEvent(Event)",
					new StringBuffer("(").append(stateMonitor.getBoxName())
							.append(") The memory map is null: ")
							.append(theEvent.toString()).toString());
			// With no memory map or no config bitmap, the name comes from the hardware location
			// instead.
			essName = getEssNameFromDb();
			if (essName == null) {
				HWLog.log.warning(this,
						"handleEvent(Event)",
						new StringBuffer("(").append(stateMonitor.getBoxName())
								.append(") The ESS name was null; will not be able to send the event ")
								.append(theEvent.toString()).toString());
				// Returning false makes run() requeue this event and retry it every 15 seconds
				// until an ESS name can be found. All later events are held up meanwhile.
				return false;
			}
		} else {
			final ESSConfig essConfig = memMap.getEssBitmap();

			if (essConfig == null) {
				HWLog.log.debug(this,
						"handleEvent(Event)",
						new StringBuffer("(").append(stateMonitor.getBoxName())
								.append(") The ESS configuration bitmap is null: ")
								.append(theEvent.toString()).toString());

				essName = getEssNameFromDb();
				if (essName == null) {
					HWLog.log.warning(this,
							"handleEvent(Event)",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") The ESS name was null; will not be able to send the event ")
									.append(theEvent.toString()).toString());
					return false;
				}
			} else {
				essName = essConfig.getEssName();
			}
		}
		HWLog.log.trace(this,
				"handleEvent(Event)",
				"EssName=" + essName);

		// If it's not an LSS event, send a device level event.
		if (lssInfo == null) {

			final String essElementID = ESSElementCreator.getEssElementID(essName);
			if (deviceEvent == 1) {
				// Device event 1 logs IWNH1037E, drops the connection and then probes the device
				// itself.
				HWLog.log.message(this,
						"handleConnectionEvent()",
						new CmdResult("IWNH1037E",
								new String[]{essElementID,
										getHardwareClient().getHardwareLocationAlias()}));

				if (memMap != null) {
					// Kill the connection to the ESS
					memMap.killDevice(essName);
				}
				// Check if device is really unavailable
				final boolean isDeviceAvailable = stateMonitor.getHardwareLayer()
						.isDeviceAvailable(essName);
				if (isDeviceAvailable) { // the device is still available, override the event
					// The device is still reachable, so event 7 is sent instead of 1 and the
					// catalog is left alone.
					deviceEvent = 7;
				}
				stateMonitor.sendDeviceEvent(deviceEvent,
						essElementID,
						getHardwareClient().getHardwareLocation());

				if (!isDeviceAvailable) { // device is really unavailable update ESS as dead
					// Marks the ESS and its children as not alive in the element catalog.
					final ElementCatalogResult result = CSM.getECMgr()
							.updateLifeofSuperParentAndChildren(false,
									ESSElementCreator.getEssElementID(essName));
					if (result.anyErrorMsgs()) {
						HWLog.log.error(this,
								"handleConnectionEvent()",
								new StringBuffer().append("Failed updating the life of the ESS ")
										.append(essName).append(": ").append(result.toString())
										.toString());
					}
				}

			} else {
				// Other device events go out against the box name rather than the hardware
				// location, and trigger a catalog populate.
				stateMonitor.sendDeviceEvent(deviceEvent,
						essElementID,
						stateMonitor.getBoxName());
				stateMonitor.populateElementCatalog();
			}


		} else { // send an event for each lss

			final int arrLen = lssInfo.length;

			final ESSHardwareLayer essHwl = (ESSHardwareLayer) stateMonitor.getHardwareLayer();

			for (int i = 0; i < arrLen; i++) {
				int lssEventType = deviceEvent;
				// For event 3, an LSS that still reports connected gets event 8 instead.
				if (deviceEvent == 3 && 
						essHwl.isDeviceLssConnected(essName, lssInfo[i])) {
						lssEventType = 8;
				}
				stateMonitor.sendDeviceEvent(lssEventType,
						ESSElementCreator.getLssElementID(essName, lssInfo[i]),
						getHardwareClient().getHardwareLocation());
			}
		}
		return true;
	}

	/**
	 * Used to access hardware specific functionality
	 *
	 * @return  hardware specific client
	 */
	private HardwareClient getHardwareClient() {
		return hwClient;
	}

	/**
	 * Retrieves the Ess name from the database for hwAlias
	 */
	private final String getEssNameFromDb() {
		final String hwLocation = getHardwareClient().getHardwareLocation();
		HWLog.log.trace(this,
				"getEssNameFromDb()",
				"hwLocation=" + hwLocation);
		// For ESSNI or ZOS locations the name is the text after the last colon, e.g. "ESSNI:a:b"
		// gives "b". No colon gives null, and a trailing colon gives an empty string.
		if (hwLocation.startsWith("ESSNI") || hwLocation.startsWith("ZOS")) {
			//just return the part after the last colon
			final int colon = hwLocation.lastIndexOf(":");
			if (colon == -1) {
				return null;
			} else {
				try {
					return hwLocation.substring(colon + 1);
				} catch (final StringIndexOutOfBoundsException ex) {
					HWLog.log.exception(this,
							"getEssNameFromDb():StringIndexOutOfBoundsException",
							ex);
				}
			}
			return null;
		}
		ServerLocationMapping essInf = null;
		essInf = ServerMappingHelper.getServerLocation(hwLocation);
		if (null == essInf) {
			return null;
		}
		// A username of "UNKNOWN" is treated as no name.
		if ("UNKNOWN".equals(essInf.getUsername())) {
			return null;
		}
		return essInf.getUsername();
	}

	/**
	 * Get the appropriate reason code.
	 *
	 * @param   eventSubtype  The subtype to convert from.
	 *
	 * @return  The reason code corresponding to the subtype.
	 */
	private static final int convertEventSubtypeToPairEventReason(final int eventSubtype) {
		// Subtypes 0 to 4 pass through unchanged; any other value, e.g. 7, gives -1.
		switch (eventSubtype) {
			case 0 :
				return 0;

			case 1 :
				return 1;

			case 2 :
				return 2;

			case 3 :
				return 3;

			case 4 :
				return 4;

			default :
				return -1;

		}
	}

	/**
	 * Catches events and does the appropriate thing. Enter into an infinite loop and
	 * process events until the proper <code>stopThread()</code> method is called, at
	 * this point the thread exits gracefully.
	 *
	 * @see  Thread#run()
	 * @see  #stopThread()
	 */
	@Override
    public void run() {
		HWLog.log.info(this,
				"run()",
				new StringBuffer("(").append(stateMonitor.getBoxName())
						.append(") Starting up event handler...").toString());

		threadRunning = true;

		while (threadRunning) {
			// Are there events to be sent?
			while ((eventList.size() > 0) && threadRunning) {
				final Event theEvent = eventList.remove(0);
				HWLog.log.trace(this,
						"run()",
						new StringBuffer("(").append(stateMonitor.getBoxName())
								.append(") Event has occurred: ").append(theEvent.toString())
								.toString());
				boolean eventResult = true;
				try {
					// Run the event
					if (threadRunning) {
						eventResult = handleEvent(theEvent);
					}
				} catch (final Throwable ex) {
					HWLog.log.exception(this,
							"run():Unknown Exception from handleEvent(..)",
							ex);
					// An event that throws counts as handled and is dropped, so one bad event
					// cannot loop forever. For a bulk event this also drops every element after
					// the one that threw.
					eventResult = true; // Don't requeue the event
				}
				HWLog.log.trace(this, "run", "returned from handling event: eventResult="+eventResult);
				// If the event could not be handled, retry later.
				if (!eventResult) {
					// A failed event goes back to the head of the queue. That way it is retried
					// before any later event and event order is kept. While it keeps failing,
					// every event behind it waits.
					eventList.add(0, theEvent);
					HWLog.log.debug(this,
							"run()",
							new StringBuffer("(").append(stateMonitor.getBoxName())
									.append(") Event failed to send; will try again: theEvent=")
									.append(theEvent.toString()).toString());
					try {
						// A pause of 15000 ms, 15 seconds, before the retry. An interrupt from
						// stopThread ends the pause and leaves the inner loop with the event still
						// at the head of the queue.
						sleep(15000); // The event failed, let's slow down...
					} catch (final InterruptedException ex) {
						Thread.currentThread().interrupt();
						break;
					}
				} /* end event result was false */
			} /* end while events were queued */

			// There are no events, lets wait.
			eventAdded.callWait();
		}
		HWLog.log.info(this,
				"run()",
				new StringBuffer("(").append(stateMonitor.getBoxName())
						.append(") Event handler has been shut down").toString());
	}

	/**
	 * Call just prior to disposing this class. This method is used to end infinite
	 * loops and make sure that this thread exits cleanly.
	 *
	 * @see    #run()
	 */
	public void stopThread() {
		threadRunning = false;
		// Wakes run() from eventAdded.callWait() so it sees the cleared flag.
		eventAdded.callNotifyAll();
		ecPopulator.stopThread();
		// Cuts short the 15-second retry sleep in run(). Only this thread is interrupted; the
		// populator is stopped through its own flag.
		interrupt();
	}

	/**
	 * Create a PairStateChangeEvent. If this event is from an unexpected suspend, then
	 * set the priority to high. Otherwise, set the priority to low.
	 *
	 * @param pairEventType
	 * @param rel
	 * @param pprcEvent
	 * @return
	 */
	private PairStateChangeEvent buildPairStateChangeEvent(final int pairEventType,
																   final ESSContinuousRelationship rel,
																   final PPRCEvent pprcEvent,
																   final boolean wasSourceSuspend) {
		
		// 2 is the default priority; 1 is used only for an unexpected source suspend.
		int eventPriority = 2;
		
		/*
		 * If a suspend was sent send the right priority.
		 */
		if( wasSourceSuspend && unexpectedSuspendEvent(rel))
		{
			eventPriority = 1;
		}
		
		
		 return new PairStateChangeEvent(pairEventType
				 												,rel
				 												,convertEventSubtypeToPairEventReason(pprcEvent.getEventSubtype())
				 												,eventPriority);
		
	}

	/**
	 * Determine if a suspend event was expected. If the pair is currently in the
	 * suspended state in the repository then it is expected. If it isn't it is not
	 * expected.
	 *
	 * @param rel
	 * @return true if it was an unexpected suspend event.
	 */
	private boolean unexpectedSuspendEvent(final ESSContinuousRelationship rel) {
		final Collection<PairLocal> pairCollection = Repository.pair.findPairs(rel.getSource().toString(),
																				   rel.getTarget().toString());
		
		// for all pairs with the source/target lunIds - all should either satisfy the
		// condition or not - we should get only one pair but in case we get multiple
		for (final PairLocal pair : pairCollection) {
			// Any stored pair not in "Suspended" makes the suspend unexpected. When no pair is
			// found, the suspend counts as expected.
			if (!"Suspended".equals(pair.getState())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Subagent used to populate the element catalog when needed
	 */
	class ConfigEventPopulator extends Thread {

		private volatile boolean cePopulatorThreadRunning = false;
		/**
		 * Set by refresh() so that a refresh arriving while the populator is busy is not lost.
		 */
		private volatile boolean refreshEvent = false;
		
		//constructor
		ConfigEventPopulator() {
			super("ESSConfigPop");
		}
		
		
		/**
		 * Call sleep so other items have a chance to run. Sleep in 6 sec increments so it
		 * can respond to thread shutdowns.
		 */
		private void sleepForOneMinute() {
			try {
				// 10 sleeps of 6000 ms make 60 seconds. The running flag is checked after each
				// sleep, so a stop is noticed within about six seconds.
				for(int i=0; i<10; i++) { // 60 seconds of sleep
					sleep(6000);
					if(!cePopulatorThreadRunning) {
						return;
					}
				}
				return;
			} catch (Exception e) {
				// An interrupt ends the sleep early; the caller's running check then decides
				// whether to go on.
				HWLog.log.exception(this,
						"sleepForSomeTime: unexpected exception during sleep", e);
			}
		}	
		

		/*
		 * cePopulatorThreadRunning - The thread will run as long as the flag is on
		 * refreshEvent - A flag that the EventService has received a reconfig or
		 * lss_update We have refreshEvent in case of two refresh events that come to the
		 * thread while the process is busy with it's work. In that case we will need to
		 * refresh again as soon as we finish with the current work.
		 */
		@Override
		public void run() {
			
			
			cePopulatorThreadRunning = true;
			// Any refresh() made before this point is discarded.
			refreshEvent = false;			
			
			while (cePopulatorThreadRunning) {
				// Run the update for the first time and then every five minutes.
				
				sleepForOneMinute();
				
				synchronized (this) {
					// Checked again under the monitor so that a stop during the one-minute sleep
					// skips the populate.
					if (cePopulatorThreadRunning) {
						HWLog.log.trace(this,
								"ConfigEventPopulator",
								"Call populateElementCatalog");
						// populateElementCatalog runs while holding this object's monitor.
						// refresh() and stopThread() are synchronized, so callers of either wait
						// until the populate finishes and the wait below releases the monitor.
						stateMonitor.populateElementCatalog();
						// If no new refresh event continue to wait five minutes
						try {
							HWLog.log.trace(this,
									"ConfigEventPopulator",
									"wait 5 minutes");
							// 1000 * 60 * 5 = 300000 ms, five minutes. A refresh() during this
							// wait wakes it early. A refresh() that came during the preceding
							// one-minute sleep only set the flag, so this wait still runs its full
							// length.
							wait(1000 * 60 * 5);
						} catch (final InterruptedException ie) {
							Thread.currentThread().interrupt();
							break;
						} catch (final Exception e) {
							HWLog.log.exception(this,
									"handleEvent: unexpected exception during wait", e);
						}
						HWLog.log.trace(this,
								"ConfigEventPopulator",
								"refreshEvent=" + refreshEvent);
						// if no refresh event was waiting wait until the next refresh event
						if (refreshEvent) {
							refreshEvent = false;
						} else if (cePopulatorThreadRunning) {
							try {
								HWLog.log.trace(this,
										"ConfigEventPopulator",
										"wait for new refresh event");
								// Waits with no time limit until refresh() or stopThread() is
								// called. The next populate then follows after another one-minute
								// sleep. The running check above is made under the same monitor as
								// stopThread(), so its notifyAll cannot be missed.
								wait();
								refreshEvent = false;
							} catch (final InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							} catch (final Exception e) {
								HWLog.log.exception(this,
										"handleEvent: unexpected exception during wait all", e);
							}
						}
					} else {
						break;
					}
				}
			}
		}

		/**
		 * Sets the refreshEvent flag so that the thread will be able to return to run
		 * immediately if the flag is true
		 */
		public synchronized void refresh() {
			refreshEvent = true;
			notifyAll();
		}

		public synchronized void stopThread() {
			cePopulatorThreadRunning = false;
			// notifyAll wakes either wait in run(); the sleep loop notices the flag within six
			// seconds.
			notifyAll();
		}
	}

}
