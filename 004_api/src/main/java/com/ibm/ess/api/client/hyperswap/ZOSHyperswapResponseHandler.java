/*
 * Polls a z/OS connection for HyperSwap response data, decodes each reply into a response packet,
 * and routes the packets to the HyperSwap handler and manager on separate threads. The outer
 * thread reads raw buffers through the connection's CCW pipe and appends parsed packets to a
 * shared queue. A helper thread started by the constructor takes at most one packet per second and
 * runs it through processHSRP, which may hold it in a one-slot waiting queue while a load, swap or
 * purge is under way. Ping, enablement and suspend work goes to a second background thread that
 * keeps only the newest item per type and session, and each load request starts one thread per
 * sequence. One volatile running flag, cleared by stopThread, ends the poll and helper loops, and
 * stopThread also stops the ping thread.
 */
package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The caller starts the polling loop by starting this thread, but the constructor already starts
 * the helper and ping threads, so those run before start() is called on this object.
 */
class ZOSHyperswapResponseHandler extends Thread implements HSIBConstants {

	/** Used to query the type of HyperSwap data available */
	private static final int ZOS_GET_HSIB_RESULTS = 199;

	/**
	 * Size of the next read buffer. Only the polling thread changes it: after a good read it is
	 * set to the last payload size plus 100, and it grows when the pipe reports too few bytes.
	 */
	private int HSRP_MAX_BUFFER_SIZE = 1024;

	/**
	 * Bytes before the HSRP payload: 4 return-code bytes, the 4-byte eyecatcher, a 4-byte length
	 * and 8 skipped bytes.
	 */
	private static final int HSRB_HEADER_SIZE = 20;

	/**
	 * Read by both the polling thread and the helper thread, so it is volatile; clearing it stops
	 * both loops.
	 */
	private volatile boolean isRunning;

	private ZOSHyperswapHandler handler;

	private IZOSHyperswapManager manager;

	/**
	 * Packets parsed by the polling thread and consumed by the helper thread; every access locks
	 * on the list itself.
	 */
	private List<ZOSHyperswapResponsePacket> hsrpQueue;

	/**
	 * Slot for a deferred packet. Each deferral clears it before adding, so a newer deferred
	 * packet replaces the older one, and the helper drains it only when no load, swap or purge is
	 * active.
	 */
	protected List<ZOSHyperswapResponsePacket> hsrpQueueWaiting;

	private ZOSHyperswapResponseHelper helper;

	private PingProcessor pingProcessor;

	/**
	 * The connection is looked up by this ID again on every poll rather than held, so a connection
	 * that comes back under the same ID is used on the next pass.
	 */
	private final ZOSID zosid;

	public ZOSHyperswapResponseHandler(ZOSHyperswapHandler handler, IZOSHyperswapManager manager,
			ZOSID zosid) {
		this.zosid = zosid;
		this.handler = handler;
		this.manager = manager;
		this.isRunning = true;
		this.hsrpQueue = new LinkedList<ZOSHyperswapResponsePacket>();
		this.hsrpQueueWaiting = new LinkedList<ZOSHyperswapResponsePacket>();
		helper = new ZOSHyperswapResponseHelper();
		// The helper sees an empty queue and only sleeps until the polling loop queues its first
		// packet.
		helper.start();

		pingProcessor = new PingProcessor();
		pingProcessor.start();
	}

	/**
	 * Insert a ZOS HyperSwap Response Packet into the queue.
	 */
	@Override
	public void run() {
		Logger.entry(this, "run()", "ZOSHyperswapResponseHandler has been started");
		// Counts too-few-bytes replies across the whole loop; it is reset only when it triggers
		// the buffer doubling.
		int tooSmallCount = 0;
		try {
			// Waits one second before the first poll; an interrupt here is ignored and polling
			// still begins.
			Thread.sleep(1000);
		} catch (InterruptedException ioe) {
		}
		while (isRunning) {
			Logger.debug(this, "run()", "is running: "+zosid);
			byte[] buf = new byte[HSRP_MAX_BUFFER_SIZE];
			try {
				IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
				// With no live connection, the handler's enablement flag is reset and the poll
				// retries after ten seconds. The continue skips the break, which is reached only
				// when the sleep is interrupted; that ends the thread with its interrupt flag
				// restored. The retry sleeps below follow the same pattern.
				if (monitor == null || !monitor.isConnected()) {
					try {
						handler.resetHasHsibEnabledBeenSet();
						Thread.sleep(10000);
						continue;
					} catch (InterruptedException ioe) {
						Thread.currentThread().interrupt();
					}
					break;
				}
				IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
				// A null pipe means no read can be made; retry after ten seconds.
				if (zosCCWPipeWrapper == null) {
					Logger.debug(this, "run()", "CCWPipeWrapper is null");
					try {
						Thread.sleep(10000);
						continue;
					} catch (InterruptedException ioe) {
						Thread.currentThread().interrupt();
					}
					break;
				}
				// Read HyperSwap data into buf.
				int retValue = zosCCWPipeWrapper.sendzOSCommand(ZOS_GET_HSIB_RESULTS, buf.length, 0, buf);

				if (!isRunning) {
					break; // stop was requested while waiting for data
				}

				// Check return code to verify that data was placed into the
				// buffer.
				if (retValue == ZOSSDMConstants.RC_ABEND_OCCURRED) {
					// An abend reply is retried after only 100 milliseconds, without parsing the
					// buffer.
					Logger.error(this, "run()", "Abend occurred on PLX side");
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException ioe) {
						Thread.currentThread().interrupt();
					}
					break;
				} else if (retValue == ZOSSDMConstants.RC_INVALID_FC_RECEIVED) {
					// An invalid function code reply disables HSIB through setHSIBEnabled and ends
					// polling for good.
					Logger.error(this, "run()", "Error occurred:" + retValue);
					setHSIBEnabled(false);
					break;
				}
				int hsrpLength = 0;
				if (buf.length >= HSRB_HEADER_SIZE) {
					int arrayOffset = 0;
					// Bytes 0 to 3 are copied; the layout check starts at the eyecatcher in bytes
					// 4 to 7.
					byte[] retCodeBytes = new byte[4];
					System.arraycopy(buf, 0, retCodeBytes, 0, 4);
					arrayOffset += retCodeBytes.length;

					// Get the HSRB and then convert the byte array to a readable string
					byte[] HSRBbytes = new byte[4];
					System.arraycopy(buf, arrayOffset, HSRBbytes, 0, HSRBbytes.length);
					// The eyecatcher is decoded with the EBCDIC code page Cp1047 before comparing.
					// Any other value means the reply was not laid out as expected, and the poll
					// retries after one second.
					String HSRB = new String(HSRBbytes, "Cp1047");
					if (!HSRB.equals("HSRB")) {
						Logger.error(this, "run()", "Invalid HSRB format: " + HSRB + ", retValue:" + retValue);
						// The data inside the RECV was not formatted properly
						try {
							Thread.sleep(1000);
							continue;
						} catch (InterruptedException ioe) {
							Thread.currentThread().interrupt();
						}
						break;
					} else {
						arrayOffset += HSRBbytes.length;

						// Get the HSRP length
						byte[] hsrpLengthBytes = new byte[4];
						System.arraycopy(buf, arrayOffset, hsrpLengthBytes, 0, 4);
						// Bytes 8 to 11 give the declared payload length, decoded by
						// ByteArrayConverter.
						hsrpLength = ByteArrayConverter.buildIntegerFromByteArray(hsrpLengthBytes);
						arrayOffset += hsrpLengthBytes.length;
						
						//read 8 bytes
						arrayOffset += 8;
						//rest is HSRP
						
						byte[] hsrpBuf = new byte[Math.min(hsrpLength, (buf.length - arrayOffset))];
						// The payload copy is clamped to what the buffer holds. With a 1024-byte
						// buffer, offset 20 leaves 1004 bytes: a declared length of 300 copies
						// 300, and a declared length of 2000 copies only 1004. A negative length
						// makes the array allocation throw, which the generic catch logs with a
						// hex dump.
						System.arraycopy(buf, arrayOffset, hsrpBuf, 0, hsrpBuf.length);
						if (retValue == 0) {
							// Only return code 0 queues a packet. After that, the next buffer is
							// the payload size plus 100, so a 300-byte payload gives 400.
							ZOSHyperswapResponsePacket hsrp = new ZOSHyperswapResponsePacket(hsrpBuf);
							hsrp.setZOSID(zosid);
							synchronized (hsrpQueue) {
								hsrpQueue.add(hsrp);
							}
							// adjust HSRP_MAX_BUFFER_SIZE as needed
							HSRP_MAX_BUFFER_SIZE = hsrpBuf.length + 100;
						} else if (retValue == ZOSSDMConstants.RC_INVALID_FC_RECEIVED) {
							Logger.error(this, "run()", "Error occurred:" + retValue);
							setHSIBEnabled(false);
							break;
						} else if (retValue == ZOSSDMConstants.RC_HYPERSWAP_LOAD_FAILED_KHSIB) {
							Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap load config failed");
						} else if (retValue == ZOSSDMConstants.RC_HYPERSWAP_SWAP_FAILED_KHSIB) {
							Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap swap failed");
						} else if (retValue == ZOSSDMConstants.RC_HYPERSWAP_PURGE_FAILED_KHSIB) {
							Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap purge failed");
						} else if (retValue == ZOSSDMConstants.RC_HYPERSWAP_TERMINATE_FAIL_KHSIB) {
							Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap terminate failed");
						} else if (retValue == ZOSSDMConstants.RC_HYPERSWAP_START_FAILED_KHSIB) {
							Logger.error(this, "run()", "Error occurred:" + retValue + ", Hyperswap start failed");
						} else if (retValue == ZOSSDMConstants.RC_INSUFFICIENT_BYTES) {
							//increase size in MAX buffer
							tooSmallCount++;
							// The buffer becomes header plus declared length plus 100, so a length
							// of 2000 gives 2120. On the sixth such reply since the last doubling,
							// that size is doubled to 4240 and the count starts again.
							HSRP_MAX_BUFFER_SIZE = HSRB_HEADER_SIZE + hsrpLength + 100;
							if (tooSmallCount > 5) {
								HSRP_MAX_BUFFER_SIZE = HSRP_MAX_BUFFER_SIZE * 2;
								tooSmallCount = 0;
							}
							Logger.debug(this, "run()",
									"Warning occurred:" + retValue + ", Buffer too small - increasing default size to " + HSRP_MAX_BUFFER_SIZE);
						} else if (retValue == 946) {
							// Code 946 is only logged and polling goes on; it is tested ahead of
							// the range check below, which would otherwise disable HSIB.
							Logger.error(this, "run()", "Error occurred:" + retValue + ", No HSRB but posted");
						} else if (retValue >= 900 && retValue <= 1000) {
							// Any other code from 900 to 1000 inclusive disables HSIB and ends the
							// loop. Codes matching no branch fall through, and the loop polls
							// again at once.
							Logger.error(this, "run()", "Error occurred:" + retValue);
							setHSIBEnabled(false);
							break;
						}
					}
				} else {
					// Reached only if the buffer is shorter than the 20-byte header; retry after
					// 100 milliseconds.
					Logger.error(this, "run()", "HSRB is too short, retValue:" + retValue);
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException ioe) {
						Thread.currentThread().interrupt();
					}
					break;
				}
			} catch (UnsupportedEncodingException e) {
				// This should never happen.
				Logger.exception(this, "run()", e);
				// If the JVM lacks Cp1047, no reply could ever be decoded, so HSIB is disabled and
				// polling ends.
				setHSIBEnabled(false);
				break;
			} catch (IllegalArgumentException e) {
				Logger.exception(this, "run()", e);
				// Other failures keep the loop alive; the whole buffer is traced in hex to show
				// what was read.
				ByteArrayConverter.traceHexArray(this, buf.length, buf);
			} catch (Exception e) {
				// Keep the thread alive despite this exception.
				Logger.exception(this, "run()", e);
				ByteArrayConverter.traceHexArray(this, buf.length, buf);
			}
		}
		Logger.exit(this, "run()", "ZOSHyperswapResponseHandler has been shutdown");
	}

	/**
	 * Acts only on a change, because getAndSetHsibEnabled returns the previous state; calling with
	 * true while already enabled does nothing further. A change to enabled reconnects through the
	 * manager and wakes the pinger, and a change to disabled disconnects. Nothing happens once the
	 * handler has been stopped or when there is no manager.
	 */
	private void setHSIBEnabled(boolean enabled) {
		if (manager != null && isRunning) {
			boolean wasEnabled = handler.getAndSetHsibEnabled(enabled);
			if (wasEnabled != enabled) {
				if (enabled) {
					manager.iosReconnect(zosid);
				} else {
					manager.iosDisconnect(zosid);
				}

				if (enabled) {
					manager.wakeUpPinger();
				}
			}
		}
	}

	/**
	 * Runs on the helper thread for each packet. Supported functions are updated and HSIB is
	 * marked enabled first. Then a deferred packet with the same session short name takes this
	 * packet's session status flags, unless this one is a load request or link status, so the
	 * deferred packet is later replayed with current flags.
	 */
	protected void processHSRP(ZOSHyperswapResponsePacket hsrp) {
		Logger.entry(this, "processHSRP", hsrp.toString());
		manager.updateSupportedFunctions(hsrp, handler);
		setHSIBEnabled(true);
		synchronized (hsrpQueueWaiting) {
			if (!hsrpQueueWaiting.isEmpty()) {
				// the waiting queue holds at most one packet
				ZOSHyperswapResponsePacket packet = hsrpQueueWaiting.get(0);
				if (isNameNonNullAndEqualAndIsNotRequestLoad(packet, hsrp)) {
					packet.setSessionStatusFlags(hsrp.getSessionStatusFlags());
				}
			}
		}

		// A packet is deferred if it is not a status, enable, disable or suspend reply and would
		// not complete a pending command, while a load, swap or purge is in progress. Deferring
		// replaces any packet already waiting.
		if (hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LOAD_STATUS
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_SWAP_STATUS
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_PURGE_STATUS
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_ENABLE
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_DISABLE
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_SUSPEND_STATUS
				&& !handler.wouldCompleteCommand(hsrp)) {
			Logger.info(this, "processHSRP", "isLoading: " + handler.isLoading() + " isSwapping:" + handler.isSwapping()
					+ " isPurging: " + handler.isPurging());
			if (handler.isLoading() && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LOAD_STATUS) {
				Logger.info(this, "processHSRP", "Delaying hsrp since we are in the process of a load");
				synchronized (hsrpQueueWaiting) {
					hsrpQueueWaiting.clear();
					hsrpQueueWaiting.add(hsrp);
				}
				return;
			} else if (handler.isSwapping() && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_SWAP_STATUS) {
				Logger.info(this, "processHSRP", "Delaying hsrp since we are in the process of a swap");
				synchronized (hsrpQueueWaiting) {
					hsrpQueueWaiting.clear();
					hsrpQueueWaiting.add(hsrp);
				}
				return;
			} else if (handler.isPurging() && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_PURGE_STATUS) {
				Logger.info(this, "processHSRP", "Delaying hsrp since we are in the process of a purge");
				synchronized (hsrpQueueWaiting) {
					hsrpQueueWaiting.clear();
					hsrpQueueWaiting.add(hsrp);
				}
				return;
			}
		}

		// Enablement is re-evaluated from packets with PLX return code 0, except load tests, pings
		// and link status, and only when the packet would not complete a pending command.
		if (!handler.wouldCompleteCommand(hsrp) && hsrp.getPlxRC() == 0
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LOAD_TEST
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_PING_RESPONSE
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LINK_STATUS) {
			manager.determineHSIBEnablement(hsrp, handler);
		}

		// A packet that completes a waiting command is consumed there and is not dispatched by
		// type.
		if (handler.completeCommand(hsrp)) {
			return;
		}

		// Ping, enable/disable and suspend work may go to the ping thread. Swap, purge, load
		// status and link status are handled on this helper thread, and a load request starts one
		// thread per sequence.
		switch (hsrp.getResponseCode()) {
		case HSRP_RESPONSE_CODE_PING_RESPONSE:
			Logger.debug(this, "processHSRP", "Response Code Ping");
			handlePingResponse(hsrp);
			break;
		case HSRP_RESPONSE_CODE_ENABLE:
		case HSRP_RESPONSE_CODE_DISABLE: {
			boolean enabled = hsrp.getResponseCode() == HSRP_RESPONSE_CODE_ENABLE;
			handleEnablementEvent(hsrp, enabled);
			break;
		}
		case HSRP_RESPONSE_CODE_SUSPEND_STATUS: {
			Logger.debug(this, "processHSRP", "Reponse Code Suspend");
			handleSuspendEvent(hsrp);
			break;
		}
		case HSRP_RESPONSE_CODE_LINK_STATUS: {
			Logger.debug(this, "processHSRP", "Reponse Code Link Status");
			handleLinkStatusEvent(hsrp);
			break;
		}
		case HSRP_RESPONSE_CODE_SWAP_STATUS:
			handleSwapEvent(hsrp);
			break;
		case HSRP_RESPONSE_CODE_PURGE_STATUS:
			handlePurgeEvent(hsrp);
			break;
		case HSRP_RESPONSE_CODE_LOAD_STATUS:
			handleLoadStatusEvent(hsrp);
			break;
		case HSRP_RESPONSE_CODE_LOAD:
			invokeLoad(hsrp);
			break;
		default:
			// nothing to do in this case.
		}

	}

	public void handleLinkStatusEvent(ZOSHyperswapResponsePacket hsrp) {
		String METHOD = "handleLinkStatusEvent";
		// Passes the packet straight to the manager on the calling thread, with no session lookup.
		manager.processLinkChangedEvent(hsrp);
		
	}

	private boolean isNameNonNullAndEqualAndIsNotRequestLoad(ZOSHyperswapResponsePacket packet, ZOSHyperswapResponsePacket hsrp) {
		// True when the deferred packet has a non-null short name equal to the new packet's, and
		// the new packet is neither a load request nor link status; a null short name on the new
		// packet just fails the equals.
		return packet.getSessionShortName() != null
				&& packet.getSessionShortName().equals(hsrp.getSessionShortName())
				&& hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LOAD && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LINK_STATUS;
	}

	private void handlePingResponse(ZOSHyperswapResponsePacket hsrp) {
		// Marks HSIB enabled, resolves the full session and sequence names, and queues a ping
		// item; a session name that cannot be resolved is logged and the packet dropped. The
		// sequence lookup runs before the null check, so in that case it receives a null session
		// name.
		Logger.entry(this, "handlePingResponse", "Response Code Ping");
		setHSIBEnabled(true);
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		if (sessionName == null) {
			Logger.error(this, "handlePingResponse",
					"Session " + hsrp.getSessionShortName() + "not found:  unable to convert from session short name to session name.");
			return;
		}
		PingWork pingWork = new PingWork(sessionName, hsrp, sequenceName);
		pingProcessor.addWork(pingWork);
	}

	// A class for processing work on different threads so that potentially lengthy actions are not taken on the response helper thread
	private class PingProcessor extends Thread {
		/**
		 * Separate from the outer flag; the outer stopThread clears both.
		 */
		private volatile boolean isRunning = true;

		/**
		 * A synchronized list uses itself as its lock, so the synchronized blocks below also
		 * exclude its single calls; the iterator in addWork depends on this.
		 */
		private List<Work> queue = Collections.synchronizedList(new LinkedList<Work>());

		protected void addWork(Work work) {
			// Items match by type, ignoring case, and by session name. With PING items for
			// sessions A and B waiting, a new PING for A removes the old one and is appended after
			// B, while an ENABLE for A is left in place. notifyAll wakes the run loop if it is
			// waiting.
			synchronized (queue) {
				// remove all items from the queue of the same type and session because we want to process the most
				// recent piece of work when there is a backlog.
				Iterator<Work> itr = queue.iterator();
				while (itr.hasNext()) {
					Work item = itr.next();
					if (work.getType().equalsIgnoreCase(item.getType()) && work.getSessionName().equals(item.getSessionName())) {
						itr.remove();
					}
				}
				queue.add(work);
				queue.notifyAll();
			}
		}

		@Override
		public void run() {
			while (isRunning) {
				try {
					Object obj = null;
					// Items are taken one at a time under the lock and processed outside it, so
					// addWork is not blocked while the manager handles an event.
					while (!queue.isEmpty()) {
						synchronized (queue) {
							if (!queue.isEmpty()) {
								obj = queue.remove(0);
							}
						}
						if (obj != null && obj instanceof PingWork) {
							PingWork pingWork = ((PingWork) obj);
							manager.processPingEvent(pingWork.getSessionName(), pingWork.getHsrp(), handler, pingWork.getSequenceName());
						} else if (obj != null && obj instanceof EnableWork) {
							EnableWork enableWork = ((EnableWork)obj);
							manager.processEnablementEvent(enableWork.getSessionName(), enableWork.getEnabled(), enableWork.getSequenceName());
						} else if (obj != null && obj instanceof SuspendWork){
							// This cast holds because suspend work is only queued when the manager
							// is an IZOSEventManager.
							SuspendWork suspendWork = ((SuspendWork)obj);
							((IZOSEventManager)manager).processSuspendEvent(suspendWork.getSessionName(), suspendWork.getHsrp(), suspendWork.getSequenceName());
						}
						obj = null;
					}
					synchronized (queue) {
						if (isRunning) {
							try {
								if (queue.isEmpty()) {
									// Waits at most ten seconds when the queue is empty; addWork
									// and stopThread notify to wake it sooner. An interrupt ends
									// the thread with its flag restored.
									queue.wait(10000);
								}
							} catch (InterruptedException ioe) {
								Thread.currentThread().interrupt();
								return;
							}
						}
					}
				} catch (Exception e) {
					// Keep the thread alive despite this exception.
					Logger.exception(this, "run", e);
				}
			}
		}

		public void stopThread() {
			// Setting the flag and notifying under the queue lock wakes a waiting run loop, which
			// then exits; a drain already under way still finishes the queued items first.
			synchronized (queue) {
				isRunning = false;
				queue.notifyAll();
			}
		}

	}

	/**
	 * Base for ping-thread items; the type string and session name are the keys addWork uses to
	 * drop older duplicates.
	 */
	private abstract class Work {
		protected String type;

		protected Work(String type) {
			this.type = type;
		}

		protected String getType() {
			return type;
		}

		protected abstract String getSessionName();
	}

	private class PingWork extends Work {
		private String sessionName;

		private String sequenceName;

		private ZOSHyperswapResponsePacket hsrp;

		protected ZOSHyperswapResponsePacket getHsrp() {
			return hsrp;
		}

		protected String getSessionName() {
			return sessionName;
		}

		protected String getSequenceName() {
			return sequenceName;
		}

		private PingWork(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
			super("PING");
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
			this.hsrp = hsrp;
		}

	}

	/**
	 * The PING, ENABLE and SUSPEND type strings keep each kind of item in its own deduplication
	 * group.
	 */
	private class EnableWork extends Work {
		
		private String sessionName;

		private boolean enabled;

		private String sequenceName;

		private EnableWork(String sessionName, boolean enabled, String sequenceName) {
			super("ENABLE");
			this.sessionName = sessionName;
			this.enabled = enabled;
			this.sequenceName = sequenceName;
		}

		protected String getSessionName() {
			return sessionName;
		}

		protected String getSequenceName() {
			return sequenceName;
		}

		protected boolean getEnabled() {
			return enabled;
		}

	}
	
	/**
	 * Created only when the manager is an IZOSEventManager and the packet's return code is 0.
	 */
	private class SuspendWork extends Work {
		
		private String sessionName;

		private String sequenceName;
		
		private ZOSHyperswapResponsePacket hsrp;

		private SuspendWork(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
			super("SUSPEND");
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
			this.hsrp = hsrp;
		}

		protected String getSequenceName() {
			return sequenceName;
		}

		protected String getSessionName() {
			return sessionName;
		}

		protected ZOSHyperswapResponsePacket getHsrp() {
			return hsrp;
		}
	}
	
	private void handleLoadStatusEvent(ZOSHyperswapResponsePacket hsrp) {
		Logger.entry(this, "handleLoadStatusEvent", "Handling load status for a timed out load");
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		if (sessionName == null) {
			Logger.error(this, "handleLoadStatusEvent",
					"Session " + hsrp.getSessionShortName() + "not found:  unable to convert from session short name to session name.");
			return;
		}

		// Proceeds only for return code 0, or return code 4 with reason code 0 or 4; return code 4
		// with reason 8, for example, is skipped. A null list of timed-out pairs from the handler
		// means there is nothing to report.
		if (hsrp.getReturnCode() == 0 || (hsrp.getReturnCode() == 4 && (hsrp.getReasonCode() == 0 || hsrp.getReasonCode() == 4))) {
			List<?> timedOutPairs = handler.getTimedOutPairs();
			if (timedOutPairs == null) {
				Logger.debug(this, "handleLoadStatusEvent", "No timed out load configs exit");
			} else {
				Logger.debug(this, "handleLoadStatusEvent", "calling configSucessfulEvent");
				manager.configSucessfulEvent(sessionName, timedOutPairs, hsrp, sequenceName);
				Logger.debug(this, "handleLoadStatusEvent", "done calling configSucessfulEvent");
			}
		} 
		Logger.exit(this, "handleLoadStatusEvent", "Finished handling load status for a timed out load");
	}
	
	private void handleSwapEvent(ZOSHyperswapResponsePacket hsrp) {
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		if (sessionName == null) {
			Logger.error(this, "handleSwapEvent",
					"Session " + hsrp.getSessionShortName() + "not found:  unable to convert from session short name to session name.");
			return;
		}
		// Only a zero return code reaches the manager; the swap is processed on the helper thread
		// rather than queued.
		if (hsrp.getReturnCode() == 0) {
			manager.processSwapEvent(sessionName, sequenceName);
		}
	}
	
	private void handleSuspendEvent(ZOSHyperswapResponsePacket hsrp) {
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		if (sessionName == null) {
			Logger.error(this, "handleSuspendEvent",
					"Session " + hsrp.getSessionShortName() + "not found:  unable to convert from session short name to session name.");
			return;
		}
		// Nonzero return codes, and managers that are not IZOSEventManager, produce no work.
		if (hsrp.getReturnCode() == 0) {
			if(manager instanceof IZOSEventManager) {
				SuspendWork suspendWork = new SuspendWork(sessionName, hsrp, sequenceName);
				pingProcessor.addWork(suspendWork);
			}
		}
	}
	
	private void handlePurgeEvent(ZOSHyperswapResponsePacket hsrp) {
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		if (sessionName == null) {
			Logger.error(this, "handlePurgeEvent",
					"Session " + hsrp.getSessionShortName() + "not found:  unable to convert from session short name to session name.");
			return;
		}
		if (hsrp.getReturnCode() != 0) {
		}
	}
	
	private void handleEnablementEvent(ZOSHyperswapResponsePacket hsrp, boolean enabled) {
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		if (sessionName == null) {
			Logger.error(this, "handleEnableEvent",
					"Session " + hsrp.getSessionShortName() + "not found:  unable to convert from session short name to session name.");
			return;
		}
		// Unlike the other handlers, the sequence is looked up only after the session name is
		// known to be non-null.
		String sequenceName = manager.getSequenceNameFromShortSessionName(sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());
		
		// enable/disable work is queued on the ping processor as well
		pingProcessor.addWork(new EnableWork(sessionName, enabled, sequenceName));
	}
	
	private void invokeLoad(ZOSHyperswapResponsePacket hsrp) {
		// Marks HSIB enabled, then starts one thread per sequence of the session, so each
		// configuration sync runs without holding up the helper thread. An unresolved short name
		// is only logged.
		String sessionName = manager.getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
		setHSIBEnabled(true);
		if (sessionName != null) {
			String[] sequences = manager.getSequencesForSessions(sessionName);
			for (String sequenceName : sequences) {
				InvokeLoadHelper helper = new InvokeLoadHelper(sessionName, sequenceName);
				helper.start();
			}
		} else {
			Logger.error(this, "invokeLoad", "Session with short name = \"" + hsrp.getSessionShortName() + "\" was not found");
		}
	}
	
	private class InvokeLoadHelper extends Thread {
		private String sessionName;
		private String sequenceName;

		private InvokeLoadHelper(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		@Override
		public void run() {
			Logger.entry(this, "run", "about to call handler.sendSessionConfigurationSync for session " + sessionName + " and sequence " + sequenceName);
			// Blocks this thread until the synchronous configuration send returns, using the
			// handler's default timeout; a null result is not logged.
			HSIBCommandResult res = handler.sendSessionConfigurationSync(sessionName, handler.getDefaultTimeout(), false, false, true, sequenceName);
			if (res != null) {
				Logger.debug(this, "run", "sendSessionConfigurationSync returned return code: " + res.getReturnCode());
			}
		}
	}	
	
	
	public void stopThread() {
		Logger.entry(this, "stopThread", "entry");
		// The polling and helper loops share isRunning, so both stop after their current
		// iteration; the polling thread may still be waiting in the pipe read and checks the flag
		// when it returns. The ping thread's flag is set, and its stopThread wakes it if it is
		// waiting.
		isRunning = false;
		pingProcessor.isRunning = false;
		pingProcessor.stopThread();
		Logger.exit(this, "stopThread", "exit");
	}

	@Override
	public void finalize() {
		// Lets garbage collection stop the loops if stopThread was never called.
		stopThread();
	}
	
	private class ZOSHyperswapResponseHelper extends Thread {
		
		@Override
		public void run() {
			Logger.entry(this, "run()", "ZOSHyperswapResponseHelper has started");
			while (isRunning) {
				try {
					// New packets come first. The deferred packet is taken only when the main
					// queue is empty and the handler reports no load, swap or purge.
					ZOSHyperswapResponsePacket hsrp = null;
					
					synchronized (hsrpQueue) {
						if (!hsrpQueue.isEmpty()) {
							hsrp = hsrpQueue.remove(0);
						}
					}
					
					if (hsrp == null && !handler.isLoading() && !handler.isSwapping() && !handler.isPurging()) {
						// as long as nothing else is running right now, handle something from the waiting queue
						synchronized(hsrpQueueWaiting){
							if (!hsrpQueueWaiting.isEmpty()) {
								Logger.debug(this, "run()", "processing an element from the waiting queue");
								hsrp = hsrpQueueWaiting.remove(0);
							}
						}
					}
					
					if (hsrp != null) {
						processHSRP(hsrp);
					}
					
					try {
						// The one-second pause runs after every iteration, so a backlog of n
						// packets takes about n seconds to drain; an interrupt only cuts the pause
						// short.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} catch (Exception e) {
					// keep the thread alive despite this exception.
					Logger.exception(this, "run", e);
				}
			}
			Logger.exit(this, "run()", "ZOSHyperswapResponseHelper has been shutdown");
		}
	}
	
	private IZOSCCWPipeWrapper getCCWPipeWrapper() {
		final String METHOD = "getCCWPipeWrapper";
		// Looks the monitor up by ID again and returns its pipe, or logs a warning and returns
		// null when the monitor is gone.
		IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);
		if (monitor == null) {
			Logger.warn(this, METHOD, "Monitor not found for ID:" + zosid);
			return null;
		}
		return monitor.getCCWPipeWrapper();
	}

}
