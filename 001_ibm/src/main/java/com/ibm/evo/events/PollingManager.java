package com.ibm.evo.events;

import com.ibm.evo.app.IService;
import com.ibm.evo.events.consumer.IEventConsumer;
import com.ibm.evo.json.annotations.DetailedProperty;
import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.rpc.annotations.IgnoreLogging;

import java.util.ArrayList;
import java.util.List;

/**
 * Poll manager class that must be the entry and exit point for subscribed clients to retrieve their client-consumable
 * events for server side processing
 */
public abstract class PollingManager implements IService {
  /**
   * Shared by all threads; every read or write of the list holds this list's own monitor.
   */
  private static List<IEventConsumer> eventConsumer = new ArrayList<IEventConsumer>(1);
  /**
   * Stays null until setProvider is called, so poll and addEvent throw NullPointerException before
   * then.
   */
  private static IPollingProvider provider = null;

  /**
   * Get the internal polling/event provider
   * 
   * @return internal provider
   */
  public static IPollingProvider getProvider() {
    return provider;
  }

  /**
   * set the polling/event provider
   * 
   * @param inProvider internal provider
   */
  public static void setProvider(IPollingProvider inProvider) {
    PollingManager.provider = inProvider;
  }

  /**
   * Poll for cached events
   * 
   * @param lastEventId lastEventId to avoid duplicates
   * @param blocking    true if poll should be blocking, false if not
   * @param pid         value passed on to the provider's poll
   * @return PollResponse found
   */
  @JSONSerializable(ignore = DetailedProperty.class)
  @IgnoreLogging
  public static PollResponse poll(long lastEventId, boolean blocking, long pid) {
    return provider.poll(lastEventId, blocking, pid);
  }

  /**
   * add a new client-consumable event to the server-side events cache and invokes any subscribed consumers
   * 
   * @param cce ClientConsumableEvent to add
   */
  public static void addEvent(ClientConsumableEvent cce) {
    List<IEventConsumer> cloneList;
    synchronized (eventConsumer) {
      // Consumers run on a copy made under the lock, so a consumer may subscribe or unsubscribe
      // from consume without a ConcurrentModificationException and without holding the lock.
      cloneList = new ArrayList<IEventConsumer>(eventConsumer);
    }
    // Consumers see the event before the provider stores it; if one throws, the rest are skipped
    // and the provider never receives the event.
    for (IEventConsumer c : cloneList) {
      c.consume(cce);
    }
    provider.addEvent(cce);
  }

  /**
   * subscribe an event consumer to be notified of any newly added events
   * 
   * @param c IEventConsumer to subscribe
   */
  public static void subscribe(IEventConsumer c) {
    synchronized (eventConsumer) {
      // Duplicates are kept, so a consumer subscribed twice is notified twice per event.
      eventConsumer.add(c);
    }
  }

  /**
   * unsubscribe and event consumer; will no longer be notified of any newly added events
   * 
   * @param c IEventConsumer to unsubscribe
   */
  public static void unsubscribe(IEventConsumer c) {
    synchronized (eventConsumer) {
      // Removes only the first equal entry, so one unsubscribe undoes one subscribe.
      eventConsumer.remove(c);
    }
  }

}
