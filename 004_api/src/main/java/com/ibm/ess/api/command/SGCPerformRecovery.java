/*
 * Builds one Perform Recovery command for a list of source/target volume pairs, with one CCW for
 * each pair. The constructor checks the paired arrays. createCCWBuffers then builds the first CCW
 * from the options and copies its buffer for each remaining pair, so the CCWs differ only in the
 * pair bytes. Return data is parsed into SGCPerformRecoveryResult, and single-byte reads come from
 * the first CCW.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.SafeguardedCopyRecoveryOptions;
import com.ibm.ess.api.command.result.SGCPerformRecoveryResult;

/**
 * Perform Recovery of a Consistency Group
 *
 */
public final class SGCPerformRecovery extends LSSCCWBuffer implements SafeguardedCopyRecoveryOptions {

	/**
	 * Perform Recovery of a Consistency Group
	 * @param options Safeguarded Copy options
	 * @param sourceLogicalSubsystem Source Logical Subsystem
	 * @param sourceVolumeID Source Volume IDs
	 * @param targetLogicalSubsystem Target Logical Subsystem
	 * @param targetVolumeID Target Volume IDs
	 * @param sourceLssDeviceType Source LSS Type
	 * @param sequence Sequence number
	 * @throws CommandCreationException
	 */
	public SGCPerformRecovery(final int[] options,
			final int sourceLogicalSubsystem,
			final int[] sourceVolumeID, final int targetLogicalSubsystem,
			final int[] targetVolumeID, final int sourceLssDeviceType, final int sequence) throws CommandCreationException {
		super(options, sourceVolumeID);

		// These checks come after the super call because Java requires that call first. They
		// reject any input that createCCWBuffers could not walk pair by pair.
		if (sourceVolumeID == null) {
			throw new CommandCreationException("SourceVolumeID input is null");
		}

		if (targetVolumeID == null) {
			throw new CommandCreationException("TargetVolumeID input is null");
		}

		if (sourceVolumeID.length != targetVolumeID.length) {
			throw new CommandCreationException("SourceVolumeID length ("
					+ sourceVolumeID.length + ") is not equal to TargetVolumeID length ("
					+ targetVolumeID.length + ")");
		}

		// An empty list is refused because createCCWBuffers always builds element 0.
		if (sourceVolumeID.length == 0) {
			throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
		}

		final CCWBuffer[] ccws =
				createCCWBuffers(options, sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem,
						targetVolumeID, sourceLssDeviceType, sequence);
		setCCWBuffers(ccws);
	}

	private CCWBuffer[] createCCWBuffers(final int[] options,
			final int sourceLogicalSubsystem,
			final int[] sourceVolumeID, final int targetLogicalSubsystem,
			final int[] targetVolumeID, int sourceLssDeviceType, int sequence) {

		final int arrLen = sourceVolumeID.length;
		final CCWBuffer[] sgcCCWs = new SGCPerformRecoveryCCW[arrLen];
		// Only this first CCW is built from the options, so option bits, sequence number, recovery
		// action and trim size are worked out once.
		sgcCCWs[0] = new SGCPerformRecoveryCCW(options, sourceLogicalSubsystem,
					sourceVolumeID[0], targetLogicalSubsystem, targetVolumeID[0], sourceLssDeviceType, sequence);

		final byte[] ccwBufferToCopy = sgcCCWs[0].getCCWCommandBuffer();
		final int ccwActualSize = sgcCCWs[0].getCCWBufferActualSize();
		final int ccwTotalSize = sgcCCWs[0].getCCWBufferTotalSize();

		// For three pairs, element 0 is built above, and elements 1 and 2 each get their own
		// full-size copy of its buffer, so writes to one CCW never change another. The copy
		// constructor rewrites only bytes 12 to 15, and every other byte keeps the first pair's
		// value.
		for (int i = 1; i < arrLen; i++) {
			final byte[] ccwBuffer = new byte[ccwTotalSize];
			System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);
			sgcCCWs[i] =
					new SGCPerformRecoveryCCW(options, ccwBuffer, ccwActualSize, sourceLogicalSubsystem,
							sourceVolumeID[i], targetLogicalSubsystem, targetVolumeID[i], sequence);
		}
		return sgcCCWs;
	}

	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] returnData) {
		return new SGCPerformRecoveryResult(returnCode, returnData);
	}

	@Override
	public byte getByte(final int index) {
		// Outside bytes 12 to 15 every CCW holds the same bytes, so the first CCW answers for the
		// whole command.
		return getCCWBuffers()[0].getByte(index);
	}

}
