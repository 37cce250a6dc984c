/*
 * Turns batches of PPRC path created, changed and deleted events into system events. All creations
 * in a batch collapse into one grouped event with one entry per sub path. All deletions collapse
 * into one grouped event with one entry per deleted path. Each sub path whose derived state
 * changes yields its own type 98 event. generateFromEvent runs the three builders in that order
 * over the same list, so a mixed batch can give a grouped creation, a grouped withdrawal and
 * several state-change events. getState is a public mapping from a path status to the state number
 * used in the state-change payload and impact.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathChangedData;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathData;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathStatus;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIGroupedSystemEventImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance fields of its own. All grouping is done per call on the list passed to
 * generateFromEvent.
 */
public class NIPPRCPathSystemEventGenerator extends
        NIBulkSystemEventGeneratorObserver {

    private static final Logger logger = NILoggerFactory
    .getLogger(NIPPRCPathSystemEventGenerator.class);
    public NIPPRCPathSystemEventGenerator(NISystemEventAgent agent) {
        super(agent);
    } 

    @Override
    public Class[] getInterestedEventTypes() {
        // Naming the base path event class covers the created, changed and deleted subclasses
        // tested below.
        return new Class[] { NIPPRCPathEvent.class };
    }
    
    /**
     * Returns the same type codes the builders use for their events: 1008 for created, 98 for
     * changed and 1009 for deleted. Any other event gives 0.
     */
    @Override
    protected int getGroupedSystemEventTypeFromInterestedEvents(NIEvent e) {
        if (e instanceof NIPPRCPathCreatedEvent) {
            return 1008;
        } else if (e instanceof NIPPRCPathChangedEvent) {
            return 98;
        } else if (e instanceof NIPPRCPathDeletedEvent) {
            return 1009;
        }
        
        return 0;
    }    

    /**
     * Each builder scans the whole list and skips events of the other kinds. The result is a new
     * list, empty when nothing matched.
     */
    @Override
    protected List<NISystemEvent> generateFromEvent(List<NIEvent> interestedEvents) {
        List l = new ArrayList();
        NISystemEvent sysEvent = generatePPRCPathEstablishedGroupedEvent(interestedEvents);
        if (sysEvent != null) {
            l.add(sysEvent);            
        }
        
        sysEvent = generatePPRCPathWithdrawGroupedEvent(interestedEvents);
        if (sysEvent != null) {
            l.add(sysEvent);            
        }
        
        List<NISystemEvent> sysEvents = generatePPRCPathStateChangedEvent(interestedEvents);
        if (sysEvents != null) {
            l.addAll(sysEvents);
        }
        
        return l;
    }
    

    /**
     * The header holds the first created path's source ESS and the entry count. Paths from another
     * source ESS are still added but do not change the header. Each entry is [source LSS number,
     * target LSS number, target ESS, primary port, secondary port]. For example, two created paths
     * with 2 and 3 sub paths give one event counting 5 entries. Source and target must be LSS IDs
     * and the secondary port a host port ID, or the casts throw.
     */
    private NISystemEvent generatePPRCPathEstablishedGroupedEvent(List<NIEvent> events) {
        List subObjects = new ArrayList();
        NIESSID e = null;
        for(NIEvent event : events) {
            if (event instanceof NIPPRCPathCreatedEvent) {
                NILogicalPPRCPath logicalPath = ((NIPPRCPathCreatedEvent)event).getPPRCPathEventData();
                NIResourceIDPair resourcePair = logicalPath.getResourcePair(); 
                NILogicalPPRCPathData[] subPathData = logicalPath.getPPRCPathData();   
                if (e == null) {
                    e = resourcePair.getSource().getESS();
                }
                
                // one grouped entry per established sub path
                for (NILogicalPPRCPathData d : subPathData) {
                    Object o [] = new Object[5];
                    o[0] = ((NILSSID)resourcePair.getSource()).getLSSNumber();
                    o[1] = ((NILSSID)resourcePair.getTarget()).getLSSNumber();
                    o[2] = resourcePair.getTarget().getESS();
                    o[3] = d.getPrimaryPortID().getPortID();
                    o[4] = ((NIHostPortID)d.getSecondaryPortID()).getPortID();
                    subObjects.add(o);
                }
                
            }
        } 
        
        // No created events, or created paths with no sub paths, give null rather than an empty
        // grouped event. Whenever entries exist, e has already been set from the first created
        // path.
        if (subObjects.size() > 0) {
            return new NIGroupedSystemEventImpl(1008,
                    1,
                    new Object[] {e, subObjects.size()}, 
                    new String[] {e.toString(), String.valueOf(subObjects.size())},
                    subObjects.toArray(new Object[subObjects.size()]),
                    subObjects.size()); 
        }
        
        return null;
    } 
    
    /**
     * Adds one entry per deleted path, not per sub path: [source LSS number, target LSS number,
     * target ESS]. The header again uses the first deleted path's source ESS.
     */
    private NISystemEvent generatePPRCPathWithdrawGroupedEvent(List<NIEvent> events) {
        List subObjects = new ArrayList();
        NIESSID e = null;
        for(NIEvent event : events) {
            if (event instanceof NIPPRCPathDeletedEvent) {
                NIResourceIDPair resourcePair = ((NIPPRCPathDeletedEvent)event).getPPRCPathEventData()
                        .getResourcePair();  
                if (e == null) {
                    e = resourcePair.getSource().getESS();
                }
                
                Object o [] = new Object[3];
                o[0] = ((NILSSID)resourcePair.getSource()).getLSSNumber();
                o[1] = ((NILSSID)resourcePair.getTarget()).getLSSNumber();
                o[2] = resourcePair.getTarget().getESS();
                subObjects.add(o);               
            }
        } 
        
        if (subObjects.size() > 0) {
            NIGroupedSystemEventImpl ret =  new  NIGroupedSystemEventImpl(1009,
                    1,
                    new Object[] {e, subObjects.size()}, 
                    new String[] {e.toString(), String.valueOf(subObjects.size())},
                    subObjects.toArray(new Object[subObjects.size()]),
                    subObjects.size());
            
            // Only the withdrawal event sets this flag; the established event leaves it unset.
            ret.setSettingPreviousEventsInactiveNeededBeforeAddToDB(true);
            return ret;
        }
        
        return null;
    } 
    
    /**
     * Returns null only for a null list; otherwise it returns a new, possibly empty list. Unlike
     * the grouped builders, it emits one ungrouped event per sub path whose state number changes.
     * A status change that maps to the same number, such as path state -1 to an unlisted path
     * state (both 3), yields nothing.
     */
    private List<NISystemEvent> generatePPRCPathStateChangedEvent(List<NIEvent> events) {
        
        if (events != null) {
            List ret = new ArrayList();
            for(NIEvent event : events) {
                if (event instanceof NIPPRCPathChangedEvent) {
                    NIPPRCPathChangedEvent e = (NIPPRCPathChangedEvent)event;
                    NILogicalPPRCPathChangedData [] pathData = 
                        e.getPPRCPathEventData().getPathChangedData();
                    
                    NIResourceIDPair resourcePair = e.getPPRCPathEventData().getResourcePair();
                    
                    for (NILogicalPPRCPathChangedData d : pathData) {
                        NILogicalPPRCPathStatus newStatus = d.getPPRCPathStatus();
                        
                        int oldState = getState(d.getOldStatus());
                        int newState = getState(newStatus);    
                        
                        if (oldState != newState) {
                            int impact;
                            // Impact follows the new state: 0 gives 1, 1 gives 2, and 2 or 3 give
                            // 3. Example: path state 1 with another reason code, then path state 1
                            // with reason 253, maps old to 0 and new to 1, so the impact is 2.
                            if (newState == 0) 
                                impact = 1;
                            else if (newState == 1) 
                                impact = 2;
                            else
                                impact = 3;                            
                            
                            // The payload pairs each raw value with a display string, including
                            // the target ESS's WWNN as a Long and its formatted text. The resource
                            // pair is attached to the event before it is added to the list.
                            NISystemEvent sysEvent = new NISystemEventImpl(
                                    98,
                                    impact,
                                    new Object[] {
                                            resourcePair.getSource().getESS(),
                                            resourcePair.getSource(),
                                            resourcePair.getTarget().getESS(),
                                            resourcePair.getTarget(),
                                            d.getPrimaryPortID(),
                                            d.getSecondaryPortID(),
                                            Long.valueOf(resourcePair.getTarget().getESS().getWWNN()),
                                            Integer.valueOf(oldState),
                                            Integer.valueOf(newState) 
                                        },
                                    new String[] {
                                            resourcePair.getSource().getESS().toString(),
                                            NISystemEventUtil.getLSSIDStr((NILSSID)resourcePair.getSource()),
                                            resourcePair.getTarget().getESS().toString(),
                                            NISystemEventUtil.getLSSIDStr((NILSSID)resourcePair.getTarget()),
                                            NISystemEventUtil.getHostPortIDStr(d.getPrimaryPortID()),
                                            NISystemEventUtil.getHostPortIDStr((NIHostPortID)d.getSecondaryPortID()),
                                            NISystemEventConverter
                                                .fromWWPN(resourcePair.getTarget().getESS().getWWNN()) ,
                                            NISystemEventConverter.fromPPRCPathState(oldState),
                                            NISystemEventConverter.fromPPRCPathState(newState) 
                                    });
                            
                            ((NISystemEventImpl)sysEvent).setResource(resourcePair);
                            ret.add(sysEvent);                                                      
                        }
                    }
                }
            }    

            return ret;
        }   
        
        return null;
    }
    
    // maps a path status to a state: 0 connected, 1 online by reason code 253,
    // 2 not connected, 3 unknown
    public static int getState(NILogicalPPRCPathStatus status) {
        int newSatus ;
        // A null status maps to 3, the same as path state -1.
        if (status != null) {
            switch (status.getPathState()) {  
            case -1:
                newSatus = 3;
                break;
            case 1:
                // For example, path state 1 with reason code 253 returns 1, and path state 1 with
                // any other reason code returns 0.
                if (253 == (status.getReasonCode())) 
                    newSatus = 1;
                else
                    newSatus = 0;
                break;  
            case 2:
                newSatus = 2;
                break;                        
            // Any path state other than -1, 1 and 2 falls through to 3.
            default:
                newSatus = 3;
            }
        } else newSatus = 3;      
        
        return newSatus;
    }

    
}
