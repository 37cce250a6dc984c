package com.ibm.ess.api.client.hyperswap;

import java.util.List;

/**
 * An 84-byte element of a HyperSwap response packet: the from and to token NEDs (32 bytes each),
 * the SSID name (4 bytes), 4 reserved bytes, the flags (4 bytes) and 8 bytes whose meaning depends
 * on the kind of element; with it, the swap array entries of the SSID.
 */
public abstract class HSRPGenericElement {

	protected byte[] fromTokenNED;
	protected byte[] toTokenNED;
	protected int ssidName;
	protected int flags;
	protected List<HSRAElement> swapArray;

	public byte[] getFromNED() {
		return fromTokenNED;
	}

	public byte[] getToNED() {
		return toTokenNED;
	}

	public int getSsidName() {
		return ssidName;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * @return the swap array entries of this SSID, or null if the packet had no swap array
	 */
	public List<HSRAElement> getSwapArray() {
		return swapArray;
	}

	public void setSwapArray(List<HSRAElement> swapArray) {
		this.swapArray = swapArray;
	}

	/**
	 * @return the first length bytes as hex digits, two a byte
	 */
	protected static String byteArrayToHexArray(byte[] bytes, int length) {
		StringBuffer buf = new StringBuffer(2 * length);
		for (int i = 0; i < length && i < bytes.length; i++) {
			buf.append(Character.forDigit((bytes[i] >> 4) & 0x0F, 16)).append(Character.forDigit(bytes[i] & 0x0F, 16));
		}
		return buf.toString();
	}
}
