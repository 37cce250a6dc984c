package com.ibm.csm.common.license;

import java.io.Serializable;

/**
 * A licensed feature. Each has the two-letter code used in licence file names (IWNxx...) and the
 * byte that stands for it in an encoded licence key.
 */
public final class FeatureLicense implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final FeatureLicense FEATURE_FREE = new FeatureLicense("00", (byte) 0x00);
	public static final FeatureLicense FEATURE_BASIC = new FeatureLicense("AA", (byte) 0x01);
	public static final FeatureLicense FEATURE_ADVANCED = new FeatureLicense("AB", (byte) 0x02);
	/** Three-site (Metro Global Mirror) sessions. */
	public static final FeatureLicense FEATURE_MGM = new FeatureLicense("AC", (byte) 0x03);
	public static final FeatureLicense FEATURE_HYPERSWAP = new FeatureLicense("AD", (byte) 0x01);
	public static final FeatureLicense FEATURE_HMC = new FeatureLicense("AV", (byte) 0x3B);
	public static final FeatureLicense FEATURE_PPA = new FeatureLicense("AW", (byte) 0x3C);
	public static final FeatureLicense FEATURE_TRY_AND_BUY = new FeatureLicense("AX", (byte) 0x3D);
	public static final FeatureLicense FEATURE_SPECTRUM_CONTROL = new FeatureLicense("AY", (byte) 0x3E);
	public static final FeatureLicense FEATURE_PROTOTYPE = new FeatureLicense("AZ", (byte) 0x3F);

	/** In the order {@link #getFeatureByByte(byte)} searches them. */
	private static final FeatureLicense[] ALL = {FEATURE_FREE, FEATURE_BASIC, FEATURE_ADVANCED, FEATURE_MGM,
		FEATURE_HYPERSWAP, FEATURE_HMC, FEATURE_PPA, FEATURE_TRY_AND_BUY, FEATURE_SPECTRUM_CONTROL, FEATURE_PROTOTYPE};

	/** The code in licence file names. */
	public final String featureCode;
	/** The byte in encoded keys. */
	public final byte byteTag;

	private FeatureLicense(String featureCode, byte byteTag) {
		this.featureCode = featureCode;
		this.byteTag = byteTag;
	}

	/** The feature with the code, or null. */
	public static FeatureLicense getFeatureByCode(String code) {
		for (FeatureLicense f : ALL) {
			if (f.featureCode.equals(code)) {
				return f;
			}
		}
		return null;
	}

	/** The first feature with the byte, or null. */
	public static FeatureLicense getFeatureByByte(byte b) {
		for (FeatureLicense f : ALL) {
			if (f.byteTag == b) {
				return f;
			}
		}
		return null;
	}

	/** Keeps the constants unique when read from a stream. */
	private Object readResolve() {
		return getFeatureByCode(featureCode);
	}

	@Override
	public String toString() {
		return featureCode;
	}
}
