/*
 * Polls a Global Mirror session while pairs in its sequence are Recovering, running one callable
 * per driver of the FlashCopy sequence. Each callable queries the hardware for that driver's
 * Restoring pairs and marks finished pairs Target Available. When a pair is finished, its
 * associated GC pair is also marked consistent. poll() stops polling when nothing is Recovering,
 * or when no FlashCopy pair is still Restoring; in the second case it first moves the driver's
 * Recovering pairs to Target Available. Both poll() and the callables set updateStateMgrInfo, and
 * postPoll() consumes it to refresh the StateMgr once and clears it. waitForComplete() lets a
 * caller block until the poll reports it is exiting.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.client.CLog;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.driver.FCQueryException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ESSGMFRRPoll extends Poll
{
  private final String sessionName;
  private final StateMgr sm;
  private final String driverName;
  private final String sequenceName;
  private final String fcRelationshipSeq;
  private final String gcRelationshipSeq;
  /**
   * Written by poll() and by each SingleDriverFRRPoll callable and read and cleared in postPoll();
   * volatile makes a write from one thread visible to the thread running postPoll().
   */
  private volatile boolean updateStateMgrInfo = false;
  
  public ESSGMFRRPoll(String sessionName, StateMgr sm, String driverName, String sequenceName, String fcRelationshipSeq, String gcRelationshipSeq)
  {
    this.sessionName = sessionName;
    this.sm = sm;
    this.driverName = driverName;
    this.sequenceName = sequenceName;
    this.fcRelationshipSeq = fcRelationshipSeq;
    this.gcRelationshipSeq = gcRelationshipSeq;
  }
  
  public void prePoll()
  {
   
  }
  
  public void postPoll()
  {
    final String METHOD = "postPoll";
    Log.entry(this, METHOD);
   
    // Refreshing only when the flag is set skips the StateMgr update on polls that changed
    // nothing; clearing it afterwards gives one refresh per batch of pair changes.
    if (this.updateStateMgrInfo)
    {
      boolean calledByMonitor = false;
      this.sm.updateStateMgrInformation(calledByMonitor, null, false);
      this.updateStateMgrInfo = false;
    }
    
    // Once the poll is exiting, the background-copy status message keyed by the FlashCopy sequence
    // is dropped from the session state.
    if (isPollExiting())
    {
      this.sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(this.fcRelationshipSeq));
    }
    
    Log.exit(this, METHOD);
  }
  
  public final synchronized void waitForComplete()
  {
    final String METHOD = "waitForComplete";
    
    // The exit state is checked before each wait, so an already exiting poll returns at once. An
    // InterruptedException is only logged and the loop continues. Setting
    // waitfor.frr.poll.completion to false breaks after the first wait, so the caller then blocks
    // for at most about 2 seconds.
    while (!isPollExiting())
    {
      try
      {
        Log.trace(this, METHOD, "waiting for 2 seconds to see if the frr poller has exited yet");
        // The method is synchronized, so wait releases this object's monitor; it returns after
        // 2000 ms or on a notify.
        wait(2000L);
      }
      catch (InterruptedException ex)
      {
        CLog.forceException(this, "waitForComplete() - InterruptedException", ex);
      }
      
      boolean doWait = CSMConfiguration.get("waitfor.frr.poll.completion", true);
      if (!doWait) {
        break;
      }
    }
  }
  
  public void poll()
  {
    final String METHOD = "poll";
    Log.entry(this, METHOD, "poll for session " + this.sessionName);
    
    // Zero Recovering pairs in this driver's GM sequence means no FRR is in progress, so polling
    // ends before any hardware query is made.
    int numPairsRecovering = Repository.pair.findNumPairsInDriverByState(this.sessionName, 
                                                                         this.driverName, 
                                                                         this.sequenceName, 
                                                                         "Recovering");
    
    if (numPairsRecovering == 0)
    {
      Log.trace(this, METHOD, "No GM pairs are Recovering...no need to continue polling");
      setIsDonePolling(true);
      return;
    }
    
    Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(this.fcRelationshipSeq, this.sessionName);
    
    // One callable is built per driver of the FlashCopy sequence; each receives the GC sequence
    // name to look up the pairs associated with its FlashCopy pairs.
    Collection<Callable<Boolean>> singlePollers = new ArrayList();
    for (DriverLocal driver : drivers)
    {
      ESSGMFRRPoll.SingleDriverFRRPoll poll = new ESSGMFRRPoll.SingleDriverFRRPoll(driver, this.gcRelationshipSeq);
      singlePollers.add(poll);
    }
    setSinglePolls(singlePollers);
    runSinglePolls();
    
    // Re-read after the single polls have run. An empty result means every driver has finished its
    // FRRs, so the GM pairs move from Recovering to Target Available and postPoll() is told to
    // refresh the StateMgr.
    Collection<PairLocal> restoringPairs = Repository.pair.findPairsBySequenceAndState(this.sessionName, this.fcRelationshipSeq, "Restoring");
    if (restoringPairs.size() == 0)
    {
      Log.trace(this, METHOD, "all FRRs are complete for session " + this.sessionName);
      setIsDonePolling(true);
      

      Repository.pair.updateAllPairsStateInDriver(this.sessionName, this.driverName, "Recovering", "Target Available", this.sequenceName);
      
      this.updateStateMgrInfo = true;
    }
    Log.exit(this, METHOD, "poll for session " + this.sessionName);
  }
  
  private class SingleDriverFRRPoll
    implements Callable<Boolean>
  {
    private DriverLocal driver;
    private String gcSequence;
    
    private SingleDriverFRRPoll(DriverLocal driver, String gcSequence)
    {
      this.driver = driver;
      this.gcSequence = gcSequence;
    }
    
    public Boolean call()
      throws Exception
    {
      final String METHOD = "call";
      Log.trace(this, METHOD, "checking FRR completion for driver " + this.driver.getDriverName() + " on session " + ESSGMFRRPoll.this.sessionName);
      
      // Reloads the driver from the repository, so the FlashCopy driver control used for the query
      // is the current one rather than the object captured when poll() built this callable.
      this.driver = Repository.driver.findDriver(new DriverIdentifier(this.driver));
      ESSFCDriver fcdriver = (ESSFCDriver)this.driver.getCgInfo();
      
      // Only the driver's Restoring pairs are wrapped as PairExtended and sent to hwQueryPairs; an
      // empty list yields no entries and no pair updates.
      Collection<PairLocal> recPairCollection = Repository.pair.findPairsByDriverAndState(ESSGMFRRPoll.this.sessionName, this.driver.getDriverName(), "Restoring", this.driver.getSequenceName());
      Iterator recPairIterator = recPairCollection.iterator();
      ArrayList<PairExtended> recPairs = new ArrayList(recPairCollection.size());
      while (recPairIterator.hasNext())
      {
        PairExtended pe = new PairExtended((PairLocal)recPairIterator.next());
        recPairs.add(pe);
      }
      boolean driverHasRestoringPairs = false;
      
      List pairsToUpdate = new ArrayList();
      try
      {
        Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> pairQuery = 
          fcdriver.hwQueryPairs(true, false, recPairs, true, true);
        for (Map.Entry<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> entry : pairQuery.entrySet())
        {
          Relationship<ESSVolumeIdentification, ESSVolumeIdentification> rel = (Relationship)entry.getValue();
          PairExtended pEx = entry.getKey();
          // The pair is re-read from the repository so a pair already moved to Target Available is
          // skipped and not updated twice.
          pEx = new PairExtended(Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName()));
          if (!"Target Available".equals(pEx.getState()))
          {
        
            String relState = rel.getPairState();
            // Any hardware relationship state other than "Defined" is treated as an FRR still
            // running, which blocks the bulk update for this driver.
            if (!relState.equals("Defined"))
            {
              driverHasRestoringPairs = true;
              Log.trace(this, METHOD, "Pair with source " + rel.getSource().getElementID() + " and target " + rel.getTarget().getElementID() + " has not yet completed the FRR for session " + ESSGMFRRPoll.this.sessionName);
            }
            else
            {
              // A finished pair is queued with state Target Available, shadowing off and direction
              // set to true; the actual write happens after the loop.
              pEx.setNewState("Target Available");
              pEx.setNewIsShadowing(false);
              pEx.setNewDirection(true);
              pairsToUpdate.add(pEx);
              

              // The pair from the GC sequence associated with this FlashCopy pair, if any, is
              // queued as consistent and given the FlashCopy pair's timestamp.
              PairLocal gcPair = Repository.pair.findPairByAssociatedPairAndSequence(pEx, this.gcSequence);
              if (gcPair != null)
              {
                PairExtended gc_pEx = new PairExtended(gcPair);
                gc_pEx.setNewIsConsistent(true);
                gc_pEx.setNewTimestamp(pEx.getTimestamp());
                pairsToUpdate.add(gc_pEx);
              }
            }
          }
        }
      }
      catch (FCQueryException fce)
      {
        // A failed query counts as still restoring. The bulk state update is then skipped, and the
        // driver's pairs are checked again on a later poll.
        Log.exception(this, METHOD, fce);
        driverHasRestoringPairs = true;
      }
      if (!driverHasRestoringPairs)
      {
        Log.trace(this, METHOD, "the driver has completed all the FRRs...updating states in session " + ESSGMFRRPoll.this.sessionName);
        
        // When no pair is still restoring, the finished pairs and their GC pairs are written, then
        // every remaining Restoring pair of the driver is updated in one call, and the callable
        // returns true.
        if (!pairsToUpdate.isEmpty())
        {
          fcdriver.updatePairsInDB(pairsToUpdate);
        }
        Repository.pair.updateAllPairsStateInDriver(ESSGMFRRPoll.this.sessionName, this.driver.getDriverName(), "Restoring", "Target Available", false, true, this.driver.getSequenceName());
        
        ESSGMFRRPoll.this.updateStateMgrInfo = true;
        return Boolean.valueOf(true);
      }
      // Partial progress: the finished pairs are written, postPoll() is told to refresh, and false
      // is returned because other pairs are still restoring.
      if (!pairsToUpdate.isEmpty())
      {
        fcdriver.updatePairsInDB(pairsToUpdate);
        ESSGMFRRPoll.this.updateStateMgrInfo = true;
        return Boolean.valueOf(false);
      }
      // Reached only when pairs are still restoring and none finished in this pass.
      ESSGMFRRPoll.this.drainTheQueue();
      
      return Boolean.valueOf(false);
    }
  }
}
