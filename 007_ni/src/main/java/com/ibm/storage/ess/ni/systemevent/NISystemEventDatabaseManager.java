/*
 * Keeps one shared store of system events and spreads each change made through it to listeners. It
 * opens the database, adds, updates, deactivates, removes and queries events, and for most changes
 * builds a created, severity-changed or expired event object that goes to the event forwarder and,
 * when NIManagementCommandAgent.dualHMCsConfigured() is true, to the peer through the
 * synchronizer. Additions first trim the store once its count reaches the database limit.
 * openDataBase must run first: it seeds the ID sequence, records the count-and-time baseline read
 * by the daily trimming task, replays stored peer change records and starts the timers. The
 * forwarder and synchronizer are re-created on demand wherever they are found null.
 */
package com.ibm.storage.ess.ni.systemevent;

import com.ibm.gem.essni.systemevent.translation.SystemEventTextTranslatorFactory;
import com.ibm.gem.essni.systemevent.translation.TranslatedSystemEvent;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.agent.hmc.syslog.NISyslogFileHandler;
import com.ibm.storage.ess.ni.agent.hmc.syslog.NISyslogFileHandlerFactory;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventExpiredEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventSeverityChangedEventImpl;
import com.ibm.storage.ess.ni.eventManager.server.NIEventForwarder;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTableEntry;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Eager singleton reached through getInstance; the private constructor runs once, when the class
 * loads.
 */
public class NISystemEventDatabaseManager extends Thread implements NIESSNIConstants {
  private static Logger logger = NILoggerFactory.getLogger(NISystemEventDatabaseManager.class);
  
  /**
   * Always the NISystemEventDerbyObjectDatabase built in the constructor; several methods cast it
   * to that class to reach isDuplicateEvent, matchSpecialCondition and getSystemEventbySeverity,
   * so storing any other implementation here would make those casts throw ClassCastException.
   */
  private NISystemEventDatabase dataBase;
  
  private static NISystemEventDatabaseManager dbManager = new NISystemEventDatabaseManager();
  
  /**
   * Read once in the constructor and may still be null then; each call site that forwards checks
   * for null and re-reads it through initializeForwarder first.
   */
  NIEventForwarder forwarder;
  
  /**
   * Stays null until openDataBase finds dual HMCs configured, or until a method that needs the
   * peer creates it lazily.
   */
  private NISystemEventSynchronizer synchronizer;
  
  /**
   * Created only on the dual-HMC path of openDataBase, which is why closeDataBase checks it for
   * null before cancelling.
   */
  private java.util.Timer syncTimer;
  
  /**
   * Created by openDataBase and drives TrimmingPendingTask once a day; cancelled in closeDataBase.
   */
  private java.util.Timer trimPendingTimer;

  /**
   * Period in milliseconds for syncTimer; it is used at a fixed rate with no initial delay.
   */
  private long SYNC_TASK_INTERVAL = 600000L;
  
  /**
   * 24 × 60 × 60 × 1000 milliseconds; used both as the trimming timer period and as the divisor
   * that turns elapsed milliseconds into days.
   */
  private static final long ONE_DAY = 86400000L;

  /*
   * The sync task runs every 10 minutes and pushes sync-failed events
   * to the peer hmc in batches of 5000 until none are left or one fails.
   */
  
  private static final int UNKNOWN = -1;
  /**
   * Baseline event count for the daily growth rate; set by openDataBase and again after each trim,
   * and never advanced by TrimmingPendingTask itself.
   */
  private int lastRecordedEvtCount;
  /**
   * Time in milliseconds paired with lastRecordedEvtCount; TrimmingPendingTask resets it only when
   * the clock has moved backwards.
   */
  private long lastRecoredEvtTime;

  /**
   * The factory is asked for handlers 1, 2 and 3; logSystemEventToSyslog picks one of the three by
   * the event's severity.
   */
  private NISyslogFileHandler SyslogFileInfoHandler = null;
  private NISyslogFileHandler SyslogFileWarnHandler = null;
  private NISyslogFileHandler SyslogFileErrorHandler = null;

  /**
   * Event types present as keys go through a duplicate check before storage; only key presence is
   * tested, and the int arrays stored as values are never read here.
   */
  protected static final HashMap eventList = new HashMap();

  static {
    // The literal 5 is autoboxed to an Integer key, so a lookup with getEventType() returning 5
    // finds it.
    eventList.put(5, new int[]{1, 2, 3, 4});
  }
  
  /**
   * Returns the instance built at class load, so every caller shares one database, one set of
   * timers and one synchronizer.
   */
  public static synchronized NISystemEventDatabaseManager getInstance() {
    return dbManager;
  }
  
  /**
   * The database is only constructed here; it is not opened until openDataBase is called.
   */
  private NISystemEventDatabaseManager() {
    dataBase = new NISystemEventDerbyObjectDatabase();
    forwarder = NIEventServerImpl.getForwarder();
    SyslogFileInfoHandler = NISyslogFileHandlerFactory.getInstance().getNISyslogFileHandler(1);
    SyslogFileWarnHandler = NISyslogFileHandlerFactory.getInstance().getNISyslogFileHandler(2);
    SyslogFileErrorHandler = NISyslogFileHandlerFactory.getInstance().getNISyslogFileHandler(3);
  }

  public NISystemEventDatabase getDataBase() {
    return dataBase;
  }
  
  /**
   * Must be called before the timers run or the sequence is used. The return value is only the
   * result of dataBase.open(); the remaining set-up steps run even when it is false.
   */
  public boolean openDataBase() {
    boolean retVal = dataBase.open();

    // The ID sequence is initialised from this manager after the database is open, so later
    // getNextNumber calls in trimming and in the daily task depend on this step.
    NISystemEventIDSequence.getInstance().init(this);

    //for computing event generating speed
    lastRecordedEvtCount = dataBase.getSystemEventCount();
    // Together with the count above, this is the starting point from which TrimmingPendingTask
    // measures daily growth.
    lastRecoredEvtTime = System.currentTimeMillis();

    TrimmingPendingTask trimmingPendingTask = new TrimmingPendingTask();
    trimPendingTimer = new java.util.Timer();
    // The first run happens one day after opening, then once every day after that.
    trimPendingTimer.scheduleAtFixedRate(trimmingPendingTask, ONE_DAY, ONE_DAY);

    if (NIManagementCommandAgent.dualHMCsConfigured()) {
      synchronizer = new NISystemEventSynchronizer(this);
      synchronizer.start();
      logger.debug_general("NISystemEventDatabaseManager.openDatabase(): initializing synchronizer");
      List<NISystemEventEventImpl> evtList = new ArrayList<>();
      // Replays change records the database kept for the peer, up to 5000 per fetch. Each record
      // is forwarded, then sent to the peer and deleted only if the peer accepts it. The first
      // refusal ends the whole replay, with the unsent records left for syncDataBaselogTask.
      // Example: 12000 stored records give fetches of 5000, 5000 and 2000, and a fourth, empty
      // fetch ends the loop.
      do {
        evtList.clear();
        System.gc();
        evtList = this.dataBase.getSystemEventEvents(5000);
        if (evtList != null) {
          for (NISystemEventEventImpl evtImpl: evtList) {
            if (forwarder == null) {
              logger.debug_general("NISystemEventDatabaseManager.openDatabase(): forwarder is null, initializing forwarder");
              initializeForwarder();
            }
            forwarder.forwardEvent(evtImpl);
            boolean result = synchronizer.notifyPeerUpdateSystemEvent(evtImpl);
            if (result) {
              this.dataBase.removeSystemEventEvent(evtImpl.getSystemEventID());
            } else {
              // Setting the list to null stops the outer do-while as well as this for loop.
              evtList = null;
              break;
            }
          }
        }
      } while (evtList != null && evtList.size() > 0);
      //initializing timer for sync failed system events to the peer hmc
      syncDataBaselogTask syncTask = new syncDataBaselogTask();
      syncTimer = new java.util.Timer();
      // A zero initial delay means the retry task runs once straight away, then every
      // SYNC_TASK_INTERVAL milliseconds.
      syncTimer.scheduleAtFixedRate(syncTask, 0, SYNC_TASK_INTERVAL);
    }

    return retVal;
  }

  /**
   * Builds and starts a fresh synchronizer; callers use it only after finding the field null.
   */
  public void initializeSynchronizer() {
    this.synchronizer = new NISystemEventSynchronizer(this);
    this.synchronizer.start();
  }

  public void initializeForwarder() {
    logger.debug_general("NISystemEventDatabaseManager.initializeForwarder(): forwarder is null, initializing forwarder");
    forwarder = NIEventServerImpl.getForwarder();
  }

  /**
   * The database is closed first, then the synchronizer is shut down and both timers are
   * cancelled; each of those three is null-checked because it may never have been created.
   */
  public void closeDataBase() {
    dataBase.close();
    if (this.synchronizer != null) this.synchronizer.shutdown();
    if (syncTimer != null) syncTimer.cancel();
    if (trimPendingTimer != null) trimPendingTimer.cancel();
  }
  
  public void lockDataBase() {
    dataBase.lockDataBase();
  }
  
  public void unlockDataBase() {
    dataBase.unlockDataBase();
  }

  /**
   * Returns the database result for a stored event, or 0 when the event is internal or a rejected
   * duplicate. Trimming runs first so the count stays below the limit. When trimming adds its own
   * summary event, that nested call re-enters trimSystemEvents on the same thread, which Java's
   * reentrant monitors allow.
   */
  public int addSystemEvent(NISystemEventImpl systemEvent) {
    trimSystemEvents();

    int result = 0;
    boolean permanentEvt = false;
    // Internal events are never stored, logged to syslog or sent to the peer; they are only
    // forwarded.
    if (!systemEvent.isInternalEvent()) {
      // A duplicate of a type keyed in eventList returns 0 at once, with nothing stored, logged or
      // forwarded.
      if (eventList.get(systemEvent.getEventType()) != null &&
          ((NISystemEventDerbyObjectDatabase)dataBase).isDuplicateEvent(
          systemEvent)) {
        return result;
      }
      // Marks that the event reached the database, so only stored events are sent to the peer
      // below.
      permanentEvt = true;
      result = dataBase.addSystemEvent(systemEvent);

      //log the system event to the log file
      logSystemEventToSyslog(systemEvent);
    }


    // The peer is notified whatever value dataBase.addSystemEvent returned, unlike
    // addSystemEvents, which sends only entries whose result is 0.
    NISystemEventCreatedEventImpl evtImpl = new NISystemEventCreatedEventImpl(systemEvent);
    if (NIManagementCommandAgent.dualHMCsConfigured() && permanentEvt) {
      if (this.synchronizer == null) {
        logger.debug_general("NISystemEventDatabaseManager.addSystemEvent(): synchronizer is null, initializing synchronizer");
        initializeSynchronizer();
      }
      this.synchronizer.notifyPeerUpdateSystemEvent(evtImpl);
    }

    if (forwarder == null) {
      logger.debug_general("NISystemEventDatabaseManager.addSystemEvent(): forwarder is null, initializing forwarder");
      initializeForwarder();
    }
    forwarder.forwardEvent(evtImpl);

    return result;
  }

  /**
   * Every event must share the first event's type; otherwise no event is stored and every result
   * slot is 2. Whether the batch is internal is judged from the first event only.
   */
  public int[] addSystemEvents(List<NISystemEventImpl> systemEvents) {
    int[] result = new int[systemEvents.size()];
    NISystemEventImpl evt0 = null;
    for (NISystemEventImpl evt: systemEvents) {
      if (evt0 == null) {
        evt0 = evt;
      } else {
        if (evt.getEventType() != evt0.getEventType()) {
          logger.error("Different event types are found");
          Arrays.fill(result, 2);
          return result;
        }
      }
    }
    if (!evt0.isInternalEvent()) {
      // Types that need a duplicate check go through addSystemEvent one at a time, which trims,
      // checks, stores, notifies and forwards each event. The early return keeps them from being
      // forwarded twice by the loop below.
      if (eventList.get(evt0.getEventType()) != null) {
        logger.debug_general("Check dup SE");
        for (int i = 0; i < systemEvents.size(); i++) {
          result[i] = addSystemEvent(systemEvents.get(i));
        }
        return result;
      }
      // One trim for the whole batch, unlike the per-event path.
      trimSystemEvents();

      // The database's array replaces the one allocated above; the loop below indexes systemEvents
      // by its length, so it must hold one entry per event.
      result = this.dataBase.addSystemEvents(systemEvents);
      // Every event in the batch is written to syslog, whatever its database result.
      for (NISystemEvent evt: systemEvents) {
        //log the system event to the log file
        logSystemEventToSyslog(evt);
      }
    }


    // When the first event is internal, result keeps its zero entries from allocation; the
    // !isInternalEvent check below still keeps those events away from the peer.
    boolean dualHMCsConfigured = NIManagementCommandAgent.dualHMCsConfigured();
    List pendingEvents = new ArrayList<>();
    for (int i = 0; i < result.length; i++) {
      NISystemEventImpl systemEvent = systemEvents.get(i);
      NISystemEventCreatedEventImpl evtImpl = new NISystemEventCreatedEventImpl(systemEvent);

      if (forwarder == null) {
        logger.debug_general("NISystemEventDatabaseManager.addSystemEvents(): forwarder is null, initializing forwarder");
        initializeForwarder();
      }
      forwarder.forwardEvent(evtImpl);

      // Every event is forwarded, but only stored, non-internal entries with result 0 are queued.
      // Example: results {0, 1, 0} forward three events and send events 0 and 2 to the peer in one
      // call.
      if (dualHMCsConfigured && !systemEvent.isInternalEvent() && result[i] == 0) {
        pendingEvents.add(evtImpl);
      }
    }

    if (pendingEvents.size() > 0) {
      if (this.synchronizer == null) {
        logger.debug_general("NISystemEventDatabaseManager.addSystemEvents(): synchronizer is null, initializing synchronizer");
        initializeSynchronizer();
      }
      this.synchronizer.notifyPeerUpdateSystemEvents(pendingEvents);
    }

    return result;
  }

  /**
   * Mutates the given events in place and returns those it changed; it writes nothing to the
   * database itself. Only severities 2 and 3 are looked at: the first such event fixes the type to
   * query, and the earliest such time bounds the query. Example: A at 10:00 and B at 09:00, both
   * of severity 2 or 3, give a start time of 09:00 and A's type.
   */
  public List<NISystemEventImpl> remoldSystemEvent(List<NISystemEventImpl> systemEvents) {
    List<NISystemEventImpl> result = new ArrayList<>();
    boolean remoldOrNot = false;
    int type = 0;
    Calendar startTime = null; 
    for (NISystemEventImpl evt: systemEvents) {
      if (2 == evt.getSeverity() ||
          3 == evt.getSeverity()) {
        if (startTime == null) {
          startTime = evt.getTime();
          type = evt.getEventType();
        } else {
          if (evt.getTime().before(startTime)) startTime = evt.getTime();          
        }
      }
    }
    if (startTime != null) {
      // Events of other types in the list are compared only against stored events of the single
      // type chosen above.
      List newerEvts = this.dataBase.getSystemEvents(type, startTime);
      for (NISystemEventImpl evt: systemEvents) {
        if (2 == evt.getSeverity() ||
            3 == evt.getSeverity()) {
          // An event is superseded when a stored event has the same resource plain text and a
          // strictly later time.
          for (NISystemEvent evt1: (List<NISystemEvent>) newerEvts) {
            if (((NISystemEventImpl)evt1).getResourcePlainText().equals(evt.getResourcePlainText()) &&
                evt1.getTime().after(evt.getTime())) {
              remoldOrNot = true;
              break;
            }
          }
          if (!remoldOrNot) remoldOrNot = matchSpecialCondition(evt);
          if (remoldOrNot) {
            // 2 becomes 4 and 3 becomes 5, and the event is flagged as auto-deactivated.
            evt.setSeverity((2 == evt.getSeverity()) ? 4 : 5);
            evt.setAutoDeactivated(true);
            result.add(evt);
          }
          // Reset so the decision for one event does not carry over to the next.
          remoldOrNot = false;
        }
      }
    }
    return result;
  }

  /**
   * Checks by event type whether a later stored event supersedes this one; any type not listed
   * here returns false.
   */
  private boolean matchSpecialCondition(NISystemEventImpl evt) {
    NISystemEvent evt1;
    boolean remoldOrNot = false;
    // Type 198 counts only for the resources "admin" and "secadmin", and then needs a newer
    // type-65 event on the same resource; types 230 and 232 need a newer type-231 one.
    if (evt.getEventType() == 198 &&
       ("admin".equals(evt.getResourcePlainText()) ||
        "secadmin".equals(evt.getResourcePlainText()))) {
      remoldOrNot = this.dataBase.hasNewerSystemEvent(
                                  65,
                                  evt.getResourcePlainText(), evt.getTime());
    } else if (evt.getEventType() == 230 ||
               evt.getEventType() == 232) {
      remoldOrNot = this.dataBase.hasNewerSystemEvent(
                                  231,
                                  evt.getResourcePlainText(), evt.getTime());
    } else if (isInHardwareResourceRemovedAssociateEvts(evt.getEventType())) {
      // Candidates are stored type-235 events from this event's time onward; the database class
      // decides each match, and the first match ends the search.
      List evtList = this.dataBase.getSystemEvents(235,
                                        evt.getTime());
      if (evtList != null) {
        for (Iterator iter = evtList.iterator(); iter.hasNext(); ) {
          evt1 = (NISystemEvent)iter.next();
          remoldOrNot = ((NISystemEventDerbyObjectDatabase)dataBase).
              matchSpecialCondition(evt.getEventType(), evt.getSeverity(),
                                    evt.getResourcePlainText(), (NISystemEventImpl)evt1);
          if (remoldOrNot) break;
        }
      }
    } else if (evt.getEventType() == 283) {
      // Type 283 is checked against stored type-283 events fetched with the value 1, using the
      // same first-match rule.
      List evtList0 = this.dataBase.getSystemEvents(
                                         283,
                                         1, evt.getTime());
      if (evtList0 != null) {
        for (Iterator iter = evtList0.iterator(); iter.hasNext(); ) {
          evt1 = (NISystemEvent)iter.next();
          remoldOrNot = ((NISystemEventDerbyObjectDatabase)dataBase).
              matchSpecialCondition(evt.getEventType(), evt.getSeverity(),
                                    evt.getResourcePlainText(), (NISystemEventImpl)evt1);
          if (remoldOrNot) break;
        }
      }      
    }
    return remoldOrNot;
  }

  /**
   * Linear search of ASSOCIATE_EVTS_FOR_SET_INACTIVE; false when the array is empty.
   */
  private boolean isInHardwareResourceRemovedAssociateEvts(int evtType) {
    boolean result = false;
    int[] evts = NISystemEvent.HardwareResourceRemoved.ASSOCIATE_EVTS_FOR_SET_INACTIVE;
    for (int i = 0; i < evts.length; i++ ) {
      if (evtType == evts[i]) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /**
   * Synchronized so concurrent adds cannot trim at the same time. Nothing happens until the count
   * reaches getSystemEventLimitationNum(); the events to delete are then chosen by
   * getToDeleteEvent.
   */
  public synchronized void trimSystemEvents() {
    List<NISystemEventImpl> oldSystemEvent = null;
    int resourceCount = this.dataBase.getSystemEventCount();
    if (resourceCount >= dataBase.getSystemEventLimitationNum()) {
      logger.debug_general("Datebase Size exceeds limitation: " + resourceCount);

      int trimmedUnkno = 0;
      int trimmedInfo = 0;
      int trimmedInactiveWarn = 0;
      int trimmedInactiveErr = 0;
      int trimmedWarn = 0;
      int trimmedErr = 0;

      oldSystemEvent = this.dataBase.getToDeleteEvent();
      NISystemEventID[] eventsToDelete = new NISystemEventID[oldSystemEvent.size()];
      
      int i=0;
      for (NISystemEventImpl item: oldSystemEvent) {
        // Tallies severities 0 to 5 for the summary; an event with any other severity is still
        // deleted but counted nowhere.
        switch(item.getSeverity()) {
        case 0: {
         trimmedUnkno++;
         break;
        }
        case 1: {
          trimmedInfo++;
          break;
        }
        case 4: {
         trimmedInactiveWarn++;
         break;
        }
        case 5: {
         trimmedInactiveErr++;
         break;
        }
        case 2: {
         trimmedWarn++;
         break;
        }
        case 3: {
         trimmedErr++;
         break;
        } 
        }
        eventsToDelete[i++] = item.getID();
      }
      // The number of chunks of 100, rounded up: 250 IDs give 3 chunks of 100, 100 and 50, while
      // 100 IDs give one call with the whole array.
      int count = eventsToDelete.length % 100 == 0 ? eventsToDelete.length
          / 100 : eventsToDelete.length / 100 + 1;
      int index = 0;
      if (count == 1) {
        this.removeSystemEvent(eventsToDelete);
      } else {
        // Each chunk goes through removeSystemEvent, so the peer and the forwarder get one expired
        // event per chunk rather than per ID.
        for (i=1; i<=count; i++) {
          int length = 0;
          if (i != count) {
            length = 100;
          } else {
            // The last chunk takes the remainder, here 250 − 200 = 50.
            length = eventsToDelete.length - 100*(i-1);
          }
          NISystemEventID[] eventsTrimmed = new NISystemEventID[length];
          System.arraycopy(eventsToDelete, index, eventsTrimmed, 0, length);
          this.removeSystemEvent(eventsTrimmed);
          index += length;
        }
      }
      logger.debug_general("Trimmed unknown System Events: " + trimmedUnkno + "" +
          "Info System Events: " + trimmedInfo + " Inactive Warnning System Events:  " + trimmedInactiveWarn +
          " Inactive Error System Events:  " +trimmedInactiveErr + " Warnning System Events: " + trimmedWarn + 
          " Error System Events: " + trimmedErr);

      // Resets the growth baseline so TrimmingPendingTask does not count the deleted events
      // against the remaining room.
      lastRecordedEvtCount = this.dataBase.getSystemEventCount();
      lastRecoredEvtTime = System.currentTimeMillis();

      // A type-998 summary holding the six tallies in the order info, inactive warning, inactive
      // error, warning, error, unknown, both as Integers and as strings.
      NISystemEventImpl newSystemEvent = new NISystemEventImpl(998,
          1, new Object[] { new Integer(trimmedInfo),
              new Integer(trimmedInactiveWarn),
              new Integer(trimmedInactiveErr),
              new Integer(trimmedWarn),
              new Integer(trimmedErr),
              new Integer(trimmedUnkno)},
              new String[] { String.valueOf(trimmedInfo),
              String.valueOf(trimmedInactiveWarn),
              String.valueOf(trimmedInactiveErr),
              String.valueOf(trimmedWarn),
              String.valueOf(trimmedErr),
              String.valueOf(trimmedUnkno)}
      );
      // A fresh ID from the shared sequence is set before adding, as is done for the daily
      // type-997 event.
      int next = NISystemEventIDSequence.getInstance().getNextNumber();
      newSystemEvent.setID(new NISystemEventID(next));
      addSystemEvent(newSystemEvent);
    }
  }

  /**
   * Removes all given IDs in one database call. Only a return of 0 produces a single expired event
   * carrying every ID, which goes to the peer and the forwarder; any other value is returned with
   * no notice sent.
   */
  public int removeSystemEvent(NISystemEventID... systemEventIDs) {
    int retVal = this.dataBase.removeSystemEvent(systemEventIDs);
    if (retVal == 0) {
      NISystemEventExpiredEventImpl evtImpl = new NISystemEventExpiredEventImpl(systemEventIDs);
      if (NIManagementCommandAgent.dualHMCsConfigured()) {
        if (this.synchronizer == null) {
          logger.debug_general("NISystemEventDatabaseManager.removeSystemEvent(): synchronizer is null, initializing synchronizer");
          initializeSynchronizer();
        }
        this.synchronizer.notifyPeerUpdateSystemEvent(evtImpl);
      }
      
      if (forwarder == null) {
        logger.debug_general("NISystemEventDatabaseManager.removeSystemEvent(): forwarder is null, initializing forwarder");
        initializeForwarder();
      }
      forwarder.forwardEvent(evtImpl);
    }
		return retVal;
	}

  public int updateSystemEvent(NISystemEventImpl systemEvent) {
    // Writes only the severity and the auto-deactivated flag; other fields of the passed object
    // are ignored.
    int retVal = this.dataBase.updateSystemEvent(systemEvent.getID(), 
                                                 systemEvent.getSeverity(), systemEvent.isAutoDeactivated());
    // The old severity is sent as UNKNOWN (-1) because it is never read from the database; the
    // notice is sent even when the update fails.
    NISystemEventSeverityChangedEventImpl evtImpl = new NISystemEventSeverityChangedEventImpl(systemEvent.getID(), UNKNOWN, systemEvent.getSeverity());
    if (NIManagementCommandAgent.dualHMCsConfigured()) {
      if (this.synchronizer == null) {
        logger.debug_general("NISystemEventDatabaseManager.updateSystemEvent(): synchronizer is null, initializing synchronizer");
        initializeSynchronizer();
      }
      this.synchronizer.notifyPeerUpdateSystemEvent(evtImpl);
    }
    
    if (forwarder == null) {
      logger.debug_general("NISystemEventDatabaseManager.updateSystemEvent(): forwarder is null, initializing forwarder");
      initializeForwarder();
    }
    forwarder.forwardEvent(evtImpl);
    return retVal;
  }

  public NISystemEventImpl getSystemEvent(NISystemEventID systemEventID) {
    return this.dataBase.getSystemEvent(systemEventID);
  }

  public List<NISystemEvent> getSystemEventByType(int resourceType) {
    return this.dataBase.getSystemEventsByType(resourceType);
  }

  //return value -1: failed to get the events form datebase
  public int deactiveSystemEvent(int[] severity) {
    // Returns -1 when the query throws SQLException, otherwise the number of updates that returned
    // 0, so 0 can also mean nothing matched. Example: three matches, one of type 274, and two
    // successful updates give 2.
    int retVal = 0;
    ArrayList<Object> unfixedSystemEvent = null;

    //get all the warning and error events
    try {
      unfixedSystemEvent = (ArrayList)((NISystemEventDerbyObjectDatabase)dataBase).getSystemEventbySeverity(severity);
    } catch (SQLException e) {
      logger.debug_general("Failed to get warning and error events");
      retVal = -1;
    }
    if (unfixedSystemEvent != null) {
      for (int i = 0; i < unfixedSystemEvent.size(); i++) {
        NISystemEventImpl systemEvent = (NISystemEventImpl)unfixedSystemEvent.get(i);
        // Events of type 274 keep their severity and are not counted.
        if (systemEvent.getEventType() != 274) {
          // 3 becomes 5 and 2 becomes 4; any other severity is written back unchanged but still
          // counted if the update succeeds.
          if (systemEvent.getSeverity() == 3) {
            systemEvent.setSeverity(5);
          } else if (systemEvent.getSeverity() == 2) {
            systemEvent.setSeverity(4);
          }
  
          //change the severity of the events from warning/error to inactive_warning/inactive_error
          int ret = this.updateSystemEvent((NISystemEventImpl)unfixedSystemEvent.get(i));
          if (ret == 0) retVal = retVal + 1;
        }
      }
    }
    return retVal;
  }
  
  public List getSystemEvents() {
    return this.dataBase.getSystemEvents();
  }

  public List getSystemEvents(NISystemEventID aFetchPoint, int aFetchSize) {
    return this.dataBase.getSystemEvents(aFetchPoint,
                                         aFetchSize);
  }

  public List getSystemEvents(Calendar fromTime, Calendar toTime,
      int [] resourceTypes) {
    return this.dataBase.getSystemEvents(fromTime, toTime,
                                         resourceTypes);
  }

  public List getSystemEventsRange(Calendar startTime, Calendar endTime, int[] types, NISystemEventID startEventIR, int size, boolean exclude) {
    return this.dataBase.getSystemEventsRange(startTime, endTime, types,
        startEventIR, size, exclude);
  }

  public List getSystemEventbySeverity(int[] severity) throws
      SQLException {
    return this.dataBase.getSystemEventbySeverity(severity);
  }

  public NISystemEventImpl getSystemEventWithMaxEventId() throws SQLException {
  	return this.dataBase.getSystemEventWithMaxEventId();

  }

  public List setPreviousEventInactive(List<NISystemEventImpl> systemEvents) {
    // The database returns severity-changed event objects for the events it deactivated; each is
    // forwarded on its own, then the whole list goes to the peer in one call, even when the list
    // is empty.
    List sysEvents = this.dataBase.setInactive(systemEvents);
    for (Iterator iter = sysEvents.iterator();iter.hasNext();) {
      NISystemEventSeverityChangedEventImpl evtImpl = (NISystemEventSeverityChangedEventImpl)iter.next();

      if (forwarder == null) {
        logger.debug_general("NISystemEventDatabaseManager.setPreviousEventInactive(): forwarder is null, initializing forwarder");
        initializeForwarder();
      }
      forwarder.forwardEvent(evtImpl);
    }
    if (NIManagementCommandAgent.dualHMCsConfigured()) {
      if (this.synchronizer == null) {
        logger.debug_general("NISystemEventDatabaseManager.setPreviousEventInactive(): synchronizer is null, initializing synchronizer");
        initializeSynchronizer();
      }
      this.synchronizer.notifyPeerUpdateSystemEvents(sysEvents);
    }

    return sysEvents;
  }

  public void logSystemEventToSyslog(NISystemEvent systemEvent) {
    String longDescription = null;
    // The text is always translated to English, whatever the locale of the caller.
    TranslatedSystemEvent translatedEvent = SystemEventTextTranslatorFactory.createTranslator()
        .translate(systemEvent, Locale.ENGLISH);

    if (translatedEvent != null) {
      longDescription = translatedEvent.getLongDescription();
      // Severity 2 goes to the warn handler, 3 to the error handler, and any other value to the
      // info handler; if there is no translation, only an error is logged.
      if (systemEvent.getSeverity() == 2) {
        SyslogFileWarnHandler.output(longDescription);
      } else if (systemEvent.getSeverity() == 3) {
        SyslogFileErrorHandler.output(longDescription);
      } else {
        SyslogFileInfoHandler.output(longDescription);
      }
    } else {
      String errMsg = "Could not get the long description of system event: " + systemEvent;
      logger.error(errMsg);
    }
  }
  
  private class syncDataBaselogTask
      extends TimerTask {
    /**
     * Repeats the openDataBase replay on a timer, but here the peer is notified before forwarding,
     * so a refused record is still forwarded before the loop stops. The counter i only numbers
     * fetches in the log.
     */
    public void run() {
      try {
        List<NISystemEventEventImpl> evtList = new ArrayList<>();
        int i = 1;
        do {
          evtList.clear();
          evtList = NISystemEventDatabaseManager.this.dataBase.getSystemEventEvents(5000);
          logger.debug_general("Count: " + i + ". Fetch Sync Failed system event record number in database :  " + (evtList == null ? 0 : evtList.size()));
          logger.debug_general("Now the system event number in database :  " + NISystemEventDatabaseManager.this.dataBase.getSystemEventCount());
          if (evtList != null) {
            logger.debug_general("Timer Task is Running to Sync System Event Event DataBase with Peer");
            for (NISystemEventEventImpl evtImpl: evtList) {
              if (NISystemEventDatabaseManager.this.synchronizer == null) {
                logger.debug_general("NISystemEventDatabaseManager syncDataBaselogTask.run(): synchronizer is null, initializing synchronizer");
                NISystemEventDatabaseManager.this.initializeSynchronizer();
              }
              boolean result = NISystemEventDatabaseManager.this.synchronizer.notifyPeerUpdateSystemEvent(evtImpl);
              if (NISystemEventDatabaseManager.this.forwarder == null) {
                logger.debug_general("NISystemEventDatabaseManager syncDataBaselogTask.run(): forwarder is null, initializing forwarder");
                NISystemEventDatabaseManager.this.initializeForwarder();
              }
              NISystemEventDatabaseManager.this.forwarder.forwardEvent(evtImpl);
              if (result) {
                NISystemEventDatabaseManager.this.dataBase.removeSystemEventEvent(evtImpl.getSystemEventID());
              } else {
                logger.debug_general("failed to sync system event to the peer hmc: " + evtImpl.getSystemEventID());
                // Nulling the list ends both loops; the refused record and the rest stay stored
                // for the next run.
                evtList = null;
                break;
              }
            }
          }
          i++;
        } while ((evtList != null) && (evtList.size() > 0));
      } catch (Throwable th) {
        // Catching Throwable keeps an exception from escaping run, which would end the Timer's
        // thread and stop every later run.
        logger.throwable(th);
      }
    }
  }
  
  private class ExpirationTask
      extends TimerTask {
    public void run() {
      ResultSet rs = null;
      try {

        // Column 1 of each row holds the stored NISystemEventImpl object.
        rs = NISystemEventDatabaseManager.this.dataBase.getExpiredEvent();
        if (rs != null) {
          logger.debug_general("Timer task is running to Remove Expired System Event from DataBase");
          while (rs.next()) {
            NISystemEventImpl evtImpl = (NISystemEventImpl)rs.getObject(1);
            // Removed straight from the database rather than through removeSystemEvent, so this
            // loop builds and sends its own expired event for each ID.
            NISystemEventDatabaseManager.this.dataBase.removeSystemEvent(evtImpl.getID());
            NISystemEventExpiredEventImpl evt = new NISystemEventExpiredEventImpl(evtImpl.getID());
            if (NIManagementCommandAgent.dualHMCsConfigured()) {
              if (NISystemEventDatabaseManager.this.synchronizer == null) {
                logger.debug_general("NISystemEventDatabaseManager ExpirationTask.run(): synchronizer is null, initializing synchronizer");
                NISystemEventDatabaseManager.this.initializeSynchronizer();
              }
              NISystemEventDatabaseManager.this.synchronizer.notifyPeerUpdateSystemEvent(evt);
            }
            
            if (forwarder == null) {
              logger.debug_general("NISystemEventDatabaseManager ExpirationTask.run(): forwarder is null, initializing forwarder");
              initializeForwarder();
            }
            forwarder.forwardEvent(evt);
          }
        }
      } catch (SQLException e) {
        logger.error("Failed to delelte expired events.");
        logger.throwable(e);
      }
    }
  }

  private class TrimmingPendingTask
      extends TimerTask {
    public void run() {
      boolean shouldRemold = true;
      // On HMC 2 with dual HMCs configured, the check runs only when the routing entry "HMC1"
      // shows neither isEssOnline nor isSecondaryEssOnline; in every other setup it always runs.
      if (NISecurityUtil.dualHMCsConfigured() && NISecurityUtil.getHMC() == 2) {
        NIRoutingTable table = NIRoutingTable.getRoutingTable();
        NIRoutingTableEntry entry = table.get("HMC1");
        shouldRemold = !entry.isEssOnline() && !entry.isSecondaryEssOnline();
      }

      if (shouldRemold) {
        logger.debug_general("Timer task is running to compute event generating speed");
        int curEvtCount = NISystemEventDatabaseManager.this.dataBase.getSystemEventCount();
        long now = System.currentTimeMillis();

        // Because the baseline only moves on open and after a trim, this is the average growth
        // since then, not since the previous daily run.
        int eventsSinceLastTask = curEvtCount - lastRecordedEvtCount;
        long elapsedTimeMillis = now - lastRecoredEvtTime;

        // A clock that went backwards gives 1 ms, which rounds up to one day below, and the
        // baseline time is moved to now.
        if (elapsedTimeMillis < 0) {
          elapsedTimeMillis = 1;
          lastRecoredEvtTime = now;
        }
        BigDecimal eventsSinceLastDiv = new BigDecimal(eventsSinceLastTask);
        // elapsed days, rounded up
        BigDecimal elapsedDaysDiv = (new BigDecimal(elapsedTimeMillis)).divide(new BigDecimal(ONE_DAY), BigDecimal.ROUND_CEILING);
        // Days are rounded up, then events per day are rounded up; with scale-0 BigDecimals both
        // results are whole numbers. Example: 30000 events over 1.5 days give ceil(1.5) = 2 days
        // and 15000 per day.
        int dailyGeneratingSpeed = Integer.parseInt(eventsSinceLastDiv.divide(elapsedDaysDiv, BigDecimal.ROUND_CEILING).toBigInteger().toString());

        int availableEvtsCount = NISystemEventDatabaseManager.this.dataBase.getSystemEventLimitationNum() - curEvtCount;
        // Integer division estimates the days left; a zero or negative rate skips the check.
        // Example: 6000 free slots at 1000 a day leave 6 days, under 7, so a notice is considered.
        if (dailyGeneratingSpeed > 0 && availableEvtsCount/dailyGeneratingSpeed < 7) {
          Calendar fromTime = Calendar.getInstance();
          fromTime.setTimeInMillis(now - 7*ONE_DAY);
          List infoEvts = NISystemEventDatabaseManager.this.dataBase.getSystemEvents(997, 
                                                                                     2, fromTime);
          // At most one type-997 event is raised per seven days: a new one is created only if none
          // matching the value 2 exists since fromTime.
          if (infoEvts == null || infoEvts.size() == 0) {
            NISystemEventImpl evt = new NISystemEventImpl(997, 2, new Object[0], new String[0]);
            int next = NISystemEventIDSequence.getInstance().getNextNumber();
            evt.setID(new NISystemEventID(next));
            List events = new ArrayList();
            events.add(evt);
            // Earlier events are deactivated against the new event before it is added, and both
            // steps notify the peer and forward their events.
            NISystemEventDatabaseManager.this.setPreviousEventInactive(events);
            NISystemEventDatabaseManager.this.addSystemEvent(evt);
          }
        }
      }
    }
  }
}
