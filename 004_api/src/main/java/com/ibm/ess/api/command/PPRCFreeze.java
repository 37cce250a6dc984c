package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;

/**
 * An implementation of PPRCBufferForLSS that represents the freeze
 * pprc ccw.
 * 
 *
 */
public class PPRCFreeze extends PPRCBufferForLSS {

	/**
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
	 * @param throttle               the throttle flag passed to the parent.
	 */
	public PPRCFreeze(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress, boolean throttle)
			throws CommandCreationException {
		// Freeze has no sequence of actions, so 0 is passed. The createCCW below does not forward
		// the sequence to PPRCFreezeCCW.
		super(options, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem,
				targetSSID, deviceAddress, throttle, 0);
	}

	/**
	 * Creates the CCW that will be used by this command.
	 * 
	 * @param options                the options associated with the master command.
	 * @param sourceBoxName          the name of the source box.
	 * @param sourceLogicalSubsystem the source lss id.
	 * @param sourceSSID             the source ssid
	 * @param targetBoxName          the name of the target box.
	 * @param targetLogicalSubsystem the target lss id
	 * @param targetSSID             the target ssid
	 * @param deviceAddress          the device address.
	 * @return a CCWBuffer object.
	 */
	@Override
	protected CCWBuffer createCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress, int sequence) throws CommandCreationException {
		// The sequence parameter is accepted to match the parent signature but is not used for a
		// freeze.
		return new PPRCFreezeCCW(options, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetSSID, deviceAddress);
	}

	/**
	 * Creates the CCW that will be used by this command.
	 * 
	 * @param options                the options associated with the master
	 *                               command.
	 * @param ccwBuffer              the raw buffer used to created the CCWBuffer.
	 * @param ccwBufferActualSize    the length of the CCW that is to be used. If
	 *                               the byte array itself is bigger than expected,
	 *                               we need to know the actual size of the ccw.
	 * @param sourceBoxName          the name of the source box.
	 * @param sourceLogicalSubsystem the source lss id.
	 * @param sourceSSID             the source ssid
	 * @param targetBoxName          the name of the target box.
	 * @param targetLogicalSubsystem the target lss id
	 * @param targetSSID             the target ssid
	 * @param deviceAddress          the device address.
	 */
	@Override
	protected CCWBuffer createCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
			int targetSSID, int deviceAddress) {
		// Rebuilds the freeze CCW from an existing raw buffer. Only the first ccwBufferActualSize
		// bytes are meant to be used.
		return new PPRCFreezeCCW(options, ccwBuffer, ccwBufferActualSize, sourceBoxName, sourceLogicalSubsystem,
				sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);
	}
}
