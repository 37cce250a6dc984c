/*
 * Builds the 40-byte device bitmap parameter for a consistency group check-in, made of an 8-byte
 * header followed by a 32-byte LSS bitmap. The constructor fills the header and copies in the
 * caller's bitmap, and getBytes or getCCW then joins the two into a new array.
 */
package com.ibm.ess.api.config.ext;

import com.ibm.ess.api.server.Logger;

import java.util.Arrays;

public class CheckinCGBitMapParameterCCW {

	/**
	 * 0x28 is 40, which is the length of the block getBytes returns: 8 header bytes plus
	 * MAX_BIT_MAP_SIZE (32).
	 */
	public static final int DEVICE_BITMAP_PARAMETER_SIZE_INT = 0x28;
	public static final byte[] DEVICE_BITMAP_PARAMETER_SIZE = new byte[] { 0, (byte) DEVICE_BITMAP_PARAMETER_SIZE_INT };
	public static final int DEVICE_BITMAP_PARAMETER_INDEX = 0;
	public static final byte[] FEILD_TYPE_IDENTIFIER = new byte[] { 0x02 };
	public static final int FEILD_TYPE_IDENTIFIER_INT = 0x02;
	public static final int LSS_INDEX = 0x7;
	public static final int LSS_BYTE_ARRAY_SIZE = 0x2;

	public static final int DEVICE_BITMAP_INDEX = 0x8;
	public static final int MAX_BIT_MAP_SIZE = 0x20;
	/**
	 * Bytes 0 and 1 of the header hold the size 0x0028 and byte 2 holds the field type 0x02; bytes
	 * 3 to 7 stay zero.
	 */
	byte[] bitmapHeaderParms = new byte[8];
	byte[] bitmap = new byte[MAX_BIT_MAP_SIZE];
	byte[] ccw = new byte[72];

	public CheckinCGBitMapParameterCCW(int lss, byte[] bitmap) {
		createHeader(lss);
		setLSSBitMap(bitmap);

	}

	private void createHeader(int lss) {
		final String METHOD = "createHeader";
		byte[] DEVICE_BITMAP_PARAMETER_VALUE = DEVICE_BITMAP_PARAMETER_SIZE;
		byte[] FEILD_TYPE_IDENTIFIER_VALUE = FEILD_TYPE_IDENTIFIER;
		try {
			System.arraycopy(DEVICE_BITMAP_PARAMETER_VALUE, 0, bitmapHeaderParms, 0,
					DEVICE_BITMAP_PARAMETER_VALUE.length);
			System.arraycopy(FEILD_TYPE_IDENTIFIER_VALUE, 0, bitmapHeaderParms, 2,
					FEILD_TYPE_IDENTIFIER_VALUE.length);

			Logger.info(this, METHOD,
					"FEILD_TYPE_IDENTIFIER_VALUE " +
							  FEILD_TYPE_IDENTIFIER_VALUE.length + " len FEILD_TYPE_IDENTIFIER_INT "
							 );
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			Logger.exception(this, METHOD, aioobe);
		}
	}

	void setLSSBitMap(byte[] ccaBytes) {
		final String METHOD = "setLSSBitMap";
		if (null != ccaBytes) {
			try {
				// A bitmap shorter than 32 bytes fills the front and leaves the rest zero, and
				// null leaves all of it zero. If a longer one passes because assertions are off,
				// arraycopy throws before it copies anything, so the exception is logged and the
				// bitmap stays unchanged.
				assert (ccaBytes.length <= bitmap.length);
				Logger.info(this, METHOD, "length of ccaBytes " + ccaBytes.length + " len bitmap " + bitmap.length);
				System.arraycopy(ccaBytes, 0, bitmap, 0, ccaBytes.length);
			} catch (ArrayIndexOutOfBoundsException aobe) {
				Logger.exception(this, METHOD, aobe);
			}
		}
	}

	protected byte[] getCCW() {

		return getBytes();
	}

	@Override
	public String toString() {
		return "SafeGuardCopyBitMap [feildTypeID=" + Arrays.toString(FEILD_TYPE_IDENTIFIER) + ", bitmapHeaderParms="
				+ Arrays.toString(bitmapHeaderParms) + ", bitmap=" + Arrays.toString(bitmap) + "]";
	}

	public byte[] getBytes() {
		int headerLen = bitmapHeaderParms.length;
		int lssBitMapLen = bitmap.length;
		// Each call returns a new array, so callers can change it without touching this object's
		// fields.
		byte[] bytes = new byte[8 + MAX_BIT_MAP_SIZE];
		System.arraycopy(bitmapHeaderParms, 0, bytes, 0, headerLen);
		System.arraycopy(bitmap, 0, bytes, headerLen, lssBitMapLen);
		return bytes;

	}

}
