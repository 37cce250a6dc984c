package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Purpose:
 * Creates a CCWBuffer object that is used to create the data for the Withdraw Flash Copy command.
 */
public final class FlashCopyWithdraw extends CCWBuffer implements FlashCopyEstablishOptions
{
	/**
	 * One ccw per source/target pair, in input order. Every entry is built from the first entry's
	 * bytes, so all share its size, flags and sequence number.
	 */
	private final FlashCopyWithdrawCCW[] flashCopyCCWs;

	/**
	 * Constructor used to specify all parameters and creates an
	 * array (specified by the lengths of the specified sourceVolumeID and targetVolumeID parameters
	 * arrays) of FlashCopyWithdrawCCW.
	 * 
	 * For specific descriptions of this constructors parameters:
	 * @see com.ibm.ess.api.command.FlashCopyWithdrawCCW#FlashCopyWithdrawCCW(
	 * int[] options, int sourceLogicalSubsystem,
	 * int sourceVolumeID, int targetLogicalSubsystem,
	 * int targetVolumeID, int sourceLssDeviceType, int sequence)
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer
	 * @param sourceVolumeID The IDs of the source volumes used in the withdraw FlashCopy.
	 * @param targetLogicalSubsystem The logical subsystem specified in the
	 * target portion of the CCW parameter buffer
	 * @param targetVolumeID The IDs of the target volumes used in the withdraw FlashCopy.
	 * @param sourceLssDeviceType The LSS Device Type of the LSS of the source volume.
	 * @param sequence The transaction sequence number to be used.
	 * @throws CommandCreationException thrown if either of the specified array arguments are
	 * null OR if the length of the specified arrays is zero OR if the lengths of the specified
	 * array arguments are not equal.
	 */
	public FlashCopyWithdraw(int[] options, int sourceLogicalSubsystem,
						int[] sourceVolumeID, int targetLogicalSubsystem,
						int[] targetVolumeID, int sourceLssDeviceType, int sequence)
		throws CommandCreationException
	{
		// Java requires the super call first, so the volume IDs reach the converter before the
		// null and length checks below run.
		super(FUNCTION_CCW_COMMAND, (byte)0x00, options,
				ByteArrayConverter.buildByteArrayFromIntArray(sourceVolumeID));
		
		// check for null input
		if (sourceVolumeID == null) {
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		
		// This is checked only after the source array passed, so a null source is reported even
		// when the target is also null.
		if (targetVolumeID == null) {
			throw new CommandCreationException("TargetVolumeID input is null");
		}
		
		// check if the lengths of the source and target volume ID arrays are equal.
		if (sourceVolumeID.length != targetVolumeID.length) {
			// The length mismatch is checked before the zero-length case, so the zero-length
			// message only appears when both arrays are empty.
			throw new CommandCreationException("SourceVolumeID length ("
				+ sourceVolumeID.length + ") is not equal to TargetVolumeID length (" 
				+ targetVolumeID.length + ")");
		} else if (sourceVolumeID.length == 0) {
			throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
		}
		
		// create as many ccws as necessary to handle all of the volumes
		final int arrLen = sourceVolumeID.length;
		// The length is at least 1 here, which the [0] accesses below and in every getter rely on.
		this.flashCopyCCWs = new FlashCopyWithdrawCCW[arrLen];
		
		// instantiate the first ccw. all other ccws will be cloned using the ccw byte array of the first.
		this.flashCopyCCWs[0] = new FlashCopyWithdrawCCW(options, sourceLogicalSubsystem,
			sourceVolumeID[0], targetLogicalSubsystem, targetVolumeID[0], sourceLssDeviceType, sequence);
		
		// copy the ccw buffer of the first ccw into the byte array from which
		// the other ccws will be constructed.
		final byte[] ccwBufferToCopy = flashCopyCCWs[0].getCCWCommandBuffer();
		
		// the actual and total sizes of all ccws will be the same
		final int ccwActualSize = flashCopyCCWs[0].getCCWBufferActualSize();
		// Copying ccwTotalSize bytes assumes the first ccw's command buffer holds at least that
		// many.
		final int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();
		
		// create the additional ccws
		for (int i = 1; i < arrLen; i++) {
			// set up the ccw byte array for the ccw to be constructed
			final byte[] ccwBuffer = new byte[ccwTotalSize];
			// Each ccw gets its own array, so rewriting one ccw's volume bytes leaves the others
			// unchanged. The sequence argument is not passed on, so the copies keep the first
			// ccw's sequence bytes.
			System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);

			// create the ccw
			this.flashCopyCCWs[i] = new FlashCopyWithdrawCCW(options, ccwBuffer,
				ccwActualSize, sourceLogicalSubsystem, sourceVolumeID[i],
				targetLogicalSubsystem, targetVolumeID[i]);
		}
	}
	
	/**
	 * Constructor used to create an array (the length of the specified sourceVolumeID parameter array)
	 * of FlashCopyWithdrawCCW.
	 * 
	 * For specific descriptions of this constructors parameters:
	 * @see com.ibm.ess.api.command.FlashCopyWithdrawCCW#FlashCopyWithdrawCCW(
	 * int[] options, int sourceLogicalSubsystem, int sourceVolumeID,
	 * int sourceLssDeviceType, int sequence)
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer
	 * @param sourceVolumeID The IDs of the source volumes used in the withdraw FlashCopy.
	 * @param sourceLssDeviceType The LSS Device Type of the LSS of the source volume.
	 * @param sequence The transaction sequence number to be used.
	 * @throws CommandCreationException thrown if the specified array argument is
	 * null OR if its length is zero.
	 */
	public FlashCopyWithdraw(int[] options, int sourceLogicalSubsystem,
							int[] sourceVolumeID, int sourceLssDeviceType, int sequence)
		throws CommandCreationException
	{
		// The ordering matches the other constructor. With no target array, every ccw gets zero in
		// its target LSS and target volume bytes.
		super(FUNCTION_CCW_COMMAND, (byte)0x00, options,
				ByteArrayConverter.buildByteArrayFromIntArray(sourceVolumeID));
		
		// check for null input
		if (sourceVolumeID == null) {
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		
		// check for an empty source volume ID array
		if (sourceVolumeID.length == 0) {
			throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
		}
		
		// create as many ccws as necessary to handle all of the volumes
		final int arrLen = sourceVolumeID.length;
		this.flashCopyCCWs = new FlashCopyWithdrawCCW[arrLen];
		
		// instantiate the first ccw. all other ccws will be cloned using the ccw byte array of the first.
		this.flashCopyCCWs[0] = new FlashCopyWithdrawCCW(options, sourceLogicalSubsystem,
			sourceVolumeID[0], sourceLssDeviceType, sequence);
		
		// copy the ccw buffer of the first ccw into the byte array from which
		// the other ccws will be constructed.
		final byte[] ccwBufferToCopy = flashCopyCCWs[0].getCCWCommandBuffer();
		
		// the actual and total sizes of all ccws will be the same
		final int ccwActualSize = flashCopyCCWs[0].getCCWBufferActualSize();
		final int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();
		
		// create the additional ccws
		for (int i = 1; i < arrLen; i++) {
			// set up the ccw byte array for the ccw to be constructed
			final byte[] ccwBuffer = new byte[ccwTotalSize];
			// Each ccw gets its own fresh copy of the first ccw's bytes, including its sequence
			// number.
			System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);

			// create the ccw
			this.flashCopyCCWs[i] = new FlashCopyWithdrawCCW(options, ccwBuffer,
				ccwActualSize, sourceLogicalSubsystem, sourceVolumeID[i]);
		}
	}
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferTotalSize()
	 */
	public int getCCWBufferTotalSize()
	{
		// All ccws have the same size, so the first stands for each one. The whole command buffer
		// is this size times getNumberCCWs().
		return this.flashCopyCCWs[0].getCCWBufferTotalSize();
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWCommandBuffer()
	 */
	public byte[] getCCWCommandBuffer()
	{
		final int ccwTotalSize = this.flashCopyCCWs[0].getCCWBufferTotalSize();
		
		final int numberCCWs = this.flashCopyCCWs.length;
		
		// Ccws are laid end to end at a stride of the first ccw's total size. For example, 3 ccws
		// of 32 bytes give 96 bytes, starting at 0, 32 and 64.
		byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
		for (int i = 0; i < numberCCWs; i++) {
			byte[] singleCCWBuffer = this.flashCopyCCWs[i].getCCWCommandBuffer();
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}
		return ccwBuffer;
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getNumberCCWs()
	 */	
	public int getNumberCCWs() 
	{
		return this.flashCopyCCWs.length;
	}
	
	/** 
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferActualSize()
	 */
	public int getCCWBufferActualSize()
	{
		return this.flashCopyCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber()
	{
		// Every ccw is built with the same source LSS, so the first one's number applies to all.
		return this.flashCopyCCWs[0].getLSSNumber();
	}

	/**
	 * Build Result when the Withdraw Buffer completes.
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
     */
	public CCWReturn buildResultData(int returnCode, byte[] responseData)
	{
		return new FlashCopyResult(returnCode, responseData);
	}

	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getByte(int)
	 */
	public byte getByte(int index)
	{
		// This indexes into the first ccw only, not into the concatenated buffer from
		// getCCWCommandBuffer().
		return this.flashCopyCCWs[0].getByte(index);
	}

}
