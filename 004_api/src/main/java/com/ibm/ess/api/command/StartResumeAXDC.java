package com.ibm.ess.api.command;

/**
 * Starts or resumes a Global Mirror session on its master (suborder 0x6A): the PauseTerminateAXDC
 * layout, with the consistency group interval at bytes 20-21, the maximum coordination time at
 * 22-23 and the maximum consistency group drain time at 24-25.
 */
public class StartResumeAXDC extends PauseTerminateAXDC {

	private static final byte DSO_SUBORDER = (byte) 0x6A;

	public StartResumeAXDC(int[] options, String masterBoxName, int masterLSS, int[] masterSSID,
			String[] subordinateBoxName, int[] subordinateLSS, int[] subordinateSSID, int sessionNumber,
			int consistencyGroupInterval, int maxCoordinationTime, int maxConsistencyGroupDrain, int deviceAddress)
			throws CommandCreationException {
		super(DSO_SUBORDER, options, masterBoxName, masterLSS, masterSSID, subordinateBoxName, subordinateLSS,
				subordinateSSID, sessionNumber, deviceAddress);
		setMultipleBytes(convertIntToTwoBytes(consistencyGroupInterval), 20);
		setMultipleBytes(convertIntToTwoBytes(maxCoordinationTime), 22);
		setMultipleBytes(convertIntToTwoBytes(maxConsistencyGroupDrain), 24);
	}
}
