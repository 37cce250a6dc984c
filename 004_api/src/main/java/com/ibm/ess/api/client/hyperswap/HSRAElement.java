package com.ibm.ess.api.client.hyperswap;

/**
 * A 92-byte swap array entry of a HyperSwap response packet, one volume pair: the step number,
 * return and reason codes (4 bytes each), the flags at 12, the SSID name at 16 (the from and to
 * SSID, 2 bytes each), an offset (4 bytes), the from and to NEDs at 24 and 56 and 4 reserved bytes.
 */
public class HSRAElement {

	private final int ssidName;
	private final int flags;
	private final byte[] fromNED = new byte[32];
	private final byte[] toNED = new byte[32];

	/**
	 * @throws IllegalArgumentException if the packet holds no complete entry at the offset
	 */
	public HSRAElement(byte[] hsrp, int arrayOffset) throws IllegalArgumentException {
		if (arrayOffset < 0 || hsrp.length < arrayOffset + ZOSHyperswapResponsePacket.HSRA_ELEMENT_LENGTH) {
			throw new IllegalArgumentException("Invalid Array Index. " + hsrp.length);
		}
		ssidName = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, arrayOffset + 16);
		flags = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, arrayOffset + 12);
		System.arraycopy(hsrp, arrayOffset + 24, fromNED, 0, 32);
		System.arraycopy(hsrp, arrayOffset + 56, toNED, 0, 32);
	}

	public int getSsidName() {
		return ssidName;
	}

	public int getFlags() {
		return flags;
	}

	public byte[] getFromNED() {
		return fromNED;
	}

	public byte[] getToNED() {
		return toNED;
	}

	public String toString() {
		return "HSRAElement[ssid=" + Integer.toHexString(ssidName) + ", flags=" + Integer.toHexString(flags) + "]";
	}
}
