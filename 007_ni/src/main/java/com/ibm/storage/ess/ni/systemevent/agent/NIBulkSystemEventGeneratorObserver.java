/*
 * Base for generators fed by NIBulkSystemEventGenerator. When the bulk generator notifies its
 * observers, update pulls from the current group the events that match this observer's class list.
 * It passes them to the subclass's list-based generateFromEvent and enqueues each result through
 * the bulk generator. Subclasses declare the event classes they accept and map each accepted event
 * to a grouped system event type, where 0 means none. The single-event generateFromEvent returns
 * null, so these generators emit events only through this bulk path.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * A special system event generator that generates grouped system events for bulk operations.
 *
 */
public abstract class NIBulkSystemEventGeneratorObserver extends NIAbstractSystemEventGenerator implements Observer {
    private static final Logger logger =  NILoggerFactory.getLogger(NIBulkSystemEventGeneratorObserver.class);

    public NIBulkSystemEventGeneratorObserver(NISystemEventAgent systemEventAgent) {
        super(systemEventAgent);
    }

    /**
     * This method is called whenever the bulk generator observed 
     * notifies its observers for the events observed.
     * 
     * 
     * @param o    the observable object.
     * @param arg  - not used at the moment currently
     */
    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes the notifier is the bulk generator. The list it returns holds only the
        // current group's events whose classes match getInterestedEventTypes.
        NIBulkSystemEventGenerator bulkGenerator = (NIBulkSystemEventGenerator)o;
        
        List/*<NIEvent>*/ interestedEvents = bulkGenerator.getInterestedEvents(this);
        List/*<NISystemEvent>*/ systemEvents = generateFromEvent(interestedEvents);
        if(systemEvents != null && systemEvents.size() > 0) {
            for(Iterator it = systemEvents.iterator(); it.hasNext(); ) {
                NISystemEventImpl systemEvent = (NISystemEventImpl)it.next();
                // A result that has no resource gets its first parameter as the resource, for
                // example the ESS ID that the FlashCopy grouped events carry at index 0.
                if(systemEvent.getResource() == null) {
                    systemEvent.setResource(systemEvent.getParameter(0));
                }
                logger.debug_general("A Bulk System Event was generated: " + systemEvent);
                bulkGenerator.enqueueSystemEvent(systemEvent);
            }
        }
        
    }
    
    protected abstract List<NISystemEvent> generateFromEvent(List<NIEvent> eventList);
    
    public abstract Class[] getInterestedEventTypes();
    
    /**
     * Classes outside getInterestedEventTypes yield 0 without consulting the subclass, and the
     * bulk generator then asks its next observer. The returned array is iterated directly, so here
     * it must not be null.
     */
    public final int getGroupedSystemEventType(NIEvent event) {
        Class[] interestedEventTypes = getInterestedEventTypes();
        for(int i=0; i<interestedEventTypes.length; i++) {
            if(interestedEventTypes[i].isAssignableFrom(event.getClass())) {
                return getGroupedSystemEventTypeFromInterestedEvents(event);
            }
        }
        return 0;
    }
    
    protected  abstract int getGroupedSystemEventTypeFromInterestedEvents(NIEvent event);

    /**
     * Returns null because single events are not handled here; they reach subclasses only in
     * groups through update.
     */
    @Override
    public List generateFromEvent(NIEventImpl event) {
        return null;
    }

}
