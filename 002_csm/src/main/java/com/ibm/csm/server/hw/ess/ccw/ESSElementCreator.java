/*
 * Builds the Element records and ID strings for storage boxes, their LSSs and their volumes, and
 * links each element to its parent through these same ID strings. A box ID joins the machine-type
 * device constant, the box constant and the box name with SEPARATOR. An LSS ID puts the LSS
 * constant and a two-digit upper-case hex LSS number after the box name. Volume elements take
 * their parent from getLssElementID and their nickname from the volume-type string table.
 * getSSIDFromBoxNameAndLSS works backwards from box and LSS to an SSID, trying the repository
 * cache first and then the database.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeType;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;

/**
 * The ESSElementCreator builds the elements and identifying strings for the ESS boxes, LSS's and volumes.
 */
public final class ESSElementCreator {

	/**
	 * A box is a top-level element, so its parent ID is the empty string and its label repeats its
	 * ID; capacity -1 with a null unit is passed for boxes and LSSs alike.
	 */
	protected static final Element createEssElement ( HardwareClient hwClient, String essName ) {
		Element elem = new Element( getEssElementID( essName ),
				 			   "",  							//parentID
				 			   getEssElementID( essName ), 		//label
				 			   ESSECConstants.deviceBoxConstant(),     		//category
				 			   ESSECConstants.deviceTypeConstant(),	//type
				 			   true,                   			//supportsHeartbeat
				 			   -1L,									//capacity
				 			   null );								//capacityUnit
	    elem.setSiteLocationID( hwClient.getSiteLocationID() );
	    return elem;
	}
	
	/**
	 * Builds the element id string of a storage box.
	 */
	public static final String getEssElementID( String essName ) {

		// The device type prefix is chosen from the machine type that getESSMachineType derives
		// from the box name, so the same name always yields the same ID.
		return new StringBuffer( ESSECConstants.deviceTypeConstant( ESSVolumeIdentification.getESSMachineType( essName )))
									.append(StorageIdentification.SEPARATOR)
									.append(ESSECConstants.deviceBoxConstant())
									.append(StorageIdentification.SEPARATOR)
									.append( essName ).toString();
		
	}
	
	/**
	 * The LSS label is the SSID in decimal, while the ID uses the hex LSS number; both the parent
	 * ID and the network address point at the owning box's element ID.
	 */
	protected static final Element createLssElement ( HardwareClient hwClient, String essName, int lssNumber, int ssid ) {
		Element elem = new Element( getLssElementID( essName, lssNumber ),
									getEssElementID( essName ), //parentID
									Integer.toString( ssid ), //label
									ESSECConstants.lssConstant(),              //category
									ESSECConstants.deviceTypeConstant(), //type
									true, 					    //supportsHeartbeat
									-1L,                         //capacity
									null,						//capacityUnit
									null,						//thresholdDescription
									getEssElementID( essName ), //networkAddress
									null, 						//nickname
									getLssElementKey( essName, lssNumber, ssid ) ); //elementKey
	    elem.setSiteLocationID( hwClient.getSiteLocationID() );
	    return elem;
	}
 
	/**
	 * The key differs from the ID in order and number base: the LSS constant comes before the box
	 * name, and SSID and LSS are both decimal; for SSID 4660 and LSS 18 the key ends in "4660",
	 * SEPARATOR, "18", whereas the ID ends in "12".
	 */
	protected static final String getLssElementKey( String essName, int lssNumber, int ssid ) {
		
		return new StringBuffer( ESSECConstants.deviceTypeConstant( ESSVolumeIdentification.getESSMachineType( essName ) ) )
					 		.append(StorageIdentification.SEPARATOR)
					 		.append(ESSECConstants.lssConstant())
					 		.append(StorageIdentification.SEPARATOR)
					 		.append( essName )
					 		.append(StorageIdentification.SEPARATOR)
					 		.append( getSSIDLSSString( ssid, lssNumber ) ).toString();
	}
	
	protected static final String getSSIDLSSString( int ssid, int lss ) {
		return new StringBuffer( Integer.toString( ssid ) )
					 		.append(StorageIdentification.SEPARATOR)
					 		.append( Integer.toString( lss ) )
					 		.toString();
	}
			
	protected static final String getLssElementID( String essName, int lssNumber ) {
		// A null box name returns the empty string before getESSMachineType is reached.
		if ( essName == null )
			return "";
		else {		
	    	// For example, lssNumber 10 becomes "a", is padded to "0a" and is upper-cased to "0A".
	    	return new StringBuffer( ESSECConstants.deviceTypeConstant( ESSVolumeIdentification.getESSMachineType( essName ) ) )
	    				 .append(StorageIdentification.SEPARATOR)
	    				 .append( essName )
	    				 .append(StorageIdentification.SEPARATOR)
	    				 .append( ESSECConstants.lssConstant() )
	    				 .append(StorageIdentification.SEPARATOR)
					 	 .append( toLssHexString( lssNumber ).toUpperCase() )
					 	 .toString();
		}
	}

	protected static final String toLssHexString( int lssNum ) {
		
		// Radix 16 with padding to two characters, so LSS 5 gives "05" and LSS 255 gives "ff".
		return zeroFillString( Integer.toString( lssNum, 16 ), 2 );
	}
	
	protected static final String zeroFillString( String theString, int maxLength ) {
		
		// Zeros are prepended until the length reaches maxLength; a string already that long or
		// longer, such as "1ab", comes back unchanged.
		for ( int i = theString.length(); i < maxLength; i++ )
			theString = new StringBuffer( "0" ).append( theString ).toString();
		return theString;
	}
		
	/**
	 * Values not listed fall through to 7; 33 maps to 2 like the large group above it, while 9, 20
	 * and 32 each have their own result.
	 */
	protected static final int convertVolumeType( int specificVolumeType ) {
		
		// Maps the specific ESS volume type to the generic volume element category
		switch( specificVolumeType ) {
			case 0: case 1: case 4: case 31:
				return 3;
			case 2: case 3: case 30: case 5:
				return 4;
			case 6: case 7: case 8: case 10:
			case 24:
			case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19:
			case 21: case 22: case 23:
				return 2;
			case 9:
				return 0;
			case 20:
				return 6;
			case 32:
				return 1;
			case 33:
				return 2;
			default:
				return 7;
		}	
	}
	
	/**
	 * The volume's toString() serves as both element ID and label; the nickname carries the type
	 * string, which is null when the type int is outside the string table.
	 */
	protected static final Element createVolumeElement ( HardwareClient hwClient, ESSVolumeIdentification theVolume ) {
		
		String volumeTypeString = getVolumeTypeString( hwClient, theVolume );
		Element elem = new Element( theVolume.toString(), 	//elementID
									getLssElementID( theVolume.getBoxName(), theVolume.getLss() ),//parentID
									theVolume.toString(), //label
									ESSECConstants.volumeConstant(), 	  	//category
									ESSECConstants.deviceTypeConstant(),					//type
									true, 			  	//supportsHeartbeat
									theVolume.getCapacity(),//capacity
									theVolume.getCapacityUnit(), //capacityUnit,
									null,					//thresholdDescription
									getEssElementID( theVolume.getBoxName() ), //networkAddress
									volumeTypeString,		//nickname contains volume type
									theVolume.getElementKey() );  //elementKey
		elem.setSiteLocationID( hwClient.getSiteLocationID() );
		return elem;
	}

	protected static final String getVolumeTypeString( HardwareClient hwClient, ESSVolumeIdentification theVolume ) {
		
		String volTypeString = getVolumeTypeString( theVolume.getVolumeType() );
		// Null here only means the int overload failed; this adds the hardware location and volume
		// to the log but still returns null.
		if ( volTypeString == null ) {
			HWLog.log.trace("ESSElementCreator", "getVolumeTypeString(HardwareClient,ESSVolumeIdentification)", "(" 
			           + hwClient.getHardwareLocation() + ") Error getting volume type for the volume "
			           + theVolume + "; the volume type int value is " + theVolume.getVolumeType());
		}
		return volTypeString;
	}
	protected static final String getVolumeTypeString( int volumeType ) {
		
		// A negative or too-large type index raises the out-of-bounds exception, which is logged
		// and turned into a null return.
		try {
			return (ESSVolumeType.VOLTYPE_INDEX_STRING_ARRAY[ volumeType]);
		} catch ( IndexOutOfBoundsException ex ) {
			HWLog.log.trace("ESSElementCreator", "getVolumeTypeString(volumeType)", "Error getting volume type string-the volume type int value is " 
			           + volumeType + ": " + ex.getMessage());
		}
		return null;
	}
	
	public static int getSSIDFromBoxNameAndLSS(String boxName, int lss) {
		
		final String METHOD = "getSSIDFromBoxNameAndLSS";
		// The cached SSID is returned directly, avoiding the database lookup.
		Integer cacheSSID = Repository.element.findSSIDByBoxAndLSS( boxName, lss);
		if( cacheSSID != null ) return cacheSSID;
		
		Element element;
		String elementID = ESSElementCreator.getLssElementID(boxName, lss);
		
		// When the cache has no entry, the LSS element is looked up by the same ID format that
		// getLssElementID builds.
		element = ECDBCmdHandler.findElementByElementID(elementID);
		if( null == element ) {
			HWLog.log.warning( "ESSElementCreator", METHOD, "Element not found" );
			// -1 is the "no SSID" result, both here and on a parse failure.
			return -1;
		} 
		
		
		try {
			// The stored element's nickname is parsed as a decimal int; a null or non-numeric
			// nickname throws NumberFormatException, which is logged and yields -1.
			return Integer.parseInt( element.getNickname() );
		} catch( NumberFormatException nfe ) {
			HWLog.log.exception( "ESSElementCreator", METHOD, nfe );
			return -1;
		}
		
	}
}
