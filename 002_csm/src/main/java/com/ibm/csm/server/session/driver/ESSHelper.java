package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;

import java.util.StringTokenizer;

/**
 * ESS backup keys.
 */
public class ESSHelper implements DriverHelper {
	/**
	 * Parse ESS input CCA
	 * @param arg to be parsed
	 * @return CCA (ControlUnit)
	 */
	public static int parseCCA(String arg) throws VolumeBuildException {
		ESSVolumeIdentification vid = new ESSVolumeIdentification(arg);
		return vid.getVolumeID();
	}
	/**
	 * Compute the driver name used for accessing details of the translations
	 * @param src volume
	 * @param tgt volume
	 */
	public static String computeDriverName(Object src, Object tgt) {
		// Throws ClassCastException unless both arguments are ESSVolumeIdentification.
		ESSVolumeIdentification s = (ESSVolumeIdentification) src;
		ESSVolumeIdentification t = (ESSVolumeIdentification) tgt;
		// Layout is TYPE:box:ssid:lss::TYPE:box:ssid:lss. For example, box B, SSID 1, LSS 2 to box
		// C, SSID 3, LSS 4 gives TYPE:B:1:2::TYPE:C:3:4. parseName depends on this shape, so box
		// names must not contain ':'.
		StringBuffer name = new StringBuffer(ESSVolumeIdentification.VOLUMETYPE).append(":");
		
		// Source
		name.append(s.getBoxName()).append(":");
		name.append(Integer.toString(s.getSsid())).append(":");
		name.append(Integer.toString(s.getLss())).append(":");

		// Delimeter
		name.append(":");

		// Target
		name.append(computeTargetPortionOfDriverName(t));
		
		return name.toString();
	}
	
	/**
	 * @param t
	 * @return String
	 */
	public static String computeTargetPortionOfDriverName(ESSVolumeIdentification t) {
		StringBuffer name = new StringBuffer(ESSVolumeIdentification.VOLUMETYPE).append(":");
		name.append(t.getBoxName()).append(":");
		name.append(Integer.toString(t.getSsid())).append(":");
		name.append(Integer.toString(t.getLss()));
		return name.toString();
	}
	/** Source box */
	public static int SOURCE_BOX = 0;
	
	/** Source SSID */
	public static int SOURCE_SSID = 1;
	
	/** Source LSS */
	public static int SOURCE_LSS = 2;
	
	/** Target box */
	public static int TARGET_BOX = 3;
	
	/** Target SSID */
	public static int TARGET_SSID = 4;
	
	/** Target LSS */
	public static int TARGET_LSS = 5;
	
	/**
	 * Parse the name of the driver into the constituents box, ssid, lss of the
	 * source and target. The array is BOX:SSID:LSS,BOX:SSID:LSS. The determination
	 * of the values is provided by the setting of like indexes in the ESSHelper.
	 * @param driverName take for parsing
	 * @return the parsed result
	 */
	public static Object[] parseName(String driverName) {
		Object[] result = new Object[6];
		StringTokenizer st = new StringTokenizer(driverName, ":");
		// StringTokenizer drops the empty field between '::', so a well-formed name has exactly 8
		// tokens. SSID and LSS tokens that aren't integers throw NumberFormatException.
		if (st.countTokens() == 8) {
			st.nextToken(); // Remove the type
			result[SOURCE_BOX]  = st.nextToken();
			result[SOURCE_SSID] = new Integer(st.nextToken());
			result[SOURCE_LSS]  = new Integer(st.nextToken());
			st.nextToken(); // Remove the target type
			result[TARGET_BOX]   = st.nextToken();
			result[TARGET_SSID] = new Integer(st.nextToken());
			result[TARGET_LSS]  = new Integer(st.nextToken());
		} else {
			throw new IllegalArgumentException("Driver name is of an incorrect format.");
		}
		return result;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.DriverHelper#computeDriverName(com.ibm.csm.common.hw.base.VolumeIdentification, com.ibm.csm.common.hw.base.VolumeIdentification, java.lang.String, java.lang.String)
	 */
	@Override
	public String computeDriverName(VolumeIdentification src, VolumeIdentification tgt, String sessionName, String seqName) {
		// Session and sequence names are ignored, so the name depends only on the two volumes.
		return computeDriverName(src, tgt);
	}
	
	/**
	 * Return search criteria for a source name, where the target mask is always %, so any target is acceptable.
	 * @param boxName the name of the source box that this LSS is defined on
	 * @param	srcSSID of the matching volume
	 * @param srcLSS of the match
	 * @return String search to identify just backups on this LSS
	 */
	public static String createSrcLSSDriverNameSearch(String boxName, int srcSSID, int srcLSS){
		// This prefix must match the source portion built by computeDriverName, for example
		// TYPE:B:1:2::%, with % standing for any target.
		StringBuilder search = new StringBuilder(ESSVolumeIdentification.VOLUMETYPE).append(":");
		search.append(boxName).append(":");
		search.append(Integer.toString(srcSSID)).append(":");
		search.append(Integer.toString(srcLSS)).append(":");

		// Delimeter
		search.append(":");

		// Target
		search.append("%");

		return search.toString();
	}
}
