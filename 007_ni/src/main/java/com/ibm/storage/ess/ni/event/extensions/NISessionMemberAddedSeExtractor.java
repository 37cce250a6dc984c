/*
 * Turns a bitmap of session member volumes into one system event per set bit, each naming the
 * session and LSS held as the grouped event's first two parameters and the volume that bit stands
 * for. Any exception is printed and the events built before it are still returned.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.identifiers.NIInternalSessionID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.ArrayList;
import java.util.List;

public class NISessionMemberAddedSeExtractor implements NISystemEventExtractor {

	public List extractEvents(Object eventData,
			NIGroupedSystemEvent groupedEvent) {
		List events = new ArrayList();

		try {
			NISessionID sessionID = (NISessionID) groupedEvent.getParameter(0);
			NILSSID lss = (NILSSID) groupedEvent.getParameter(1);

			byte[] bytes = (byte[]) eventData;
			NIByteArray byteArray = new NIByteArray(bytes);

			// Byte i, bit j maps to volume i*8 + j, computed as volColion*16 + vol16. Example:
			// byte 3, bit 2 gives volColion 1 and vol16 8+2 = 10, so hex "1"+"a" is 26.
			int vol16 = 0; // low hex digit of the volume number, wraps at 16
			int volColion = 0; // high hex digit of the volume number, one per two bytes
			for (int i = 0; i < bytes.length; i++) {
				volColion = i / 2;
				// vol16 reaches 16 only after a full byte pair, so the low digit restarts at 0 at
				// the start of each even byte after the first.
				if (vol16 >= 16) {
					vol16 = 0;
				}

				for (int j = 0; j < 8; ++j) {
					if (byteArray.bitIsSet(i, j)) {
						String colionStr = Integer.toHexString(volColion);
						String vol16Str = Integer.toHexString(vol16);

						int volNum1 = Integer.valueOf(colionStr + vol16Str, 16)
								.intValue();

						NIVolumeID member = new NIVolumeID(lss, volNum1);

						NISystemEventImpl event = new NISystemEventImpl(
								277, // evtID,
								1, // evtModifier,
								new Object[] { sessionID, lss, member }, // evtParams,
								new String[] {
										String.valueOf(sessionID
												.getSessionNumber()),
										NISystemEventUtil.getLSSIDStr(lss),
										NISystemEventUtil.getVolIDStr(member) }, // evtParamsStr,
								groupedEvent.getTime().getTime()); // evtTimeInMillis)

						// The sub-event ID uses the byte's 1-based index, not the bit position.
						event.setID(NISystemEventExtractorUtil
								.calculateSubEvtID(groupedEvent.getID(), i + 1));
						event.setESSID(groupedEvent.getESSID());

						event.setResource(new NIInternalSessionID(sessionID,
								lss));
						events.add(event);
					}
					vol16++;
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

		return events;
	}
}
