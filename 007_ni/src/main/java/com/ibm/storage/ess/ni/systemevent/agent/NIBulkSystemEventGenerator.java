package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.common.NIEventQueue;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.util.NIQueueFullException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * A special system event generator that groups events of bulk operations
 * and hands them to its observers, which generate grouped system events.
 *
 */
public class NIBulkSystemEventGenerator extends Observable implements NISystemEventGenerator, Runnable{

    private static final Logger logger =  NILoggerFactory.getLogger(NIBulkSystemEventGenerator.class);
    
    /**
     * This is the longest a grouping window can last. A window ends sooner when an event of a
     * different grouped type arrives.
     */
    private static final int INTERVAL_MILLI_SEC = 5000; /*grouping 5 seconds of events*/
    
    private NIEventQueue eventQueue;
    
    private NISystemEventQueue systemEventQueue;
    
    /*<key:observer, value:list of interested event types>*/
    private Map/*<NIBulkSystemEventGeneratorObserver, Class[]>*/ observerMap; 

    private List/*<NIEvent>*/ eventList;  /*the events grouped in the current interval*/

    private boolean running = false;
    
    /**
     * Bulk system event generator constructor
     * 
     * @param systemEventQueue   system event queue
     */
    NIBulkSystemEventGenerator(NISystemEventQueue systemEventQueue) {
        eventList = new ArrayList();
        this.systemEventQueue = systemEventQueue;
        this.eventQueue = new NIEventQueue("SYSEVENTBULKEVENTQ");
        this.observerMap = new HashMap/*<NIBulkSystemEventGeneratorObserver, Class[]>*/();
    }

    /**
     * Bulk system event generator waits and groups events in 5 sec interval.
     * 
     * Grouped events are handed over to appropriate Observer.
     */
    @Override
    public void run() {
        running = true;
        // Kept across windows. A group that ends by timeout keeps its type, so the next window
        // accepts events of the same type without a switch.
        int systemEventType = 0;
        NIEventImpl firstEventOfNextGroupedSystemEvent = null;
        while(running) {
            // Cleared at the start of every window. Observers read it through getInterestedEvents
            // during notifyObservers, which calls them on this thread before the next clear.
            eventList.clear();

            //carry over the first event of the next group
            if(firstEventOfNextGroupedSystemEvent != null) {
                eventList.add(firstEventOfNextGroupedSystemEvent);
            }
            firstEventOfNextGroupedSystemEvent = null;
            // The window is timed from its start, not from the arrival of the first event.
            long arrivalTime = new Date().getTime();
            long timeSinceFirstEvent;

            while(running && (timeSinceFirstEvent = (new Date().getTime()) - arrivalTime) < INTERVAL_MILLI_SEC) {
                try {
                    int currentEventType = 0;
                    // Waits only for what is left of the window: after 1200 ms the wait is at most
                    // 3800 ms.
                    NIEventImpl bulkEvent = eventQueue.dequeueEvent(INTERVAL_MILLI_SEC - timeSinceFirstEvent);
                    
                    //timeout
                    if(bulkEvent == null)
                        continue;

                    //determine grouped system event type within all event types registered
                    synchronized(this) {
                    for(Iterator it = observerMap.keySet().iterator(); it.hasNext(); ) {
                        // The first observer returning a non-zero type decides. HashMap iteration
                        // order is unspecified, so if two observers claim the same event, which
                        // type wins is unspecified.
                        currentEventType = ((NIBulkSystemEventGeneratorObserver)it.next()).getGroupedSystemEventType(bulkEvent);
                        if(currentEventType != 0) {
                            break;
                        }
                    }
                    }
                    
                    // Events that no observer claims are dropped here.
                    if(currentEventType == 0) {
                        logger.warning("no grouped system event found");
                        continue;
                    }
                    
                    //grouping grouped system events
                    if(systemEventType == 0) {
                        systemEventType = currentEventType;
                        eventList.add(bulkEvent);
                    }
                    else if(currentEventType == systemEventType) {
                        eventList.add(bulkEvent);
                    }
                    else {
                        // A different type ends the window early. The event is carried into the
                        // next window as its first entry, and the group type switches now.
                        systemEventType = currentEventType;
                        firstEventOfNextGroupedSystemEvent = bulkEvent;
                        break;
                    }
                } catch (InterruptedException e) {
                    logger.throwable(e);
                    // Interruption stops the thread, but the events grouped so far are still
                    // delivered below.
                    running = false;
                }
            }
            
            //notify observers of the grouped events
            if(eventList.size() > 0) {
                // Without setChanged, notifyObservers does nothing. Every observer is notified,
                // and each picks its own events.
                setChanged();
                notifyObservers();
            }
        }
    }
    
    /**
     * Queues the event once if at least one observer's types match it; a full queue drops it with
     * only a debug log. Always returns null, because the system events are produced later by the
     * observers.
     */
    @Override
    public synchronized List/*<NISystemEvent>*/ generateFromEvent(NIEventImpl event) {
        for(Iterator it = observerMap.entrySet().iterator(); it.hasNext(); ) {
            Entry entry = (Entry)it.next();
            Class[] value = (Class[])entry.getValue();
            boolean isInterested = false;
            for(int i=0; i<value.length; i++) {
                if(value[i].isAssignableFrom(event.getClass())) {
                    isInterested = true;
                    break;
                }
            }
            if(isInterested) {
                try {
                    eventQueue.enqueueEvent(event);
                } catch (NIQueueFullException e) {
                    logger.debug_general(e.getMessage());
                }
                break;
            }
        }
        return null;
    }
    
    /**
     * Adds an observer to the set of observers for this 
     * object, provided that it is not the same as some observer 
     * already in the set. Observers that are not a
     * NIBulkSystemEventGeneratorObserver are ignored.
     * The order in which notifications will be delivered to multiple observers is not specified.
     * 
     * @param o    an observer to be added.
     */
    @Override
    public synchronized void addObserver(Observer o) {
        // An observer with null interested types is still notified but is left out of the map, so
        // it never claims or receives events.
        if(o instanceof NIBulkSystemEventGeneratorObserver) {
            NIBulkSystemEventGeneratorObserver inserter = (NIBulkSystemEventGeneratorObserver)o;
            if(inserter.getInterestedEventTypes() != null) {
                observerMap.put(inserter, inserter.getInterestedEventTypes());
            }
            super.addObserver(o);
        }
        else {
            logger.warning("The Observer doesn't implement NIBulkSystemEventGeneratorObserver. Ignored.");
        }
    }
    
    /**
     * Deletes an observer from the set of observers of this object.
     * 
     * @param o    the observer to be deleted.
     */    
    @Override
    public synchronized void deleteObserver(Observer o) {
        observerMap.remove(o);
        super.deleteObserver(o);
    }
    
    /**
     * Clears the observer list so that this object no longer has any observers. 
     */    
    @Override
    public synchronized void deleteObservers() {
        observerMap.clear();
        super.deleteObservers();
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean ownResourceLocally(NIEventImpl event) {
        return true;
    }
    
    public void enqueueSystemEvent(NISystemEvent systemEvent) {
        // The system event must be an NISystemEventImpl, or the cast fails.
        systemEventQueue.enqueueSystemEvent((NISystemEventImpl)systemEvent);
    }
    
    /**
     * Returns the grouped events of the current interval
     * that the given observer is interested in.
     */
    public List/*<NIEvent>*/ getInterestedEvents(Observer observer) {
        List/*<NIEvent>*/ list = new ArrayList/*<NIEvent>*/();
        
        // An unknown observer gets an empty list. An event matching several of the observer's
        // classes is added once per matching class.
        if(this.observerMap.containsKey(observer)) {
            Class[] value = (Class[])this.observerMap.get(observer);
            if(value != null && value.length > 0) {
                for(Iterator it2 = eventList.iterator(); it2.hasNext(); ) {
                    NIEvent event = (NIEvent)it2.next();
                    for(int i=0; i<value.length; i++) {
                        if(value[i].isAssignableFrom(event.getClass())){
                            list.add(event);
                        }
                    }
                }
            }
        }
        return list;
    }
}
