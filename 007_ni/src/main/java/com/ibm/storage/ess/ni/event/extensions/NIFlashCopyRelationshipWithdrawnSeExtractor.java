/*
 * Splits a grouped system event's payload into one system event per record, each naming a source
 * and a target volume on the same ESS, the one held as the grouped event's first parameter. Each
 * child copies the grouped event's time and ESS ID, gets a sub-event ID built from the group's ID
 * and the record's 1-based position, and uses the volume pair as its resource.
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

public class NIFlashCopyRelationshipWithdrawnSeExtractor implements NISystemEventExtractor {

	public List extractEvents(Object eventData, NIGroupedSystemEvent groupedEvent) {
		List events = new ArrayList();
		NIESSID essID = (NIESSID) groupedEvent.getParameter(0);
		Object[] data = (Object[])eventData;

		for (int i = 0; i < data.length; ++i) {
			// Each record is an Object[] whose elements 0 and 1 hold the raw source and target
			// volume bytes, which are turned into hex strings for the volume IDs.
			Object[] individualData = (Object[])data[i];

			NIVolumeID sourceVolumeID = new NIVolumeID(essID, NIByteArray.toHexString((byte[])individualData[0]));
			NIVolumeID targetVolumeID = new NIVolumeID(essID, NIByteArray.toHexString((byte[])individualData[1]));

			NISystemEventImpl event = new NISystemEventImpl(
					31, // evtID,
					1, // evtModifier,
	                new Object[]{sourceVolumeID, targetVolumeID}, // evtParams,
	                new String[]{sourceVolumeID.toString(), targetVolumeID.toString()}, // evtParamsStr,
	                groupedEvent.getTime().getTime()); //evtTimeInMillis)

			event.setID(NISystemEventExtractorUtil.calculateSubEvtID(groupedEvent.getID(), i+1));
			event.setESSID(groupedEvent.getESSID());

			event.setResource(new NIResourceIDPair(sourceVolumeID, targetVolumeID));

			events.add(event);
		}

		return events;
	}
}
