package com.ibm.csm.server.session.polling;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;

/**
 * Base class for all polling threads.  This class provides the mechanism
 * to loop over the "executeTask()" method based on the polling timer defined
 * in the CSM configuration - if none is specified, then a default timer
 * is used.
 *
 */
abstract class PollingTask extends Thread 
{
    /** Flag indicating whether the thread is running or has stopped */
    private volatile boolean threadRunning = false;
    
    /** Interval in seconds that the monitor will sleep before going again */
    private final int defaultPollingTimerSecs;
    
    /** Polling property name */
    private final String propertyName;
    
    /**
     * Constructor that sets the name of the thread and defines the property
     * name that will be used to retrieve the polling timer
     * 
     * @param threadName     the name of the thread
     * @param defaultPollingTimerSecs   the default time to wait if there are any problems
     * @param propertyName    the name of the polling property name
     */
    public PollingTask(String threadName, int defaultPollingTimerSecs, String propertyName)
    {
        super(threadName);
        
        this.defaultPollingTimerSecs = defaultPollingTimerSecs;
        this.propertyName = propertyName;
        
        // start() runs before any subclass constructor body, so run() may begin first. Anything
        // executeTask() reads must be ready by the first poll, which only comes after one full
        // polling interval.
        start();
    }
    
    /**
     * Subclasses must define the method to execute which is called within the
     * loop to make use of the polling interval in the configuration.
     */
    protected abstract void executeTask();
    
    /**
     * Set the running flag to false and notify all so that the executeTask() is
     * not used if the shutdown completely fails.
     */
    public final synchronized void shutdown() 
    {
        threadRunning = false;
        // Wakes run() from its timed wait so a shutdown takes effect at once rather than after the
        // rest of the interval. The wait in run() is synchronized on this same object.
        notifyAll();
    }
    
    /**
     * Called when the thread is started.  At this point, it will run indefinitely
     * until the "threadRunning" flag is set to false by calling shutdown(), and
     * it will execute the "executeTask()" method after each polling timer expires.
     *
     */
    @Override
    public final void run() 
    {
        Log.entry(this, "run()", "The polling task has been started for " + getClass().getName());
        this.threadRunning = true;
        long startTimestamp = System.currentTimeMillis();
        
        while (this.threadRunning) 
        {        	
        	HaManager ha = CSM.getHaManager();
        	if(ha != null){
    			if(!ha.canLocalProcessUpdates()){
    				Log.debug(this, "run()", "Unable to run polling since updates are disabled due to HA running");
            		
    				/* pause until HA updates can proceed */        		
    				ha.waitForCanLocalProcessUpdates();
    				Log.debug(this, "run()", "Polling now enabled since updates are enabled for HA");
    			}
    		}
        	
            // The interval is read again on every cycle, so a changed "csm.polling.<propertyName>"
            // value applies from the next cycle. The value is in milliseconds: a default of 60
            // seconds gives 60000. If the read fails, the default is used.
            int pollingTimer = defaultPollingTimerSecs * 1000;
            try 
            {
                pollingTimer = CSMConfiguration.get("csm.polling." + this.propertyName, (defaultPollingTimerSecs * 1000));
            } 
            catch (Exception ex) 
            {
                Log.exception(this, "run() - Exception reading from CSM property file", ex);
                pollingTimer = defaultPollingTimerSecs * 1000;
            } 
            
            Log.trace(this, "run()", "The polling timer is set to " + pollingTimer + " milliseconds");
            
            // start timer
            synchronized(this) 
            {
                // Checking the flag again under the lock means a shutdown() that ran before this
                // point skips the wait. A timer of zero or less skips the wait, so executeTask()
                // runs back to back.
                if (this.threadRunning && pollingTimer > 0) 
                {
                    try 
                    {
                        wait(pollingTimer);
                    } 
                    catch (InterruptedException ex) 
                    {
                        // An interrupt only ends this wait early; the loop keeps running until
                        // shutdown().
                        Log.exception(this, "run() - InterruptedException waiting for notify", ex);
                    }
                }
            }
            // end timer
            
            startTimestamp = System.currentTimeMillis();            
            // Checked again so the task does not run when shutdown() ended the wait.
            if (this.threadRunning) 
            {
                try 
                {
                    executeTask();
                    // the execute completed w/out exception
                    long timestamp2 = System.currentTimeMillis();

                    Log.debug(this, "run()", "The polling task completed successfully: runtime=" + (timestamp2-startTimestamp));
                } 
                catch (Exception ex) 
                {
                	// A failed poll is logged and the loop continues. Only an Error ends the
                	// thread.
                	Log.exception(this, "run() - exception running executeTask()", ex);
                }
            }
        }
        Log.exit(this, "run()", "The polling task has been stopped for " + getClass().getName());
    }
}
