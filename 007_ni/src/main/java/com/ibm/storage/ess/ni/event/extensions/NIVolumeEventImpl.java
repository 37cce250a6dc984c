package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.extensions.NIVolumeEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIVolumeEventListener;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDCrossCUAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDMap;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDSingleCuAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockMap;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;

/**
 * <p>This class is the Volume event model class.</p>
 */
public class NIVolumeEventImpl extends NIEventImpl
	implements NIVolumeEvent, NIEventExtractionConstants
{
	private static final long serialVersionUID = 1L;

	// -- private class members -------------------------------------------------

	private static final Logger logger = NILoggerFactory.getLogger(NIVolumeEventImpl.class);

	/**
	 * Static, so all volume events share one array; it is built on the first getListenerTypes
	 * call.
	 */
	private static volatile Class[] listenerTypes = null ;

	// Returns the array holding the Listener Types, building it on first use.
	@Override
	public Class[] getListenerTypes()
	{
		if ( listenerTypes == null )
		{
			buildListenerTypes();
		}
		return listenerTypes;
	}

	// Creates the private array holding the Listener Types.
	private void buildListenerTypes()
	{
		Class[] superLis = super.getListenerTypes() ;

		// One extra slot puts this class's listener at index 0, with the superclass types
		// following in their own order.
		Class[] types = new Class[ superLis.length + 1 ];

		// Assign our Listener first, and put others after.
		types[0] = NIVolumeEventListener.class;

		System.arraycopy( superLis, 0, types, 1, superLis.length );
		listenerTypes = types;
	}




	/**
	 * Takes in an NIByteArray and returns an extracted NIVolume from it
	 *
	 * @param buf - the byte array to extract the volume from
	 * @param beginPos - the position to begin extracting the volume at
	 * @param gotFacadeFlag - not used
	 * @return NIVolume, or null if the volume or alias number cannot be parsed
	 */
	protected NIVolume extractNIVolume( final NIByteArray buf, int beginPos, boolean gotFacadeFlag )
	{
		// Offsets are relative to beginPos. Each record is 162 bytes, and the fields must be read
		// in this order because every step advances bufIndex.
		int bufIndex = 0;

		//get the ESS name
		String essVal = buf.extractString( beginPos + bufIndex, 18 );
		bufIndex += 18;

		NIESSID essID = new NIESSID(essVal);

		//get the volume type
		NIVolumeType volumeType = NIOptionConverter.toNIVolumeType( buf.extractInt(beginPos + bufIndex) );
		bufIndex += 4;

		//get the volume number
		String volNumber = buf.extractString( beginPos + bufIndex, 5 );
		bufIndex += 5;

		//get the LSS number
		String lssName = buf.extractString( beginPos + bufIndex, 3 );
		// The LSS and address group are hex text parsed outside the try block. A malformed value
		// there throws NumberFormatException to the caller instead of returning null.
		NILSSID lssID = new NILSSID( essID, Integer.parseInt(lssName, 16));
		bufIndex += 3;

		//skip 4 bytes
		bufIndex += 4;

		//get the address group
		String agVal = buf.extractString( beginPos + bufIndex, 2 );
		NIAddressGroupID ag = new NIAddressGroupID( essID, Integer.parseInt(agVal,16) );
		bufIndex += 2;

		//get the volume group ID
		NIVolumeGroupID volGroup = new NIVolumeGroupID( essID, buf.extractInt( beginPos + bufIndex ) ) ;
		bufIndex += 4;

		//get the alias number
		String aliasNumber = buf.extractString( beginPos + bufIndex, 5 );
		bufIndex += 5;

		//get the volume name
		String stringVal = buf.extractString( beginPos + bufIndex, 17, "utf-8" ) ;
		bufIndex += 17;

		NIExtentPoolID eppoolVal = new NIExtentPoolID( essID, buf.extractInt(beginPos + bufIndex) ) ;
		bufIndex += 4;

		NIDataType dataType = NIOptionConverter.toNIDataType( buf.extractInt(beginPos + bufIndex) ) ;
		bufIndex += 4 ;

		int intField1 = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		//read but not used
		buf.extractBooleanZeroFalse( beginPos + bufIndex );
		bufIndex += 4;

		//read but not used
		buf.extractBooleanZeroFalse( beginPos + bufIndex );
		bufIndex += 4;

		//skip 16 bytes
		bufIndex += 4 ;
		bufIndex += 4 ;
		bufIndex += 8 ;

		long longField = buf.extractLong( beginPos + bufIndex ) ;
		bufIndex += 8 ;

		int intField2 = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		//skip 7 bytes
		bufIndex += 7 ;

		int intField3 = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		int intField4 = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		int intField5 = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		//skip 13 bytes
		bufIndex += 9 ;
		bufIndex += 4 ;

		int intField6 = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		// perfgroup
		int perfGrpNum = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		//check to see if this volume is an alias volume or not
		boolean isAlias = false;
		// The alias flag depends only on the volume type, not on whether the alias text is
		// present.
		if ( volumeType instanceof NIVolumeTypeCKDSingleCuAlias || volumeType instanceof NIVolumeTypeCKDCrossCUAlias )
		{
			isAlias = true;
		}

		//check to see if this volume belongs to a volume group
		boolean isPartofVolumeGroup = false;
		if ( volumeType instanceof NIVolumeTypeCKDMap || volumeType instanceof NIVolumeTypeFixedBlockMap )
		{
			isPartofVolumeGroup = true;
		}

		NIVolumeID volumeID = null ;				//volume ID
		NIVolumeID aliasVolID = null ;				//volume alias ID
		try
		{
			//convert the volume number from hex to int, filtering out unwanted bits
			int volNumberInt = Integer.parseInt( volNumber, 16 ) & 0xFF ;

			// When the extracted alias text is empty, no alias ID is built and aliasVolID stays
			// null.
			if ( !aliasNumber.equals("") )
			{
				int aliasNumberInt = Integer.parseInt( aliasNumber, 16 );

				volumeID = new NIVolumeID( lssID, volNumberInt, aliasNumberInt & 0xFF ) ;

				//create the alias volume ID; its LSS number is in the second byte
				NILSSID aliasLSSID = new NILSSID( essID, ( aliasNumberInt & 0xFF00 ) >> 8 ) ;
				aliasVolID = new NIVolumeID( aliasLSSID, ( aliasNumberInt & 0xFF ) ) ;
			}
			else
			{
				volumeID = new NIVolumeID(lssID, volNumberInt ) ;
			}
		}
		catch ( NumberFormatException ex )
		{
			// Returning here skips the last three fields, so callers must handle a null volume.
			logger.error("number format exception when extracting volume number... returning null resource");
			logger.throwable( ex );
			return null;
		}

		// resource group
		int resourceGrpNum = buf.extractInt( beginPos + bufIndex ) ;
		bufIndex += 4 ;

		// second extent pool
		NIExtentPoolID anotherEppoolVal = new NIExtentPoolID( essID, buf.extractInt( beginPos + bufIndex ) ) ;
		bufIndex += 4 ;

		int restoreVolumeFlag = buf.extractInt( beginPos + bufIndex );
		bufIndex += 4 ;

		NIVolumeBackupType backupType;
		// Only exactly 1 means backup; every other value, including 0 and negatives, gives a
		// regular volume.
		if ( restoreVolumeFlag == 1 )
		{
			backupType = NIVolumeBackupType.BACKUP;
		}
		else
		{
			backupType = NIVolumeBackupType.REGULAR;
		}

		// volumeID is non-null here, because the only path that leaves it null has already
		// returned.
		NIVolume volume = new NIVolumeImpl(	volumeID, stringVal, aliasVolID, ag, volGroup, eppoolVal, isAlias,
											volumeType, dataType, intField1, longField, intField2,
											intField3, intField4, intField5, intField6,
											new NIPerformanceGroupID( volumeID.getESS(), perfGrpNum ),
											new NIResourceGroupID( essID, resourceGrpNum ), anotherEppoolVal,
											backupType );

		return volume;
	}
}
