package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.log.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * Handle locking of a session.
 *
 */
public class SessionLock
{
    /*
     * Fair lock.  Allows reentrant access.
     */
    private ReentrantLock sessionLock = new ReentrantLock( true );
    
    private final String sessionName;
    
    public SessionLock( String sessionName ) 
    {
        Log.entry( this, "<init>", "Creating SessionLock for " + sessionName );
        this.sessionName = sessionName;
        Log.exit( this, "<init>" );
    }
    
    public void lockSession()
    {
        Log.entry( this, "lockSession", "waiting for lock on " + status() );
        // Blocks with no timeout and ignores interrupts. Every call must be paired with
        // unlockSession, ideally in a finally block.
        sessionLock.lock();
        Log.exit( this, "lockSession", "got lock for " + status() );
    }
    
    public boolean tryLock()
    {
        Log.entry( this, "tryLock", "trying for lock on " + status() );
        // The untimed tryLock takes a free lock at once, even though the lock is fair, and so
        // jumps ahead of waiting threads.
        boolean result = sessionLock.tryLock();
        Log.exit( this, "tryLock", "attempt on lock for " + status() + ". Got lock? " + result );
        return result;
    }
    
    public boolean tryLock( long timeout, TimeUnit unit ) throws InterruptedException
    {
        Log.entry( this, "tryLock", "trying for lock on " + status() + " wait = " + timeout + " " + unit );
        boolean result;
        // The timed form honours fairness, and it throws InterruptedException if the thread is
        // interrupted before or while waiting.
        result = sessionLock.tryLock( timeout, unit );
        Log.exit( this, "tryLock", "attempt on lock for " + status() + ". Got lock? " + result );
        return result;
    }

    public void unlockSession()
    {
        Log.entry( this, "unlockSession", "unlocking " + status() );
        // Throws IllegalMonitorStateException if the current thread does not hold the lock. A
        // reentrant holder must unlock once for each acquisition.
        sessionLock.unlock();
        Log.exit( this, "unlockSession", status() );
    }
    
    /**
     * Should only be used externally for debugging (tracing)
     * @return true if the lock is held by any thread
     */
    public boolean isLocked()
    {
        Log.entry( this, "isLocked", status() );
        boolean result = sessionLock.isLocked();
        Log.exit( this, "isLocked", "is " + status() + " locked? " + result );
        return result;
    }
    
    public boolean isLockedNoTrace()
    {
        boolean result = sessionLock.isLocked();
        return result;
    }
    
    /**
     * Waits until is it possible to obtain this session's lock.
     *
     * Note that the ability to obtain the lock does not guarantee that the session will remain unlocked.
     * 
     * note:  this method will block until it can get the lock.  there is no timeout.
     */
    public void waitUntilUnlocked()
    {
        Log.entry( this, "waitUntilUnlocked", status() );

        // hasLock guards the unlock, so a failed acquire never calls unlock on a lock this thread
        // does not hold.
        boolean hasLock = false;
        try
        {
            sessionLock.lock();
            hasLock = true;
        }
        finally
        {
            if ( hasLock )
                sessionLock.unlock();
            
            Log.exit( this, "waitUntilUnlocked", status() + ". hasLock: " + hasLock );
        }
    }
    
    /**
     * Waits if necessary until either
     *   - the lock is free, and then returns true, or 
     *   - the specified wait time has elapsed, and then returns false.
     *   
     * Will not wait if this thread has been interrupted.  Throws interrupted exception.
     * 
     * If time is less than or equal to zero, the method will not wait at all.
     * 
     * Note that the ability to obtain the lock does not guarantee that the session will remain unlocked.
     * 
     * @param timeout
     * @param unit
     * @return true if able to get lock.  false if could not get lock.
     * @throws InterruptedException
     */
    public boolean waitUntilUnlocked( long timeout, TimeUnit unit ) throws InterruptedException
    {
        Log.entry( this, "waitUntilUnlocked", status() );

        boolean hasLock = false;
        try
        {
            // A zero or negative timeout makes this a single attempt with no wait.
            hasLock = sessionLock.tryLock( timeout, unit );
        }
        finally
        {
            if ( hasLock )
                sessionLock.unlock();
            
            Log.exit( this, "waitUntilUnlocked", status() + ". return value: " + hasLock );
        }
        return hasLock;
    }
    
    public String status()
    {
        // The queue length is only an estimate, fit for tracing; don't base decisions on it.
        int numThreadsWaiting = sessionLock.getQueueLength();
        return "SessionLock: " + sessionName + " is " + sessionLock + "; waiting threads = " + numThreadsWaiting;
    }
    
    public int queueLength()
    {
        return sessionLock.getQueueLength();
    }
    
    public int holdCountOfCurrentThread()
    {
        // Zero when the current thread does not hold the lock.
        return sessionLock.getHoldCount();
    }
    
    public boolean isLockedByCurrentThread()
    {
        return sessionLock.isHeldByCurrentThread();
    }
}
