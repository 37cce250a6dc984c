/*
 * Turns groups of FlashCopy events gathered by the bulk generator into system events. All created
 * events in a group are folded into one grouped event 1006, and all deleted events into one
 * grouped event 1007. Each changed relationship whose computed state differs between its old and
 * new attributes yields its own event 30. The grouping code returned for each event equals the
 * code of the system event it feeds, which lets the bulk generator close a group when the kind
 * changes. getState turns a relationship's attributes into the state codes that are compared and
 * reported.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.data.cs.NIFlashCopyChangedEventData;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventExtractorUtil;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIGroupedSystemEventImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 
 * Based on NIFlashCopyCreated, NIFlashCopyChanged and NIFlashCopyDeleted Events,
 * this does the following:
 * 
 * 1) Generate grouped event for FlashCopy Relationship Established System Event
 * 2) Generate grouped event for FlashCopy Relationship Withdrawn System Event
 * 3) Generate FlashCopy state changed System Events
 *
 */
public class NIFlashCopySystemEventGenerator extends NIBulkSystemEventGeneratorObserver {

    private static final Logger logger =  NILoggerFactory.getLogger(NIFlashCopySystemEventGenerator.class);
    
    public NIFlashCopySystemEventGenerator(NISystemEventAgent systemEventAgent) {
        super(systemEventAgent);
    }

    /**
     * Get interested event types
     */
    @Override
    public Class[] getInterestedEventTypes() {
        // Registering the common FlashCopy event class lets created, changed and deleted events
        // all pass the isAssignableFrom filters in the bulk path.
        Class[] interestedEventTypes = new Class[1];
        interestedEventTypes[0] = NIFlashCopyEvent.class;
        return interestedEventTypes;
    }

    @Override
    protected int getGroupedSystemEventTypeFromInterestedEvents(NIEvent event) {
        // The code keeps each group to one kind. For example, a created event followed by a
        // deleted event changes the code from 1006 to 1007, so the bulk generator closes the group
        // and carries the deleted event into the next one.
        if(event instanceof NIFlashCopyCreatedEvent) {
            return 1006;
        }
        else if(event instanceof NIFlashCopyChangedEvent) {
            return 30;
        }
        else if(event instanceof NIFlashCopyDeletedEvent) {
            return 1007;
        }
        // Any other FlashCopy event subclass gives 0; unless another observer claims it, the bulk
        // generator logs a warning and drops it.
        return 0;
    }

    @Override
    protected List/*<NISystemEvent>*/ generateFromEvent(List/*<NIEvent>*/ eventList) {
        List/*<NISystemEvent>*/ returnedEvents = new ArrayList();
        
        // Each builder scans the whole list for its own event class, so when a group holds a
        // single kind, only one of the three produces output.
        NISystemEvent systemEvent = generateFlashCopyRelationshipEstablishedGroupedEvent(eventList);
        if (systemEvent != null) {
            returnedEvents.add(systemEvent);
        }
        
        systemEvent = generateFlashCopyRelationshipWithdrawGroupedEvent(eventList);
        if (systemEvent != null) {
            returnedEvents.add(systemEvent);
        }
        
        // The list passed in comes from getInterestedEvents, which never returns null, so this
        // result is a list, possibly empty.
        List/*<NISystemEvent>*/ list = generateFlashCopyRelationshipStateChangedEvent(eventList);
        if (list != null) {
            returnedEvents.addAll(list);
        }
        
        return returnedEvents;
    }
    
    /**
     * Generate a grouped system event for FlashCopy relationship established events
     * 
     * @param eventList  list of events
     * @return  The grouped system event
     */
    private NISystemEvent generateFlashCopyRelationshipEstablishedGroupedEvent(List/*<NIEvent>*/ eventList) {
        
        // Each element of sev is one relationship row. The row count becomes both the count
        // parameter and the row count of the grouped event.
        List/*<Object[]>*/ sev = new ArrayList();
        NIESSID essID = null;

        for(Iterator it = eventList.iterator();  it.hasNext(); ) {
            NIEvent event = (NIEvent)it.next();
            if(event instanceof NIFlashCopyCreatedEvent) {
                NIFlashCopyCreatedEvent created = (NIFlashCopyCreatedEvent)event;
                List/*<NIRelationship>*/ relationships = created.getRelationships();

                for (Iterator iter = relationships.iterator(); iter.hasNext();) {
                    NIRelationship r = (NIRelationship) iter.next();
                    NIResourceIDPair resourcePair = r.getResourcePair();
                    NIFlashCopyAttribute fcattr = (NIFlashCopyAttribute)r.getAttributes();
                    
                    
                    // essID is overwritten for every relationship, so the grouped event names the
                    // source ESS of the last relationship scanned. It counts all rows in the group
                    // under that single ID.
                    essID = resourcePair.getSource().getESS();

                    // Row layout: source and target volume IDs as stored by the extractor util,
                    // then four booleans, autoboxed, for target write inhibit, change recording,
                    // persistence and background copy activity.
                    Object[] relationship = new Object[7];
                    
                    // NI ID of source pair
                    relationship[0] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getSource());
                    // NI ID of target pair
                    relationship[1] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getTarget());
                    relationship[2] = fcattr.isTargetWriteInhibited();
                    relationship[3] = fcattr.isChangeRecordingEnabled();
                    relationship[4] = fcattr.isPersistent();
                    relationship[5] = fcattr.isBackGroundCopyActive();

                    sev.add(relationship);

                }
            }
        }

        NISystemEventImpl resultEvent = null;
        // When no created relationships are found, null is returned and no grouped event is
        // emitted. Whenever sev is non-empty, essID has been assigned alongside every add.
        if(sev.size() > 0) {
            // Worked example: two created events holding 3 and 2 relationships give the parameters
            // (last source ESS ID, 5), the strings (that ID's text, "5"), five rows and a count of
            // 5.
            resultEvent = new NIGroupedSystemEventImpl(1006,
                    1,
                    new Object[] {
                    (essID),
                    Integer.valueOf(sev.size())},
                    new String[] {
                    (essID).toString(),
                    String.valueOf (sev.size())
            },
            sev.toArray(new Object[sev.size()]),
            sev.size()
            );
        }
        return resultEvent;
    }

    /**
     * Generate a grouped system event for FlashCopy relationship withdrawn events
     * 
     * @param eventList list of events
     * @return  The grouped system event
     */
    private NISystemEvent generateFlashCopyRelationshipWithdrawGroupedEvent(List/*<NIEvent>*/ eventList) {
        // Withdrawn rows carry only the stored source and target volume IDs, with no attribute
        // flags.
        List/*<Object[]>*/ sev = new ArrayList();
        NIESSID essID = null;

        for(Iterator it = eventList.iterator();  it.hasNext(); ) {
            NIEvent event = (NIEvent)it.next();
            if(event instanceof NIFlashCopyDeletedEvent) {
            NIFlashCopyDeletedEvent deleted = (NIFlashCopyDeletedEvent)event;
            List/*<NIRelationship>*/ relationships = deleted.getRelationships();

            for (Iterator iter = relationships.iterator(); iter.hasNext();) {
                NIRelationship r = (NIRelationship) iter.next();
                NIResourceIDPair resourcePair = r.getResourcePair();

                // As with the established group, the last relationship's source ESS names the
                // whole grouped event.
                essID = resourcePair.getSource().getESS();

                Object[] relationship = new Object[2];
                                // NI ID of source pair
                relationship[0] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getSource());
                                // NI ID of target pair
                relationship[1] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getTarget());

                sev.add(relationship);
            }
            }
            
        }
        
        NISystemEventImpl resultEvent = null;
        if(sev.size() > 0) {
            resultEvent = new NIGroupedSystemEventImpl(1007,
                    1,
                    new Object[] {
                    (essID),
                    Integer.valueOf(sev.size())},
                    new String[] {
                    (essID).toString(),
                    String.valueOf (sev.size())
                    },
            sev.toArray(new Object[sev.size()]),
            sev.size()
            );
            // Unlike the established event, the withdrawn event asks for earlier events to be set
            // inactive before it is added to the database.
            resultEvent.setSettingPreviousEventsInactiveNeededBeforeAddToDB(true);
        }
        
        return resultEvent;
    }
    
    /**
     * Generate system events for FlashCopy relationship state changes
     * 
     * @param eventList  list of events
     * @return  The system events, or null if the list is null
     */
    private List/*<NISystemEvent>*/ generateFlashCopyRelationshipStateChangedEvent(List/*<NIEvent>*/ eventList) {
        // A null list returns null, which generateFromEvent skips; otherwise a possibly empty list
        // is returned.
        if(eventList != null) {
            List/*<NISystemEvent>*/ changeSystemEvents = new ArrayList();
            
            for(Iterator it = eventList.iterator();  it.hasNext(); ) {
                NIEvent event = (NIEvent)it.next();
                if(event instanceof NIFlashCopyChangedEvent) {
                    NIFlashCopyChangedEvent changedEvent = (NIFlashCopyChangedEvent)event;
                    List/*<NIFlashCopyChangedEventData>*/ changeData = changedEvent.getFlashCopyChangedEventData();
                    ListIterator iter = changeData.listIterator();
        
                    while(iter.hasNext()) {
                        NIFlashCopyChangedEventData data = (NIFlashCopyChangedEventData)iter.next();
                        
                        // The new attributes come from the relationship held by each change
                        // record, while the old attributes come from the record itself.
                        NIResourceIDPair resourcePair = data.getRelationship().getResourcePair();
                        
                        NIFlashCopyAttribute newAttr = ((NIFlashCopyAttribute)data.getRelationship().getAttributes());
                        
                        // Both sides go through getState, so an attribute change that keeps the
                        // same state code produces no event. An example is a drop from 500 to 200
                        // out-of-sync tracks while background copy is still active, which stays
                        // state 1.
                        int oldState = getState(data.getOldAttribute());
                        int newState = getState(newAttr);
        
                        // only report actual state transitions
                        if (oldState != newState) {
        
                            // New states 0, 1, 2, 3 and 8 get severity 1, and states 4, 5, 6 and 7
                            // get severity 3. For example, a move from state 1 to state 5, caused
                            // by error code 3872, is reported with severity 3.
                            int severityLevel = 3;
                            if (newState == 0 || newState == 1 || newState == 2 || newState == 3 || newState == 8)
                                severityLevel = 1;
                            
                            
                            NISystemEventImpl systemEvent = 
                                new NISystemEventImpl(30, 
                                        severityLevel,
                                        new Object[] {
                                            (resourcePair.getSource()),
                                            (resourcePair.getTarget()),
                                            Integer.valueOf(oldState),
                                            Integer.valueOf(newState)
                                        },
                                        new String[] {
                                                resourcePair.getSource().toString(),
                                                resourcePair.getTarget().toString(),
                                                NISystemEventConverter.fromFlashCopyState(oldState),
                                                NISystemEventConverter.fromFlashCopyState(newState)
                                        }                            
                                );
                
                            // The resource is the whole source and target pair, not a single
                            // volume.
                            systemEvent.setResource(resourcePair);  
                            changeSystemEvents.add(systemEvent);
                        }
                    }
                }
            }        
            
            return changeSystemEvents;            
        }
        return null;
    }


    /**
     * Calculate the state of the FlashCopy based on its attribute.
     * 
     * @param attribute    NIFlashCopyAttribute
     * @return  the FlashCopy state code
     */
    public static int getState(NIFlashCopyAttribute attribute) {
        
        // The order of checks decides the state: first target failure for codes 0 and 3865, then
        // the normal mapping for code 0, then specific error codes, and finally the catch-all
        // value 4.
        long errorCode = attribute.getErrorCode();
        
        // target in failed state, only for error codes 0 and 3865
        if (errorCode == 0 || errorCode == 3865) {
            // A failed target returns 7 only for error codes 0 and 3865. With code 3865 and no
            // failed target, the flow continues and returns 5.
            if (attribute.isTargetInFailedState()) {
                return 7;
            }
        }
        
        // With error code 0, a full-volume relation returns 0 when not established with background
        // copy. Otherwise it returns 1 while copying with out-of-sync tracks, 2 when tracks remain
        // but copy is inactive, and 3 when no tracks remain. A relation that is not full-volume
        // returns 8.
        if (errorCode == 0) {
            
            if(attribute.isFullVolumeRelation()) {
                
                // established without background copy
                if(!attribute.wasEstablishedWithBackGroundCopy()) {
                    return 0;
                }
                
                // established with background copy
                else {
                    // is the flash copy still copying?
                    if(attribute.isBackGroundCopyActive()
                            && attribute.getNumOutOfSyncTracks() > 0) {
                        return 1;
                    }
                    // do we have any out of sync tracks
                    else if(attribute.getNumOutOfSyncTracks() > 0) {
                        return 2;
                    }
                    // no out of sync tracks
                    else {
                        return 3;
                    }
                }
            }
            else {
                return 8;
            }
        }
        else if (errorCode == 3872 || errorCode == 3873 || errorCode == 3865) {
            return 5;
        }
        else if (errorCode == 173) {
            return 6;
        }

        return 4;
    }
}
