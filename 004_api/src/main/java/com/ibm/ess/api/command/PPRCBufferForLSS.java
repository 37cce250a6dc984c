package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.Logger;

/**
 * Parent for CCWs directed to an LSS
 */
public abstract class PPRCBufferForLSS extends PPRCBuffer 
{
	private int sequence = 0;
	
	/**
	 * Constructor.
	 * Creates a single ccw for the specified device address.
	 * @param options options for the command
	 * @param sourceBoxName the source machine serial number
	 * @param sourceLogicalSubsystem the source LSS
	 * @param sourceSSID the source SSID
	 * @param targetBoxName the target machine serial number
	 * @param targetLogicalSubsystem the target LSS
	 * @param targetSSID the target SSID
	 * @param deviceAddress the device address for this command
	 * @param shouldThrottle true if CCW commands are to be throttled, false otherwise
	 * @param sequence the transaction sequence number to be used
	 * @throws CommandCreationException if any of the parameters are invalid. 
	 */
	public PPRCBufferForLSS(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID,
			int deviceAddress, boolean shouldThrottle, int sequence) throws CommandCreationException 
	{
		// The single device address is passed as a one-element ID array.
		super(options, new int []{deviceAddress}, sourceBoxName, targetBoxName, shouldThrottle);
		
		this.sequence = sequence;
		
		// This calls the abstract createCCW from the constructor, so a subclass implementation
		// runs before that subclass's field initializers and constructor body.
		CCWBuffer[] ccws = this.createCCWBuffers(options, sourceBoxName, 
				sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem, 
				targetSSID, deviceAddress, shouldThrottle, sequence);
		// This must precede the log line, because getNumberCCWs reads the array set here.
		this.setCCWBuffers(ccws);
		
		Logger.info(this, "createCCWBuffers", "number of ccws in this buffer: " + this.getNumberCCWs());
	}
	
	/**
	 * Builds the ccws of this buffer. The first ccw is built completely; any further
	 * ccws are created from a copy of its ccw byte buffer.
	 * 
	 * @param options options for the command
	 * @param sourceBoxName the source machine serial number
	 * @param sourceLogicalSubsystem the source LSS
	 * @param sourceSSID the source SSID
	 * @param targetBoxName the target machine serial number
	 * @param targetLogicalSubsystem the target LSS
	 * @param targetSSID the target SSID
	 */
	private CCWBuffer[] createCCWBuffers(int[] options, String sourceBoxName, 
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, 
			int targetSSID, int deviceAddress, boolean shouldThrottle, int sequence) throws CommandCreationException
	{
		// One ccw per device address, and there is one address, so the result always holds exactly
		// one ccw.
		final int arrLen = 1;
		final CCWBuffer[] pprcCCWs = new CCWBuffer[arrLen];
		
		// instantiate the first ccw. all other ccws will be cloned using this one's ccw byte array.
		pprcCCWs[0] = this.createCCW(options, sourceBoxName, sourceLogicalSubsystem, 
				sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress, sequence);
		
		// copy the ccw buffer of the first ccw into the byte array from which
		// the other ccws will be constructed.
		final byte[] ccwBufferToCopy = pprcCCWs[0].getCCWCommandBuffer();
		
		// the actual and total sizes of all ccws will be the same
		final int ccwActualSize = pprcCCWs[0].getCCWBufferActualSize();		
		final int ccwTotalSize = pprcCCWs[0].getCCWBufferTotalSize();
		
		// create the additional ccws
		for(int i = 1; i < arrLen; i++)	{
			final byte[] ccwBuffer = new byte[ccwTotalSize];
			System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);

			pprcCCWs[i] = this.createCCW(options, ccwBuffer, ccwActualSize, sourceBoxName,
					sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem,
					targetSSID, deviceAddress);
		}
		
		return pprcCCWs;
	}
	
	/**
	 * Builds a complete ccw, including the sequence number.
	 */
	protected abstract CCWBuffer createCCW(int[] options, String sourceBoxName, 
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, 
			int targetSSID, int deviceAddress, int sequence) throws CommandCreationException;
	
	/**
	 * Builds a ccw from a copy of an already built buffer. No sequence is passed, so the ccw keeps
	 * the one in the copied bytes.
	 */
	protected abstract CCWBuffer createCCW(int[] options, byte[] ccwBuffer, int ccwActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
			int targetSSID, int deviceAddress);
}
