package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.extensions.NIRepositoryFullEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRepositoryFullEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.snmp.NISnmpTrap221;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.Vector;

/**
 * An implementation of a ESS repository full event.
 */
public class NIRepositoryFullEventImpl extends NIEventImpl implements NIRepositoryFullEvent
{
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = NILoggerFactory
	.getLogger(NIRepositoryFullEventImpl.class);
	
	/**
	 * Built on the first getListenerTypes call and then shared by every instance.
	 */
	private static volatile Class[] listenerTypes = null;
	// The SNMP traps built during data manipulation
	protected Vector snmpTrapList = new Vector();
	
	/**
	 *  An integer representing a watermark percentage value
	 */
	private int watermark;
	
	/**
	 * An integer representing the type of volume that is full.
	 * Possible values for this class variable are OUT_OF_SPACE_*
	**/
	public final static int OUT_OF_SPACE_EFFICIENT_REPOSITORY = 0;
	public final static int OUT_OF_SPACE_OVER_PROVISIONED_VOLUME = 1;
	public final static int OUT_OF_SPACE_SAFEGUARDED_COPY = 2;
	private int outOfSpaceType;
	
	/**
	 * An NIExtentPoolID representing the extent pool ID that is full.
	**/
	private NIExtentPoolID extentPoolID;

	/**
	 * An NIVolumeID representing the volume ID that is full.
	**/
	private NIVolumeID volumeID;

	/**
	 * An integer representing watermark reason code.
	 * Possible values for this class variable are exhausted otherwise watermark.
	**/
	private int exhausted;
	
	/**
	 * The offset at which the event information actually begins.
	 */
	private final int OFFSET = 28;
	
	/**
	 * Gets the implemented listener types for this class.
	 */
	@SuppressWarnings({ "unchecked" })
	public Class[] getListenerTypes() {
		if (listenerTypes == null) {
			buildListenerTypes();
		}

		return listenerTypes;
	}
	
	private void buildListenerTypes() {
		Class[] additionalListenerTypes = super.getListenerTypes();

		// This event's own listener goes first, followed by all the superclass listener types.
		Class[] types = new Class[additionalListenerTypes.length + 1];
		types[0] = NIRepositoryFullEventListener.class;
		System.arraycopy(additionalListenerTypes, 0, types, 1, additionalListenerTypes.length);
		listenerTypes = types;
	}

	/**
	 * Sets the data value contained by this event.
	 *@param data the data to set
	 */
	public void setData(byte[] data)
	{
		NIByteArray byteArray = new NIByteArray();
		// Fill the byte array with its bytes and set the byte order.
		byteArray.setByteArray(data);
		byteArray.setBigEndian(true);
		// The ESS ID comes from the header ahead of OFFSET. All the event fields below are read at
		// OFFSET-relative positions in big-endian order.
		String essIdStr = byteArray.extractString(8, 16);
		NIESSID essID = new NIESSID(essIdStr+"");
		byte volumeTypeByte = byteArray.extractByte(OFFSET);
		// 0x01 and 0x02 mean efficient repository, and 0x08 means safeguarded copy. Every other
		// value, 0x04 included, counts as an over-provisioned volume.
		if (volumeTypeByte == 0x01 || volumeTypeByte == 0x02)
		{
			outOfSpaceType = OUT_OF_SPACE_EFFICIENT_REPOSITORY;
		}
		else if (volumeTypeByte == 0x08)
		{
			outOfSpaceType = OUT_OF_SPACE_SAFEGUARDED_COPY;
		}
		else
		{
			outOfSpaceType = OUT_OF_SPACE_OVER_PROVISIONED_VOLUME;
		}
		
		// Only 0x02, 0x04 and 0x08 are exhaustion events. 0x01 and any other value are watermark
		// crossings.
		exhausted = (volumeTypeByte == 0x02 || volumeTypeByte == 0x04 || volumeTypeByte == 0x08) ? 1 : 0;
		
		// An exhausted pool is reported as 100 percent full. Otherwise the byte after the type
		// holds the percent free, so 15 free gives a watermark of 85.
		if (exhausted == 1)
		{
			watermark = 100;
		}
		else
		{
		// The percent full = 100 - the percent free.
			watermark = 100 - (int) byteArray.extractByte(OFFSET + 1);
		}	
		
		// extract extent pool
		int extentPoolNumber = byteArray.getIntValueFromBytes(OFFSET + 2, OFFSET + 3);
		// The extent pool number is the two bytes at OFFSET + 2 and OFFSET + 3.
		extentPoolID = new NIExtentPoolID(essID, extentPoolNumber);
		// The same two bytes at OFFSET + 10 and OFFSET + 11 give both the trap's volume number and
		// the hex volume ID string.
		int volNumbers = byteArray.getIntValueFromBytes(OFFSET + 10, OFFSET + 11);
		volumeID = new NIVolumeID(essID, NIByteArray.toHexString(byteArray.getBytes(OFFSET + 10, OFFSET + 11)));
		// Create the trap instance for this event.
		NISnmpTrap221 trap = new NISnmpTrap221(
				essIdStr,
				outOfSpaceType,
				extentPoolNumber,
				watermark,
				exhausted,				
				volNumbers);		

		// Each setData call appends a further trap rather than replacing the list.
		logger.debug_general("Generating trap:\n" + trap.toString());
		// Add the trap to the trap list.
		snmpTrapList.add(trap);
	}	
	
	public int getWatermark(){
		return watermark;
	}	

	public NIVolumeID getVolumeID(){
		return volumeID;
	}	
	
	public int getExhausted(){
		return exhausted;
	}	
	
	/**
	 * Returns the same value as getOutOfSpaceType.
	 */
	public int getVolumeType(){
		return outOfSpaceType;
	}	

	public int getOutOfSpaceType(){
		return outOfSpaceType;
	}	
	
	public NIExtentPoolID getExtentPoolID(){
		return extentPoolID;
	}

	
	/**
	 * Gets the SNMP traps that correspond to this event.
	 * One event can produce more than one SNMP trap.
	 * @return a vector of SNMP traps
	 */
	public Vector getSnmpTraps()
	{
		return snmpTrapList;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString() + " [ ");
		buffer.append("Out of space type: " + outOfSpaceType + ", ");
		buffer.append("Reason code: " + exhausted + ", ");
		buffer.append("Extent Pool ID: " + extentPoolID + ", ");
		buffer.append("Watermark: " + watermark + " ]");
		buffer.append("Volume ID: " + volumeID + " ]");
		return buffer.toString();
	}
}
