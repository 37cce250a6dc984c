package com.ibm.ess.api.client.hyperswap;

/**
 * The result of a HyperSwap (HSIB) command sent to z/OS: the return code of sending it and, once
 * z/OS has answered, its response packet. The sender waits on it until the answer completes it.
 */
public class HSIBCommandResult {

	/** Return code of a command whose answer did not come in time. */
	public static final int TIMED_OUT = -10;

	private final int functionCode;
	private final int bufferLength;
	private final byte[] buffer;
	private int returnCode;
	private ZOSHyperswapResponsePacket hsrp;
	private boolean finished;

	/**
	 * A result that is complete with the return code alone.
	 */
	public HSIBCommandResult(int returnCode) {
		this(0, 0, null);
		this.returnCode = returnCode;
		this.finished = true;
	}

	public HSIBCommandResult(int functionCode, int bufferLength, byte[] buffer) {
		this.functionCode = functionCode;
		this.bufferLength = bufferLength;
		this.buffer = buffer;
	}

	public int getFunctionCode() {
		return functionCode;
	}

	public int getBufferLength() {
		return bufferLength;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public synchronized int getReturnCode() {
		return returnCode;
	}

	public synchronized void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * @return the response packet, or null if z/OS has not answered
	 */
	public synchronized ZOSHyperswapResponsePacket getResults() {
		return hsrp;
	}

	public synchronized void setHSRP(ZOSHyperswapResponsePacket hsrp) {
		this.hsrp = hsrp;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public synchronized void setFinished(boolean finished) {
		this.finished = finished;
		notifyAll();
	}

	/**
	 * Waits until the result is finished; if it is not finished in time, its return code becomes
	 * TIMED_OUT.
	 */
	public synchronized void callWait(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		long left = timeoutMs;
		while (!finished && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			left = end - System.currentTimeMillis();
		}
		if (!finished) {
			returnCode = TIMED_OUT;
		}
	}

	/**
	 * @return true if the command was sent and z/OS answered that it loaded the configuration
	 */
	public synchronized boolean isSuccessfulLoad() {
		return returnCode == 0 && hsrp != null && hsrp.getReturnCode() == 0;
	}

	/**
	 * @return the return code z/OS answered with (in hex), or, when it did not answer, that of
	 *         sending the command
	 */
	public synchronized String getIOSOrSDMReturnCodeStr() {
		if (hsrp != null) {
			return "0x" + Integer.toHexString(hsrp.getReturnCode() & 0xFFFF);
		}
		return Integer.toString(returnCode);
	}

	/**
	 * @return the reason code z/OS answered with (in hex), or "0" when it did not answer
	 */
	public synchronized String getIOSOrSDMReasonCodeStr() {
		if (hsrp != null) {
			return "0x" + Integer.toHexString(hsrp.getReasonCode() & 0xFFFF);
		}
		return "0";
	}

	public String toString() {
		return "HSIBCommandResult[fc=" + functionCode + ", rc=" + returnCode + ", hsrp=" + (hsrp != null) + "]";
	}
}
