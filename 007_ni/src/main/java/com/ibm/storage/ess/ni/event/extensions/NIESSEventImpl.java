/*
 * Turns a raw storage-system event record into a storage-unit resource object, and reports which
 * listener interfaces receive this event. getListenerTypes builds its array on first use and
 * caches it in a static volatile field that every instance shares: NIESSEventListener comes first,
 * then the superclass's listener types. extractNIESS reads a fixed-layout record from startIndex.
 * It keeps a running offset that every field advances by its byte width, skipped fields included,
 * and passes the decoded values to the NIESSImpl constructor.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.extensions.NIESSEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIESSEventListener;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.converters.NIMiscConverter;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIESSState;
import com.ibm.storage.ess.ni.resource.NIESSImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;
import com.ibm.storage.ess.ni.util.NIMtmsParser;

public class NIESSEventImpl extends NIEventImpl implements NIESSEvent,
		NIEventExtractionConstants {

	private static final long serialVersionUID = 1L;
	public static final Logger logger = NILoggerFactory
			.getLogger(NIESSEvent.class);
	/**
	 * Starts null and is filled once by buildListenerTypes. Because it is static, one array serves
	 * all instances of this class.
	 */
	private static volatile Class[] listenerTypes = null;

	@Override
	public Class[] getListenerTypes() {
		// Two threads calling this together for the first time may both build the array. Each
		// builds the same content, and the volatile field then holds whichever write came last.
		if (NIESSEventImpl.listenerTypes == null) {
			this.buildListenerTypes();
		}
		return NIESSEventImpl.listenerTypes;
	}

	private void buildListenerTypes() {
		final Class[] superListenerTypes = super.getListenerTypes();
		// There is one extra slot for this class's own listener. For example, if the superclass
		// returns 2 types, the result has 3, with NIESSEventListener at index 0.
		final Class[] types = new Class[superListenerTypes.length + 1];
		types[0] = NIESSEventListener.class;
		System.arraycopy(superListenerTypes, 0,
				types, 1, superListenerTypes.length);
		NIESSEventImpl.listenerTypes = types;
	}

	/**
	 * The record must hold every field read below, starting at startIndex. Traced offsets: MTMS at
	 * 18, name at 40, WWN at 73, notes at 90, then 1028 skipped bytes, so the first flag sits at
	 * 1375.
	 */
	protected NIESS extractNIESS(NIByteArray byteArray, int startIndex,
			boolean isHardwareEvent) {
		int offset;

		offset = 0;

		// 18: skipped
		offset += 18;
		// 18: MTMS
		String essId = byteArray.extractString(startIndex + offset, 18);
		offset += 18;
		// The machine model passed to NIESSImpl is taken from the MTMS string by the parser, not
		// read as a separate field.
		NIMtmsParser mtmsParser = new NIMtmsParser(essId);
		String essMachine = mtmsParser.getModel();

		// 4: skipped
		offset += 4;

		// 33: name
		String essName = byteArray.extractString(startIndex + offset,
				33, "utf-8");
		offset += 33;
		// 17: WWN
		String wwn = byteArray.extractString(startIndex + offset, 17);
		offset += 17;
		final NIESSID userRequestedEssId;
		// An empty WWN gives an ID built from the MTMS string alone. Otherwise the text is parsed
		// as hexadecimal, so "1A" becomes 26, and non-hex text throws NumberFormatException.
		if (wwn.length() > 0) {
			userRequestedEssId = new NIESSID(essId, Long.parseLong(wwn, 16));
		}
		else {
			userRequestedEssId = new NIESSID(essId);
		}
		// 257: notes
		String notes = byteArray.extractString(startIndex + offset, 257);
		offset += 257;
		// 1024: skipped
		offset += 1024;
		// 4: skipped
		offset += 4;

		// Each flag takes 4 bytes of the record, as the offset steps show.
		final boolean firstFlag = byteArray.extractBooleanZeroFalse(startIndex
				+ offset);
		offset += 4;

		final boolean secondFlag = byteArray.extractBooleanZeroFalse(startIndex
				+ offset);
		offset += 4;

		// The volume group ID reuses the storage unit's ID, so both refer to the same unit.
		final NIVolumeGroupID volumeGroupID = new NIVolumeGroupID(
				userRequestedEssId, byteArray.extractInt(startIndex + offset));
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		// After the volume group number and seven skipped words, the old state is read at offset
		// 1411. The 13-byte skip that follows puts the new state at 1428, an offset that is not a
		// multiple of 4.
		final NIESSState oldState = NIOptionConverter
				.toNIESSState(byteArray.extractInt(startIndex + offset));
		offset += 4;
		// 13: skipped
		offset += 13;
		final NIESSState newState = NIOptionConverter
				.toNIESSState(byteArray.extractInt(startIndex + offset));
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		offset += 4;
		// Nineteen skipped words after the new state put this field at offset 1504.
		final int smartTierMode = NIMiscConverter
				.toNISmartTierMode(byteArray.extractInt(startIndex + offset));
		offset += 4;
		final int smartTierMonitoringMode= NIMiscConverter
				.toNISmartTierMonitoringMode(byteArray.extractInt(startIndex + offset));
		offset += 4;
		//4  auto data mode
		final int smartTierAuotDataMode=  byteArray.extractInt(startIndex + offset);
		offset += 4;
		final int ioPriorityMode = NIMiscConverter
				.toNiIoPriorityManagementMode(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		offset += 4;
		// mirror coordination mode
		final int mirrorCoordinationMode = NIMiscConverter.toNiMirrorCoordinationMode(byteArray.extractInt(startIndex + offset));
		offset += 4;
		final String FlashRepl = byteArray.extractString(startIndex + offset,
				17);
		offset += 17;
		
		//Raid Switching parameters
		final int ssdRaid10SwitchSetting= NIMiscConverter.toNiSSDRaid10SwitchStatus(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		final int NLRaid10SwitchSetting= NIMiscConverter.toNiNLRaid10SwitchStatus(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		final int ssdRaid6SwitchSetting= NIMiscConverter.toNiSSDRaid6SwitchStatus(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		//SPACE RESERVATION
		final int spaceReservation= NIMiscConverter.toNiSpaceReservation(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		//allocation order preference
		final int allocationPreference=NIMiscConverter.toNIETAllocationOrder(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		// four arrays of 6 strings, 18 bytes each
		final String[] solidStateArray= byteArray.extractStringArray(startIndex + offset, 18, 6);
		// Each array is 6 strings of 18 bytes, which is why the offset moves by 108.
		offset += 108;
		
		final String[] nearLineSAS= byteArray.extractStringArray(startIndex + offset, 18, 6);
		offset += 108;
		
		final String[] nearLineSATA = byteArray.extractStringArray(startIndex + offset, 18, 6);
		offset += 108;
		
		final String[] fibreChannel = byteArray.extractStringArray(startIndex + offset, 18, 6);
		offset += 108;
		
		final int enterpriseSsdRaid5LargeCapacity = NIMiscConverter.toNIRaid5ArrayLargeCapacity(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		final int predictiveErrorScreeningPriority = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		offset += 4;
		
		final int enableSsdPredictedFailureAvoidance = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		final int enterpriseRaid5Manufacturing = NIMiscConverter.toNIEnterpriseRaid5Manufacturing(byteArray.extractInt(startIndex + offset));
		offset += 4;
		
		// This is the last field read, so the offset is not advanced afterward.
		final int enterpriseRaid5Rpq = NIMiscConverter.toNIEnterpriseRaid5Rpq(byteArray.extractInt(startIndex + offset));

		// The auto data mode becomes true only when the raw value is exactly 1, so 0 or 2 both
		// give false. The literal zeros and null fill constructor parameters for which nothing is
		// read here.
		return new NIESSImpl(userRequestedEssId, essName, notes, firstFlag,
				secondFlag, volumeGroupID, oldState, newState, essMachine, 0,
				0, 0, 0, null, smartTierAuotDataMode==1, smartTierMode,
				smartTierMonitoringMode,ioPriorityMode,0,
				mirrorCoordinationMode, FlashRepl,ssdRaid10SwitchSetting,
				NLRaid10SwitchSetting,ssdRaid6SwitchSetting,spaceReservation,
				allocationPreference,solidStateArray, nearLineSAS, nearLineSATA,
				fibreChannel,enterpriseSsdRaid5LargeCapacity,
				predictiveErrorScreeningPriority,
				enableSsdPredictedFailureAvoidance,enterpriseRaid5Manufacturing,enterpriseRaid5Rpq);
	}

}
