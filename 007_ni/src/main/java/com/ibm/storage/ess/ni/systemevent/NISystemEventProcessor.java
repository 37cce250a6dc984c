package com.ibm.storage.ess.ni.systemevent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.eventManager.server.NIEventForwarder;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.identifiers.NISystemEventID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Collects queued system events into single-type batches, gives each event an id and writes each
 * batch to the database. The database lock may stay held across several rounds.
 */
public class NISystemEventProcessor extends Thread
{
    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventProcessor.class);
    private NISystemEventQueue systemEventQueue;
    private NISystemEventDatabaseManager eventDataBaseMgr;
    
    private NIEventForwarder forwarder;
     
    // Time window in milliseconds for collecting the events of one round
    private static final int DEQUEUE_INTERVAL = 3 * 1000; 
    
    // maximum number of rounds the DB stays locked
    private static final int MAX_PROCESS_TIMES = 30;
    
    
    /**
     * Set by shutDown and by the interrupt handler. The loop checks it only at the start of each
     * round.
     */
    volatile boolean bShutdown;
    
    public NISystemEventProcessor( NISystemEventQueue systemEventQueue, NISystemEventDatabaseManager eventDataBaseMgr )
    {
        super("NISystemEventProcessor");
        this.systemEventQueue = systemEventQueue;
        this.eventDataBaseMgr = eventDataBaseMgr;
        this.forwarder = NIEventServerImpl.getForwarder();      
    }
    
    public void run()
    {
        // The DB may stay locked over several rounds, at most MAX_PROCESS_TIMES rounds in a row.
        int roundCount = 0;
        List eventList = new ArrayList();
        
        // Holds the event of another type that ended the last round. It becomes the first event of
        // the next round, so it is neither lost nor mixed into the wrong batch.
        NISystemEventImpl currentEvent = null;
        
        try
        {
          while( !bShutdown ) 
          {         
            NISystemEventImpl dequeuedEvent = null;
            
                // reuse the list
            eventList.clear();

            try
            {            
              // -999 means no type has been taken for this round yet. The first event to arrive
              // fixes the type.
              int eventType = -999;
              
              // the event of another type left over from the last round starts this round
              if ( currentEvent != null )
              {
                  eventType = currentEvent.getEventType();
                  eventList.add(currentEvent);
                  currentEvent = null;
              }
              
              // Events are collected from the queue until the interval has passed
              // or an event of another type arrives.

              long enterTime = (new Date()).getTime();
              
              // Elapsed time is checked only between dequeues, so a dequeue begun just before the
              // 3000 ms mark can stretch the round beyond the window.
              while( ((new Date()).getTime() - enterTime) < DEQUEUE_INTERVAL)
              {
                  dequeuedEvent = systemEventQueue.dequeueSystemEvent(DEQUEUE_INTERVAL);
                  
                  if ( dequeuedEvent == null ) 
                  {
                      // no event is added for this round
                      // we wait.
                      continue;
                  }
                  else
                  {
                      // event received

                      // after the event is written to db : the id is written, then we shall not change it
                      if ( dequeuedEvent.getID() != null ) 
                      {
                          // Ids are assigned only here, so an event that already has one is
                          // dropped, not written again.
                          logger.error( "Received a event with id set to "  + dequeuedEvent.getID());                          
                          continue;
                      }
                   
                // Events of the same type are put into one list.
                // If the type has changed in this round, the new event is kept for the next round.
                      if (eventType == -999)
                      {
                          eventType = dequeuedEvent.getEventType();
                          eventList.add(dequeuedEvent);
                      }
                      else if (eventType == dequeuedEvent.getEventType())
                      {
                          eventList.add(dequeuedEvent);
                      }
                      else
                      {
                          // Ends the round early so that each batch holds exactly one event type.
                          currentEvent = dequeuedEvent;
                          break;
                      }
                  }        
              }
                         
              // since we have a list of SE, it is very easy to check if Q is now empty or not.
              if ( eventList.size() > 0)
              {
                  eventType = ((NISystemEventImpl) eventList.get(0)).getEventType();               
                  logger.debug_general("Start to process " + eventList.size() + " SE with type: " + eventType );   
                                    
                      // set the id of the events in the eventList
                      for(Iterator iter = eventList.iterator(); iter.hasNext();)
                      {                              
                          NISystemEventImpl event = (NISystemEventImpl)iter.next();                          
                          int numDown = 0;
                          
                            // Plain events pass 0, so only grouped events make the sequence skip
                            // numbers.
                            if (event instanceof NIGroupedSystemEvent)
                            {
                                numDown = ((NIGroupedSystemEvent)event).getSubEvtNum();
                            }
                              
                          // take the next id and skip the ids of the sub events
                          int id = NISystemEventIDSequence.getInstance().getNextNumberAndSkip(numDown);
                          // Ids are set before the database write, and the check above relies on
                          // this to reject a re-queued event.
                          event.setID(new NISystemEventID(id));
                      }
                 
                      // we lock the whole DB at the first round and keep the lock
                      // for at most MAX_PROCESS_TIMES rounds.
                      if ( roundCount == 0 ) 
                      {
                          // roundCount is nonzero exactly while this thread holds the lock. Every
                          // exit path unlocks only then, so the lock is taken and released once
                          // per run of rounds.
                          eventDataBaseMgr.lockDataBase();
                          logger.debug_general( "lock system event DB for adding SE" );
                      }
                      
                      roundCount++;
                      logger.debug_general("This is the round: " + roundCount);
                      
                // The DB stays locked while the next events are of the following types:
                //  -- NI_EVENT_TYPE_ADC_CHANGE                           100
                //  -- NI_EVENT_TYPE_STANDBY_NODE_REJOIN                  98
                //  -- NI_EVENT_TYPE_ALL_IO_ROUTE_INTERRUPTION            30
                      try 
                      {            
                          // Older events are set inactive before the new batch is added, both
                          // under the same lock.
                          eventDataBaseMgr.setPreviousEventInactive(eventList);
                         
                          // store the eventList 
                          eventDataBaseMgr.addSystemEvents(eventList);                          
                      }
                      catch (Throwable t) 
                      {
                          // On failure the lock is released under the same rule as on success. If
                          // it is kept here, the outer Throwable handler sees roundCount nonzero
                          // and releases it, so a failed batch never leaves the database locked.
                          if ( roundCount == MAX_PROCESS_TIMES || (currentEvent != null && currentEvent.getEventType() != 100
                                      && currentEvent.getEventType() != 98
                                      && currentEvent.getEventType() != 30)
                                         || (currentEvent == null && eventType != 100 
                                                 && eventType != 98
                                                 && eventType != 30))
                          {
                              roundCount = 0; 
                              logger.debug_general( "Finish adding SE. Unlock system event DB" );
                              eventDataBaseMgr.unlockDataBase();
                          }                          
                          throw t;
                      }
                      
                      // The lock is kept while the pending event, or this batch's type when none
                      // is pending, is 100, 98 or 30. It is dropped after 30 rounds regardless: 30
                      // type-100 rounds in a row unlock at roundCount 30.
                      if ( roundCount == MAX_PROCESS_TIMES || (currentEvent != null && currentEvent.getEventType() != 100
                                   && currentEvent.getEventType() != 98
                                   && currentEvent.getEventType() != 30)
                                      || (currentEvent == null && eventType != 100 
                                              && eventType != 98
                                              && eventType != 30))
                      {
                          roundCount = 0; 
                          logger.debug_general( "Finish adding SE. Unlock system event DB" );
                          eventDataBaseMgr.unlockDataBase();
                      }
                 }
              else
              {
                  // no event was collected in this round
                  // currentEvent will be null;
                  if ( roundCount != 0 )
                  {
                   // An empty round releases the lock, so it is never held through an idle window.
                   roundCount = 0;
                   logger.debug_general( "No SE in the queue. Unlock system event DB" );
                   eventDataBaseMgr.unlockDataBase();
                  }
              }   
            }            
            catch (InterruptedException e)
            {
                logger.throwable(e);
              
                // the thread is shut down
                bShutdown = true; 
               
                // unlock system event DB if it is locked.
                // roundCount will be reset.
                if ( roundCount != 0 )
                {
                 roundCount = 0;
                 logger.debug_general( "InterruptedException occurred. Unlock system event DB" );
                 eventDataBaseMgr.unlockDataBase();
                }
               
                break;
            }
            catch (Throwable t) 
            {
                // dequeuedEvent is the last event taken from the queue, or null. It is not
                // necessarily the event that failed.
                logger.error("error occurred while processing system event " + dequeuedEvent);            
                logger.throwable(t);
                
                // the eventlist of this iteration is dropped,
                // but already processed SE will still be in the DB.
                if ( roundCount != 0 )
                {
                 roundCount = 0;
                 logger.debug_general( "Throwable occurred. Unlock system event DB" );
                 eventDataBaseMgr.unlockDataBase();           
                }            
            }
          }   
        }
        finally 
        {
          // Final guard so the thread never ends while still holding the database lock.
          if ( roundCount != 0 )
          {
              roundCount = 0;
              logger.debug_general( "Unlock system event DB before exit the processor thread" );
              eventDataBaseMgr.unlockDataBase();           
          }          
        }
        
        logger.debug_general( "NISystemEventProcessor: Thread shutdown" );
        return;
    }
  
    
    /**
     * The interrupt ends a wait that throws InterruptedException. Otherwise the flag stops the
     * loop at the next round.
     */
    public void shutDown()
    {
        this.bShutdown = true;
        this.interrupt();
        logger.debug_general( "NISystemEventProcessor: shutting down");
    }
    
}
