package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * SwapEngine defines the operations for swapping, loading, purging and
 * suspending the repository contents.
 */

public interface SwapEngine 
{
	/**
	 * Initializes and starts the engine
	 */
	public void initialize();
	
    /**
     * Shuts down the engine and any related threads
     */
    public void shutdown();
	
	/**
	 * SWAP the repository contents.
     * @param swapTime  the time to start to swap
	 */
	public CmdResult swap(Date swapTime);
	
	/**
     * PURGE from DB cache.
     */
    public CmdResult purge();

    
    /**
     * critical purge from DB cache.
     * @param simulate whether the purge is only simulated
     */
    public CmdResult criticalPurge(boolean simulate);
    /**
     * Test LOAD from DB cache.
     */
    public CmdResult loadTest();
    
    /**
     * This method will asynchronously start the initial load.
     */
    public void asyncLoadOnStart();
    
    /**
     * This method will load the contents of either a local or remote
     * object repository into server local memory on startup.
     * @param remote True if remote data source should be searched if primary source fails
     */
    public CmdResult loadOnStart(boolean remote);

    /**
     * RELOAD from DB cache.
     */
    public CmdResult reload(boolean delete);
    
    /**
     * SUSPEND all running Sequences.
     * @param swapTime  specifies when the swap should happen
     */
    public CmdResult suspend(Date swapTime);
    
    /**
     * Returns the actions object used when copy sets are removed. Which instance is returned, and
     * whether it is shared, is left to the implementing class.
     */
    public RemoveCopySetActions getRemoveCopySetActions();
}
