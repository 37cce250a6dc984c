package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.ParameterConstants;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class processes the return results from the server.
 */
public final class ZOSResultsProcessor extends Thread {

	/**
	 * A total count of threads of this type running so that it can used to
	 * distinguish the different instances from one another.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger(0);

	/**
	 * Thread control stop flag. This is accessed from multiple threads.
	 */
	private volatile boolean threadRunning = false;

	/**
	 * Queue of return packets waiting to be processed. It is filled by
	 * convertReturnInfo and drained by popReturnInfo.
	 */
	private final LinkedList<byte[]> returnInfoQueue = new LinkedList<byte[]>();

	private final ZOSID zosid;
	
	// Counts pops so that the queue size is logged every 100 pops
	private final AtomicInteger popCount = new AtomicInteger(0);
	
	/**
	 * Creates and starts a return info processor for the given connection ID.
	 */
	public ZOSResultsProcessor(ZOSID zosid) {
		// The name suffix comes from a shared counter, so the instances are named
		// ZOSResultsProcessor-0, -1 and so on in creation order.
		super("ZOSResultsProcessor-"
				+ threadCount.getAndIncrement());
		Logger.entry(this, "Constructor", "entry");
		this.zosid = zosid;
		// The thread starts here, so run() may already be waiting on this object before the
		// constructor returns.
		start();
		Logger.exit(this, "Constructor", "exit");
	} // end constructor.

	/**
	 * Splits one server reply into packets on returnInfoQueue. The layout is a 4-byte packet
	 * count, then per packet a 20-byte header of five ints whose fifth int is the payload size,
	 * then that payload. For example, a count of 2 with sizes 8 and 0 spans 4+20+8+20 = 52 bytes.
	 * Returns the count read from the reply, even when parsing stops early. An empty array queues
	 * nothing and returns 0.
	 */
	public synchronized int convertReturnInfo(byte[] zReturnInfo) {
		String METHOD_NAME = "convertReturnInfo";
		Logger.debug(this, "convertReturnInfo", "entry");

		final int RETURNINFO_BYTE_SIZE = 4;
		int numberZByteBuffers = 0;
		int returnByteSize = 0;

		// Get the Byte count of results in the expected length
		byte[] zReturnPacketHeaderCount = new byte[RETURNINFO_BYTE_SIZE];
		if (zReturnInfo.length > 0) {

			int arrayoffset = 0;

			System.arraycopy(zReturnInfo, 0, zReturnPacketHeaderCount, 0,
					RETURNINFO_BYTE_SIZE);
			arrayoffset += RETURNINFO_BYTE_SIZE;
			numberZByteBuffers = ByteArrayConverter
					.buildIntegerFromByteArray(zReturnPacketHeaderCount);
			Logger.info(this, "convertReturnInfo()", "NumberZByteBuffers = "
					+ numberZByteBuffers);

			int i;
			for (i = 0; i < numberZByteBuffers; i++) {
				byte[] zReturnHeader = new byte[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE];

				System.arraycopy(zReturnInfo, arrayoffset, zReturnHeader, 0, ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE);

				if (Logger.debugEnabled()) {
					Logger.debug(this, "convertReturnInfo", "zReturnHeader = ");
					ByteArrayConverter.traceHexArray(this, zReturnHeader.length,
							zReturnHeader);
				}
				arrayoffset += ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE;

				int[] resultPacketHeader = ByteArrayConverter
						.buildIntArrayFromByteArray(zReturnHeader);
				// The fifth header int is the payload byte count that follows this header.
				returnByteSize = resultPacketHeader[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_INDEX_RETURN_TOTAL_SIZE_BYTES];

				// Stop on a size that is negative or runs past the buffer
				if (returnByteSize < 0
						|| returnByteSize + arrayoffset > zReturnInfo.length) {
					Logger.error(
							this,
							METHOD_NAME,
							"Return Byte size is invalid.  Value was: "
									+ returnByteSize);
					break;
				}

				if (returnByteSize != 0) {
					// Build full return packet and add to return info queue
					byte[] zByteBuffer = new byte[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE + returnByteSize];
					System.arraycopy(zReturnHeader, 0, zByteBuffer, 0, ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE);
					System.arraycopy(zReturnInfo, arrayoffset, zByteBuffer, ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE,
							returnByteSize);
					arrayoffset += returnByteSize;
					Logger.debug(this, "convertReturnInfo()",
							"Adding full packet to return info queue");
					returnInfoQueue.add(zByteBuffer);
				} else {
					// Add just the header to the return info queue
					Logger.debug(this, "convertReturnInfo()",
							"Adding return header to return info queue");
					// A zero-size packet is queued as its 20-byte header alone, so queued entries
					// are always at least 20 bytes long.
					returnInfoQueue.add(zReturnHeader);
				}
				// Notify in case it is waiting on something
				notify();
			}
		}

		Logger.debug(this, "convertReturnInfo", "exit");
		return numberZByteBuffers;
	} // end convertReturnInfo

	/**
	 * Synchronized with convertReturnInfo so a pop never interleaves with a fill. removeFirst
	 * throws NoSuchElementException on an empty queue, and run() catches it.
	 */
	public synchronized byte[] popReturnInfo() {
		Logger.debug(this, "popReturnInfo", "entry");
		
		int value = popCount.incrementAndGet();
		// The count reaches 101 before the size is logged and the count is reset.
		if (value > 100){
			Logger.info(this, "popReturnInfo", "Queue size = " + returnInfoQueue.size());
			popCount.set(0);
		}

		Logger.debug(this, "popReturnInfo", "exit");
		return returnInfoQueue.removeFirst();

	} // end popReturnInfo

	/**
	 * Continually checks if there is any return info that needs to be processed
	 * and returns any that is available back to the requesters.
	 */
	public void run() {
		Logger.entry(this, "run", "entry");

		// Start the loop
		threadRunning = true;
		
		while (threadRunning && threadRunning) {
			while (returnInfoQueue.size() != 0) {
				Logger.debug(this, "run", "Processing something on the queue.");
				
				// If there is return info, retrieve it from the stack.
				try {
					byte[] returnByteHeader = new byte[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE];
					byte[] returnInfo = new byte[0];
					byte[] zByteBuffer = null;

					try {
						// Throws if the queue was emptied in the meantime.
						zByteBuffer = popReturnInfo();
					} catch (NoSuchElementException nsee) {
						// Bypass this it must have been cleared elsewhere
						Logger.exception(this, "run()", nsee);
						continue;
					}

					System.arraycopy(zByteBuffer, 0, returnByteHeader, 0, ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE);
					int[] resultHeader = ByteArrayConverter
							.buildIntArrayFromByteArray(returnByteHeader);

					// Header ints, in order: return type, client command ID, CCW sequence number,
					// command status, payload size.
					int returnType = resultHeader[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_INDEX_RETURN_TYPE];
					int clientCommandID = resultHeader[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_INDEX_COMMAND_ID];
					int ccwSequenceNumber = resultHeader[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_INDEX_CCW_SEQ];
					int commandStatus = resultHeader[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_INDEX_COMMAND_STATUS];
					int returnByteSize = resultHeader[ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_INDEX_RETURN_TOTAL_SIZE_BYTES];
					
					StringBuffer logInfo = new StringBuffer("");
					if (Logger.debugEnabled()) {
						logInfo.append("returnType = " + resultHeader[0]);
						logInfo.append(", commandID = " + resultHeader[1]);
						logInfo.append(", ccwSequenceNumber = "
								+ resultHeader[2]);
						logInfo.append(", commandStatus = " + resultHeader[3]);
						logInfo.append(", return byte size = "
								+ resultHeader[4]);
						Logger.debug(this, "run()", logInfo.toString());
					}

					// Find the zCommand in the commandMap and set the return
					ZOSCCWResult zosCCWResult = null;
					// Find the connection wrapper for the zosID
					IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
					if (conn != null) {
						Map<Integer, ZOSCCWResult> commandResultsMap = conn.getCommandResultsMap();

						synchronized (commandResultsMap) {
							zosCCWResult = commandResultsMap
									.get(new Integer(clientCommandID));
							if (zosCCWResult == null) {
								logInfo = new StringBuffer("[");
								logInfo.append("] There is no zos ccw result object with the ID of ");
								logInfo.append(clientCommandID);
								logInfo.append("; This should never happen unless the client timed out the command");
								Logger.warn(this, "run()", logInfo.toString());
								// Send a diagnostic request to the server
								ZOSUtility.issueDiagnosticRequest(
										conn.getCCWPipeWrapper());
								// Leaving the synchronized block through continue releases the
								// lock and moves on to the next queued packet.
								continue;
							}
						}
						// The low 16 bits of the status are checked first. For example, status
						// 0x002A0385 gives ucbError 901 and lss 42.
						int ucbError = commandStatus & 0xFFFF;
						if (ucbError >= 901) {
							if (ucbError <= 999) {
								// This is a device problem; complete the
								// sequence with the device error code.
								int lss = (commandStatus & 0xFF0000) >> 16;
								Logger.info(this, "run()",
										"Device problem: " + ucbError + ", Lss = " + lss);
								returnInfo = new byte[32];
								byte[] statusBytes = ByteArrayConverter
										.buildByteArrayFromInteger(ucbError);
								System.arraycopy(statusBytes, 0, returnInfo, 0,
										statusBytes.length);
								Map<Integer, CommandInformation> zosOutstandingCommandIds = conn.getZOSOutstandingCommandIds();
								// The lock order here is outstanding IDs, then results map, the
								// same as in ZOSStatusMonitor.removeOldCommandIds. Keeping one
								// order avoids deadlock between the two threads.
								synchronized (zosOutstandingCommandIds) {
									synchronized (commandResultsMap) {
										zosCCWResult.completeSequence(
												ccwSequenceNumber, ucbError,
												returnInfo);
									}
								}
								continue;
							}
						}
						// The payload without its header. For a header-only packet this is zero
						// bytes long.
						returnInfo = new byte[zByteBuffer.length - ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE];
						if (returnByteSize > 0) {
							System.arraycopy(zByteBuffer, ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE, returnInfo, 0,
									zByteBuffer.length - ZOSSocketCommunicationHandler.ZOS_RESULT_PACKET_BYTE_SIZE);
						}
						if (commandStatus > 0) {
							// An AOM error occurred. Log it.
							int returnCode = (commandStatus & 0xFFFF0000) >> 16;
							int reasonCode = commandStatus & 0xFFFF;
							Logger.info(
									this,
									"run()",
									"AOM Error occured.  AOM Return Code = "
											+ returnCode
											+ ", Reason Code = " + reasonCode
											+ ", Sense data = ");
							ByteArrayConverter.traceHexArray(this, returnByteSize,
									returnInfo);

							// Run an algorithm to determine if every byte in
							// the result buffer is zero.
							boolean isAllZeros = true;
							for (int i = 0; i < returnInfo.length; i++) {
								// If any number isn't zero, we know it's not
								// all zeros and break.
								if (returnInfo[i] != 0) {
									isAllZeros = false;
									break;
								}
							}
							// Now that we have checked all of the data,
							// see if it was all zeros
							if (isAllZeros) {
								Logger.info(this, "run()", "Sense data was all zero, setting it to the command status");
								// All-zero sense data is replaced by a 32-byte buffer that starts
								// with the status bytes, so the requester still sees a code.
								returnInfo = new byte[32];
								byte[] statusBytes = ByteArrayConverter
										.buildByteArrayFromInteger(commandStatus);
								System.arraycopy(statusBytes, 0, returnInfo, 0,
										statusBytes.length);
							}
							Map<Integer, CommandInformation> zosOutstandingCommandIds = conn
									.getZOSOutstandingCommandIds();
							synchronized (zosOutstandingCommandIds) {
								synchronized (commandResultsMap) {
									zosCCWResult.completeSequence(
											ccwSequenceNumber, commandStatus,
											returnInfo);
								}
							}
							continue;
						}
						// zos command responses don't write anything to the buffer, so clear it.
						if(zosCCWResult.isCommand()){
							Arrays.fill(returnInfo, (byte)0);
						}
						
						// Return types that complete the sequence
						switch (returnType) {
						case ParameterConstants.RETURN_TYPE_CCW_COMPLETION:
						case ParameterConstants.RETURN_TYPE_CONFIGURATION:
						case ParameterConstants.RETURN_TYPE_CODE_LEVEL:
						case ParameterConstants.RETURN_TYPE_LSS_CONFIGURATION:
						case ParameterConstants.RETURN_TYPE_HEARTBEAT_REQUEST:
						case ParameterConstants.RETURN_TYPE_TOGGLE_SOCKET_LOGGER:
							Map<Integer, CommandInformation> zosOutstandingCommandIds = conn.getZOSOutstandingCommandIds();
							synchronized (zosOutstandingCommandIds) {
								synchronized (commandResultsMap) {
									zosCCWResult.completeSequence(
											ccwSequenceNumber, commandStatus,
											returnInfo);
								}
							}
							break;
						// Other return types are only logged, and their sequence is left
						// uncompleted.
						default:
							Logger.info(this, "run()",
									"Unexpected Return Type of = " + returnType);
						}
					} else {
						Logger.error(this, "run", "conn is null: " + zosid);
						// This leaves the remaining packets queued. The outer loop retries them
						// after the next wait.
						break;
					}
				} catch (Throwable t) {
					// Catching Throwable keeps this thread alive when one packet fails.
					Logger.exception(this, "run()", t);
				}
			}
			// Wait until an entry is added. After it has been added, it will
			// be notified. The goal with this is to keep the CPU idle.
			synchronized (this) {
				try {
					// The one-second timeout bounds how long a stop request or a missed notify
					// goes unnoticed.
					wait(1000);
				} catch (InterruptedException e1) {
				}

			}
		} // end top terminate check.

		Logger.exit(this, "run", "exit");
	} // end run

	/**
	 * Stops this return info processor thread.
	 */
	public synchronized void stopThread() {
		Logger.entry(this, "stopThread", "entry");
		threadRunning = false;
		// Wakes run() out of wait so it sees threadRunning as false within one pass.
		notifyAll();
		Logger.exit(this, "stopThread", "exit");
	} // end stopThread

} // end class ZOSResultsProcessor
