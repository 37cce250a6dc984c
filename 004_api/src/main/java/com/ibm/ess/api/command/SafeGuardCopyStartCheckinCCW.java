package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.SafeguardedCopyCheckinCGOptions;
import com.ibm.ess.api.config.ext.CheckinCGBitMapParameterCCW;
import com.ibm.ess.api.query.result.SGCVolumeQueryResult;
import com.ibm.ess.api.server.Logger;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.nio.ByteBuffer;

/**
 * Safe Guard Copy Start Checkin CCW
 *
 */
final class SafeGuardCopyStartCheckinCCW extends CCWBuffer implements SafeguardedCopyCheckinCGOptions {

	private static final byte DSO_SUBORDER = (byte) 0x4B;

	private static final int TRIM_NORMAL = 32;
	private static final int TRIM_EXTENDED = 32;
	static final int DEFAULT_SEQ_NUM = 0;
	static final byte[] DEFAULT_BYTE_ARR = null;
	private final int lssNumber;

	private int sequence;
	private byte[] bitmap;
	private byte[] pubKey;
	private byte[] digiSignature;

	/**
	 *  Creates the initial DSO command buffer
	 */
	public SafeGuardCopyStartCheckinCCW(final int[] options, final int sequenceNumber, final byte[] bitMap,
			final int sourceLogicalSubsystem, final int sourceVolumeID, int sourceLssDeviceType) {
		// The arguments are reordered for the private constructor: LSS, volume and device type
		// come before sequence and bitmap.
		this(true, options, sourceLogicalSubsystem, sourceVolumeID, sourceLssDeviceType, sequenceNumber,
				bitMap);
	}

	/**
	 *  Called with a copy of an existing DSO command buffer
	 */
	public SafeGuardCopyStartCheckinCCW(final int[] options, final byte[] ccwBuffer, final int ccwBufferActualSize,
			final int sourceLogicalSubsystem, final int sourceVolumeID, final int sourceDeviceType) {
		// Only bytes 4 and 5 are rewritten; every other byte is taken from the copied buffer.
		super(FUNCTION_CCW_COMMAND, ccwBuffer, ccwBufferActualSize, options,
				ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));

		setByteValue(4, (byte) sourceLogicalSubsystem);
		setByteValue(5, (byte) sourceVolumeID);
		lssNumber = sourceLogicalSubsystem;
	}

	/**
	 * Create command buffer for initial CCW in a Start Checkin Sequence command
	 */
	private SafeGuardCopyStartCheckinCCW(final boolean trimCCWBuffer, final int[] options,
	 		final int sourceLogicalSubsystem, final int target, int sourceLssDeviceType,
	 		final int sequenceNumber, final byte[] bitmap) {
		super(FUNCTION_CCW_COMMAND, DSO_SUBORDER, options,
				ByteArrayConverter.buildByteArrayFromInteger(target));

		// The field is set first because setSequenceNumber below reads the field, not the
		// parameter.
		setSequence(sequenceNumber);
		int TRIM_BUFFER = TRIM_NORMAL; // trim buffer is normally 32 unless stated otherwise below

		if (hasOption(SGC_FLAG_MESSAGE_REQUIRED)) {
			setBitValue(SGC_FLAG_MESSAGE_REQUIRED, true);
		}

		if (hasOption(SGC_FLAG_REMOTE_START_CG)) {
			setBitValue(SGC_FLAG_REMOTE_START_CG, true);
		}

		// bits 15 and 10 are always set
		setBitValue(15, true);

		setBitValue(10, true);

		// set bitmap if desired, else set the input type bit according to lss type
		if (hasOption(SGC_DEVICE_BITMAP_VALID) && bitmap != null) {

			Logger.debug(this, "SafeGuardCopyStartCheckinCCW", "bitmap valid");
			TRIM_BUFFER = 32;
			// If building the bitmap parameter throws ArrayIndexOutOfBoundsException, the error
			// is passed on to the caller.
			try {
				final CheckinCGBitMapParameterCCW checkinBitmap =
						new CheckinCGBitMapParameterCCW(sourceLogicalSubsystem, bitmap);
				// The bitmap parameter starts at byte 32, so the trim grows by 40 to 72 bytes
				// before any key or signature bytes are added.
				setMultipleBytes(checkinBitmap.getBytes(), SGC_DEVICE_BITMAP_INDEX);
				setBitValue(SGC_DEVICE_BITMAP_VALID, true);
				TRIM_BUFFER = TRIM_BUFFER + 40; // increment enough to contain the bitmap
			} catch (final ArrayIndexOutOfBoundsException e) {
				Logger.debug(this, "SafeGuardCopyStartCheckinCCW", "bitmap parameter invalid");
				throw e;
			}
		} else {

			if (sourceLssDeviceType == DEVICE_TYPE_FB) {
				setBitValue(17, true);
			}

			if (sourceLssDeviceType != DEVICE_TYPE_FB) {
				setBitValue(16, true);
			}
		}

		if (hasOption(SGC_PUBLIC_KEY_VALID)) {
			setBitValue(SGC_PUBLIC_KEY_VALID, true);
			TRIM_BUFFER = TRIM_BUFFER + NUMBER_OF_BYTES_IN_PUBLIC_KEY;
		}
		if (hasOption(SGC_DIGITAL_SIGNATURE_VALID)) {
			setBitValue(SGC_DIGITAL_SIGNATURE_VALID, true);
			TRIM_BUFFER = TRIM_BUFFER + NUMBER_OF_BYTES_IN_DIGITAL_SIGNATURE;
		}

		setByteValue(4, (byte) sourceLogicalSubsystem);// 4 for lss num

		// set volid only when no bitmap option is given
		if (!hasOption(SGC_DEVICE_BITMAP_VALID)) {
			setByteValue(5, (byte) target);// 5 for source volume
		}

		// A positive sequence is written at offset 20, while the recovery command uses offset 8.
		if (sequenceNumber > DEFAULT_SEQ_NUM) {
			setSequenceNumber(sequence, SGC_SEQUENCE_NUMBER_INDEX);
		}
		if (bitmap != null) {
			setDeviceBitmap(bitmap);
		}

		lssNumber = sourceLogicalSubsystem;

		if (trimCCWBuffer) {
			trimCCWBuffer(TRIM_BUFFER);
		}
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(final int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Converts a positive sequence number into a 4-byte big-endian array.
	 *
	 * @param sequence
	 * @return byte[] sequenceAsByteArr, or null if the sequence is not positive
	 */
	protected byte[] setSequenceWithInt(int sequence) {
		byte[] sequenceAsByteArr = null;
		if (sequence > 0 && sequence <= Integer.MAX_VALUE) {
			// For example, 258 becomes {0, 0, 1, 2}.
			sequenceAsByteArr = ByteBuffer.allocate(4).putInt(sequence).array();
		}
		return sequenceAsByteArr;
	}

	/**
	 * @param deviceBitmap the deviceBitmap to set
	 */
	public void setDeviceBitmap(byte[] deviceBitmap) {
		this.bitmap = deviceBitmap;
	}

	public byte[] getPubKey() {
		return pubKey;
	}

	public void setPubKey(byte[] pubKey) {
		this.pubKey = pubKey;
	}

	public byte[] getDigiSignature() {
		return digiSignature;
	}

	public void setDigiSignature(byte[] digiSignature) {
		this.digiSignature = digiSignature;
	}

	public void setBitmap(byte[] bitmap) {
		this.bitmap = bitmap;
	}

	public byte[] getBitmap() {
		return bitmap;
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] returnData) {
		return new SGCVolumeQueryResult(returnCode, returnData);
	}

}
