package com.ibm.storage.csm.gui.util;

/**
 * Reads the element ids of the server's element catalog, whose fields are separated by colons: a
 * storage system is TYPE:BOX:box (e.g. DS8000:BOX:2107.75ABCD1); a DS8000 family LSS or volume is
 * TYPE:box:LSS:nn or TYPE:box:VOL:nnnn (e.g. DS8000:2107.75ABCD1:VOL:0A1F, whose LSS is 0A); an SVC
 * or XIV family volume or I/O group is TYPE:VOL:box:id or TYPE:IOGROUP:box:id.
 */
public final class ElementIdUtils {
	private static final String SEPARATOR = ":";
	private static final String BOX = "BOX";
	private static final String VOLUME = "VOL";
	private static final String LSS = "LSS";
	private static final String IOGROUP = "IOGROUP";

	private ElementIdUtils() {
	}

	public static boolean isDeviceId(String id) {
		String[] f = fields(id);
		return f.length == 3 && BOX.equals(f[1]);
	}

	public static boolean isSubsystemId(String id) {
		String[] f = fields(id);
		return f.length == 4 && (LSS.equals(f[2]) || IOGROUP.equals(f[1]));
	}

	public static boolean isVolumeId(String id) {
		String[] f = fields(id);
		return f.length == 4 && (VOLUME.equals(f[2]) || VOLUME.equals(f[1]));
	}

	/**
	 * @return the name of the storage system an element id is of, e.g. 2107.75ABCD1
	 */
	public static String getBoxName(String id) {
		String[] f = fields(id);
		if (f.length < 3) {
			return id;
		}
		return BOX.equals(f[1]) || VOLUME.equals(f[1]) || IOGROUP.equals(f[1]) ? f[2] : f[1];
	}

	/**
	 * @return the element id of the storage system an element id is of
	 */
	public static String getDeviceId(String id) {
		String[] f = fields(id);
		if (f.length < 3) {
			return id;
		}
		return f[0] + SEPARATOR + BOX + SEPARATOR + getBoxName(id);
	}

	/**
	 * @return the LSS of a DS8000 family volume (the first two digits of the volume number), e.g.
	 *         DS8000:2107.75ABCD1:LSS:0A; null for another id
	 */
	public static String getSubsystemIdFromVolumeId(String id) {
		String[] f = fields(id);
		if (f.length == 4 && VOLUME.equals(f[2]) && f[3].length() >= 2) {
			return f[0] + SEPARATOR + f[1] + SEPARATOR + LSS + SEPARATOR + f[3].substring(0, 2);
		}
		return null;
	}

	private static String[] fields(String id) {
		return id == null ? new String[0] : id.split(SEPARATOR);
	}
}
