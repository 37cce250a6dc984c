/*
 * Encodes one source/target volume pair of a Perform Recovery request into a DSO command buffer
 * with suborder 0x4C. The public seven-argument constructor builds and trims a new buffer from the
 * options. The copy constructor takes an already built buffer and rewrites only the pair bytes 12
 * to 15. Both record the source LSS that getLSSNumber returns.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.SafeguardedCopyRecoveryOptions;
import com.ibm.ess.api.command.result.SGCPerformRecoveryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Perform Recovery CCW for a safeguarded copy.
 *
 */
final class SGCPerformRecoveryCCW extends CCWBuffer implements SafeguardedCopyRecoveryOptions {

	private static final byte DSO_SUBORDER = (byte) 0x4C;
	private static final int FC_FLAGS_BYTE_INDEX_0 = 1;
	private static final int FC_FLAGS_BYTE_INDEX_1 = 2;
	private static final int FC_FLAGS_BYTE_INDEX_2 = 3;

	/**
	 * Source LSS number, fixed when the CCW is built.
	 */
	private final int lssNumber;
	private byte[] pubKey;
	private byte[] digiSignature;

	/**
	 *  Creates the initial DSO command buffer
	 */
	public SGCPerformRecoveryCCW(final int[] options,
			final int sourceLogicalSubsystem, final int sourceVolumeID,
			final int targetLogicalSubsystem, final int targetVolumeID, int sourceLssDeviceType, int sequence) {
		this(true, options, sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType, sequence);
	}

	/**
	 *  Called with a copy of an existing DSO command buffer
	 */
	public SGCPerformRecoveryCCW(final int[] options, final byte[] ccwBuffer, final int ccwBufferActualSize,
			final int sourceLogicalSubsystem, final int sourceVolumeID,
			final int targetLogicalSubsystem, final int targetVolumeID, int sequence) {
		// The given buffer is used as it is, so its sequence, option bits, recovery action and
		// bytes 16 and 18 stay as the copied CCW set them. The (byte) casts keep only the low
		// eight bits, so volume ID 0x1A3 is written as 0xA3.
		super(FUNCTION_CCW_COMMAND, ccwBuffer, ccwBufferActualSize, options,
				ByteArrayConverter.buildByteArrayFromIntArray(new int[] {sourceVolumeID}));

		setByteValue(12, (byte) sourceLogicalSubsystem);// 12 for SSID
		setByteValue(13, (byte) sourceVolumeID);// 13 for volid
		setByteValue(14, (byte) targetLogicalSubsystem);// 14 for corr_SSID
		setByteValue(15, (byte) targetVolumeID);// 15 for corr_volid
		lssNumber = sourceLogicalSubsystem;
	}

	/**
	 *  Create command buffer for initial CCW in a Perform Recovery command
	 */
	private SGCPerformRecoveryCCW(final boolean trimCCWBuffer, final int[] options,
			final int sourceLogicalSubsystem, final int sourceVolumeID,
			final int targetLogicalSubsystem, final int targetVolumeID, int sourceLssDeviceType, int sequence) {
		super(FUNCTION_CCW_COMMAND, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromIntArray(new int[] {sourceVolumeID}));
		// The trim size starts at 32 and grows by the public key length and the digital signature
		// length when those options are set.
		final int TRIM_NORMAL = 32;
		int TRIM_BUFFER = TRIM_NORMAL; // trim buffer is normally 32 unless stated otherwise below

		//set the following bit's if specified.
		if (sequence > 0) {
			// A zero or negative sequence number is not written into the buffer.
			setSequenceNumber(sequence, SGC_SEQUENCE_NUMBER_INDEX);
		}
		if (hasOption(SGC_FLAG_MESSAGE_REQUIRED)) {
			setBitValue(SGC_FLAG_MESSAGE_REQUIRED, true);
		}
		if (hasOption(SGC_OPTION_BACKGROUND_COPY)) {
			setBitValue(SGC_OPTION_BACKGROUND_COPY, true);
		}
		if (hasOption(SGC_OPTION_RECOVER_PERSISTENT)) {
			setBitValue(SGC_OPTION_RECOVER_PERSISTENT, true);
		}

		if (hasOption(SGC_FLAG_REMOTE_RECOVERY)) {//target is specified
			// Remote recovery also writes the target volume and LSS to bytes 16 and 18, alongside
			// bytes 14 and 15 below.
			setBitValue(SGC_FLAG_REMOTE_RECOVERY, true);
			setByteValue(16, (byte) targetVolumeID);
			setByteValue(18, (byte) targetLogicalSubsystem);
		}

		// bit 17 is set for source device type 2
		if (sourceLssDeviceType == DEVICE_TYPE_FB) {
			setBitValue(SGC_FB_VOLUME_TYPE, true);
		}

		// public key and digital signature extend the trimmed buffer
		if (hasOption(SGC_PUBLIC_KEY_VALID)) {
			setBitValue(SGC_PUBLIC_KEY_VALID, true);
			TRIM_BUFFER = TRIM_BUFFER + NUMBER_OF_BYTES_IN_PUBLIC_KEY;
		}
		if (hasOption(SGC_DIGITAL_SIGNATURE_VALID)) {
			setBitValue(SGC_DIGITAL_SIGNATURE_VALID, true);
			TRIM_BUFFER = TRIM_BUFFER + NUMBER_OF_BYTES_IN_DIGITAL_SIGNATURE;
		}

		// recovery mode in byte 7
		if (hasOption(SGC_ACTION_RECOVER)) {
			// All four action options write the same byte, so the last one checked wins: REMOVE
			// (4), then REVERT (3), then RESTORE (2), then RECOVER (1).
			setByteValue(SGC_RECOVERY_ACTION_INDEX,(byte) 1);
		}
		if (hasOption(SGC_ACTION_RESTORE)) {
			setByteValue(SGC_RECOVERY_ACTION_INDEX,(byte) 2);
		}
		if (hasOption(SGC_ACTION_REVERT)) {
			setByteValue(SGC_RECOVERY_ACTION_INDEX,(byte) 3);
		}
		if (hasOption(SGC_ACTION_REMOVE)) {
			setByteValue(SGC_RECOVERY_ACTION_INDEX,(byte) 4);
		}

		setByteValue(12, (byte) sourceLogicalSubsystem);// 12 for lss number
		setByteValue(13, (byte) sourceVolumeID);// 13 for volid
		setByteValue(14, (byte) targetLogicalSubsystem);// 14 for corr_lss num
		setByteValue(15, (byte) targetVolumeID);// 15 for corr_volid
		lssNumber = sourceLogicalSubsystem;

		if (trimCCWBuffer) {
			// Only the public constructor calls this one, and it passes true, so the buffer is cut
			// to the trim size before its sizes are read for copies.
			trimCCWBuffer(TRIM_BUFFER);
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] returnData) {
		return new SGCPerformRecoveryResult(returnCode, returnData);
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

}
