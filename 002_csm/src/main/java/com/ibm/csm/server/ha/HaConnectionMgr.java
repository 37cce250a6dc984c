/*
 * Runs one HA link to a peer server over a socket that carries serialized objects, using four
 * threads per link. The manager thread reads objects and hands them to a MessageProcessor thread,
 * which dispatches them to the abstract process hooks. A MessageSender thread drains the outgoing
 * HaQueue, and a ConnectionPinger writes a keep-alive every 30 seconds; all writes meet in
 * sendMessage, which serializes them on the output stream. A SyncState object gates the pending,
 * complete, synchronized and failure transitions, and each transition that succeeds pushes a
 * numeric state to the server manager and to the peer's HAServerInfo. Any read, write or dispatch
 * failure funnels into closeConnection, which tears down the threads and streams only once,
 * however many threads report the break.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDCUpdated;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.host.HaHostCertificate;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaMsg;
import com.ibm.csm.server.ha.msg.HaRemoteConnectionStatus;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the startup, sync ready, sync complete and sync failure messages and a handler
 * for each incoming object type. The constructor starts every thread, so the link is live as soon
 * as construction returns.
 */
abstract class HaConnectionMgr extends Thread implements HAConstants {

    // The maximum number of times HA will attempt to enqueue a message if the queue is full
    private static final int MAX_NUMBER_ENQUEUE_RETRIES = 3;

    // The number of milliseconds to wait before retrying to enqueue a message if the queue is full
    // Set by a configuration param, but if it's not specified, then it will use the default
    private static final int WAIT_TIME_ENQUEUE_RETRY_MS_DEFAULT = 250;
    /**
     * Read once from configuration when the class loads and used as the sleep between enqueue
     * attempts. With the default 250 ms and three attempts, a full queue delays the caller about
     * 750 ms before it gets false.
     */
    private static final int waitTimeForEnqueuRetry = CSMConfiguration.get("com.ibm.csm.server.ha.enqueueRetryWait", WAIT_TIME_ENQUEUE_RETRY_MS_DEFAULT);

    // The number of milliseconds to wait before sending a keep alive message over the socket connection
    private static final int WAIT_TIME_CONNECTION_PING_MS = 30000;

    public static final long HA_POLL_TIMEOUT = 10;

    /**
     * In seconds, because MessageProcessor polls with TimeUnit.SECONDS. It also bounds how long
     * the processor takes to notice a stop while its queue is empty, and how long threadStop may
     * wait for queueDrainLock.
     */
    private long haPollTimeout = CSMConfiguration.get("com.ibm.csm.server.ha.queueTimeout", HA_POLL_TIMEOUT);

    // References to the HA managers
    protected final HaManager haMgr;
    protected final HaServerMgr serverMgr;

    // The socket, input stream, and output stream of this connection
    private final Socket conn;
    private final ObjectInputStream ois;
    private final ObjectOutputStream oos;

    // Used to indicate if the connection is running, initially true
    private AtomicBoolean connectionRunning = new AtomicBoolean(true);

    // The message queue and sender thread used to send HaMessage objects over this connection
    private final HaQueue queue;
    private final MessageSender msgSender;
    /**
     * Decouples reading from handling, so a slow handler does not stall readObject; handlers run
     * on this thread, or on whichever thread calls its threadStop.
     */
    private final MessageProcessor msgProcessor;

    // Used to track the sync state of this connection
    protected final SyncState syncState = new SyncState();

    // The manager who is informed if this connection fails during a sync
    private final HaSyncManager syncMgr;

    // Used to track the incidents sent over the wire before the other side is in a viable point to have them processed
    protected final BufferedIncidentStream incidentStream;

    // The HA server info used when talking over this connection
    protected final HAServerInfo altServerInfo;
    
    // Used to send a keep alive message over the socket
    private final ConnectionPinger connPinger;

    /**
     * The processor is started first because its add drops objects until start has set isRunning,
     * and this reader thread passes read objects to it right away. The sender and pinger follow,
     * and any of them may write to oos as soon as it runs.
     */
    public HaConnectionMgr(HaManager haMgr, HaServerMgr serverMgr, Socket conn, ObjectInputStream ois, ObjectOutputStream oos, HAServerInfo altServerInfo, HaSyncManager syncMgr) {
	connectionRunning.set(true);
	this.haMgr = haMgr;
	this.serverMgr = serverMgr;
	this.conn = conn;
	this.ois = ois;
	this.oos = oos;
	this.altServerInfo = altServerInfo;
	this.syncMgr = syncMgr;
	this.incidentStream = new BufferedIncidentStream(RMLog.log);

	queue = new HaQueue();
	msgProcessor =  new MessageProcessor();
	msgSender = new MessageSender();
	connPinger = new ConnectionPinger();

	msgProcessor.start();
	start();
	msgSender.start();
	connPinger.start();

	Log.debug(this, "HaConnectionMgr", "HA Poll timeout " + haPollTimeout);
	Log.debug(this, "HaConnectionMgr", "HA waitTime " + waitTimeForEnqueuRetry);
    }

    public final HaSyncManager getSyncMgr() {
	return syncMgr;
    }

    /**
     * Gets the HA server information for the remote system
     *
     * @return the server info for the remote system
     */
    public final HAServerInfo getAltServerInfo() {
	return altServerInfo;
    }

    /**
     * Keeps the server manager's record and this link's HAServerInfo in step; each transition
     * below calls it with its own literal code.
     */
    private final void updateServerInfoState(int haState) {
        serverMgr.setServerState(altServerInfo, haState);
	altServerInfo.setHaState(haState);
    }

    public final boolean isSyncPending() {
	return syncState.isSyncPending();
    }

    public final boolean isSyncComplete() {
	return syncState.isSyncComplete();
    }

    public final boolean isSynced() {
	return syncState.isSynced();
    }

    /**
     * Succeeds only when no sync flag is set; it marks the link pending and publishes state 3.
     * False means the link was already pending, complete or synchronized, and nothing changed.
     */
    public boolean goSyncPending() {
	if (!syncState.setPendingIfNotSyncedPendingOrComplete()) {
	    return false;
	}

	Log.debug(this, "goSyncPending()", "HA is changed to sync pending for " + altServerInfo);
	updateServerInfoState(3);
	return true;
    }

    /**
     * Unlike goSyncPending, this also succeeds when the link is already pending, as long as it is
     * neither complete nor synchronized. It publishes state 4 and, if the subclass supplies a
     * message, queues it, writing it directly if three enqueue attempts fail.
     */
    public final boolean goSyncReady() {
	if (!syncState.setPendingIfNotSyncedOrComplete()) {
	    return false;
	}

	Log.debug(this, "goSyncStart()", "HA is changed to sync initializing for " + altServerInfo);
	updateServerInfoState(4);

	HaMessage msg = getSyncReadyMsg();
	if (msg != null) {
	    if (!sendQueuedHaMessage(msg)) {
		Log.error(this, "goSyncStart()", "HA failed to send SYNC READY message on the queue; will send immediately: " + altServerInfo + ": " + msg.toString());
		sendMessage(msg);
	    }
	}

	return true;
    }

    protected abstract HaMessage getSyncReadyMsg();

    public abstract boolean haSyncTableStart(String tableName);
    public abstract boolean haSyncTableComplete(String tableName);

    public abstract boolean sendUpdateCmd(HaObject updateCmd);
    protected abstract boolean sendSyncDbCmd(DbSyncMsg syncDbCmd);
    
    
    /**
     * Allowed once, before the link is synchronized: it clears pending, discards buffered
     * incidents and publishes state 5. It then sends the subclass's complete message through the
     * same enqueueDbUpdateMsg path used for update commands, falling back to a direct write.
     */
    public final boolean goSyncComplete() {
	if (!syncState.setSyncCompleteIfNotSyncedOrComplete()) {
	    return false;
	}

	Log.debug(this, "goSyncComplete()", "HA is changed to sync complete for " + altServerInfo);
	incidentStream.clear();
	updateServerInfoState(5);

	HaMessage msg = getSyncCompleteMsg();

	if (!sendLowPriorityQueuedHaMessage(msg)) {
	    Log.error(this, "goSyncComplete()", "HA failed to send SYNC COMPLETE message on the queue; will send immediately: " + altServerInfo + ": " + msg.toString());
	    sendMessage(msg);
	}

	return true;
    }

    protected abstract HaMessage getSyncCompleteMsg();

    /**
     * Requires that goSyncComplete has already run and that this method has not. It publishes
     * state 1, asks the connection service to refresh remote host connection status, and posts an
     * empty DeviceBoxBulkEvent.
     */
    protected final boolean goSynchronized() {
	if (!syncState.setSyncCompleteIfCompleteAndNotSynced()) {
	    return false;
	}

	Log.debug(this, "goSynchronized()", "HA is changed to synchronized for " + altServerInfo);

	// Going to update our server manager of the status so that other components can
	// query for the ServerInfo and quickly see that we're synchronized
	updateServerInfoState(1);
	
	// Trigger an update of the connection statuses in case the other end hasn't told us
	triggerRemoteHostConnectionStatusUpdate();

	EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[0], true));

	return true;
    }

    /**
     * The sync manager is told only when the state change below actually happened, so repeated
     * failures report once.
     */
    public final boolean goSyncFailure(HaSyncFailureMsg failureMsg) {
	if (!goSyncFailureWithoutCallToFailSynch(failureMsg)) {
	    return false;
	}
	syncMgr.failSynchronization(failureMsg);
	return true;
    }

    /**
     * Succeeds only while the link is pending and neither complete nor synchronized, and then
     * clears pending. Buffered incidents are flushed rather than cleared, state 6 is published,
     * IWNR3089E is logged with the peer host, message and reason code, and the link is closed
     * without another state update. When this runs from inside closeConnection, the link is
     * already marked stopped, so the inner close skips teardown and only resets remote connection
     * status.
     */
    public final boolean goSyncFailureWithoutCallToFailSynch(HaSyncFailureMsg failureMsg) {
	if (!syncState.clearSyncedIfSyncedOrSyncedCompleteAndNotSyncPending()) {
	    return false;
	}

	Log.debug(this, "goSyncFailure()", "HA had a sync failure for " + altServerInfo);
	incidentStream.flush();
	updateServerInfoState(6);

	Log.message(this, "goSyncFailure()",
		new CmdResult("IWNR3089E", new String[]{ altServerInfo.getServerHostName(), Integer.toString(failureMsg.getMessage()), Integer.toString(failureMsg.getReasonCode()) }));
	closeConnection(getSyncFailureMsg(), false);
	return true;
    }

    protected abstract HaMessage getSyncFailureMsg();

    /**
     * Tries enqueueDbSyncMsg up to MAX_NUMBER_ENQUEUE_RETRIES times, sleeping after each
     * full-queue failure, the last one included. An interrupted sleep is logged and the loop goes
     * on. False means the message was not queued and the caller must decide whether to send it
     * directly.
     */
    protected final boolean sendQueuedSyncDbCmd(DbSyncMsg syncDbCmd) {
	for (int i=0; i < MAX_NUMBER_ENQUEUE_RETRIES; i++) {
	    try {
		queue.enqueueDbSyncMsg(syncDbCmd);
		return true;
	    } catch(HaQueueFullException ex) {
		Log.exception(this, "sendQueuedSyncDbCmd(DbSyncMsg)", ex);
		try {
		    Thread.sleep(waitTimeForEnqueuRetry);
		} catch (InterruptedException ex1) {
		    Log.exception(this, "sendQueuedSyncDbCmd(DbSyncMsg)", ex1);
		}
	    }
	}

	return false;
    }

    /**
     * Same retry pattern as sendQueuedSyncDbCmd, through enqueueDbUpdateMsg.
     */
    protected final boolean sendQueuedUpdateCmd(HaObject updateCmd) {
	for (int i=0; i < MAX_NUMBER_ENQUEUE_RETRIES; i++) {
	    try {
		queue.enqueueDbUpdateMsg(updateCmd);
		return true;
	    } catch (HaQueueFullException ex) {
		Log.exception(this, "sendQueuedUpdateCmd(DbSyncMsg)", ex);
		try {
		    Thread.sleep(waitTimeForEnqueuRetry);
		} catch (InterruptedException ex1) {
		    Log.exception(this, "sendQueuedUpdateCmd(DbSyncMsg)", ex1);
		}
	    }
	}

	return false;
    }

    /**
     * Same retry pattern through enqueueMsg; goSyncReady relies on it and falls back to
     * sendMessage when it returns false.
     */
    protected final boolean sendQueuedHaMessage(HaMessage msg) {
	for (int i=0; i < MAX_NUMBER_ENQUEUE_RETRIES; i++) {
	    try {
		queue.enqueueMsg(msg);
		return true;
	    } catch (HaQueueFullException ex) {
		Log.exception(this, "sendQueuedHaMessage(HaMessage)", ex);
		try {
		    Thread.sleep(waitTimeForEnqueuRetry);
		} catch (InterruptedException ex1) {
		    Log.exception(this, "sendQueuedHaMessage(HaMessage)", ex1);
		}
	    }
	}

	return false;
    }

    /**
     * Same as sendQueuedUpdateCmd apart from the argument type. It uses enqueueDbUpdateMsg, so the
     * message travels with the update commands rather than through enqueueMsg.
     */
    protected final boolean sendLowPriorityQueuedHaMessage(HaMessage msg) {
	for (int i=0; i < MAX_NUMBER_ENQUEUE_RETRIES; i++) {
	    try {
		queue.enqueueDbUpdateMsg(msg);
		return true;
	    } catch (HaQueueFullException ex) {
		Log.exception(this, "sendLowPriorityQueuedHaMessage(HaMessage)", ex);
		try {
		    Thread.sleep(waitTimeForEnqueuRetry);
		} catch (InterruptedException ex1) {
		    Log.exception(this, "sendLowPriorityQueuedHaMessage(HaMessage)", ex1);
		}
	    }
	}

	return false;
    }

    /**
     * Sends the peer a shutdown code and closes with a state update; processHaMessage closes the
     * same way when the peer sends that code.
     */
    public final void shutdown() {
    	closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_SHUTDOWN));
    }

    protected final void closeConnection(HaMessage connCodeMsg) {
	closeConnection(connCodeMsg, true);
    }

    /**
     * The compareAndSet lets exactly one caller do the teardown, since the reader, sender,
     * processor and pinger may all detect a broken link at once; later callers only reset remote
     * connection status. The published state is 2 when synced, 6 when complete or pending, and 0
     * when no flag is set.
     */
    private final void closeConnection(HaMessage connCodeMsg, boolean update) {
	Log.entry(this, "closeConnection(HaMessage,boolean)", "Closing HA connection to alt server " + altServerInfo.toString() + " with the parms: msg=" + connCodeMsg.toString() + ", update=" + update);
	HaSyncFailureMsg failureMessage = null;
	boolean remove = false;
	boolean msgSent = false;

	if (connectionRunning.compareAndSet(true,false)) {
	    remove = true;

	    if (update) {
		int haState = 0;
		if (syncState.isSynced()) {
		    haState = 2;
		} else if (syncState.isSyncCompleteOrSyncPending()) {
		    haState = 6;
		}
		updateServerInfoState(haState);
	    }

	    // The queue is shut down before the sender is told to stop, so that its dequeue returns
	    // null and its loop exits. The code message is then written directly because the queue no
	    // longer carries anything.
	    queue.shutdownQueue();

	    msgSender.stopThread();
	    connPinger.stopThread();

	    // If this write fails, sendMessage sees connectionRunning already false and does not call
	    // closeConnection again.
	    sendMessage(connCodeMsg);

	    // With only pending set, the failure call below succeeds, so msgSent is true and IWNR3091E
	    // is skipped. With no flag set it fails, msgSent stays false, and IWNR3091E is logged when
	    // update is true. Once the link is complete or synced, this block is skipped.
	    if (syncState.isNotSyncedOrComplete()) {
		failureMessage = new HaSyncFailureMsg(connCodeMsg.getMessage(), connCodeMsg.getReasonCode());

		msgSent = goSyncFailureWithoutCallToFailSynch(failureMessage);
	    }

	    // Returns only after every object already read has been handled. When this close was
	    // itself triggered by a handler on the processor thread, the reentrant queueDrainLock lets
	    // the remaining objects be handled inside this call.
	    msgProcessor.threadStop();

	    if ((!msgSent) && update) {
		Log.message(this, "closeConnection()",
			new CmdResult("IWNR3091E", new String[]{ altServerInfo.getServerHostName(), Integer.toString(connCodeMsg.getMessage()), Integer.toString(connCodeMsg.getReasonCode()) }));
	    }

	    // Closing the input stream makes the reader's pending readObject fail; because the link is
	    // already marked stopped, run just logs and leaves its loop.
	    try {
		ois.close();
	    } catch (IOException ex) {
	    	Log.exception(this, "closeConnection(int)", ex);
	    }

	    try {
	    	oos.close();
	    } catch (IOException ex) {
	    	Log.exception(this, "closeConnection(int)", ex);
	    }

	    try {
		conn.close();
	    } catch (IOException ex) {
	    	Log.exception(this, "closeConnection(int)", ex);
	    }

	    Log.info(this, "closeConnection(int)", "HA connection with " + altServerInfo + " has been closed");

	    // Only these three failure codes post an HaOverviewEvent with a copy of the peer info;
	    // orderly shutdown and mapping or database failure codes do not.
	    switch (connCodeMsg.getMessage()) {
		case HaMessage.MESSAGE_CONNECTION_READ_FAILURE:
		case HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE:
		case HaMessage.MESSAGE_UNKNOWN_FAILURE:
		    EventService.postEvent(new HaOverviewEvent(serverMgr.getLocalHostName(),
			    serverMgr.getLocalIpAddress(),
			    serverMgr.isActive(),
			    true,
			    altServerInfo.clone(),
			    null));
		    break;

		default:
		    break;
	    }
	}

	// Done after teardown and outside the once-only block, so the sync manager hears of the
	// failure only after the streams and socket are closed.
	if (msgSent) {
	    syncMgr.failSynchronization(failureMessage);
	}

	if (remove) {
	    serverMgr.removeConnection(this);
	}

        // Runs on every call, including the inner close from goSyncFailureWithoutCallToFailSynch
        // and callers that lost the compareAndSet.
        resetRemoteHostConnectionStatus();

	Log.exit(this, "closeConnection(HaMessage,boolean)", "Completed close of HA connection with alt server " + altServerInfo.toString() + " with the parms: msg=" + connCodeMsg.toString() + ", update=" + update + ", remove=" + remove);
    }

    protected void resetRemoteHostConnectionStatus() {
	CSM.getConnectionService().resetRemoteConnectionStatus();
    }

    protected void triggerRemoteHostConnectionStatusUpdate() {
	CSM.getConnectionService().triggerRemoteHostConnectionStatusUpdate();
    }
    
    public final boolean isConnRunning() {
    	return connectionRunning.get();
    }

    /**
     * The single write path for the sender, the pinger and direct sends; holding the monitor of
     * oos keeps two objects from interleaving on the stream. DbSyncMsg objects are also written to
     * the incident stream, which goSyncComplete clears and a sync failure flushes. The reset after
     * each write drops the stream's table of already-written objects, so a later write of the same
     * object sends its current state instead of a back-reference.
     */
    protected final void sendMessage(HaObject obj) {
	try {
		synchronized(oos) {
		    if (obj instanceof DbSyncMsg) {
			incidentStream.write(obj);
		    }
		    Log.debug(this, "sendMessage", "sending message");

		    oos.writeObject(obj);
		    oos.flush();
		    oos.reset();

		    Log.debug(this, "sendMessage", "message sent");

		    // The second flush and reset are each guarded and only logged, so a failure here never
		    // closes the link; only a failure in the first write sequence does.
		    try {
			oos.flush();
		    } catch (Throwable ex) {
			Log.exception(this, "sendMessage(HaObject):flush:OK", ex);
		    }

		    try {
			oos.reset();
		    } catch (Throwable ex) {
			Log.exception(this, "sendMessage(HaObject):reset:OK", ex);
		    }
		}
	} catch(Throwable ex) {
	    if (isConnRunning()) {
		Log.error(this, "sendMessage(HaObject)", "HA connection with " + altServerInfo + " was broken: " + ex.getMessage());
		Log.exception(this, "sendMessage(HaObject)", ex);
		closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE));
	    }
	    return;
	}

	Log.debug(this, "sendMessage(HaObject)", "HA successfully sent message to " + altServerInfo + ": " + obj.toString());
    }
    
    protected abstract HaMessage getStartupMsg();

    /**
     * Sends the subclass's startup message first, if there is one, then reads one object at a time
     * under the ois lock and queues it for the processor. A socket timeout is logged with the
     * socket settings and the read is retried. Any other failure closes the link with a
     * read-failure code if it is still running, and always ends the loop.
     */
    @Override
    public final void run() {
	final String METHOD = "run";
	Object obj;

	if (getStartupMsg() != null) {
	    sendMessage(getStartupMsg());
	}
	int timeoutCount = 0;

	while(isConnRunning()) {
	    try {
		synchronized( ois ) {
		    Log.debug(this, METHOD, "going to read." );
		    obj = ois.readObject();
		    Log.debug(this, METHOD, "Read object." );
		    // The other end is communicating, so reset the timeout count
		    timeoutCount = 0;
		}
	    } catch(SocketTimeoutException ste ) {
	        Log.error(this, METHOD, "SocketTimeoutException wasn't really expected, but we got it." );
	        Log.exception(this, METHOD, ste);
	        traceSocketInformation();
	        Log.error(this, METHOD, "Going to re-read. timeout count = " + timeoutCount);
	        continue;
	    } catch(Throwable ex) {
		synchronized( this ) {
		    if (isConnRunning()) {
			Log.error(this, METHOD, "HA connection with " + altServerInfo + " was broken: " + ex.getMessage());
			Log.exception(this, METHOD, ex);
			closeConnection(new HaMessage(HaMessage.MESSAGE_CONNECTION_READ_FAILURE));
		    }
		    Log.error( this, METHOD, "HA lost connection with " + altServerInfo );
		    break;
		}
	    }

	    // A null read is logged and dropped, and the loop goes on reading.
	    if (obj == null) {
		Log.fatal(this,  METHOD, "HA received NULL message from " + altServerInfo);
	    } else {
		msgProcessor.add(obj);
	    }
	}

	Log.info( this, METHOD, "HA connection listener for " + altServerInfo + " has been stopped" );
    }

    private void traceSocketInformation() {
	final String METHOD = "traceSocketInformation";
	try {
	    Log.debug(this, METHOD, "SO_TIMEOUT = " + conn.getSoTimeout());
	    Log.debug(this, METHOD, "Keep Alive = " + conn.getKeepAlive());
	    Log.debug(this, METHOD, "Receive Buffer Size = " + conn.getReceiveBufferSize());
	    Log.debug(this, METHOD, "Send Buffer Size = " + conn.getSendBufferSize());
	    Log.debug(this, METHOD, "SoLinger = " + conn.getSoLinger());
	    Log.debug(this, METHOD, "TCP No Delay = " + conn.getTcpNoDelay());
	} catch (SocketException e) {
	    Log.exception(this, METHOD, e);
	}
    }

    /**
     * Dispatches by the object's runtime type. Failures of the HaHwMapping and HaHostConnection
     * handlers close the link with their own codes, while HaDCUpdated and HaHostCertificate
     * failures are only logged, and the result of processDbCmd is ignored. A status update whose
     * descriptor has no matching local connection is ignored. Any Throwable from a handler closes
     * the link with MESSAGE_UNKNOWN_FAILURE, which also posts an HaOverviewEvent.
     */
    private void handleIncomingMessage(Object obj) {
	final String METHOD = "handleIncomingMessage";
	try {
	    if( obj instanceof HaMsg ) {
		Log.debug( this, METHOD, "HA received message from " + altServerInfo + " : " + obj );

		if (obj instanceof HaMessage ) {
		    processHaMessage((HaMessage) obj);
		} else {
		    Log.error( this, METHOD, "HA received unknown message from " + altServerInfo + " : " + obj.getClass().getName() );
		}
	    } else if( obj instanceof HaDb ) {
	    	Log.debug( this, METHOD, "HA received database message from " + altServerInfo + " : " + obj );

	    	processDbCmd((HaDb) obj);
	    } else if( obj instanceof HaDCUpdated ) {
		if (!processHaDCSettingCmd((HaDCUpdated) obj)) {
		    Log.error( this, METHOD, "Unable to process mapping command " + obj + "; from server " + altServerInfo );
		}
	   } else if( obj instanceof HaHwMapping ) {
		if (!processHaHwCmd((HaHwMapping) obj)) {
		    Log.error( this, METHOD, "Unable to process mapping command " + obj + "; disconnecting HA for server " + altServerInfo );
		    closeConnection( new HaMessage( HaMessage.MESSAGE_HW_MAPPING_UPDATE_FAILURE ) );
		}
	    } else if( obj instanceof HaHostConnection ) {
	    	if (!processHaHostCmd((HaHostConnection) obj)) {
		    Log.error( this, METHOD, "Unable to process host connection command " + obj + "; disconnecting HA for server " + altServerInfo );
		    closeConnection( new HaMessage( HaMessage.MESSAGE_HOST_CONN_UPDATE_FAILURE ) );
		}
	    } else if( obj instanceof HaRemoteConnectionStatus ) {
	    	HaRemoteConnectionStatus status = (HaRemoteConnectionStatus) obj;
	    	ConnectionDescriptor remoteDescriptor = status.getDescriptor();
	    	Log.trace(this, METHOD, "Got a Connection Status Event ==> " + remoteDescriptor);
	    	Connection localConnection = CSM.getConnectionService().getConnection(remoteDescriptor);
	    	if (localConnection != null) {
	    	    localConnection.updateRemoteStatus(remoteDescriptor);
	    	}
	    } else if( obj instanceof HaHostCertificate ) {
	    	if (!processHaHostCertCmd((HaHostCertificate) obj)) {
	    	    Log.error( this, METHOD, "Unable to process host certificate commad " + obj );
	    	}
	    } else {
		Log.error( this, METHOD, "HA received unknown message from " + altServerInfo + " : " + obj.getClass().getName() );
	    }
	} catch(Throwable ex) {
	    if (isConnRunning()) {
	        Log.error(this, "run()", "HA connection with " + altServerInfo + " had an unexpected error: " + ex.getMessage());
	        Log.exception(this, "run()", ex);
	        closeConnection(new HaMessage(HaMessage.MESSAGE_UNKNOWN_FAILURE));
	    }
	}
    }
    
    protected abstract boolean processHaHwCmd(HaHwMapping hwMapping);

    protected abstract boolean processHaDCSettingCmd( HaDCUpdated dcUpdated );
    
    protected abstract boolean processHaHostCmd( HaHostConnection hostConn );

    protected abstract boolean processHaHostCertCmd( HaHostCertificate cert );

    protected abstract boolean processDbCmd(HaDb db);

    protected abstract boolean processSpecificHaMsg(HaMessage msg);

    /**
     * A ping is consumed silently. Shutdown, read or write failure, and database query or update
     * failure codes from the peer close the link with the peer's own message, which
     * closeConnection then writes back to the peer. Any other code goes to the subclass, and a
     * false return from it is logged.
     */
    private final void processHaMessage(HaMessage msg) {
	switch (msg.getMessage()) {
	    case HaMessage.MESSAGE_CONNECTION_STATUS_PING:
	    	// Keep alive: do nothing, just consumed the message
	    	break;

	    case HaMessage.MESSAGE_CONNECTION_SHUTDOWN:
		Log.info(this, "processHaMessage(HaMessage)", "HA connection is shutting down (" + altServerInfo + "): " + msg.toString());
		closeConnection(msg);
		break;

	    case HaMessage.MESSAGE_CONNECTION_READ_FAILURE:
		Log.error(this, "processHaMessage(HaMessage)", "HA connection had a comm read failure (" + altServerInfo + "): " + msg.toString());
		closeConnection(msg);
		break;

	    case HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE:
		Log.error(this, "processHaMessage(HaMessage)", "HA connection had a comm write failure (" + altServerInfo + "): " + msg.toString());
		closeConnection(msg);
		break;

	    case HaMessage.MESSAGE_HA_DATABASE_QUERY_FAILURE:
	    case HaMessage.MESSAGE_HA_DATABASE_UPDATE_FAILURE:
		Log.error(this, "processHaMessage(HaMessage)", "HA connection had a database failure (" + altServerInfo + "): " + msg.toString());
		closeConnection(msg);
		break;

	    default:
		if (!processSpecificHaMsg(msg)) {
		    Log.error(this, "processHaMessage(HaMessage)", "HA received unknown message type from " + altServerInfo + ": " + msg.toString());
		}
		break;
	}
    }


    /**
     * Drains the outgoing HaQueue into sendMessage until it is stopped or dequeue returns null,
     * which closeConnection causes by shutting the queue down first.
     */
    private final class MessageSender extends Thread {
	private boolean isThreadRunning;

	MessageSender() {
	    this.isThreadRunning = true;
	}

	private synchronized boolean isThreadRunning() {
	    return this.isThreadRunning;
	}

	public synchronized void stopThread() {
	    this.isThreadRunning = false;
	}

	@Override
	public final void run() {
	    synchronized(this) {
		isThreadRunning = true;
	    }

	    while(isThreadRunning()) {
		HaObject obj = queue.dequeue();

		if (obj == null) {
		    Log.warning(this, "run()", "HA queue has been shutdown for " + altServerInfo);
		    break;
		}

		sendMessage(obj);
	    }

	    Log.info(this, "run()", "HA message sender for " + altServerInfo + " has been stopped");
	}
    }
    
    /**
     * Holds objects read by the reader until they are handled; inside this class queue is this
     * unbounded LinkedBlockingQueue, not the outer HaQueue, so add never blocks the reader.
     * queueDrainLock makes handling one object at a time, whether it happens here or in
     * threadStop.
     */
    private class MessageProcessor extends Thread {
	private LinkedBlockingQueue<Object> queue;
	private final Object queueDrainLock;
	private boolean isRunning;

	public MessageProcessor() {
	    this.queue = new LinkedBlockingQueue<Object>();
	    this.queueDrainLock = new Object();
	    this.isRunning = false;
	}

	@Override
	public synchronized void start() {
	    isRunning = true;
	    super.start();
	}

	/**
	 * Clears isRunning so that add refuses new objects, then drains the remaining ones on the
	 * calling thread under queueDrainLock. It may wait up to haPollTimeout seconds for run to
	 * release the lock after an empty poll.
	 */
	public void threadStop() {
	    final String METHOD = "threadStop";
	    isRunning = false;
	    if (!queue.isEmpty()) {
		Log.debug(this, METHOD, "The queue is not empty, not going to return until it is.");
		while(!queue.isEmpty()) {
		    synchronized(queueDrainLock) {
			Object obj = queue.poll();
			if (obj != null) {
			    handleIncomingMessage(obj);
			}
		    }
		}
		Log.debug(this, METHOD, "The queue is now empty.");
	    }
	}
	
	public void add(Object msg) {
	    if (!isRunning) {
		Log.debug(this, "add", "Not running, will not add to the queue");
		return;
	    }
	    queue.add(msg);
	}
	
	/**
	 * After a stop, run keeps going until the queue is empty, so objects accepted before the stop
	 * are still handled.
	 */
	private boolean keepProcessing() {
	    return isRunning || !queue.isEmpty();
	}
	
	@Override
	public void run() {
	    final String METHOD = "run";
	    Log.entry(this, METHOD);
	    while(keepProcessing()) {
		// Wait for the next message and then process it
		synchronized (queueDrainLock) {
		    Object obj = null;
		    try {
			// The timed poll lets the loop recheck keepProcessing; a null result means nothing
			// arrived within haPollTimeout seconds. An interruption ends the thread even if
			// objects remain.
			obj = queue.poll(haPollTimeout, TimeUnit.SECONDS);
			if (obj == null) {
			    continue;
			}
		    } catch (InterruptedException e) {
			Log.exception(this, METHOD, e);
			break;
		    }
		    // We have a message, process away
		    Log.debug(this, METHOD, "MessageProcessor queue size = " + queue.size());
		    handleIncomingMessage(obj);
                }
        	}
	    Log.exit(this, METHOD);
	    
	}
    }
    
    /**
     * Writes a ping every WAIT_TIME_CONNECTION_PING_MS, the first one after a full interval, so a
     * dead peer surfaces as a write failure and the peer sees steady traffic. The notifyAll in
     * stopThread cuts a pending wait short.
     */
    private final class ConnectionPinger extends Thread {
	private boolean isThreadRunning;

	ConnectionPinger() {
	    this.isThreadRunning = true;
	}

	private synchronized boolean isThreadRunning() {
	    return this.isThreadRunning;
	}

	public synchronized void stopThread() {
	    this.isThreadRunning = false;
	    notifyAll();
	}

	@Override
	public final void run() {
	    synchronized(this) {
		isThreadRunning = true;
		try {
	            wait(WAIT_TIME_CONNECTION_PING_MS);
		} catch (InterruptedException ex) {
		    Log.exception(this, "run():initial", ex);
		}
	    }

	    while(isThreadRunning()) {
		HaMessage obj = new HaMessage(HaMessage.MESSAGE_CONNECTION_STATUS_PING);

		sendMessage(obj);
		
		synchronized (this) {
		    // Checking the flag under the same monitor as stopThread means a stop that arrives
		    // after the ping was sent is seen here, and the thread does not wait a full interval
		    // before exiting.
		    if (isThreadRunning) {
		        try {
		    	    wait(WAIT_TIME_CONNECTION_PING_MS);
		    	} catch (InterruptedException ex) {
		    	    Log.exception(this, "run():ping", ex);
		        }
		    }
		}
	    }

	    Log.debug(this, "run()", "Connection pinger for " + altServerInfo + " has been stopped");
	}
    }

    @Override
    public final String toString() {
	return new StringBuffer(this.getClass().getName())
	    .append(":")
	    .append(altServerInfo.toString())
	    .toString();
    }

    /**
     * Equality is by class name plus the peer's toString, so two managers of the same subclass for
     * the same peer compare equal; hashCode is derived from the same string.
     */
    @Override
    public final boolean equals(Object o) {
	if (!(o instanceof HaConnectionMgr)) {
	    return false;
	}

	HaConnectionMgr obj = (HaConnectionMgr) o;
	return this.toString().equals(obj.toString());
    }

    @Override
    public final int hashCode() {
	return toString().hashCode();
    }

    /**
     * Three flags read and changed only under this object's monitor, so each check-and-set is
     * atomic across threads. No method turns isSyncComplete or isSynced from true to false; the
     * one method that assigns them false does so only when they are already false.
     */
    protected static class SyncState {
	    private boolean isSyncPending = false;
	    private boolean isSyncComplete = false;
	    private boolean isSynced = false;

	    public SyncState() {

	    }

	    public synchronized boolean isSyncPending() {
	        return this.isSyncPending;
	    }

	    /**
	     * closeConnection uses this to decide whether to attempt a sync failure.
	     */
	    public synchronized boolean isNotSyncedOrComplete() {
		return (!this.isSynced && !this.isSyncComplete);
	    }

	    public synchronized boolean isSyncComplete() {
	        return this.isSyncComplete;
	    }

	    public synchronized boolean isSynced() {
	        return this.isSynced;
	    }

	    /**
	     * True only when all three flags are clear.
	     */
	    public synchronized boolean setPendingIfNotSyncedPendingOrComplete() {
		if (!this.isSynced && !this.isSyncComplete && !this.isSyncPending) {
		    this.isSyncPending = true;
		    return true;
		}
		return false;
	    }

	    /**
	     * Also succeeds when pending is already set; goSyncReady uses it.
	     */
	    public synchronized boolean setPendingIfNotSyncedOrComplete() {
		if (!this.isSynced && !this.isSyncComplete) {
		    this.isSyncPending = true;
		    return true;
		}
		return false;
	    }

	    /**
	     * Completes from the all-clear or pending state and clears pending.
	     */
	    public synchronized boolean setSyncCompleteIfNotSyncedOrComplete() {
		if (!this.isSynced && !this.isSyncComplete) {
		    this.isSyncComplete = true;
		    this.isSyncPending = false;
		    return true;
		}
		return false;
	    }

	    /**
	     * Moves from complete to synced; complete stays set, so isSyncComplete remains true after
	     * synchronization.
	     */
	    public synchronized boolean setSyncCompleteIfCompleteAndNotSynced() {
		if (!this.isSynced && this.isSyncComplete) {
		    this.isSynced = true;
		    this.isSyncComplete = true;
		    this.isSyncPending = false;
		    return true;
		}
		return false;
	    }

	    /**
	     * Succeeds only when pending is the sole flag set, and then returns all three flags to
	     * false.
	     */
	    public synchronized boolean clearSyncedIfSyncedOrSyncedCompleteAndNotSyncPending() {
		if (!this.isSynced && !this.isSyncComplete && this.isSyncPending) {
		    this.isSynced = false;
		    this.isSyncComplete = false;
		    this.isSyncPending = false;
		    return true;
		}
		return false;
	    }

	    /**
	     * Used after isSynced in closeConnection to choose state 6.
	     */
	    public synchronized boolean isSyncCompleteOrSyncPending() {
		return this.isSyncComplete || this.isSyncPending;
	    }
	}
}
