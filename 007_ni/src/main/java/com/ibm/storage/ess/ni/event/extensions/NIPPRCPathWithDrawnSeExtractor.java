/*
 * Expands a grouped system event into one system event per record, pairing a source LSS on the
 * grouped event's ESS with a target LSS on the ESS named in the record. Each child holds the two
 * LSS IDs, the target ESS and its WWNN, takes the group's time and ESS ID, and uses the LSS pair
 * as its resource.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventConverter;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;

import java.util.ArrayList;
import java.util.List;

public class NIPPRCPathWithDrawnSeExtractor implements NISystemEventExtractor {

	public List extractEvents(Object eventData, NIGroupedSystemEvent groupedEvent) {
		List events = new ArrayList();
		NIESSID essID = (NIESSID) groupedEvent.getParameter(0);
		Object[] data = (Object[])eventData;
		for (int i = 0; i < data.length; ++i) {
			Object[] individualData = (Object[])data[i];
			// Record layout: element 0 is the source LSS number, 1 the target LSS number and 2 the
			// target NIESSID; these records carry no port numbers.
			NIESSID tgtESSID = (NIESSID) individualData[2];
			
			NILSSID sourceLSSID = new NILSSID(essID, ((Integer)individualData[0]).intValue());
			NILSSID tgtLSSID = new NILSSID(tgtESSID, ((Integer)individualData[1]).intValue());
						
			NISystemEventImpl event = new NISystemEventImpl(
					97, // evtID,
					1, // evtModifier,
					new Object[]{sourceLSSID, tgtLSSID, tgtESSID, Long.valueOf(tgtESSID.getWWNN())}, // evtParams,
					new String[]{NISystemEventUtil.getLSSIDStr(sourceLSSID),
							     NISystemEventUtil.getLSSIDStr(tgtLSSID),
							     tgtESSID.toString(),
							     NISystemEventConverter.fromWWPN(tgtESSID.getWWNN())}, // evtParamsStr,
					groupedEvent.getTime().getTime()); //evtTimeInMillis)
			
			event.setID(NISystemEventExtractorUtil.calculateSubEvtID(groupedEvent.getID(), i+1));
			event.setESSID(groupedEvent.getESSID());

			event.setResource(new NIResourceIDPair(sourceLSSID, tgtLSSID));
			
			events.add(event);
		}
		
		return events;
	}
}
