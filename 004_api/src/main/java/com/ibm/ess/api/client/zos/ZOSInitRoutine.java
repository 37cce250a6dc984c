package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.tools.EnhancedAtomicBoolean;
import com.ibm.ess.api.tools.Logger;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runnable singleton that sends FC_INITIALIZE to the SDM once per reset. It retries while the SDM
 * answers RC_ASCB_TRY_RECONN and publishes the result through returnCode and connection events.
 */
public final class ZOSInitRoutine implements Runnable {
	public static final long SDM_SLEEP_TIME_MS = 5000; // sleep for 5 seconds
	
	private static ZOSInitRoutine zosInitRoutine = null;
	private static Object zOSInitRoutineLock = "zOSInitRoutineLock";
	
	/**
	 * Negative codes mark transient states here. RETURN_CODE_SHUTDOWN has the same value as
	 * RC_SUCCESSFUL, so getReturnCode cannot tell the two apart.
	 */
	public static final int RETURN_CODE_NOT_YET_INITIALIZED = -4;
	public static final int RETURN_CODE_SENT_TO_SDM = -5;
	public static final int RETURN_CODE_SHUTDOWN = 0;
	
	private static AtomicInteger returnCode = new AtomicInteger(RETURN_CODE_NOT_YET_INITIALIZED);
	
	private static AtomicInteger threadID = new AtomicInteger(0);
	
	private static EnhancedAtomicBoolean initRoutineStarted = new EnhancedAtomicBoolean();
	private static EnhancedAtomicBoolean initRoutineFinished = new EnhancedAtomicBoolean();
	
	private static volatile boolean isPlxPresent = true;
	
	private final IZOSCCWPipeWrapper wrapper;
	
	// Coordinate our RRS Initialization and shutdown tasks.
	private static final AtomicBoolean isInitComplete = new AtomicBoolean(false);
	private static final AtomicBoolean isInitStarted = new AtomicBoolean(false);
	private static final Object initWait = new Object();
	
	private static final int INIT_RETRY_COUNT_DEFAULT = 12; 
	private static final String INIT_RETRY_COUNT_PROPERTY = "com.ibm.ess.api.client.zos.native.initRetryCount";
	
	private static final long INIT_RETRY_INTERVAL_DEFAULT = 5000; // 5 seconds	
	private static final String INIT_RETRY_INTERVAL_PROPERTY = "com.ibm.ess.api.client.zos.native.initRetryInterval";
	
	
	private ZOSInitRoutine(IZOSCCWPipeWrapper wrapper) {
		Logger.entry(this, "constructor", "entry");
		this.wrapper = wrapper;
		Logger.exit(this, "constructor", "exit");
	}
	
	@Override
	public void run() {
		Logger.entry(this, "run", "entry");
		
		initializeSDM();
		
		Logger.exit(this, "run", "exit");
	}
	
	private void initializeSDM() {
		// Marking the routine started without sending anything lets getInitRoutine's wait loop
		// finish when z/OS is not in use.
		if (!ZOSCCWPipeWrapper.isUseZOSGlobally()) {
			initRoutineStarted.set(true);
			return;
		}
		
		// only one thread is allowed in this code at a time
		// all of the other threads just set non-blocking boolean and move on to waitForSDMToFinishStartup();
		if (initRoutineStarted.compareAndSet(false, true))
			makeSDMInitCall();
	}
	
	private void makeSDMInitCall() {
		final String METHOD = "makeSDMInitCall()";
		Logger.info(this, METHOD, "SendzOSCommand has started");
		
		// Wait until Shutdown processing is complete.
		while (!isInitStarted.compareAndSet(false, true)) {
			try {
				Logger.debug(this, METHOD, "Waiting for Shutdown in progress to complete...");
				synchronized(initWait) {
					// The flag must be rechecked inside the lock because the finally block below
					// clears it and notifies under the same lock. Without the recheck, a notify
					// landing between the loop test and wait() would be missed and this thread
					// would block forever.
					if (!isInitStarted.compareAndSet(false, true))
						initWait.wait();
					else
						break;
				}
			} catch (InterruptedException e) {
				// Restore interrupted status
				Thread.currentThread().interrupt();
				// Leaves returnCode unchanged and initRoutineStarted true, so no later thread
				// sends FC_INITIALIZE until resetInitialization.
				Logger.exception(this, METHOD, e);
				// since we delayed so long, exit this request so we don't block z/OS.  Probably not ideal, but what else can you do?
				return;
			}
		}
		
		try {
			int retryCount = 0; // Keep track of our retry attempts as reconnect errors are retried for a period of time.
			byte[] zRetBuf = new byte[64]; // buffer for the SDM response
			int initRequest = ZOSSDMConstants.FC_INITIALIZE; // request the initialization of the SDM...
			
			// Set our initial configuration
			returnCode.set(RETURN_CODE_SENT_TO_SDM);	// initialize the return code to initialization of SDM
			ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.fromInt(returnCode.get()));
			// isInitComplete is true only while the request is outstanding, as getInitComplete
			// documents.
			isInitComplete.set(true);
			
			int retVal = wrapper.sendzOSCommand(initRequest, zRetBuf.length, zRetBuf); // ...and save the response code.
			
			if (retVal == ZOSSDMConstants.RC_ASCB_TRY_RECONN) {
				
				// Initialization failure...but may be temporary.  Try repeatedly for a period of time...
				Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
				int maxRetries = PropertyReaderUtils.getProp(props, INIT_RETRY_COUNT_PROPERTY, INIT_RETRY_COUNT_DEFAULT); // allows customer/test to adjust
				long retryInterval = PropertyReaderUtils.getProp(props, INIT_RETRY_INTERVAL_PROPERTY, INIT_RETRY_INTERVAL_DEFAULT); // retry interval, 5 seconds by default
				// There is always at least one retry, even with maxRetries of 0 or less. With the
				// defaults that is 12 retries at 5000 ms each, about 60 seconds of sleep after the
				// first call.
				do {
					try {
						// Waiting interval before contacting z/OS again.
						Thread.sleep(retryInterval);
					} catch (InterruptedException ie) {
						// Restore interrupted status
						Thread.currentThread().interrupt();
						Logger.exception(this, METHOD, ie);
						// Leaves retVal at RC_ASCB_TRY_RECONN, so the PLX flag is kept and 913
						// becomes the return code.
						break;
					}
					
					// Retry our initialization call to z/OS while expected return codes are still being received.
					retVal = wrapper.sendzOSCommand(initRequest, zRetBuf.length, zRetBuf); // ...and save the response code.
									
				} while ((retVal == ZOSSDMConstants.RC_ASCB_TRY_RECONN) && (++retryCount < maxRetries));
			}
			
			isInitComplete.set(false);
			
			// Any other nonzero result marks the PLX absent; nothing in this class sets it back to
			// true.
			if (retVal != ZOSSDMConstants.RC_ASCB_TRY_RECONN && retVal != RETURN_CODE_SHUTDOWN) { // check to ensure we did get a return code back
				setPLXPresent(false);
			}
			
			returnCode.set(retVal);	// make sure the return code is updated correctly after the initialization routine
			ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.fromInt(returnCode.get()));

			Logger.debug(this, METHOD, "sendzOSCommand has completed");
			Logger.info(this, METHOD, ZOSUtility.buildHexTraceStringNoTrailingZeroes(zRetBuf.length, zRetBuf));
						
		} finally {
			// Release any pending requests waiting for the initialization/shutdown to finish.
			synchronized (initWait) {
				// Runs even if sendzOSCommand throws, so threads waiting above are never left
				// blocked.
				isInitStarted.set(false);
				initWait.notifyAll();
			}
		}
	}
	
	protected static final ZOSInitRoutine getZOSInitRoutine() {
		synchronized(zOSInitRoutineLock) {
			return zosInitRoutine;
		}
	}
	
	/**
	 * Only the first wrapper is kept; later wrappers are ignored until resetInitialization.
	 */
	protected static final ZOSInitRoutine createZOSInitRoutine(IZOSCCWPipeWrapper wrapper) {
		synchronized(zOSInitRoutineLock) {
			if (null == zosInitRoutine) {
				zosInitRoutine = new ZOSInitRoutine(wrapper);
			}
		}
		return zosInitRoutine;
	}
	
	public static final boolean doesInitRoutineExist() {
		return getZOSInitRoutine() != null;
	}
	
	protected static final ZOSInitRoutine getInitRoutine(IZOSCCWPipeWrapper wrapper) {
		try {
			// Every call starts a new thread, named ZOSInitRoutine0, ZOSInitRoutine1 and so on.
			// Only the first passes the compareAndSet in initializeSDM; the rest return at once.
			new Thread(createZOSInitRoutine(wrapper), ZOSInitRoutine.class.getSimpleName() + Integer.toString(threadID.getAndIncrement())).start();
		} catch (IllegalThreadStateException itse) {
			// wait for the call coming from the other thread to finish
			while (!initRoutineFinished.waitFor(true)) {
				// do nothing
			}
			return getZOSInitRoutine();
		}
		// wait for the thread to start our initialization call
		while (!initRoutineStarted.waitFor(true)) {
			// do nothing
		}
		
		// wait the recommended time for SDM to finish initializing before we go on and query that returnCode
		waitForSDMToFinishStartup();
		// Set after a fixed sleep that does not wait for the SDM reply. While retries are still
		// running, getReturnCode can still give RETURN_CODE_SENT_TO_SDM after this returns.
		initRoutineFinished.set(true);
		return getZOSInitRoutine();
	}
	
	private static void waitForSDMToFinishStartup() {
		try {
			Thread.sleep(getSDMSleepTime());
		} catch (InterruptedException e) {
			// don't care
		}
	}
	
	//protected access to mock/modify the behavior and speed up the test case
	protected static long getSDMSleepTime() {
		return SDM_SLEEP_TIME_MS;
	}
	
	/**
	 * This method can be used to reset our static variables.
	 */
	public static final void resetInitialization() {
		// Lets the next getInitRoutine send FC_INITIALIZE again. isPlxPresent, isInitStarted and
		// threadID are not reset.
		ZOSCCWPipeWrapper.clearInstance();
		zosInitRoutine = null;
		initRoutineFinished.set(false);
		initRoutineStarted.set(false);
		returnCode.set(RETURN_CODE_NOT_YET_INITIALIZED);
		ZOSConnectionEventManager.eventOccurred(ConnectionErrorReason.fromInt(returnCode.get()));
	}
	
	/**
	 * This method will set the state of whether the PLX is currently active...
	 * @param plxPresent - true if it is active
	 */
	public static void setPLXPresent(boolean plxPresent) {
		isPlxPresent = plxPresent;
	}
	
	/**
	 * This method will return whether the PLX is currently active...
	 * @return true (default) if it is active
	 */
	public static boolean isPLXPresent() {
		return isPlxPresent;
	}
	
	/**
	 * This method will return the return code received from the SDM initialization.
	 * @return	int	return code from SDM initialization.
	 * 				Negative values are generated internally to indicate when we are in a transient state.
	 * 				Positive values represent actual return codes received when initializing the SDM.
	 * 				ZERO is the documented value if the SDM returns a successful initialization request.
	 */
	public static int getReturnCode() {
		return returnCode.get();
	}

	/**
	 * This method will return the completion status of the SDM initialization.
	 * @return	boolean	true - If currently processing an SDM initialization request.
	 * 					false - If it has completed an SDM initialization request.
	 */
	public static boolean getInitComplete() {
		return isInitComplete.get();
	}

}
