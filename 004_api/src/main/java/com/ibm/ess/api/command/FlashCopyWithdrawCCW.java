package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyWithdrawOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Purpose:
 * Creates a byte array (ccw buffer) that is used to create the data for the Withdraw Flash Copy command.
 */
final class FlashCopyWithdrawCCW extends CCWBuffer implements FlashCopyWithdrawOptions
{
	/**
	 * The full build uses this suborder; the copy constructors do not pass it.
	 */
	private static final byte DSO_SUBORDER = (byte) 0x49;

	private static final int FC_FLAGS_BYTE_INDEX_0 = 1;
	
	private static final int FC_FLAGS_BYTE_INDEX_1 = 2;
	
	private static final int FC_FLAGS_BYTE_INDEX_2 = 3;
	
	/**
	 * Byte 24; options 197, 26 and 27 set their bits here.
	 */
	private static final int FC_FLAGS_EXTENDED_BYTE_INDEX_1 = 24;
	
	/**
	 * This size is passed to trimCCWBuffer when none of options 11, 26 or 27 is set.
	 */
	private final static int TRIM_NORMAL = 26;
	
	/**
	 * This size is used when option 11, 26 or 27 is set. The option-11 writes at bytes 28 and 32
	 * lie beyond TRIM_NORMAL.
	 */
	private final static int TRIM_EXTENDED = 52;
	
	private final int lssNumber;

	/**
	 * Placeholder value used for the target logical subsystem and target volume ID
	 * when no target is specified.
	 */
	static int THE_DEATH_STAR_INT = 0;

	/**
	 * Constructor used to specify all parameters.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer
	 * @param targetLogicalSubsystem The logical subsystem specified in the
	 * target portion of the CCW parameter buffer
	 * @param sourceVolumeID The ID of the source volume used in the withdraw FlashCopy.
	 * @param targetVolumeID The ID of the target volume used in the withdraw FlashCopy.
	 * @param sourceLssDeviceType The LSS Device Type of the LSS of the source volume.
	 * @param sequence The transaction sequence number to be used.
	 */
	public FlashCopyWithdrawCCW(int[] options, int sourceLogicalSubsystem,
						int sourceVolumeID, int targetLogicalSubsystem,
						int targetVolumeID, int sourceLssDeviceType, int sequence)
	{
		this(true, options, sourceLogicalSubsystem,
			sourceVolumeID, targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType, sequence);
	}
	
	/**
	 * Constructor used to specify all parameters except the sequence number, which is set to zero.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer
	 * @param sourceVolumeID The ID of the source volume used in the withdraw FlashCopy.
	 * @param targetLogicalSubsystem The logical subsystem specified in the
	 * target portion of the CCW parameter buffer
	 * @param targetVolumeID The ID of the target volume used in the withdraw FlashCopy.
	 * @param sourceLssDeviceType The LSS Device Type of the LSS of the source volume.
	 */
	public FlashCopyWithdrawCCW(int[] options, int sourceLogicalSubsystem,
						int sourceVolumeID, int targetLogicalSubsystem,
						int targetVolumeID, int sourceLssDeviceType)
	{
		// The sequence is zero, and it is only written to the buffer on the option-11 path anyway.
		this(true, options, sourceLogicalSubsystem,
			sourceVolumeID, targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType, 0);
	}
	
	/**
	 * Constructor used when only a source volume is specified.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer.
	 * @param sourceVolumeID The ID of the source volume used in the withdraw FlashCopy.
	 * @param sourceLssDeviceType The LSS Device Type of the LSS of the source volume.
	 * @param sequence The transaction sequence number to be used.
	 */
	public FlashCopyWithdrawCCW(int[] options, int sourceLogicalSubsystem,
						int sourceVolumeID, int sourceLssDeviceType, int sequence)
	{
		// Zero goes into the target LSS and target volume bytes.
		this(true, options, sourceLogicalSubsystem, sourceVolumeID,
				THE_DEATH_STAR_INT, THE_DEATH_STAR_INT, sourceLssDeviceType, sequence);
	}
	
	/**
	 * Constructor used to create a ccw from a copy of an already built ccw byte array,
	 * when only a source volume is specified.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param ccwBuffer The ccw byte array to be used.
	 * @param ccwActualSize The actual size of the ccw byte array.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer.
	 * @param sourceVolumeID The ID of the source volume used in the withdraw FlashCopy.
	 */
	public FlashCopyWithdrawCCW(int[] options, byte[] ccwBuffer, int ccwActualSize,
						int sourceLogicalSubsystem, int sourceVolumeID)
	{
		this(options, ccwBuffer, ccwActualSize,
				sourceLogicalSubsystem, sourceVolumeID, THE_DEATH_STAR_INT, THE_DEATH_STAR_INT);
	}
	
	/**
	 * Constructor used to create a ccw from a copy of an already built ccw byte array.
	 * 
	 * @param options The options to be set for this CCWBuffer.
	 * @param ccwBuffer The ccw byte array to be used.
	 * @param ccwBufferActualSize The actual size of the ccw byte array.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer
	 * @param sourceVolumeID The ID of the source volume used in the withdraw FlashCopy.
	 * @param targetLogicalSubsystem The logical subsystem specified in the
	 * target portion of the CCW parameter buffer
	 * @param targetVolumeID The ID of the target volume used in the withdraw FlashCopy.
	 */
	public FlashCopyWithdrawCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, int sourceLogicalSubsystem,
						int sourceVolumeID, int targetLogicalSubsystem,
						int targetVolumeID)
	{
		// This takes an already built buffer: no flag bits, sequence or trimming are applied here,
		// and only bytes 4 to 7 are rewritten.
		super(FUNCTION_CCW_COMMAND, ccwBuffer, ccwBufferActualSize, options,
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		
		// Set the configurable fields
		this.setByteValue(4, (byte) sourceLogicalSubsystem);
		// The casts keep only the low 8 bits; for example, a volume ID of 0x1A3 is written as
		// 0xA3.
		this.setByteValue(5, (byte) sourceVolumeID);
		this.setByteValue(6, (byte) targetLogicalSubsystem);
		this.setByteValue(7, (byte) targetVolumeID);
		
		// set the LSS Number
		this.lssNumber = sourceLogicalSubsystem;
	}
	
	/**
	 * Constructor that builds the ccw byte array from the specified options.
	 * @param trimCCWBuffer whether or not to 'finalize' the buffer
	 * @param options The options to be set for this CCWBuffer.
	 * @param sourceLogicalSubsystem The logical subsystem specified in the
	 * source portion of the CCW parameter buffer
	 * @param targetLogicalSubsystem The logical subsystem specified in the
	 * target portion of the CCW parameter buffer
	 * @param sourceVolumeID The ID of the source volume used in the withdraw FlashCopy.
	 * @param targetVolumeID The ID of the target volume used in the withdraw FlashCopy.
	 * @param sourceLssDeviceType LSS Device Type of the LSS of the source volume.
	 * @param sequence The transaction sequence number to be used.
	 */
	private FlashCopyWithdrawCCW(boolean trimCCWBuffer,
			int[] options, int sourceLogicalSubsystem,
			int sourceVolumeID, int targetLogicalSubsystem,
			int targetVolumeID, int sourceLssDeviceType, int sequence)
	{
		super(FUNCTION_CCW_COMMAND, DSO_SUBORDER, options,
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		
		// The size starts as normal; options 11, 26 and 27 each switch it to the extended size.
		int TRIM_BUFFER = TRIM_NORMAL;
		
		// These two bits are set on every full build, whatever the options.
		this.setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
		this.setBitValue(FC_FLAGS_BYTE_INDEX_2, 3, true);
		
		// Option 11 is the only path that writes the sequence number. Without it, the sequence
		// argument has no effect on the buffer.
		if (this.hasOption(FC_OPTION_CG_ACTION_VALID))
		{
			TRIM_BUFFER = TRIM_EXTENDED;
			
			// set the extended flag bits
			this.setBitValue(FC_OPTION_CG_ACTION_VALID, true);
			this.setBitValue(15, true);
			this.setBitValue(196, true);
			this.setBitValue(192, true);
			
			this.setSequenceNumber(sequence, FC_OPTION_WITHDRAW_SEQUENCE_INDEX);
			
			// If several of 257, 258 and 259 are given, the last check wins, so 259 takes
			// precedence over 258 and 257.
			if (this.hasOption(FC_OPTION_REMOVE_CG_RESERVATION))
			{
				this.setByteValue(FC_OPTION_CG_ACTION_INDEX, (byte)1);
			}
			if (this.hasOption(FC_OPTION_WITHDRAW_CG))
			{
				this.setByteValue(FC_OPTION_CG_ACTION_INDEX, (byte)2);
			}
			if (this.hasOption(FC_OPTION_WITHDRAW_CG_INVALIDATE))
			{
				this.setByteValue(FC_OPTION_CG_ACTION_INDEX, (byte)3);
			}
		}
		else if(this.hasOption(FC_OPTION_RELEASE_TGT_SPACE))
		{
			// Option 197 is honoured only when option 11 is absent.
			this.setBitValue(FC_FLAGS_EXTENDED_BYTE_INDEX_1, 5, true);
		}
		
		if (this.hasOption(FC_OPTION_ISSUE_TO_TARGET))
		{
			this.setBitValue(FC_FLAGS_BYTE_INDEX_1, 2, true);
		}
		if (this.hasOption(FC_OPTION_STOP_CHANGE_RECORDING))
		{
			this.setBitValue(FC_FLAGS_BYTE_INDEX_1, 4, true);
		}
		if (this.hasOption(FC_OPTION_RESET_PERSISTENT_FC))
		{
			this.setBitValue(FC_FLAGS_BYTE_INDEX_1, 7, true);
		}
		if (this.hasOption(FC_OPTION_START_BACKGROUND_COPY))
		{
			this.setBitValue(FC_FLAGS_BYTE_INDEX_1, 5, true);
			this.setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
		}
		else if(!this.hasOption(FC_OPTION_CG_ACTION_VALID))
		{
			// This bit is set only when neither option 5 nor option 11 is present.
			this.setBitValue(FC_FLAGS_BYTE_INDEX_1, 1, true);
		}
		
		if (sourceLssDeviceType == DEVICE_TYPE_FB)
		{
			this.setBitValue(FC_FLAGS_BYTE_INDEX_1, 3, true);
		}
		
		// Option 26 takes precedence over 27. Either one switches to the extended size even
		// without option 11, but then no sequence number is written.
		if (this.hasOption(FC_OPTION_REVERT))
		{
			TRIM_BUFFER = TRIM_EXTENDED;
			
			this.setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
			this.setBitValue(FC_FLAGS_BYTE_INDEX_2, 3, true);
			this.setBitValue(FC_FLAGS_EXTENDED_BYTE_INDEX_1, 2, true);
		}
		else if(this.hasOption(FC_OPTION_COMMIT))
		{
			TRIM_BUFFER = TRIM_EXTENDED;
			
			this.setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
			this.setBitValue(FC_FLAGS_BYTE_INDEX_2, 3, true);
			this.setBitValue(FC_FLAGS_EXTENDED_BYTE_INDEX_1, 3, true);
		}
		
		// Set the configurable fields of the withdraw command
		this.setByteValue(4, (byte) sourceLogicalSubsystem);
		// These are written after the flag bits, and bytes 4 to 7 do not overlap flag bytes 1 to 3
		// or 24.
		this.setByteValue(5, (byte) sourceVolumeID);
		this.setByteValue(6, (byte) targetLogicalSubsystem);
		this.setByteValue(7, (byte) targetVolumeID);
		
		// set the LSS Number
		this.lssNumber = sourceLogicalSubsystem;
		
		// Trimming is the last step, so every byte and bit written above lies inside the chosen
		// size. Writes at bytes 28 and 32 occur only when the extended size is chosen.
		if (trimCCWBuffer)
		{
			this.trimCCWBuffer(TRIM_BUFFER);
		}
	}
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber()
	{
		// This holds the full int, while byte 4 of the buffer holds only its low 8 bits.
		return this.lssNumber;
	}
	
	/**
	 * Build Result when the Withdraw Buffer completes.
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData)
	{
		return new FlashCopyResult(returnCode, responseData);
	}
}
