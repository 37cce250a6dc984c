/*
 * Expands a grouped system event into one system event per record, each linking a source LSS on
 * the grouped event's ESS to a target LSS on the ESS named in that record. The child carries both
 * LSS IDs, the target ESS, two port IDs and the target's WWNN, with a string form of each, and
 * uses the LSS pair as its resource.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIFCPPortID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventConverter;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;

import java.util.ArrayList;
import java.util.List;

public class NIPPRCPathEstablishedSeExtractor implements NISystemEventExtractor {

	public List extractEvents(Object eventData, NIGroupedSystemEvent groupedEvent) {
		List events = new ArrayList();
		NIESSID essID = (NIESSID) groupedEvent.getParameter(0);
		Object[] data = (Object[])eventData;
		for (int i = 0; i < data.length; ++i) {
			// Record layout: element 0 is the source LSS number, 1 the target LSS number, 2 the
			// target NIESSID, and 3 and 4 the source and target port numbers, all numbers as
			// Integer.
			Object[] individualData = (Object[])data[i];
			NIESSID tgtESSID = (NIESSID) individualData[2];
			
			NILSSID sourceLSSID = new NILSSID(essID, ((Integer)individualData[0]).intValue());
			NILSSID tgtLSSID = new NILSSID(tgtESSID, ((Integer)individualData[1]).intValue());
			
			NIFCPPortID srcfcpPort = new NIFCPPortID(essID, (Integer)individualData[3]);
			NIFCPPortID tgtfcpPort = new NIFCPPortID(tgtESSID, (Integer)individualData[4]);
						
			NISystemEventImpl event = new NISystemEventImpl(
					96, // evtID,
					1, // evtModifier,
					new Object[]{sourceLSSID, tgtLSSID, tgtESSID, srcfcpPort, tgtfcpPort, Long.valueOf(tgtESSID.getWWNN())}, // evtParams,
					new String[]{NISystemEventUtil.getLSSIDStr(sourceLSSID),
							NISystemEventUtil.getLSSIDStr(tgtLSSID),
							tgtESSID.toString(),
							NISystemEventUtil.getHostPortIDStr(srcfcpPort),
							NISystemEventUtil.getHostPortIDStr(tgtfcpPort),
							NISystemEventConverter.fromWWPN(tgtESSID.getWWNN())}, // evtParamsStr,
					groupedEvent.getTime().getTime()); //evtTimeInMillis)
			
			event.setID(NISystemEventExtractorUtil.calculateSubEvtID(groupedEvent.getID(), i+1));
			event.setESSID(groupedEvent.getESSID());
			
			// The resource is the LSS pair alone; the port IDs appear only among the event
			// parameters.
			event.setResource(new NIResourceIDPair(sourceLSSID, tgtLSSID));
			events.add(event);
		}
		
		return events;
	}
}
