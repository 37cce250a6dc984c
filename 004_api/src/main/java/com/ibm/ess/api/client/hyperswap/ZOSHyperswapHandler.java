/*
 * Sends hyperswap commands for one host connection over its CCW pipe and, for the synchronous
 * variants, waits for the matching response packet. Each synchronous send registers an
 * HSIBCommandResult in syncCommands under the request token held in the command buffer. It then
 * sends the buffer on a helper thread and waits until completeCommand or failPendingCommands marks
 * that result finished. Finished results go to the hyperswap manager, which decides enablement and
 * handles load success or failure. Load, swap and purge are kept as mutually exclusive state
 * flags. Swap direction is found with load tests in each direction, confirmed by SDM load tests
 * built from the load buffer.
 */
package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance is bound to one ZOSID, and every pipe lookup resolves the connection through
 * ZOSConnectionManager using that ID. The constructors start a response handler thread, so an
 * instance holds a running thread until shutdown is called.
 */
public class ZOSHyperswapHandler implements HSIBConstants {

    public static final String TIMEOUT_PROPERTY = "com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.timeout";
    public static final String SUS_TIMEOUT_PROPERTY = "com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler.ZOSHyperswapHandler.sus_timeout";

    /**
     * An SDM load test buffer begins with a 4-byte element count, padded to 16 bytes, followed by
     * 76-byte elements.
     */
    private static final int SDM_LOAD_TEST_HEADER_SIZE = 16;

    /**
     * The request token is the 8 bytes at offsets 64 to 71 of every command buffer, so any buffer
     * shorter than 72 bytes has no token.
     */
    private static final int SESSION_REQUEST_TOKEN_START = 64;

    // load array
    private static final int SSID_COUNT_INDEX = 36;
    /**
     * The load buffer has a 92-byte header, with the SSID count at offset 36, and then that many
     * 84-byte SSID elements. The swap array starts right after them.
     */
    private static final int SSID_ARRAY_HEADER_SIZE = 92;
    private static final int SSID_ARRAY_ELEMENT_SIZE = 84;

    // swap array
    private static final int SWAP_ARRAY_HEADER_SIZE = 48;
    /**
     * The swap array has a 48-byte header holding the pair count, followed by one 92-byte element
     * per swap pair.
     */
    private static final int SWAP_ARRAY_ELEMENT_SIZE = 92;

    /**
     * The pair count sits at offset 36 of the swap array header. Inside each swap element, the
     * source device data starts at offset 24 and the target device data starts at offset 56.
     */
    private static final int SWAP_ARRAY_COUNT_INDEX = 36;
    private static final int SOURCE_NED_INDEX = 24;
    private static final int TARGET_NED_INDEX = 56;

    /**
     * Holds the pairs of the last load that timed out, until getTimedOutPairs hands them over. It
     * is guarded by timeOutPairsLock.
     */
    private List<?> timedOutPairs = null;
    private final Object timeOutPairsLock = new Object();

    private final Object enabledLock = new Object();
    /**
     * isHsibEnabled caches the last ping answer. hasHsibEnabledBeenSet records whether that cache
     * has been filled since creation or since the last reset.
     */
    private final AtomicBoolean isHsibEnabled = new AtomicBoolean(false);
    private final AtomicBoolean hasHsibEnabledBeenSet = new AtomicBoolean(false);

    public IZOSHyperswapManager hyperswapManager;
    private ZOSHyperswapResponseHandler responseHandler;

    /**
     * Commands still awaiting a response, keyed by request token. Hashtable locks on its own
     * monitor, so the blocks that synchronize on this map are atomic with its single calls.
     */
    private Map<Long, HSIBCommandResult> syncCommands = new Hashtable<Long, HSIBCommandResult>();
    /**
     * Both values are milliseconds, because they are added to System.currentTimeMillis. 900000 is
     * 15 minutes and 120000 is 2 minutes. sus_timeout is used only by suspendHS.
     */
    private long defaultTimeout = 900000;
    private long sus_timeout = 120000;

    /**
     * Cap on automatic doubling. Starting from 900000, one timeout raises defaultTimeout to
     * 1800000, after which the check against this cap stops any further doubling.
     */
    private static final long MAX_TIMEOUT = 1800000;

    // state that is set and checked synchronized to handlerstatelock when getting state
	private volatile boolean isLoading = false;
	private volatile boolean isSwapping = false;
	private volatile boolean isPurging = false;

    /**
     * Set only by the constructor that takes explicit timeouts. It turns off the timeout doubling
     * in sendHISBCommandSync.
     */
    private boolean overrideDefaultTimeout = false;

    private final ZOSID zosid;

    /**
     * Returned by reference, so callers can compareAndSet it to let only one swap be processed.
     * The setter replaces the whole object.
     */
    private AtomicBoolean swapStartedProcessing = new AtomicBoolean(false);
    private volatile boolean supportsZOSHardenedFreeze = false;
    private volatile boolean hasSetSupport = false;
    private volatile boolean supportsAvoidFullCopy = false;

	private final Object handlerstatelock = new Object();
	
    /**
     * Uses the default timeouts, so timeout doubling stays enabled. The response handler is given
     * this handler and the manager before its thread starts.
     */
    public ZOSHyperswapHandler(IZOSHyperswapManager manager, ZOSID zosid) {
        this.zosid = zosid;
        hyperswapManager = manager;
        responseHandler = new ZOSHyperswapResponseHandler(this, manager, zosid);
        responseHandler.start();
    }

    /**
     * Fixes both timeouts and sets overrideDefaultTimeout, so defaultTimeout never grows after a
     * timeout.
     */
    public ZOSHyperswapHandler(IZOSHyperswapManager manager, ZOSID zosid, long defaultTimeout, long sus_timeout) {
        this.zosid = zosid;
        hyperswapManager = manager;
        this.defaultTimeout = defaultTimeout;
        this.sus_timeout = sus_timeout;
        overrideDefaultTimeout = true;
        responseHandler = new ZOSHyperswapResponseHandler(this, manager, zosid);
        responseHandler.start();
    }

    /**
     * Sends a FICON discover query for the given volumes with policy 0. It returns a result with
     * code -92 when the manager supplies no configuration or no buffer.
     */
    public HSIBCommandResult sendFiconChannelPathQuerySync(String[] essVolIDs, long timeout) {
        String METHOD = "sendFiconChannelPathQuerySync";
        byte policy = 0;

        ZOSHyperswapSessionConfiguration config = hyperswapManager.getDeviceConfiguration(essVolIDs, policy);

        if (config == null)
        {
            return new HSIBCommandResult(-92);
        }

        byte[] buffer = config.getOutputBuffer();
        if (buffer == null)
        {
            return new HSIBCommandResult(-92);
        }

        // callerHasLock is false, so if the manager is asked to determine enablement, it is told
        // the caller holds no lock.
        HSIBCommandResult results = sendHISBCommandSync(ZOS_FICON_HDS_DISCOVER_QUERY, buffer.length, buffer, timeout, false);

        int returnCode = results.getReturnCode();
        // Set the buffer into the config object
        config.setOutputBuffer(buffer);
        config.setReturnCode(returnCode);
        
        Logger.info(this, METHOD, "returnCode = " + returnCode);

        if (results.getResults() != null) {
            Logger.info(this, METHOD, "results.getResults().getReturnCode() = " + results.getResults().getReturnCode());
        }
        else
        {
            Logger.error(this, METHOD, "results were null");
        }
        
        return results;
    }

    public HSIBCommandResult sendSessionConfigurationSync(String sessionName, long timeout, boolean preparedOnly, String sequenceName) {
        return sendSessionConfigurationSync(sessionName, timeout, preparedOnly, false, false, sequenceName);
    }

    /**
     * Marks the handler as loading for the whole call, which also clears the swapping and purging
     * flags, and clears loading again on every return path. A configuration or buffer that is
     * missing yields code -100 before anything is sent.
     */
    public HSIBCommandResult sendSessionConfigurationSync(String sessionName, long timeout, boolean preparedOnly, boolean callerHasLock, boolean externalLoadRequest, String sequenceName)
    {
        String METHOD = "sendSessionConfigurationSync";
        setLoading(true);
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        ZOSHyperswapSessionConfiguration config = hyperswapManager.getSessionConfiguration(sessionName, policy, preparedOnly, externalLoadRequest, sequenceName);
        if (config == null)
        {
            setLoading(false);
        	Logger.exit(this, METHOD, "config is null, returning error -100");
            return new HSIBCommandResult(-100);
        }

        byte[] buffer = config.getOutputBuffer();
        if (buffer == null)
        {
            setLoading(false);
        	Logger.exit(this, METHOD, "buffer is null, returning error -100");
            return new HSIBCommandResult(-100);
        }
        
        // The timeout applies to the wait for the response packet. The send itself waits up to
        // defaultTimeout.
        HSIBCommandResult results = sendHISBCommandSync(ZOS_LOAD_CONFIGURATION_CODE, buffer.length, buffer, timeout, callerHasLock);

        // Drops response packets that were queued while the load was in flight. The lock is the
        // queue object itself.
        synchronized(responseHandler.hsrpQueueWaiting)
        {
            responseHandler.hsrpQueueWaiting.clear();
        }

        int returnCode = results.getReturnCode();
        // Set the buffer into the session config object and also set the return code
        config.setOutputBuffer(buffer);
        config.setReturnCode(returnCode);
         
        Logger.info(this, METHOD, "returnCode = " + returnCode);
        if (results.getResults() != null)
        {
            Logger.info(this, METHOD, "results.getResults().getReturnCode() = " + results.getResults().getReturnCode());
        }

        // Outcome handling: a successful load is reported to the manager; a timed-out load stores
        // its pairs for getTimedOutPairs and returns early; any other nonzero code goes to
        // processLoadError. A zero code that is still not a successful load is only logged.
        if (results.isSuccessfulLoad())
        {
        	Logger.debug(this, METHOD, "calling configSucessfulEvent");
            hyperswapManager.configSucessfulEvent(sessionName, config.getPairs(), results.getResults(), sequenceName);
        	Logger.debug(this, METHOD, "done calling configSucessfulEvent");
        }
        else if (returnCode != 0)
        {
            try
            {
                if (returnCode == HSIBCommandResult.TIMED_OUT)
                {
                    // Loading is cleared before the early return, because the setLoading(false) at
                    // the end of the method is skipped on this path.
                    setLoading(false);
                    //Timed Out Set all tracks to error
                	synchronized (timeOutPairsLock)
                    {
                        // Overwrites any earlier set not yet collected, so only the most recent
                        // timed-out load's pairs are kept.
                        timedOutPairs = config.getPairs();
                    }
                    
                    return results;
                }
                
                hyperswapManager.processLoadError(config, zosid, results, sequenceName);
            }
            catch (UnsupportedEncodingException e) {
            	Logger.exception(this, METHOD, e);
            }
            catch (IllegalArgumentException e) {
            	Logger.exception(this, METHOD, e);
            }
        }
        else
        {
            Logger.error(this, METHOD, "check determineHyperswapEnablement for details.");
        }

        setLoading(false);
        
        return results;
    }
    
    public HSIBCommandResult sendSessionConfigurationSync(String sessionName, long timeout, String sequenceName)
    {
    	return sendSessionConfigurationSync(sessionName, timeout, false, false, false, sequenceName);
    }

    /**
     * Fire-and-forget variant: it returns the raw pipe return code (100 when no pipe is found) and
     * registers no token, so any response is not tied to a waiting caller.
     */
    public int sendEnableHSIB(String sessionName, String sequenceName) {
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer = hyperswapManager.getEnableHyperswapBuffer(sessionName, policy, sequenceName);
        return sendHISBCommand(ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE, buffer.length, buffer);
    }

    public HSIBCommandResult sendEnableHSIBSync(String sessionName, long timeout, String sequenceName) {
        return sendEnableHSIBSync(sessionName, timeout, false, sequenceName);
    }

    /**
     * The buffer is built with the session's policy bits. It is then sent and waited on like every
     * other synchronous command.
     */
    public HSIBCommandResult sendEnableHSIBSync(String sessionName, long timeout, boolean callerHasLock, String sequenceName) {
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer =  hyperswapManager.getEnableHyperswapBuffer(sessionName, policy, sequenceName);
        return sendHISBCommandSync(ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE, buffer.length, buffer, timeout, callerHasLock);
    }

    public int sendDisableHSIB(String sessionName, String sequenceName) {
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer = hyperswapManager.getDisableHyperswapBuffer(sessionName, policy, sequenceName);
        return sendHISBCommand(ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE, buffer.length, buffer);
    }

    public HSIBCommandResult sendDisableHSIBSync(String sessionName, long timeout, String sequenceName) {
        return sendDisableHSIBSync(sessionName, timeout, false, sequenceName);
    }

    public HSIBCommandResult sendDisableHSIBSync(String sessionName, long timeout, boolean callerHasLock, String sequenceName) {
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer =  hyperswapManager.getDisableHyperswapBuffer(sessionName, policy, sequenceName);
        return sendHISBCommandSync(ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE, buffer.length, buffer, timeout, callerHasLock);
    }

    public int sendPerformSwap(String sessionName, String sequenceName) {
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer = hyperswapManager.getPerformSwapBuffer(sessionName, policy, sequenceName);
        return sendHISBCommand(ZOS_SWAP_CONFIGURATION_CODE, buffer.length, buffer);
    }

    public HSIBCommandResult sendPerformSwapSync(String sessionName, long timeout, String sequenceName) {
        return sendPerformSwapSync(sessionName, timeout, false, sequenceName);
    }

    /**
     * The swapping flag is set before the buffer is built and cleared after the wait, so
     * isSwapping reports true for the whole send and response wait.
     */
    public HSIBCommandResult sendPerformSwapSync(String sessionName, long timeout, boolean callerHasLock, String sequenceName) {
        setSwapping(true);
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer = hyperswapManager.getPerformSwapBuffer(sessionName, policy, sequenceName);
        HSIBCommandResult result = sendHISBCommandSync(ZOS_SWAP_CONFIGURATION_CODE, buffer.length, buffer, timeout, callerHasLock);
        setSwapping(false);
        return result;
    }
    
    /**
     * Sets purging for the call, which clears loading and swapping. useOldHSConfigName and the
     * purge type only affect how the manager builds the buffer.
     */
    public HSIBCommandResult sendPurgeConfigurationSync(String sessionName, long timeout, IZOSHyperswapManager.PurgeType pt, String sequenceName, boolean useOldHSConfigName) {
        setPurging(true);
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer = hyperswapManager.getPurgeConfigurationBuffer(sessionName, policy, pt, sequenceName, useOldHSConfigName);
        HSIBCommandResult result = sendHISBCommandSync(ZOS_PURGE_CONFIGURATION_CODE, buffer.length, buffer, timeout);
        setPurging(false);
        return result;
    }

    /**
     * Sends on the calling thread with no response tracking. It returns 100 when the connection
     * has no pipe. For load and direction commands with a nonzero code, the buffer is logged after
     * the send.
     */
    private int sendHISBCommand(int functionCode, int bufferLength, byte[] buffer) {
        IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
        if (zosCCWPipeWrapper == null) {
            return 100;
        }
        int retCode = zosCCWPipeWrapper.sendzOSCommand(functionCode, bufferLength, buffer);
        Logger.info(this, "sendHSIBCommand", "return code = " + retCode);
        if (retCode != 0) {
            if (functionCode == ZOS_LOAD_CONFIGURATION_CODE || functionCode == ZOS_HSIB_GET_DIRECTION) {
                Logger.info(this, "sendHSIBCommand", "Load output buffer: 0x" + ByteArrayConverter.buildCCWInfoString(buffer));
            }
        }
        return retCode;
    }

    private HSIBCommandResult sendHISBCommandSync(int functionCode, int bufferLength, byte[] buffer, long timeout) {
        return sendHISBCommandSync(functionCode, bufferLength, buffer, timeout, false);
    }

    /**
     * The token is registered before sending, so a response that arrives during the send can still
     * find its result. The first wait, bounded by defaultTimeout, covers only the pipe call on the
     * helper thread. The second wait, bounded by the timeout argument, covers the arrival of the
     * response packet.
     */
    public HSIBCommandResult sendHISBCommandSync(int functionCode, int bufferLength, byte[] buffer, long timeout, boolean callerHasLock) {
        String METHOD = "sendHSIBCommandSync";
        // A buffer too short to hold a token yields -1, so all such commands share the key -1 in
        // syncCommands.
        long token = getSessionRequestToken(buffer);
        Long lToken = new Long(token);
        HSIBCommandResult result = new HSIBCommandResult(functionCode, bufferLength, buffer);
        
        syncCommands.put(lToken, result);

        SendHSIBCommandHelper helper = new SendHSIBCommandHelper(functionCode, bufferLength, buffer);

        int retCode;
        // The loop checks finished while holding the helper's monitor, and run() sets finished and
        // notifies under the same monitor. A send that ends before the first wait therefore cannot
        // lose its notification.
        synchronized(helper)
        {
            long endTime = System.currentTimeMillis() + defaultTimeout;
            // Math.max keeps the first wait positive. After each wake-up, whether from a notify, a
            // timeout, a spurious wake-up or an ignored interrupt, the remaining time is
            // recomputed from endTime.
            long waitTime = Math.max(1,endTime - System.currentTimeMillis());

            while(!helper.isFinished() && waitTime > 0)
            {
                try{
                    helper.wait(waitTime);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }

                waitTime = endTime - System.currentTimeMillis();
            }

            if (helper.finished)
            {
                retCode = helper.getReturnCode();
            }
            else
            {
                // A send still running at this point is reported as timed out and removed from
                // syncCommands. The helper thread is left to finish on its own.
                retCode = HSIBCommandResult.TIMED_OUT;
                syncCommands.remove(lToken);

            }
        }

        Logger.info(this, METHOD, "functionCode = " + functionCode + " (" + ZOSHyperswapResponsePacket.getFunctionCodeString(functionCode) + "), token = " + token + ", return code = " + retCode);

        result.setReturnCode(retCode);
        // A nonzero send code normally returns at once, with no wait for a response. Two cases
        // still go on to wait: code 0x39d on a FICON query, and code 908 on a direction command.
        if (retCode != 0 && !checkForFailedLinkStatusSync(retCode, functionCode))
        {
            if ((functionCode == ZOS_HSIB_GET_DIRECTION) && (retCode == 908))
            {
                 /*
                  * same behavior expected for loadTest command if the hsibEnabled flag is currently on and
                  * we get back a 908 --> device is not recognized by hyperswap.
                  *
                  * use same wait time logic as is done for the successful case
                  */
            }
            else
            {
                syncCommands.remove(lToken);
                result.setFinished(true);
                return result;
            }
        }
        Logger.info(this, METHOD, "callWait for " + timeout);
        result.callWait(timeout);

        // Doubling happens only when the caller passed exactly defaultTimeout, the timeouts were
        // not fixed at construction, and the cap is not yet reached. Example: a timed-out call
        // with 900000 raises the default to 1800000, and later timeouts only log.
        if (!overrideDefaultTimeout && timeout == defaultTimeout && result.getReturnCode() == HSIBCommandResult.TIMED_OUT && defaultTimeout < MAX_TIMEOUT)
        {
            defaultTimeout *= 2;
            syncCommands.remove(lToken);
        	Logger.info(this, METHOD, "Timeout occurred - raising timeout:" + defaultTimeout);
        }
        else if(result.getReturnCode() == HSIBCommandResult.TIMED_OUT)
        {
        	Logger.error(this, METHOD, "Timeout occurred: " + defaultTimeout);
            syncCommands.remove(lToken);
        }
        
        ZOSHyperswapResponsePacket hsrp = result.getResults();

        // Load test, ping and link status responses are excluded, as are responses with a nonzero
        // plxRC. All other responses make the manager re-evaluate HSIB enablement, and it is told
        // whether the caller holds the lock.
        if (hsrp != null && hsrp.getPlxRC() == 0 && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LOAD_TEST && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_PING_RESPONSE && hsrp.getResponseCode() != HSRP_RESPONSE_CODE_LINK_STATUS)
        {
            result.getResults().setCallerHasLock(callerHasLock);
            hyperswapManager.determineHSIBEnablement(result.getResults(), this);
        }

        return result;
    }

    /*
     * status of link checking
     */
    private boolean checkForFailedLinkStatusSync(int retCode, int functionCode) {
        // Only this pair of codes counts. Every other combination returns false and follows the
        // normal nonzero-code path.
        if (retCode == 0x39d && functionCode == ZOS_FICON_HDS_DISCOVER_QUERY)
        {
            return true;
        }
        return false;
    }

    /**
     * Runs one pipe send on its own thread, so the caller can stop waiting after defaultTimeout.
     * The thread starts in the constructor.
     */
    private class SendHSIBCommandHelper extends Thread
    {
        private int functionCode;
        private int bufferLength;
        private byte[] buffer;
        private volatile boolean finished;
        /**
         * Stays at 100 when no pipe is found, which matches the code returned by sendHISBCommand
         * in that case.
         */
        private int retCode = 100;

        private SendHSIBCommandHelper(int functionCode, int bufferLength, byte[] buffer)
        {
            this.functionCode = functionCode;
            this.bufferLength = bufferLength;
            this.buffer = buffer;
            finished = false;

            start();
        }

        protected boolean isFinished()
        {
            return finished;
        }

        protected int getReturnCode()
        {
            return retCode;
        }

        public void run()
        {
            String METHOD = "SendHSIBCommandHelper.run()";

            try
            {
                IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();

            	Logger.debug(this, METHOD, "Load output buffer: 0x" + ByteArrayConverter.buildCCWInfoString(buffer));
                if (zosCCWPipeWrapper == null)
                {
                	Logger.error(this, METHOD, "The ccw pipe wrapper was null!");
                	return;
                }

                retCode = zosCCWPipeWrapper.sendzOSCommand(functionCode, bufferLength, buffer);
            	if (functionCode == ZOS_LOAD_CONFIGURATION_CODE || functionCode == ZOS_HSIB_GET_DIRECTION)
                {
            		Logger.debug(this, METHOD, "Load output buffer: 0x" + ByteArrayConverter.buildCCWInfoString(buffer));
                }
             }
            finally
            {
                // finished is set in finally, so a wait ends even if the send throws. Otherwise
                // the waiter would sit until defaultTimeout and report a timeout.
                synchronized(this)
                {
                    finished = true;
                    notifyAll();
                }
            }
        }
    }

    private long getSessionRequestToken(byte[] buffer) {
        if (buffer.length < 72) {
            return -1;
        }

        byte[] tokenBytes = new byte[8];
        // Copies bytes 64 to 71 and converts them to a long with ByteArrayConverter.
        System.arraycopy(buffer, SESSION_REQUEST_TOKEN_START, tokenBytes, 0, 8);

        return ByteArrayConverter.getLongFromByteArray(tokenBytes);
    }

    /**
     * Delivers a response packet to the waiting command with the same request token. The lookup
     * and removal happen under the map's lock, so failPendingCommands cannot finish the same
     * result twice. It returns false when no command is waiting, for example after a timeout
     * removed it.
     */
    protected boolean completeCommand(ZOSHyperswapResponsePacket hsrp) {
        String METHOD = "completeCommand";

        Long lRequestToken = new Long(hsrp.getRequestToken());

        synchronized (syncCommands) {
            if (syncCommands.containsKey(lRequestToken)) {
                HSIBCommandResult result = syncCommands.get(lRequestToken);
                syncCommands.remove(lRequestToken);
                // The packet and finished flag are set under the result's monitor before
                // notifyAll. This lets a thread waiting in callWait see both values when it wakes.
                synchronized (result) {
                    result.setHSRP(hsrp);
                    result.setFinished(true);
                    result.notifyAll();
                }
            	Logger.info(this, METHOD, "returnValue = true");
                return true;
            }
        }

        Logger.exit(this, METHOD, "returnValue = false");
        return false;
    }

    /**
     * Checks without the map lock, so the answer can change before completeCommand runs. Token 0
     * never matches.
     */
    protected boolean wouldCompleteCommand(ZOSHyperswapResponsePacket hsrp) {
        String METHOD = "wouldCompleteCommand";
        Long lRequestToken = new Long(hsrp.getRequestToken());

        if (lRequestToken.longValue() != 0 && syncCommands.containsKey(lRequestToken)) {
    		Logger.debug(this, METHOD, "returnValue = true");
            return true;
        }
		Logger.debug(this, METHOD, "returnValue = false");
        return false;

    }


    /**
     * isHSIBEnabled()
     *
     * Send ping command to zOS to find out if HSIB is enabled
     *
     * @return boolean
     */
    public boolean isHSIBEnabled(long timeout) {
    	String METHOD = "isHSIBEnabled(long)";
        Logger.entry(this, METHOD, "timeout: " + timeout);
        // Uses the ping buffer that takes no session. The timeout bounds only the wait for the
        // response.
        byte[] buffer = hyperswapManager.getPingHSIBBuffer();
    	Logger.info(this, METHOD,"Send a ping to IOS to determine if HSIB is enabled");
    	HSIBCommandResult res = sendHISBCommandSync(ZOS_PING_CODE, buffer.length, buffer, timeout);
        if(res != null && res.getResults() != null)
        {
        	// The cached flag follows the ping response's return code. A missing response clears
        	// the cache to false.
        	boolean value = (res.getResults().getReturnCode() == 0);
        	isHsibEnabled.set(value);
        	return value;
        }
        else
        {
        	Logger.info(this, METHOD, "the result returned from the ping was null...returning hsibenabled as false");
		}
    	isHsibEnabled.set(false);
		return false;
    }

    private boolean isLoaded(ZOSHyperswapResponsePacket hsrp) {
        // True when bit 0x20000000 of the session status flags is clear.
        return (hsrp.getSessionStatusFlags() & 0x20000000) == 0;
    }
    
    /*
     * Sends "ping"; more accurately, sends command code 150
     * to see if hyperswap is enabled.
     */
    public HSIBCommandResult pingHSIB(String sessionName, long timeout, String sequenceName) {
        // Unlike isHSIBEnabled, this returns the raw result and leaves the cached enablement flag
        // unchanged.
        byte[] buffer = hyperswapManager.getPingHSIBBuffer(sessionName, sequenceName);
        HSIBCommandResult res = sendHISBCommandSync(ZOS_PING_CODE, buffer.length, buffer, timeout);
        return res;
    }

    /**
     * getHyperswapDirection()
     *
     * Send load test commands to zOS to determine hyperswap direction
     *
     * @param sessionName
     * @param timeout
     * @param origDirection
     * @param sequenceName
     * @return the determined direction
     */
    public boolean getHyperswapDirectionSync(String sessionName, long timeout, boolean origDirection, String sequenceName) {
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        byte[] buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, origDirection, sequenceName, false);
        // Keeps an untouched copy of the request bytes, so runSDMLoadTest parses the load buffer
        // as built, whatever the send does to the array it was handed.
        byte[] origBuffer = new byte[buffer.length];
        System.arraycopy(buffer, 0, origBuffer, 0, buffer.length);

        Logger.entry(this, "getHyperswapDirectionSync", "original direction = " + origDirection + ", sessionName = " + sessionName);

        // load test in the original direction
        HSIBCommandResult res = sendHISBCommandSync(ZOS_HSIB_GET_DIRECTION, buffer.length, buffer, timeout);
        ZOSHyperswapResponsePacket hsrpDir1 = res.getResults();

        Logger.debug(this, "getHyperswapDirectionSync", "hsrp = " + hsrpDir1);
        if (hsrpDir1 == null)
        {
            ByteArrayConverter.traceHexArray(this, res.getBufferLength(), res.getBuffer());
        }

        // scanForReversedLoad returns false for a null packet, so dir1Rev can only be true when a
        // response arrived.
        boolean dir1Rev = scanForReversedLoad(hsrpDir1);

        if (hsrpDir1 != null && dir1Rev) {
            // if dir1 is successful and found reversed
            // try the opposite direction
            Logger.debug(this, "getHyperswapDirectionSync", "Checking opposite direction: " + !origDirection);

            buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, !origDirection, sequenceName, false);
            res = sendHISBCommandSync(ZOS_HSIB_GET_DIRECTION, buffer.length, buffer, timeout);
            ZOSHyperswapResponsePacket hsrpDir2 = res.getResults();

            Logger.debug(this, "getHyperswapDirectionSync", "2nd getDirection: hsrp = " + hsrpDir2);
            boolean dir2Rev = scanForReversedLoad(hsrpDir2);

            Logger.debug(this, "getHyperswapDirectionSync", "Reversed Load results: target online = " + dir1Rev + ", source online = " + dir2Rev);

            if (hsrpDir2 != null && !dir2Rev)
            {
                // no reversed load in the opposite direction, so that one is correct
                Logger.debug(this, "getHyperswapDirectionSync", "2nd direction successful exit = " + !origDirection);
                return !origDirection;
            }
            else if (hsrpDir2 != null)
            {
                // reversed load found in both directions
                Logger.debug(this, "getHyperswapDirectionSync", "found reversed load, returning = " + origDirection);
                return origDirection;
            }

            ByteArrayConverter.traceHexArray(this, res.getBufferLength(), res.getBuffer());
            Logger.debug(this, "getHyperswapDirectionSync", "found reversed load, returning = " + origDirection);
            return !origDirection;
        }
        else if (hsrpDir1 != null)
        {
            // The 1st direction checks out -- confirm it with an SDM load test
            Logger.debug(this, "getHyperswapDirectionSync", " First direction sucessful --- running SDM load test to confirm direction.");
            boolean retValue = runSDMLoadTest(sessionName, timeout, origDirection, origBuffer);
            Logger.exit(this, "getHyperswapDirectionSync", "exit = " + retValue);
            return retValue;
        }
        else
        {
            boolean retValue = runSDMLoadTest(sessionName, timeout, origDirection, origBuffer);
            Logger.exit(this, "getHyperswapDirectionSync", "exit = " + retValue);
            return retValue;
        }
    }

    /**
     * Pulls each swap pair's source and target device data from the load buffer and sends them as
     * SDM load tests. It returns origDirection unless exactly one side reports an online device:
     * only the source online gives origDirection, only the target online gives !origDirection.
     */
    private boolean runSDMLoadTest(String sessionName, long timeout, boolean origDirection, byte[] buffer) {
        Logger.entry(this, "runSDMLoadTest", "entry");

        // get to the Load LSS SDM buffer so that we can parse the sequence numbers and SSIDs therein
        int ssidCount = getIntegerFromPortionOfByteArray(buffer, SSID_COUNT_INDEX);
        // Example: with 2 SSIDs, the swap array starts at 92 + 84*2 = 260. Its pair count is read
        // at 296, and the first element begins at 260 + 48 = 308.
        int arrayOffset = SSID_ARRAY_HEADER_SIZE + (SSID_ARRAY_ELEMENT_SIZE * ssidCount);
        int swapArrayCount = getIntegerFromPortionOfByteArray(buffer, arrayOffset + SWAP_ARRAY_COUNT_INDEX);
        arrayOffset += SWAP_ARRAY_HEADER_SIZE;

        List<SDMLoadTestElement> sdmLoadTestElements = new LinkedList<SDMLoadTestElement>();
        boolean srcOnline = false;
        boolean tgtOnline = false;

        for (int i = 0; i < swapArrayCount; i++) {
            try {
                // For the element at 308: the source sequence number is the 5 bytes at 335,
                // decoded with the Cp1047 charset. The source SSID is at 358, the LSS at 361 and
                // the CCA at 363. The target fields use the same positions shifted by 32, giving
                // 367, 390, 393 and 395.
                String srcSequenceNumber = ZOSHyperswapResponsePacket.buildStringFromPortionOfByteArray(buffer, arrayOffset + SOURCE_NED_INDEX + 3, 5, "Cp1047");
                String tgtSequenceNumber = ZOSHyperswapResponsePacket.buildStringFromPortionOfByteArray(buffer, arrayOffset + TARGET_NED_INDEX + 3, 5, "Cp1047");
                short srcSSID = ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(buffer, arrayOffset + SOURCE_NED_INDEX + 26);
                short tgtSSID = ZOSHyperswapResponsePacket.getShortFromPortionOfByteArray(buffer, arrayOffset + TARGET_NED_INDEX + 26);
                byte srcLss = buffer[arrayOffset + SOURCE_NED_INDEX + 5 + 24];
                byte tgtLss = buffer[arrayOffset + TARGET_NED_INDEX + 5 + 24];
                byte srcCca = buffer[arrayOffset + SOURCE_NED_INDEX + 5 + 26];
                byte tgtCca = buffer[arrayOffset + TARGET_NED_INDEX + 5 + 26];

                SDMLoadTestElement srcSLTE = new SDMLoadTestElement(srcSequenceNumber, srcSSID, srcLss, srcCca);
                SDMLoadTestElement tgtSLTE = new SDMLoadTestElement(tgtSequenceNumber, tgtSSID, tgtLss, tgtCca);

                // Source and target are added in turn, so inside each batch even positions are
                // sources and odd positions are targets. sendSDMLoadTest relies on this order.
                sdmLoadTestElements.add(srcSLTE);
                sdmLoadTestElements.add(tgtSLTE);

                arrayOffset += SWAP_ARRAY_ELEMENT_SIZE;

                // 256 swap pairs in each load test
                if (i % 256 == 255 || i == swapArrayCount - 1) {
                    SDMLoadTestResult res = sendSDMLoadTest(sdmLoadTestElements);
                    srcOnline = srcOnline || res.getSrcOnline();
                    tgtOnline = tgtOnline || res.getTgtOnline();

                    sdmLoadTestElements.clear();
                }

                // Once both sides are online, the result is origDirection no matter what later
                // batches return, so the rest of the pairs are not sent.
                if (srcOnline && tgtOnline) {
                    break;
                }
            }
            catch (IllegalArgumentException e)
            {
                Logger.exception(this, "runSDMLoadTest", e);
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.exception(this, "runSDMLoadTest", e);
            }
        }

        Logger.info(this, "runSDMLoadTest", "srcOnline = " + srcOnline);
        Logger.info(this, "runSDMLoadTest", "tgtOnline = " + tgtOnline);

        if (srcOnline && !tgtOnline) {
            Logger.debug(this, "runSDMLoadTest", "exit + direction = " + origDirection);
            return origDirection;
        } else if (tgtOnline && !srcOnline) {
            Logger.debug(this, "runSDMLoadTest", "exit + direction = " + !origDirection);
            return !origDirection;
        }

        Logger.exit(this, "runSDMLoadTest", "exit");
        return origDirection;
    }

    private class SDMLoadTestResult {
        private boolean srcOnline = false;
        private boolean tgtOnline = false;

        private SDMLoadTestResult(boolean srcOnline, boolean tgtOnline) {
            this.srcOnline = srcOnline;
            this.tgtOnline = tgtOnline;
        }

        private boolean getSrcOnline() {
            return srcOnline;
        }

        private boolean getTgtOnline() {
            return tgtOnline;
        }
    }

    /**
     * Sent straight on the pipe, not through sendHISBCommandSync, so no token is registered and no
     * response packet is awaited. The per-element results are read back from the same array after
     * the call returns.
     */
    private SDMLoadTestResult sendSDMLoadTest(List<SDMLoadTestElement> sdmLoadTestElements) {
        // calc length of command
        byte[] sendBuffer = new byte[sdmLoadTestElements.size() * 76 + 16];

        int arrayOffset = 0;
        int numVolumes = sdmLoadTestElements.size();
        byte[] numVolumesBytes = ByteArrayConverter.buildByteArrayFromInteger(numVolumes);

        System.arraycopy(numVolumesBytes, 0, sendBuffer, arrayOffset, 4);
        arrayOffset += 4;
        arrayOffset += 12; // pad out to SDM_LOAD_TEST_HEADER_SIZE

        try {
            Iterator<SDMLoadTestElement> itr = sdmLoadTestElements.iterator();
            while (itr.hasNext()) {
                SDMLoadTestElement element = itr.next();
                byte[] elementBytes = element.toByteArray();

                System.arraycopy(elementBytes, 0, sendBuffer, arrayOffset, elementBytes.length);
                arrayOffset += elementBytes.length;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.exception(this, "sendSDMLoadTest", e);
        }

        Logger.debug(this, "sendSDMLoadTest", "sent buffer");
        ByteArrayConverter.traceHexArray(this, sendBuffer.length, sendBuffer);

        IZOSCCWPipeWrapper zosCCWPipeWrapper = getCCWPipeWrapper();
        if (zosCCWPipeWrapper == null) {
            return new SDMLoadTestResult(false, false);
        }
        zosCCWPipeWrapper.sendzOSCommand(5, sendBuffer.length, sendBuffer);

        Logger.debug(this, "sendSDMLoadTest", "received buffer");
        ByteArrayConverter.traceHexArray(this, sendBuffer.length, sendBuffer);

        // Results are parsed in fixed 76-byte slots after the 16-byte header, in the same order
        // the elements were written.
        arrayOffset = 0;
        arrayOffset += SDM_LOAD_TEST_HEADER_SIZE; // skip header

        boolean srcOnline = false;
        boolean tgtOnline = false;

        for (int i = 0; i < numVolumes; i++) {
            byte[] elementBytes = new byte[76];
            System.arraycopy(sendBuffer, arrayOffset, elementBytes, 0, 76);

            try {
                SDMLoadTestElement element = new SDMLoadTestElement(elementBytes);

                // check to see if there is an online source or online target
                if (Logger.debugEnabled()) {
                    Logger.debug(this, "sendSDMLoadTest", element.toString());
                }

                // source should be found first then the target
                if (i % 2 == 0) {
                    // A device counts as online only if its return fields are valid and its online
                    // flag is set. One online entry on either side is enough to set that side's
                    // flag.
                    if (element.isReturnFieldsValid() && element.isOnlineFlagSet()) {
                        // log only the first online source
                        if (!srcOnline) {
                            Logger.info(this, "sendSDMLoadTest", "online source: " + element.toString());
                        }
                        srcOnline = true;
                    }
                } else {
                    if (element.isReturnFieldsValid() && element.isOnlineFlagSet()) {
                        // log only the first online target
                        if (!tgtOnline) {
                            Logger.info(this, "sendSDMLoadTest", "online target: " + element.toString());
                        }
                        tgtOnline = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger.exception(this, "sendSDMLoadTest", e);
            } catch (UnsupportedEncodingException e) {
                Logger.exception(this, "sendSDMLoadTest", e);
            }

            arrayOffset += 76;
        }

        return new SDMLoadTestResult(srcOnline, tgtOnline);
    }

    /**
     * scanForReversedLoad()
     *
     * determines if the bitmap indicates a reversed load
     *
     * @param hsrp
     * @return true if the reversed load bit is set
     */
    private boolean scanForReversedLoad(ZOSHyperswapResponsePacket hsrp) {
        // A missing response is treated as not reversed. Callers that need to tell the two cases
        // apart check for null themselves.
        if (hsrp == null) {
            Logger.exit(this, "scanForReversedLoad", "response is null");
            return false;
        }

        Logger.info(this, "scanForReversedLoad", "result = " + ((hsrp.getDeviceStatus() & 0x00040000) != 0));
        // Bit 0x00040000 of the device status is the reversed-load indicator that this method
        // tests.
        return (hsrp.getDeviceStatus() & 0x00040000) != 0;
    }

    @Override
    public void finalize() {
        shutdown();
    }

    /**
     * Stops the response handler thread and drops the reference, so a second call, including the
     * one from finalize, does nothing. sendSessionConfigurationSync uses responseHandler, so it is
     * not usable after shutdown.
     */
    public void shutdown() {
        if (responseHandler != null) {
            responseHandler.stopThread();
            responseHandler = null;
        }
    }

    public long getDefaultTimeout() {
        return defaultTimeout;
    }

    public long getSusTimeout() {
        return sus_timeout;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isSwapping() {
        return isSwapping;
    }

    public boolean isPurging() {
        return isPurging;
    }

    /**
     * Setting one of the three flags to true clears the other two, so at most one of them is true
     * at a time. The nested calls pass false, which does not recurse further, and they take
     * handlerstatelock again, which Java monitors allow because they are reentrant.
     */
    public void setLoading(boolean isLoading) {
        String METHOD = "setLoading";
        Logger.entry(this, METHOD, "setting isLoading to: " + isLoading);
        synchronized (handlerstatelock)
        {
            this.isLoading = isLoading;
            if(isLoading)
            {
            	setPurging(false);
            	setSwapping(false);
            }
        }
    }

    public void setPurging(boolean isPurging) {
        String METHOD = "setPurging";
        Logger.entry(this, METHOD, "setting isPurging to: " + isPurging);
        synchronized (handlerstatelock)
        {
            this.isPurging = isPurging;
            if(isPurging)
            {
            	setLoading(false);
            	setSwapping(false);
            }
        }
    }

    public void setSwapping(boolean isSwapping) {
        String METHOD = "setSwapping";
        Logger.entry(this, METHOD, "setting iSwapping to: " + isSwapping);
        synchronized (handlerstatelock)
        {
            this.isSwapping = isSwapping;
            if(isSwapping)
            {
            	setPurging(false);
            	setLoading(false);
            }
        }
    }
    
    /**
     * Needs four bytes from start. Example: a 40-byte buffer allows starts 0 through 36, and a
     * negative start or start 37 throws instead of going out of bounds.
     */
    private int getIntegerFromPortionOfByteArray(byte[] buffer, int start) throws IllegalArgumentException {
        if (buffer.length - start >= 4 && start >= 0) {
            byte[] intBytes = new byte[4];
            System.arraycopy(buffer, start, intBytes, 0, 4);
            return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
        } else {
            throw new IllegalArgumentException("Index into buffer is invalid.");
        }
    }
    
    /**
     * loadTest: send loadLSS sdm command in the given direction to hyperswap
     * RC is set to -1 if reversed load is found
     * RC is set to  0 if target and source devices are offline
     * RC is set to the command return code if it is nonzero and there is no response
     * RC is set to -2 otherwise
     */
    public int loadTest(String sessionName, long timeout, boolean direction, String sequenceName) {
        // Always uses the session's policy bits and the current configuration name. Every nonzero
        // send code other than 908 returns before any wait, so hsrp is null and that code is
        // passed back to the caller.
        byte policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
        
        byte[] buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, direction, sequenceName, false);

        Logger.entry(this, "loadTest", "direction = " + direction + ", sessionName = " + sessionName);

        HSIBCommandResult res = sendHISBCommandSync(ZOS_HSIB_GET_DIRECTION, buffer.length, buffer, timeout);
        ZOSHyperswapResponsePacket hsrp = res.getResults();

        Logger.info(this, "loadTest", "hsrp = " + hsrp);

        if (hsrp != null)
        {
            if (scanForReversedLoad(hsrp))
            {
                Logger.debug(this, "loadTest", "found reversed load, returning = -1");
                return -1;
            }
            Logger.debug(this, "loadTest", "All targets offline, returning = 0");
            return 0;
        }
        else
        {
            if (res.getReturnCode() != 0)
            {
                Logger.exit(this, "loadTest", "SDM error occurred" + res.getReturnCode());
                return res.getReturnCode();
            } 
            else
            {
                Logger.exit(this, "loadTest", "Unexpected error occurred" + res.getReturnCode());
                return -2;
            }
        }
    }

    /**
     * With useOldHSConfigName, the manager's default policy bits replace the session's bits. The
     * raw result is returned without interpretation.
     */
    public HSIBCommandResult loadTest(String sessionName, long timeout, boolean direction, String sequenceName, boolean useOldHSConfigName) {
    	byte policy;
    	if (useOldHSConfigName)
    	{
    		policy = hyperswapManager.getPolicyBitDefaults();
    	}
    	else
    	{
    		policy = hyperswapManager.getPolicyBits(sessionName, sequenceName);
    	}
        byte[] buffer = hyperswapManager.getLoadTestBuffer(sessionName, policy, direction, sequenceName, useOldHSConfigName);
        Logger.debug(this, "loadTest", "direction = " + direction + ", sessionName = " + sessionName);
        HSIBCommandResult res = sendHISBCommandSync(ZOS_HSIB_GET_DIRECTION, buffer.length, buffer, timeout);
        return res;

    }

    /**
     * Sends a load test buffer the caller has already built, so no policy or direction is applied
     * here.
     */
    public HSIBCommandResult loadTestOneDir(byte[] buffer, long timeout) {
    	HSIBCommandResult res = sendHISBCommandSync(ZOS_HSIB_GET_DIRECTION, buffer.length, buffer, timeout);
    	return res;
    }


    /**
     * suspendHS()
     *
     * @param buffer
     * @param callerHasLock
     * @return the command result
     */
    public HSIBCommandResult suspendHS(byte[] buffer, boolean callerHasLock)
    {
        // Waits up to sus_timeout for the response, whatever defaultTimeout is. Doubling can only
        // apply if sus_timeout happens to equal defaultTimeout.
        HSIBCommandResult res = sendHISBCommandSync(ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE, buffer.length, buffer, getSusTimeout(), callerHasLock);
        
        return res;
    }
    
    /**
     * Hands the pairs over and clears the field, so each timed-out set is returned once and later
     * calls get null until another load times out.
     */
    protected List<?> getTimedOutPairs()
    {
    	synchronized (timeOutPairsLock)
        {
	        List<?> l = timedOutPairs;
	        timedOutPairs = null;
	        return l;
        }
    }

	public IZOSHyperswapManager getHyperswapMgr() {  
		return hyperswapManager;  	
	} 
	
    private IZOSCCWPipeWrapper getCCWPipeWrapper() {
        String METHOD = "getCCWPipeWrapper";
        // Looked up on every call, so a replaced or dropped connection is seen at once. When it is
        // missing, null comes back and callers turn it into code 100 or an offline result.
        IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(zosid);

        if (monitor == null) {
            Logger.warn(this, METHOD, "Monitor not found for ID:" + zosid);
            return null;
        }
        return monitor.getCCWPipeWrapper();
    }

	public boolean isHsibEnabled() {
    	String METHOD = "isHsibEnabled()";
    	Logger.entry(this, METHOD, "hasHsibEnabledBeenSet: "+hasHsibEnabledBeenSet);
    	{
    		synchronized (enabledLock)
    		{
	    		// Only the first caller after creation or a reset pings the host, and it does so
	    		// while holding enabledLock, so concurrent callers wait for that ping rather than
	    		// read a stale flag. Later calls return the cached value until
	    		// resetHasHsibEnabledBeenSet.
	    		if (hasHsibEnabledBeenSet.compareAndSet(false, true))
	    		{
	    			return isHSIBEnabled(getDefaultTimeout());
	    		}
				return isHsibEnabled.get();
	    	}
    	}
	}
    
	public boolean getAndSetHsibEnabled(boolean newHsibEnabled) {
		// Replaces the cached flag without pinging and returns the previous value. The flag still
		// counts as set only if a ping has already run.
		return isHsibEnabled.getAndSet(newHsibEnabled);
	}

	public ZOSID getZOSID() {
		return zosid;
	}
	
	// prevention of multiple swap processing
	public AtomicBoolean getSwapStartedProcessing() {
		return swapStartedProcessing;
	}

	public void setSwapStartedProcessing(AtomicBoolean swapStartedProcessing) {
		this.swapStartedProcessing = swapStartedProcessing;
	}

	/**
	 * @return boolean
	 */
	public boolean isSupportsZOSHardenedFreeze() {
		return supportsZOSHardenedFreeze;
	}

	/**
	 * @param supportsZOSHardenedFreeze
	 */
	public void setSupportsZOSHardenedFreeze(boolean supportsZOSHardenedFreeze) {
		this.supportsZOSHardenedFreeze = supportsZOSHardenedFreeze;
	}
	
	
	/**
	 * @return boolean
	 */
	public boolean isHasSetSupport() {
		return hasSetSupport;
	}

	/**
	 * @param hasSetSupport
	 */
	public void setHasSetSupport(boolean hasSetSupport) {
		this.hasSetSupport = hasSetSupport;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isSupportsAvoidFullCopy() {
		return supportsAvoidFullCopy;
	}

	/**
	 * @param supportsAvoidFullCopy
	 */
	public void setSupportsAvoidFullCopy(boolean supportsAvoidFullCopy) {
		this.supportsAvoidFullCopy = supportsAvoidFullCopy;
	}

	// invalidate hsibEnabled
	protected void resetHasHsibEnabledBeenSet()
	{
		// Clearing both flags makes the next isHsibEnabled() call ping the host again.
		isHsibEnabled.set(false);
		hasHsibEnabledBeenSet.set(false);
	}
	
	// fail any pending commands
	public void failPendingCommands(int returnCode)
	{
		// Holding the map lock keeps completeCommand from finishing any of these results at the
		// same time. Each waiting caller wakes with the given return code and no response packet.
		synchronized (syncCommands)
		{
			Collection<HSIBCommandResult> cl = syncCommands.values();
			for (HSIBCommandResult result : cl)
			{	
				synchronized (result)
				{
					result.setReturnCode(returnCode);
					result.setFinished(true);
					result.notifyAll();
				}
			}
			syncCommands.clear();
		}
	}
}
