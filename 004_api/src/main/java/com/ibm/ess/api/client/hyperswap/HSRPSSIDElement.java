package com.ibm.ess.api.client.hyperswap;

/**
 * The element of a HyperSwap response packet for one SSID pair.
 */
public class HSRPSSIDElement extends HSRPGenericElement {

	/**
	 * @throws IllegalArgumentException if the packet holds no complete element at the offset
	 */
	public HSRPSSIDElement(byte[] hsrp, int arrayOffset) throws IllegalArgumentException {
		if (arrayOffset < 0 || hsrp.length < arrayOffset + ZOSHyperswapResponsePacket.HSRP_ELEMENT_LENGTH) {
			throw new IllegalArgumentException("Invalid Array Index. " + hsrp.length);
		}
		fromTokenNED = new byte[32];
		System.arraycopy(hsrp, arrayOffset, fromTokenNED, 0, 32);
		toTokenNED = new byte[32];
		System.arraycopy(hsrp, arrayOffset + 32, toTokenNED, 0, 32);
		ssidName = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, arrayOffset + 64);
		flags = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, arrayOffset + 72);
	}

	public String toString() {
		return "HSRPSSIDElement[ssid=" + Integer.toHexString(ssidName) + ", flags=" + Integer.toHexString(flags)
				+ ", swapArray=" + (swapArray == null ? 0 : swapArray.size()) + "]";
	}
}
