package com.ibm.ess.api.command;

/**
 * Establishes PPRC paths from a source LSS to a target LSS (suborder 0x60): the PathRemove layout,
 * then the number of paths at byte 26 and from byte 32 each path's source and target port (2
 * bytes each, 4 bytes a path, up to 8 paths).
 */
public class PathEstablish extends PathRemove {

	private static final byte DSO_SUBORDER = (byte) 0x60;
	private static final int PORTS_START = 32;
	private static final int MAX_PATHS = 8;

	public PathEstablish(int[] options, long sourceWWNN, int sourceLSS, int sourceSSID, long targetWWNN,
			int targetLSS, int targetSSID, int[] sourcePorts, int[] targetPorts, int deviceAddress)
			throws CommandCreationException {
		super(DSO_SUBORDER, PORTS_START + 4 * MAX_PATHS, options, sourceWWNN, sourceLSS, sourceSSID, targetWWNN,
				targetLSS, targetSSID, deviceAddress);
		if (sourcePorts == null || targetPorts == null || sourcePorts.length != targetPorts.length
				|| sourcePorts.length == 0 || sourcePorts.length > MAX_PATHS) {
			throw new CommandCreationException("A path establish needs 1 to " + MAX_PATHS
					+ " source ports and as many target ports");
		}
		setByteValue(26, (byte) sourcePorts.length);
		for (int i = 0; i < sourcePorts.length; i++) {
			setMultipleBytes(convertIntToTwoBytes(sourcePorts[i]), PORTS_START + 4 * i);
			setMultipleBytes(convertIntToTwoBytes(targetPorts[i]), PORTS_START + 4 * i + 2);
		}
	}
}
