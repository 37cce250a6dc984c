/*
 * Throttles a key retrieval command for each encryption group. A shared singleton keeps the launch
 * times of each group's recent successful runs. It refuses a new run when the last one was under
 * five minutes ago, or when ten runs already fall within 24 hours. An accepted request starts an
 * external command and reports success once the command is launched.
 */
package com.ibm.storage.ess.ni.agent.sfiserver.ekm;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

public class NIEKMKeyRetrieval {
	
    private static final Logger logger = NILoggerFactory.getLogger(NIEKMKeyRetrieval.class);

	/**
	 * One deque per group, indexed by group ID minus one, so IDs must be 1 to 64. Each deque is
	 * created lazily and holds launch times oldest first, capped at ten.
	 */
	private Deque[]  timeRecordArray = new ArrayDeque[MAX_KEY_SERVER_ID];
	private static final int MAX_REQUESTED_PKM_TIMES_WITHIN_24HOURS = 10;
	private static final int TIME_MILLIS_5_MINS_INTERVAL = 5*60*1000;  // handle PKR every 5mins interval.
	private static final int TIME_MILLIS_24_HOURS_INTERVAL = 24*60*60*1000; // handle PKR every 24 hours, maximum as 10 retrieval requests.
	private static final int MAX_KEY_SERVER_ID = 64;
	private static NIEKMKeyRetrieval pkr;
	
	private NIEKMKeyRetrieval() {
		
	}
	
	public synchronized static NIEKMKeyRetrieval getInstance() {
		if (pkr == null)
			pkr = new NIEKMKeyRetrieval();
		
		return pkr;
	}
	
	public synchronized NIResult execute(NIEncryptionGroupID encryptionGroupID) {
		long currentTime = System.currentTimeMillis();
		int keyServerID = encryptionGroupID.getID()-1;
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");  
		if (timeRecordArray[keyServerID] == null) {
			timeRecordArray[keyServerID] = new ArrayDeque();
		}
		// Only a full deque can trip the daily cap. With ten stamps, an oldest stamp 23 hours old
		// rejects the request, while one 25 hours old lets it through.
		if (timeRecordArray[keyServerID].size() == MAX_REQUESTED_PKM_TIMES_WITHIN_24HOURS && (currentTime - (long)timeRecordArray[keyServerID].peekFirst()) < TIME_MILLIS_24_HOURS_INTERVAL)  {
			logger.debug_general("The PKR on " + formatter.format(new Date(currentTime)) + " is not be executed because it reached the max times within 24 hours");
			return new NIConfigResultImpl(encryptionGroupID, false, -1099694064L);
		}
		if (timeRecordArray[keyServerID].size() > 0 && (currentTime - (long)timeRecordArray[keyServerID].peekLast() < TIME_MILLIS_5_MINS_INTERVAL)) {
			logger.debug_general("The PKR on " + formatter.format(new Date(currentTime)) + " is not be executed because the interval is less than 5 mins");
			return new NIConfigResultImpl(encryptionGroupID, false, -1099694063L);
		}
				
		Runtime runtime = null; 
		String PKR_cmd =  "/usr/lib/methods/dacmd -x keyRetrieval -a egIndex=" + encryptionGroupID.getID();

		try {
			logger.debug_general("Start to execute cmd: " + PKR_cmd);
			runtime = Runtime.getRuntime();
			// exec only starts the process and its exit status is not checked, so only a launch
			// failure returns code 2, and that failure records no time.
			runtime.exec(PKR_cmd);
		}
		catch (Exception exception) {
			logger.throwable(exception);
			logger.debug_general(PKR_cmd+" couldn't be executed successfully.");
			return new NIConfigResultImpl(encryptionGroupID, false, 2L);
		}
		// A time is recorded only after a successful launch; an eleventh stamp evicts the oldest,
		// which keeps the window at ten.
		timeRecordArray[keyServerID].offer(new Long(currentTime));
		if (timeRecordArray[keyServerID].size() > MAX_REQUESTED_PKM_TIMES_WITHIN_24HOURS)
			timeRecordArray[keyServerID].pollFirst();

		return new NIConfigResultImpl(encryptionGroupID, true, 0L);
	}

}
