package com.ibm.ess.api.client;

import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.events.AsyncPPRCStatusEvent;
import com.ibm.ess.api.events.BulkEvent;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.EventLostEvent;
import com.ibm.ess.api.events.EventPathUpdate;
import com.ibm.ess.api.events.EventReconfig;
import com.ibm.ess.api.events.EventUnsupported;
import com.ibm.ess.api.events.FlashCopyEvent;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.events.PPRCEvent;
import com.ibm.ess.api.events.SessionEvent;
import com.ibm.ess.api.events.VolumeRepositoryEvent;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ConcurrentRefreshCache;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.ParameterConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is used to handle the event generation and processing for this
 * API.
 * @see com.ibm.ess.api.events.Event
 * @see com.ibm.ess.api.events.IEventListener
 * @see SocketCommunicationHandler
 */
public class EventHandler implements ParameterConstants {
	
	/**
	 * Constant used for keeping track of the initial bulk list size
	 */
	private static final int INITIAL_BULK_LIST_SIZE = 256;
	/**
	 * The EssAPI client object that is using this event handler
	 */
	private final ESSAPIClient apiClient;
	/**
	 * The listener that will receive all events processed from this handler
	 */
	private IEventListener eventListener = null;
	/**
	 * The EventHandlerRunner that is used to process all commands in a sequential manner
	 */
	private final EventHandlerRunner eventRunner;
	/**
	 * The trace string info used for this event handler
	 */
	private final String traceString;
	/**
	 * The Lss configuration runner.  If not null, then this is used to start off an LSS
	 *  configuration refresh
	 */
	private SocketCommunicationHandler.LssConfigurationRunner lssConfigRunner = null;
	
	/**
	 * Starts at construction time, so before any failover or failback event it reports when this
	 * handler was created. The runner thread writes it; other threads may read it.
	 */
	private final AtomicLong lastFailoverFailbackTime = new AtomicLong(System.currentTimeMillis());

	/**
	 * This is the constructor of this class
	 * @param apiClient -
	 *            The Client that is associated with this event handler
	 * @param eventListener -
	 *            the event listener object that will receive events from this
	 *            event handler
	 * @param traceString -
	 *            the trace information used in the log messages of this handler
	 */
	protected EventHandler(ESSAPIClient apiClient, IEventListener eventListener, String traceString) {
		this.apiClient = apiClient;
		this.eventListener = eventListener;
		// Wrapped in brackets once here so every log line of this handler carries the same prefix.
		this.traceString = "[" + traceString + "]";
		// The runner is created but not started; nothing is delivered to the listener until
		// start() is called.
		this.eventRunner = new EventHandlerRunner();
	}

	/**
	 * This method will start the event listener thread that will process all
	 * events that are generated from this class
	 * @see #eventRunner
	 */
	public void start() {
		this.eventRunner.start();
	}

	/**
	 * This method will stop the thread that is processing all events in an
	 * event queue.
	 */
	protected void shutdown() {
		shutdown(null);
	}

	/**
	 * This method will stop the thread that is processing all events in an
	 * event queue.
	 * @param synchronize
	 *            The synchronized object used for stopping the thread. Set this
	 *            to null if there doesn't need to be any type of synchronize
	 *            method run.
	 */
	protected void shutdown(CountDownLatch synchronize) {
		this.eventRunner.stopThread(synchronize);
		Logger.info(this, "shutdown()", traceString + " Event Handler has been Terminated");
	}

	/**
	 * This method will notify the event handler that an event has occurred on
	 * the given thread with the given event type and byte array
	 * @param eventType -
	 *            The type of event that was processed
	 * @param eventInfo -
	 *            The information that was generated from the event.
	 * @param commHandler
	 *            - The cluster that generated the event
	 */
	public void eventOccured(int eventType, byte[] eventInfo, SocketCommunicationHandler commHandler) {
		// The event is queued before the heartbeat check. A failure in the conversion or in the
		// client is only logged, so the queued event still goes out and the caller's thread
		// carries on.
		this.eventRunner.eventOccurred(eventType, eventInfo, commHandler);
		try {
			checkForHeartbeat(eventType, ByteArrayConverter.buildIntArrayFromByteArray(eventInfo));
		} catch (Throwable ex) {
			Logger.exception(this, "eventOccured(int)", ex);
		}
	}

	/**
	 * This method will notify the event handler that an event has occurred on
	 * the given thread with the given event type and byte array
	 * @param theEvent -
	 *            The Event that occurred
	 * @see com.ibm.ess.api.events.Event
	 */
	public void eventOccured(Event theEvent) {
		this.eventRunner.eventOccurred(theEvent);
		try {
			// A null event is rejected by the runner, and the NullPointerException from
			// getEventType is caught and logged here.
			checkForHeartbeat(theEvent.getEventType(), ByteArrayConverter.buildIntArrayFromByteArray(theEvent.getEventBitmap()));
		} catch (Throwable ex) {
			Logger.exception(this, "eventOccured(Event)", ex);
		}
	}

	/**
	 * This method will check if the event is a heartbeat event.  If it is, then
	 *  pass along to the client to adjust appropriately.
	 * @param eventType The type of event received
	 * @param lssArr THe LSS's which are affected
	 */
	private void checkForHeartbeat(int eventType, int[] lssArr) {
		// Type 110 reports the given LSSs as available and 111 as unavailable; every other type is
		// ignored. This runs on the caller's thread, not on the event runner.
		if (eventType == 110)
			apiClient.lssAvailabilityEvent(true, lssArr);
		else if (eventType == 111)
			apiClient.lssAvailabilityEvent(false, lssArr);
	}

	/**
	 * This method will set the event listener that will be processing the
	 * incoming events from this event handler
	 * @param eventListener -
	 *            the event listener that will receive events from this event
	 *            handler
	 */
	protected synchronized void setEventListener(IEventListener eventListener) {
		// Synchronized with sendEvent, so a new listener only takes over after the delivery in
		// progress has returned.
		this.eventListener = eventListener;
	}

	/**
	 * This method will notify the event listener that an event has occurred
	 * @param theEvent -
	 *            the event that has occurred
	 * @see com.ibm.ess.api.events.Event
	 */
	private synchronized void sendEvent(Event theEvent) {
		// With no listener set, events are dropped rather than kept for a later listener.
		if (this.eventListener == null)
			return;
		this.eventListener.eventOccured(theEvent);
	}

	/**
	 * This method will determine the event that has occurred and will build a
	 * legitimate Event object that will be used to notify the event handler.
	 * @param eventInfoObj -
	 *            The event information (type, data and originating cluster)
	 *            used to interpret the event
	 */
	private Event buildEvent(EventInformation eventInfoObj) {
		final int eventType = eventInfoObj.eventType;
		final byte[] eventInfo = eventInfoObj.eventInfo;
		Event theEvent = null;
		// Events built here come only from the raw (type, bytes) path; events queued already built
		// never reach this method.
		switch (eventType) {
			case EVENTTYPE_MESSAGE_RECONFIG :
			case EVENTTYPE_CSW_MESSAGE_LSS_CHANGE :
			case EVENTTYPE_CSW_MESSAGE_LSS_REMOVE :
			case EVENTTYPE_CSW_MESSAGE_LSS_LABEL :
			case EVENTTYPE_CSW_MESSAGE_LSS_STATE :
			case EVENTTYPE_CSW_MESSAGE_LSS_ATTR :
				theEvent = new EventReconfig(eventType, eventInfo);
				//Refresh the cluster's LSS configuration automatically upon LSS ownership change
				if (eventInfoObj.commHandler  == null) {
					Logger.fatal(this, "buildEvent()", traceString + " Fatal error trying to process primary cluster LSS refresh: eventtype=" + eventType +
							"; cluster info is null");
				} else {
					// The reporting cluster refreshes before its alternate. If no alternate is
					// found, the reporting cluster has still been refreshed.
					eventInfoObj.commHandler.clusterLssConfig(false);
					SocketCommunicationHandler altCluster = apiClient.getAlternateCluster(eventInfoObj.commHandler);
					if (altCluster == null) {
						Logger.fatal(this, "buildEvent()", traceString + " Fatal error trying to process alternate cluster LSS refresh: eventtype=" + eventType +
								"; cluster info is null");
					} else {
						altCluster.clusterLssConfig(false);
					}
				}
				
				break;
			case EVENTTYPE_CSW_MESSAGE_PATH_PHYSICAL_CHANGE :
			case EVENTTYPE_CSW_MESSAGE_PATH_PHYSICAL_REMOVE :
			case EVENTTYPE_CSW_MESSAGE_PATH_LOGICAL_NUM :
			case EVENTTYPE_CSW_MESSAGE_PATH_LOGICAL :
			case EVENTTYPE_CSW_MESSAGE_FCP_CONNECT :
				theEvent = new EventPathUpdate(eventType, eventInfo);
				break;
			case EVENTTYPE_BULK_EVENT : //bulk event
				// A bulk payload always yields one BulkEvent, and that is handed to the listener
				// as a single event.
				theEvent = handleBulkEvents(eventInfo, eventInfoObj.commHandler);
				break;
			default : //not supported
				// Unknown types are still delivered, wrapped as EventUnsupported, rather than
				// dropped.
				theEvent = new EventUnsupported(eventType, eventInfo, "eventType=" + eventType);
				break;
		}
		Logger.info(this, "buildEvent()", traceString + " Event has occured: " + theEvent);
		return theEvent;
	}

	/**
	 * This method will read all events contained in a bulk event byte array
	 * and will combine them into a single bulk event.
	 * @param eventInfo -
	 *            The bulk event byte array
	 * @param commHandler -
	 *            The cluster that generated the bulk event
	 * @return the bulk event holding all events that were read
	 */
	private final Event handleBulkEvents(byte[] eventInfo, SocketCommunicationHandler commHandler) {
		// Layout: an int count, then for each entry an int type followed by fields that depend on
		// the type. Every entry is read in order from the same stream, so a mis-sized read shifts
		// all later entries.
		ByteArrayInputStream baInput = new ByteArrayInputStream(eventInfo);
		BufferedInputStream input = new BufferedInputStream(baInput);
		int numberEvents;
		try {
			numberEvents = IOTools.readIntFromInput(input);
		} catch (IOException ex) {
			Logger.error(this, "handleBulkEvents(byte[])", traceString + " Error reading in number of events from bulk event byte array: " + ex.getMessage());
			Logger.exception(this, "handleBulkEvents(byte[])", ex);
			try{baInput.close();}catch(Exception e){}
			try{input.close();}catch(Exception e){}
			// If even the count cannot be read, the result is a bulk event holding one
			// EventLostEvent with code 0xFF.
			return new BulkEvent(new Event[]{new EventLostEvent(eventInfo, (short) 0xFF)});
		}
		List<Event> eventList = new ArrayList<Event>(INITIAL_BULK_LIST_SIZE);
		// A zero or negative count reads nothing and yields an empty bulk event.
		for (int i = 0; i < numberEvents; i++) {
			try {
				final int eventType = IOTools.readIntFromInput(input);
				VolumeInfo sourceVolume = null;
				VolumeInfo targetVolume = null;
				switch (eventType) {
					case EVENTTYPE_FLASHCOPY_EVENT : //FlashCopy events
						final int fcEventSubtype = IOTools.readIntFromInput(input);
						// Each of the numFcEvents entries holds two volumes, two longs and two
						// flag bytes; a non-positive count reads none.
						final int numFcEvents = IOTools.readIntFromInput(input);
						for (int evnt = 0; evnt < numFcEvents; evnt++) {
							sourceVolume = EventHandlerParser.readVolumeInfo(input);
							targetVolume = EventHandlerParser.readVolumeInfo(input);
							final long fcSequenceNumber = IOTools.readLongFromInput(input);
							final long numOutOfSyncTracks = IOTools.readLongFromInput(input);
							final byte[] fcFlags = new byte[2];
							IOTools.readInputStreamWrapper(2, input, fcFlags);
							eventList.add(new FlashCopyEvent(fcEventSubtype, sourceVolume, targetVolume, fcSequenceNumber, numOutOfSyncTracks, fcFlags));
						}
						break;
					case EVENTTYPE_PPRC_EVENT : //PPRC events
						final int pprcEventSubtype = IOTools.readIntFromInput(input);
						final int numPprcEvents = IOTools.readIntFromInput(input);
						// Each PPRC entry holds two volumes, an int, a long, four ints and two
						// flag bytes, read in exactly this order.
						for (int evnt = 0; evnt < numPprcEvents; evnt++) {
							sourceVolume = EventHandlerParser.readVolumeInfo(input);
							targetVolume = EventHandlerParser.readVolumeInfo(input);
							final int firstPassState = IOTools.readIntFromInput(input);
							final long outOfSyncTracks = IOTools.readLongFromInput(input);
							final int isSourceCascadingEnabled = IOTools.readIntFromInput(input);
							final int isTargetCascadingEnabled = IOTools.readIntFromInput(input);
							final int pprcState = IOTools.readIntFromInput(input);
							final int suspendReasonCode = IOTools.readIntFromInput(input);
							final byte[] pprcFlags = new byte[2];
							IOTools.readInputStreamWrapper(2, input, pprcFlags);
							eventList.add(new PPRCEvent(pprcEventSubtype, sourceVolume, targetVolume, firstPassState, outOfSyncTracks, isSourceCascadingEnabled,
									isTargetCascadingEnabled, pprcState, suspendReasonCode, pprcFlags));
						}
						break;
					case EVENTTYPE_PATH_EVENT : //path update
						// Type 62 has no payload beyond its type, so nothing more is read.
						eventList.add(new EventPathUpdate(eventType, new byte[0]));
						break;
					case EVENTTYPE_SESSION_EVENT : //session event
						final int sessionEventType = IOTools.readIntFromInput(input);
						final int sessionNumber = IOTools.readIntFromInput(input);
						final int sessionType = IOTools.readIntFromInput(input);
						final EssInfo sessionEss = EventHandlerParser.readEssInfo(input);
						final int lssNumber = IOTools.readIntFromInput(input);
						final int ssid = IOTools.readIntFromInput(input);
						final int volBitmapSize = IOTools.readIntFromInput(input);
						// Bounds the size by the bytes left in the payload, so a corrupt length
						// fails as an IOException and not as a negative-size error or a huge
						// allocation.
						if (volBitmapSize < 0 || volBitmapSize > input.available()) {
							throw new IOException("Invalid session event volume bitmap size: " + volBitmapSize);
						}
						final byte[] volumeBitmap = new byte[volBitmapSize];
						IOTools.readInputStreamWrapper(volBitmapSize, input, volumeBitmap);
						eventList.add(new SessionEvent(sessionEventType, sessionNumber, sessionType, sessionEss, lssNumber, ssid, volumeBitmap));
						break;
					case EVENTTYPE_CONFIGURATION_EVENT : //reconfiguration
						// Treated like the stand-alone reconfiguration types: both clusters
						// refresh their LSS configuration.
						eventList.add(new EventReconfig(eventType, new byte[0]));
						//Refresh the cluster's LSS configuration automatically upon LSS ownership change
						if (commHandler  == null) {
							Logger.fatal(this, "handleBulkEvents(byte[])", traceString + " Fatal error trying to process primary cluster LSS refresh: eventtype=" + eventType +
									"; cluster info is null");
						} else {
							commHandler.clusterLssConfig(false);
							SocketCommunicationHandler altCluster = apiClient.getAlternateCluster(commHandler);
							if (altCluster == null) {
								Logger.fatal(this, "handleBulkEvents(byte[])", traceString + " Fatal error trying to process alternate cluster LSS refresh: eventtype=" + eventType +
										"; cluster info is null");
							} else {
								altCluster.clusterLssConfig(false);
							}
						}
						break;
					case EVENTTYPE_ASYNC_PPRC_EVENT :
						//Async PPRC status change
						final int asyncEventType = IOTools.readIntFromInput(input);
						final EssInfo masterEss = EventHandlerParser.readEssInfo(input);
						final int asyncSessionNumber = IOTools.readIntFromInput(input);
						final int asyncSessionType = IOTools.readIntFromInput(input);
						final int asyncState = IOTools.readIntFromInput(input);
						final int asyncFatalReason = IOTools.readIntFromInput(input);
						final int asyncHasSubordinate = IOTools.readIntFromInput(input);
						EssInfo subordinateEss = null;
						// The subordinate ESS is read only when the flag is exactly 1; any other
						// value leaves it null and consumes no more bytes.
						if (asyncHasSubordinate == 1) {
							subordinateEss = EventHandlerParser.readEssInfo(input);
						}
						eventList.add(new AsyncPPRCStatusEvent(asyncEventType, masterEss, asyncSessionNumber, asyncSessionType, asyncState, asyncFatalReason, subordinateEss));
						break;
					case EVENTTYPE_RESPOSITORY_EVENT : //volume repository
						//get event sub-type
						final int repositoryEventSubType=IOTools.readIntFromInput(input);
						//get Ess info
						final EssInfo repoEss=EventHandlerParser.readEssInfo(input);
						//get extent pool number
						final int repoExtentPoolNumber=IOTools.readIntFromInput(input);
						//get percent full
						int repoPercentFull=IOTools.readIntFromInput(input);
						//skip the following integer, it is not used by this API
						IOTools.readIntFromInput(input);
						// For subtype 1 the reported percentage is replaced by 100, whatever value
						// was read.
						if (repositoryEventSubType==1) {
							
							repoPercentFull = 100;
							
						}
						eventList.add(new VolumeRepositoryEvent(repositoryEventSubType,repoEss,repoExtentPoolNumber,repoPercentFull));
						break;
					
					case EVENTTYPE_EVENT_LOST_EVENT : //Lost event
						// Narrowed from int to short, so only the low 16 bits remain; for example
						// 0x00010002 becomes 2. The event carries the whole bulk byte array, not
						// just this entry.
						final short lostEventRc = (short) IOTools.readIntFromInput(input);
						eventList.add(new EventLostEvent(eventInfo, lostEventRc));
						//Refresh the cluster's LSS configuration automatically upon lost event
						if (commHandler  == null) {
							Logger.fatal(this, "handleBulkEvents(byte[])", traceString + " Fatal error trying to process primary cluster LSS refresh (lost event): eventtype=" + eventType +
									"; cluster info is null");
						} else {
							commHandler.clusterLssConfig(false);
							SocketCommunicationHandler altCluster = apiClient.getAlternateCluster(commHandler);
							if (altCluster == null) {
								Logger.fatal(this, "handleBulkEvents(byte[])", traceString + " Fatal error trying to process alternate cluster LSS refresh (lost event): eventtype=" + eventType +
										"; cluster info is null");
							} else {
								altCluster.clusterLssConfig(false);
							}
						}
						break;
						
					case EVENTTYPE_CLUSTER_FAIL_BACK_DUAL_EVENT :
						//leave failover mode and restore the default LSS ownership
						apiClient.disableFailoverMode();
						apiClient.resetClusterLssOwnershipToDefault();
						//falls through to the failover/failback handling below
						
					case EVENTTYPE_CLUSTER_FAIL_OVER_EVENT :
					case EVENTTYPE_CLUSTER_FAIL_BACK_SERVICE_EVENT :
						//record the time of the latest failover/failback
						setLastFailoverFailbackTime();
						
						Logger.warn(this, "handleBulkEvents(byte[])", traceString + " Cluster failover/failback event has occured for " + ((commHandler != null) ? commHandler.toString() : "NULL_HANDLER")+ ": eventtype=" + eventType);
						// The alternate is resolved once and used both by the type-90 branch and
						// by the refresh further down.
						SocketCommunicationHandler altCluster = apiClient.getAlternateCluster(commHandler);
						if (commHandler  == null) {
							Logger.fatal(this, "handleBulkEvents(byte[])", traceString + " Fatal error trying to process primary cluster failure: eventtype=" + eventType +
									"; cluster info is null");
						} else {
							// Type 92 puts the reporting cluster into failover mode with an empty
							// ownership list, and type 90 does the same to the alternate. Type 91
							// changes neither.
							if (eventType == EVENTTYPE_CLUSTER_FAIL_BACK_SERVICE_EVENT) {
								commHandler.enableFailoverMode(true, true);
								apiClient.setClusterLssOwnership(commHandler, new int[0], true);
							} else if (eventType == EVENTTYPE_CLUSTER_FAIL_OVER_EVENT && altCluster != null) {
								altCluster.enableFailoverMode(true, true);
								apiClient.setClusterLssOwnership(altCluster, new int[0], true);
							} 
							// Whatever the type, the reporting cluster re-queries its LSS
							// configuration afterwards.
							commHandler.clusterLssConfig(false);
						}
						if (altCluster  == null) {
							Logger.fatal(this, "handleBulkEvents(byte[])", traceString + " Fatal error trying to process alternate cluster failure: eventtype=" + eventType +
									"; cluster info is null");
						} else {
							altCluster.clusterLssConfig(false);
						}
						break;
					default :
						// An unknown entry is taken to carry one string, which is read so the
						// stream moves on to the next entry.
						final String unsupportedInfo = IOTools.readStringFromInput(input);
						eventList.add(new EventUnsupported(eventType, eventInfo, unsupportedInfo));
						break;
				}
			} catch (IOException ex) {
				// A read failure records an EventLostEvent with code 0xFF at this index and closes
				// both streams.
				Logger.error(this, "handleBulkEvents(byte[])", traceString + " Error reading in the event information on index " + i + " from the bulk event byte array: " + ex.getMessage());
				Logger.exception(this, "handleBulkEvents(byte[])", ex);
				try{baInput.close();}catch(Exception e){}
				try{input.close();}catch(Exception e){}
				eventList.add(new EventLostEvent(eventInfo, (short) 0xFF));
				break;
			}
		}
		Logger.exit(this, "handleBulkEvents(byte[])", traceString + " Exiting bulk event building with " + eventList.size() + " events");
		// Always a BulkEvent, even when it holds no entries.
		return new BulkEvent(eventList.toArray(new Event[eventList.size()]));
	}
	
	/**
	 * Called only for bulk entry types 90, 91 and 92.
	 */
	private void setLastFailoverFailbackTime() {
		lastFailoverFailbackTime.set(System.currentTimeMillis());
	}
	
	protected long getLastFailoverFailbackTime() {
		return lastFailoverFailbackTime.get();
	}

	/**
	 * This inner class will be used to process all events that are received by
	 * this API in a new thread. This ensures separation between the thread that
	 * receives all communications from the cluster and interpreting those
	 * commands.
	 */
	private final class EventHandlerRunner extends Thread {

		/*
		 * This section is used by two threads: the communication threads that
		 * add events and the event handler thread that processes them.
		 */
		/**
		 * This variable indicates that the thread is running and that events
		 * should be immediately dealt with
		 */
		private volatile boolean threadRunning = false;
		/**
		 * This queue is used to hold all events that are waiting to be
		 * processed
		 */
		private final ConcurrentLinkedQueue<EventInformation> eventQ = 
            			new ConcurrentLinkedQueue<EventInformation>();
		/**
		 * This variable is the cache refresh object to wait for a notification
		 */
		private final ConcurrentRefreshCache eventOccurred;
		/**
		 * Volatile because stopThread sets it on another thread and run() reads it in its finally
		 * block.
		 */
		private volatile CountDownLatch doneSignal = null;
		EventHandlerRunner() {
			this.eventOccurred = new ConcurrentRefreshCache();
			eventOccurred.turnCacheNotifyOn();
		}

		/**
		 * This method will process all events that are placed in the queue
		 */
		public void run() {
			Logger.entry(this, "run()", traceString + " Starting up Event Handler Runner...");
			threadRunning = true;
			try {
				// After a stop the loop keeps going until the queue is empty, so events already
				// queued are still delivered before the thread ends.
				while (threadRunning || !eventQ.isEmpty()) {
					while (!eventQ.isEmpty()) {
						final EventInformation eventInfo = eventQ.poll();
						// Events queued already built skip buildEvent and go straight to the
						// listener.
						Event theEvent = eventInfo.theEvent;
						if (theEvent == null)
							theEvent = buildEvent(eventInfo);
						sendEvent(theEvent);
						Logger.info(this, "run()", traceString + " Event has been sent to the event listener: " + theEvent);
					}
					// While running, the thread waits until notified. After a stop it waits at
					// most 250 ms between checks of the queue.
					if (threadRunning)
						eventOccurred.callWait();
					else
						eventOccurred.callWait(250);
			
				}
			} finally {
				// In the finally block, so a caller waiting in shutdown is released even when a
				// builder or listener exception ends the thread.
				if (null != doneSignal) {
					Logger.warn(this, "run()", "doneSignal coutndown.. " + doneSignal.getCount());
					doneSignal.countDown();
				}
			}
			Logger.exit(this, "run()", traceString + " Event Handler Runner has been shut down");
		}

		/**
		 * This method will add an event to the event processing queue.
		 * @param eventType -
		 *            the event type that has occurred
		 * @param eventInfo -
		 *            the information byte array that was generated from the
		 *            event
		 * @param commHandler -
		 *            the Cluster that the event occurred on
		 */
		public void eventOccurred(int eventType, byte[] eventInfo, SocketCommunicationHandler commHandler) {
			eventOccurred(new EventInformation(eventType, eventInfo, commHandler));
		}

		/**
		 * This method will add an event to the event processing queue.
		 * @param theEvent -
		 *            the Event object that has been created
		 * @see com.ibm.ess.api.events.Event
		 */
		public void eventOccurred(Event theEvent) {
			if (theEvent == null) {
				Logger.error(this, "eventOccurred(Event)", traceString + " Event that occurred was NULL");
				return;
			}
			eventOccurred(new EventInformation(theEvent));
		}

		/**
		 * This method will add an event to the event processing queue.
		 * @param eventInfo -
		 *            the event information that is to be added
		 */
		private void eventOccurred(EventInformation eventInfo) {
			// Queued before the notify, so a runner woken by it finds the event.
			this.eventQ.add(eventInfo);
			Logger.info(this, "eventOccurred()", traceString + " Event has been added to the event handler runner with an event type of " +
					eventInfo.eventType + " with event data of " + ByteArrayConverter.buildStringFromArray(eventInfo.eventInfo));
			eventOccurred.callNotify();
		}

		/**
		 * @param doneSignal The synchronized object used for stopping the thread. Set this
		 *            to null if there doesn't need to be any type of synchronize
		 *            method run.
		 */
		public void stopThread(CountDownLatch doneSignal) {
			// A thread that is no longer alive will never reach run()'s finally, so the latch is
			// counted down here directly.
			if (null != doneSignal && !isAlive())
				doneSignal.countDown();
			else
				this.doneSignal = doneSignal;
			// The latch is stored before the flag is cleared, so the finally block in run() sees
			// it.
			this.threadRunning = false;
			// Wakes the runner from its untimed wait so it notices the stop.
			this.eventOccurred.callNotify();
		}
	}
	
	/**
	 * This is an internal Event Information object that will be used to hold event information
	 * in a simple to use object that can be quickly added and removed from queues.
	 */
	private final class EventInformation {
		
		/**
		 * This data field is the event type of this EventInformation object
		 */
		public final int eventType;
		/**
		 * This data field is the event information byte array associated with
		 * this EventInformation object
		 */
		public final byte[] eventInfo;
		/**
		 * This data field is the SocketCommunicationHandler object that
		 * generated this information
		 */
		public final SocketCommunicationHandler commHandler;
		/**
		 * This is the event object that has already been created and just needs
		 * to be passed to the event listener
		 */
		public final Event theEvent;
		
		/**
		 * This is the constructor of this EventInformation object with parameters
		 * @param eventType
		 * @param eventInfo
		 * @param commHandler
		 */
		public EventInformation(int eventType, byte[] eventInfo, SocketCommunicationHandler commHandler) {
			this.eventType = eventType;
			this.eventInfo = eventInfo;
			this.commHandler = commHandler;
			theEvent = null;
		}
		/**
		 * This is the constructor of this EventInformation object with an Event object already built
		 * @param theEvent
		 */
		public EventInformation(Event theEvent){
			// For a prebuilt event the type and bitmap are copied only for logging; there is no
			// originating cluster.
			this.eventType = theEvent.getEventType();
			this.eventInfo = theEvent.getEventBitmap();
			this.commHandler = null;
			this.theEvent = theEvent;
		}
		
	}
	
	/**
	 * Method to return the ESSAPIClient linked to this EventHandler
	 * @return a reference to the ESSAPIClient to which this EventHandler is
	 * linked.
	 */
	public ESSAPIClient getESSAPIClient(){
		return apiClient;
	}
}
