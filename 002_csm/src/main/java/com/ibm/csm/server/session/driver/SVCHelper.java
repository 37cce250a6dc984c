package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;

/**
 * Driver names of SVC sequences: one driver per source and target system, named
 * TYPE:sourceSystem::TYPE:targetSystem.
 */
public class SVCHelper implements DriverHelper {

	/** Index of the source system name in the result of parseName. */
	public static final int SOURCE_SYSTEM_NAME = 0;

	/** Index of the target system name in the result of parseName. */
	public static final int TARGET_SYSTEM_NAME = 1;

	private static final String DELIMITER = StorageIdentification.SEPARATOR + StorageIdentification.SEPARATOR;

	@Override
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
		// Throws ClassCastException unless both arguments are SVCVolumeIdentification.
		SVCVolumeIdentification s = (SVCVolumeIdentification) src;
		SVCVolumeIdentification t = (SVCVolumeIdentification) tgt;
		return systemPortion(s) + DELIMITER + systemPortion(t);
	}

	private static String systemPortion(SVCVolumeIdentification vol) {
		String id = vol.getElementID();
		return id.substring(0, id.indexOf(StorageIdentification.SEPARATOR)) + StorageIdentification.SEPARATOR
				+ vol.getSystemName();
	}

	/**
	 * @return source and target system names of a driver name built by computeDriverName
	 */
	public static Object[] parseName(String driverName) {
		String[] halves = driverName.split(DELIMITER);
		if (halves.length != 2) {
			throw new IllegalArgumentException("Driver name is of an incorrect format.");
		}
		Object[] result = new Object[2];
		result[SOURCE_SYSTEM_NAME] = halves[0].substring(halves[0].indexOf(StorageIdentification.SEPARATOR) + 1);
		result[TARGET_SYSTEM_NAME] = halves[1].substring(halves[1].indexOf(StorageIdentification.SEPARATOR) + 1);
		return result;
	}
}
