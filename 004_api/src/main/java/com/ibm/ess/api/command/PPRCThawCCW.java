package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.ThawOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

/**
 * An implementation of CCWBuffer that represents a thaw of a consistency group.
 *
 */
public final class PPRCThawCCW extends CCWBuffer {

	/**
	 * The suborder byte.
	 */
	public final static byte DSO_SUBORDER = (byte) 0x67;
	/**
	 * Every constructor assigns this from the source LSS. Option 1 does not switch it to the
	 * target LSS as it does for suspend and terminate.
	 */
	private final int lssNumber;

	/**
	 * The default trim value.
	 */
	private final static int DEFAULT_TRIM_VALUE = 32;

	/**
	 * The trim value used when option 9 is set.
	 */
	private final static int SAFEGUARD_TRIM_VALUE = 44;

	/**
	 * Written into byte 33 as the sequence parameter size when option 9 is set.
	 */
	public final static int SEQUENCE_PARAMETER_SIZE_INT = 12;

	/**
	 * 
	 * 
	 * Constructor.
	 * 
	 * @param options                the options
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetSSID             the target ssid.
	 * @param deviceAddress          the device address
	 * @param sequence               the sequence of actions. Must be calculated by
	 *                               caller.
	 * 
	 * @throws CommandCreationException thrown if any of the parameter is invalid.
	 */
	public PPRCThawCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress, int sequence)
			throws CommandCreationException {
		// The public constructor always trims, to 44 bytes with option 9 and 32 bytes otherwise.
		this(true, options, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem,
				targetSSID, deviceAddress, sequence);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param options                the options
	 * @param ccwBuffer              the raw buffer used to created the
	 *                               PPRCThawCCW
	 * @param ccwBufferActualSize    the length of the CCWBuffer that is to be
	 *                               used.
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetSSID             the target ssid.
	 * @param deviceAddress          the device address.
	 */
	public PPRCThawCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
			int targetSSID, int deviceAddress) {
		// The raw buffer is used as is: setBytes is not called and no trim is applied.
		super(FUNCTION_CCW_COMMAND, ccwBuffer, ccwBufferActualSize, options,
				ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		this.lssNumber = sourceLogicalSubsystem;
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param trimCCWBuffer          whether or not to trim the buffer.
	 * @param options                the options
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetSSID             the target ssid.
	 * @param deviceAddress          the device address
	 * @param sequence               the sequence of actions. Must be calculated by
	 *                               caller.
	 * 
	 * @throws CommandCreationException thrown if any of the parameter is invalid.
	 */
	private PPRCThawCCW(boolean trimCCWBuffer, int[] options, String sourceBoxName, int sourceLogicalSubsystem,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress,
			int sequence) throws CommandCreationException {
		// setBytes runs before trimming. The default trim of 32 drops byte 33, byte 34 and the
		// sequence at 40, so those bytes only survive with option 9, which trims to 44.
		super(FUNCTION_CCW_COMMAND, PPRCThawCCW.DSO_SUBORDER, options,
				ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		setBytes(sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID,
				sequence);
		if (trimCCWBuffer) {
			if (hasOption(ThawOptions.SGC_COPY_TYPE)) {
				trimCCWBuffer(SAFEGUARD_TRIM_VALUE);
				Logger.debug(this, "PPRCThawCCW", "CCW buffer trimmed to 44 bytes");
			} else {
				trimCCWBuffer(DEFAULT_TRIM_VALUE);
				Logger.debug(this, "PPRCThawCCW", "CCW buffer trimmed to 32 bytes");
			}
		}
		this.lssNumber = sourceLogicalSubsystem;
	}

	/**
	 * Called by the constructor to set the correct bytes in the byte buffer.
	 * 
	 * @throws CommandCreationException thrown if any of the parameter is invalid.
	 */
	private void setBytes(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetSSID, int sequence) throws CommandCreationException {

		// Option 67 sets bit 1 of byte 1.
		if (hasOption(ThawOptions.THAW_TO_FLASHCOPY)) {
			setBitValue(1, 1, true);
		}

		if (hasOption(ThawOptions.SGC_COPY_TYPE)) {
			setBitValue(ThawOptions.SGC_COPY_TYPE, true);

			setBitValue(ThawOptions.SGC_SAFEGUARD_COPY_VOLUMES, true);

			// Option 9 also sets flag 24, the same flag option 24 sets below, so option 24 adds
			// nothing when option 9 is present.
			setBitValue(ThawOptions.SGC_THAW_SEQUENCE_NUMBER_VALID, true);

			// set the sequence parameter size
			setByteValue(ThawOptions.SGC_THAW_SEQUENCE_NUMBER_SIZE, (byte) SEQUENCE_PARAMETER_SIZE_INT);

			setBitValue(ThawOptions.SGC_THAW_SEQUENCE_FIELD_TYPE_IDENT, 7, true);

			// now set the sequence
			setSequenceNumber(sequence, ThawOptions.SGC_THAW_SEQUENCE_NUMBER_INDEX);
			Logger.debug(this, "setBytes", "Byte 40 of ccw( sequence number) has been set to " + sequence);
		}

		// The cast keeps only the low 8 bits. For example, LSS 0x1A3 is written as 0xA3.
		setByteValue(2, (byte) sourceLogicalSubsystem);
		Logger.debug(this, "setBytes", "Byte 2 of ccw( source lss) has been set to " + sourceLogicalSubsystem);

		if (hasOption(ThawOptions.SGC_THAW_SEQUENCE_NUMBER_VALID)) {
			setBitValue(ThawOptions.SGC_THAW_SEQUENCE_NUMBER_VALID, true);
		}

		if (hasOption(ThawOptions.SGC_THAW_DEVICE_BITMAP_VALID)) {
			setBitValue(ThawOptions.SGC_THAW_DEVICE_BITMAP_VALID, true);
		}

		if (hasOption(ThawOptions.SGC_THAW_PUBLIC_KEY_VALID)) {
			setBitValue(ThawOptions.SGC_THAW_PUBLIC_KEY_VALID, true);
		}

		if (hasOption(ThawOptions.SGC_THAW_DIGITAL_SIGNATURE_VALID)) {
			setBitValue(ThawOptions.SGC_THAW_DIGITAL_SIGNATURE_VALID, true);
		}
		// Truncated to one byte like the source LSS at byte 2.
		setByteValue(16, (byte) targetLogicalSubsystem);
		Logger.debug(this, "setBytes", "Byte 16 of ccw( target lss) has been set to " + targetLogicalSubsystem);
		try {
			// Each box name takes 10 bytes: the source at bytes 4 to 13, the target at 18 to 27.
			// Each SSID takes the two bytes after its box name.
			setBoxNameBytes(sourceBoxName, 10, 4);
			Logger.debug(this, "setBytes", "Byte 4-13 of ccw( source box) has been set to " + sourceBoxName);
			setSSIDBytes(sourceSSID, 14);
			Logger.debug(this, "setBytes", "Byte 14-15 of ccw( source ssid) has been set to " + sourceSSID);
			setBoxNameBytes(targetBoxName, 10, 18);
			Logger.debug(this, "setBytes", "Byte 18-27 of ccw( target box ) has been set to " + targetBoxName);
			setSSIDBytes(targetSSID, 28);
			Logger.debug(this, "setBytes", "Byte 28-29 of ccw( target ssid) has been set to " + targetSSID);
		} catch (java.io.UnsupportedEncodingException uee) {

			Logger.exception(this, "setBytes", uee);
			// The encoding failure is logged, then wrapped so callers only need to handle
			// CommandCreationException.
			throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	/**
	 * Method used to create a CCWReturn object after the sending of the CCW to the
	 * CLibrary. PPRCThawCCW returns a PPRCResult object.
	 * 
	 * @param returnCode   the return code for the CCW
	 * @param responseData the data returned by the CCW.
	 * 
	 * @return a CCWReturn object.
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
}
