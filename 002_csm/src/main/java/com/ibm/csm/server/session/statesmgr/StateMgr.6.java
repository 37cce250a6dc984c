package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.OpenswapHelper;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.util.thread.WorkerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class StateMgr implements SessionStateManager, StateChangeEventListener {
	private String sessionName = null;
	private CopyRules copyRules;
	protected ChangeRecordingSessionData sessionData;
	private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>(); // key = seq name, value = sequence wrapper objects
	
	/**
	 * One static pool, shared by all StateMgr instances, runs immediate events and startup
	 * handlers.
	 */
	private static ThreadService eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);
	
	/** key = sequence name, value = swap engine for that sequence */
	private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();
	private EventHandler unexpectedSuspendWorkThrd = null;
	
	public boolean isZOSHyperSwapSet(String sequenceName) {
		HyperswapOptions option;
		option = (HyperswapOptions) getCopyRules().getOptions().get("HYPERSWAP");
		// If there is no session-wide HYPERSWAP option, fall back to a per-sequence key formed by
		// plain concatenation, e.g. sequence "H1-H2" gives "HYPERSWAPH1-H2".
		if(option == null )
			option = (HyperswapOptions) this.copyRules.getOptions().get("HYPERSWAP" + sequenceName);
		return isZOSHyperSwap(option);
	}
	
	public boolean isZOSHardenedFreezeSet(String sequenceName) {
		CopyRules cr = getCopyRules();
		// Each missing link (copy rules, options table, manager, option) answers false rather than
		// throwing.
		if(cr == null)
			return false;
		Hashtable<String, Options> table = cr.getOptions();
		if(table == null)
			return false;
		ZOSHyperswapManager zoshm = CSM.getZoshm();
		if(zoshm == null)
			return false;
		ZOSHardenedFreezeOption zosHFOpt = zoshm.getHardenedFreezeOptions(this, sequenceName);
		if(zosHFOpt == null)
			return false;
		else
			return zosHFOpt.isSet();
	}
	
	public Collection<SwapEngine> getAllSwapEngines(){
		ArrayList<SwapEngine> swapEngines = new ArrayList<SwapEngine>();
		CopyRules rules = getCopyRules();
		// A sequence adds its engine if it is hyperswapable or, failing that, a hardened-freeze
		// sequence. Because of the else-if, it adds at most one engine per sequence.
		for (Sequence sequence : rules.getSequences().values()) {
			if (sequence.isHyperswapable()) {
				SwapEngine engine = getSwapEngine(sequence.getName());
				swapEngines.add(engine);
			} else if (isZOSHFSequence(sequence)) {
				SwapEngine engine = getSwapEngine(sequence.getName());
				swapEngines.add(engine);
			}
		}
		return swapEngines;
	}
	
	/**
	 * Ascertain if the given sequence is a Z/OS Hardened Freeze sequence
	 * 
	 * @param sequence
	 * @return true, if the sequence is a hardened freeze sequence; false, otherwise
	 */
	private boolean isZOSHFSequence(Sequence sequence) {
		// Only sequences of internal type MM qualify, and only when the session-wide "Hardened
		// Freeze" option is present and set.
		if(!"MM".equals(sequence.getInternalSeqType())){
			return false;
		}
		ZOSHardenedFreezeOption option = (ZOSHardenedFreezeOption) getCopyRules().getOptions().get("Hardened Freeze");
		if(option == null || !option.isSet()) {
			return false;
		}
		
		return true;
	}
	
	public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) {
		String sessionName = getSessionName();
		// This manager always answers snap group commands with the error IWNR1318E, naming the
		// command, session and copy rules.
		RMCmdResult result =  new RMCmdResult(
				"IWNR1318E", 
				new String[] { context.getCommand(), sessionName, getCopyRules().getName() });
				
		result.setSession(sessionName);
		return result;
	}
	public SnapshotInfo getSnapshotInfo(String groupName) {
		// Always reports an invalid session type, whatever the group name.
		return SnapshotInfo.invalidSessionType(getSessionName(), getCopyRules()).build();
	}
	
	/**
	 * Run the given hyperswap action.
	 * 
	 * @param action
	 * @param cmdDate the date the command was received
	 */
	public CmdResult runHyperswapAction(HyperswapAction action, Date cmdDate) {
		
		String METHOD = "runHyperswapAction";
		RMLog.log.entry(this, METHOD);
		
		// The result stays null for LOAD_ASYNC, unknown actions, TA removal outside Target
		// Available, and a suspend with no configuration loaded.
		CmdResult result = null;
		// The engine is looked up before dispatch, even for actions that never use it.
		SwapEngine engine = getSwapEngine(action.getSequenceName());
		StatusMessage statusMessage = StatusMessageFactory.getHyperswapStatusMessge(action, getSessionName());
		try {
			if(statusMessage != null ) {
				// The status message is shown only while the action runs. The finally block
				// removes it even when the engine throws.
				addStatusMessage(statusMessage);
			}
			RMLog.log.trace(this, METHOD, " ********************  Running Hyperswap Action " + action.getName() + "  ************************");
			
			if (action.getName().equals("Remove TA Inconsistent Pairs")){
                if (getState().equals("Target Available")){
                	result = removeTargetAvailableInconsistentPairs(action.getSequenceName());
                }
                else {
                		RMLog.log.info(this, METHOD, "Session state is not Target Available.");
                }
            } 
			else if (action.getName().equals("hyperswap")) {
				
				result = engine.swap(cmdDate);
			} 
			else if (action.getName().equals("Purge Action")) {
				result = engine.purge();
			}
			else if (action.getName().equals("CRITICAL_PURGE")) {
				result = engine.criticalPurge(action.isForce());
			}
			else if (action.getName().equals("LOAD_TEST")) {
				result = engine.loadTest();
			}
			else if (action.getName().equals("LOAD_ASYNC")) {
				engine.asyncLoadOnStart();
			}
			else if (action.getName().equals("LOAD")) {
				result = engine.loadOnStart(action.isForce());
			} 
			else if (action.getName().equals("RELOAD")) {
				result = engine.reload(action.isForce());
			}
			else if (action.getName().equals("SUSPEND")) {
				// A suspend is sent through the engine only after some configuration has been
				// loaded for the sequence. Otherwise it is only logged.
				if(hasAnyConfigBeenLoaded(action.getSequenceName())) {
					result = engine.suspend(cmdDate);
				} else {
					Log.warning(this, METHOD, "No configuration has been loaded...do not issue suspend through the HS manager");
				}
			} else {
				RMLog.log.warning(this, METHOD, "UNKNOWN HYPERSWAP ACTION: " + action.getName());
			}
		} finally {
			RMLog.log.trace(this, METHOD, " ********************  Done Running Hyperswap Action " + action.getName() + "  ************************");
			if(statusMessage != null) {
				removeStatusMessage(statusMessage);
			}
		}
		RMLog.log.exit(this, METHOD);
		return result;
	}
	
	/**
	 * Remove the copy sets of all inconsistent pairs in the Target Available state
	 */
	protected RMCmdResult removeTargetAvailableInconsistentPairs(String sequenceName) {
		
		// Uses the sessionName field, not a parameter. Only pairs of this sequence in Target
		// Available whose consistency flag is false are removed.
		Collection<PairLocal> targetAvailablePairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Target Available");
		Collection<PairLocal> targetAvailableInconsistentPairs = new ArrayList<PairLocal>();
		
		for(PairLocal pair: targetAvailablePairs) {
			if(!pair.getIsConsistent()) {
				targetAvailableInconsistentPairs.add(pair);
			}
		}
		
		// With nothing to remove, null is returned and destroyCopyset is not called.
		if(targetAvailableInconsistentPairs.isEmpty()) {
			exit(this, "removeTargetAvailableInconsistentPairs", "No pairs to remove.");
			return null;
		}
		
		// Add the CSID to the list of copy sets that need to be removed.
		Collection<String> copySetsToRemove = new ArrayList<String>();
		for(PairLocal pair : targetAvailableInconsistentPairs) {
			copySetsToRemove.add(pair.getCopysetID());
		}
		
		SessionMgr mgr = getSessionMgr();
		
		return mgr.destroyCopyset(sessionName, copySetsToRemove.toArray(new String[0]), true, false, null);
	}

	public boolean isExceptionFound() {
		return getSessionData().isErrorFound();
	}

	public boolean isRecoverable() {
		return getSessionData().isRecoverable();
	}

	public boolean isShadowing() {
		return getSessionData().isShadowing();
	}
	
	protected ChangeRecordingSessionData getSessionData() {
		return this.sessionData;
	}
	
	/**
	 * Get the current visible SequenceInfo objects
	 */
	public SequenceInfo[] getSequences(){
		ArrayList<SequenceInfo> visibleSeqs = new ArrayList<SequenceInfo>();
		for(SequenceWrapper seqWrapper : this.sequences.values()){
			SequenceInfo seq = seqWrapper.getSequenceInfo();
			// Only sequences with visibility 0 are returned. Every wrapped sequence name must
			// resolve in the copy rules.
			if (this.getCopyRules().getSequence(seq.getSequenceName()).getVisibility() == 0){
				visibleSeqs.add(seq);
			}
		}
		return visibleSeqs.toArray(new SequenceInfo[0]);
	}
	
	/**
	 * The state, production role, event name and sequence name at the time an event was processed
	 */
	private static class LastProcessedEvent{
		private String stateWhenProcessed = NONE;
		private String productionRoleWhenProcessed = NONE;
		private String eventNameWhenProcessed = NONE;
		private String sequenceNameWhenProcessed = NONE;

		public static final String NONE = "none";
		LastProcessedEvent(){
			RMLog.log.entry(this, "LastProcessedEvent()", "clear last processed event");
		}
		/**
		 * Constructor
		 */
		LastProcessedEvent(String stateWhenProcessed, String productionRoleWhenProcessed, String eventNameWhenProcessed, String sequenceNameWhenProcessed){
			setStateWhenProcessed(stateWhenProcessed);
			setProductionRoleWhenProcessed(productionRoleWhenProcessed);
			setEventNameWhenProcessed(eventNameWhenProcessed);
			setSequenceNameWhenProcessed(sequenceNameWhenProcessed);
		}
		private void setStateWhenProcessed(String stateWhenProcessed) {
			// Null is stored as NONE so that equals, hashCode and toString never see a null field.
			if(stateWhenProcessed != null){
				this.stateWhenProcessed = stateWhenProcessed;
			} else {
				this.stateWhenProcessed = NONE;
			}
		}
		private void setProductionRoleWhenProcessed(String productionRoleWhenProcessed) {
			if(productionRoleWhenProcessed != null){
				this.productionRoleWhenProcessed = productionRoleWhenProcessed;
			} else {
				this.productionRoleWhenProcessed = NONE;
			}
		}
		private void setEventNameWhenProcessed(String eventNameWhenProcessed) {
			if(eventNameWhenProcessed != null){
				this.eventNameWhenProcessed = eventNameWhenProcessed;
			} else {
				this.eventNameWhenProcessed = NONE;
			}
		}
		private void setSequenceNameWhenProcessed(String sequenceNameWhenProcessed) {
			if(sequenceNameWhenProcessed != null){
				this.sequenceNameWhenProcessed = sequenceNameWhenProcessed;
			} else {
				this.sequenceNameWhenProcessed = NONE;
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("stateWhenProcessed: ").append(stateWhenProcessed);
			sb.append(" productionRoleWhenProcessed: ").append(productionRoleWhenProcessed);
			sb.append(" eventNameWhenProcessed: ").append(eventNameWhenProcessed);
			sb.append(" sequenceNameWhenProcessed: ").append(sequenceNameWhenProcessed);
			return sb.toString();
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode(){
			final int prime = 31;
			// The setters replace null with NONE, so all four fields are non-null here and in
			// isSameAs. This hash uses the same four fields that equals compares.
			return (stateWhenProcessed.hashCode() * prime + productionRoleWhenProcessed.hashCode() * prime)
					* eventNameWhenProcessed.hashCode() * prime + sequenceNameWhenProcessed.hashCode();
		}
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj){
			if (this == obj) {
				return true;
			}
			if (obj instanceof LastProcessedEvent == false){
				return false;
			}
			// Two events are equal only when state, production role, event name and sequence name
			// all match.
			LastProcessedEvent lpe = (LastProcessedEvent)obj;
			return isSameAs(lpe);
		}
		
		/**
		 * Ascertain if the event is the same as the last processed event.
		 */
		private boolean isSameAs(LastProcessedEvent lpe) {
			String METHOD = "isSameAs";
			RMLog.log.trace(this, METHOD, "New event: " + lpe.toString());
			RMLog.log.trace(this, METHOD, "Last event: " + this.toString());
			try {
				if (!lpe.stateWhenProcessed.equals(this.stateWhenProcessed)){
					return false;
				}
				if (!lpe.productionRoleWhenProcessed.equals(this.productionRoleWhenProcessed)){
					return false;
				}
				if (!lpe.eventNameWhenProcessed.equals(this.eventNameWhenProcessed)){
					return false;
				}
				if (!lpe.sequenceNameWhenProcessed.equals(this.sequenceNameWhenProcessed)){
					return false;
				}
				return true;
			} catch (Exception e) {
				RMLog.log.exception(this, METHOD, e);
				return false;
			}
		}
	}

	/**
	 * Run the event after the time delay
	 *
	 */
	private class EventHandler implements Work {
		DriverLocal driver;
		PairLocal pair;
		StateChangeEvent driverEvent;
		SchedulerService scheduler = null;
		boolean unexpectedSuspendEvent = false;
		
		/**
		 * @param pair
		 * @param driver
		 * @param driverEvent
		 * @param haveSessionLock does this EventHandler hold the session lock?
		 */
		EventHandler(PairLocal pair, DriverLocal driver, StateChangeEvent driverEvent, boolean haveSessionLock){
			final String METHOD = "EventHandler(contructor";
			RMLog.log.entry("EventHandler", METHOD);
			
			this.driver = driver;
			this.pair = pair;
			this.driverEvent = driverEvent;
			RMLog.log.exit("EventHandler", "EventHandler(contructor)");
		}
		
		public void start (){
			int delay = this.driverEvent.getDelayTime();
			// A delay of zero runs the event at once on the shared pool. Any other value goes
			// through the scheduler.
			if ( delay == 0){
				// No delay so just run it
				eventThreadPool.addWork(this);
			} else {
				// the scheduler service is used for delayed processing
				if (this.scheduler==null){
					this.scheduler = SchedulerService.getScheduler("CSMSRV");
				}
				
				// Create execution date
				Date startTime = new Date(System.currentTimeMillis() + ((long)delay*1000));
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())){
					// Only one unexpected-suspend event may be pending per session at a time.
					// While the slot is taken, later unexpected-suspend events are dropped here
					// and never scheduled, not queued behind it.
					if (unexpectedSuspendWorkThrd == null){
						// only accept one unexpected suspend process at a time. 
						unexpectedSuspendWorkThrd = this;
						this.scheduler.schedule(unexpectedSuspendWorkThrd, startTime, true);
						unexpectedSuspendEvent = true;
					}
				}else{
					this.scheduler.schedule(this, startTime, true);
				}
			}
		}
		
		public void work(){
			final String METHOD = "run";
			RMLog.log.entry("EventHandler", METHOD);
			try{
				if (unexpectedSuspendEvent){
					// The slot is freed before processEvent runs, so a new unexpected suspend can
					// be scheduled while this one is still being processed, and the slot stays
					// free even if processing throws.
					unexpectedSuspendWorkThrd = null;
					unexpectedSuspendEvent = false;
				}
				processEvent(this.pair, this.driver, this.driverEvent, false);
			} catch (SessionLockExistsException e){
				RMLog.log.exception(this, "exception", e);
			}
			RMLog.log.exit("EventHandler", "run");
		}
	}
	
	//===========================================================================
	// Server startup statechecks...
	//===========================================================================
	
	/**
	 * this provides a delayed startup of statechecks when the server starts
	 * on return from the asynchronous startup statecheck thread.
	 */
	private class StartupHandler implements Work {
		String sessionName;
		
		StartupHandler(String sessionName){
			entry(this, "StartupHandler(contructor)");
			
			this.sessionName = sessionName;
			// Constructing a StartupHandler queues it right away. There is no separate start call.
			eventThreadPool.addWork(this);
			
			exit(this, "StartupHandler(contructor)");
		}
		
		private void delayStartupStatechecks(){
			try {	
				/**
				 * If there is a delay interval in seconds set for the statechecks on startup, then wait ...
				 */
				int secondsToDelay = CSMConfiguration.get("csm.server.startup.statechecks.DelayInSeconds", 0);
				RMLog.log.debug(this, "delayStartupStatechecks", "secondsToDelay = "+secondsToDelay);
				// The default is 0, and zero or negative means no wait. The value is widened to
				// long before multiplying by 1000.
				if(secondsToDelay <= 0) 
					return;
				
				RMLog.log.info(this, "delayStartupStatechecks", "Waiting "+secondsToDelay+" seconds to do statechecks...");
				Thread.sleep((long) secondsToDelay * 1000);
			
			}catch(Throwable t){
				RMLog.log.exception(this,"delayStartupStatechecks",t);
			}
		}
		
		public void work(){
			final String METHOD = "work";
			entry(this, METHOD);
			
			try{
				// get the current session state
				updateStateMgrInformation(true, true);
				
				delayStartupStatechecks();
				
				Collection<DriverLocal> driverCollection = Repository.driver.findDriverLocalsBySession(this.sessionName);
				// With no drivers, the state checks and startup thread actions are skipped. The
				// openswap statecheck, progress monitors and path warning update after the try
				// still run.
				if(driverCollection.size() > 0) {
					Iterator<DriverLocal> drivers = driverCollection.iterator();
					RunDriverStateCheck[] stateChecks = new RunDriverStateCheck[driverCollection.size()];
					int x = 0;
					while (drivers.hasNext()) {
						DriverLocal driver = drivers.next();
						// start the driver state check..
						stateChecks[x] = new RunDriverStateCheck(driver);
						x++;
					}
					/**
					 * When we get here, all driver state checks have started. Wait now for them all to complete...
					 */
					trace(this, METHOD, "==RunDriverStateCheck== waiting for the startup statechecks to complete for session "+getSessionName());
					for(RunDriverStateCheck stateCheckThread : stateChecks) {
						try {
							// A failure while waiting on one check is logged, and the remaining
							// checks are still waited on.
							stateCheckThread.waitForComplete();
						} catch(Exception ie) {
							Log.exception(this,METHOD, ie);
						}
					}
					trace(this, METHOD, "==RunDriverStateCheck== all startup state checks have completed for session "+getSessionName());
					
					// get the current session state
					updateStateMgrInformation(true, false);
					
					// after issuing all of the state checks, we must look for any thread actions that need to be kicked off. The ones that need to be kicked off gcmodeonly...etc
					State currState = getCopyRules().getState(getState(), getProductionRole()); // get the current state for this session...
					if ( currState != null ){
						// check for thread actions to run on "startup" of the server
						for (ThreadAction action : currState.getThreadActionsForServerStartup()){
							UserCommand.CmdConditional[] conditions = action.getConditions();
							boolean createThread = true;
							// Only the four GC-only-mode conditions can change createThread. A
							// listed sequence in GC-only mode suppresses the thread.
							for ( UserCommand.CmdConditional condition : conditions ){
								Log.debug(this, "work", "checking conditions: "+condition);
								switch(condition){
								case H1J3_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H1-J3");
									break;
								case H2J3_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H2-J3");
									break;
								case H3J1_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H3-J1");
									break;
								case H4J1_GCONLYMODE_IS_DISABLED:
									createThread = !isSequenceGCModeOnly("H4-J1");
									break;
								default:
									// nothing
								} 
							}
							
							if (createThread){
								trace(this, "work", "Found a Thread Action that needs to be run based off the session state");
								ProcessorHelper.runThreadAction(this.sessionName, action);
							}
						}
					}
				}
			} catch (Throwable e) {
				Log.exception(this, "exception doing statechecks on startup", e);
			}
			// This runs outside the try, so it happens even when the startup statechecks threw.
			StateMgr stateMgr = getStateMgr(this.sessionName);
			if (stateMgr != null) {
				OpenswapHelper.getInstance().runStateCheck(stateMgr);
			}
			
			startupProgressMonitors();
			
			//set sequence status when rm server started
			updatePathWarningStatus();
			
			exit(this, METHOD);
		}
	}
	
	/**
	 * This is the server startup driver statecheck thread. We need to wait until all of the driver statechecks 
	 * have completed at startup before we can start the session state checks.   
	 */
	private class RunDriverStateCheck extends WorkerThread implements Work {
		DriverLocal driver = null;
		AtomicBoolean started = new AtomicBoolean(false);
		
		/**
		 * Constructor
		 */
		RunDriverStateCheck(DriverLocal driver){
			final String METHOD = "<init>";
			entry(this, METHOD, StateMgr.this.sessionName);
			this.driver = driver;
			// Driver state checks go to the CSMSRT pool, not the CSMSRV pool that runs
			// StartupHandler, which blocks below until they finish.
			ThreadService.getThreadService("CSMSRT", RMLog.log).addWork(this);
			exit(this, METHOD, StateMgr.this.sessionName);
		}
		
		/**
		 *  Perform the driver statecheck... 
		 */
		public void performWork(){
			final String METHOD = "performWork";
			// compareAndSet makes the driver state check run at most once, even if performWork is
			// invoked again.
			if(started.compareAndSet(false, true)) runStateCheck();
		}
		private void runStateCheck() {
			final String METHOD = "runStateCheck";
			try {
				// get the DriverControl Object
				DriverControl dc = driver.getCgInfo();
				// send the stateCheck to the driver
				dc.stateCheck();
			} catch(Exception e1) {
				Log.exception(this, METHOD, e1);
			}
		}
		
	}

	public void changeSessionStateAndProductionRole(String state, String prodRole, String operationOrEventName) {
		RMLog.log.entry(this, "changeSessionStateAndProductionRole()", state);
		// The production role is changed before the session state.
		changeProductionRole(prodRole, operationOrEventName);
		changeSessionState(state, false, operationOrEventName);
		RMLog.log.exit(this, "changeSessionStateAndProductionRole()");
	}
}
