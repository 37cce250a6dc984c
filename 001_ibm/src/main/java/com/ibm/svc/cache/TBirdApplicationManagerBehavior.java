/*
 * Drives the application lifecycle as one shared instance. startup brings up the watchdog,
 * logging, polling provider, task manager and active user manager in that order, then opens the
 * startup gate from a separate thread. shutdown opens the gate, stops the services, waits for that
 * thread and removes the watchdog. Both lifecycle methods lock the instance, while the gate has
 * its own monitor. isShuttingDown reads the Starting, Started, Stopping, Stopped state to make a
 * repeated shutdown do nothing.
 */
package com.ibm.svc.cache;

import com.ibm.evo.app.IApplicationManager;
import com.ibm.evo.app.IService;
import com.ibm.evo.events.IPollingProvider;
import com.ibm.evo.events.PollingManager;
import com.ibm.evo.util.log.EvoLogger;
import com.ibm.evo.util.security.ActiveUserManager;
import com.ibm.svc.gui.rpc.SVCPollingProvider;
import com.ibm.svc.gui.rpc.SandboxTaskManager;
import com.ibm.svc.util.log.EvoLoggerAdapter;
import com.ibm.svc.watchdog.WatchDog;

public class TBirdApplicationManagerBehavior implements IApplicationManager
{
    private static final TBirdApplicationManagerBehavior THE_MANAGER =
        new TBirdApplicationManagerBehavior();

    public static TBirdApplicationManagerBehavior getTheManager()
    {
        return THE_MANAGER;
    }

    private IService activeUserManager;

    private Thread startupThread;

    /**
     * Starts as Starting, so before startup is ever called isShuttingDown reports false and
     * shutdown will still run.
     */
    private IApplicationManager.ApplicationState state = IApplicationManager.ApplicationState.Starting;

    private IService taskManager;

    private IPollingProvider pollingProvider;

    @Override
    public synchronized void startup()
    {
        state = IApplicationManager.ApplicationState.Starting;

        // Install the watchdog
        WatchDog.getTheWatchDog().startup();

        // install the logger
        EvoLoggerAdapter ela = new EvoLoggerAdapter();
        EvoLogger.setLogger(ela);
        EvoLogger.setUsageLogger(ela);

        // install the polling provider
        pollingProvider = new SVCPollingProvider();
        PollingManager.setProvider(pollingProvider);
        pollingProvider.startup();

        // Setup the evo task manager
        taskManager = new SandboxTaskManager();
        taskManager.startup();

        // Setup the active user manager
        activeUserManager = new ActiveUserManager();
        activeUserManager.startup();

        // signal the end of initialization on a separate thread
        startupThread = new Thread(new StartupRunner(), "Startup");
        startupThread.start();

        // set the state to started
        state = IApplicationManager.ApplicationState.Started;
    }

    private class StartupRunner implements Runnable
    {
        @Override
        public void run()
        {
            initializationComplete();
        }
    }

    @Override
    public synchronized void shutdown()
    {
        // A second shutdown, or one made while already stopping, returns at once without touching
        // the services.
        if (isShuttingDown())
        {
            return;
        }

        state = IApplicationManager.ApplicationState.Stopping;

        // release any waiters even if the shutdown
        // is called before the initialization is performed
        initializationComplete();

        // drop the polling provider
        if (pollingProvider != null)
        {
            pollingProvider.shutdown();
        }

        // ask the activity manager to
        // stop tracking user activity
        if (activeUserManager != null)
        {
            activeUserManager.shutdown();
        }

        if (taskManager != null)
        {
            taskManager.shutdown();
        }

        // wait for the startup thread
        // to complete
        try
        {
            // Joining the startup thread means the gate has been opened by it before the watchdog
            // is removed; the reference is cleared once the join returns.
            if (startupThread != null)
            {
                startupThread.join();
            }
            startupThread = null;
        }
        catch (InterruptedException e)
        {
            // ignore
        }

        // remove the watchdog
        WatchDog.getTheWatchDog().shutdown();

        state = IApplicationManager.ApplicationState.Stopped;
    }

    /**
     * Only Stopping and Stopped count as shutting down; Starting and Started give false.
     */
    public boolean isShuttingDown()
    {
        switch (state)
        {
            case Stopped:
            case Stopping:
            {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The flag is only ever set to true, so once opened the gate stays open, even across a later
     * startup.
     */
    private class InitializedGate
    {
        boolean isInitialized = false;
    }

    private InitializedGate initializedGate = new InitializedGate();

    private void initializationComplete()
    {
        synchronized (initializedGate)
        {
            initializedGate.isInitialized = true;
            initializedGate.notifyAll();
        }
    }

    @Override
    public void waitUntilStarted() throws InterruptedException
    {
        synchronized (initializedGate)
        {
            // Looping on the flag covers spurious wakeups, and callers arriving after the gate is
            // open return without waiting.
            while (!initializedGate.isInitialized)
            {
                initializedGate.wait();
            }
        }
    }

    @Override
    public IApplicationManager.ApplicationState getState()
    {
        return state;
    }
}
