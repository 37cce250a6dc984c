/*
 * Holds a four-part code level that is parsed from text, ordered part by part from version down to
 * fix, and printed back as v.r.m.f. UNKNOWN, with every part -1, is what parsing returns for bad
 * input, and callers test for it with equals, which compares all four parts.
 */
package com.ibm.csm.server.hw.lic;

import java.io.Serializable;

/**
 * A code level as version.release.modification.fix, for example 7.7.40.1.
 */
public class VRMF implements CodeLevel, Serializable {
	private static final long serialVersionUID = 1L;

	public static final VRMF UNKNOWN = new VRMF(-1, -1, -1, -1);

	private final int version;
	private final int release;
	private final int modification;
	private final int fix;

	public VRMF(int version, int release, int modification, int fix) {
		this.version = version;
		this.release = release;
		this.modification = modification;
		this.fix = fix;
	}

	/**
	 * Parses "v.r.m.f" (missing trailing parts count as 0); anything else gives UNKNOWN.
	 */
	public static CodeLevel parseString(String s) {
		if (s == null) {
			return UNKNOWN;
		}
		// Trailing empty parts are dropped by split, so "." gives no parts and UNKNOWN; an empty
		// middle part as in "7..1" fails parseInt and also gives UNKNOWN.
		String[] parts = s.trim().split("\\.");
		if (parts.length == 0 || parts.length > 4) {
			return UNKNOWN;
		}
		// Slots not filled stay 0: "7.7.40" becomes 7.7.40.0.
		int[] v = new int[4];
		try {
			for (int i = 0; i < parts.length; i++) {
				v[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return UNKNOWN;
		}
		return new VRMF(v[0], v[1], v[2], v[3]);
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public boolean isLessThan(CodeLevel other) {
		VRMF o = (VRMF) other;
		int[] a = { version, release, modification, fix };
		int[] b = { o.version, o.release, o.modification, o.fix };
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return a[i] < b[i];
			}
		}
		return false;
	}

	@Override
	public String getCodeLevelString() {
		return equals(UNKNOWN) ? "UNKNOWN" : version + "." + release + "." + modification + "." + fix;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VRMF)) {
			return false;
		}
		VRMF v = (VRMF) o;
		return version == v.version && release == v.release && modification == v.modification && fix == v.fix;
	}

	@Override
	public int hashCode() {
		return ((version * 31 + release) * 31 + modification) * 31 + fix;
	}

	@Override
	public String toString() {
		return getCodeLevelString();
	}
}
