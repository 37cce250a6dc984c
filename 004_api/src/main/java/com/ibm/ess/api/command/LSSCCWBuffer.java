package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Creates a CCWBuffer object that is used to create the data for sending commands to the logical subsystem.
 * Its intended use is to send multiple ccws within a single buffer. These ccws will be for the same
 * purpose and will be constructed in the same manner.
 */
public abstract class LSSCCWBuffer extends CCWBuffer
{
	/**
	 * All ccws in this buffer.
	 */
	private CCWBuffer[] myCCWS;
	
	/**
	 * Constructor for an array of source volume IDs.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceVolumeID The array of source volume IDs used in the specified command.
	 * @param shouldThrottle true if CCW commands are to be throttled at the LSS, false otherwise.
	 * @throws CommandCreationException if the specified source volume ID array is NULL.
	 */
	public LSSCCWBuffer(int[] options, int[] sourceVolumeID, boolean shouldThrottle)
			throws CommandCreationException
	{
		// This runs before the null check because Java requires the super call first.
		super(FUNCTION_CCW_COMMAND, (byte) 0, options, ByteArrayConverter
				.buildByteArrayFromIntArray(sourceVolumeID));

		// check for null input
		if (sourceVolumeID == null)
		{
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		
		// The volume-ID constructors never set the ccws. A subclass must call setCCWBuffers before
		// any getter, or the getters fail on a null array.
		this.setShouldThrottle(shouldThrottle);
	}
	
	/**
	 * Constructor for a single source volume ID.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceVolumeID The source volume ID used in the specified command.
	 * @param shouldThrottle true if CCW commands are to be throttled at the LSS, false otherwise.
	 */
	public LSSCCWBuffer(int[] options, int sourceVolumeID, boolean shouldThrottle) throws CommandCreationException
	{
		super(FUNCTION_CCW_COMMAND, (byte) 0, options, ByteArrayConverter
				.buildByteArrayFromInteger(sourceVolumeID));		
		
		this.setShouldThrottle(shouldThrottle);
	}
	
	/**
	 * Constructor for a single source volume ID.
	 * Will NOT throttle commands.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceVolumeID The source volume ID used in the specified command.
	 */
	public LSSCCWBuffer(int[] options, int sourceVolumeID) throws CommandCreationException
	{
		this(options, sourceVolumeID, false);
	}
	
	/**
	 * Constructor for an array of source volume IDs.
	 * Will NOT throttle commands.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceVolumeID The array of source volume IDs used in the specified command.
	 */
	public LSSCCWBuffer(int[] options, int[] sourceVolumeID) throws CommandCreationException
	{
		this(options, sourceVolumeID, false);		
	}
	
	/**
	 * Constructor. Used to set each of the ccws in the specified array.
	 * 
	 * @param ccws The CCWBuffer array.
	 * @param options The options to be set for this CCWBuffer.
	 * @param identifierBuffer the ccw-type specific identifierBuffer
	 */
	public LSSCCWBuffer(CCWBuffer[] ccws, int[] options, byte[] identifierBuffer)
	{
		super(FUNCTION_CCW_COMMAND, (byte) 0, options, identifierBuffer);
		
		// The ccws must be non-empty and all of one total size. Every getter reads index 0, and
		// getCCWCommandBuffer copies that size from each entry.
		this.setCCWBuffers(ccws);
	}
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferTotalSize()
	 */
	public int getCCWBufferTotalSize()
	{
		return this.myCCWS[0].getCCWBufferTotalSize();
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWCommandBuffer()
	 */
	public byte[] getCCWCommandBuffer()
	{
		final int ccwTotalSize = this.myCCWS[0].getCCWBufferTotalSize();
		final int numberCCWs = this.myCCWS.length;
		// For example, 2 ccws of 24 bytes give 48 bytes, with the second starting at offset 24.
		byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
		for(int i = 0; i < numberCCWs; i++)	{
			byte[] singleCCWBuffer = this.myCCWS[i].getCCWCommandBuffer();
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}
		return ccwBuffer;
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getNumberCCWs()
	 */
	public int getNumberCCWs()
	{
		return this.myCCWS.length;
	}
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferActualSize()
	 */
	public int getCCWBufferActualSize()
	{
		return this.myCCWS[0].getCCWBufferActualSize();
	}
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber()
	{
		return myCCWS[0].getLSSNumber();
	}
	
	/**
	 * Set the ccws to be used by this buffer.
	 * 
	 * @param ccws CCWBuffer array
	 */
	public void setCCWBuffers(CCWBuffer[] ccws)
	{
		// This stores the caller's array itself, so later changes to its entries show through this
		// buffer.
		this.myCCWS = ccws;		
	}
	
	/**
	 * @return the ccws in this buffer.
	 */
	public CCWBuffer[] getCCWBuffers()
	{
		// This returns the internal array, not a copy.
		return this.myCCWS;
	}
}
