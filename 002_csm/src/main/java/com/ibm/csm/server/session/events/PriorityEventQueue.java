package com.ibm.csm.server.session.events;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * eventQueue[0..suspendMarker] holds suspend events in arrival order; suspendMarker is -1 when
 * there are none. eventMap lists each pair's queued events in arrival order and is used for
 * deduplication.
 */
public class PriorityEventQueue 
{
	/**
	 * Read once at class load, so changing the setting later has no effect here.
	 */
	private static final boolean MULTI_EVENT_MODE = CSMConfiguration.get("PriorityEventQueue.multi_event_mode", true);

	private final Object LOCK = new Object();

	private int suspendMarker = -1;
	private Hashtable<String, LinkedList<PairEvent>> eventMap = new Hashtable<String, LinkedList<PairEvent>>();

	private List<PairEvent> eventQueue = new ArrayList<PairEvent>();

	/**
	 * Add the incoming pairEvent on the queue.
	 * Suspend events are put in the suspend section at the front of the queue.
	 * Other events are appended, unless the last queued event for the same pair
	 * is the same event.
	 * 
	 * @param pairEvent
	 * @return false if the event was not added because the same event is already queued
	 */
	public boolean add(PairEvent pairEvent)
	{
		synchronized (LOCK)
		{
			// The pair key is the source ID followed by the target ID. Suspend events skip the
			// duplicate check and go right after earlier suspend events. Example: with
			// suspendMarker 1, a new one lands at index 2 and the marker becomes 2. Other events
			// go to the tail.
			String pairID = getPairID(pairEvent.getPair());
			LinkedList<PairEvent> eventsForPair = eventMap.get(pairID);
			// if we haven't already seen an event for that pair...
			if (eventsForPair == null)
			{
				eventsForPair = new LinkedList<PairEvent>();
				eventMap.put(pairID, eventsForPair);
			}
			// The new event is a suspend event...
			if (pairEvent.isSuspendEvent())
			{
				// add the event in the suspend section of the queue.
				eventQueue.add(++suspendMarker, pairEvent);
				// keep track of the pair's event.
				eventsForPair.addLast(pairEvent);
				return true;
			}
			// The new event is not a suspend one and no event for that pair is queued
			if (eventsForPair.isEmpty())
			{
				eventQueue.add(pairEvent);
				eventsForPair.addLast(pairEvent);
				return true;
			}

			// The event is not a suspend event, we have other event(s) for that pair on queue
			PairEvent pe = eventsForPair.getLast();

			// if a similar one already exist, don't add it.
			if (pe.isSameEvent(pairEvent))
			{
				// the event won't be on the queue, but its process count was incremented in 
				// PairStateChangeListener processEvent(...).  decrement it.
				pairEvent.getEvent().decrementProcessCount();
				return false;
			}

			// The event isn't a suspend one, but we have other event(s) to deal before
			eventQueue.add(pairEvent);
			eventsForPair.addLast(pairEvent);

			return true;
		}
	}

	/**
	 * Generate a unique pairID.
	 * 
	 * @param p
	 * @return
	 */
	protected String getPairID(PairLocal p)
	{
		return p.getSourceID() + p.getTargetID();
	}

	/**
	 * Return the PairEvent at the head of the queue.
	 * 
	 * @return
	 */
	public PairEvent peek()
	{
		synchronized (LOCK)
		{
			// Throws IndexOutOfBoundsException on an empty queue.
			return eventQueue.get(0);
		}
	}

	/**
	 * Remove an return the PairEvent at the head of the queue
	 * 
	 * @return
	 */
	public PairEvent remove()
	{
		synchronized (LOCK)
		{
			return removeWithoutSynchronize();
		}
	}

	/**
	 * Remove the PairEvent at the head of the queue.
	 * 
	 * @return
	 */
	private PairEvent removeWithoutSynchronize()
	{
		// Also throws on an empty queue. Suspend events are always at the front, so removing one
		// from index 0 shrinks the suspend section by one.
		PairEvent pe = eventQueue.remove(0);
		if (pe.isSuspendEvent())
		{
			suspendMarker--;
		}
		String pairID = getPairID(pe.getPair());
		LinkedList<PairEvent> eventsForPair = eventMap.get(pairID);
		if (eventsForPair != null)
		{
			eventsForPair.remove(pe);
			if (eventsForPair.isEmpty()) eventMap.remove(pairID);
		}
		return pe;
	}

	/**
	 * Remove a batch of elements from the head of the queue.
	 * In multi event mode all events are removed, or, when async processing is disabled,
	 * the events up to the first one with another pair state or sequence.
	 * In single event mode only the head of the queue is removed.
	 * 
	 * @return
	 */
	public Collection<PairEvent> drain()
	{
		Collection<PairEvent> events;
		synchronized(LOCK)
		{
			events = new ArrayList<PairEvent>();
			if (MULTI_EVENT_MODE)
			{
				 String currentState = null;
				 String currentSequence = null;

				 while (!eventQueue.isEmpty())
				 {
					 // The async setting is read again for each event. When it is disabled, the
					 // batch is the leading run sharing the first event's pair state and sequence:
					 // states A, A, B drain 2 events. Each drained event lowers its process count
					 // by one.
					 PairEvent pe = eventQueue.get(0);
					 
					 boolean disableAsyncProcessing = CSMConfiguration.get("com.ibm.csm.disable.async.event.processing", false);
					 if(disableAsyncProcessing)
					 {
						//Stop if the next event has another pair state or sequence than the first one.
						 if (currentState == null)
						 {
							 currentState = pe.getRelationship().getPairState();  
							 currentSequence = pe.getPair().getSequenceName();
						 }
						 else if (!currentState.equals(pe.getRelationship().getPairState()) || !currentSequence.equals(pe.getPair().getSequenceName())) 
						 { 
							break; 
						 }
					 }
					 pe = removeWithoutSynchronize();
					 events.add(pe);
					 pe.getEvent().decrementProcessCount();
				}
			}
			else  //Single Event mode only sends in the head of the queue
			{
				 // Throws on an empty queue, so callers check isEmpty under the same lock first.
				 PairEvent pe = removeWithoutSynchronize();
				 events.add(pe);
				 pe.getEvent().decrementProcessCount();
			}
		}
		return events;
	}

	/**
	 * Empty the content of the queue
	 */
	public void clear()
	{
		synchronized (LOCK)
		{
			//reset the process count of the queued events
			for(PairEvent pe : eventQueue)
			{
				// Discarded events will never be drained, so their counts are zeroed rather than
				// decremented.
				pe.getEvent().setProcessCount(0);
			}
			suspendMarker = -1;
			eventQueue.clear();
			eventMap.clear();
		}
	}

	/**
	 * 
	 * @return true if the queue is empty, false otherwise
	 */
	public boolean isEmpty()
	{
		synchronized (LOCK)
		{
			return eventQueue.isEmpty();
		}
	}

	/**
	 * 
	 * @return the size of the queue
	 */
	public int size()
	{
		synchronized (LOCK)
		{
			return eventQueue.size();
		}
	}

	/**
	 * 
	 * @return the size of the suspend section of the queue
	 */
	public int suspendSize()
	{
		synchronized (LOCK)
		{
			return suspendMarker + 1;
		}
	}

}
