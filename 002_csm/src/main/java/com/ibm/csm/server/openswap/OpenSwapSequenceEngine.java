package com.ibm.csm.server.openswap;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.AIXConnection;
import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.TimeoutException;
import com.ibm.csm.server.openswap.comm.msg.CheckHyperswapAction;
import com.ibm.csm.server.openswap.comm.msg.GetConfiguration;
import com.ibm.csm.server.openswap.comm.msg.HyperswapConfigurationChangedEvent;
import com.ibm.csm.server.openswap.comm.msg.RequestHyperswapStateChangeEvent;
import com.ibm.csm.server.openswap.comm.msg.RequestHyperswapStateChangeResponse;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.openswap.comm.msg.SessionList;
import com.ibm.csm.server.openswap.comm.msg.SetConfigResponseParser;
import com.ibm.csm.server.openswap.comm.msg.SetConfiguration;
import com.ibm.csm.server.openswap.events.BufferedEvent;
import com.ibm.csm.server.openswap.events.EventBuffer;
import com.ibm.csm.server.openswap.events.EventMetadata;
import com.ibm.csm.server.openswap.filter.Criteria;
import com.ibm.csm.server.openswap.filter.Filter;
import com.ibm.csm.server.openswap.filter.OpenSwapEnabledCriteria;
import com.ibm.csm.server.session.RemoveCopySetActions;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.util.thread.ThreadGate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements the {@link SwapEngine} interface for swaps initiated
 * with OpenSwap.
 */
public class OpenSwapSequenceEngine extends OpenSwapCommandIssuer implements SwapEngine, InternalEventListener, ConnectionStatusListener, ConnectionEventListener {
    
    
    /**
     * The wrapper that manages the real status of this session
     */
    private StatusWrapper status;
    
    /**
     * In OpenSwap we only use the connections returned in the configuration
     * or all of them for unmanaged purge.
     */
    protected ConnectionSet usedConnections;
    
    /**
     * The session represented by this engine.
     */
    private OpenSwapSession<HSConfigPair> session;
    /**
     * Our thread that handles events.
     */
    private EventHandler eventHandler = new EventHandler();
    
    /**
     * The current configuration that we think is active on the management servers.
     * Note that this can be null if we have never done a successful load or a purge.
     */
    private OngoingConfiguration<HSConfigPair> configuration = null;
    
    /**
     * Our thread for performing asynchronous load operations.
     */
    private ExecutorService loadingService = Executors.newSingleThreadExecutor();
    
    /**
     * When a swap is occurring, the shared load/event handling components, such as the event handler
     * will yield - this will ensure they will gate.
     */
    private ThreadGate gate = new ThreadGate(true);
    
    /**
     * If a load is in progress.
     */
    private AtomicBoolean isLoadInProgress = new AtomicBoolean(false);
    
    /**
     * The remove actions for this engine.
     */
    private RemoveCopySetActions removeActions = null;
    
    /**
     * Set only after a swap has run and cleared again when a load starts. A disable request that
     * arrives after a swap then skips marking the pairs in the repository.
     */
    private AtomicBoolean isSwapped=new AtomicBoolean(false);
    
    /**
     * For when we need to synchonize specific regions. 
     */
    private final Object lock = new Object();
    
    /**
     * Use to limit the number of QueuedLoads.
     */
    private AtomicBoolean loaderQueuedUp = new AtomicBoolean(false);
    
    
    /**
     * Creates an engine for the given session.
     * 
     * @param session   - The session that will be associated with this engine.
     */
    public OpenSwapSequenceEngine(OpenSwapSession<HSConfigPair> session) {
        // Every other member assumes a session, so it is rejected here rather than failing later.
        if (session == null) {
            throw new NullPointerException("Session specified cannot be null.");
        }
        this.session = session;
        this.status = new StatusWrapper(session.getName());
        this.usedConnections = new ConnectionSet(this);
    }
    
    /**
     * Constructor used by factory to create Engine. 
     * @param sessionName The session name.
     * @param sequence The sequence descriptor of the session.
     */
    public OpenSwapSequenceEngine(String sessionName, String sequence) {
        this(new HSConfigSession(sessionName, sequence));
        removeActions = new OpenSwapRemoveCopySetActions(sessionName,sequence, this);
    }
    
    
    @Override
    public void initialize() {
        startEventHandler();
    }
    
    /**
     * Starts the event handler thread, if it is not already running.
     */
    public void startEventHandler() {
        final String METHOD="startEventHandler()";
        
        Log.entry(this, METHOD);
        
        //started it the first time... may have already shut it down.
        synchronized (eventHandler) {
            if (!eventHandler.isAlive()) {
                eventHandler.start();
                //only register for connection status events if we create a new engine.
                EventService.register(ConnectionStatusEvent.class, null, this);
            }
        }
        Log.exit(this, METHOD);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#shutdown()
     */
    @Override
    public void shutdown() {
        //make status disabled first to ensure that no actions other than
        //runtime management actions get processed.
        disable();
        EventService.unregister(ConnectionStatusEvent.class, null, this);
        eventHandler.shutdown();
        //make sure we don't have any references to AIX Connections
        usedConnections.clear();
        loadingService.shutdown();
        super.shutdown();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#getRemoveCopySetActions()
     */
    @Override
    public RemoveCopySetActions getRemoveCopySetActions() {
        // Only the two-argument constructor or the setter provides these actions. The one-argument
        // constructor leaves them null.
        if (this.removeActions == null) {
            throw new NullPointerException("Remove actions was not created on ininitialization.");
        }
        return this.removeActions;
    }
    
    /**
     * Sets the remove copy set actions of this engine.
     * 
     * @param actions The actions to use, must not be null.
     */
    public void setRemoveCopySetActions(RemoveCopySetActions actions) {
        if (actions == null) {
            throw new NullPointerException("RemoveCopySetActions specified are null!");
        }
        this.removeActions = actions;
    }
    
    /**
     * Replaces the status wrapper of this engine.
     * 
     * @param newStatusWrapper  A new status wrapper to use.
     */
    protected void setStatusWrapper(StatusWrapper newStatusWrapper) {
        this.status = newStatusWrapper;
    }
    /**
     * 
     * @return Status of this session.
     */
    public StatusWrapper getStatus(){
        return this.status;
    }
    
    
    /**
     * Disable this engine.
     */
    public void disable(){
        StatusWrapper status=getStatus();
        status.disable();
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#asyncLoadOnStart()
     */
    @Override
    public void asyncLoadOnStart() {
        final String METHOD = "asyncLoadOnStart";
        Log.entry(this, METHOD);
        // At most one loader waits in the queue. Repeated calls while one is already queued are
        // ignored, because that queued run will pick up the latest state anyway.
        if (loaderQueuedUp.compareAndSet(false, true)) {
            loadingService.execute(new AsyncLoader());
        }
        Log.exit(this, METHOD);
    }
    
    private class AsyncLoader implements Runnable {
        public void run() {
            // The flag is cleared before the load runs, not after. A request that arrives during
            // this load therefore queues exactly one more run rather than being lost.
            loaderQueuedUp.set(false);
            CmdResult result = loadOnStart();
            if (result != null) {
                Log.message(this, "asyncLoadOnStart", result);
            }
        }
    }
    
    
    /**
     * Loads the configuration without forcing it.
     * 
     * @return The result of the load.
     */
    public CmdResult loadOnStart() {
        return loadOnStart(false);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#loadOnStart(boolean)
     */
    @Override
    public CmdResult loadOnStart(boolean force) {
        Log.entry(this, "loadOnStart()");
        //wait for any swap in progress to finish.
        yieldToSwap();
        
        RMCmdResult result = null;
        //get the status of this session.
        StatusWrapper status = getStatus();
        //by default disabled
        Status newStatus = Status.Disabled;
        ISwapActionListener actionListener = getSession().getSwapActionListener();
        
        //need this to buffer events while we are doing this command.
        EventBuffer eventBuffer = new EventBuffer(getSessionName());
        
        try {
            //this only stops us from doing the command.
            if (status.isSwapPolicyDisabled()) {
                Log.exit(this, "loadOnStart()");
                return new CmdResult("IWNR5547W", new String[]{getSessionName()});
            }
            
            //lock for swap events
            synchronized (lock) {
                // The load flag is set while holding the lock. From then on, events arriving
                // directly from connections are dropped in event(Connection, Packet) and are
                // captured by the event buffer instead.
                isLoadInProgress.set(true);
                isSwapped.set(false);
                
                //indicate that the load has started.
                actionListener.loadStarted();
                
                //create command - find all pairs - keep all pairs that are Hyperswap.
                SetConfiguration setCommand = createSetCommand(getSession());
                setCommand.setForce(force);
                //use all of our connections to do the set command.
                Collection<Connection> connections = getAllAIXConnections();
                
                //start buffering events while we load.
                eventBuffer.setConnections(connections);
                // Buffering has to start before the set command is issued so that no event sent by
                // a host during the command is missed.
                eventBuffer.startBuffering(this);
                //will throw Configuration exception if it detects some sort of 
                //config issue or failure.
                configuration = setConfiguration(setCommand, connections);
                
                
                ConfigurationHandler<HSConfigPair> configHandler = getSession().getConfigurationHandler();
                //send to the configuration handler.
                result = configHandler.configurationLoaded(configuration);
                
                // Enabled is reached only when the set command, the verification and the handler
                // call all finished without a ConfigurationException.
                newStatus = Status.Enabled;
            }
        } catch (ConfigurationException ce) {
            Log.exception(this, "loadOnStart()", ce);
            result = handleConfigLoadException(ce);
            newStatus = Status.Disabled;
            // On failure, the field takes the exception's configuration, which can be null. The
            // previous configuration is therefore not kept after a failed load.
            configuration = (OngoingConfiguration<HSConfigPair>) ce.getConfiguration();
        } finally {
            //to reflect the proper state after we return.
            if (newStatus == Status.Enabled) {
                status.enable();
            } else {
                status.disable();
            }
            // A null configuration leaves the used connections as they were.
            if (configuration != null) {
                this.usedConnections.setConnections(configuration.getActiveConnections());
            }
            
            actionListener.loadCompleted();
            isLoadInProgress.set(false);
            eventBuffer.stopBuffering();
        }
        
        //queued events 
        for(BufferedEvent event : eventBuffer.getBufferedEvents()) {
            eventHandler.addEvent(event);
        }
        Log.exit(this, "loadOnStart()", result);
        return result;
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#reload(boolean)
     */
    @Override
    public CmdResult reload(boolean force) {
        Log.entry(this, "reload", force);
        CmdResult result = new CmdResult("IWNR5504I", new String[] {getSessionName()});
        // A purge or a configuration-change event sets the configuration to null. Reload then only
        // reports IWNR5504I and does not load.
        if (this.configuration != null) {
            result = loadOnStart(force);
        } else {
            Log.debug(this, "reload", "Configuration not loaded, not reloading.");
        }
        Log.exit(this, "reload", result.getMsgKey());
        return result;
    }
    

    private String getSessionName() {
        return getSession().getName();
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#loadTest()
     */
    @Override
    public CmdResult loadTest() {
        throw new UnsupportedOperationException("loadTest is not supported in the OpenSwapSequenceEngine.");
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#swap(java.util.Date)
     */
    @Override
    public CmdResult swap(Date cmdDate) {
        Log.entry(this, "swap()");
        CmdResult result = null;
        // A swap is refused outright while a load runs. The reverse case, a load arriving during a
        // swap, waits at the gate instead.
        if(isLoadInProgress()){
            result = new CmdResult("IWNR5556E", new String[]{getSessionName()});
            Log.exit(this, "swap()", result);
            return result;
        }
        //get our action listener so we can indicate that we have started (or not)
        ISwapActionListener actionListener = getSession().getSwapActionListener();
        try {
            // While the gate is closed, loads, purges, status events and the event handler block
            // in yieldToSwap. The finally block reopens it on every path, including the disabled
            // early return.
            gate.close();
            //get the status of this session.
            StatusWrapper status = getStatus();
            
            //inform that we have started the swap process.
            actionListener.swapStarted();
            if(status.isDisabled()){
                result = new CmdResult("IWNR5520E", new String[]{getSessionName()});
                Log.exit(this, "swap()", result);
                return result;
            }
            //begin the actual swap process.
            SwapHandler swapper=new SwapHandler(session, new IOCommandHandler(this));
            result = swapper.doSwap();
            // After a swap the status is always disabled, so a new load is needed to enable the
            // session again.
            isSwapped.set(true);
            status.disable();
        } finally {
            //inform listeners that we have completed the command.
            actionListener.swapCompleted();
            //allow the continuation of the loading process, or the queued load process
            gate.open();
        }
        Log.exit(this, "swap()", result);
        return result;
    }
    

    @Override
    public CmdResult purge() {
        final String METHOD="purge";
        Log.entry(this, METHOD);
        // The call waits for any swap before checking for a load, so the load check sees the state
        // after the swap.
        yieldToSwap();
        if (isLoadInProgress.get()) {
            Log.exit(this, METHOD, "We are in the process of a load, must wait to purge.");
            return new CmdResult("IWNR5555E", new String[] {getSessionName()});
        }
        StatusWrapper status = getStatus();
        ISwapActionListener actionListener = getSession().getSwapActionListener();
        try {
            actionListener.purgeStarted();
            // This purge only changes the local status. No command is sent to the hosts.
            status.disable();
        } finally {
            //inform listeners that we have completed the command.
            actionListener.purgeCompleted();
        }
        Log.exit(this, METHOD, "IWNR5503I");
        return new CmdResult("IWNR5503I", new String[] {getSessionName()});
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#criticalPurge(boolean)
     */
    @Override
    public CmdResult criticalPurge(boolean force) {
        Log.entry(this, "criticalPurge");
        yieldToSwap();
        if (isLoadInProgress.get()) {
            Log.exit(this, "criticalPurge", "We are in the process of a load, must wait to purge.");
            return new CmdResult("IWNR5555E", new String[] {getSessionName()});
        }
        
        StatusWrapper status = getStatus();
        // With no connections recorded, an unmanaged session has nothing to purge. A managed
        // session goes on and asks every connection whether it holds the session.
        if (this.usedConnections.isEmpty()) {
            if (!status.isOpenSwapManaged()) {
                status.disable();
                Log.exit(this, "criticalPurge", "No connections in use.");
                //there are no connections in use.
                return new CmdResult("IWNR5504I", new String[]{getSessionName()});
            } else {
                Log.info(this, "criticalPurge", "Going to try and see which connections have this session.");
            }
        }
        
        ISwapActionListener actionListener = getSession().getSwapActionListener();
        CmdResult result = null;
        try {
            
            actionListener.purgeStarted();
            status.disable();
            //create purge command.
            SetConfiguration purgeCommand = createPurgeCommand();
            purgeCommand.setForce(force);
            
            Collection<Connection> connectionsToIssuePurgeTo = new ArrayList<Connection>();
            
            // Without a loaded configuration, the only way to find targets is to ask each
            // connection for its session list.
            if (configuration != null) {
                connectionsToIssuePurgeTo = configuration.getActiveConnections();
            } else {
                connectionsToIssuePurgeTo = getConnectionsBySessionName();
            }
            //we can issue the command and get the results in the exception 
            //just like other sessions.
            OngoingConfiguration<HSConfigPair> purgeConfig = setConfiguration(purgeCommand, connectionsToIssuePurgeTo);
            
            result = getPurgeResults(purgeConfig);
            // result type 2 means the purge failed
            if (result.getResultType() != CmdResult.ERROR) {
                // State is forgotten only when the purge did not fail. After a failure, the
                // connections stay recorded so a later purge can target them again.
                usedConnections.clear();
                configuration = null;
            }
        } catch (ConfigurationException ce) {
            Log.exception(this, "criticalPurge", ce);
            result = handleConfigPurgeException(ce);
        } finally {
            //inform listeners that we have completed the command.
            actionListener.purgeCompleted();
        }
        Log.exit(this, "criticalPurge", result.getMsgKey());
        return result;
    }

    
    /**
     * Connections that fail to report their sessions are logged and left out, so they receive no
     * purge.
     */
    protected Collection<Connection> getConnectionsBySessionName() {
        ArrayList<Connection> connectionsBySession = new ArrayList<Connection>();
        String sessionName = this.getSessionName();
        Collection<Connection> connections = getAllAIXConnections();
        for (Connection c : connections) {
            // The connection service can return connections of other types. Only AIXConnection
            // instances are queried.
            if (!(c instanceof AIXConnection)) {
                continue;
            }
            
            try {
                if (c.getSessions().contains(sessionName)) {
                    connectionsBySession.add(c);
                }
            } catch (ConnectionException connex) {
                Log.error(this, "getConnectionsBySessionName", "Unable to get sessions due to: " + connex.getMessage());
                Log.exception(this, "getConnectionsBySessionName", connex);
            }
        }
        return connectionsBySession;
    }
    
    
    protected void yieldToSwap() {
        try {
            gate.await();
        } catch (InterruptedException ie) {
            //give up.. can't stop
            Thread.currentThread().interrupt();
        }
    }

    private CmdResult getPurgeResults(OngoingConfiguration<HSConfigPair> config) {
        
        Map<Connection, ResponseCode> responseCodes = config.getResponseCodeMap();
        
        RMCmdResult purgeResult = new RMCmdResult("IWNR5503I", new String[] {getSessionName()});
        purgeResult.setSession(getSessionName());
        // Per-pair results are collected and attached even when every connection reports success.
        Collection<CmdResult> pairResults = getConfigurationHandler().configurationPurgeFailed(config);
        //add configuration failed results to purged result.

        purgeResult.setResults(pairResults.toArray(new CmdResult[pairResults.size()]));
        
        //Go through connections and see what their responses are.
        for (Map.Entry<Connection, ResponseCode> entry : responseCodes.entrySet()) {
            String connectionString  = Connections.toString(entry.getKey().getDescriptor());
            switch (entry.getValue()) {
                // Each connection that confirmed the purge is removed from the configuration and
                // from the used set. What remains afterwards is the set of connections that still
                // hold the session.
                case Success:
                    //remove connections that succeeded in the set command.
                    if (configuration != null) {
                        //remove the connections from configuration.
                        configuration.removeConnection(entry.getKey());
                        usedConnections.remove(entry.getKey().getDescriptor());
                    }
                    break;
                case SessionNotFound:
                    Log.warning(this, 
                                "checkPurgeReturn",
                                "Connection " + entry.getKey().getDescriptor().getSocketAddress() + " is reporting the session is not found.");
                    break;
                case ConnectionError:
                    Log.warning(this, 
                                "checkPurgeReturn",
                                "Connection " + entry.getKey().getDescriptor().getSocketAddress() + " is reporting a connection error.");
                    // A connection error changes the result only while it is still successful, so
                    // an earlier error key is never overwritten by this warning.
                    if (purgeResult.isSuccessful()) {
                        purgeResult.setMsgKey("IWNR5553W");
                        purgeResult.setInserts(new String[] {getSessionName(), connectionString});
                    }
                    break;
                case InternalError:
                    // This key and the ones below are overwritten unconditionally. When several
                    // connections fail, the last one in map iteration order decides the key and
                    // inserts.
                    purgeResult.setMsgKey("IWNR5517E");
                    purgeResult.setInserts(new String[] {getSessionName(), connectionString});
                    break;
                case IncompatibleProtocolVersion:
                    purgeResult.setMsgKey("IWNR5516E");
                    purgeResult.setInserts(new String[] {getSessionName(), connectionString});
                    break;
                case CheckPairs:
                    // CheckPairs counts as an error only if that host still reports pairs for this
                    // session. An empty session on the host is accepted as purged.
                    boolean hostHasPairs = false;
                    for (Session<HSConfigPair> session : config.getSessions(entry.getKey())) {
                        if (getSessionName().equals(session.getName()) && !session.getPairs().isEmpty()) {
                            hostHasPairs = true;
                        }
                    }
                    if (hostHasPairs) {
                        purgeResult.setMsgKey("IWNR5548E");
                        purgeResult.setInserts(new String[] {getSessionName(), connectionString});
                    }
                    break;
                default:
                    purgeResult.setMsgKey("IWNR5515E");
                    purgeResult.setInserts(new String[] {getSessionName(), connectionString});
                    break;
            }
        }
        return purgeResult;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.session.SwapEngine#suspend(java.util.Date)
     */
    @Override
    public CmdResult suspend(Date cmdTime) {
        Log.entry(this, "suspend");
        //if suspend is issued we need to change the status of the session.
        IMetroMirrorDriver mm = getSession().getMetroMirrorDriver();
        StatusWrapper status = getStatus();
        // The status is disabled before the Metro Mirror suspend, whatever that call returns.
        status.disable();
        //tell Metro Mirror that we are suspending as well.
        CmdResult result = mm.suspend(cmdTime);
        Log.exit(this, "suspend", result);
        return result;
    }
    
    /**
     * @return All OpenSwap connections known to the connection service.
     */
    protected Collection<Connection> getAllAIXConnections() {
        Collection<Connection> connections = null;
        connections = CSM.getConnectionService().getConnections(OpenSwapConnection.class);
        // A null result becomes an empty list so that callers can iterate. setConfiguration then
        // rejects the empty list with IWNR5521E.
        if(null==connections) {
            connections = new ArrayList<Connection>();
        }
        return connections;
    }
    
    /**
     * @return The connections which should be used by this engine. This is to say
     *      the active connections.
     */
    protected ConnectionSet getActiveConnections() {
        return this.usedConnections;
    }
    
    
    
    /**
     * This method handles the complexity of sending the SetConfig command.
     * It issues the command and validates the results.
     * 
     * @param setCommand - the command to use for configuration. Because
     *                     we support both load and purge operations.
     * @param connections - the connections to issue the command to.
     * @return The resulting configuration.
     * 
     * @throws ConfigurationException  - Thrown when there are no connections
     *                                   or the configuration is not valid.
     */
    protected OngoingConfiguration<HSConfigPair> setConfiguration(SetConfiguration setCommand,
            Collection<Connection> connections) throws ConfigurationException {
        
        // An empty connection list fails before anything is sent, and the exception carries no
        // configuration.
        if (connections.isEmpty()) {
            throw new ConfigurationException("IWNR5521E", getSessionName());
        }
        
        //considering this configuration "ongoing" since we will be making modifications to it.
        //I'm creating a NEW instance because this command could very well fail, leaving
        //out configuration in a bad state.
        OngoingConfiguration<HSConfigPair> configuration = new OngoingConfiguration<HSConfigPair>(setCommand.getSession());
        
        // The command is issued first, then the collected responses are verified. Verification
        // throws with this configuration attached so that callers can report per-pair detail.
        issueConfigCommand(setCommand, connections, configuration);
        verifyConfigLoad(configuration);
        
        //we have verified at this point that the pairs appear to be accurate.
        return configuration;
    }
    
    /**
     * @return A set-config command with an empty session, used to indicate a purge operation.
     * <p>
     * NOTE: This does NOT initiate the command. {@link #setConfiguration(SetConfiguration, Collection)}
     *       is the method to issue a SetConfig command and expect results.
     */
    protected SetConfiguration createPurgeCommand(){
        return createSetCommand(new EmptySession<HSConfigPair>(getSessionName()));
    }

    
    /**
     * @return A set-config command with all pairs.
     * <p>
     * NOTE: This does NOT initiate the command. {@link #setConfiguration(SetConfiguration, Collection)}
     *       is the method to issue a SetConfig command and expect results.
     */
    protected SetConfiguration createSetCommand(Session<HSConfigPair> session){
        
        SetConfiguration setCommand = new SetConfiguration(session);
        
        // We have existing configuration, pass along how many pairs were loaded.
        if (configuration != null) {
            // The pair count from the previous configuration is sent along. On the first load, or
            // after a purge, no count is set.
            setCommand.setLoadedPairCount(configuration.getConnectedPairs().size());
        }
        
        return setCommand;
    }
    
    /**
     * @return A get-config command.
     * <p>
     * NOTE: This does NOT initiate the command.
     */
    protected GetConfiguration createGetCommand(Session<HSConfigPair> session){
        GetConfiguration getCommand = new GetConfiguration();
        return getCommand;
    }
    
    /**
     * @return The session represented by this engine.
     */
    protected OpenSwapSession<HSConfigPair> getSession() {
        return session;
    }
    
    
    /**
     * @return The current configuration. Can be null if it wasn't called or set.
     */
    protected OngoingConfiguration<HSConfigPair> getCurrentConfiguration() {
        return configuration;
    }
    
    /**
     * @return The configuration handler for this engine.
     */
    protected ConfigurationHandler<HSConfigPair> getConfigurationHandler() {
        return getSession().getConfigurationHandler();
    }
    
    /**
     * This sends a console message. 
     * @param msgID The msg ID for the console
     * @param inserts The inserts for this message.
     */
    public void sendConsoleMessage(String msgID, String[] inserts) {
        getConfigurationHandler().consoleMessage(msgID, inserts);
    }
    
    
    /**
     * This method checks the specified configuration and throws a configuration
     * exception of any issue related to the configuration. 
     * <p>
     * Currently the method checks for:
     * <ol>
     *   <li>Failed pairs</li>
     *   <li>Missing pairs</li>
     *   <li>Failed prerequisite checks</li>
     * </ol>
     * 
     * @param ongoingConfig - the configuration to check
     * @throws ConfigurationException When any configuration issues are detected.
     *                                Check the configuration for more details.
     */
    
     protected void verifyConfigLoad(OngoingConfiguration<HSConfigPair> ongoingConfig) throws ConfigurationException {
        //check existing and configured pairs for errors.
        Collection<HostPair<HSConfigPair>> failedPairs = findFailedPairs(ongoingConfig);
        // The checks run in a fixed order, all under the same message key. Only the first problem
        // found raises the exception.
        if (!failedPairs.isEmpty()) {
            throw new ConfigurationException(ongoingConfig, "IWNR5522E", getSessionName());
        } 
        
        //look for missing pairs - if there are some...
        Collection<HSConfigPair> missingPairs = findMissingPairs(ongoingConfig);
        if (!missingPairs.isEmpty()) {
            throw new ConfigurationException(ongoingConfig, "IWNR5522E", getSessionName());
        }
        
        if (ongoingConfig.hasFailedPrerequisiteChecks()) {
            throw new ConfigurationException(ongoingConfig, "IWNR5522E", getSessionName());
        }
    }
    
    

    /**
     * Internal method to process any of the configuration errors.
     * 
     * @param ce - the configuration exception that is being handled.
     * 
     * @return - the CMD result to issue back to CSMO.
     */
    private RMCmdResult handleConfigLoadException(ConfigurationException ce) {
        Configuration<?> config = ce.getConfiguration();
        ConfigurationHandler configHandler = getSession().getConfigurationHandler();
        RMCmdResult returnMe = null;
        // With a configuration, the per-pair failure results are attached under the exception's
        // key. Without one, the handler is told about the exception itself.
        if (null != config) {
            Collection<CmdResult> results = configHandler.configurationLoadFailed(config);
            RMCmdResult rmresult = new RMCmdResult(ce.getCmdResult().getMsgKey(), ce.getCmdResult().getInserts());
            rmresult.setSession(this.getSessionName());
            rmresult.setResults( results.toArray(new CmdResult[results.size()]));
            returnMe = rmresult;
        } else {
            configHandler.configurationLoadFailed(ce);
            if (ce.getCmdResult() instanceof RMCmdResult) {
                returnMe = (RMCmdResult)ce.getCmdResult();
            } else {
                CmdResult r = ce.getCmdResult();
                // A plain result is copied into an RMCmdResult, keeping its key, inserts and base
                // date.
                returnMe = new RMCmdResult(r.getMsgKey(), r.getInserts(), r.getBaseDate());
            }
        }
        return returnMe;
    }
    
    /**
     * Internal method to process any of the configuration errors.
     * 
     * @param ce - the configuration exception that is being handled.
     * 
     * @return - the CMD result to issue back to CSMO.
     */
    private CmdResult handleConfigPurgeException(ConfigurationException ce) {
        Configuration<?> config = ce.getConfiguration();
        ConfigurationHandler configHandler = getSession().getConfigurationHandler();
        CmdResult returnMe = null;
        if (null != config) {
            Collection<CmdResult> results = configHandler.configurationPurgeFailed(config);
            RMCmdResult rmresult = new RMCmdResult(ce.getCmdResult().getMsgKey(), ce.getCmdResult().getInserts());
            rmresult.setSession(this.getSessionName());
            rmresult.setResults( results.toArray(new CmdResult[results.size()]));
            returnMe = rmresult;
        } else {
            configHandler.configurationLoadFailed(ce);
            returnMe = ce.getCmdResult();
        }
        return returnMe;
    }

    
    /**
     * This method can be used to locate any missing pairs that may exist in the OnGoingConfiguration.
     * Missing pairs are pair in the configuration that was asked to be loaded 
     * but the result is that the pair is missing.
     * @return The missing pairs or an empty list.
     */
    public static Collection<HSConfigPair> findMissingPairs(OngoingConfiguration<HSConfigPair> ongoingConfig){
        // An empty result means every requested pair came back from some host.
        return ongoingConfig.getOrphanPairs();
    }
    /**
     * This method returns the extra pairs that were not actually initiated for load.
     */
    public static Collection<HSConfigPair> findExtraPairs(OngoingConfiguration<HSConfigPair> ongoingConfig, Criteria<HSConfigPair> criteria) {
        return Filter.filter(ongoingConfig.getUnexpectedPairs(), criteria);
    }
    
    
    /**
     * This method is for locating any pairs that are reporting an error in their
     *  hostpair object.
     * @return Collection (possibly empty) of failed pairs.
     */
    public static Collection<HostPair<HSConfigPair>> findFailedPairs(OngoingConfiguration<HSConfigPair> ongoingConfig){
        Collection<HostPair<HSConfigPair>> failedPairs = new ArrayList<HostPair<HSConfigPair>>();
        ongoingConfig.getConnectedPairs();
        for(HSConfigPair pair : ongoingConfig.getConnectedPairs()){
            ongoingConfig.getHostPairs(pair);
            for(HostPair<HSConfigPair> hostPair : ongoingConfig.getHostPairs(pair)) {
                if(hostPair.getPair().hasError()){
                    failedPairs.add(hostPair);
                } else if (hostPair.getPair().getDirection() != ongoingConfig.getServerSession().getDirection()) {
                    //need to do this so we can detect it later.
                    hostPair.getPair().setErrorCode(HSConfigPair.Error.MismatchedDirection);
                    failedPairs.add(hostPair);
                }
            }
            
        }
        return failedPairs;
    }
    

    /**
     * @return all connected pairs that have OpenSwap enabled.
     */
    public static Collection<HSConfigPair> findConnectedEnabledPairs(OngoingConfiguration<HSConfigPair> ongoingConfig) {
        return Filter.filter(ongoingConfig.getConnectedPairs(), new OpenSwapEnabledCriteria());
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.server.communication.InternalEventListener#event(com.ibm.csm.common.communication.CSMEvent)
     */
    @Override
    public void event(CSMEvent event) {
        final String METHOD = "event(CSMEvent)";
        Log.entry(this, METHOD);
        // Only connection status events are handled. Removal events and status changes go to
        // separate handlers.
        if( !(event instanceof ConnectionStatusEvent)) {
            Log.exit(this, METHOD, "Event is of an unimportant type");
            return;
        }
        ConnectionStatusEvent connectionEvent = (ConnectionStatusEvent)event;
        if (connectionEvent.getIsConnectionRemoveEvent()) {
            connectionRemoved(connectionEvent);
        } else {
            statusEvent(connectionEvent);
        }
        Log.exit(this, METHOD);
    }
    
    
    /**
     * Responsible for giving OpenSwap the opportunity to react to a removed connection.
     * If the connection being removed has something currently in use by this session,
     * we then react accordingly.
     */
    public void connectionRemoved(ConnectionStatusEvent event) {
        final String METHOD = "connectionRemoved(ConnectionStatusEvent)";
        Log.entry(this, METHOD);
        Collection<ConnectionDescriptor> removedConnections = new ArrayList<ConnectionDescriptor>();
        for (ConnectionResult result : event.getChangedConnectionInformation()) {
            ConnectionDescriptor descriptor = result.getConnection();
            //if it is in our list of current connections, then we have a problem.
            if (usedConnections.contains(descriptor)) {
                Log.debug(this, METHOD, "Connection " + descriptor.getSocketAddress() + " has been removed. Disabling hyperswap.");
                removedConnections.add(descriptor);
                //remove it from our list.
                usedConnections.remove(descriptor);
            }
        }
        //if none of our connections were removed or we are not enabled, then just continue.
        if (removedConnections.isEmpty() || !status.isEnabled()) {
            //nothing to do.
        } else {
            String removedConnectionsString = Connections.toString(removedConnections);
            getConfigurationHandler().consoleMessage("IWNR5545E", getSessionName(), removedConnectionsString);
            //marks our status as disabled
            status.disable();
        }
        Log.exit(this, METHOD);
    }
    
    
    /**
     * This method handles any changes in connection status, so that 
     * we can detect disconnections.
     */
    public void statusEvent(ConnectionStatusEvent event) {
        final String METHOD = "statusEvent(ConnectionStatusEvent)";
        Log.entry(this, METHOD);
        // These filters run before yieldToSwap, so events that can be ignored never wait on a swap
        // in progress.
        if (event.allConnectionsInEventAreConnecting()) {
            //EARLY RETURN!
            Log.exit(this, METHOD, "All connections are connecting - drop event.");
            return;
        } 
        
        //changes only in the associated sessions are too common - we don't care about them.
        if (event.allAssociatedSessionChangesOnly()) {
            Log.exit(this, METHOD, "All changes were only in the associated sessions - drop event.");
            return;
        }
    	
        //this handles the case where there was a connection drop on something I am not using.
        if (allUnrelatedDisconnectedEvents(event)) {
        	Log.exit(this, METHOD, "All the events are for disconnected connections that we arn't using - drop event.");
        	return;
        }
        
        //it is possible that during the swap we get a disconnection event.
        yieldToSwap();
        
        StatusWrapper status = getStatus();
        // Policy enabled does not mean that the swap is in progress or loads in progress.
        if (status.isSwapPolicyEnabled()) {
            ConnectionStatusEventHelper eventHelper = new ConnectionStatusEventHelper(configuration);
            eventHelper.processEvent(event, usedConnections);
            //if no active sessions (right now just connections), then yay!
            if (eventHelper.hasNoConnectionsInUseAndNowDisconnected()) {
                //instruct that we can change the status.
                if (status.isDisabled()) {
                    status.sendEvent("MODE_ACTIVATED", true);
                }
            }
            //otherwise record the reason and disable.
            else {
                // Messages are recorded only when this event ends an enabled state, so one
                // disconnection produces one set of messages.
                if (status.isEnabled()) {
                    eventHelper.recordMessages(getConfigurationHandler());
                }
                status.disable();
            }
        }
        Log.exit(this, METHOD);
    }
    
    /**
     * Returns true if all the pairs in the connection status event
     * have a status of disconnected and are connections not currently
     * being used by this session
     */
    private boolean allUnrelatedDisconnectedEvents(ConnectionStatusEvent event) {
    	// An event with no changed connections returns true and is dropped.
    	for (ConnectionResult result : event.getChangedConnectionInformation() ) {
    		// Any connection that is not disconnected, or that is in use by this session, keeps
    		// the event.
    		if (result.getConnection().getConnectionStatus() != ConnectionStatus.Disconnected) {
    			return false;
    		} else if (usedConnections.contains(result.getConnection())) {
    			//one of the pairs was found, this means I shouldn't drop the event
    			return false;
    		}
    	}
    	
    	return true;
    }
    

    /* (non-Javadoc)
     * @see com.ibm.csm.server.connections.ConnectionEventListener#event(com.ibm.csm.server.connections.Connection, com.ibm.csm.server.openswap.comm.Packet)
     */
    public void event(Connection connection, Packet packet) {
        final String METHOD="event(Connection, Packet)";
        Log.entry(this, METHOD, "Event " + packet.getHeader() + " received from " + connection.getDescriptor());
        //We don't currently support events from a connection that is not in use by
        //this session.
        //based on timing, we can get events from connections in the middle 
        //of being replaced. We should only allow the notification on this if the connection
        //is in use.
        if (!getActiveConnections().contains(connection)) {
            Log.exit(this, METHOD, "Connection is not in the list of current connections.");
            //EARLY RETURN!
            return;
        }
        
        //if a load is in progress, don't handle the event.
        if (isLoadInProgress()) {
            Log.exit(this, METHOD, "Events are currently being buffered due to load in progress. Dropping this direct event.");
            return;
        }
        
        EventParcel parcel = new EventParcel(connection, packet);
        
        Log.debug(this, METHOD, "Enqueueing event");
        eventHandler.addEvent(parcel);
        Log.exit(this, METHOD);
    }
    
    
    /**
     * This method is used to actually handle events.
     * 
     * @param event The event, with the connection it came from and its packet.
     */
    protected void handleEvent(EventMetadata event){
        final String METHOD="handleEvent(Connection, Packet)";
        Log.entry(this, METHOD, event.getConnection(), event.getPacket().getMessageType(), event.getReceiptTimestamp());
        // Events queued before a swap are handled only after it, and then only if the status still
        // allows it.
        yieldToSwap();
        //At this point we begin to process the event.
        //right away make sure we are still omitting events.
        StatusWrapper status = getStatus();
        if (status.isDeactivated()) {
            //We are deactivated.. just drop this event.
            Log.info(this, METHOD, "Current server has been deactived. Drop event.");
            Log.exit(this, METHOD);
            return;
        }
        Header header = event.getPacket().getHeader();
        
        switch(header.getType()){
            case CHK_HS_ACTION:
                CheckHyperswapAction checkHyperswap = new CheckHyperswapAction(event.getPacket());
                //its possible that we got this event for another session. If so
                //ignore it.
                if (isForThisSession(checkHyperswap)) {
                    handleCheckHyperswapActionEvent(event.getConnection(), checkHyperswap);
                } else {
                    Log.info(this, METHOD, "Session name in event is: " + checkHyperswap.getSessionName() + ", current session is: " + getSessionName() + ". Ignoring event.");
                }
                break;
            case REQ_CHG_HS_STATE:
                handleRequestHyperswapStateChangeEvent(event);
                break;
            case HS_CONFIG_CHG_EVT:
                handleHyperswapConfigurationChangedEvent(event);
                break;
            default:
                Log.warning(this, METHOD, "Received an event we do not know how to handle: " + header.getType());
        }
        Log.exit(this, METHOD);
    }
    
    /**
     * Determines whether or not the checkHyperswap message is meant for this session.
     */
    public boolean isForThisSession(CheckHyperswapAction checkHyperswap) {
        return getSessionName().equals(checkHyperswap.getSessionName());
    }
    
    
    
    /**
     * Simple structure representing a timestamped event.
     */
    private static class EventParcel implements EventMetadata {
        private Connection connection;
        private Packet packet;
        private long timestamp;
        
        /**
         * Constructs an EventParcel with the given metadata.
         * 
         * @param connection
         * @param packet
         */
        public EventParcel(Connection connection, Packet packet) {
            this.connection = connection;
            this.packet = packet;
            // The time recorded is when the event is queued, not when it is handled.
            this.timestamp = System.currentTimeMillis();
        }
        
        /* (non-Javadoc)
         * @see com.ibm.csm.server.openswap.events.EventMetadata#getConnection()
         */
        public Connection getConnection() {
            return connection;
        }
        /* (non-Javadoc)
         * @see com.ibm.csm.server.openswap.events.EventMetadata#getPacket()
         */
        public Packet getPacket() {
            return packet;
        }
        /* (non-Javadoc)
         * @see com.ibm.csm.server.openswap.events.EventMetadata#getReceiptTimestamp()
         */
        public long getReceiptTimestamp() {
            return timestamp;
        }
    }
    
    
    /**
     * Background thread that processes queued events in order.
     */
    private class EventHandler extends Thread {
        private final Object mutex = new Object();
        private ArrayList<EventMetadata> eventsToProcess = new ArrayList<EventMetadata>();
        private volatile boolean okToRun = true;
        public EventHandler(){
            //make all handlers daemon threads
            setDaemon(true);
        }
        
        public void addEvent(EventMetadata event) {
            
            synchronized (mutex) {
                eventsToProcess.add(event);
                // There is a single consumer thread, so notify is enough to wake it.
                mutex.notify();
            }
            
        }
        
        /**
         * Stops the handler and discards pending events.
         */
        public void shutdown(){
            synchronized (mutex) {
                okToRun=false;
                // Pending events are discarded rather than drained.
                eventsToProcess.clear();
                mutex.notify();
            }
        }
        
       
        @Override
        public void run() {
            while(okToRun) {
                try {
                    
                    EventMetadata event = null;
                    
                    synchronized(mutex) {
                        // The thread waits only when the queue is empty. After waking, the queue
                        // is checked again, because a shutdown clears it and an interrupt can wake
                        // the thread with nothing added.
                        if (eventsToProcess.isEmpty()) {
                            try{
                                mutex.wait();
                            } catch (InterruptedException ie) {
                                //stop waiting, and reset our status
                                Thread.currentThread().interrupt();
                            }
                        } 
                        
                        //this is okay, and a result of being interrupted/shutdown.
                        if (eventsToProcess.isEmpty()) {
                            // Continue goes back to the okToRun check, which ends the loop after a
                            // shutdown.
                            continue;
                        }
                        
                        // Events are taken from the front, so they are handled in arrival order,
                        // one at a time. Handling happens outside the mutex so addEvent is not
                        // blocked.
                        event = eventsToProcess.remove(0);
                    }
                    
                    if (event != null) {
                        handleEvent(event);
                    }
                    
                } catch (Throwable t) {
                    // Every failure is caught so that one bad event does not end the thread and
                    // stall every later event.
                    Log.exception(this, "run()", t);
                }
            }
            
        }

    }
    
    /**
     * Response to the checkHyperswap action event.
     * @param connection The connection that the event originated from.
     * @param checkHyperswap The event
     */
    protected void handleCheckHyperswapActionEvent(Connection connection, CheckHyperswapAction checkHyperswap) {
        
        final String METHOD="handleCheckHyperswapActionEvent";
        Log.entry(this, METHOD);
        //determine if we have to perform hyperswap steps or if we 
        //just have to resume IO.
        
        HyperswapByEventLogic logic = new HyperswapByEventLogic(this, checkHyperswap);
        // HyperswapByEventLogic decides between a full swap through the Metro Mirror driver and
        // simply resuming I/O on the connection that raised the event.
        if (logic.takeAction()) {
            Log.debug(this, METHOD, "Performing hyperswap steps...");
            IMetroMirrorDriver driver = session.getMetroMirrorDriver();
            //start swap command.
  
            CmdResult result = driver.swap();
            Log.message(this, METHOD, result);
        } else {
            Log.debug(this, METHOD, "Not performing hyperswap steps... resume I/O");
            //just a resume.
            resumeIO(connection);
        }
        Log.exit(this, METHOD);
    }
    
    /**
     * Resumes IO of the given session to the specified connection.
     * 
     * @param connection - The connection to issue the resume IO.
     */
    public void resumeIO(Connection connection){
        final String METHOD = "resumeIO";
        Log.entry(this, METHOD, connection.getDescriptor());
        
        try {
        new IOCommandHandler(this).resume(connection);
        } catch (TimeoutException timeoutEx) {
            Log.exception(this, METHOD, timeoutEx);
            getConfigurationHandler().consoleMessage("IWNR5544E", getSessionName());
        } catch (ConnectionException connex) {
            Log.exception(this, METHOD, connex);
            //Failed with an exception... Use retry resume I/O
            getConfigurationHandler().consoleMessage("IWNR5536E", getSessionName());
        }
        Log.exit(this, METHOD);
    }
    
    /**
     * Response to the HyperswapConfigChangedEvent.
     * @param event The event, with the connection it came from and its packet.
     */
    protected void handleHyperswapConfigurationChangedEvent(EventMetadata event) {
        final String METHOD = "handleHyperswapConfigurationChangedEvent";
        Log.entry(this, METHOD);
        StatusWrapper status = getStatus();
        // Configuration-change notifications are ignored while disabled.
        if (status.isDisabled()) {
            //drop notifications if we are disabled.
            Log.exit(this, METHOD, "status is disabled");
            return;
        }
        try {
            //parse the event received
            SetConfigResponseParser parser = new SetConfigResponseParser(event.getPacket());
            SessionList sessions = parser.parse();
            
            for(Session<HSConfigPair> sess : sessions){
                if (getSessionName().equals(sess.getName())) {
                    HyperswapConfigurationChangedEvent hsConfigChangeEvent = 
                        new HyperswapConfigurationChangedEvent(sess, event.getConnection(), this);
                    hsConfigChangeEvent.handleEvent();
                    //forget the configuration and the connections in use.
                    this.configuration = null;
                    this.usedConnections.clear();
                }
            }
        } catch (Throwable t) {
            Log.exception(this, METHOD, t);
        }
        Log.exit(this, METHOD);
    }
    
    
    /**
     * Sends a response based on their request.
     * @param event the request event
     */
    protected void handleRequestHyperswapStateChangeEvent(EventMetadata event) {
        final String METHOD="handleRequestHyperswapStateChangeEvent";
        Log.entry(this, METHOD);
        
        RequestHyperswapStateChangeEvent requestStateChangeEvent =
            new RequestHyperswapStateChangeEvent(event.getPacket());
        RequestHyperswapStateChangeResponse response = 
            new RequestHyperswapStateChangeResponse(getSessionName());
        
        StatusWrapper status = getStatus();
        Log.debug(this, METHOD, "status = " + status.getStatus() +
            ", status.isSwapPolicyEnabled() = " + status.isSwapPolicyEnabled() );
        
        //this would mean that we are being requested to disable.
        if (requestStateChangeEvent.isRequestToDisable()) {
            Log.debug(this, METHOD, "Request is to disable");
            // A request to disable is always granted. An enable request is granted only while the
            // swap policy is enabled.
            response.grantRequest();
            if (this.isSwapped.get()) {
                Log.debug(this, METHOD, "After a swap - don't mark the pairs in the repository.");
            } else {
                requestStateChangeEvent.markPairsInRepository();
            }
            status.disable();
        } else {
            //we were asked to enable.
            if (status.isSwapPolicyDisabled()) {
                //we must deny the request.
                response.denyRequest();
            }
            else {
                status.sendEvent("MODE_ACTIVATED");
                response.grantRequest();
            }
        }
        // A response is sent for both grant and deny. A send failure is only logged.
        try {
            response.send(event.getConnection());
        } catch (ConnectionException connex) {
            Log.exception(this, METHOD, connex);
        }
        Log.exit(this, METHOD);
    }
    
    /**
     * @return true if a load is actively being performed.
     */
    protected boolean isLoadInProgress() {
        return this.isLoadInProgress.get();
    }
    
}
