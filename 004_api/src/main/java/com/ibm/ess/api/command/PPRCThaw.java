package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;

/**
 * An implementation of PPRCBufferForLSS that represents a thaw
 * PPRC ccw.
 * 
 *
 */
public class PPRCThaw extends PPRCBufferForLSS {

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
	 * @param deviceAddress          the device address.
	 * @param throttle               the throttle flag passed to the parent.
	 * @param sequence               the sequence of actions for this thaw. The
	 *                               sequence must be calculated by the caller.
	 * @throws CommandCreationException thrown if any of the parameter is invalid.
	 */
	public PPRCThaw(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress, boolean throttle,
			int sequence) throws CommandCreationException {
		// The sequence goes to the parent unchanged and must be computed by the caller.
		// PPRCThawCCW only writes it when option 9 is present.
		super(options, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem,
				targetSSID, deviceAddress, throttle, sequence);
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
	 * @param sequence               the sequence of actions.
	 * @return a CCWBuffer object.
	 */
	@Override
	protected CCWBuffer createCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress, int sequence) throws CommandCreationException {
		// Unlike freeze, the sequence is forwarded, because the thaw CCW can carry it at byte 40.
		return new PPRCThawCCW(options, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetSSID, deviceAddress, sequence);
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
		// The raw buffer is expected to hold the sequence already, so none is passed.
		return new PPRCThawCCW(options, ccwBuffer, ccwBufferActualSize, sourceBoxName, sourceLogicalSubsystem,
				sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);
	}
}
