/*
 * Answers ESSNI service calls on the HMC by reading state from the communication server, the
 * security database, the MRPD data manager, the IPsec agent and the routing table. Methods that
 * inspect the caller cast the current thread to NICommandProcessor, so they must run on a command
 * processor thread or a ClassCastException follows. Client listings start from commServer's
 * connected clients and are narrowed by the caller's role. whoOnServer joins the local who() list
 * with the result of who() run on the peer HMC. collectMrpdData fills the pending MRPD record with
 * counts, and syncMrpdDataToPeer writes records it receives to files.
 */
package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.agent.hmc.mrpd.NIMrpdFileHandler;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIMrpdData;
import com.ibm.storage.ess.ni.application.resource.NIMrpdHMCData;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.application.results.NIMrpdQueryResult;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.communication.extensions.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTableEntry;
import com.ibm.storage.ess.ni.resource.NIMrpdDataManager;
import com.ibm.storage.ess.ni.results.NIMrpdQueryResultImpl;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper;
import com.ibm.storage.ess.ni.security.NISecurityDatabaseManager;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.services.NIESSNIService;
import com.ibm.storage.ess.ni.usagelog.NIDSCLIUsageLogs;
import com.ibm.storage.ess.ni.usagelog.NIDSGUIUsageLogs;
import com.ibm.storage.ess.ni.usagelog.NIUnknownUsageLogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NIESSNIServiceAgent implements NIESSNIService
{
    private static final Logger logger = NILoggerFactory.getLogger(NIESSNIServiceAgent.class);

    public static final String LOGUSAGE_METHOD_NAME = "logUsage";

    /**
     * Supplied once at construction; every client listing in this class starts from its
     * getConnectedClients().
     */
    private NICommunicationServer commServer;

    /**
     * Maps a client type string to its usage logger; logUsage looks types up here and falls back
     * to the "Unknown" entry.
     */
    private static final Map UsageLogsMap = new HashMap();
    static
    {
        UsageLogsMap.put("Unknown", NILoggerFactory.getLogger(NIUnknownUsageLogs.class));
        UsageLogsMap.put("DSCLI", NILoggerFactory.getLogger(NIDSCLIUsageLogs.class));
        UsageLogsMap.put("DSGUI", NILoggerFactory.getLogger(NIDSGUIUsageLogs.class));
    }

    public NIESSNIServiceAgent (NICommunicationServer commServer)
    {
        this.commServer = commServer;
    }

    /* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.agentinterface.NIESSNIService#getConnectedClients()
	 */
    public synchronized NIClientDescriptor [] getConnectedClients () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
        NIAuthorizationInfo ai = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();

        // A null authorization info is treated like an administrator and gets the full list.
        NIClientDescriptor [] result = null;
        // Only administrators can get connected clients infomation, others can only get itself information
        	if (null == ai || ai.authorizedAs("Administrator") || ai.authorizedAs("SecurityAdministrator"))
        	{
        	    result = commServer.getConnectedClients();
        	}
        	else
        	{
        	    // Non-administrators get a one-element array holding the descriptor whose
        	    // connection token equals the caller's, or a null entry when no listed client
        	    // matches.
        	    String clientConnectionToken = ((NICommandProcessor)Thread.currentThread()).getClientConnectionToken();
				NIClientDescriptor [] cds = new NIClientDescriptor[1]; 
				NIClientDescriptor [] allConnectedClients = commServer.getConnectedClients();
				for (int i = 0; i < allConnectedClients.length; ++i)
				{
				    String connectionToken = allConnectedClients[i].getClientConnectionToken();
                    if (connectionToken.equals(clientConnectionToken))
                    {
                        cds[0] = allConnectedClients[i]; 
                        return cds;
                    }
                }
				return cds;
        	}
        
        return result;
	}

    /**
     * Always returns null.
     */
    public synchronized NIClientDescriptor  whoami() throws NIServerException
    {
    	//TODO: Return null for Whoami command
	    return null;
    }

    /**
     * The timeout, retry, active-command, availability and HMC-status getters below return fixed
     * values (0 or false), and the matching setters and stopServer do nothing.
     */
    public long getCommandTimeout () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
	    return 0;
    }

    public void setCommandTimeout (long newValue) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
    }

    public int getRetryAmount () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
	    return 0;
    }

    public void setRetryAmount (int newValue) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
    }

    public int getNumberOfActiveCommands () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        return 0;
    }

    public boolean isOnlineAvailable () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
	    return false;
    }

    public void stopServer () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
    }

    public int getStatusOfConnectionToHMC (int hmcIndex) throws NIUnsupportedException
	{
		return 0;
	}

    public NIClientDescriptor [] who () throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        // unless the caller is a CIM agent user, filter out CIM agent user accounts and hscroot
        NIClientDescriptor [] clients = commServer.getConnectedClients();

        NIAuthorizationInfo ai = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
        NISecurityDatabaseHelper db = NISecurityDatabaseManager.getDatabaseHelper();
        if (!db.isCIMAgentUserAccount(ai.getUserName()))
        {
            List temp = new ArrayList();
            // The null check turns a null client array into an empty one instead of failing.
            for (int i = 0; null != clients && i < clients.length; i++)
            {
                if (!db.isCIMAgentUserAccount(clients[i].getUserName())
                        && !"hscroot".equals(clients[i].getUserName()))
                {
                    temp.add(clients[i]);
                }
            }
            // Rebuilds an array typed as NIClientDescriptor so callers get the right runtime array
            // type.
            clients = (NIClientDescriptor[]) temp.toArray(new NIClientDescriptor[temp.size()]);
        }

        return clients;
	}
    
    public void logUsage(String message)
    {
    	// The user name and the client ID both come from the command processor thread running this
    	// call.
    	NICommandProcessor currentCP = (NICommandProcessor) Thread.currentThread();
    	String userName = currentCP.getAuthorizationInfo().getUserName(); 
    
    	NIClientConnectionToken clientId = currentCP.getCommand().getID().getClientID();
    	
    		// Any client type other than the three mapped keys gets null here and falls back to
    		// the Unknown logger.
    		Logger logger = NIESSNIServiceAgent.getLogger(clientId.getClientType());
	    	if (null == logger)
	    	{
	    		logger = NIESSNIServiceAgent.getLogger("Unknown");
	    	}
	    	
	    	// The message is logged with the client ID text and the user name as its parameters.
	    	logger.debug_general(message, new String[] {clientId.toString(), userName});
    }

	private static Logger getLogger(String clientType) 
	{
		// Returns null for an unmapped client type; logUsage handles that case.
		return (Logger) NIESSNIServiceAgent.UsageLogsMap.get(clientType);
	}
	
	/**
	 * Takes the pending MRPD record, adds security, IPsec, user-group and certificate counts, and
	 * returns it with success and code 0.
	 */
	public NIMrpdQueryResult collectMrpdData() 
		throws NIUnavailableServerException, 
			NIServerException, 
			NIUnsupportedException, 
			NIUnauthorizedServerException 
	{
		NIMrpdDataManager manager = NIMrpdDataManager.getInstance();
		NIMrpdData data = manager.getMrpdData();
		
		// The reset runs before the type check, so the manager is cleared even when the failure
		// result below is returned; the fetched record stays in hand for filling.
		manager.resetData();

		// Only an NIMrpdHMCData record can be filled; anything else yields a result with no data,
		// false and a fixed code.
		if (data == null
				|| (data instanceof NIMrpdHMCData) == false)
		{
			// should not reach here;
			NIMrpdQueryResult result = new NIMrpdQueryResultImpl(null, false, 
					-1099683840);
			return result;
		}

		// userIdDefined
		int value = NISecurityDatabaseManager.getDatabaseHelper().getNumUserAccounts();
		((NIMrpdHMCData) data).setUserIdDefined(value);
		
		// remoteAuthenticationPolicyUsed
		value = 0;
		// Counts only policies that are NIEssAuthenticationPolicy instances; three policies with
		// two of that type give 2.
		Iterator iter = NISecurityDatabaseManager.getDatabaseHelper().getPolicys().iterator();
		for (; iter.hasNext();)
		{
			if ((NIAuthenticationPolicy) iter.next() instanceof NIEssAuthenticationPolicy)
			{
				++value;
			}
		}
		((NIMrpdHMCData) data).setRemotePolicyDefined(value);
		
		// ipsecMgrEnabled
		boolean result = NIIPSecServiceAgent.isIPSecDaemonRunning();
		// The daemon state is stored as 1 for running and 0 otherwise.
		value = (result ? 1 : 0);
		((NIMrpdHMCData) data).setIPSecEnabled(value);
		
		// ipsecConnectionMgedByIPSecMgrCurrent
		value = NIIPSecServiceAgent.getConnectionCount();
		((NIMrpdHMCData) data).setIPSecConnDefined(value);
		
		// init user counts map
		Iterator allUserAccsIter = NISecurityDatabaseManager.getDatabaseHelper().getAllUserAccounts().iterator();
		// Each group of each account adds one to that group's count, so an account in two groups
		// counts once in each; accounts with null groups add nothing.
		while (allUserAccsIter.hasNext())
		{
			NIUserAccount account = (NIUserAccount) allUserAccsIter.next();
			String [] groups = account.getUserGroups();
			if (groups == null)
				continue;
			for (int i = 0; i < groups.length; ++i)
			{
				((NIMrpdHMCData) data).increaseUserCount(groups[i]);
			}
		}
		
		// nicertgeneration: 1 when 1750 is not enabled, otherwise 0
		int internal = 0;
		// An IOException leaves the value at 0, the same as when 1750 is enabled.
		try 
		{
			if (!NICommunicationServer.getInstanceOf().is1750Enabled())
			{
				internal = 1;
			}
		} 
		catch (IOException e) 
		{
			// silently ignore the exception.
		}
		((NIMrpdHMCData) data).setNICertGeneration(internal);
		
		return new NIMrpdQueryResultImpl(data, true, 0);
	}
	
	public void syncMrpdDataToPeer(NIESSID [] resources, Properties[] data) throws NIUnavailableServerException, 
	NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		NIMrpdFileHandler handler = NIMrpdFileHandler.getInstance();
		// Pairs entries by index and stops at the shorter array; three resources with two property
		// sets write two files.
		for (int i=0; (i<resources.length && i<data.length); i++)
			handler.writeMrpdDataFile(resources[i],data[i]);
	}
	
	public int getESSNIServerStatus() throws NIUnsupportedException
	{
		// Codes: 3 when dual HMCs are not configured, 0 when the peer route reports both ESS
		// online, 1 when this primary HMC sees otherwise, 2 when this secondary HMC sees
		// otherwise.
		int status = 3;

		if(NIManagementCommandAgent.dualHMCsConfigured())
		{
			boolean isPrimaryHMC = true;
			String peerHMCName = "HMC2";
			String localHMCName = NIMessageRouterMetaData.getEssServerName();
			// A local name of "HMC2" marks this HMC as secondary with peer "HMC1"; any other name
			// keeps it primary with peer "HMC2".
			if(localHMCName.equals(peerHMCName))
			{
				isPrimaryHMC = false;
				peerHMCName = "HMC1";
			}
			NIRoutingTableEntry routingTableEntry =  NIRoutingTable.getRoutingTable().get(peerHMCName);
			if (routingTableEntry.isEssOnline() && routingTableEntry.isSecondaryEssOnline())
			{
				status = 0;
			}
			else
			{
				if(isPrimaryHMC)
					status = 1;
				else
					status = 2;
			}
		}
		
		return status;
	}
	
	public 	NIClientDescriptor [] whoOnServer() 
			throws NIUnavailableServerException, NIServerException, 
			NIUnsupportedException, NIUnauthorizedServerException 
	{
		NIClientDescriptor [] cds = null;
		
		if (NISecurityUtil.dualHMCsConfigured())
		{
			NIHMCPeerCommandHandler handler = NIHMCPeerCommandHandler.getInstanceOf();
			Object o = null;
			try
			{
				// Runs who() on the peer HMC with no arguments; any exception is logged and leaves
				// o null, so only the local list is returned.
				o = handler.execCommandInPeerHMC(NIESSNIService.class, "who", new Class [] { }, new Object [] { });
			}
			catch (Exception e) 
			{
				logger.throwable(e);
			}
			
			if (o != null && o instanceof NIClientDescriptor [])
			{
				cds = (NIClientDescriptor []) o;
			}
		}
		
		// who() drops hscroot only for callers who are not CIM agent users, so the filter below
		// removes it for those callers too and for the peer list.
		NIClientDescriptor [] localCDs = who();

		List list = new ArrayList();
		if(localCDs != null)
		{
			for (int i=0; i<localCDs.length; i++)
			{
				if(!("hscroot".equals(localCDs[i].getUserName())))
				{
					list.add(localCDs[i]);
				}
			}
		}
		
		if (cds != null)
		{
			for (int i=0; i<cds.length; i++)
			{
				if(!("hscroot".equals(cds[i].getUserName())))
				{
					list.add(cds[i]);
				}
			}
		}
		
		// Local entries come first, followed by the peer's.
		return (NIClientDescriptor[]) list.toArray(new NIClientDescriptor[0]);
	}
}
