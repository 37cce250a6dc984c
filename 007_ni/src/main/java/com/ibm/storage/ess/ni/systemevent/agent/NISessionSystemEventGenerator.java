/*
 * Turns a single session notification into at most one system event. generateFromEvent asks four
 * builders in turn (session created, deleted, member added, member deleted) and returns as soon as
 * one produces a result, so the list holds zero or one element. State events are matched on state
 * value: 1 gives ID 275 and 2 gives 276. Member events match on state 3 or 4 (ID 1012) or state 6
 * (ID 1013). Any other state or event type gives an empty list.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionMemberEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionStateEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIInternalSessionID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIGroupedSystemEventImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.ArrayList;
import java.util.List;

public class NISessionSystemEventGenerator extends NIAbstractSystemEventGenerator {

	private final static Logger logger = NILoggerFactory.getLogger(NISessionSystemEventGenerator.class);
	
	public NISessionSystemEventGenerator(final NISystemEventAgent agent) {
		super(agent);
	}

	/**
	 * The first builder that returns non-null wins, and the remaining builders are skipped. If
	 * none matches, an empty list is returned, never null.
	 */
	@Override
	public List generateFromEvent(NIEventImpl evt) {
		
		final List list = new ArrayList();
		NISystemEvent newEvent = null;
		
		newEvent = generateSessionCreatedEvent(evt);
		if (newEvent != null) {
			list.add(newEvent);
			return list;
		}

		newEvent = generateSessionDeletedEvent(evt);
		if (newEvent != null) {
			list.add(newEvent);
			return list;
		}

		newEvent = generateSessionMemberAddedGroupedEvent(evt);
		if(newEvent != null) {
			list.add(newEvent);
			return list;
		}
		
		newEvent = generateSessionMemberDeletedGroupedEvent(evt);
		if(newEvent != null) {
			list.add(newEvent);
			return list;
		}
		
		return list;
	}
	
	private NISystemEvent generateSessionCreatedEvent(final NIEvent event) {
		NISystemEventImpl sysEvent = null;

		// handle session created event
		if( event instanceof NISessionStateEvent) {
			final NISessionStateEvent sessionEvent = (NISessionStateEvent)event;
			// Only state 1 is handled here. The resource is an internal session ID built from the
			// session and LSS IDs. The session number is rendered in hex, so 26 becomes "1a".
			if( sessionEvent.getState() == 1) {
				sysEvent = new NISystemEventImpl(275, 
						1, 
						new Object[]{sessionEvent.getSessionID(), sessionEvent.getLSSID()}, 
						new String[]{Integer.toHexString(sessionEvent.getSessionID().getSessionNumber()), 
										NISystemEventUtil.getLSSIDStr(sessionEvent.getLSSID())});
				sysEvent.setResource(new NIInternalSessionID(sessionEvent.getSessionID(), sessionEvent.getLSSID()));
				// Only the created event sets this flag to false; the deleted builder leaves it as
				// the constructor set it.
				sysEvent.setSettingPreviousEventsInactiveNeededBeforeAddToDB(false);
			}
		}		
		return sysEvent;
	}

	private NISystemEvent generateSessionDeletedEvent(final NIEvent event) {
		NISystemEventImpl sysEvent = null;
		
		// handle session deleted event
		if( event instanceof NISessionStateEvent) {
			final NISessionStateEvent temp = (NISessionStateEvent)event;
			// State 2 builds ID 276 with the same arguments, hex formatting and resource as the
			// created case.
			if( temp.getState() == 2) {
				sysEvent = new NISystemEventImpl(276, 
						1, 
						new Object[]{temp.getSessionID(), temp.getLSSID()}, 
						new String[]{Integer.toHexString(temp.getSessionID().getSessionNumber()), 
										NISystemEventUtil.getLSSIDStr(temp.getLSSID())});	
				sysEvent.setResource(new NIInternalSessionID(temp.getSessionID(), temp.getLSSID()));
			}
		} 		
		return sysEvent;
	}

	private NISystemEvent generateSessionMemberAddedGroupedEvent(final NIEvent event) {
		NIGroupedSystemEventImpl sysEvent = null;
		
		// handle session member added event
		if( event instanceof NISessionMemberEvent ) {
			final NISessionMemberEvent sessEvent = (NISessionMemberEvent)event;
			// States 3 and 4 both produce the same grouped event 1012. The member count is derived
			// from the bitmap, not read from the event.
			if( sessEvent.getState() == 3 
					|| sessEvent.getState() == 4) {
				
				final NIByteArray bytes = new NIByteArray(sessEvent.getBitmap());
				int count = 0;
				
				// count the members set in the bitmap
				for (int i=0; i< sessEvent.getBitmap().length; i++) {
					for (int j=0; j< 8; j++) {	
						if (bytes.bitIsSet(i, j)) {		
							count++;
						}
					}
				}						
				// Unlike the state events, the session number here is formatted in decimal, so 26
				// stays "26". The raw bitmap and the count travel with the grouped event beside
				// the strings.
				sysEvent = new NIGroupedSystemEventImpl(
						1012, 
						1, 
						new Object[]{sessEvent.getSessionID(), sessEvent.getLSSID(), count}, 
						new String[]{String.valueOf(sessEvent.getSessionID().getSessionNumber()), 
										NISystemEventUtil.getLSSIDStr(sessEvent.getLSSID()), String.valueOf(count)},
										sessEvent.getBitmap(), count);
			}
		} 		
		return sysEvent;
	}
	
	private NISystemEvent generateSessionMemberDeletedGroupedEvent(final NIEvent event) {
		NIGroupedSystemEventImpl sysEvent = null;
		
		// handle session member deleted event
		if( event instanceof NISessionMemberEvent) {
			final NISessionMemberEvent sessEvent = (NISessionMemberEvent)event;
			// Only state 6 maps to 1013. Bit counting and argument layout mirror the member-added
			// builder.
			if( sessEvent.getState() == 6) {
				
				final NIByteArray bytes = new NIByteArray(sessEvent.getBitmap());
				int count = 0;
				
				// count the members set in the bitmap
				for (int i=0; i< sessEvent.getBitmap().length; i++) {
					for (int j=0; j< 8; j++) {	
						if (bytes.bitIsSet(i, j)) {		
							count++;
						}
					}
				}						
				sysEvent = new NIGroupedSystemEventImpl(
						1013, 
						1, 
						new Object[]{sessEvent.getSessionID(), sessEvent.getLSSID(), count}, 
						new String[]{String.valueOf(sessEvent.getSessionID().getSessionNumber()), 
										NISystemEventUtil.getLSSIDStr(sessEvent.getLSSID()), String.valueOf(count)},
										sessEvent.getBitmap(), count);
			}
		}		
		return sysEvent;
	}
	
}
