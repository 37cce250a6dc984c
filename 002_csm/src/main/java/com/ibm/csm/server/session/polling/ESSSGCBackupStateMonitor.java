/*
 * Periodically runs a state check on the backup drivers of sessions whose copy rules support
 * backups, using the CSMPOLL scheduler. The constructor reads the interval in minutes, raises
 * values below 1 to 1 and converts it to milliseconds. work() does nothing while sessions are
 * restarting. Its first full run waits for the ESS hardware manager and each source box to start,
 * and an atomic flag then makes later runs skip that wait. Each run calls
 * expireOldBackupsAndStateCheck on every collected driver.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ESSSGCBackupStateMonitor implements Work
{
  private final long pollingInterval;
  private final SchedulerService ss;
  private static final int DEFAULT_INTERVAL_MINUTES = 60;
  private static final int MIN_INTERVAL_MINUTES = 1;
  private static final int SECONDS_PER_MINUTE = 60;
  private static final int MS_PER_SECONDS = 1000;
  protected static final int WAIT_TIME_ESS_STARTUP_SECS = 60;
  private AtomicBoolean initialized = new AtomicBoolean(false);
  
  public ESSSGCBackupStateMonitor()
  {
    int interval = CSMConfiguration.get("com.ibm.csm.server.session.polling.ESSBackupStateMonitor.interval", DEFAULT_INTERVAL_MINUTES);
    if (interval < MIN_INTERVAL_MINUTES)
    {
      Log.warning(this, "ESSSGCBackupStateMonitor", "Interval too small: " + interval);
      interval = MIN_INTERVAL_MINUTES;
    }
    // Minutes to milliseconds, for example the default 60 gives 60 * 60 * 1000 = 3,600,000 ms, and
    // 5 gives 300,000 ms.
    this.pollingInterval = (interval * SECONDS_PER_MINUTE * MS_PER_SECONDS);
    
    // Throws if the CSMPOLL scheduler does not exist yet, so this monitor can only be constructed
    // after that thread pool is set up.
    this.ss = SchedulerService.getScheduler("CSMPOLL");
    if (null == this.ss) {
      throw new IllegalStateException("Thread pool not yet initialized");
    }
  }
  
  public void schedule()
  {
    // The first run is scheduled for the current time, then it repeats every pollingInterval
    // milliseconds.
    this.ss.schedule(this, System.currentTimeMillis(), this.pollingInterval);
  }
  
  public void cancel()
  {
    this.ss.cancel(this);
  }
  
  public void work()
  {
    final String METHOD = "work";
    Log.entry(this, METHOD);
    
    SessionMgr sessMgr = CSM.getCSM().getSessionManager();
    if (sessMgr.isSessionRestarting())
    {
      Log.exit(this, METHOD, "SessionMgr restarting");
      return;
    }
    ArrayList<ESSBackupDriver> backupDrivers = getBackupDrivers(sessMgr);
    // The flag is set once waitForStartup returns, whether or not every box finished starting, so
    // the startup wait runs at most once per instance.
    if (!this.initialized.get())
    {
      Log.trace(this, METHOD, "ESSSGCBackupMonitor is starting up...make sure HWLayer is ready");
      // The set removes source boxes shared by several drivers, so each box is waited on only
      // once.
      HashSet<String> backupBoxes = new HashSet();
      for (ESSBackupDriver driver : backupDrivers) {
        for (String box : driver.getSourceBoxes()) {
          backupBoxes.add(box);
        }
      }
      waitForStartup(backupBoxes);
      this.initialized.set(true);
    }
    for (ESSBackupDriver driver : backupDrivers) {
      queryBackups(driver);
    }
    Log.exit(this, METHOD);
  }
  
  void waitForStartup(HashSet<String> backupBoxes)
  {
    ESSManager ess = CSM.getEssHwMgr();
    // Up to 15 tries with a 3-second sleep after each, about 45 seconds in all. An interrupt
    // restores the thread's interrupt flag and stops retrying.
    for (int i = 0; (i < 15) && (ess == null); i++)
    {
      Log.warning(this, "waitForStartup()", "ESSManager is null; waiting for startup: count=" + i);
      ess = CSM.getEssHwMgr();
      try
      {
        Thread.sleep(3000L);
      }
      catch (InterruptedException ex)
      {
        Log.exception(this, "waitForStartup().sleep", ex);
        Thread.currentThread().interrupt();
        break;
      }
    }
    // If the manager is still null, no box is waited on. Each box otherwise gets up to 60 seconds,
    // and one that has not started is only logged.
    if (ess != null) {
      for (String deviceName : backupBoxes)
      {
        Log.trace(this, "waitForStartup()", new StringBuffer("Waiting for ESS to complete initialization: ").append(deviceName).toString());
        if (ess.waitForStartup(deviceName, WAIT_TIME_ESS_STARTUP_SECS)) {
          Log.trace(this, "waitForStartup()", new StringBuffer("ESS has completed initialization: ess=").append(deviceName).toString());
        } else {
          Log.error(this, "waitForStartup()", new StringBuffer("ESS has not started up yet: ess=").append(deviceName).toString());
        }
      }
    }
  }
  
  private ArrayList<ESSBackupDriver> getBackupDrivers(SessionMgr sessMgr)
  {
    String METHOD = "getBackupDrivers";
    Log.entry(this, METHOD);
    
    ArrayList<ESSBackupDriver> backupDrivers = new ArrayList();
    // Only sessions whose copy rules support backup are searched; every sequence's drivers are
    // scanned and only those whose control is an ESSBackupDriver are kept.
    for (StateMgr sm : sessMgr.getSessionStateMgrs()) {
      if (sm.getCopyRules().isBackupSupported())
      {
        Collection<Sequence> sequences = sm.getCopyRules().getSequences().values();
        for (Sequence seq : sequences)
        {
          Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(seq.getName(), sm.getSessionName());
          for (DriverLocal dl : drivers)
          {
            DriverControl driver = dl.getCgInfo();
            if ((driver instanceof ESSBackupDriver)) {
              backupDrivers.add((ESSBackupDriver)driver);
            }
          }
        }
      }
    }
    return backupDrivers;
  }
  
  private void queryBackups(ESSBackupDriver backupDriver)
  {
    final String METHOD = "queryBackups";
    Log.entry(this, METHOD, "querying backups for session " + backupDriver.getSessionName());
    // The catch is per driver, so an exception from one session's check is logged and the
    // remaining drivers are still queried.
    try
    {
      backupDriver.expireOldBackupsAndStateCheck();
    }
    catch (Exception e)
    {
      Log.exception(this, "queryBackups", e);
    }
    Log.exit(this, METHOD, "Session " + backupDriver.getSessionName() + " query complete.");
  }
}
