/*
 * Expands a grouped system event into one system event per volume-pair record, with the source
 * volume on the grouped event's ESS and the target on an ESS carried in the record. Each child
 * takes the group's time and ESS ID, a sub-event ID from the group's ID and the 1-based record
 * index, and the volume pair as its resource.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.ArrayList;
import java.util.List;

public class NIPPRCEstablishedSeExtractor implements NISystemEventExtractor {

	public List extractEvents(Object eventData, NIGroupedSystemEvent groupedEvent) {
		List events = new ArrayList();
		NIESSID essID = (NIESSID) groupedEvent.getParameter(0);
		Object[] data = (Object[])eventData;
		for (int i = 0; i < data.length; ++i) {
			Object[] individualData = (Object[])data[i];
			
			NIVolumeID sourceVolumeID = new NIVolumeID(essID, NIByteArray.toHexString((byte[])individualData[0]));
			String tgtVolumeHex = NIByteArray.toHexString((byte[])individualData[1]);
			// The target volume is bound to the record's own ESS at element 2, not to the source
			// ESS, so the pair may span two systems.
			NIESSID tgtESSID = (NIESSID) individualData[2];
			NIVolumeID targetVolumeID = new NIVolumeID(tgtESSID, tgtVolumeHex); 
			// Element 3 picks the copy-type label used in both parameter arrays; a null here
			// throws NullPointerException when the ternary unboxes it.
			Boolean isGlobal = (Boolean)individualData[3];
			
			NISystemEventImpl event = new NISystemEventImpl(
					99, // evtID,
					1, // evtModifier,
					new Object[]{sourceVolumeID, targetVolumeID, tgtESSID, isGlobal ? "global copy" : "metro mirror"}, // evtParams,
					new String[]{sourceVolumeID.toString(), targetVolumeID.toString(), tgtESSID.toString(), isGlobal ? "global copy" : "metro mirror"}, // evtParamsStr,
					groupedEvent.getTime().getTime()); //evtTimeInMillis)
			
			event.setID(NISystemEventExtractorUtil.calculateSubEvtID(groupedEvent.getID(), i+1));
			event.setESSID(groupedEvent.getESSID());

			event.setResource(new NIResourceIDPair(sourceVolumeID, targetVolumeID));
			
			events.add(event);
		}
		
		return events;
	}
}
