/*
 * Prepares flash and thaw CCW buffers for the drivers of one session sequence on a shared thread
 * pool, sends them to the hardware in a single call, then writes the per-pair outcomes back into
 * pair state and saved drivers. flash is the entry point. It wraps each driver in a DriverSplitter
 * callable and runs executeAllAndWait twice: first for flash CCWs, then for thaw CCWs with one
 * driver per source box and LSS. It then passes both splitter lists to sendCheckinThawToZos, which
 * lines the groups up in parallel arrays and hands the reply to processHWResult. The lazily built
 * pool and activeFlashCount are shared by concurrent flashes and guarded by the instance lock; the
 * last flash to finish shuts the pool down.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import com.ibm.csm.server.session.driver.internal.CCWBuildBufferResult;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.util.ArrayList;
import java.util.Arrays;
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
 * One shared instance serves every caller, so the pool and the active-flash counter are common to
 * all concurrent flash requests.
 */
public class ZOSFlashManager {

	/**
	 * The two jobs a DriverSplitter can run; flash sets every splitter in a phase to the same
	 * value before running that phase.
	 */
	public static enum DriverAction {PREPARE_FLASH_CCWS, PREPARE_THAW_CCWS};
    private static final String CLASS = ZOSFlashManager.class.getName();

    /**
     * Created on first use by getQueryDriverExecutorService and set back to null by
     * shutdownQueryDriverThreadPool; it is read and written only under the instance lock.
     */
    private transient ThreadPoolExecutor queryDriverExecutorService = null;
    /**
     * Number of flash calls currently between their increment and their finally block; the pool is
     * shut down only when this returns to zero.
     */
    private int activeFlashCount = 0;
    private static final int MINIMUM_MAX_THREADPOOL_SIZE = 64;
    private static final int DEFAULT_MAX_THREADPOOL_SIZE = 200;
    /**
     * The configured value is raised to at least 64; for example, a setting of 30 gives 64, and an
     * unset value gives 200.
     */
    private static final int MAX_THREADPOOL_SIZE = Math.max(MINIMUM_MAX_THREADPOOL_SIZE, 
			CSMConfiguration.get("csm.session.zosflash.max_threadpool_size", DEFAULT_MAX_THREADPOOL_SIZE));
    private static final long DEFAULT_THREADPOOL_TIMEOUT = 5000L; // milliseconds (5 seconds)
    private static final long MINIMUM_THREADPOOL_TIMEOUT = 5000L; // milliseconds (5 seconds)
    /**
     * The idle timeout has a floor of 5000 ms, so a configured 1000 still yields 5000.
     */
    private static final long SPLITTER_THREADPOOL_TIMEOUT = Math.max(MINIMUM_THREADPOOL_TIMEOUT, 
			CSMConfiguration.get("csm.session.zosflash.threadpool_timeout", DEFAULT_THREADPOOL_TIMEOUT));

	static final int NUMBER_GROUPS = 2;	//number of action groups in splitter execution

    private final static ZOSFlashManager instance = new ZOSFlashManager(); //singleton

    /**
     * Protected rather than private, so a subclass can be constructed, for example one that
     * overrides findDrivers.
     */
    protected ZOSFlashManager() {
        Log.debug(this, CLASS, "Constructor has been run successfully");
    }

    public static ZOSFlashManager getInstance() {
        return instance;
    }
    
    /**
     * Runs the flash in two phases and then makes one hardware call. First every driver in the
     * sequence builds its flash CCWs in parallel. Then one driver per source box and LSS builds
     * thaw CCWs. Finally all groups go to IOS together. Any Throwable is logged and an empty array
     * is returned, and the thread pool is shut down once no other flash is running.
     */
    public CmdResult[] flash(String sessionName, String sequenceName, CmdFlags flashFlags, 
    							CmdFlags thawFlags, String timestamp)
    throws ControlException	{
		final String METHOD = "flash";
		CmdResult[] results = new CmdResult[0];
		// The increment happens before the try so that every path through the finally block
		// decrements a count this call actually added.
		synchronized (this) {
			activeFlashCount++;
		}
		
    	try {
			// The order of this collection sets the group order of the flash phase, and
			// sendCheckinThawToZos keeps that order.
			Collection<DriverLocal> driverCollection = findDrivers(sessionName, sequenceName);
			ArrayList<DriverSplitter> flashSplitters = new ArrayList<DriverSplitter>(driverCollection.size());
			// A driver whose cgInfo is not an ESSFCDriver still gets a splitter, but its dc stays
			// null. Its call() then fails inside its own try and leaves flashCCW null, which later
			// makes sendCheckinThawToZos report IWNR2769E.
			for (DriverLocal driver : driverCollection) {
				DriverSplitter ds = new DriverSplitter(sessionName, driver, flashFlags, thawFlags, timestamp);
				flashSplitters.add(ds);
			}
			Log.keyEvent(this, METHOD, 
					"******starting "+ flashSplitters.size() +" threads with action="+ DriverAction.PREPARE_FLASH_CCWS 
							+" for session "+ sessionName +", sequence "+ sequenceName, sessionName);
			// Blocks until every flash splitter has finished. An unusable pool raises
			// RMOperationFatalException, which the Throwable catch below turns into an empty
			// result.
			executeAllAndWait(flashSplitters);
			//this step won't run until all the above threads have completed
			Log.keyEvent(this, METHOD, 
					"******completed "+ flashSplitters.size() +" threads with action="+ DriverAction.PREPARE_FLASH_CCWS 
							+" for session "+ sessionName +", sequence "+ sequenceName, sessionName);
			
			// Reduce the drivers down to a minimum for thaw CCWs (only one CCW per LSS)
			ArrayList<DriverSplitter> thawSplitters = 
							new ArrayList<DriverSplitter>(driverCollection.size());
			// The key is the source box string concatenated with the LSS. Drivers on box B with
			// LSS 1, 1 and 2 give keys B1, B1 and B2, so two thaw splitters remain, and for a
			// repeated key the last driver put wins.
			HashMap<String, DriverSplitter> driverMap = new HashMap<String, DriverSplitter>();
			for (DriverLocal driver : driverCollection) {
				DriverControl dc = driver.getCgInfo();
				String key = null;
				if (dc instanceof ESSFCDriver) {
					key = ((ESSFCDriver)dc).getSourceBox() 
						+ ((ESSFCDriver)dc).getSourceLSS();
					// Thaw splitters are new objects, separate from the flash splitters, so they
					// carry no flash CCW result.
					driverMap.put(key, new DriverSplitter(sessionName, driver, flashFlags, thawFlags, timestamp));
				}
			}
			// HashMap values come back in no fixed order, so thaw groups follow no particular
			// driver order.
			thawSplitters.addAll(driverMap.values());

			// Needed because new splitters default to PREPARE_FLASH_CCWS.
			setSplitterAction(thawSplitters, DriverAction.PREPARE_THAW_CCWS);
			Log.keyEvent(this, METHOD, 
					"******starting "+ thawSplitters.size() +" threads with action="+ DriverAction.PREPARE_THAW_CCWS 
							+" for session "+ sessionName +", sequence "+ sequenceName, sessionName);
			executeAllAndWait(thawSplitters);
			//this step won't run until all the above threads have completed
			Log.keyEvent(this, METHOD, 
					"******completed "+ thawSplitters.size() +" threads with action="+ DriverAction.PREPARE_THAW_CCWS 
							+" for session "+ sessionName +", sequence "+ sequenceName, sessionName);

			// now call IOS to process the resultant CCWBuffers
			results = sendCheckinThawToZos(flashSplitters, thawSplitters, sessionName, timestamp);
   	} catch (Throwable e) {
       	Log.exception(this, METHOD, e);
    } finally {
    	// The last running flash sets the executor to null, so the next flash lazily builds a
    	// fresh pool in getQueryDriverExecutorService.
    	synchronized (this) {
    		// Only the flash that brings the count to zero tears the pool down; an overlapping
    		// flash keeps using it.
    		if (--activeFlashCount == 0) {
    			shutdown();
    		}
    	}
    }
		
		return results;
    }

    /**
     * Builds one hardware group per splitter and returns the message results. Flash groups take
     * indices 0 to F-1 and thaw groups F to F+T-1; with 3 flash and 2 thaw splitters there are 5
     * groups, and the thaw groups sit at 3 and 4. Every array below is indexed by that group
     * number.
     */
    private CmdResult[] sendCheckinThawToZos(ArrayList<DriverSplitter> flashDriverList, 
    										ArrayList<DriverSplitter> thawDriverList,
    										String sessionName, String timestamp) {
		final String METHOD = "sendCheckinThawToZos";
		ArrayList<CmdResult> resultMessages = new ArrayList<CmdResult>();
		// prepare the ccws and the group descriptors for zos
		int numGroups = flashDriverList.size() + thawDriverList.size();
		CCWBuffer[] ccwGroups = new CCWBuffer[numGroups];
		String[] boxNames = new String[numGroups];
		int[] lss = new int[numGroups];
		int[][] volIDs = new int[numGroups][];
		DriverSplitter[] driverForGroup = new DriverSplitter[numGroups];
		// list of msgIDs for successful checkins and thaws
		String[] successMessages = new String[numGroups];
		CommandResult[] hwResult = null;

		int i = 0;
		boolean errorBuildingCCWs = false;
		ESSMgrInterface proxy = null;
		// Stops at the first splitter without a built buffer. One missing buffer cancels the whole
		// hardware call instead of sending a partial set of groups.
		for (DriverSplitter entry : flashDriverList) {
			CCWBuildBufferResult cbr = entry.getFlashCCW();
			boolean foundCCW = false;
			if (cbr != null) {
				CCWBufferResult br = cbr.getCcwBufferResult();
				if (br != null) {
					ccwGroups[i] = br.getCcwBuffersLocal();
					boxNames[i] = cbr.getSrcBox();
					lss[i] = cbr.getSrcLSS();
					volIDs[i] = cbr.getSrcCCAs();
                    driverForGroup[i] = entry;
                    successMessages[i] = "IWNR2016I"; // checkin message
                    foundCCW = true;
                    // the hardware proxy is taken from the first flash driver that has one
                    if (proxy == null) {
                    	ESSFCDriver driver = entry.getESSFCDriver();
                    	if (driver != null) {
                    		proxy = driver.hwGetProxy();
                    	}
                    }
                }
            }
            if (!foundCCW) {
            	errorBuildingCCWs = true;
                break;
            }
            i += 1;
        }
		for (DriverSplitter entry : thawDriverList) {
			CCWBuildBufferResult cbr = entry.getThawCCW();
			boolean foundCCW = false;
			if (cbr != null) {
				CCWBufferResult br = cbr.getCcwBufferResult();
				if (br != null) {
					ccwGroups[i] = br.getCcwBuffersLocal();
					boxNames[i] = cbr.getSrcBox();
					lss[i] = cbr.getSrcLSS();
					// Thaw groups carry no volume list, unlike flash groups, which pass their
					// source CCAs.
					volIDs[i] = null;
					driverForGroup[i] = entry;
                    successMessages[i] = "IWNR2015I"; // thaw message
                    foundCCW = true;
                }
            }
            if (!foundCCW) {
            	errorBuildingCCWs = true;
                break;
            }
            i += 1;
        }
		
		// If no flash group yielded a proxy, proxy stays null. The call below then throws a
		// NullPointerException, which hwProxyException maps to IWNR2310E.
		if (!errorBuildingCCWs) {
			try {
				Log.keyEvent(this, METHOD, 
						"******issuing Flash/Thaw to IOS for session "+ sessionName, sessionName);
				// All groups go out in one synchronous call, so flash and thaw for the whole
				// sequence are submitted together; the trailing argument is passed as 0.
				hwResult = proxy.invokeSyncPITCopyFreezeThawCommand(ccwGroups, boxNames, lss, volIDs, 0);
				Log.keyEvent(this, METHOD, 
						"******completed Flash/Thaw to IOS for session "+ sessionName, sessionName);
			} catch (Exception e) {
				HWException hwe = hwProxyException(e);
				Log.exception(this, METHOD, hwe);
				CmdResult cr = new CmdResult();
				cr.setMsgKey(hwe.msgID);
				resultMessages.add(cr);
			}
			
			if (hwResult == null) {
				// the hardware call failed; its error is already in resultMessages
			} else if (hwResult.length != ccwGroups.length) {
				resultMessages.add(new CmdResult("IWNR2769E",  new String[] {sessionName}));
				for (CommandResult result : hwResult) {
					resultMessages.add(result);
				}
			} else {
				resultMessages.addAll(processHWResult(hwResult, driverForGroup, sessionName, timestamp, successMessages));
			}
		} else {
			resultMessages.add(new CmdResult("IWNR2769E",  new String[] {sessionName}));
		}
		return resultMessages.toArray(new CmdResult[resultMessages.size()]);
	}

    /**
     * Walks the hardware results in step with driverList, so hwResults[g] belongs to driverList[g]
     * and successMessages[g]; the caller checks that the lengths match. A group result either
     * lists per-pair results, reports a command-level error, or reports plain success. Pairs that
     * are looked up are collected into allPairsProcessed and packaged with any unmatched or
     * command-level results.
     */
    private Collection<CmdResult> processHWResult(CommandResult[] hwResults, 
												DriverSplitter[] driverList, 
												String sessionName,
												String timestamp,
												String[] successMessages) {
		final String METHOD = "processHWResult";
		Log.entry(this, METHOD);
		
		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		ArrayList<PairExtended> allPairsProcessed = new ArrayList<PairExtended>();
		// Parsed once so that every pair message in this call carries the same time.
		Date cmdResultTimestamp = RMUtil.parseFormattedDate(timestamp);
		
		try {
			if (hwResults != null) {
				int groupNum = 0;
				for (CommandResult hwResult : hwResults) {
					ArrayList<PairExtended> pairsInDriver = new ArrayList<PairExtended>();
					// A nested result array means the hardware reported each pair separately.
					if (hwResult.getTheResults() != null) {
						boolean somePairsFlashedSuccessfully = false;
						int resultLength = hwResult.getTheResults().length;
						CommandResult[] theResults = hwResult.getTheResults();

						// here, we go through the list of resultsList per driver cgInfo
						for (int i = 0; i < resultLength; i++) {
							StringBuffer text = new StringBuffer();
							text.append("Results for pair: ");
							text.append(theResults[i].getStorageIdentifier().toString()).append(" ");
							text.append(theResults[i].getMsgKey()).append(" ");
							text.append("rc = ").append(Integer.toString(theResults[i].getCommandReturnCode())).append(" ");
							text.append("inserts = ").append(Arrays.toString(theResults[i].getInserts()));
							Log.info(this, "copyCmd", text.toString());
							// map the mapped volume to the one in the pair
							String key = theResults[i].getStorageIdentifier().toString();
							// this next will get the pair as it was before we started
							PairExtended pair =
								driverList[groupNum].getFlashCCW().getSourceIDMapToPairLocal().get(key);

							if (pair != null) {
								allPairsProcessed.add(pair);
								pairsInDriver.add(pair);
								// Any result type other than INFO counts as a failure for this
								// pair.
								if (theResults[i].getResultType() != CmdResult.INFO) {
									pair.setNewPendingState("");	// always reset this
									byte[] sense = theResults[i].getByteArrayReturnInfo();
									if (sense != null) {
										// check for specific errors
										String hexStrByteNine = null;
										String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
										Log.debug(this, "copyCmd","Sense data was returned for this pair." + completeSenseStr);
										//set sense only if it is not a specially defined sense
										String hexStrCode = null;
										try {
											ControlUnitSense sd = new ControlUnitSense(sense);
											// The reason code is shown as hex and then zero-filled
											// to four characters; for example, code 31 becomes
											// "1f" before filling.
											int code = sd.getReasonCode();
											hexStrByteNine = SenseHelper.getHexStrByteNineOrNull(sd);
											hexStrCode = Integer.toHexString(code);
											hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
										}  catch (UnknownSenseFormatException e) {
											Log.exception(this, "copyCmd", e);
											hexStrCode = completeSenseStr;
										} catch (IllegalArgumentException iae) {
											// parse error -- hope it's ok and just simple hex string
											if (completeSenseStr.startsWith("ecfedcad")) {
												hexStrCode = completeSenseStr.substring(9, 17);
											} else {
												hexStrCode = completeSenseStr;
											}
										}
										// The message is chosen in this order: a byte-nine value
										// gives IWNR2114E with both codes; otherwise a long-busy
										// sense gives IWNR2117E; anything else gives IWNR2108E
										// with the code string.
										if (null != hexStrByteNine) {
											pair.setNewMsgIDWithHWReturnCode(
													"IWNR2114E",
													cmdResultTimestamp,
													hexStrCode,
													hexStrByteNine);
										} else if(SenseHelper.isLongBusy(sense)){
											pair.setNewMsgIDWithHWReturnCode(
													"IWNR2117E",
													cmdResultTimestamp,
													"");
										} else {
											pair.setNewMsgIDWithHWReturnCode(
													"IWNR2108E",
													cmdResultTimestamp,
													hexStrCode);
										}
									} else {
										Log.debug(this, "copyCmd","There was no sense data for the pair, using Command Return Code, which is " + theResults[i].getCommandReturnCode());
										// Without sense data the numeric command return code is
										// reported in its place.
										pair.setNewMsgIDWithHWReturnCode(
												"IWNR2108E",
												cmdResultTimestamp,
												Integer.toString(theResults[i].getCommandReturnCode()));
									}
									// A failed pair's timestamp is cleared, while a successful
									// pair's timestamp is set to the flash timestamp.
									pair.setNewTimestamp("");
									
								} else {  // Pair was successfully flashed
									pair.setNewMsgID(successMessages[groupNum], cmdResultTimestamp);
									pair.setNewIsShadowing(true);
									pair.setNewIsNew(false);
									pair.setNewDirection(true);
									pair.setNewPendingState("");  // always reset this
									pair.setNewIsConsistent(true);
									pair.setNewTimestamp(timestamp);
									pair.setNewState("Target Available");
									somePairsFlashedSuccessfully = true;
								}
							} else {
								// got a pair that we don't know anything about...log it
								Log.error(this, "copyCmd", "ERROR: HWLayer returned an unknown pair.");
								allResults.add(theResults[i]);
							}
						}
						// Failures while persisting one group are logged here, so the remaining
						// groups are still processed.
						try {
							ESSFCDriver driver = driverList[groupNum].getESSFCDriver();
							if (driver != null) {
								driver.updatePairsInDB(pairsInDriver);
								driver.updateCopyModesSelectivley(driverList[groupNum].getFlashFlags(), pairsInDriver);
							}
							// The driver record is saved only when at least one of its pairs
							// succeeded; failed-only groups update their pairs but leave the
							// driver unsaved.
							if (somePairsFlashedSuccessfully) {
								driverList[groupNum].saveDriver();
							}
						} catch (Exception e) {
							Log.exception(this, METHOD, e);
						}
					} else if (hwResult.getResultType() != CmdResult.INFO) {
						//Looks like we have a COMMAND error
						CCWBuildBufferResult groupCCW = "IWNR2016I".equals(successMessages[groupNum])
								? driverList[groupNum].getFlashCCW() : driverList[groupNum].getThawCCW();
						String srcbox = groupCCW.getSrcBox();
						String lssInHex = "0x" + Integer.toHexString(groupCCW.getSrcLSS());
						allResults.add(
							new CmdResult("IWNR2753E", 
									new String[]{sessionName, srcbox, lssInHex}));
					} else {
						// flash was successful, set pairs to be processed and save them
						if ("IWNR2016I".equals(successMessages[groupNum])) {
							// if the flash was successful, the checkin was successful
							for (PairExtended pair : 
									driverList[groupNum].getFlashCCW().getSourceIDMapToPairLocal().values()) {
								if (pair != null) {
									pair.setNewMsgID(successMessages[groupNum], cmdResultTimestamp);
									pair.setNewIsShadowing(true);
									pair.setNewIsNew(false);
									pair.setNewDirection(true);
									pair.setNewPendingState("");  // always reset this
									pair.setNewIsConsistent(true);
									pair.setNewTimestamp(timestamp);
									pair.setNewState("Target Available");
									pairsInDriver.add(pair);
								}
							}
							ESSFCDriver driver = driverList[groupNum].getESSFCDriver();
							if (driver != null) {
								driver.updatePairsInDB(pairsInDriver);
								driver.updateCopyModesSelectivley(driverList[groupNum].getFlashFlags(), pairsInDriver);
							}
							driverList[groupNum].saveDriver();
						}
					}
					
					groupNum += 1;
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD);
		return ResultPackage.cmdExitListReturn(allPairsProcessed, false, allResults, cmdResultTimestamp);
	}

    /**
     * Maps a failed proxy call to a message: a NullPointerException gives IWNR2310E and any other
     * exception gives IWNR2311E.
     */
    public static HWException hwProxyException(Exception e) {
        Log.exception("ESSBaseDriver", "hwProxyException", e);

        String msgID = null;

        if(e instanceof NullPointerException) {
            msgID = "IWNR2310E";
        } else {
            msgID = "IWNR2311E";
        }

        HWException hwEx = new HWException(msgID);
        Log.exit("ESSBaseDriver", "hwProxyException");
        return hwEx;
    }

	private void setSplitterAction(Collection<DriverSplitter> splitters, DriverAction next) {
	    for (DriverSplitter splitter : splitters) {
	    	splitter.setAction(next);
	    }
    	return;
	}

	/**
	 * invokeAll returns only after every task has completed, so the get loop does not wait
	 * further; it only reports tasks that threw. call() catches Exception itself, so only an Error
	 * would arrive here as an ExecutionException.
	 */
	private void executeAllAndWait(Collection<DriverSplitter> ds)
	throws RMOperationFatalException {
			final String METHOD = "executeAllAndWait";

			//for every splitter, call() will be executed on a separate threads, but execution from within the
			//thread pool is at an undetermined time and sequence
			List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();

			try {
				splitterFutures = getQueryDriverExecutorService().invokeAll(ds);
			} catch (InterruptedException ie) {
				Log.exception(this, "runOperation", ie);
				Thread.currentThread().interrupt();
			} catch (IllegalStateException ise) {
				//this will happen if there is no splitter executor or if the splitter executor is shutdown
				Log.exception(this, METHOD, ise);
				throw new RMOperationFatalException();
			}

			//this next method waits for all threads to complete before proceeding
			for (Future<Void> future : splitterFutures) {
				try {
					future.get();
				} catch (InterruptedException ie) {
					Log.exception(this, "runOperation", ie);
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					Log.exception(this, "runOperation", e);
				}
			}
		}

    /**
     * Uses the same lock as activeFlashCount and shutdown, so a pool cannot be built while another
     * thread is nulling it.
     */
    private synchronized ExecutorService getQueryDriverExecutorService() {
		if (queryDriverExecutorService == null) {
			initQueryDriverThreadPool();

			// still NULL?
			if (queryDriverExecutorService == null) {
				// initQueryDriverThreadPool logs and swallows its own failures, so this check is
				// the only way a failed build reaches the caller.
				throw new IllegalStateException("Executor Service is null");
			}
		}

		return queryDriverExecutorService;
	}

	/*
	 *  Initialize the query driver thread pool
	 */
	private synchronized void initQueryDriverThreadPool() {
		Log.trace(this, "initQueryDriverThreadPool", "thread pool is being initialized");
		try {
			if (queryDriverExecutorService == null) {
				// Core size equals max size and the queue is unbounded, so up to
				// MAX_THREADPOOL_SIZE splitters run at once and the rest wait in the queue.
				queryDriverExecutorService = new ThreadPoolExecutor(
						MAX_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE,
						SPLITTER_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<Runnable>());
				// Lets even core threads exit after SPLITTER_THREADPOOL_TIMEOUT of idleness, so an
				// unused pool holds no threads.
				queryDriverExecutorService.allowCoreThreadTimeOut(true);
			}
		} catch (Exception e) {
			Log.exception(this, "initQueryDriverThreadPool", e);
		}
	}

	/*
	 * Shutdown the query driver thread pool
	 */
	private synchronized void shutdownQueryDriverThreadPool() {
		Log.trace(this, "shutdownQueryDriverThreadPool", "thread pool is being shutdown");
		try {
			if(queryDriverExecutorService != null) {
				// shutdown() lets tasks already submitted finish but accepts no new ones.
				queryDriverExecutorService.shutdown();
			}
		} catch (Exception e) {
			Log.exception(this, "shutdownQueryDriverThreadPool", e);
		}
		// Cleared even if shutdown threw, so the next call to getQueryDriverExecutorService always
		// builds a fresh pool.
		queryDriverExecutorService = null;
	}

	public void shutdown() {
		shutdownQueryDriverThreadPool();
	}
	
	public void startup() {
	}

	/**
	 * Protected so a subclass can supply drivers from another source; the repository method takes
	 * the sequence before the session.
	 */
	protected Collection<DriverLocal> findDrivers(String sessionName, String sequenceName) {
		return Repository.driver.findDriversBySequence(sequenceName, sessionName);
	}

	/**
	 * One unit of pool work for a single driver. It holds the inputs for both prep steps and
	 * stores the buffer result of whichever action it runs. The results are read by the flash
	 * thread only after executeAllAndWait returns.
	 */
	private class DriverSplitter implements Callable<Void> {
		String sessionName = null;
	    DriverLocal driver = null;
		ESSFCDriver dc = null;
		CmdFlags flashFlags = null;
		CmdFlags thawFlags = null;
		String timestamp =null;

	    DriverAction action = DriverAction.PREPARE_FLASH_CCWS; //default
	    private CCWBuildBufferResult flashCCW = null;
	    private CCWBuildBufferResult thawCCW = null;

	    DriverSplitter(String sessionName, DriverLocal driver,
	    					CmdFlags flashFlags, CmdFlags thawFlags, String timestamp) {
			final String METHOD = "<init>";
	    	// driver must be non-null here, since its name is read before any field is set.
	    	Log.entry(this, METHOD, sessionName +","+ driver.getDriverName());
	    	this.sessionName = sessionName;
	        this.driver = driver;
	        setFlashFlags(flashFlags);
	        setThawFlags(thawFlags);
	        setTimestamp(timestamp);
	        setESSFCDriver(); //from driver class cgInfo
			Log.exit(this, METHOD, sessionName);
		}
	    
	    @Override
	    public Void call() 
		throws Exception {
			final String METHOD = "call";
			Log.entry(this, METHOD, "calling DriverSplitter with action "+ action 
									+" for session "+ sessionName +" and driver "+ driver.getDriverName());
	        try {
	            // Each action writes only its own result field, so one splitter running one action
	            // leaves the other field null.
	            switch (action) {
	                case PREPARE_FLASH_CCWS: {
						Log.trace(this, METHOD, "PREPARING FLASH CCWS");
						CmdResult[] flashResults = getESSFCDriver().prepFlash(getFlashFlags(), getTimestamp());
						// we should just be getting one result here, but let's deal if we get more
						for (CmdResult result : flashResults) {
							if (result instanceof CCWBuildBufferResult) {
								setFlashCCW((CCWBuildBufferResult)result);
							}
						}
	                	break;
	                }
	                case PREPARE_THAW_CCWS: {
						Log.trace(this, METHOD, "PREPARING THAW CCWS");
						CmdResult[] thawResults = getESSFCDriver().prepThaw(getThawFlags(), getTimestamp());
						// we should just be getting one result here, but let's deal if we get more
						for (CmdResult result : thawResults) {
							if (result instanceof CCWBuildBufferResult) {
								setThawCCW((CCWBuildBufferResult)result);
							}
						}
	                	break;
	                }
	                default:
	                	break;
	            }
	        } catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
	        
	        return null;
	
	    }

	    /**
	     * Leaves dc null when cgInfo is not an ESSFCDriver; getESSFCDriver then returns null to
	     * every caller.
	     */
	    private void setESSFCDriver() {
	    	DriverControl dc = driver.getCgInfo();
	    	if (dc instanceof ESSFCDriver) {
		    	this.dc = (ESSFCDriver)dc;
	    	}
		}

		/**
		 * Persists both the DriverLocal record and its ESSFCDriver state, which may be null,
		 * through SessionMgr.
		 */
		public void saveDriver() {
			final String METHOD = "saveDriver";
			Log.debug(this, METHOD, "saving driver "+ getDriver().getDriverName());
			SessionMgr.saveDriver(getDriver(), getDc());
		}

		private ESSFCDriver getESSFCDriver() {
			return dc;
		}

		public void setAction(DriverAction action) {
	        this.action = action;
	    }

		public CCWBuildBufferResult getFlashCCW() {
	        return flashCCW;
	    }

		private void setFlashCCW(CCWBuildBufferResult flashCCW) {
	        this.flashCCW = flashCCW;
	    }

	    public CCWBuildBufferResult getThawCCW() {
	        return thawCCW;
	    }

	    private void setThawCCW(CCWBuildBufferResult thawCCW) {
	        this.thawCCW = thawCCW;
	    }

	    private CmdFlags getFlashFlags() {
			return flashFlags;
		}

		private void setFlashFlags(CmdFlags flashFlags) {
			this.flashFlags = flashFlags;
		}

		private CmdFlags getThawFlags() {
			return thawFlags;
		}

		private void setThawFlags(CmdFlags thawFlags) {
			this.thawFlags = thawFlags;
		}

		private String getTimestamp() {
			return timestamp;
		}

		private void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		private DriverLocal getDriver() {
			return driver;
		}

		private ESSFCDriver getDc() {
			return dc;
		}
		
	}


}
