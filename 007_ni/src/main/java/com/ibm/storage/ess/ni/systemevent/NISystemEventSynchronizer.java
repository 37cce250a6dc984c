/*
 * Keeps system event records in step with the peer HMC over message router channel 19. The
 * constructor finds or creates the channel, opens its input and output streams, addresses the
 * other HMC and starts an internal processor thread. On the sending side,
 * notifyPeerUpdateSystemEvent and notifyPeerUpdateSystemEvents send events to the peer; when a
 * send does not return status 9, they store each unsent event in the local database. On the
 * receiving side, run reads objects from the input stream and only enqueues them. The internal
 * thread dequeues those objects, locks the database manager, and applies the peer's creations,
 * expiries and severity changes. The two threads share only the queue and the databases.
 */
package com.ibm.storage.ess.ni.systemevent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventExpiredEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISystemEventSeverityChangedEvent;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventSeverityChangedEventImpl;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouter;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterChannel;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterInputStream;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterOutputStream;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterReturnStatus;
import com.ibm.storage.ess.ni.messageRouter.NIProcessChannelTable;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.util.NIQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads messages from the peer on its own thread, and leaves the database work to the inner
 * processor thread so that reading never waits on the database lock.
 */
public class NISystemEventSynchronizer extends Thread
{
    /**
     * Stays null if no channel could be obtained; both notify methods then log an error and return
     * false without saving the event.
     */
    private NIMessageRouterOutputStream mrOutputStream = null;
    private NIMessageRouterInputStream mrInputStream = null;
    private NIMessageRouterAddress mrAddress;
    private String serverName;
    
    /**
     * Checked by the read loop on each pass; shutdown clears it and interrupts the thread so that
     * a blocked read ends and the loop exits.
     */
    boolean running;
    
    /**
     * The same database object the manager holds, cast to the Derby type; peer changes and unsent
     * events are written to it directly.
     */
    private NISystemEventDerbyObjectDatabase dataBase;
    private NISystemEventDatabaseManager dataBaseMgr;
    
    private static Logger logger = NILoggerFactory.getLogger(NISystemEventSynchronizer.class);
    
    /**
     * Hands received objects from run to the processor thread; run enqueues them unchanged and the
     * processor dequeues them in the same order.
     */
    private NIQueue queue;
    private InternalProcessorThread processorThread;
    
    /**
     * Used both as the channel buffer size and as the queue capacity.
     */
    public static final int DEFAULT_SYSTEM_EVENT_DATABASE_MANAGER_CHANNEL_BUFFER_SIZE = 2048;
    
    /**
     * Creates the synchronizer for the given database manager.
     * @param dataBaseMgr the database manager
     */
    NISystemEventSynchronizer(NISystemEventDatabaseManager dataBaseMgr)
    {
        this.dataBaseMgr = dataBaseMgr;
        // The cast throws ClassCastException if the manager holds a database of any other type, so
        // construction fails.
        dataBase = (NISystemEventDerbyObjectDatabase) dataBaseMgr.getDataBase();
        
        // The field initializer has just set this to null, so the block runs in every new object.
        if (mrOutputStream == null)
        {
        logger.debug_general( "Initializing Event Synchronizer." );
        
        NIMessageRouter niMsgRouter = NIMessageRouterFactory.getInstanceOf();
        // 19: channel key of the system event database manager
        NIMessageRouterChannel mrChannel = NIProcessChannelTable.getProcessChannelTable().get(19);
        // The channel registered in the process channel table is reused; a new one is created only
        // when none exists, and a failed creation leaves both streams null.
        if( mrChannel == null )
        {
          try
            {
            mrChannel = niMsgRouter.createNIMessageRouterChannel(
              DEFAULT_SYSTEM_EVENT_DATABASE_MANAGER_CHANNEL_BUFFER_SIZE, 
              19 );
            }

          catch (NIMessageRouterException e)
            {
              logger.warning("Failed to initialize Event Synchronizer.");
              logger.throwable(e);
            }
        }
        
        // Any name other than "HMC1" makes the peer "HMC1": for example "HMC2" maps to "HMC1", and
        // "HMC1" maps to "HMC2".
        serverName = NIMessageRouterMetaData.getEssServerName();
        
        if (mrChannel != null)
        {
          mrInputStream = mrChannel.getNIMessageRouterInputStream();
          mrOutputStream = mrChannel.getNIMessageRouterOutputStream();
        }
      
        // the peer is the other HMC
        mrAddress = new NIMessageRouterAddress(19, 
                    serverName.equals("HMC1") ? "HMC2" : "HMC1");
        }
        
        this.queue = new NIQueue(
                "SEESYNCSYSEVTEVTQ",
                DEFAULT_SYSTEM_EVENT_DATABASE_MANAGER_CHANNEL_BUFFER_SIZE,0.0);
        
        // Started before this thread, it blocks in dequeue until run enqueues the first object.
        this.processorThread = new InternalProcessorThread();
        this.processorThread.start();
    }
    
    /**
     * Sends a NISystemEventEventImpl object to the peer HMC
     * @param a new/deleted systemeventevent
     * @return true if the event are synced with peer.
     */    
    boolean notifyPeerUpdateSystemEvent(NISystemEventEventImpl e)
    {
    	// Stays null only on the early return, because every other path assigns a status before it
    	// is read.
    	NIMessageRouterReturnStatus status = null;
        
        try
        {
        logger.debug_general("Synchronizing System Event Event to peer: [" + e +"]");
            
          if (mrOutputStream == null)
            {
              logger.error("Message router output stream failed to be initialized");
                return false;
            }

            // An IOException is turned into status -20 below, so a failed send takes the same path
            // as a send that returns a non-success status.
            status = mrOutputStream.send(mrAddress , e);
        }
        catch (IOException ioe)
        {
            logger.warning("Failed to send system event event to peer.");
            
            status = new NIMessageRouterReturnStatus(-20);
        }


        // 9: sent successfully
        if (status.getStatus() != 9)
        {
          // Nothing here retries the send; the event is kept only in the local database.
          logSyncFailedEvent(e);
        }
        return (status.getStatus() == 9)?true:false;
    }
    
    /**
     * Sends some NISystemEventEventImpl objects to the peer HMC
     * @param The events to be sent to the peer
     * @return true if all the events are synced up with peer.
     */
    
    boolean notifyPeerUpdateSystemEvents(List<NISystemEventEventImpl> events)
    {
    	NIMessageRouterReturnStatus status = null;
        
        
        // The whole list travels as one message, so one status covers every event in it.
        for (NISystemEventEventImpl event: events)
        {
          logger.debug_general("Synchronizing System Event Event to peer: [" + event +"]");
        }

        try
        {
          if (mrOutputStream == null)
            {
              logger.error("Message router output stream failed to be initialized");
                return false;
            }

            status = mrOutputStream.send(mrAddress , events);
        }
        catch (IOException ioe)
        {
            logger.warning("Failed to send system event event to peer.");
            
            status = new NIMessageRouterReturnStatus(-20);
        }


        // A single failed send causes every event in the list to be saved locally, one at a time.
        if (status.getStatus() != 9)
        {
          for (NISystemEventEventImpl event: events)
          {
            logSyncFailedEvent(event);
          }
        }
        return (status.getStatus() == 9)?true:false;
    }
    
    /**
     * Logs a warning, then writes the event to the local database. The notify methods call it once
     * for each unsent event.
     */
    private void logSyncFailedEvent(NISystemEventEventImpl e)
    {
        logger.warning("Failed to Sync Peer With System Event Event: [" + e +"]");
        //save the event in the database
        dataBase.addSystemEventEvent(e);
    }
    
    public void run()
    {
        running = true;
        
        // Without a channel the read loop never starts, but the processor thread keeps running,
        // waiting on an empty queue.
        if (mrInputStream == null)
        {
            logger.error("Message router input stream failed to be initialized");
            return;
        }
        
        mrInputStream.acceptMessage();
        
        while(running)
    {
        try {
                // Blocks until a message arrives. A single event or a list is logged, and then
                // every object, of any type, is enqueued as received.
                Object obj = mrInputStream.readObject();

                if (obj instanceof NISystemEventEventImpl)
                {
                    logger.debug_general( "Received System Event Event from Peer: [" + obj + "]" );
                }
                
                else if (obj instanceof List)
                {
                    List l = (List) obj;

                    for (Iterator iter = l.iterator(); iter.hasNext();)
                    {
                        NIEvent event = (NIEvent) iter.next();
                        logger.debug_general( "Received System Event Event from Peer: ["+ event + "]" );
                    }
                }
                
        // put to a synced queue then a thread will be dedicated to dequeue from this queue.
                this.queue.enqueue(obj);
            }
            catch (InterruptedException ie)
            {
                logger.error("Failed to receive system event event from peer.");
                logger.throwable(ie);
        }
        catch (NIMessageRouterException e)
        {
                // Every exception is logged and the loop continues, so the loop ends only after
                // running has been cleared.
                logger.error("Failed to receive system event event from peer.");
                logger.throwable(e);
        }
        catch (Exception e)
        {
          logger.error("Runtime Exception caught! Maybe code error!!!");
          logger.throwable(e);
        }
    }  // end of while(running)
    }

    void shutdown()
    {
        // The processor is stopped first; then the flag is cleared and this thread is interrupted
        // to break out of a blocking read.
        this.processorThread.shutdown();
        this.running = false;
        this.interrupt();
    }
    
    private class InternalProcessorThread extends Thread 
    {
        private boolean isRunning = false;
        
        public InternalProcessorThread() 
        {
            super("seSyncProcessorThread");
        }

        public void run()
        {
            this.isRunning = true;
            
            while(isRunning)
            {
                try {
                    // Blocks until run enqueues an object. An object that is neither an event nor
                    // a list leaves seInList empty, so nothing is locked or processed.
                    Object obj = queue.dequeue();
                    
                    List seInList = new ArrayList();
                    
                    if (obj instanceof NISystemEventEventImpl)
                    {
                        logger.debug_general("process System Event Event from Peer: [" + obj + "]");
                        
                        seInList.add((NIEvent) obj);
                    }
                    
                    else if (obj instanceof List)
                    {
                        List l = (List) obj;
                        
                        for (Iterator iter = l.iterator(); iter.hasNext();)
                        {
                            // A list element that is not an NIEvent throws ClassCastException
                            // here; the catch below logs it and drops the whole batch.
                            NIEvent event = (NIEvent) iter.next();
              logger.debug_general("process System Event Event from Peer: [" + event +"]");
                        }
                      
                        seInList = l;
                    }
                    
                    if(seInList.size() > 0)
                    {
                        // The lock is held for the whole batch and released in finally, even when
                        // processEvent throws.
                        dataBaseMgr.lockDataBase();
                        try
                        {
                            logger.debug_general("Start to process " + seInList.size() + " system events sent from peer.");
                            this.processEvent(seInList);
                        }
                        finally
                        {
                            dataBaseMgr.unlockDataBase();
                        }
                    }
                    
                }
                catch (InterruptedException ie)
                {
                    logger.error("Failed to dequeue system event event.");
                    logger.throwable(ie);
                }
                catch (Exception e)
                {
                    logger.error("Runtime Exception caught! Maybe code error!!!");
                    logger.throwable(e);
                }
                
                
            } // end of while
        }

        /**
         * Splits the batch into created, expired and severity-changed events, and ignores every
         * other type. It applies them in that order, so a batch that creates and expires the same
         * event ends with the event removed.
         */
        private void processEvent(List<NIEvent> events)
        {
            List addQ = new ArrayList();
            List delQ = new ArrayList();
            List updQ = new ArrayList();
            
            for (NIEvent remoteSE : events)
            {
                if (remoteSE instanceof NISystemEventCreatedEvent)
                {
          addQ.add((NISystemEventCreatedEvent)remoteSE);

                }
                else if (remoteSE instanceof NISystemEventExpiredEvent)
                {
                    delQ.add((NISystemEventExpiredEvent)remoteSE);
                }
                else if (remoteSE instanceof NISystemEventSeverityChangedEvent)
                {
                    updQ.add((NISystemEventSeverityChangedEvent)remoteSE);
                }
            }
            
            // System events created by peer.
            if (addQ.size() > 0)
            {
                //before add the system event from peer, we should check if trimming needed
                dataBaseMgr.trimSystemEvents();

                // Trimming runs before the peer's events are collected, so the database has room
                // before the batch is added.
                List ab=new ArrayList();
                for (NISystemEventCreatedEvent event:(List<NISystemEventCreatedEvent>) addQ)
                {
                    NISystemEventImpl sysEvt = (NISystemEventImpl)((NISystemEventCreatedEventImpl) event).getSystemEvent();                        
                    ab.add(sysEvt);

                }
                //we check if this case has to be remolded.
                List remoldedEvent;
                // Runs before the batch is stored; the list it returns drives the severity-change
                // notifications below.
                remoldedEvent = dataBaseMgr.remoldSystemEvent(ab);

                dataBase.addSystemEvents(ab);

                // No notification is built unless dual HMCs are configured and at least one event
                // came back from remoldSystemEvent.
                if((NISecurityUtil.dualHMCsConfigured())&&(remoldedEvent.size() > 0))
                {
                    List updatedEvents = new ArrayList();
                    for (Iterator it = remoldedEvent.iterator(); it.hasNext();) 
                    {
                        NISystemEventImpl nISystemEvent = (NISystemEventImpl) it.next();
                        // old severity: 2 if the severity is 4, otherwise 3; changed by 2
                        NISystemEventSeverityChangedEventImpl changedEvent = new NISystemEventSeverityChangedEventImpl(
                                    nISystemEvent.getID(),
                                    (nISystemEvent.getSeverity() == 4) ? 2 : 3,
                                    nISystemEvent.getSeverity(),
                                    2
                            );
                        updatedEvents.add(changedEvent);
                        // Each change is forwarded locally at once, then all changes are sent to
                        // the peer in a single message. If that send fails, each change is saved
                        // locally through logSyncFailedEvent.
                        dataBaseMgr.forwarder.forwardEvent(changedEvent);
                    }
                    //notify peer when severity has been changed
                    notifyPeerUpdateSystemEvents(updatedEvents);
                }
            }
            
            // System events expired on peer
            if (delQ.size() > 0)
            {
                for (NISystemEventExpiredEvent e: (List<NISystemEventExpiredEvent>) delQ)
                {
                    // Each expired event carries an array of IDs, which is passed as varargs, so
                    // one message can remove several events.
                    dataBase.removeSystemEvent(e.getSystemEventIDs());
                }
            }
            
            // System events with severity changed on peer
            if (updQ.size() > 0)
            {
              List updBuf = new ArrayList();
              
                for (NISystemEventSeverityChangedEvent e: (List<NISystemEventSeverityChangedEvent>) updQ)
                {
                    // The update object carries only the event's ID, the new severity and the
                    // auto-deactivated flag.
                    NISystemEventImpl upd = new NISystemEventImpl(0, e.getNewSeverity());
                    upd.setID(e.getSystemEventID());
                    // The flag is true only when the change was made by 2 and the new severity is
                    // 4 or 5. For example, a change by 2 to severity 3 leaves it false, and so
                    // does a change by any other value to severity 5.
                    boolean autoDeactivated = false;
                    // changed by 2 to the severity 5 or 4: the event was deactivated automatically
                    if (2==((NISystemEventSeverityChangedEventImpl)e).getChangedBy())
                    {
                    if(((NISystemEventSeverityChangedEventImpl)e).getNewSeverity() == 5 || ((NISystemEventSeverityChangedEventImpl)e).getNewSeverity() == 4)
                    {
                      autoDeactivated = true;
                    }
                    }
                    upd.setAutoDeactivated(autoDeactivated);
                    updBuf.add(upd);
                }
                
                // All severity changes in the batch are written to the database in one call.
                dataBase.updateSystemEvents(updBuf);
            }
        }

        void shutdown()
        {
            // The interrupt ends a blocking dequeue; the InterruptedException is caught and
            // logged, and the loop then sees the cleared flag and exits.
            this.isRunning = false;
            this.interrupt();
        }
    }

}
