/*
 * Turns one incoming NIAsyncPPRCEvent into at most one system event about an asynchronous PPRC
 * session. generateFromEvent tries five private builders in a fixed order: established, withdrawn,
 * paused, resumed and state changed. It stops at the first builder that returns non-null, so an
 * event that passes several tests is reported only by the earliest one. Each builder returns null
 * for events that are not NIAsyncPPRCEvent instances, and each attaches an NIInternalSessionID
 * built from the event's session ID as the resource. The returned list is never null, but it is
 * empty when no builder matches.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIInternalSessionID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * AsyncPPRC based system event generator
 * 
 */

public class NIAsyncPPRCSystemEventGenerator extends  NIAbstractSystemEventGenerator {
    private static final Logger logger =  NILoggerFactory.getLogger(NIAsyncPPRCSystemEventGenerator.class);
    public NIAsyncPPRCSystemEventGenerator(NISystemEventAgent systemEventAgent) {
        super(systemEventAgent);
    }

    @Override
    public List/*<NISystemEvent>*/ generateFromEvent(NIEventImpl event) {
        List/*<NISystemEvent>*/ resultEvents = new ArrayList/*<NISystemEvent>*/();
        
        // The order matters because the builders test different things. The paused builder looks
        // only at the session state, not the event type, so an event of type 209 whose state is 2
        // or 7 is reported as paused, not resumed. The state-changed builder runs only after all
        // four earlier builders have returned null.
        NISystemEvent resultEvent = null;
        resultEvent = generateAsyncPPRCEstablishedEvent(event);
        if(resultEvent != null) {
            resultEvents.add(resultEvent);
            return resultEvents;
        }
        
        resultEvent = generateAsyncPPRCWithDrawnEvent(event);
        if(resultEvent != null) {
            resultEvents.add(resultEvent);
            return resultEvents;
        }

        resultEvent = generateAsyncPPRCPausedEvent(event);
        if(resultEvent != null) {
            resultEvents.add(resultEvent);
            return resultEvents;
        }

        resultEvent = generateAsyncPPRCResumedEvent(event);
        if(resultEvent != null) {
            resultEvents.add(resultEvent);
            return resultEvents;
        }

        resultEvent = generateAsyncPPRCStateChangedEvent(event);
        if(resultEvent != null) {
            resultEvents.add(resultEvent);
            return resultEvents;
        }

        // Reached when every builder returned null. For example, a non-NIAsyncPPRCEvent, or an
        // event whose type is not 210, 214 or 209 and whose state is outside both state sets,
        // leaves the caller with an empty list.
        return resultEvents;
    }

    /**
     * For event type 210 this builds system event 279 with severity 1. The object parameters are
     * the session ID and master ESS ID, and the string parameters are the session number and the
     * master ESS ID text in the same order.
     */
    private NISystemEvent generateAsyncPPRCEstablishedEvent(NIEvent event) {
        NISystemEventImpl resultEvent = null;
        if(event instanceof  NIAsyncPPRCEvent) {
            NIAsyncPPRCEvent asyncPPRCEvent = (NIAsyncPPRCEvent)event;
            if(asyncPPRCEvent.getEventType() == 210) {
                resultEvent = new  NISystemEventImpl(279,
                        1,
                        new Object[] {
                        asyncPPRCEvent.getSessionID(),
                        asyncPPRCEvent.getMasterESSID()},
                        new String[] {
                        String.valueOf(asyncPPRCEvent.getSessionID().getSessionNumber()),
                        asyncPPRCEvent.getMasterESSID().toString()
                });
                resultEvent.setResource(new  NIInternalSessionID(asyncPPRCEvent.getSessionID(), null));
                // This is the only builder in this class that explicitly sets this flag, and it
                // sets it to false. The other builders leave the flag as the NISystemEventImpl
                // constructor set it.
                resultEvent.setSettingPreviousEventsInactiveNeededBeforeAddToDB(false);
            }
        }
        return resultEvent;
    }
    
    /**
     * Same shape as the established builder, but it is selected by event type 214 and produces
     * system event 282.
     */
    private NISystemEvent generateAsyncPPRCWithDrawnEvent(NIEvent event) {
        NISystemEventImpl resultEvent = null;
        if(event instanceof  NIAsyncPPRCEvent) {
            NIAsyncPPRCEvent asyncPPRCEvent = (NIAsyncPPRCEvent)event;
            if(asyncPPRCEvent.getEventType() == 214) {
                resultEvent = new  NISystemEventImpl(282,
                        1,
                        new Object[] {
                        asyncPPRCEvent.getSessionID(),
                        asyncPPRCEvent.getMasterESSID()},
                        new String[] {
                        String.valueOf(asyncPPRCEvent.getSessionID().getSessionNumber()),
                        asyncPPRCEvent.getMasterESSID().toString()
                });
                resultEvent.setResource(new  NIInternalSessionID(asyncPPRCEvent.getSessionID(), null));
            }
        }
        return resultEvent;
    }
    
    private NISystemEvent generateAsyncPPRCPausedEvent(NIEvent event) {
        NISystemEventImpl resultEvent = null;
        if(event instanceof  NIAsyncPPRCEvent) {
            NIAsyncPPRCEvent asyncPPRCEvent = (NIAsyncPPRCEvent)event; 
            // Selection depends on session state 2 or 7 alone, whatever the event type. The event
            // type only appears in the debug log line.
            if(asyncPPRCEvent.getAsyncPPRCState() == 2 ||
                    asyncPPRCEvent.getAsyncPPRCState() == 7) {
                logger.debug_general("global mirror is paused with type: " + asyncPPRCEvent.getEventType());
                    // Produces system event 280 with severity 1 and the same session and master
                    // ESS parameters as the other lifecycle builders.
                    resultEvent = new  NISystemEventImpl(280,
                            1,
                            new Object[] {
                            asyncPPRCEvent.getSessionID(),
                            asyncPPRCEvent.getMasterESSID()},
                            new String[] {
                            String.valueOf(asyncPPRCEvent.getSessionID().getSessionNumber()),
                            asyncPPRCEvent.getMasterESSID().toString()
                    });
                    resultEvent.setResource(new  NIInternalSessionID(asyncPPRCEvent.getSessionID(), null));
            }
        }
        return resultEvent;
    }
    
    /**
     * Event type 209 yields system event 281. From generateFromEvent this builder is reached only
     * when the state is neither 2 nor 7 and the type is not 210 or 214.
     */
    private NISystemEvent generateAsyncPPRCResumedEvent(NIEvent event) {
        NISystemEventImpl resultEvent = null;
        if(event instanceof  NIAsyncPPRCEvent) {
            NIAsyncPPRCEvent asyncPPRCEvent = (NIAsyncPPRCEvent)event;
            if(asyncPPRCEvent.getEventType() == 209) {
                resultEvent = new  NISystemEventImpl(281,
                        1,
                        new Object[] {
                        asyncPPRCEvent.getSessionID(),
                        asyncPPRCEvent.getMasterESSID()},
                        new String[] {
                        String.valueOf(asyncPPRCEvent.getSessionID().getSessionNumber()),
                        asyncPPRCEvent.getMasterESSID().toString()
                });
                resultEvent.setResource(new  NIInternalSessionID(asyncPPRCEvent.getSessionID(), null));
            }
        }
        return resultEvent;
    }
    
    /**
     * Builds system event 283, whose five parameters add the state and the optional failure source
     * ESS and LSS to the session and master ESS. States 2 and 7 never arrive here from
     * generateFromEvent, because the paused builder already claimed them.
     */
    private NISystemEvent generateAsyncPPRCStateChangedEvent(NIEvent event) {
        NISystemEventImpl resultEvent = null;
        if(event instanceof  NIAsyncPPRCEvent) {
            NIAsyncPPRCEvent asyncPPRCEvent = (NIAsyncPPRCEvent)event;
            
            // Severity defaults to 1 and both failure source identifiers stay null unless the most
            // recent CG failure info reports status 17.
            int errorSeverity =  1;
            NIESSID sourceESSID = null;
            NILSSID failedLSSID = null;
            // Status 17 raises severity to 3. An NIESSID is then built from the failure info's
            // control unit type, plant of manufacture and ESS sequence, with 0L as the last
            // argument, and an NILSSID for the failing LSS is built under that ESS.
            if(asyncPPRCEvent.getMostRecentCGFailureInfo().getStatus() == 17) {
                errorSeverity =  3;
                int sourceLSS = asyncPPRCEvent.getMostRecentCGFailureInfo().getFailingLSS();
                sourceESSID = new NIESSID(asyncPPRCEvent.getMostRecentCGFailureInfo().getControlUnitType(), asyncPPRCEvent.getMostRecentCGFailureInfo().getPlantOfManufacture(),
                        asyncPPRCEvent.getMostRecentCGFailureInfo().getESSSequence(), 0L);
                failedLSSID = new NILSSID(sourceESSID, sourceLSS);
            }
                         
            // Only these seven states produce an event; any other state falls to the else branch
            // and null is returned.
            if(asyncPPRCEvent.getAsyncPPRCState() == 3 ||
                    asyncPPRCEvent.getAsyncPPRCState() == 9 ||
                    asyncPPRCEvent.getAsyncPPRCState() == 1 ||
                    asyncPPRCEvent.getAsyncPPRCState() == 4 || 
                    asyncPPRCEvent.getAsyncPPRCState() == 5 ||
                    asyncPPRCEvent.getAsyncPPRCState() == 6 || 
                    asyncPPRCEvent.getAsyncPPRCState() == 8) { 
                   
                // Object and string arrays stay index-aligned. With status 17, indexes 3 and 4
                // hold the source ESS and the failed LSS number. Otherwise both arrays hold null
                // at those indexes, rather than the text "null".
                resultEvent = new  NISystemEventImpl(283,
                        errorSeverity,
                        new Object[] {
                        asyncPPRCEvent.getSessionID(),
                        asyncPPRCEvent.getMasterESSID(),
                        Integer.valueOf(asyncPPRCEvent.getAsyncPPRCState()),
                        sourceESSID,
                        failedLSSID},
                        new String[] {
                        String.valueOf(asyncPPRCEvent.getSessionID().getSessionNumber()),
                        asyncPPRCEvent.getMasterESSID().toString(),
                        NISystemEventConverter.fromAyncPPRCState(asyncPPRCEvent.getAsyncPPRCState()),
                        sourceESSID == null ?  null : sourceESSID.toString(),
                        failedLSSID == null ? null : String.valueOf(failedLSSID.getLSSNumber())
                });
                // The resource pairs the session with the failed LSS, which is null when the
                // status was not 17.
                resultEvent.setResource(new  NIInternalSessionID(asyncPPRCEvent.getSessionID(), failedLSSID));
            } else {
                // An unlisted state is only logged at debug level, so generateFromEvent returns an
                // empty list for it.
                logger.debug_general("The state: " + asyncPPRCEvent.getAsyncPPRCState() + " is not recognized");
            }
        }
        return resultEvent;
    }
}
