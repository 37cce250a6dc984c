/*
 * Runs a polling thread that asks zOS for pending events over a CCW pipe and routes each one to
 * the socket communication handler registered under that event's storage system name. Adding a
 * handler registers for all events and resumes them, once, until a registration returns 0, guarded
 * by STARTED_ALL_LOCK. The loop starts only when issueGetPCI is true. It polls only while at least
 * one handler is registered and waits on WAIT_LOCK between polls. It stops when shutdown clears
 * threadRunning or the pipe returns 100. On a lost-event return, buffered events are purged, every
 * handler gets an EventLostEvent, and events are resumed.
 */
package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.ZOSAPIClient;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.EventLostEvent;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages calling FC to poll for events.
 */
public final class ZOSEventManager extends Thread
{

  // Function code to call getPCI
  private static final int GET_RESULTS_FC = 25;
  /**
   * Written in EBCDIC at the start of the results buffer before each call; the six characters fill
   * offsets 0 to 5.
   */
  private static final String GET_PCI_NAME = "GetPCI";

  // The poll interval.
  public static final int EVENT_POLL_INTERVAL_TIME = 1000;
  /**
   * Length of the shared results buffer, which is also passed as the length argument to
   * sendzOSCommand.
   */
  public static final int BUFFER_SIZE = 246784;
  /**
   * Counts loop passes, not seconds; passes that handle events do not wait, so the time between
   * status queries varies.
   */
  private static final int STATUS_QUERY_INTERVAL_TIME = 3600;

  // Locks
  private final Object STARTED_ALL_LOCK = new Object();
  /**
   * Becomes true only after registerForAllEvents returned 0; it is read and written under
   * STARTED_ALL_LOCK.
   */
  private boolean startedAll = false;
  /**
   * Guards threadRunning and is the monitor the poll waits on, so notifyAll in shutdown ends a
   * wait early.
   */
  private final Object WAIT_LOCK = new Object();

  private final IZOSCCWPipeWrapper ccwPipeWrapper;
  /**
   * Keyed by storage system name; multi-step work in handleEventLostEvent and reset locks the map
   * itself, the same monitor Hashtable's own methods use.
   */
  private Map<String, ZOSSocketCommunicationHandler> zosSocketCommunicationHandlers = new Hashtable<String, ZOSSocketCommunicationHandler>();
  private final ZOSEventRegistrationMgr eventRegistrationMgr;
  private boolean threadRunning = false;

  // Setting specifying whether this manager should run getPCI
  private final boolean issueGetPCI;

  // Array used to receive results
  private final byte[] results = new byte[BUFFER_SIZE];

  /**
   * <p>Constructor</p>
   * @param wrapper CCWPipe wrapper used to send commands to zOS.
   * @param issueGetPCI whether this manager should poll with getPCI
   */
  public ZOSEventManager(IZOSCCWPipeWrapper wrapper, boolean issueGetPCI)
  {
    // Set before start() so the loop sees true on its first check, and set under the same lock its
    // reads use.
    synchronized (WAIT_LOCK)
    {
      threadRunning = true;
    }

    this.issueGetPCI = issueGetPCI;
    this.ccwPipeWrapper = wrapper;
    eventRegistrationMgr = new ZOSEventRegistrationMgr(wrapper);

    // Without getPCI the thread never starts, though the public handleEvents can still be called
    // directly.
    if (this.issueGetPCI)
    {
      start();
    }
  }

  /**
   * Registers an handler for an ESS
   * @param socketCommunicationHandler handler to add to event manager
   * @param element ESS the handler belongs to
   */
  public void addZOSSocketCommunicationHandler(ZOSSocketCommunicationHandler socketCommunicationHandler,
                                               ZOSStorageSystemElement element)
  {
    final String METHOD_NAME = "addZOSSocketCommunicationHandler";

    try
    {
      // A name that is already present returns early, without registering or replacing the
      // handler.
      if (zosSocketCommunicationHandlers.get(element.getESSName()) != null)
      {
        Logger.debug(this, METHOD_NAME, "Duplicate registration: " + element.getESSName());
        return;
      }

      int rc = 0;

      // Only a manager that has not yet registered successfully calls registerForAllEvents;
      // resumeEvents runs whatever rc is, and a nonzero rc leaves startedAll false so the next add
      // tries again.
      synchronized (STARTED_ALL_LOCK)
      {
        if (!startedAll)
        {
          rc = eventRegistrationMgr.registerForAllEvents();
          eventRegistrationMgr.resumeEvents();
          startedAll = (rc == 0);
        }
      }

      // rc stays 0 when registration had already succeeded, so later handlers are simply added to
      // the map.
      if (rc == 0)
      {
        zosSocketCommunicationHandlers.put(element.getESSName(), socketCommunicationHandler);
      }
      else
      {
        Logger.error(this, METHOD_NAME, "Unexpected return code from registration: " + rc);
      }
    }
    catch (UnsupportedEncodingException uee)
    {
      Logger.exception(this, METHOD_NAME, uee);
    }
  }

  /**
   * Deregisters for an ESS
   * @param element ESS to remove from event manager
   */
  public void removeZOSSocketCommunicationHandler(ZOSStorageSystemElement element)
  {
    final String METHOD_NAME = "removeZOSSocketCommunicationHandler";

    try
    {
      if (zosSocketCommunicationHandlers.get(element.getESSName()) == null)
      {
        Logger.debug(this, METHOD_NAME, "Duplicate deregistration: " + element.getESSName());
        return;
      }

      // Deregisters only this system; the global registration and startedAll stay as they are even
      // when the map becomes empty.
      int rc = eventRegistrationMgr.deregisterForStorageSystems(new ZOSStorageSystemElement[] {element});
      if (rc == 0)
      {
        zosSocketCommunicationHandlers.remove(element.getESSName());
      }
      else
      {
        Logger.error(this, METHOD_NAME, "Unexpected return code from deregistration: " + rc);
      }
    }
    catch (UnsupportedEncodingException uee)
    {
      Logger.exception(this, METHOD_NAME, uee);
    }
  }

  /**
   * Loop waiting for events.
   */
  @Override
  public void run()
  {
    final String METHOD_NAME = "run";

    Logger.entry(this, METHOD_NAME, "");

    int count = 0;
    while (isThreadRunning())
    {
      try
      {
        // With no handlers no pipe call is made and the pass only waits.
        if (!zosSocketCommunicationHandlers.isEmpty())
        {
          // Zeroing keeps bytes from the previous response from following the name in the request.
          Arrays.fill(results, (byte) 0);
          byte[] nameBytes = GET_PCI_NAME.getBytes("Cp1047");
          System.arraycopy(nameBytes, 0, results, 0, nameBytes.length);

          // The same array carries the request out and receives the response.
          int rc = ccwPipeWrapper.sendzOSCommand(GET_RESULTS_FC, results.length, results);

          if (rc == 0)
          {
            // No wait after a successful poll, so the next pass polls again at once.
            handleEvents(new ZOSGetEventsResponse(results));
          }
          else if (rc == ZOSSDMConstants.RC_NO_PCI_ELEMENTS_TO_RETURN_PCI)
          {
            // Wait
            waitBetweenPolling();
          }
          else if (rc == 100)
          {
            // Stop polling
            break;
          }
          else
          {
            Logger.error(this, METHOD_NAME, "Unexpected Return Code " + rc);
            waitBetweenPolling();
          }
        }
        else
        {
          // Wait
          waitBetweenPolling();
        }

        // Example: on pass 3601 the status is queried and count drops to 1, so later queries come
        // every 3600 passes.
        if (++count > STATUS_QUERY_INTERVAL_TIME)
        {
          eventRegistrationMgr.getEventStatus();
          count = count - STATUS_QUERY_INTERVAL_TIME;
        }
      }
      catch (Throwable t)
      {
        // Catching Throwable keeps the thread alive; the wait keeps repeated failures from
        // spinning.
        Logger.exception(this, METHOD_NAME, t);
        waitBetweenPolling();
      }
    }

    Logger.exit(this, METHOD_NAME, "");
  }

  /**
   * Get the status of the thread
   * @return <code>true</code> if the thread is running, otherwise <code>false</code>
   */
  private boolean isThreadRunning()
  {
    boolean threadRunning;

    // Read under WAIT_LOCK so the loop sees the false written by shutdown.
    synchronized (WAIT_LOCK)
    {
      threadRunning = this.threadRunning;
    }

    return threadRunning;
  }

  /**
   * <p>Passes the events of a GetPCI response to the registered handlers.</p>
   *
   * @param eventsResponse Response received from zOS via CCWPipe.
   */
  public void handleEvents(ZOSGetEventsResponse eventsResponse)
    throws UnsupportedEncodingException
  {
    final String METHOD_NAME = "handleEvents";
    // The response's own return code, separate from the pipe call's rc checked in run.
    int rc = eventsResponse.getReturnCode();
    Logger.debug(this, METHOD_NAME, "Entry: rc = " + rc + ", # events = " + Integer.toString(eventsResponse.getNumberOfEntries()));

    if (rc == 0)
    {
      ZOSEventElement[] events = eventsResponse.getEvents();

      for (int i = 0; i < events.length; ++i)
      {
        ZOSEventElement event = events[i];

        if (Logger.debugEnabled())
        {
          Logger.debug(this, METHOD_NAME, event.toString());
        }

        // Events whose name has no registered handler are only logged at debug level and dropped.
        ZOSSocketCommunicationHandler handler = zosSocketCommunicationHandlers.get(event.getESSName());

        if (handler != null)
        {
          if (Logger.debugEnabled())
          {
            Logger.debug(this, METHOD_NAME, "Handler Found for: " + event.getESSName());
          }

          // A handler whose API client is not a ZOSAPIClient throws ClassCastException here, which
          // run logs before waiting.
          IZOSEventHelper eventHelper = ((ZOSAPIClient) handler.getApiClient()).getEventHelper();

          if (eventHelper != null)
          {
            // Only the name, LSS and CCA are passed on; the helper builds the event for the
            // handler.
            eventHelper.handleEvent(handler.getEventHandler(), event.getESSName(), event.getLSS(), event.getCCA());
          }
          else
          {
            Logger.warn(this, METHOD_NAME, "No event helper for: " + event.getESSName());
          }
        }
        else
        {
          if (Logger.debugEnabled())
          {
            Logger.debug(this, METHOD_NAME, "No Handler Found for: " + event.getESSName());
          }
        }
      }
    }
    else if (rc == ZOSSDMConstants.RC_PCI_LOST_EVENT_OCCURRED_PCI)
    {
      // Only a nonzero response code of this kind gets special handling; other codes fall through
      // to the exit log.
      handleEventLostEvent();
    }
    Logger.debug(this, METHOD_NAME, "Exit");
  }

  /**
   * Wait for the poll interval or until notified.
   */
  private void waitBetweenPolling()
  {
    final String METHOD_NAME = "waitBetweenPolling";

    synchronized (WAIT_LOCK)
    {
      try
      {
        // Returns after EVENT_POLL_INTERVAL_TIME ms or earlier when shutdown calls notifyAll.
        WAIT_LOCK.wait(EVENT_POLL_INTERVAL_TIME);
      }
      catch (InterruptedException e)
      {
        Logger.exception(this, METHOD_NAME, e);
      }
    }
  }

  /**
   * Shutdown events, notify threads to finish.
   */
  public void shutdown()
  {
    final String METHOD_NAME = "shutdown";

    // The flag, deregistration, map clear and notify all happen under one lock, so a waiting poll
    // wakes and then sees false on its next check.
    synchronized (WAIT_LOCK)
    {
      // Tell thread to stop
      threadRunning = false;

      // Stop getting events
      try
      {
        // A failed deregistration is only logged; shutdown still clears the handlers.
        eventRegistrationMgr.deregisterForAllEvents();
      }
      catch (UnsupportedEncodingException uee)
      {
        Logger.exception(this, METHOD_NAME, uee);
      }

      zosSocketCommunicationHandlers.clear();
      WAIT_LOCK.notifyAll();
    }
  }

  /**
   * Send all events an eventLostEvent
   */
  private void handleEventLostEvent()
    throws UnsupportedEncodingException
  {
    // Clear event buffer
    eventRegistrationMgr.purgeEvents();

    // Locking the map keeps puts and removes out while its values are iterated.
    synchronized (zosSocketCommunicationHandlers)
    {
      Collection<ZOSSocketCommunicationHandler> handlers = zosSocketCommunicationHandlers.values();
      Iterator<ZOSSocketCommunicationHandler> itr = handlers.iterator();

      while (itr.hasNext())
      {
        ZOSSocketCommunicationHandler handler = itr.next();
        // Each handler gets its own event, with an empty payload and code 4.
        Event eventLostEvent = new EventLostEvent(new byte[0], (short) 4);
        handler.getEventHandler().eventOccured(eventLostEvent);
      }
    }

    // Start accepting new events again
    eventRegistrationMgr.resumeEvents();
  }

  /**
   * <p>Reregisters for events</p>
   */
  public void reset()
  {
    final String METHOD = "reset";

    // With no handlers registered, nothing is re-registered.
    synchronized (zosSocketCommunicationHandlers)
    {
      if (!zosSocketCommunicationHandlers.isEmpty())
      {
        synchronized (STARTED_ALL_LOCK)
        {
          try
          {
            // Unlike adding a handler, this registers again whether or not startedAll is already
            // true.
            int rc = eventRegistrationMgr.registerForAllEvents();
            eventRegistrationMgr.resumeEvents();

            if (rc != 0)
            {
              Logger.error(this, METHOD, "Unexpected return code from registration: " + rc);
              // Leaving startedAll false lets the next added handler retry registration.
              startedAll = false;
            }
            else
            {
              Logger.debug(this, METHOD, "Re-registered for events");
              startedAll = true;
            }
          }
          catch (UnsupportedEncodingException e)
          {
            Logger.exception(this, METHOD, e);
          }
        }
      }
    }
  }
}
