/*
 * Queues client events in memory and hands them out to polling clients by event id. addEvent
 * stamps each event, replaces queued singletons with the same topic, keeps the queue only while
 * users are active, caps discardable events and re-sorts by id. poll returns queued events newer
 * than the client's last id, waiting up to 15 seconds when blocking and nothing newer exists. A
 * background job started by startup removes events older than 90 seconds. All access to the queue
 * synchronizes on the updates list, which also serves as the wait and notify monitor.
 */
package com.ibm.svc.gui.rpc;

import com.ibm.evo.app.TheApplicationManager;
import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.events.IPollingProvider;
import com.ibm.evo.events.PollResponse;
import com.ibm.evo.json.annotations.DetailedProperty;
import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.util.DaemonThreadFactory;
import com.ibm.evo.util.security.ActiveUserManager;
import com.ibm.svc.gui.events.ConnectionStatusEvent;
import com.ibm.svc.gui.events.StatusEventManager;
import com.ibm.svc.gui.events.producer.ConnectionStatusEventProducer;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SVCPollingProvider implements IPollingProvider
{
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();
	/**
	 * 90 seconds, used as both the event lifetime and the interval between pruning runs.
	 */
	private static final long UPDATE_DURATION = 90*1000;
	private static final int MAX_DISCARDABLE_EVENTS_IN_QUEUE = 2000;
	/**
	 * Static, so every instance shares one pruning thread, and shutdown on any instance stops it
	 * for all of them.
	 */
	private static final ScheduledExecutorService scheduler =
		Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("PollingManager"));

	private List<ClientConsumableEvent> updates =
		Collections.synchronizedList(new ArrayList<ClientConsumableEvent>());

	/**
	 * Sorts events in ascending id order.
	 */
	private static final Comparator<ClientConsumableEvent> EVENT_SORT =
		new Comparator<ClientConsumableEvent>()
		{
			@Override
			public int compare(ClientConsumableEvent object1, ClientConsumableEvent object2)
			{
				return (int) (object1.getId()-object2.getId());
			}
		};

	@Override
	@JSONSerializable(ignore=DetailedProperty.class)
	public PollResponse poll(long lastEventId, boolean blocking, long pid)
	{
		Collection<ClientConsumableEvent> events = new ArrayList<ClientConsumableEvent>();
		
		// A last id of 0 marks a client's first poll; only later polls ask the producer for a
		// connection event it may have skipped.
		if (lastEventId != 0) {
			ConnectionStatusEvent connectionEvent = ConnectionStatusEventProducer.instance().produceIfSkippedProduction();
			if (connectionEvent != null) {
				addEvent(connectionEvent);
			}			
		}

		long latestEventId;
		synchronized(updates)
		{
			latestEventId = getLatestEventId();

			// Waits only when the client already has the newest id; addEvent's notifyAll ends the
			// wait early, and an interrupt just ends the wait.
			if (blocking && lastEventId >= latestEventId)
			{
				try { updates.wait(15000); }
				catch (InterruptedException ignoreIt) {  }
			}

			// A first poll gets a full status snapshot plus the active user event but no queued
			// events, and it gets the newest queued id back so it starts after them.
			if (lastEventId == 0)
			{
				events.addAll(StatusEventManager.getTheManager().produce());
				events.add(ActiveUserManager.getEvent());
			}
			else
			{
				// On roughly 15% of later polls, status events are also included.
				if (Math.random() < 0.15)
					events.addAll(StatusEventManager.getTheManager().produce());
				
				for (Iterator<ClientConsumableEvent> iter = updates.iterator(); iter.hasNext();)
				{
					ClientConsumableEvent cce = iter.next();
					// The list is in id order, so latestEventId ends up as the id of the last
					// event sent. For example, with queued ids 5, 7, 9 and a last id of 7, only
					// event 9 is returned along with latest id 9.
					if (cce.getId() > lastEventId)
					{
						events.add(cce);
						latestEventId = cce.getId();
					}
				}
			}
		}

		return new PollResponse(events, latestEventId, pid);
	}

	private long getLatestEventId()
	{
		// Returns -1 on an empty queue; otherwise it reads the last element, which holds the
		// largest id only because addEvent keeps the list sorted.
		return updates.isEmpty() ? -1L : updates.get(updates.size()-1).getId();
	}

	@Override
	public void addEvent(ClientConsumableEvent cce)
	{
		synchronized(updates)
		{
			cce.setTimestamp(System.currentTimeMillis());

			/* remove any queued events with the same topic
			 * before adding a singleton event
			 */
			if (cce.isSingleton())
				removeEvents(cce.getTopic());

			// With no active users the new event is not queued, and any backlog is dropped.
			if (ActiveUserManager.getCount() > 0)
			{
				updates.add(cce);

				// run through the list and discard if we're above the desired count of discardable messages
				if (getDiscardableEventCount() > MAX_DISCARDABLE_EVENTS_IN_QUEUE)
				{
					for (Iterator<ClientConsumableEvent> iter = updates.iterator(); iter.hasNext();)
					{
						if (iter.next().isDiscardable())
							iter.remove();
					}
				}
			}
			else if (updates.size() > 0)
			{
				// there are not any connected clients. we will discard all.
				updates.clear();
			}

			// The re-sort keeps the id order that poll and getLatestEventId rely on. notifyAll wakes
			// every waiting poll.
			Collections.sort(updates, EVENT_SORT);
			updates.notifyAll();
		}
	}

	private int getDiscardableEventCount()
	{
		int rVal=0;
		for (ClientConsumableEvent cce : updates)
			if (cce.isDiscardable())
				rVal++;
		return rVal;
	}

	private void removeEvents(String topic)
	{
		for (Iterator<ClientConsumableEvent> iter = updates.iterator(); iter.hasNext();)
		{
			ClientConsumableEvent cce = iter.next();
			if (cce.getTopic().equals(topic))
				iter.remove();
		}
	}

	@Override
	public void startup()
	{
		if (!TheApplicationManager.getTheManager().isShuttingDown())
		{
			scheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					// An event whose timestamp is at least 90 seconds old is removed; at time
					// 200000 the cutoff is 110000, so an event stamped 110000 goes.
					long outdated = System.currentTimeMillis()-UPDATE_DURATION;
					synchronized(updates)
					{
						for (Iterator<ClientConsumableEvent> iter = updates.iterator(); iter.hasNext();)
						{
							ClientConsumableEvent cce = iter.next();
							if (cce.getTimestamp() <= outdated)
								iter.remove(); 
						}
					}
				}
			}, UPDATE_DURATION, UPDATE_DURATION, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void shutdown()
	{
		// The scheduler is final and static and is not restarted after shutdown.
		if (scheduler != null)
			scheduler.shutdown();
	}

}
