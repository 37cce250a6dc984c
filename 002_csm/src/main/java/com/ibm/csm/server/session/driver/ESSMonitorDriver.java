/*
 * Runs write-monitor commands and write-monitor bitmap queries against the ESS source volumes of
 * the pairs in one session sequence. Each start, stop, reset, createPair and deletePair call turns
 * every pair's source ID into one VolumeThreader. querybitmap instead groups pairs by LSS and
 * builds one LSSThreader per LSS. All threaders run on one shared pool, and the calling thread
 * blocks until every one has finished; VolumeThreader results are then gathered in build order.
 * The pool is created lazily under the instance lock and discarded by shutdown; the next command
 * after a shutdown builds a new pool.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Driver that starts, stops and resets the write monitor on the ESS volumes of the pairs
 * of a session, and queries the write monitor bitmaps of those volumes.<p>
 */
public class ESSMonitorDriver extends DriverControl 
{
	/** static version id. */
	private static final long serialVersionUID = 1L;
	
	/* ************************** local static constants *************************************** */
	
	private static final String HW_ERR_0F66 = "0f66";
	/**
	 * Byte-nine values, as hex strings, that turn a 0f66 reason code into a non-failure: 01 when
	 * starting the monitor, 02 when stopping it.
	 */
	private static final String HW_ERR_0F66_BYTE_9_01 = "01";
	private static final String HW_ERR_0F66_BYTE_9_02 = "02";		
	
	/* ************************** local HW store ********************************************** */

	private transient ESSManager hwProxy = null;			//the reference to the hardware interface layer
	/**
	 * Built on first use by getThreadExecutorService and set back to null by shutdownThreadPool.
	 * Being transient, a deserialized driver starts with null here and rebuilds the pool when it
	 * is first needed.
	 */
	private transient ThreadPoolExecutor threadExecutorService = null;
	
	/**
	 * The maximum number of threads used for executing the volume and LSS commands (defaults to 30 if
	 * csm.session.bitmapmonitor.max_threadpool_size in the csm configuration is not defined, and is
	 * never smaller than 5). 
	 */
	private static final int MINIMUM_MAX_THREADPOOL_SIZE = 5;
	private static final int DEFAULT_MAX_THREADPOOL_SIZE = 30;
	/**
	 * Read once, when the class loads. A configured 2 gives max(5, 2) = 5, an unset key gives 30,
	 * and a configured 50 gives 50.
	 */
	private static final int MAX_THREADPOOL_SIZE = 
		Math.max(MINIMUM_MAX_THREADPOOL_SIZE, 
				 CSMConfiguration.get("csm.session.bitmapmonitor.max_threadpool_size",
						 			  DEFAULT_MAX_THREADPOOL_SIZE));
	
	/**
	 * The thread keep-alive timeout in milliseconds (defaults to 5s if
	 * csm.session.bitmapmonitor.threadpool_timeout in the csm configuration is not defined, and is
	 * never smaller than 5s). 
	 */
	private static final long DEFAULT_THREADPOOL_TIMEOUT = 5000l;
	private static final long MINIMUM_THREADPOOL_TIMEOUT = 5000l;
	/**
	 * Used as the idle-thread keep-alive in milliseconds. A configured 1000 gives 5000, an unset
	 * key gives 5000, and 20000 gives 20000. The floor keeps the value positive, which
	 * allowCoreThreadTimeOut requires.
	 */
	private static final long SPLITTER_THREADPOOL_TIMEOUT = 
		Math.max(MINIMUM_THREADPOOL_TIMEOUT, 
				 CSMConfiguration.get("csm.session.bitmapmonitor.threadpool_timeout",
						 			  DEFAULT_THREADPOOL_TIMEOUT));
		
	/**
	 * Picks which hardware call a VolumeThreader makes; it also picks which pair state a
	 * successful result records.
	 */
	public enum VolumeAction
	{
		START_MONITOR, STOP_MONITOR, RESET_MONITOR
	};
	
	/**
	 * The only action an LSSThreader carries out; it covers all the volumes of one LSS in a single
	 * hardware call.
	 */
	public enum LSSAction
	{
		QUERY_BITMAP
	};
	
	/**
	 * Constructor
	 * @param driverName
	 * @param sessionName
	 * @param sequenceName
	 */
	public ESSMonitorDriver(String driverName, String sessionName, String sequenceName)
	{
		super(driverName, sessionName, sequenceName); 
	}
	
	/**
	 * Gets the hardware interface associated with this driver.
	 * This is used to interrogate and download information to the hardware.
	 *
	 * @return the ESSMgrInterface object.
	 */
	public ESSMgrInterface hwGetProxy()
	{
		// Fetched from CSM once and then cached. Because the field is transient, it is fetched
		// again after deserialization.
		if (hwProxy == null)
		{
			hwProxy = CSM.getEssHwMgr();
		}

		return hwProxy;
	}
	
	/**
	 *	Starts the session.  Issue the start monitor for each volume
	 *
	 * @return CmdResult[] the results for each of the pairs
	 *
	 * @throws ControlException
	 */
	public CmdResult[] start(CmdFlags options, String timestamp) throws ControlException
	{
		// Only pairs whose source ID parses get a threader. A VolumeBuildException is logged and
		// that pair is left out, so the returned array can be shorter than the pair list and has
		// no entry for the skipped pair. Any other exception, including RMOperationFatalException
		// from the pool, is logged and gives an empty array instead of a ControlException.
		final String METHOD = "start";
		
		try
		{
			ArrayList<VolumeThreader> threads = new ArrayList<VolumeThreader>();
			// Only the source volume of each pair is used; the monitor is never started on
			// targets.
			Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
			
			for(PairLocal pair: pairs)
			{
				try
				{
					ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
					threads.add(
						new VolumeThreader(
							sessionName, volIdent.getBoxName(), volIdent.getLss(), volIdent.getVolumeID(), 
							VolumeAction.START_MONITOR, volIdent, pair, timestamp));
				} 
				catch(VolumeBuildException vbe)
				{
					Log.exception(this, METHOD, vbe);
				}
			}
			
			// Returns only once every threader has finished, so reading each threader's result
			// field afterwards sees its final value.
			executeAllVolumeThreadersAndWait(threads);
			
			ArrayList<CmdResult> results = new ArrayList<CmdResult>(threads.size());
			
			for(VolumeThreader thread: threads)
			{
				// Entries follow the order of threads, which is the repository's pair order minus
				// skipped pairs. A threader that never ran, such as after an interrupted wait,
				// still holds its initial null.
				results.add(thread.getResult());
			}

			Log.exit(this, METHOD, results);
			return results.toArray(new CmdResult[results.size()]);
		}
		catch(Exception exc)
		{
			Log.exception(this, METHOD, exc);
			Log.exit(this, METHOD);
			return new CmdResult[0];						
		}
	}
	
	
	/**
	 * Same flow as start with STOP_MONITOR. A non-error result moves the pair to Defined inside
	 * the threader.
	 */
	public CmdResult[] stop(CmdFlags options, String timestamp) throws ControlException
	{
		final String METHOD = "stop";
		
		try
		{
			ArrayList<VolumeThreader> threads = new ArrayList<VolumeThreader>();
			Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
			
			for(PairLocal pair: pairs)
			{
				try
				{
					ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
					threads.add(
						new VolumeThreader(
							sessionName, volIdent.getBoxName(), volIdent.getLss(), volIdent.getVolumeID(), 
							VolumeAction.STOP_MONITOR, volIdent, pair, timestamp));
				} 
				catch(VolumeBuildException vbe)
				{
					Log.exception(this, METHOD, vbe);
				}
			}
			
			executeAllVolumeThreadersAndWait(threads);
			
			ArrayList<CmdResult> results = new ArrayList<CmdResult>(threads.size());
			
			for(VolumeThreader thread: threads)
			{
				results.add(thread.getResult());
			}

			Log.exit(this, METHOD, results);
			return results.toArray(new CmdResult[results.size()]);
		}
		catch(Exception exc)
		{
			Log.exception(this, METHOD, exc);
			Log.exit(this, METHOD);
			return new CmdResult[0];						
		}
	}	
	
	/**
	 * Same flow as start with RESET_MONITOR. Reset changes no pair state; a non-error result is
	 * only stored with setLastResult.
	 */
	public CmdResult[] reset(CmdFlags options, String timestamp) throws ControlException
	{
		final String METHOD = "reset";
		
		try
		{
			ArrayList<VolumeThreader> threads = new ArrayList<VolumeThreader>();
			Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
			
			for(PairLocal pair: pairs)
			{
				try
				{
					ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
					threads.add(
						new VolumeThreader(
							sessionName, volIdent.getBoxName(), volIdent.getLss(), volIdent.getVolumeID(), 
							VolumeAction.RESET_MONITOR, volIdent, pair, timestamp));
				} 
				catch(VolumeBuildException vbe)
				{
					Log.exception(this, METHOD, vbe);
				}
			}
			
			executeAllVolumeThreadersAndWait(threads);
			
			ArrayList<CmdResult> results = new ArrayList<CmdResult>(threads.size());
			
			for(VolumeThreader thread: threads)
			{
				results.add(thread.getResult());
			}

			Log.exit(this, METHOD, results);
			return results.toArray(new CmdResult[results.size()]);
		}
		catch(Exception exc)
		{
			Log.exception(this, METHOD, exc);
			Log.exit(this, METHOD);
			return new CmdResult[0];						
		}
	}	
	
	/**
	 * Using the Collection of pairs for this session, group them based on the LSS they exist on.
	 * The ESS name and LSS are determined for each source volume of each pair, and the pairs are
	 * kept in a HashMap keyed by the LSS id.
	 * 
	 * Then one thread is spawned per LSS, which queries the bitmap for all volumes at that LSS.
	 */
	public void querybitmap() throws ControlException
	{
		final String METHOD = "querybitmap";
		Log.entry(this, METHOD);
		
		try
		{
			//get all the pairs for the session
			
			HashMap<String, PairsByLSS> mapByLSS = new HashMap<String, PairsByLSS>();

			// Results of the query go only to the trace log. The method returns nothing, and any
			// exception is logged and swallowed.
			Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());

			for(PairLocal pair: pairs)
			{
				try
				{
					ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
					// Pairs with the same LSS id share one group. For example, three pairs, two on
					// one LSS and one on another, give two groups and so two LSSThreaders.
					String lssID = volIdent.getLSSId();
					PairsByLSS pairsByLSS = mapByLSS.get(lssID);
					
					// The first volume seen on an LSS creates the group with its box name and LSS
					// number. Later volumes on that LSS are appended.
					if(pairsByLSS==null)
					{
						pairsByLSS = new PairsByLSS(volIdent.getBoxName(), volIdent.getLss());
						mapByLSS.put(lssID, pairsByLSS);
					}
					
					pairsByLSS.addVolume(volIdent, pair);
				} 
				catch(VolumeBuildException vbe)
				{
					Log.exception(this, METHOD, vbe);
				}
			}
			
			ArrayList<LSSThreader> threads = new ArrayList<LSSThreader>();
			
			// HashMap iteration order is unspecified, so the order of LSS queries is not stable
			// between calls. All of them run concurrently anyway.
			for(PairsByLSS pairsByLSS: mapByLSS.values())
			{
				threads.add(
					new LSSThreader(
						sessionName, pairsByLSS.essName, pairsByLSS.lss, 
						LSSAction.QUERY_BITMAP, pairsByLSS.volIdents, pairsByLSS.pairs, pairsByLSS.getVolumeIDs(), 
						new java.util.Date().toString(),
						ReadCSBitmapQueryOptions.BITMAP_TYPE_WRITE_MONITOR));
			}
			
			executeAllLSSThreadersAndWait(threads);
		}
		catch(Exception exc)
		{
			Log.exception(this, METHOD, exc);
		}
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Keeps pairs and volIdents as parallel lists: index i of each, and of getVolumeIDs, describes
	 * the same pair.
	 */
	private class PairsByLSS
	{
		String essName = null;
		int lss;
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		ArrayList<ESSVolumeIdentification> volIdents = new ArrayList<ESSVolumeIdentification>();
		
		PairsByLSS(String essName, int lss)
		{
			this.essName = essName;
			this.lss = lss;
		}
		
		public void addVolume(ESSVolumeIdentification volIdent, PairLocal pair)
		{
			pairs.add(pair);
			volIdents.add(volIdent);
		}
		
		/**
		 * Copies the volume IDs in insertion order. For example, volumes added with IDs 3 then 7
		 * give [3, 7]. LSSThreader relies on this order to label the k-th bitmap result with
		 * volumes[k].
		 */
		public int[] getVolumeIDs()
		{
			int[] volIDs = new int[volIdents.size()];
			
			int i = 0;
			
			for(ESSVolumeIdentification volIdent: volIdents)
			{
				volIDs[i] = volIdent.getVolumeID();
				i++;
			}
			
			return volIDs;
		}
	}
	
	/**
	 * Starts the monitor on the source volume of the pair if the session is running.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags options, String withdrawdate) throws ControlException
	{		
		final String METHOD = "createPair";
		
		try
		{
			ArrayList<VolumeThreader> threads;
			
			threads = new ArrayList<VolumeThreader>();
			
			// The hardware is touched only when a state manager exists for the session and its
			// state is exactly "Running". Otherwise the method falls through and returns an empty
			// array.
			StateMgr sm = StateMgr.getStateMgr(getSessionName());
			
			if(sm!=null && sm.getState().equals("Running"))			
			{
				Log.trace(this, METHOD, "session is running so start the monitor on this volume");
				
				try
				{
					ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
					threads.add(
						new VolumeThreader(
							sessionName, volIdent.getBoxName(), volIdent.getLss(), volIdent.getVolumeID(), 
							VolumeAction.START_MONITOR, volIdent, pair, withdrawdate));
				} 
				catch(VolumeBuildException vbe)
				{
					Log.exception(this, METHOD, vbe);
				}
										
				executeAllVolumeThreadersAndWait(threads);
				
				ArrayList<CmdResult> results = new ArrayList<CmdResult>(threads.size());
				
				for(VolumeThreader thread: threads)
				{
					results.add(thread.getResult());
				}

				Log.exit(this, METHOD, results);
				return results.toArray(new CmdResult[results.size()]);
			}
		}
		catch(Exception exc)
		{			
			Log.exception(this, METHOD, exc);
		}
		
		// Reached when the session is not running or when an exception was logged.
		Log.exit(this, METHOD);
		return new CmdResult[0];						
	}

	/**
	 * Stops the monitor on the source volume of the deleted pair.
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags options, String withdrawdate) throws ControlException
	{
		final String METHOD = "deletePair";
		
		try
		{
			// No session-state check here: the stop is issued whatever state the session is in.
			// The result array holds at most one entry.
			ArrayList<VolumeThreader> threads = new ArrayList<VolumeThreader>();
			
			Log.trace(this, METHOD, "stop the monitor on this deleted volume");

			try
			{
				ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
				threads.add(
					new VolumeThreader(
						sessionName, volIdent.getBoxName(), volIdent.getLss(), volIdent.getVolumeID(), 
						VolumeAction.STOP_MONITOR, volIdent, pair, withdrawdate));
			} 
			catch(VolumeBuildException vbe)
			{
				Log.exception(this, METHOD, vbe);
			}

			executeAllVolumeThreadersAndWait(threads);

			ArrayList<CmdResult> results = new ArrayList<CmdResult>(threads.size());

			for(VolumeThreader thread: threads)
			{
				results.add(thread.getResult());
			}

			Log.exit(this, METHOD, results);
			return results.toArray(new CmdResult[results.size()]);
		}
		catch(Exception exc)
		{
			Log.exception(this, METHOD, exc);
			Log.exit(this, METHOD);
			return new CmdResult[0];						
		}
	}
	
	/**
	 * Stops the monitor on the source volumes of the deleted pairs.
	 */
	@Override
	public CmdResult[] deletePairs(
		ArrayList<PairLocal> pairs, CmdFlags options, String withdrawdate) throws ControlException
	{					
		final String METHOD = "deletePairs";
		Log.entry(this, METHOD);
		
		try
		{
			ArrayList<VolumeThreader> threads = new ArrayList<VolumeThreader>();
						
			// The pairs come from the caller, not from the repository. Otherwise this follows
			// stop, with one STOP_MONITOR threader per parsable source ID.
			for(PairLocal pair:pairs)
			{
				try
				{
					ESSVolumeIdentification volIdent = new ESSVolumeIdentification(pair.getSourceID());
					threads.add(
						new VolumeThreader(
							sessionName, volIdent.getBoxName(), volIdent.getLss(), volIdent.getVolumeID(), 
							VolumeAction.STOP_MONITOR, volIdent, pair, withdrawdate));
				} 
				catch(VolumeBuildException vbe)
				{
					Log.exception(this, METHOD, vbe);
				}
			}
			
			executeAllVolumeThreadersAndWait(threads);
			
			ArrayList<CmdResult> results = new ArrayList<CmdResult>(threads.size());
			
			for(VolumeThreader thread: threads)
			{
				results.add(thread.getResult());
			}

			Log.exit(this, METHOD, results);
			return results.toArray(new CmdResult[results.size()]);
		}
		catch(Exception exc)
		{
			Log.exception(this, METHOD, exc);
			Log.exit(this, METHOD);
			return new CmdResult[0];						
		}
	}	

	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState) 
	{
		// Returns null rather than an event, so a caller of this driver receives no state change
		// for any pair.
		return null;
	}

	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public void changePairStates(
		Collection<PairEvent> pairEvents, StateChangeEventListener stateChangeEventListener)
	{
		//do nothing
	}
	
	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event)
	{
		return null;
	}
	
	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public void stateCheck()
	{
		//do nothing
	}	
	
	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */	
	@Override
	public CmdResult[] setOptions() throws ControlException
	{
		return new CmdResult[0];
	}	
	
	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException
	{
		return null;
	}

	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String value)	throws ControlException
	{
		return null;
	}

	/**
	 * Method not needed by ESSMonitorDriver.  
	 * 
	 */
	@Override
	public boolean checkIfAlreadyStarted() 
	{
		return false;
	}
	
	/**
	 * Thread called to execute various commands against the hardware.
	 *
	 */
	private class VolumeThreader implements Callable<Void>
	{
		String sessionName = null;
		private VolumeAction action = null;
		String essName = null;
		int lss;
		int volume;
		/**
		 * Each threader keeps its own cached reference; the outer driver's hwProxy field is not
		 * used here.
		 */
		ESSMgrInterface hwProxy = null;
		CmdResult result = null;
		ESSVolumeIdentification volIdent = null;
		PairLocal pair = null;
		String timestamp = null;
		Date date = null;
		
		VolumeThreader(
			String sessionName, String essName, int lss, int volume, VolumeAction action,
			ESSVolumeIdentification volIdent, PairLocal pair, String timestamp)
		{
			final String METHOD = "<init>";			
			Log.entry(this, METHOD, sessionName);

			this.sessionName = sessionName;
			this.essName = essName;
			this.lss = lss;
			this.volume = volume;
			this.action = action;
			this.volIdent = volIdent;
			this.pair = pair;
			this.timestamp = timestamp;
			
			date = RMUtil.parseFormattedDate(timestamp);
			
			Log.exit(this, METHOD, sessionName);
		}
		
		@Override
		public Void call() throws Exception
		{
			// Most failures are caught inside issueCommand and recorded in result. The Future
			// therefore usually completes without an ExecutionException.
			issueCommand();
			
			return null;
		}
		
		public void issueCommand()
		{
			final String METHOD = "issueCommand";
			Log.entry(this, METHOD, "Issue command for essName " + essName + " lss " + lss + " and cca " + volume);
			
			// Only the 0f66 path with the expected byte nine clears this. In every other error
			// case, the flag does not decide the outcome.
			boolean commandFailed = true;
			
			// Preset to the informational message. It is replaced only when the hardware call throws
			// or returns a CommandResult with a non-zero result type, so a null result or any other
			// result type leaves it in place.
			result = 
				new CmdResult(
					"IWNR2121I", new String[]{action.toString(), volIdent.getElementID(), sessionName});
			
			CmdResult hwResult = null;
			boolean pairSuccessfullyStarted = false;
			boolean pairSuccessfullyStopped = false;
			
			try
			{
				switch(action)
				{
				case START_MONITOR:
					// Names the action only: the pair is updated to Prepared below unless the
					// result is an error.
					pairSuccessfullyStarted = true;
					// hwGetProxy here resolves to VolumeThreader's own method, not the driver's.
					hwResult = hwGetProxy().startWriteMonitor(essName, lss, volume);
					break;
				case STOP_MONITOR:
					// The same for Defined.
					pairSuccessfullyStopped = true;
					hwResult = hwGetProxy().stopWriteMonitor(essName, lss, volume);
					break;
				case RESET_MONITOR:
					hwResult = hwGetProxy().resetWriteMonitor(essName, lss, volume);					
					break;
				}
			}
			catch(Exception exc)
			{
				// hwResult stays null after an exception, so the sense decoding below is skipped.
				// The IWNR2122E result with a null code then reaches the pair through
				// setLastResult.
				Log.exception(this, METHOD, exc);
				result = 
					new CmdResult(
						"IWNR2122E", new String[]{action.toString(), volIdent.getElementID(), sessionName, null});
			}
			
			String hexStrCode = null;
			String byteNine = null;
			
			if(hwResult!=null)
			{
				if(hwResult instanceof CommandResult)
				{
					if(hwResult.getResultType()!=CmdResult.INFO)
					{									
						CommandResult hwCommandResult = (CommandResult)hwResult;
					
						CommandResult[] volResults = hwCommandResult.getTheResults();

						if(volResults!=null)
						{
							// Each sub-result with sense data overwrites hexStrCode, so the last
							// one decides. byteNine is only updated on a successful parse. For
							// example, if the first sense yields byte nine "01" and the second has
							// an unknown format, the raw sense string replaces the code while
							// byteNine stays "01". That result then fails the 0f66 test and gives
							// IWNR2122E.
							for(CommandResult volResult: volResults)
							{		
								byte[] sense = volResult.getByteArrayReturnInfo();

								if(sense!=null)
								{
									final String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);

									Log.debug(this, "start", "Sense data was returned for this pair." + completeSenseStr);

									try
									{
										ControlUnitSense sd = new ControlUnitSense(sense);

										int code = sd.getReasonCode();
										// Integer.toHexString drops leading zeros, so reason code
										// 0x0F66 gives "f66". Filling to four characters is what
										// lets it equal HW_ERR_0F66.
										hexStrCode = Integer.toHexString(code);
										byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
										hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);							
									}
									catch(UnknownSenseFormatException usfe)
									{
										Log.exception(this,"start", "UnknownSenseFormatException occurred.", usfe);
										// The whole sense string becomes the code and byteNine is
										// left unset. The 0f66 test below therefore fails and the
										// raw sense string appears in IWNR2122E.
										hexStrCode = completeSenseStr;
									}
									catch(IllegalArgumentException iae)
									{
										// The return code is extracted from the formatted sense
										// string instead of from the parsed sense.
										hexStrCode = SenseHelper.getReturnCode(completeSenseStr);
									}
								}
							}
						}

						// 0f66 with byte 9 of 01 (start) or 02 (stop) is not treated as a failure
						if(hexStrCode!=null && byteNine!=null && hexStrCode.equals(HW_ERR_0F66))
						{
							if(action==VolumeAction.START_MONITOR)
							{
								if(HW_ERR_0F66_BYTE_9_01.equals(byteNine))
								{
									commandFailed = false;
								}
							}
							else if(action==VolumeAction.STOP_MONITOR)
							{
								if(HW_ERR_0F66_BYTE_9_02.equals(byteNine))
								{
									commandFailed = false;
								}								
							}
							
							// Reached for 0f66 with the wrong byte nine, or for RESET_MONITOR with
							// any byte nine. For example, a reset that gets 0f66 with byte nine
							// "01" keeps commandFailed true and reports IWNR2123E with both
							// values. When commandFailed was cleared, result keeps the preset
							// IWNR2121I and the pair is updated as Prepared or Defined.
							if(commandFailed)
							{
								result = 
									new CmdResult(
										"IWNR2123E", 
										new String[]{
											action.toString(), volIdent.getElementID(), sessionName, 
											hexStrCode, byteNine});
							}
						}
						else
						{
							// Covers any other reason code. It also covers 0f66 without a byte
							// nine, and a failing result that carried no sense at all, in which
							// case the code argument is null.
							result = 
								new CmdResult(
									"IWNR2122E", 
									new String[]{
										action.toString(), volIdent.getElementID(), sessionName, hexStrCode});
						}
					}
				}
			}
			
			// result is preset above and never set to null, so the pair always records it here.
			if(result!=null)
			{
				try
				{
					if(result.isError())
					{
						// A failed command leaves the pair state as it was and only records the
						// outcome.
						pair.setLastResult(result);
					}
					else if(pairSuccessfullyStarted)
					{
						// Records Prepared with the timestamp the threader was built with, the
						// start or createPair timestamp, and stores the result on the pair.
						Repository.pair.updatePairInformation(
							pair, "Prepared", 
							false, timestamp, true, true, result);
					}
					else if(pairSuccessfullyStopped)
					{
						// Records Defined with the threader's timestamp. The boolean arguments
						// differ from the Prepared call above.
						Repository.pair.updatePairInformation(
							pair, "Defined", 
							true, timestamp, false, false, result);									
					}
					else
					{
						// Only a non-error RESET_MONITOR reaches here; it records the outcome
						// without changing state.
						pair.setLastResult(result);
					}
				} 
				catch (Exception exc)
				{
					// Repository failures are logged only. getResult still returns the hardware
					// outcome, even though the pair may not reflect it.
					Log.exception(this, METHOD, exc);
				}
			}		
			
			Log.exit(this, METHOD);
		}
		
		public ESSMgrInterface hwGetProxy()
		{
			if (hwProxy == null)
			{
				hwProxy = CSM.getEssHwMgr();
			}

			return hwProxy;
		}
		
		public String getSessionName()
		{
			return sessionName;
		}
		
		public String getEssName()
		{
			return essName;
		}
		
		public int getLss()
		{
			return lss;
		}
		
		public int getVolume()
		{
			return volume;
		}
		
		public void setAction(VolumeAction action)
		{
			this.action = action;
		}
		
		public CmdResult getResult()
		{
			return result;
		}
	}
	
	/**
	 * Thread called to execute various commands against the hardware.
	 *
	 */
	private class LSSThreader implements Callable<Void>
	{
		String sessionName = null;
		private LSSAction action = null;
		String essName = null;
		/**
		 * ssid stays 0 and options stays empty. Both are passed unchanged to queryCSBitmaps.
		 */
		int lss, ssid = 0;
		int[] volumes;
		ESSMgrInterface hwProxy = null;
		ArrayList<ESSVolumeIdentification> volIdents = null;
		ArrayList<PairLocal> pairs = null;
		ReadCSBitmapQueryOptions bitmapType = null;
		int[] options = new int[0];
		
		LSSThreader(
			String sessionName, String essName, int lss, LSSAction action,
			ArrayList<ESSVolumeIdentification> volIdents, ArrayList<PairLocal> pairs, int[] volumes, 
			String timestamp, ReadCSBitmapQueryOptions bitmapType)
		{
			final String METHOD = "<init>";			
			Log.entry(this, METHOD, sessionName);

			this.sessionName = sessionName;
			this.essName = essName;
			this.lss = lss;
			this.volumes = volumes;
			this.action = action;
			this.volIdents = volIdents;
			this.pairs = pairs;
			this.bitmapType = bitmapType;
			
			Log.exit(this, METHOD, sessionName);
		}
		
		@Override
		public Void call() throws Exception
		{
			issueCommand();
			
			return null;
		}
		
		public void issueCommand()
		{
			final String METHOD = "issueCommand";
			Log.entry(this, METHOD, "Issue command for essName " + essName + " lss " + lss);
			
			CmdResult hwResult = null;
			
			try
			{
				switch(action)
				{
				case QUERY_BITMAP:
					// One call covers every volume ID of this LSS, using the bitmap type value
					// chosen by querybitmap.
					hwResult = hwGetProxy().queryCSBitmaps(options, essName, lss, ssid, volumes, bitmapType.getValue());
				break;
				}
			}
			catch(Exception exc)
			{
				// hwResult stays null, so the final else branch logs "null".
				Log.exception(this, METHOD, exc);
			}
			
			String hexStrCode = null;
			String byteNine = null;
			
			// This test comes first. A result that is both a non-INFO CommandResult and a
			// QueryCSBitmapsResult is therefore handled as a failure and its bitmaps are not read.
			if(hwResult!=null && hwResult instanceof CommandResult && hwResult.getResultType()!=CmdResult.INFO)
			{									
				CommandResult hwCommandResult = (CommandResult)hwResult;

				CommandResult[] volResults = hwCommandResult.getTheResults();

				if(volResults!=null)
				{
					for(CommandResult volResult: volResults)
					{		
						byte[] sense = volResult.getByteArrayReturnInfo();

						if(sense!=null)
						{
							final String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);

							Log.debug(this, "start", "Sense data was returned for this pair." + completeSenseStr);

							try
							{
								ControlUnitSense sd = new ControlUnitSense(sense);

								int code = sd.getReasonCode();
								hexStrCode = Integer.toHexString(code);
								byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
								hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);							
							}
							catch(UnknownSenseFormatException usfe)
							{
								Log.exception(this,"start", "UnknownSenseFormatException occurred.", usfe);
								hexStrCode = completeSenseStr;
							}
							catch(IllegalArgumentException iae)
							{
								hexStrCode = SenseHelper.getReturnCode(completeSenseStr);
							}
						}
					}
				}

				// A failed query is only traced: no pair or result object is updated. As in
				// VolumeThreader, the last sense data seen supplies the code.
				Log.trace(this, METHOD, "Query failed for ess " + essName + " lss " + Integer.toHexString(lss) + " with hw error " + hexStrCode + " and byte 9 " + byteNine);
			}
			else if(hwResult instanceof QueryCSBitmapsResult)
			{
				QueryCSBitmapsResult qcsbr = (QueryCSBitmapsResult)hwResult;
				
				int i=0;
				
				Log.trace(this, METHOD, "results from query bitmap for box " + essName + " and lss " + Integer.toHexString(lss));
				
				// i pairs the k-th returned result with volumes[k], taken from PairsByLSS in
				// insertion order. Every branch advances it, including not found, unavailable and
				// failure.
				for(QueryCSBitmapResult result: qcsbr.getTheResults())
				{
					if(!result.isFailureRetrievingBitmap())
					{
						if(result.wasBitmapNotFound())
						{
							Log.trace(this, METHOD, "bitmap for volume " + volumes[i] + " was not found");
						}
						else if(result.wasBitmapUnavailable())
						{
							Log.trace(this, METHOD, "bitmap for volume " + volumes[i] + " was unavailable");
						}
						else
						{
							StringBuilder bitmapResultsString = new StringBuilder();
							
							ArrayList<byte[]> listOfCylinderGroupBitmaps = result.getBitmapsForAllCylinderGroups();
							
							int responselength = 0;
							
							for(byte[] bitmap: listOfCylinderGroupBitmaps)
							{
								// For example, two cylinder-group bitmaps of 8 and 4 bytes give a
								// length of 12. The trace line then reads volume:12: followed by
								// both bitmap strings joined.
								responselength += bitmap.length;
								bitmapResultsString.append(QueryCSBitmapResult.buildCCWInfoString(bitmap));
							}
							
							Log.trace(this, METHOD, volumes[i] + ":" + responselength + ":" + bitmapResultsString.toString());
						}
					}
					else
					{
						Log.trace(this, METHOD, "failure retrieving bitmap for volume " + volumes[i] + " " + result.toString());
					}
					
					i++;
				}
			}
			else
			{
				// Covers a null result, after an exception or when nothing was returned, and any
				// other result type. String.valueOf prints "null" for the first case.
				Log.trace(this, METHOD, String.valueOf(hwResult));
			}
			
			Log.exit(this, METHOD);
		}
		
		public ESSMgrInterface hwGetProxy()
		{
			if (hwProxy == null)
			{
				hwProxy = CSM.getEssHwMgr();
			}

			return hwProxy;
		}
		
		public String getSessionName()
		{
			return sessionName;
		}
		
		public String getEssName()
		{
			return essName;
		}
		
		public int getLss()
		{
			return lss;
		}
		
		public int[] getVolumes()
		{
			return volumes;
		}
		
		public void setAction(LSSAction action)
		{
			this.action = action;
		}
	}
	
	private void executeAllLSSThreadersAndWait(Collection<LSSThreader> qds) throws RMOperationFatalException
	{
		final String METHOD = "executeAllAndWait";

		List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();		

		try 
		{
			// invokeAll runs every task on the pool and returns only after all have completed. The
			// get loop below therefore does not block; it surfaces each task's own exception.
			splitterFutures = getThreadExecutorService().invokeAll(qds);
		}
		catch (InterruptedException ie) 
		{
			Log.exception(this,"runOperation", ie);
			// Restores the interrupt flag. splitterFutures is still the empty list, so the loop
			// below does nothing and the caller continues with unfinished threaders.
			Thread.currentThread().interrupt();
		}
		catch(IllegalStateException ise)
		{
			Log.exception(this,"executeAllAndWait", ise);
			// Raised when getThreadExecutorService could not build a pool. Every caller catches it
			// as Exception and returns an empty result array.
			throw new RMOperationFatalException();
		}

		// Now wait for all threads to complete
		for (Future<?> future : splitterFutures) 
		{
			try 
			{
				future.get();
			}
			catch (InterruptedException ie) 
			{
				Log.exception(this,"runOperation", ie);
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) 
			{
				Log.exception(this,"runOperation", e);
			}			
		}
	}
	
	/**
	 * Same logic as executeAllLSSThreadersAndWait, typed for VolumeThreader collections.
	 */
	private void executeAllVolumeThreadersAndWait(Collection<VolumeThreader> qds) throws RMOperationFatalException
	{
		final String METHOD = "executeAllAndWait";

		List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();		

		try 
		{
			splitterFutures = getThreadExecutorService().invokeAll(qds);
		}
		catch (InterruptedException ie) 
		{
			Log.exception(this,"runOperation", ie);
			Thread.currentThread().interrupt();
		}
		catch(IllegalStateException ise)
		{
			Log.exception(this,"executeAllAndWait", ise);
			throw new RMOperationFatalException();
		}

		// Now wait for all threads to complete
		for (Future<?> future : splitterFutures) 
		{
			try 
			{
				future.get();
			}
			catch (InterruptedException ie) 
			{
				Log.exception(this,"runOperation", ie);
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) 
			{
				Log.exception(this,"runOperation", e);
			}			
		}
	}
	
	/**
	 * Synchronized getter for the thread executor service
	 * @return ExecutorService threadExecutorService
	 */
	synchronized private ExecutorService getThreadExecutorService() 
	{
		if (threadExecutorService == null) 
		{
			// initThreadPool takes the same monitor, which is reentrant, so the check and the
			// creation happen as one step. If construction threw, the exception was only logged
			// there and the field is still null.
			initThreadPool();

			if (threadExecutorService == null) 
			{
				throw new IllegalStateException("Executor Service is null");
			}
		}

		return threadExecutorService;
	}

	@Override
	public void shutdown() 
	{
		// Running tasks are allowed to finish. Because the field is cleared, the next command
		// builds a fresh pool.
		shutdownThreadPool();
	}
	
	/**
	 * Initialize the thread pool to MAX_THREADPOOL_SIZE.  Synchronized access to the thread pool
	 * for either initialization or shutdown
	 */
	synchronized private void initThreadPool() 
	{
		Log.trace(this, "initThreadPool", "thread pool is being initialized");

		try 
		{
			if (threadExecutorService == null) 
			{
				// Core and maximum sizes are equal and the queue is unbounded, so at most
				// MAX_THREADPOOL_SIZE tasks run at once and the rest wait. For example, 100
				// volumes with 30 threads run 30 at a time while 70 queue.
				threadExecutorService = new ThreadPoolExecutor(
					MAX_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE,
					SPLITTER_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				
				// Lets even core threads exit after the keep-alive period, so an idle pool shrinks
				// to no threads.
				threadExecutorService.allowCoreThreadTimeOut(true);
			}
		} 
		catch (Exception e) 
		{
			Log.exception(this, "initThreadPool", e);
		}
	}
	
	/**
	 * Shutdown the thread pool.  Synchronized access to the thread pool
	 * for either initialization or shutdown
	 */
	synchronized private void shutdownThreadPool() 
	{
		Log.trace(this, "shutdownThreadPool", "thread pool is being shutdown");

		try 
		{
			if (threadExecutorService != null) 
			{
				// Does not wait: tasks already submitted still run to completion, but new
				// submissions to this pool are refused.
				threadExecutorService.shutdown();
			}
		} 
		catch (Exception e) 
		{
			Log.exception(this, "shutdownThreadPool", e);
		}
		
		// Cleared even if shutdown threw, so getThreadExecutorService always builds a new pool
		// after this.
		threadExecutorService = null;
	}
}
