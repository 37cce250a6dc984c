/*
 * Builds and splits the driver names of XIV remote copy sequences. computeDriverName looks up each
 * volume in the element catalog and joins the parent IDs of source and target with a doubled
 * separator. The static getters split such a name back into its two halves, and the serial getters
 * take the system serial from either half through XIVElementHelper.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.ec.ECMgr;

/**
 * Driver names of XIV remote copy sequences: one driver per pair of pools, named
 * role1PoolElementID::role2PoolElementID (the pool is the parent of the volume in the element
 * catalog).
 */
public class XIVMMHelper implements DriverHelper {

	private static final String DELIMITER = StorageIdentification.SEPARATOR + StorageIdentification.SEPARATOR;

	@Override
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
		return getPoolElementID(src) + DELIMITER + getPoolElementID(tgt);
	}

	private static String getPoolElementID(VolumeIdentification volume) {
		// The first entity of the lookup is taken as the volume; a failed or empty lookup throws
		// rather than giving a half-built name.
		ElementCatalogResult ecr = ECMgr.getInstance().getElement(volume.getElementID());
		if (ecr.isSuccessful() && ecr.getEntities().length > 0) {
			return ((Element) (Object) ecr.getEntities()[0]).getParentID();
		}
		throw new IllegalArgumentException("No pool found for volume " + volume.getElementID());
	}

	private static String[] split(String driverName) {
		// String.split reads DELIMITER as a regular expression; a name that yields other than two
		// parts is rejected, such as "a::", since trailing empty strings are dropped.
		String[] halves = driverName.split(DELIMITER);
		if (halves.length != 2) {
			throw new IllegalArgumentException("Driver name is of an incorrect format.");
		}
		return halves;
	}

	public static String getRole1PoolElementID(String driverName) {
		return split(driverName)[0];
	}

	public static String getRole2PoolElementID(String driverName) {
		return split(driverName)[1];
	}

	public static String getRole1Serial(String driverName) {
		return XIVElementHelper.getSerialNumberFromID(getRole1PoolElementID(driverName));
	}

	public static String getRole2Serial(String driverName) {
		return XIVElementHelper.getSerialNumberFromID(getRole2PoolElementID(driverName));
	}
}
