package com.ibm.ess.api.client.hyperswap;

import java.util.List;
import java.util.Map;

/**
 * The HyperSwap configuration of a session as it is sent to z/OS: the buffer, the pairs it holds
 * and the pairs by SSID pair; after sending, the buffer as z/OS returned it and the return code.
 */
public class ZOSHyperswapSessionConfiguration {

	private byte[] outputBuffer;
	private final List<?> pairs;
	private final Map<?, ?> ssids;
	private int returnCode = 0;

	public ZOSHyperswapSessionConfiguration(byte[] outputBuffer, List<?> pairs, Map<?, ?> ssids) {
		this.outputBuffer = outputBuffer;
		this.pairs = pairs;
		this.ssids = ssids;
	}

	public byte[] getOutputBuffer() {
		return outputBuffer;
	}

	public void setOutputBuffer(byte[] outputBuffer) {
		this.outputBuffer = outputBuffer;
	}

	public List<?> getPairs() {
		return pairs;
	}

	public Map<?, ?> getSsids() {
		return ssids;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
