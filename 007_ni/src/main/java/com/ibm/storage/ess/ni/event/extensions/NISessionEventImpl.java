/*
 * Holds one session event: a session ID, an LSS ID and a state, either passed to the constructor
 * or decoded by setData from a big-endian byte record whose event fields start at OFFSET. Listener
 * types are built once per class and shared by all instances, with the session listener interface
 * placed ahead of those the superclass reports.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionEventListener;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.util.NIByteArray;

import java.util.Date;

/**
 * An implementation of a ESS Session event.
 */
public class  NISessionEventImpl extends NICopyServicesEventImpl implements NISessionEvent
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = NILoggerFactory.getLogger(NISessionEventImpl.class);
	
	private NILSSID lss = null;
	private NISessionID sessionID = null;
		
	/**
	 * Session state, read from the event data.
	 */
	private int state = -1;
	
	/**
	 * The offset at which the event information actually begins.
	 */
	protected static int OFFSET = 28;
	
	/**
	 * The listener types constant array.
	 */
	private static volatile Class[] listenerTypes = null;	
	
	/**
	 * Leaves the session ID and LSS null and the state at -1 until setData fills them.
	 */
	public NISessionEventImpl() {
		super();		
	}
	
	public NISessionEventImpl(Date time, NISessionID sessionID, NILSSID lss, int state) {
		super(time);		
		this.lss = lss;
		this.sessionID = sessionID;
		this.state = state;
	}	

	/**
	 * Gets the implemented listener types for this class.
	 */
	@SuppressWarnings({ "unchecked" })
	public Class[] getListenerTypes() {
		// The array is static, so two first calls may both build it; each assigns a finished
		// array, so callers always get a complete one.
		if (listenerTypes == null) {
			buildListenerTypes();
		}

		return listenerTypes;
	}
	
	private void buildListenerTypes() {
		Class[] additionalListenerTypes = super.getListenerTypes();

		Class[] types = new Class[additionalListenerTypes.length + 1];
		types[0] = NISessionEventListener.class;
		System.arraycopy(additionalListenerTypes, 0, types, 1, additionalListenerTypes.length);
		listenerTypes = types;
	}

	public void setData(byte[] data)
	{		
		NIByteArray byteArray = new NIByteArray();		
		// Fill the byte array with its bytes and set the byte order.
		byteArray.setByteArray(data);
		byteArray.setBigEndian(true);		
		// State is the big-endian int at OFFSET + 12, which is byte 40 of the record.
		state = byteArray.extractInt(OFFSET + 12);
		
		String essIdStr = byteArray.extractString(8, 20);
		NIESSID essID = new NIESSID(essIdStr+"");

		// If building the session ID fails, the error is logged and sessionID keeps its earlier
		// value, null after the no-argument constructor, while the LSS below is still set.
		try {
			sessionID = new NISessionID(
					byteArray.getByteAsInt(OFFSET + 2), // cluster
					byteArray.getByteAsInt(OFFSET + 3) //number
					);
		} catch (Exception e)
		{
			logger.error("Failed to construct session ID");
			logger.throwable(e);
		}
                // Reads byte OFFSET + 8 straight from the raw array; masking with 0xff keeps it in
                // 0 to 255, so a byte of 0x9A becomes 154 rather than -102.
                lss = new NILSSID(essID, (int)data[OFFSET + 8] & 0xff);
                
	}
	
	public NILSSID getLSSID() 
	{
		return lss;
	}
	
	public NISessionID getSessionID()
	{
		return sessionID;
	}
	
	public int getState()
	{
		return state;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString() + " [ ");
		
		buffer.append("sessionID: " + sessionID + ", ");
		buffer.append("lssID: " + lss + ", ");
		buffer.append("state: " + state + " ]");
		
		return buffer.toString();
	}	
}
