package com.ibm.ess.api.client.hyperswap;

import java.util.LinkedList;
import java.util.List;

/**
 * The 48-byte header of the swap array of a HyperSwap response packet: the eye catcher (24 bytes),
 * a version byte and 3 pad bytes, the size of the swap array in bytes at 28, 4 pad bytes, the
 * number of entries at 36 and 8 reserved bytes; with it, the entries read after it.
 */
public class HSRAHeader {

	private final int arrayEntries;
	private final int swapArraySize;
	private final List<HSRAElement> volumePairs = new LinkedList<HSRAElement>();

	/**
	 * @throws IllegalArgumentException if the packet holds no complete header at the offset
	 */
	public HSRAHeader(byte[] hsrp, int arrayOffset) throws IllegalArgumentException {
		if (arrayOffset < 0 || hsrp.length < arrayOffset + ZOSHyperswapResponsePacket.HSRA_HEADER_LENGTH) {
			throw new IllegalArgumentException("Invalid Array Index. " + hsrp.length);
		}
		arrayEntries = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, arrayOffset + 36);
		swapArraySize = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, arrayOffset + 28);
	}

	public int getSwapArraySize() {
		return swapArraySize;
	}

	public int getArrayEntries() {
		return arrayEntries;
	}

	/**
	 * @return the entries, which the packet adds as it reads them
	 */
	public List<HSRAElement> getVolumePairs() {
		return volumePairs;
	}

	public String toString() {
		return "HSRAHeader[entries=" + arrayEntries + ", read=" + volumePairs.size() + "]";
	}
}
