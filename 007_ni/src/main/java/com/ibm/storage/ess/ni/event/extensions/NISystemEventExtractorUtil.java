package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupSCSIMap;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupVolumeList;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.List;

/**
 * This class is a container for commonly-needed system event extractor utility methods.
 */
public class NISystemEventExtractorUtil {



	/**
	 * takes in a list of volume IDs and returns them as bytes: LSS number and volume number, one byte each
	 * @param volumeIDs - the NIVolumeID list to convert
	 * @return byte[]
	 */
	public static byte[] storeVolumeIDs( List volumeIDs )
	{
		// Two bytes per volume, in list order; an empty list gives an empty array. For example,
		// three volumes give six bytes.
		NIByteArray bufLunIDs = new NIByteArray(new byte[volumeIDs.size() * 2]);

		for(int i = 0; i < volumeIDs.size(); i++)
		{
			NIVolumeID volID = (NIVolumeID)volumeIDs.get(i);

			// Volume i takes offset 2i for its LSS number and 2i+1 for its volume number. For
			// example, the third volume (i = 2) fills bytes 4 and 5.
			bufLunIDs.storeNumber( i*2, 1, volID.getLSS().getLSSNumber() );
			bufLunIDs.storeNumber( (i*2)+1, 1, volID.getVolNumber() );
		}

		return bufLunIDs.getByteArray();
	}



	/**
	 * returns a single volumeID as bytes: LSS number and volume number, one byte each
	 * @param volID - the NIVolumeID to convert
	 * @return byte[]
	 */
	public static byte[] storeVolumeID( NIVolumeID volID )
	{
		// This is the same two-byte layout as one entry of storeVolumeIDs: LSS number at 0, volume
		// number at 1.
		NIByteArray bufLunIDs = new NIByteArray(new byte[2]);

		bufLunIDs.storeNumber( 0, 1, volID.getLSS().getLSSNumber() );
		bufLunIDs.storeNumber( 1, 1, volID.getVolNumber() );

		return bufLunIDs.getByteArray();
	}



	/**
	 * takes in a list of volume names and returns them in String array form
	 * @param volumeNames - the list of volume names to convert
	 * @return String[]
	 */
	public static String[] storeVolumeNames( List volumeNames )
	{
		// Passing a String array makes toArray return String[]. A list element that is not a
		// String raises ArrayStoreException.
		String[] volNames = (String[])volumeNames.toArray( new String[volumeNames.size()] );

		return volNames;
	}



	/**
	 * Takes in a list of NIVolumeIDs and an NIVolumeGroupVolumeList and returns the byte array
	 * representation of the lun IDs corresponding to each volume, one byte per volume.
	 * @param volIDs - a list of volumes
	 * @param volGrp - an NIVolumeGroupVolumeList, which needs to be of type NIVolumeGroupSCSIMap
	 * @return a byte[] of lun IDs, empty if volGrp is not an NIVolumeGroupSCSIMap
	 */
	public static byte[] storeLunIDs( List volIDs, NIVolumeGroupVolumeList volGrp )
	{
		//can only return LUN IDs for SCSI Maps
		if ( volGrp instanceof NIVolumeGroupSCSIMap )
		{
			// Exactly one byte per volume, so byte i is the LUN of the i-th volume in volIDs.
			NIByteArray bufLunIDs = new NIByteArray(new byte[volIDs.size()]);

			NIVolumeGroupSCSIMap scsiMap = (NIVolumeGroupSCSIMap)volGrp;

			for( int i = 0; i < volIDs.size(); i++ )
			{
				NIVolumeID volID = (NIVolumeID)volIDs.get(i);

				int myLun = scsiMap.getLunID(volID);

				bufLunIDs.storeNumber( i, 1, myLun );
			}

			return bufLunIDs.getByteArray();
		}
		else
		{
			// Other volume group types give an empty array rather than null, so callers can always
			// read its length.
			return new byte[0];
		}
	}



	/**
	 * Calculates the ID of the sub event that lies subIDOffset events after the given main event.
	 *
	 * The sum of the event number and the offset is wrapped into the range 0 to 1073741823
	 * (modulo 2^30). If the main event number is greater than 1073741823, 1073741824 is
	 * added back to the result.
	 *
	 * @param prevMainEvtID - the main event ID to start from
	 * @param subIDOffset - the # of sub event IDs after this
	 * @return NISystemEventID
	 */
	public static NISystemEventID calculateSubEvtID( NISystemEventID prevMainEvtID, int subIDOffset )
	{
		//first, get the event ID number
		int eventBase = prevMainEvtID.getEventNumber();

		//add the offset to this
		eventBase += subIDOffset;

		//wrap the number modulo 2^30
		eventBase = eventBase % 1073741824;

		//keep bit 30 of the original event number
		if ( prevMainEvtID.getEventNumber() > 1073741823 )
		{
			// The test uses the original event number, not the sum. For example, 1073741830 with
			// offset 2 gives 1073741832 % 1073741824 = 8, then 8 + 1073741824 = 1073741832.
			// Without that bit, 1073741820 with offset 10 wraps to 6.
			eventBase += 1073741824;
		}

		//now, we need to create the system event ID for this
		NISystemEventID subEvtID = new NISystemEventID( eventBase );

		return subEvtID;
	}


}
