package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is used to control how frequently and in what manner the
 * LSS configuration queries from the API can be run.
 * Only one query is let through at a time; a further query waits until the
 * running one has finished or the maximum wait time has passed.
 */
public class LssConfigurationQueryLimiter {
	
	/**
	 * This is the flag to determine if a query is running for an LSS configuration
	 */
	private final AtomicBoolean  isQueryRunning = new AtomicBoolean(false);
	/**
	 * This is the maximum time to wait for when an LSS configuration query is running
	 */
	private final long MAX_LSS_CONFIG_QUERY_WAIT_TIME;
	/**
	 * The last query start time that was issued
	 */
	private long lastQueryStartTime = -1;
	
	/**
	 * The constructor for this instances
	 * @param maxWaitTime The maximum time to wait for an LSS Config query to finish
	 */
	protected LssConfigurationQueryLimiter(long maxWaitTime){
		// In milliseconds, since it is compared against System.currentTimeMillis().
		this.MAX_LSS_CONFIG_QUERY_WAIT_TIME = maxWaitTime;
	}
	
	/**
	 * This method is  used to run before a call to the ESS is made
	 *  for LSS configuration. If one is already running, then it
	 *  will wait for it up to the maximum wait time
	 */
	protected synchronized void runLSSConfigQuery(){
		final String METHOD	= "runLSSConfigQuery";
		if(isQueryRunning.get()){
			if(this.lastQueryStartTime - System.currentTimeMillis() < MAX_LSS_CONFIG_QUERY_WAIT_TIME){ 
				// The time left until the running query reaches the limit. For example, with a
				// 60000 ms limit and a start 20000 ms ago, this waits up to 40000 ms.
				long waitTime = this.lastQueryStartTime + MAX_LSS_CONFIG_QUERY_WAIT_TIME - System.currentTimeMillis();
				//maximal wait time not reached yet; 
				while(waitTime > 0){
					try {
						Logger.debug(this, METHOD, "Waiting for running lss config query");
						// wait() releases the monitor, so finishLSSConfigQuery can run and wake
						// this thread.
						wait(waitTime);
						waitTime =  this.lastQueryStartTime + MAX_LSS_CONFIG_QUERY_WAIT_TIME - System.currentTimeMillis();
						if(!isQueryRunning.get())
							break;
						
					} catch (InterruptedException ie) {
						//stop waiting but reset thread state
						Logger.exception(this, METHOD, ie);
						// The interrupt flag is restored and waiting stops; the query is then let
						// through.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			// Still running after the wait: the new query is let through anyway.
			if(isQueryRunning.get()){
				//this is not going to work, but at least warn
				Logger.warn(this, METHOD, "Maximum Query Time Exceeded -- allowing an lss query through which will cause an earlier one to fail with RC 170");
			}
		}
		//set to start new query
		isQueryRunning.set(true);
		//store timestamp of the start
		this.lastQueryStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Method to set that an LSS configuration query has finished
	 * -- waiting queries are only released when this gets called
	 */
	protected synchronized void finishLSSConfigQuery(){
		// notifyAll wakes every waiter. Because runLSSConfigQuery is synchronized, they take the
		// slot one at a time.
		isQueryRunning.set(false);
		// -1 marks that no query is running.
		this.lastQueryStartTime = -1;
		notifyAll();
	}

}
