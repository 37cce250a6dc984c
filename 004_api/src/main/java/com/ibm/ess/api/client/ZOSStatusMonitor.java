package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for querying the server and processing its messages in a science tool.
 */
public final class ZOSStatusMonitor extends Thread {

	/**
	 * A total count of threads of this type running so that it can used to distinguish the different
	 * instances from one another.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger(0);

	/**
	 * A handle back the return results processor so it can delegate any results it finds from the
	 * server.
	 */
	private final ZOSResultsProcessor zservicestatusMonitor;

	/**
	 * Thread control stop flag. This is accessed from multiple threads.
	 */
	private volatile boolean threadRunning = false;

	private final ZOSID zosid;
	
	/**
	 * Creates a ZOS SysPlex status monitor for a science tool.
	 */
	public ZOSStatusMonitor(ZOSResultsProcessor zservicestatusMonitor, ZOSID zosid) {
		// Unlike ZOSResultsProcessor, this constructor does not start the thread.
		super("ZOSStatusMonitor-" + threadCount.getAndIncrement());
		Logger.entry(this, "Constructor", "entry");
		this.zosid = zosid;
		this.zservicestatusMonitor = zservicestatusMonitor;
		Logger.exit(this, "Constructor", "exit");
	} // end constructor

	/**
	 * Carries out the main functionality of cheking for servicestatus result returns and delegating them.
	 */
	public void run() {
		String METHOD_NAME = "run";		
		Logger.entry(this, METHOD_NAME, "entry");

		// Start the loop
		threadRunning = true;

		// Each pass polls the server in batches of up to 255 outstanding IDs. It keeps looping
		// while replies carry packets or the last batch was full.
		while (threadRunning) {
			try {
				boolean areMoreCommandIds = false;
				int numberZByteBuffers = 0;
				int offset = 0;
				do {
					numberZByteBuffers = 0;
					
					// Checked on every batch, so stopThread also ends a batch loop that is in
					// progress.
					if( threadRunning == false ){
						break;
					}
					
					IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid); 
					if( conn == null ){
						Logger.warn(this, "run", "conn is null:" + zosid);
						break;
					}
					
					// Nothing to poll without a connection and clusters.
					if( !conn.isConnected() ) {
						break;
					}

					if( conn.isClusterListEmpty() ){
						break;
					}
					
					// clear internal queue for outstanding command IDs first.
					// This is allowing for client timeouts and no return back from server
					removeOldCommandIds();

					// May need to pass in multiple 255 ccw sequence number at a time if there
					// is more than 255 outstanding commands
					if(!(areMoreCommandIds && numberZByteBuffers == 0)){
						offset = 0;
					}
                    else if(areMoreCommandIds){
                      offset += 255; 
                    }

					int[] zCommands = buildOutstandingZOSCommandIDArray(offset);
					
					byte[] zRetBuf = new byte[ZOSSocketCommunicationHandler.RESULT_BUFFER_SIZE];

                    
                    // A batch of exactly 255 IDs asks for another pass. If exactly 255 are
                    // outstanding, the next batch is empty and ends the loop.
                    areMoreCommandIds = 255 == zCommands.length;
					
					if (zCommands.length != 0) {
						byte[] zByteCommands = ByteArrayConverter.buildByteArrayFromIntArray(zCommands);
						// The request starts with the ID count, capped at the number of ints the
						// buffer holds, followed by as many ID bytes as fit.
						byte[] zByteCommandsOutstanding = ByteArrayConverter
								.buildByteArrayFromInteger(Math.min(zCommands.length, (ZOSSocketCommunicationHandler.RESULT_BUFFER_SIZE / 4)));
						System.arraycopy(zByteCommandsOutstanding, 0, zRetBuf, 0, zByteCommandsOutstanding.length);
						System.arraycopy(zByteCommands, 0, zRetBuf, zByteCommandsOutstanding.length,
								Math.min(zRetBuf.length - zByteCommandsOutstanding.length, zByteCommands.length));						
						
						// The same buffer receives the reply, which convertReturnInfo then parses.
						int returnValue = conn.getCCWPipeWrapper().sendzOSCommand(
						 		2, zRetBuf.length, Math.max(8, Math.min(zRetBuf.length, zByteCommandsOutstanding.length + zByteCommands.length)),
								zRetBuf);

						// Only 0 and 945 carry packets to parse. Any other code leaves
						// numberZByteBuffers at 0.
						if (0 == returnValue || 945 == returnValue) {
							numberZByteBuffers = zservicestatusMonitor.convertReturnInfo(zRetBuf);
						} else if (100 == returnValue || 101 == returnValue) {
							Logger.debug(this, METHOD_NAME, "In Progress:");
							try {
								// Sleep for a second
								Thread.sleep(1000);
							} catch (InterruptedException ignore) {
							}
						} else if (950 == returnValue) {		
							Logger.info(this, METHOD_NAME,
									ZOSUtility.buildHexTraceStringNoTrailingZeroes(zRetBuf.length, zRetBuf) + "  sleeping for a second.");
							try {
								// Sleep for a second
								Thread.sleep(1000);
							} catch (InterruptedException ignore) {
							}
						}
					}
				} while (numberZByteBuffers != 0 || areMoreCommandIds);

			} catch (Throwable t) {
				Logger.exception(this, METHOD_NAME, t);
			}
				
				// Wait before polling again.
				synchronized (this) {
					try {
						// Poll interval between rounds. stopThread's notifyAll cuts it short.
						wait(1000);
					} catch (InterruptedException e1) {}

				}
				
			
			
		} // end top keep alive check.

		Logger.exit(this, METHOD_NAME, "exit");
	} // end run


	/**
	 * This method removes old command IDs by comparing the outstanding zOS command IDs with the
	 * command IDs still outstanding on the clusters.
	 */
	private void removeOldCommandIds() {
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if( conn == null ){
			Logger.warn(this, "removeOldCommandIds", "conn is null: " + zosid);
			return;
		}
		Map<Integer, CommandInformation> zosOutstandingCommandIds = conn.getZOSOutstandingCommandIds();
		// The lock is held over the cluster scan, so the order is outstanding IDs, then clusters,
		// then results map.
		synchronized (zosOutstandingCommandIds) {
			
			int[] origIDArr = buildOutstandingCommandIDArrayHelper();
			
			Iterator<Integer> iter = zosOutstandingCommandIds.keySet().iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				int zosId = ((Integer) obj).intValue();
				CommandInformation ci = zosOutstandingCommandIds.get(obj);
				boolean found = false;
				for (int j = 0; j < origIDArr.length; j++) {
					if (origIDArr[j] == ci.getCommandID()) {
						found = true;
						break;
					}
				} // end the for loop;
				
				if (found == false) {
					// The command is no longer outstanding on any cluster; drop it
					// and ask the server for a diagnostic.
					Logger.info(this, "removeOldCommandIds()", "Removing command with id = " + ci.getCommandID()
							+ ", and zosId = " + zosId);
					// Removing through the iterator avoids ConcurrentModificationException while
					// walking the key set.
					iter.remove();
					ZOSUtility.issueDiagnosticRequest(conn.getCCWPipeWrapper());
					Map<Integer, ZOSCCWResult> commandResultsMap = conn.getCommandResultsMap();
					synchronized (commandResultsMap) {
						commandResultsMap.remove(obj);
					}
				}

			} // end of while loop.
		} // end sync.
	}//end removeOldCommandIds

	/**
	 * Returns up to 255 keys, starting at position startIndex in the map's iteration order. For
	 * example, 300 keys with startIndex 255 give 45 keys. Batching by position only works if that
	 * order holds between calls.
	 */
	private int[] buildOutstandingZOSCommandIDArray(int startIndex) {
		String METHOD_NAME = "buildOutstandingZOSCommandIDArray";
		
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if( conn == null ){
			Logger.warn(this, "buildOutstandingZOSCommandIDArray", "conn is null: " + zosid);
			return new int[0];
		}

		Map<Integer, CommandInformation> zosOutstandingCommandIds = conn.getZOSOutstandingCommandIds();
		synchronized (zosOutstandingCommandIds) {
			int size = zosOutstandingCommandIds.size();
			// A startIndex past the end yields an empty array, which run() treats as the last
			// batch.
			if( size < startIndex || size == 0 ){
				return new int[0];
			}

			Logger.info(this, METHOD_NAME, "# outstanding cmds = " + size);
			
			int[] commandIDArr = new int[Math.min(size - startIndex, 255)];
			
			Iterator<Integer> iter = zosOutstandingCommandIds.keySet().iterator();
			int i = 0, j = 0;
			
			//skip over the elements we've already called.
			for( ; iter.hasNext() && j < startIndex; j++)
				iter.next();
			
			//add the next set.
			for (; iter.hasNext() && i < commandIDArr.length; i++) {
				Object obj = (Object) iter.next();
				int zosId = ((Integer) obj).intValue();
				commandIDArr[i] = zosId;
			}
			return commandIDArr;
		}// end sync.
	}//end buildOutstandingZOSCommandIDArray
	
	/**
	 * This method will build an array of the outstanding command IDs of all clusters of the
	 * connection.
	 * @return the outstanding command IDs
	 */
	private int[] buildOutstandingCommandIDArrayHelper(){
		ArrayList<Integer> commandIDList = new ArrayList<Integer>();
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if( conn == null ){
			Logger.warn(this, "buildOutstandingCommandIDArrayHelper", "conn is null: " + zosid);
			return new int[0];
		}
		Collection<ZOSSocketCommunicationHandler> clusters = conn.getClusters();
		synchronized(clusters){
			Iterator<ZOSSocketCommunicationHandler> itr = clusters.iterator();
			while(itr.hasNext()){
				ZOSSocketCommunicationHandler handler = itr.next();
				commandIDList.addAll(handler.buildOutstandingCommandIDArray());
			}
		}
		int[] commandIDArray = new int[commandIDList.size()];
		int index = 0;
		Iterator<Integer> itr = commandIDList.iterator();
		while(itr.hasNext()){
			commandIDArray[index] = itr.next().intValue();
			index++;
		}
		return commandIDArray;
	}

	/**
	 * Stops this status monitor thread.
	 */
	public synchronized void stopThread() {
		Logger.entry(this, "stopThread", "entry");
		threadRunning = false;
		notifyAll();
		Logger.exit(this, "stopThread", "exit");
	} // end stopThread

} // end class ZOSStatusMonitor
