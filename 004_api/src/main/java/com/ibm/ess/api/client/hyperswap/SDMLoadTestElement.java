package com.ibm.ess.api.client.hyperswap;

import java.io.UnsupportedEncodingException;

/**
 * A 76-byte entry of an SDM load test (function code 5): the box sequence number (5 characters,
 * Cp1047), a reserved byte, the SSID (2 bytes), the LSS and the device address; in the answer, byte
 * 10 holds the flags (bit 0: the returned fields are valid, bit 1: the device is online).
 */
public class SDMLoadTestElement {

	public static final int LENGTH = 76;

	private static final int FLAGS = 10;

	private final byte[] array;
	private final String sequenceNumber;

	public SDMLoadTestElement(String sequenceNumber, short ssid, byte lss, byte cca) throws UnsupportedEncodingException {
		array = new byte[LENGTH];
		byte[] sequence = sequenceNumber.getBytes("Cp1047");
		System.arraycopy(sequence, 0, array, 0, Math.min(5, sequence.length));
		array[6] = (byte) (ssid >> 8);
		array[7] = (byte) ssid;
		array[8] = lss;
		array[9] = cca;
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @throws IllegalArgumentException if the entry is not 76 bytes
	 */
	public SDMLoadTestElement(byte[] element) throws IllegalArgumentException, UnsupportedEncodingException {
		if (element == null || element.length != LENGTH) {
			throw new IllegalArgumentException("An SDM load test element has " + LENGTH + " bytes");
		}
		array = element.clone();
		sequenceNumber = new String(array, 0, 5, "Cp1047");
	}

	public byte[] toByteArray() throws UnsupportedEncodingException {
		return array.clone();
	}

	public boolean isReturnFieldsValid() {
		return (array[FLAGS] & 0x80) != 0;
	}

	public boolean isOnlineFlagSet() {
		return (array[FLAGS] & 0x40) != 0;
	}

	public String toString() {
		return "SDMLoadTestElement[" + sequenceNumber + ", ssid=" + Integer.toHexString(((array[6] & 0xFF) << 8) | (array[7] & 0xFF))
				+ ", lss=" + Integer.toHexString(array[8] & 0xFF) + ", cca=" + Integer.toHexString(array[9] & 0xFF)
				+ ", flags=" + Integer.toHexString(array[FLAGS] & 0xFF) + "]";
	}
}
