package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CLog;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.CSMClientReconnectListener;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.SystemStatus;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CSMListener;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionOverviewListener;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.communication.SessionRPOAlertListener;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.events.ElementBulkEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.SystemStatusInterface;
import com.ibm.csm.common.iface.TopologyManagerInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Master client class that mimics the functionality of a remote client.  This allows us to 
 * make the same method call when using our client in embedded mode.  
 * 
 */
public class FakeClient extends Thread implements InternalClient
{

	protected Logger logs = LoggerFactory.getLogger("ServletLogger",this.getClass());
    private final AuthenticationParcel auth;

    /**
     * Set either from the Subject given to the constructor or by establishConnection. The
     * constructor throws if neither happens, so a built instance never has a null subject.
     */
    protected Subject subject;

    private final SessionMgrClientImpl rmClient;

    private final ECMgrClientImpl ecClient;

    private final ESSClientMgrImpl essClient;

    private final SVCClientMgrImpl svcClient;

    private final XIVClientMgrImpl xivClient;

    private final SnmpAgentMgrImpl snmpClient;

    private final EmailManagerImpl emailClient;

    private final SystemMgrImpl systemClient;

    private final HAMgrClientImpl haClient;

    private final UserMgrClientImpl userClient;

    private final PSTCopierMgrClientImpl pstCopierClient;

    private final TopologyMgrClientImpl topologyClient;

    private final ConnectionService connectionService;

    /**
     * Runs the action in-process as the client's user. The certificate flag and username are only
     * logged. The password is never logged. The finally block makes sure Log.exit is paired with
     * Log.entry even when the action throws.
     */
    protected <T> T cmd(PrivilegedAction<T> action)
    {
    	final String METHOD =  "cmd";
        boolean hasCertificate=false;
        if (this.auth.getCertificate() != null)
        {
            hasCertificate = true;
        }
        logs.debug(METHOD,"Calling server for action: "+ action.getClass().getName()+" and user "+ auth.getUsername()+" hasCertificate: "+hasCertificate);
        Log.entry(this, METHOD,  "Call from GUI for user "+ auth.getUsername());
        try
        {
        	return Subject.doAs(subject, action);

        }
        finally
        {
            Log.exit(this, METHOD);
            logs.debug(METHOD,"back from server");
        }
    }

    /**
     * Create an instance that calls the server in-process.
     * <p>
     * If no Subject is passed in, the authentication parcel is used to authenticate the user and
     * build one.
     * @param host not used
     * @param port not used
     * @param authToken AuthenticationParcel, used in token, credential or certificate form.
     * @param currSubject an already authenticated Subject, or null.
     * @throws CSMClientException if the authentication fails.
     */
    public FakeClient(String host, int port, final AuthenticationParcel authToken, Subject currSubject)
        throws CSMClientException
    {
    	// Rejected up front because cmd and establishConnection both use auth without checking it.
    	if(authToken == null){
    		throw new IllegalArgumentException("The Authentication Parcel parameter cannot be null.");
    	}
        this.auth = authToken;
      	// When a Subject is supplied, no authentication is done. authToken is then kept only for
      	// the log lines in cmd.
      	if(currSubject != null){
    		Log.trace(this,"FakeClient()", "A Subject was already passed in ");
    		subject = currSubject;
    	}
     	  logs.entry("<init>");
       // If authentication fails, the exception leaves the constructor before the thread is
       // started and before any manager is built.
       try {
    	  if(subject == null){
          this.establishConnection();
    	  }
       } catch(CSMClientException cce){
    	     throw cce;
       }
       // The thread is started before the managers are created. startCSMClient is protected, so a
       // subclass can change this step.
       this.startCSMClient();
       // Each manager gets this instance so that all of its calls go through cmd.
       rmClient = new SessionMgrClientImpl(this);
       ecClient = new ECMgrClientImpl(this);
       essClient = new ESSClientMgrImpl(this);
       svcClient = new SVCClientMgrImpl(this);
       xivClient = new XIVClientMgrImpl(this);
       snmpClient = new SnmpAgentMgrImpl(this);
       emailClient = new EmailManagerImpl(this);
       haClient = new HAMgrClientImpl(this);
       userClient = new UserMgrClientImpl(this);
       connectionService = new ClientConnectionService(this);
       pstCopierClient = new PSTCopierMgrClientImpl(this);
       systemClient = new SystemMgrImpl(this);
       topologyClient= new TopologyMgrClientImpl(this);
    }

    protected void startCSMClient()
    {
      this.start();
    }


    /**
     * All three branches make the same authenticate(auth) call; they differ only in the debug
     * message. On success the Subject is built read-only (first argument true). Its principal set
     * holds the one principal, its public credentials hold that principal's name, and it has no
     * private credentials. Any other result throws CSMClientException with code 2.
     */
    private void establishConnection() throws CSMClientException
    {
        final String METHOD = "establishConnection";
        AuthenticationResult result = null;
        // Authenticate user
        if (this.auth.hasCertificate())
        {
        	logs.debug(METHOD,"hasCertificate");
        	result = CSM.getUserManager().authenticate(auth);
        } else if ((this.auth.getToken() != null) && (!this.auth.getToken().isEmpty())) {
           logs.debug(METHOD,"has a token");
           result = CSM.getUserManager().authenticate(auth);

        } else 
           // sign on with username/password
       { 
    	   logs.debug(METHOD,"doing user and password auth");
    	   result = CSM.getUserManager().authenticate(this.auth);
        	
        }

        logs.debug(METHOD,"Authentication result = " + result.toString());
        if (result.isSuccessful())
        {
            Set<CSMPrincipal> principals = new HashSet<CSMPrincipal>();
            Set<String> publicCredentials = new HashSet<String>();
            Set<String> privateCredentials = new HashSet<String>();
            principals.add(result.getPrincipal());
            publicCredentials.add(result.getPrincipal().getName());

            //only set a new subject if it wasnt passed in
            	this.subject = new Subject(true, principals, publicCredentials,
                                           privateCredentials);

        } else
        {
            // 2: authentication failed
            throw new CSMClientException(2, null);
        }
    }


    /**
     * Returns whether this connection between the client and server is established or not.
     * @return Always true, since the server is called in-process. 
     */
    public boolean isConnEstablished()
    {
        // The server is called in the same process, so there is no link that can drop.
        return true;
    }

    /**
     * Synchronous commands are not supported in embedded mode.
     * 
     * @param cmd
     *            A CommandParcel that specifies the command to run.
     * @return never returns
     * @throws UnsupportedOperationException
     *             always. 
     */

    protected CmdResult syncCmd(CommandParcel cmd) throws CSMClientException
    {
        throw new UnsupportedOperationException(
            cmd.getCmd() + " not yet implemented");
    }
    
    
    /** 
     * Synchronous commands are not supported in embedded mode.
     * 
     * @param cmd
     *            A CommandParcel that specifies the command to run.
     * @return never returns
     * @throws UnsupportedOperationException
     *             always. 
     */

    protected <T> T syncCmdNoException(Class<T> responseType, CommandParcel cmd) throws CSMClientException
    {
        throw new UnsupportedOperationException(
            cmd.getCmd() + " not yet implemented");
    }

    /**
     * Synchronous commands with status events are not supported in embedded mode.
     * @param cmd A CommandParcel that specifies the command to run.
     * @param cmdStatusListener A CommandStatusListener to use for status events.
     * @return never returns
     * @throws UnsupportedOperationException
     *             always 
     */
    protected CmdResult syncCmd(
        CommandParcel cmd, CommandStatusListener cmdStatusListener)
        throws CSMClientException
    {
        throw new UnsupportedOperationException(
            cmd.getCmd() + " not yet implemented");
    }


    /**
     * Maps buildEventFilterKey(eventType, addedFilter) and the listener to the wrapper registered
     * with EventService, so that each listener of a type and filter is removed on its own.
     * Hashtable synchronizes each put and remove.
     */
    private final Hashtable<List<Object>, InternalEventListener>
    eventListenerTable =
        new Hashtable<List<Object>, InternalEventListener>();

    /**
     * Called by a subclass to register for event
     * @param eventType the type for which to register
     * @param addedFilter specifies additional filters (or no additional filters if
     *                    null is passed)
     * @param listener the listener to notify
     */
    protected void addListener(
        final Class<? extends CSMEvent> eventType,
        final String addedFilter,
        final CSMListener listener) throws CSMClientException
    {
        logs.entry("addListener", new StringBuffer(
            "Adding a listener of class ").append(eventType).toString());
        // Adapts the client-side listener to the server's InternalEventListener. Delivery goes
        // through translateAndHandleEvent, which never lets an exception escape.
        InternalEventListener iel = new InternalEventListener()
        {
            public void event(CSMEvent event) throws IOException
            {
                translateAndHandleEvent(event, listener);
            }
        };
        // Stored so that removeListener can hand EventService the same wrapper instance.
        eventListenerTable.put(
            Arrays.asList(CSMEvent.buildEventFilterKey(eventType, addedFilter), listener), iel);
        EventService.register(eventType, addedFilter, iel);
    }


    /**
     * Casts the event to its concrete type
     * and calls the corresponding method on the listener.
     * @param event the CSMEvent to translate
     * @param l the corresponding listener
     */
    private void translateAndHandleEvent(CSMEvent event, CSMListener l)
    {
        // The instanceof chain is tried in order and the first match wins, so an event that
        // extends a type tested earlier goes to that earlier branch. The listener cast throws
        // ClassCastException if the listener does not fit the event type. That exception is caught
        // below.
        try
        {
            if (event instanceof CommandStatusEvent) 
            {
                CommandStatusEvent cse = (CommandStatusEvent) event;
                CommandStatusListener csl = (CommandStatusListener) l;
                csl.commandStatusEvent(cse);
            } 
            else if (event instanceof SessionOverviewEvent)
            {
                SessionOverviewEvent soe = (SessionOverviewEvent) event;
                SessionOverviewListener sol = (SessionOverviewListener) l;
                sol.sessionOverviewChange(soe);
            } 
            else if (event instanceof SessionRPOAlertEvent)
            {
                SessionRPOAlertEvent srae = (SessionRPOAlertEvent) event;
                SessionRPOAlertListener sral = (SessionRPOAlertListener) l;
                sral.sessionRPOAlertChange(srae);
            } 
            else if (event instanceof SessionInfoEvent)
            {
                SessionInfoEvent sie = (SessionInfoEvent) event;
                SessionInfoListener sil = (SessionInfoListener) l;
                sil.sessionInfoChange(sie);
            }
            else if (event instanceof DeviceBoxBulkEvent)
            {
                DeviceBoxBulkEvent de = (DeviceBoxBulkEvent) event;
                DeviceStatusListener dsl = (DeviceStatusListener) l;
                dsl.deviceStatusChange(de);
            }
            else if (event instanceof ElementBulkEvent)
            {
                ElementBulkEvent ebe = (ElementBulkEvent) event;
                ElementStatusListener esl = (ElementStatusListener) l;
                esl.elementStatusChange(ebe);
            }
            else if (event instanceof HaOverviewEvent)
            {
                HaOverviewEvent de = (HaOverviewEvent) event;
                HAOverviewListener haol = (HAOverviewListener) l;
                haol.haOverviewChange(de);
            }
            else if (event instanceof AccessControlListEvent)
            {
                AccessControlListEvent aclce = (AccessControlListEvent)event;
                AccessControlListListener acll = (AccessControlListListener)l;
                acll.accessControlListChanged(aclce);
            }
            else if (event instanceof LogEvent)
            {
                LogEvent logEvent = (LogEvent)event;
                LogEventListener lel = (LogEventListener)l;
                lel.logMessageAdded(logEvent);
            }
            else if (event instanceof ElementCatalogPopulationEvent)
            {
                ElementCatalogPopulationEvent ecpEvent = (ElementCatalogPopulationEvent)event;
                ElementCatalogPopulationListener ecpl = (ElementCatalogPopulationListener)l;
                ecpl.elementCatalogPopulationComplete(ecpEvent);
            } 
            else if (event instanceof ConnectionStatusEvent) {
                ConnectionStatusEvent connStatusEvent = (ConnectionStatusEvent) event;
                ConnectionStatusListener csl = (ConnectionStatusListener) l;
                // One event type carries both cases, and the flag picks which listener method is
                // called.
                if(connStatusEvent.getIsConnectionRemoveEvent()) {
                    csl.connectionRemoved(connStatusEvent);
                } else {
                    csl.statusEvent(connStatusEvent);
                }
            }
            else if (event instanceof PSTCopierStatusChangeEvent)
            {
                PSTCopierStatusChangeEvent pstCopierEvent = (PSTCopierStatusChangeEvent)event;
                PSTCopierStatusChangeListener pstCopierListner = (PSTCopierStatusChangeListener)l;
                pstCopierListner.pstCopierStatusChanged(pstCopierEvent);
            }
            else
            {
                // Unknown event types are logged at debug level and dropped, not thrown.
                logs.debug("processCSMEvent", new StringBuffer(
                    "ERROR: Can't do anything with this CSMEvent: ").append(
                        event.getClass().toString()).append(": ").append(
                            event.toString()).toString());
            }
        } // if there was an error handling one event, make sure we can still
          // handle events
        catch (Throwable t)
        {
            // This catches Throwable, so one failing listener cannot stop delivery of later
            // events. The error is logged and never rethrown to EventService.
            logs.debug("processCSMEvent", "Exception processing "
                + event.toString());
            logs.debug("processCSMEvent", t.getMessage());
            logs.debug("processCSMEvent",  "WARNING: The above exception probably indicates an unhandled exception in code using this API!!!");
            logs.error("processCSMEvent", "", t);
        }
    }


    /**
     * Called by a subclass to unregister for event
     * @param eventType the type for which to unregister an existing registration
     * @param addedFilter specification of additional filters (or null if no additional filters)
     */
    protected void removeListener(
        final Class<? extends CSMEvent> eventType, final String addedFilter,
        final CSMListener listener) throws CSMClientException
    {
        CLog.entry(
            this, "removeListener", new StringBuffer(
                "Removing listener for type ").append(
                    eventType.getName()).toString());
        // If nothing was registered under the key, this gives null, and that null is what gets
        // passed to EventService.unregister.
        InternalEventListener iel =
            eventListenerTable.remove(
                Arrays.asList(CSMEvent.buildEventFilterKey(eventType, addedFilter), listener));
        EventService.unregister(eventType, addedFilter, iel);
    }

    /**
     * Only logs the shutdown; there is nothing to clean up in embedded mode.
     */
    public void shutdown()
    {
        // Listeners stay registered with EventService.
        CLog.trace(this, "shutdown", "Client has been shutdown");
        
    }

    /**
     * Checks to see if the username and password combination are correct.
     * @param username username
     * @param password password
     *
     * @return the response indicating if the user was authenticated or not
     */
    public AuthenticationResult authenticateUser(String username,
                                                 String password) throws CSMClientException
    {
        // Runs through cmd under this client's existing Subject. The result does not change this
        // client's subject or auth.
        logs.entry("authenticateUser(String, String)", "Authenticate " + username);
        final String f_username = username;
        final String f_password = password;
        return cmd(new SMAction<AuthenticationResult>()
        {
            public AuthenticationResult call() throws CSMException
            {
                return CSM.getUserManager().authenticate(
                    new AuthenticationParcel(f_username, f_password));
            }
        });
    }

    /**
     * Checks to see if the token authentication is correct.
     * @param token token
     *
     * @return the response indicating if the user was authenticated or not
     */
    public AuthenticationResult authenticateUser(String token)
        throws CSMClientException
    {
        // Same as the username/password form, but with a token parcel. This client's own subject
        // is left as it is.
        logs.entry("authenticateUser(String)", "Authenticate token");
        final String f_token = token;
        return cmd(new SMAction<AuthenticationResult>()
        {
            public AuthenticationResult call() throws CSMException
            {
                return CSM.getUserManager().authenticate(
                    new AuthenticationParcel(f_token));
            }
        });
    }
    
    /**
     * Retrieves the current status of the server through syncCmd, which is not supported
     * in embedded mode.
     * @return A SystemStatus instance representing the server's status.
     * @throws UnsupportedOperationException always.
     */
    public SystemStatus getSystemStatus() throws CSMClientException
    {
    	 CommandParcel cmd =
    			 new CommandParcel(
    					 SystemStatusInterface.class, "getSystemStatus", new CommandParameter[0]);
    	 // syncCmd always throws UnsupportedOperationException, so this method never returns a
    	 // value.
    	 return (SystemStatus) (Object) syncCmd(cmd);
    }

    /**
     * Adds a reconnect listener.
     * 
     * @param listener 
     *            the listener
     */
    public void addReconnectListener(CSMClientReconnectListener listener)
    {
            // Reconnecting does not apply in embedded mode
    }

    /**
     * Removes a reconnect listener.
     * 
     * @param listener 
     *            the listener
     */
    public void removeReconnectListener(CSMClientReconnectListener listener)
    {
            // Reconnecting does not apply in embedded mode
    }

    /**{@inheritDoc}**/
    public SessionMgrInterface getSessionMgr()
    {
        return rmClient;
    }
    
    /**{@inheritDoc}**/
    public ConnectionService getConnectionService() {
        return connectionService;
    }

    /**{@inheritDoc}**/
    public ECMgrInterface getECMgr()
    {
        return ecClient;
    }

    /**{@inheritDoc}**/
    public ESSMgrInterface getESSMgr()
    {
        return essClient;
    }

    /**{@inheritDoc}**/
    public HAMgrInterface getHAMgr()
    {
        return haClient;
    }

    /**{@inheritDoc}**/
    public PSTCopierMgrInterface getPSTCopierMgr()
    {
        return pstCopierClient;
    }

    /**{@inheritDoc}**/
    public SVCMgrInterface getSVCMgr()
    {
        return svcClient;
    }

    /**{@inheritDoc}**/
    public SnmpAgentMgrInterface getSnmpMgr()
    {
        return snmpClient;
    }

    /**{@inheritDoc}**/
    public UserMgrInterface getUserMgr()
    {
        return userClient;
    }

    /**{@inheritDoc}**/
    public XIVMgrInterface getXIVMgr()
    {
        return xivClient;
    }
    
    /**
     * Returns the Subject that cmd uses, not a copy.
     */
    public Subject getSubject(){
    	return this.subject;
    }

    /**{@inheritDoc}**/
    public EmailManagerInterface getEmailMgr()
    {
        return emailClient;
    }

    /**{@inheritDoc}**/
    public SystemMgrInterface getSystemMgr() 
    {
        return systemClient;
    }

	@Override
	public TopologyManagerInterface getTopologyMgr() {
		return topologyClient;
	}

	/**
	 * Ignored, because every call runs in-process through cmd with no timeout applied here.
	 */
	public void setTimeout(int seconds) {
		// Nothing to do here
		
	}


}
