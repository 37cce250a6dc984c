package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class wraps an ESS driver that needs to run checkForJoined in a thread pool managed by the scheduler service.  This ensures that we do not
 * attempt to run checkForJoined repeatedly if events are being received very quickly, and prevents multiple threads executing checkForJoined on
 * the same driver.
 *
 */
public class ESSGMCheckForJoinedTask implements Work
{
    // Map used since we want this to act like a set, but we also need to look up a stored object given a new object that compares equal.
    private static final Map<ESSGMCheckForJoinedTask,ESSGMCheckForJoinedTask> wrappers = Collections.synchronizedMap(new LinkedHashMap<ESSGMCheckForJoinedTask,ESSGMCheckForJoinedTask>());

    /**
     * Equality and hash use the driver's session, sequence and driver names, so these must not
     * change while the wrapper is in the map.
     */
    private final ESSGMDriver driver;
    /**
     * Starts true so the first run of work always makes one check.
     */
    private final AtomicBoolean checkQueued = new AtomicBoolean(true);
    /**
     * Not part of equality: a request with the other flag while a wrapper is queued only re-arms
     * the existing wrapper, which keeps its original mode.
     */
    private boolean runStateCheck = false;

    private ESSGMCheckForJoinedTask(ESSGMDriver driver, boolean runStateCheck)
    {
        this.driver = driver;
        this.runStateCheck = runStateCheck;
    }

    /**
     * The work that will be done.  Checks for joined is run at least once if someone requested it at some point.
     */
    public void work()
    {
        String METHOD = "work";
        Log.entry(this, METHOD, driver.getSessionName() + ":" + driver.getSequenceName());

        // Loop as long as there is a pending request for checkForJoined.  This lets us condense multiple requests into one execution of checkForJoined
        // if the multiple requests happen near each other.
        while (true)
        {
            // Clear the flag before the call so a request arriving during the check sets it again
            // and causes another pass.
            if (checkQueued.compareAndSet(true, false))
            {
                try
                {
                    callCheckForJoined();
                }
                catch (RuntimeException e)
                {
                    wrappers.remove(this);
                    throw e;
                }
            }
            else
            {
                synchronized (wrappers)
                {
                    // We need to make our check and remove atomic.  If someone else were to queue a checkForJoined before we remove, they would see that
                    // we are still queued and do nothing.  We would then remove our wrapper, unaware that we should have done the checkForJoined.  To fix
                    // this, we must synchronize on wrappers and check again to ensure no one queued up another call in between those calls.
                    if (!checkQueued.get())
                    {
                        wrappers.remove(this);
                        Log.exit(this, METHOD, driver.getSessionName() + ":" + driver.getSequenceName());
                        return;
                    }
                }
            }
        }
    }

    public void callCheckForJoined()
    {
       if(runStateCheck)
       {
           driver.stateCheck();
       }
       else
       {
           Collection<PairLocal> preparingPairs =
                   Repository.pair.findPairsByDriverAndState(driver.getSessionName(), driver.getDriverName(), "Preparing", driver.getSequenceName());
           // A null or empty result skips checkForJoined.
           if (preparingPairs != null && preparingPairs.size() > 0)
           {
               driver.checkForJoined(preparingPairs, true);
           }
       }

    }

    public static void addCheckForJoined(ESSGMDriver driver)
    {
        addCheckForJoined(driver, false);
    }

    public static void addCheckForJoined(ESSGMDriver driver, boolean runStateCheck)
    {
        synchronized(wrappers)
        {
            // Built first as a lookup key; it is discarded when an equal wrapper is already
            // queued.
            ESSGMCheckForJoinedTask wrapper = new ESSGMCheckForJoinedTask(driver, runStateCheck);

            if (wrappers.containsKey(wrapper))
            {
                wrappers.get(wrapper).checkQueued.set(true);
            }
            else
            {
                wrappers.put(wrapper, wrapper);
                // Scheduled only when newly added, and inside the lock, so one driver never has
                // two wrappers running.
                SchedulerService.getScheduler("CSMSEC").schedule(wrapper);
            }
        }
    }

    private static boolean sameDriver(ESSGMDriver d1, ESSGMDriver d2)
    {
        return d1.getSessionName().equals(d2.getSessionName()) &&
               d1.getSequenceName().equals(d2.getSequenceName()) &&
               d1.getDriverName().equals(d2.getDriverName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ESSGMCheckForJoinedTask)) return false;
        ESSGMCheckForJoinedTask wrapper = (ESSGMCheckForJoinedTask)obj;
        return sameDriver(wrapper.driver, driver);
    }

    @Override
    public int hashCode()
    {
        // Combines the same three names that equals compares, so equal wrappers hash alike; a null
        // name throws NullPointerException.
        int code = 17;
        code = (31 * code) + driver.getSessionName().hashCode();
        code = (31 * code) + driver.getSequenceName().hashCode();
        code = (31 * code) + driver.getDriverName().hashCode();
        return code;
    }
}
