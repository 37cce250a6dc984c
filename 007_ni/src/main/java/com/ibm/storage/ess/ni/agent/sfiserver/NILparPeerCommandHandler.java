/*
 * Forwards a reflected method call to the peer server and blocks until the matching response
 * arrives or 60 seconds pass. The singleton builds a peer address from the local server name,
 * opens a response channel and starts a listener thread that reads that channel.
 * execCommandInPeerLpar stamps each command with a fresh id and waits on a shared lock. The
 * listener passes each received response to processResponse, which stores it and wakes the waiter
 * only when its id is the latest one. The lock, the current id and the stored response are the
 * state both threads share.
 */
package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NITimeoutServerException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterFactory;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

import java.lang.reflect.Method;

public class NILparPeerCommandHandler
{
	private static final Logger            logger       = NILoggerFactory.getLogger(NILparPeerCommandHandler.class);
    /**
     * Built eagerly when the class loads, so the listener thread starts and the channel connects
     * before the first call.
     */
    private static NILparPeerCommandHandler singleton   = new NILparPeerCommandHandler();
    /**
     * Holds the response for the command in flight; the listener thread writes it and the caller
     * reads it, both under the lock.
     */
    private NICommand                      currResponse = null;
    private Object                         lock         = new Object();
    private NIMRCommandCommunicator        responseInterface;
    /**
     * Id of the latest command sent; a response carrying any other id is dropped.
     */
    private volatile static int            id           = 0;
    private NIResponseListenerThread       thread       = null;
    private NIMessageRouterAddress         peerAddress = null;
    private NIMessageRouterAddress         responseAddress = null;

    public static NILparPeerCommandHandler getInstanceOf()
    {
    	return singleton;
    }
    
    private NILparPeerCommandHandler()
    {
    	String currServer = NIMessageRouterFactory.getInstanceOf().getEssServerName();
    	// The peer server name differs only in the last character ('0' <-> '1')
    	char lastChar = currServer.charAt(currServer.length() - 1);
    	// Example: a name ending in "0" gives a peer name ending in "1"; a name ending in "1" or
    	// any other character gives a peer name ending in "0".
    	int peerLast = 0;
    	if (lastChar == '0')
    		peerLast = '1';
    	else
    		peerLast = '0';
    	String peerServer = currServer.substring(0,currServer.length()-1) + (char)peerLast;
        peerAddress = new NIMessageRouterAddress(1, peerServer);
        responseAddress = new NIMessageRouterAddress(28, currServer);
        responseInterface = new NIMRCommandCommunicator(responseAddress);
        // The listener starts before connect; a failed connect is only logged, and later receive
        // errors loop with one-second pauses.
        thread = new NIResponseListenerThread();
        thread.start();
        try
        {
			responseInterface.connect();
		}
        catch (NIMessageRouterException e)
		{
			logger.throwable(e);
		}
    }

    /**
     * Being synchronized, the method allows only one outstanding command at a time, which the
     * single currResponse slot relies on.
     */
    public synchronized Object execCommandInPeerLpar( Class clazz, String method, Class[] argTypes, Object[] args)
            throws Exception
    {
        Method mthd = null;
        try
        {
            mthd = clazz.getMethod(method, argTypes);
        }
        catch( Exception e )
        {
            // Any lookup failure, such as no public method with that name and those argument
            // types, becomes a server exception with code 2.
            throw new NIServerException(2, e.getMessage());
        }
        
        NICommand command = new NICommand(mthd,args);
        // The caller must run on an NICommandProcessor thread, since the peer command carries that
        // thread's authorization.
        NICommandProcessor processor = (NICommandProcessor) Thread.currentThread();
        NIAuthorizationInfo authInfo = processor.getAuthorizationInfo();
        
        command.getAddress().setDestinationAddress(peerAddress);
        command.getAddress().setReturnAddress(responseAddress);
        
        synchronized (lock)
        {
        	NICommandID commandID = new NICommandID();
        	command.setID(commandID);
        	command.setAuthorizationInfo(authInfo);
        	// Example: after commands 1 and 2, this command gets id 3, so a late response to
        	// command 2 no longer matches.
        	commandID.setCommandID(++id);
        	// Cleared so that a response left over from an earlier command cannot be taken as this
        	// command's response.
        	currResponse = null;
        	
        	if (!responseInterface.send(command))
        	{
        		throw new NIServerException(2, "Fail to send command to peer hmc.");
        	}
        	
	    	try {
	    		
	    		// The send runs under the lock, so no response can be stored before this wait
	    		// releases it. After 60 seconds without a response a timeout is thrown. An
	    		// interrupt is logged, the interrupt flag is restored and the exception is
	    		// rethrown.
	    		lock.wait(60000L);
	    		
	    		if (currResponse == null)
	    			throw new NITimeoutServerException(0);
	    	} catch (InterruptedException e) {
	    		logger.error("Interrupted");
	    		logger.throwable(e);
	    		Thread.currentThread().interrupt();
	    		throw e;
	    	}
	    	
	    	Object respData = null;
	    	if (currResponse != null)
	    	{
    			// An exception raised on the peer is rethrown here before any response data is
    			// read.
    			currResponse.checkException();
    			respData = currResponse.retrieveResponseData();
            }
            return respData;
        }
    }
    
    private void processResponse(NICommand response)
    {
    	synchronized(lock)
    	{
    		// Null responses and responses to earlier, timed-out ids are ignored.
    		if ((response != null) && (response.getID().getCommandID() == id))
    		{
    			currResponse = response;
        		lock.notify();
    		}
    	}
    }
    
    class NIResponseListenerThread extends Thread
    {
    	private volatile boolean shutdown = false;

    	public NIResponseListenerThread()
    	{
    		
    	}
    	
    	public void run()
    	{
    		NICommand response = null;
    		while (!shutdown)
	    	{
	    		try
				{
					response = responseInterface.receive();
					processResponse(response);
				}
	    		catch (InterruptedException e)
				{
					logger.error("Interrupted exception when reading object from peer response channel");
					logger.throwable(e);
					// The pause keeps a failing channel from spinning the loop.
					pauseAfterError();
				}
	    		catch (NIMessageRouterException e)
				{
	    			logger.error("Message router exception when reading object from peer response channel");
					logger.throwable(e);
					pauseAfterError();
				}
	    		catch (Exception e)
	    		{
	    			logger.error("Exception when dealing with object when reading object from peer response channel");
					logger.throwable(e);
					pauseAfterError();
	    		}
	    	}
    	}
    	
    	public void shutdown()
    	{
    		shutdown = true;
    	}

    	private void pauseAfterError()
    	{
    		try
    		{
    			Thread.sleep(1000L);
    		}
    		catch (InterruptedException e)
    		{
    			// The shutdown flag ends the loop; nothing else to do here.
    		}
    	}
    }
    
}
