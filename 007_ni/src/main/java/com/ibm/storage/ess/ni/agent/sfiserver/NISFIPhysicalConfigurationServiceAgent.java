package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.NIPhysConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NICECNetworkPortConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIDAConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIDDMConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIFCInterfaceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIHAConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIIOEnclosureConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIIOPortConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NINetworkPortConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIStorageEnclosureConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIZHyperLinkPortLinkStatisticConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.resource.NICECNetworkPort;
import com.ibm.storage.ess.ni.application.resource.NIIOEnclosure;
import com.ibm.storage.ess.ni.application.resource.NIIOPort;
import com.ibm.storage.ess.ni.application.resource.NIZHyperLinkPort;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRPQInstallResult;
import com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIInternalMessageRouterSender;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.option.config.NIFabricTopologyUnknown;
import com.ibm.storage.ess.ni.resource.NIFibreChannelPortImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRPQInstallResultImpl;
import com.ibm.storage.ess.ni.results.NIZHyperLinkPortLinkStatisticResultImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;
import com.ibm.storage.ess.ni.util.NIProcessUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 SFI physical configuration service agent class.
 */
public class NISFIPhysicalConfigurationServiceAgent extends NIPhysConfigServiceAgent implements NIPhysicalConfigurationService {

	private static final Logger               logger       = NILoggerFactory.getLogger(NISFIPhysicalConfigurationServiceAgent.class);
	/**
	 * Absolute path of the tool run by refreshRDPData. Its exit code alone decides that call's
	 * result.
	 */
	private static final String               APDEBUG_CMD     =      "/CPSS/apdebug";

 
	/**
	 * Gets the Enclosure configuration information.
	 * 
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of NIStorageEnclosure
	 *                 instances for the Enclosure.
	 *                 The return code and message are 
	 *                 set depending on the success of the operation.
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 * 
	 */
	public NIConfigQueryResult getStorageEnclosures( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
		// No selection string is passed, so this method adds no filter to the query, as in the
		// other FRU queries.
		return executeQuery("IBM.EssStorageEnclosure", 	(String) null, 
				new NIStorageEnclosureConverter());
	}

	
	/**
	 * Retrieves the FRU information for the device adapters of the Enclosure.  
	 *
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of    
	 *                 NIDA instances for the Enclosure
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 *                 
	 * @throws NIServerException    
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 */
	public NIConfigQueryResult getDeviceAdapterFRUs( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
		return executeQuery("IBM.EssDA", 	(String) null, new NIDAConverter());
	}

	/**
	 * Gets the FRU information for the Host Adapters.
	 *
	 * The return code and message is set depending on the success of the operation.
	 * 
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of 
	 *                 NIHA instances.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 */
	public NIConfigQueryResult getHostAdapterFRUs( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
		return executeQuery("IBM.EssHA", 	(String) null, 
				new NIHAConverter());
	 	}


	/**
	 * Gets the FRU information for the DDMs of the physical storage 
	 * device of the ESS. 
	 *
	 *
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of    
	 *                 NIDDM instances.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 */
	public NIConfigQueryResult getStorageDeviceFRUs( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
	        // The RPQ check runs first because its outcome is passed to the DDM converter. If the
	        // check fails, an empty unsuccessful list carrying the check's code is returned and
	        // the DDM query is not run.
	        NIQueryRPQInstallResult deferredServiceRPQ = this.checkDDMNoDeferredServiceRPQOnHMC(ess);
	        if (!deferredServiceRPQ.isSuccessful()){
	            return new NIConfigQueryResultImpl( new ArrayList<>(), false, deferredServiceRPQ.getCode());
	        }
	        return executeQuery("IBM.EssDDM",
	                            (String) null,
	                            new NIDDMConverter( deferredServiceRPQ.isRPQInstalled()));
		}

	/**
     * Queries whether the RPQ that disables deferred service of the DDMs is installed.
     * The query is sent as a command through the internal message router and the
     * returned result is passed back.
     * @param ess the ess id
     * @return whether the RPQ is installed
     * @throws NIServerException any exception which server can throw
     */
    public NIQueryRPQInstallResult checkDDMNoDeferredServiceRPQOnHMC( NIESSID ess )
            throws NIServerException
    {
        // The query is sent as an NIDomainService call, so the caller must be a NICommandProcessor
        // thread with a current command. A failed method lookup is logged and returned as an
        // unsuccessful result with code 2 rather than thrown.
        Object[] payload = null;

        Method method;

        try
        {
            // The method is looked up by name, so renaming it in NIDomainService breaks this only
            // at run time.
            method = NIDomainService.class.getMethod( "queryDDMNoDeferredServiceRPQ", new Class[] { NIESSID.class } );
        }
        catch ( Exception e )
        {
            logger.throwable( e );
            return new NIQueryRPQInstallResultImpl(ess, false, 2L, false);
        }

        NICommand[] ncmds = new NICommand[1]; 
        NICommandProcessor processor = (NICommandProcessor) Thread.currentThread();
        NICommand mainCommand = processor.getCommand();
        // The command goes to the server that sent the command now being processed, taken from its
        // return address.
        String server = mainCommand.getAddress().getReturnAddress().getEssServerName();

        for ( int i = 0; i < ncmds.length; i++ )
        {
            payload = new Object[] { ess };
            ncmds[i] = new NICommand( method, payload );
            ncmds[i].getAddress().setDestinationAddress(
                    new NIMessageRouterAddress( 2, server));
            
            NICommandID id = new NICommandID();
            ncmds[i].setID(id);
        }

        NIInternalMessageRouterSender messageRounter = NIInternalMessageRouterSender.getInstance();
        // Waits up to 60 seconds for the responses.
        NICommand[] responses = messageRounter.send( ncmds, 60000L );

        // This default is the same result returned on a failed method lookup. It is returned when
        // no response or only null data comes back, and those cases are only logged.
        NIQueryRPQInstallResult ret = new NIQueryRPQInstallResultImpl(ess, false, 2L, false);

        for ( int i = 0; i < responses.length; i++ )
        {
            if ( responses[i] != null )
            {
                try {
                    // Any exception from checkException propagates. An NIServerException is
                    // rethrown as is; anything else is wrapped in NIServerException code 2 with
                    // its message.
                    responses[i].checkException();
                } catch (Exception e) {
                    logger.error( "Exception caught for NO_DEFERRED_SERVICE RPQ query response " + i );
                    logger.throwable( e );
                    if (e instanceof NIServerException)
                        throw (NIServerException)e;
                    else
                        throw new NIServerException(2, e.getMessage());
                }
                Object result = responses[i].retrieveResponseData();
                if ( result != null )
                {
                    // The response data must be an NIQueryRPQInstallResult. It is returned as
                    // received even when unsuccessful; the success and installed flags only affect
                    // logging.
                    ret = (NIQueryRPQInstallResult) result;
                    if (!ret.isSuccessful())
                        logger.error( "Failed to query NO_DEFERRED_SERVICE RPQ." );
                    else
                    {
                        if ( ret.isRPQInstalled() )
                            logger.debug_general( "NO_DEFERRED_SERVICE RPQ is installed." );
                        else
                            logger.debug_general( "NO_DEFERRED_SERVICE RPQ is not installed." );
                    }
                }
                else
                    logger.error( "Response of querying NO_DEFERRED_SERVICE RPQ was null." );
            }
            else
                logger.error( "responses[" + i + "] of querying NO_DEFERRED_SERVICE RPQ was null." );
        }

        return ret;
    }

	/**
	 * NVC card information is not supported by this agent.
	 * 
	 * @param ess 
	 * @return never returns normally
	 * @throws NIUnsupportedException   
	 *                 Always, as the command is not supported.
	 */
	public NIConfigQueryResult getNVCCardFRUs( NIESSID  ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
		throw new NIUnsupportedException("Unsupported Command");
	}

	/**
	 * Slot baffle information is not supported by this agent.
	 * 
	 * @param ess 
	 * @return never returns normally
	 * @throws NIUnsupportedException   
	 *                 Always, as the command is not supported.
	 */
	public NIConfigQueryResult getSlotBaffleFRUs( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
		throw new NIUnsupportedException("Unsupported Command");
	}


	/**
	 * Gets the fibre channel interface card Information.
	 * 
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of 
	 *                 NIFCIC instances.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 *                       
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 */
	public NIConfigQueryResult getInterfaceCardFRUs( NIESSID  ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
	 return executeQuery("IBM.EssFCIC", (String) null, new NIFCInterfaceConverter());
		}

	/**
	 * Gets the ESCON Ports Information.
	 * 
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of 
	 *                 NIIOPort instances for each ESCON port.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 *
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 *
	 * @see NIIOPort
	 *          
	 */
	public NIConfigQueryResult getESCONPorts( NIESSID  ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
            // Builds the selection "portType==10".
            StringBuffer sbQuery = new StringBuffer();
            sbQuery.append("portType");
            sbQuery.append("==");
            sbQuery.append(10);
		return executeQuery("IBM.EssHAPort", sbQuery.toString(), new NIIOPortConverter());
		}


	/**
	 * Gets the Network Ports Information.
	 * 
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of 
	 *                 NINetworkPort instances for each network port.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 *
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 */
	public NIConfigQueryResult getNetworkPorts( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
            // Builds the selection "portType==1".
            StringBuffer sbQuery = new StringBuffer();
            sbQuery.append("portType");
            sbQuery.append("==");
			sbQuery.append(1);
		return executeQuery("IBM.EssHAPort", sbQuery.toString(), new NINetworkPortConverter());
		}


	/**
	 * Gets the Fiber Channel Ports Information.
	 *
	 * @param ess 
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of 
	 *                 port instances for each fibre channel port 
	 *                 with port type 20, 21 or 22.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 */
	public NIConfigQueryResult getFibreChannelPorts( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
            // Builds "portType==20 OR portType==21 OR portType==22", so all three port types come
            // back in one query.
            StringBuffer sbQuery = new StringBuffer();
            sbQuery.append("portType");
            sbQuery.append("==");
            sbQuery.append(20);
            sbQuery.append(" OR ");
            sbQuery.append("portType");
            sbQuery.append("==");
            sbQuery.append(21);
            sbQuery.append(" OR ");
            sbQuery.append("portType");
            sbQuery.append("==");
            sbQuery.append(22);
		return executeQuery("IBM.EssHAPort", sbQuery.toString(), 
				new NIIOPortConverter());
		}

    /**
     * Gets the requested Ports Information.
     * 
     * @param ports
     *            The list of NIIOPortIDs for which to retrieve the 
     *            configuration information
     *            
     * @return NIConfigQueryResult   
     *               NIConfigQueryResult with NIIOPort instances 
     *               of the specified types.
     *               The return code and message is 
     *               set depending on the success of the operation.  
     *   
     * @throws NIServerException   
     *                 If a Server Error has occurred and the data requested
     *                 cannot be provided or all the data cannot be provided
     *                 e.g.
     *                 An unepected response has been received from the Server
     *                 when processing a Query.
     *                 The communication link(s) required to carry out the
     *                 request have broken.
     *                 An Error Message is returned from the Server indicating
     *                 that it cannot comply with the client request.
     *                 An exception occurs when attempting to perform a 
     *                 command or query against an SFI device.
     *                 
     * @throws NIUnsupportedException   
     *                 If the command is not supported on the device.
     * 
     * @throws NIUnavailableServerException   
     *                 If the Server to process the request is not available.
     * 
     * @throws NIUnauthorizedServerException   
     *                 If the Server indicates that the user does not have 
     *                 appropriate privileges to invoke the request
     */
    public NIConfigQueryResult getPorts( NIIOPortID[] ports )
        throws NIUnavailableServerException,
               NIServerException,
               NIUnsupportedException,
               NIUnauthorizedServerException {
        
        // The same converter instance builds the ID selection and converts the query results.
        NIIOPortConverter portConverter = new NIIOPortConverter();
        String selectionCriteria = createIdQueryString(ports, portConverter);
        return executeQuery("IBM.EssHAPort", selectionCriteria, 
                portConverter);
    }

	/**
	 * Modifies a physical port.
	 * Sets the caller successful if no action is taken.
	 * 
	 * See {@link NIConfigResult} for a description on how to retrieve the result of the operation.
	 * 
	 * @param port the <code>NIIOPort</code> which defines the port and holds the new configuration.
	 * @return NIConfigResult 
	 *                 NIConfigResult with client aware port Id, code and message
	 *                 to indicate the success of the command.
	 *                 Currently, only the topology of a fibre channel port
	 *                 is changed.
	 * @throws NIServerException
	 *                 If a Server Error has occurred.
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * @throws NIUnauthorizedServerException   
	 	 *                 If the Server indicates that the user does not have 
	 	 *                 appropriate privileges to invoke the request
	 	 * 
	 */
	public NIConfigResult modifyPort( NIIOPort port )
		throws NIUnavailableServerException,
		       NIServerException,
		       NIUnsupportedException,
		       NIUnauthorizedServerException {
            // Passes ignoreState as false, so the port's current type and state are checked before
            // its topology is changed.
            return modifyPort(port, false);
	}

    /**
     * Only a fibre channel port whose set methods include setTopology leads to an action. Every
     * other port, and any path that takes no action, returns success with code 0 and changes
     * nothing. With ignoreState true, the current port is not queried and the state check is
     * skipped.
     */
    public NIConfigResult modifyPort( NIIOPort port, boolean ignoreState )
        throws NIUnavailableServerException,
               NIServerException,
               NIUnsupportedException,
               NIUnauthorizedServerException {
		NIConfigResult result = null;
		NIFibreChannelPortImpl fcNPort = null;
		NIIOPortConverter portConverter = null;
		
		if (port instanceof NIFibreChannelPortImpl) {
			fcNPort = (NIFibreChannelPortImpl)port;
			if (fcNPort.getSetMethods().contains("setTopology")) {
				if (!ignoreState)
	            {
				// The port is read back from the server to check its current type and state. If
				// the query returns nothing, both checks are skipped and the topology change is
				// still sent.
				NIConfigQueryResult queryResult = getPorts(new NIIOPortID[] { (NIIOPortID)port.getID() });
				NIIOPort searchedPort = null;
	            if(queryResult != null && queryResult.getResourceList() != null && queryResult.getResourceList().size() != 0)
	            {
                    searchedPort = (NIIOPort)queryResult.getResourceList().get(0);
                    // If the server does not report this port as a fibre channel port, no change
                    // is made and success is returned.
                    if(!(searchedPort instanceof NIFibreChannelPortImpl))
                    {
                        result = new NIConfigResultImpl(port.getID(), true, 0L);
                        return result;
                    }
                    
                    // A port that is not in state 1 may only be set to an unknown topology
                    if((1 != searchedPort.getState())&&
                           !(fcNPort.getTopology() instanceof NIFabricTopologyUnknown))
                    {
                    	result = new NIConfigResultImpl(port.getID(), false, -1099689424L);
                        return result;
                    }
	            }
            }
            portConverter = new NIIOPortConverter();
            // The changeTopology action is built from the requested port, and its result,
            // successful or not, is returned as is.
            result = executeAction("IBM.EssHAPort", port.getID(), portConverter, "changeTopology",portConverter.toChangeTopologyAction(fcNPort));
            
            }
		}
		// Null only when no action ran.
		if(result == null)
			result = new NIConfigResultImpl(port.getID(), true, 0L);
		return result;
	}
    
    public NIConfigQueryResult getFCICFRUs(NIESSID ess)
            throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException
        {
            throw new NIUnsupportedException("Not used in 2107");
        }

	/**
	 * Gets the ESS Network Port configuration information for all the ESS Network 
	 * Ports.
	 *
	 * @param ess The ESID of the device for this operation.
	 * @return NIConfigQueryResult   NIConfigQueryResult with List of 
	 *                 NICECNetworkPort instances for the ESS Network
	 *                 Ports.
	 *                 The return code and message is 
	 *                 set depending on the success of the operation.
	 *           
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 * 
	 * @see NICECNetworkPort
	 */
	public NIConfigQueryResult getCECNetworkPorts( NIESSID ess )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException
	{
		return executeQuery("IBM.EssCECNetworkPort", 	(String) null, 
				new NICECNetworkPortConverter());
	}

	/**
	 * Updates one or more ESS Network Ports
	 * 
	 * See {@link NIConfigResult} for a description on how to retrieve the result of the operation.
	 *
	 * @param ports  List of NICECNetworkPort instances for the ESS Network Ports.
	 * @return NIConfigResult[] array of NIConfigResult for the result of each modify
	 *                 with client awared port Id, code and message to 
	 *                 indicate the success of the command.
	 * 
	 * @throws NIServerException   
	 *                 If a Server Error has occurred and the data requested
	 *                 cannot be provided or all the data cannot be provided
	 *                 e.g.
	 *                 An unepected response has been received from the Server
	 *                 when processing a Query.
	 *                 The communication link(s) required to carry out the
	 *                 request have broken.
	 *                 An Error Message is returned from the Server indicating
	 *                 that it cannot comply with the client request.
	 *                 An exception occurs when attempting to perform a 
	 *                 command or query against an SFI device.
	 *                 
	 * @throws NIUnsupportedException   
	 *                 If the command is not supported on the device.
	 * 
	 * @throws NIUnavailableServerException   
	 *                 If the Server to process the request is not available.
	 * 
	 * @throws NIUnauthorizedServerException   
	 *                 If the Server indicates that the user does not have 
	 *                 appropriate privileges to invoke the request
	 * 
	 * @see NICECNetworkPort
	 */
	public NIConfigResult[] modifyCECNetworkPorts( NICECNetworkPort[] ports )
			throws NIUnavailableServerException,
			NIServerException,
			NIUnsupportedException,
			NIUnauthorizedServerException {
		// One result per input port, in input order. Each port is modified separately, and an
		// exception from one port ends the call with no results returned. An empty array yields an
		// empty result array.
		NIConfigResult[] result = new NIConfigResult[ports.length];
		NICECNetworkPortConverter ecPortConverter = new NICECNetworkPortConverter();
	for(int i = 0;i < ports.length;i++)
		{
			result[i] = executeModify("IBM.EssCECNetworkPort",
      ports[i], ecPortConverter);
		}
	return result;
	}

	/**
	 * Retrieves the configuration information of all the IO Enclosures.
	 * 
	 * @param ess
	 * @return NIConfigQueryResult with List of NIIOEnclosure instances.
	 * 		       
	 * The return code and message is set depending on the success of the operation.
	 * 
	 * @throws NIServerException if a Server Error has occurred and the data requested cannot
	 * be provided or all the data cannot be provided
	 * e.g.:
	 * An unepected response has been received from the Server when processing a Query.
	 * The communication link(s) required to carry out the request have broken.
	 * An Error Message is returned from the Server indicating that it cannot comply with the client
	 * request.
	 * An exception occurs when attempting to perform a command or query against a device.
	 * @throws NIUnsupportedException if the command is not supported on the device.
	 * @throws NIUnavailableServerException if the Server to process the request is not available.
	 * @throws NIUnauthorizedServerException if the Server indicates that the user does not have 
	 * appropriate privileges to invoke the request.
	 */
	public NIConfigQueryResult getIOEnclosures(NIESSID ess) throws NIUnavailableServerException, 
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		// This query uses the local session and the same two extra flags that
		// getIOEnclosures(NIIOPort) passes.
		return executeQuery("IBM.EssIOBay", (String)null, new NIIOEnclosureConverter(), NIMcSessionManager.localSession, false, true);
	}

	/**
	 * Retrieves the configuration information of the IO Enclosure which contains the specified port.
	 * 
	 * @param port the port whose IO Enclosure is queried
	 * @return NIConfigQueryResult with List of NIIOEnclosure instances.
	 * @throws NIServerException if a Server Error has occurred and the data requested cannot
	 * be provided or all the data cannot be provided
	 * e.g.:
	 * An unepected response has been received from the Server when processing a Query.
	 * The communication link(s) required to carry out the request have broken.
	 * An Error Message is returned from the Server indicating that it cannot comply with the client
	 * request.
	 * An exception occurs when attempting to perform a command or query against a device.
	 * @throws NIUnsupportedException if the command is not supported on the device.
	 * @throws NIUnavailableServerException if the Server to process the request is not available.
	 * @throws NIUnauthorizedServerException if the Server indicates that the user does not have 
	 * appropriate privileges to invoke the request.
	 */
	public NIConfigQueryResult getIOEnclosures(NIIOPort port) throws NIUnavailableServerException, 
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		// The enclosure is matched on the first '-'-separated part of the port's location, in
		// quotes. For a location "A-B-C" the selection is locationCode=="A"; a location without
		// '-' is used whole.
		String[] splits = port.getLocation().split("-");
		StringBuffer sb = new StringBuffer();
		sb.append("locationCode").append("==").append("\"" + splits[0] + "\"");
		return executeQuery("IBM.EssIOBay", sb.toString(), new NIIOEnclosureConverter(), NIMcSessionManager.localSession, false, true);
	}

    /*
    * Triggers a refresh of the remote dump data for the port by running
	* apdebug -l cpssfc<adapter> -R <function>, e.g. apdebug -l cpssfc010 -R 4
	 */
	public NIConfigResult refreshRDPData(NIIOPort port) throws NIUnavailableServerException,
				NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
        //Get the interface id and create the first parameter for apdebug
		int interfaceId = port.getInterfaceId();
		// The adapter number is the interface ID divided by 16, in lowercase hex, padded to three
		// digits; the remainder is the function number. For interfaceId 260: 260 / 16 = 16 = hex
		// "10", padded to "010", giving cpssfc010; 260 % 16 = 4 gives -R 4. Quotients of 0x1000 or
		// more give more than three digits, which are kept as they are.
		String hex = Integer.toHexString(interfaceId / 16).toLowerCase();
		// pad the leading zeroes
		for (int m=hex.length();m<3;m++)
		{
			hex = "0" + hex;
		}
		String loc = "cpssfc" + hex;

		String funNum = Integer.toHexString(interfaceId % 16);
		String[] args = new String[]{"-l", loc, "-R", funNum};
		int rc = NIProcessUtil.runAndGetExitCode(APDEBUG_CMD,
                                                 args,
                                                 null,
                                                 null);
		// Only exit code 0 counts as success. Any other exit code gives a failed result with a
		// fixed code, not the tool's exit code.
		if (rc == 0)
		{
			return new NIConfigResultImpl(port.getID(), true, 0L);
		}
		return new NIConfigResultImpl(port.getID(), false, -1099632559L);
	}

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService#getZHyperLinkPort(com.ibm.storage.ess.ni.identifiers.NIESSID)
     */
    /**
     * Gets the z Hyperlink ports information of all IO Enclosures.
     *
     * @param ess The ESSID for which the z Hyperlink 
     * port information is to be returned.
     * 
     * @return NIConfigQueryResult with list of 
     * NIZHyperLinkPort objects for the
     * specified ess. The return code and message is set depending on the 
     * success of the operation.
     * @throws NIServerException if a Server Error has occurred and the data 
     * requested cannot be provided or all the data cannot be provided
     * e.g.:
     * An unepected response has been received from the Server when processing 
     * a Query.
     * The communication link(s) required to carry out the request have broken.
     * An Error Message is returned from the Server indicating that it cannot 
     * comply with the client
     * request.
     * An exception occurs when attempting to perform a command or query 
     * against a device.
     * @throws NIUnsupportedException if the command is not supported on the 
     * device.
     * @throws NIUnavailableServerException if the Server to process the 
     * request is not available.
     * @throws NIUnauthorizedServerException if the Server indicates that the 
     * user does not havea 
     * appropriate privileges to invoke the request.
     * @see com.ibm.storage.ess.ni.application.resource.NIZHyperLinkPort
     */
    public NIConfigQueryResult getZHyperLinkPort( NIESSID ess )
        throws NIUnavailableServerException,
               NIServerException,
               NIUnsupportedException,
               NIUnauthorizedServerException {
        
        // Get the IO enclosures
        NIConfigQueryResult queryResult = getIOEnclosures( ess );
        
        // A failed enclosure query is returned unchanged, with its own code.
        if (!queryResult.isSuccessful())
        	return queryResult;
        
        // Ports are collected enclosure by enclosure, in the order the enclosures were returned.
        List zHLPorts = new ArrayList();
        List ioEncls = queryResult.getResourceList(); 
        
        // Now loop and get the zHLPorts
        for (int i = 0; i < ioEncls.size(); i++)
        {
        	NIIOEnclosure ioEncl = (NIIOEnclosure) ioEncls.get( i );
        	List encZHLPorts = ioEncl.getZHyperLinkPorts();
        	zHLPorts.addAll( encZHLPorts );
        }
        
        return new NIConfigQueryResultImpl( zHLPorts, true, 0L );
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService#getZHyperLinkPort(com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID[])
     */
    /**
     * Gets the z Hyperlink ports information for the requested zHLPorts.
     *
     * @param zHLPortIDs The list of zHLPortIds for which the zHLPort 
     * information is to be returned.
     * 
     * @return NIConfigQueryResult with list of 
     * NIZHyperLinkPort objects for the
     * given zHLPortsIDs. The return code and message is set depending on the 
     * success of the operation.
     * @throws NIServerException if a Server Error has occurred and the data 
     * requested cannot be provided or all the data cannot be provided
     * e.g.:
     * An unepected response has been received from the Server when processing 
     * a Query.
     * The communication link(s) required to carry out the request have broken.
     * An Error Message is returned from the Server indicating that it cannot 
     * comply with the client
     * request.
     * An exception occurs when attempting to perform a command or query 
     * against a device.
     * @throws NIUnsupportedException if the command is not supported on the 
     * device.
     * @throws NIUnavailableServerException if the Server to process the 
     * request is not available.
     * @throws NIUnauthorizedServerException if the Server indicates that the 
     * user does not havea 
     * appropriate privileges to invoke the request.
     * @see com.ibm.storage.ess.ni.application.resource.NIZHyperLinkPort
     */
    public NIConfigQueryResult getZHyperLinkPort( NIZHyperLinkPortID[] 
                                                    zHLPortIDs )
        throws NIUnavailableServerException,
               NIServerException,
               NIUnsupportedException,
               NIUnauthorizedServerException {
        
        // All IDs are looked up in the ESS of the first one, so they must share it. An empty array
        // throws ArrayIndexOutOfBoundsException.
        NIConfigQueryResult allzHLPortsForESSResult = 
            getZHyperLinkPort( zHLPortIDs[0].getESS() );
        
        if (!allzHLPortsForESSResult.isSuccessful())
        	return allzHLPortsForESSResult;
        
        // Matching is by port number only. Duplicate IDs collapse, unknown ones are silently left
        // out, and the result follows enclosure order rather than the order of the IDs.
        Set idsOfZHLPorts = new HashSet();
        for (int i = 0; i < zHLPortIDs.length; i++)
        	idsOfZHLPorts.add( zHLPortIDs[i].getPortNumber() );
        
        // Now loop through all the zHLPorts of that ESS
        // and then match the given IDs
        List zHLPorts = new ArrayList();
        List allzHLPortsForESS = allzHLPortsForESSResult.getResourceList();
        for (int i = 0; i < allzHLPortsForESS.size(); i++)
        {
        	NIZHyperLinkPort zHLPort = (NIZHyperLinkPort) allzHLPortsForESS.get(i);
        	int thisPortNumber = 
        		((NIZHyperLinkPortID)zHLPort.getID()).getPortNumber();
        	if (idsOfZHLPorts.contains( thisPortNumber ))
        		zHLPorts.add( zHLPort );
        }
        
        // Success is returned even when no requested port matched; the list is then empty.
        return new NIConfigQueryResultImpl( zHLPorts, true, 0L );
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService#getZHyperLinkPortLinkStatistics(com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID)
     */
    /**
     * Gets the z Hyperlink port link statistics for the specified z Hyperlink 
     * port.
     *
     * @param zHLPortID The ID of the zHLPort for which the link statistics is 
     * to be 
     * returned.
     * 
     * @return {@link NIZHyperLinkPortLinkStatisticResult}
     * The return code and message is set depending on the success of 
     * the operation.
     * @throws NIServerException if a Server Error has occurred and the data 
     * requested cannot be provided or all the data cannot be provided
     * e.g.:
     * An unepected response has been received from the Server when processing 
     * a Query.
     * The communication link(s) required to carry out the request have broken.
     * An Error Message is returned from the Server indicating that it cannot 
     * comply with the client
     * request.
     * An exception occurs when attempting to perform a command or query 
     * against a device.
     * @throws NIUnsupportedException if the command is not supported on the 
     * device.
     * @throws NIUnavailableServerException if the Server to process the 
     * request is not available.
     * @throws NIUnauthorizedServerException if the Server indicates that the 
     * user does not havea 
     * appropriate privileges to invoke the request.
     * @see com.ibm.storage.ess.ni.application.resource.NIZHyperLinkPort
     */
    public NIZHyperLinkPortLinkStatisticResult
        getZHyperLinkPortLinkStatistics( NIZHyperLinkPortID zHLPortID )
            throws NIUnavailableServerException,
                   NIServerException,
                   NIUnsupportedException,
                   NIUnauthorizedServerException {
        
        // A missing port still yields a successful but empty result here; the location code search
        // below turns that into a failure.
        NIConfigQueryResult queryResult = 
            getZHyperLinkPort( new NIZHyperLinkPortID[] { zHLPortID } );
        
        if ( !queryResult.isSuccessful() )
        {
            return new NIZHyperLinkPortLinkStatisticResultImpl( 
            		zHLPortID, 
            		false, 
            		queryResult.getCode() );
        }
        
        // Find the location code of the port
        String locationCode = null;
        List zHLPorts = queryResult.getResourceList();
        for ( int i = 0; i < zHLPorts.size(); i++ )
        {
            NIZHyperLinkPort zHLPort = (NIZHyperLinkPort) zHLPorts.get(i);
            NIZHyperLinkPortID id = (NIZHyperLinkPortID) zHLPort.getID();
            if ( id.getPortNumber() == zHLPortID.getPortNumber() )
            {
                locationCode = zHLPort.getZHyperLinkLocationCode();
                break;
            }
        }
        
        // Reached both when the port was not found and when its location code is null.
        if ( locationCode == null )
            return new NIZHyperLinkPortLinkStatisticResultImpl( 
                                        zHLPortID, 
                                        false, 
                                        -1099694062L );
                    
        // Query the link statistics of the IO bay slot at that location
        NIZHyperLinkPortLinkStatisticConverter converter = 
        	new NIZHyperLinkPortLinkStatisticConverter();
        
        // The statistics are queried on the IO bay slot at the port's location code, not on the
        // port resource itself.
        String whereClause = converter.toSelectStringWithLocationCode(locationCode);
        // The result must be an NIZHyperLinkPortLinkStatisticResultImpl, because it is cast to
        // that class and its ID is set to the requested port ID before it is returned.
        NIZHyperLinkPortLinkStatisticResult linkStatisticResult = 
        	(NIZHyperLinkPortLinkStatisticResult) executeQueryAction(
                																"IBM.EssIOBaySlot",
                																zHLPortID.getESS(),
                                                                                converter,
                                                                                "queryZHyperLinkStatistics",
                                                                                converter.toQueryZHyperLinkLinkStatisticsAction(),
                                                                                NIZHyperLinkPortLinkStatisticResultImpl.class, 
                                                                                whereClause,
                                                                                NIMcSessionManager.localSession);
        
        ((NIZHyperLinkPortLinkStatisticResultImpl)linkStatisticResult).setID(zHLPortID);
        
        return linkStatisticResult;
    }

}
