package com.ibm.csm.server.session;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.BinarySessionOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CheckBinarySessionOptionAction;
import com.ibm.csm.common.policy.CheckIfHeartbeatOnAction;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.ForceStateMgrUpdateAction;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.IOSFlashAction;
import com.ibm.csm.common.policy.IOperation;
import com.ibm.csm.common.policy.NoOpAction;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.OperationAction;
import com.ibm.csm.common.policy.OperationBreakOnErrorAction;
import com.ibm.csm.common.policy.OperationBreakOnSuccessAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.StepBreakOnErrorAction;
import com.ibm.csm.common.policy.StepBreakOnInfoAction;
import com.ibm.csm.common.policy.StepBreakOnSuccessAction;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.OptionParameter;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.ClearStatusMessageAction;
import com.ibm.csm.common.policy.status.SetStatusMessageAction;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.diagnostics.DiagnosticsRunner;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SessionMgr implements SessionMgrInterface, CSMComponent
{
	
	/**
	 * Runs the operation's steps, starting at the step named by operation, and dispatches each
	 * action by type. Returns the merged results along with the names of other sessions touched by
	 * command drivers. Throws RMOperationFatalException when every driver with pairs fails a
	 * command action.
	 */
	protected OperationResult runOperation(StateMgr sessLocal, IOperation operation, Date cmdDate, boolean logMessages, Options options) throws RMOperationFatalException {
		final String METHOD = "runOperation";
		
		CopyRules rules = sessLocal.getCopyRules();
		String sessionName = sessLocal.getSessionName(); 
		
		Log.keyEntry("CmdProcessorBean", "runOperation for session " + sessionName, rules.getName()+" "+operation.getOperationName()+" "+operation.getStep()+" "+cmdDate, sessionName);
		boolean noPairs = false;
		boolean allDriversSkipped = true;
		boolean forceUpdateStateMgr = false;
		boolean breakOperation = false;

		/**
		 * Tells the session to send events when its state manager information is updated.
		 */
		boolean forceEvents = false;

		boolean startWasIssued = false;

		OperationResult opResult = new OperationResult(sessLocal.getSessionName());
		// When the local server is not active, nothing runs and an empty result is returned.
		if(!isLocalServerActive())
		{
			Log.keyExit("CmdProcessorBean", METHOD, sessionName); //$NON-NLS-1$

			return opResult;           // $ Nothing to Do !!
		}

		Operation op = rules.getOperation(operation.getOperationName());
		State sessState = rules.getState(sessLocal.getState(),sessLocal.getProductionRole());
		Log.keyEvent(this, METHOD, "Session State is " + sessLocal.getState() + " " + sessLocal.getProductionRole() + " - " + sessState.getDescription(), sessionName);

		int steploc = op.getStepLocation(operation.getStep());
		int numSteps = op.getNumSteps();
		Set<String>allSessionsModified = new HashSet<String>();
		allSessionsModified.add(sessLocal.getSessionName());

		boolean modifyStateIfProdRoleChanges = false;
		boolean stateHasBeenModified = false;
		String newStateName = null;

		Hashtable<String,String>stateChangeHash = getStateTransitions(operation,op);

		// Keeping the "complete" state lets a later production-role change apply the new state
		// together with the role.
		if ((stateChangeHash.size() > 0) && (stateChangeHash.containsKey("complete")))
		{
			modifyStateIfProdRoleChanges = true;
			newStateName = (String)stateChangeHash.get("complete");
		}

		// Steps before the requested one are never run. breakOperation ends this loop after the
		// current step.
		for (int i = steploc; i < numSteps && !breakOperation; i++)
		{
			Step step = op.getStepByNumber(i);
			int numActions = step.actions.size();
			Log.keyEvent(this, METHOD+" for session " + sessionName, " ---------------------  Runing Step |" + step.getName()+"| ----------------"+" number of actions is "+step.actions.size(), sessionName);
			for (int j = 0; j < numActions; j++)
			{
				Action currAction = (Action) step.getActionByNumber(j);
				Log.trace(this, METHOD, "Action class is a " + currAction.getClass());
				/*
				 * An action may be set to run only if a given sequence exists in the session
				 */
				if(currAction.getIfSequenceExists() != null)
				{
					// The sequence check runs before any action type is dispatched, so it applies
					// to every kind of action.
					SequenceInfo checkSeq = sessLocal.getSequenceInfo(currAction.getIfSequenceExists());
					Log.trace(this, METHOD, "check to see if sequence "+checkSeq+" exists in this session.");
					if(checkSeq == null)
					{
						Log.keyEvent(this, METHOD, "skipping action "+currAction.getClass()+" because sequence does not exist", sessionName);
						continue;
					}
				}

				/*
				 ********************************************************************************
							Normal commands
				 ********************************************************************************
				 */
				if (currAction instanceof CommandAction)
				{
					boolean isCmdActionError = false;
					boolean isCmdActionWarning = false;
					ArrayList<CmdResult> cmdActionResults = new ArrayList<CmdResult>();
					CommandAction currCmdAction = (CommandAction) currAction;
					Log.keyEvent(this, METHOD+" for session " + sessionName, " ********************  Running CmdAction " + currCmdAction.getCmdName()+" to sequence "+ currCmdAction.getSequenceName()+" ************************", sessionName);
					// Any command whose name starts with "start" counts as a start. This covers
					// the path-warning update at the end and the copy-type update below. Only the
					// exact name "start" forces the StateMgr update further down.
					boolean isStartCommand = currCmdAction.getCmdName().startsWith("start");
					if (isStartCommand)
					{
						startWasIssued = true;
					}
					// The retry load is updated only for a start command on a HyperSwap sequence.
					if (isHyperSwapSequence(sessLocal, currCmdAction.getSequenceName()) && isStartCommand)
					{
						CSM.getZoshm().updateRetryLoad(sessLocal.getSessionName(), currCmdAction.getSequenceName());
					}
					/*
					 * If a start is issued while the load status is LOAD SENT,
					 * reset the IOS state of the sequence to not loaded.
					 */
					if (isStartCommandAndLoadStatusIsLoadSent(currCmdAction, sessLocal))
					{
						sessLocal.setIOSStateToNotLoaded(currCmdAction.getSequenceName());
					}
					CmdFlags cmdFlags = currCmdAction.getInputParms(options);
					Log.trace(this, METHOD, "CmdAction's input parms: " + cmdFlags);
					boolean setStatusMessage = currCmdAction.isSetStatusMessage();
					/*
					 * Some COMMANDS will add an command in progress status message for the
					 * session.  If we have a status message returned, add it to the status
					 * message list for the StateMgr
					 */

					StatusMessage statusMessage = StatusMessageFactory.getStatusMessage(currCmdAction, cmdFlags);
					if (statusMessage != null && setStatusMessage)
					{
						Log.trace(this, METHOD, "Adding status message '" + statusMessage + "' to status messages for session "
								+ sessionName + " ...");
						statusMessage.setSessionName(sessionName);
						sessLocal.addStatusMessage(statusMessage);
					}

					Collection<DriverLocal> allDrivers = findAffectedDrivers(sessLocal,currCmdAction);

					/*
					 * Get all sessions affected by this command action
					 */
					for (DriverLocal driver : allDrivers)
					{
						allSessionsModified.add(driver.getSessionName());
					}

					int numDrivers = allDrivers.size();
					int numFailedDrivers=0;
					int numSkippedDrivers=0;
					int numDriversAlreadyStarted=0;
					Log.trace(this, METHOD, "Found "+allDrivers.size() +" drivers.");

					if(cmdFlags != null)
					{
						cmdFlags.clone();
						cmdFlags.setTimestamp();

						/**
						 * Add sequence number option to the cmd if required
						 * 
						 */
						if(cmdFlags.isOptionSet(ESSFCFlashCmdOption.FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER))
						{
							try
							{
								Date cmdResultTimestamp = new Date();
								// The sequence number is the current time in whole seconds since
								// the epoch, as a decimal string. For example, 1700000000123 ms
								// gives "1700000000". Commands issued within the same second get
								// the same number.
								int sequenceNum = (int)(cmdResultTimestamp.getTime()/1000);
								String seqStr = String.valueOf(sequenceNum);
								cmdFlags.setOptionParameterOnly(new OptionParameter(ESSFCFlashCmdOption.FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER, seqStr));
							}
							catch(Exception e)
							{
								Log.exception(this, METHOD, e);
							}
						}
					}

					// An already-started driver still gets a RunSplitter from the no-argument
					// constructor, so splitters keeps one entry per affected driver. Only the
					// other drivers get a splitter built with the driver, action, flags and date.
					Collection<RunSplitter> splitters = new ArrayList<RunSplitter>(allDrivers.size());
					for (DriverLocal drv : allDrivers)
					{
						Log.trace(this, METHOD, "setup runsplitter for driver "+drv.getDriverName()+" in session "+drv.getSessionName() + " and sequence " + drv.getSequenceName());
						RunSplitter rs = new RunSplitter();
						DriverControl dc = (DriverControl)drv.getCgInfo();
						if (currCmdAction.isCheckIfAlreadyStarted() && dc.checkIfAlreadyStarted())
						{
							Log.trace(this, METHOD, "driver "+drv.getDriverName()+" is already started");
							numSkippedDrivers = numSkippedDrivers + 1;
							numDriversAlreadyStarted = numDriversAlreadyStarted + 1;
						}
						else
						{
							rs = new RunSplitter(drv,currCmdAction,cmdFlags,cmdDate);
						}
						splitters.add(rs);
					}

					List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();

					try
					{
						splitterFutures = executeAll(currCmdAction, splitters);
					}
					catch (InterruptedException ie)
					{
						//CCM SHOULD NOT BE SENDING ANY STOP MESSAGES DUE TO AN INTERRUPTED EXCEPTION ON THE CALL TO GET TASK RESULTS SO JUST LOG
						Log.exception(this, METHOD, ie);
						Thread.currentThread().interrupt();
					}

					// Every future is waited on before any splitter is read. An interrupt is
					// logged and the thread's interrupt flag is set again, and the loop goes on to
					// the next future. A splitter left unfinished is then reported as an error
					// below.
					for (Future<Void> future : splitterFutures)
					{
						try
						{
							future.get();
						}
						catch (InterruptedException ie)
						{
							//CCM SHOULD NOT BE SENDING ANY STOP MESSAGES DUE TO AN INTERRUPTED EXCEPTION ON THE CALL TO GET TASK RESULTS SO JUST LOG
							Log.exception(this, METHOD, ie);
							Thread.currentThread().interrupt();
						}
						catch (ExecutionException e)
						{
							Log.exception(this, METHOD, e);
						}
					}
					for (RunSplitter splitter : splitters)
					{
						if (!splitter.skip)
						{
							if (!splitter.isFinished())
							{
								//Catch just in case one of the objects for some reason hasn't marked itself as finished!
								opResult.setError();
								isCmdActionError = true;
								Log.error(this, METHOD,"A driver has not yet finished but we are attempting to read results from it!");;
							}

							if (!currCmdAction.isIgnoreErrors())
							{
								opResult.addResults(splitter.allResults);
								cmdActionResults.addAll(splitter.allResults);

								if (splitter.isError)
								{
									isCmdActionError = true;
									Log.error(this, METHOD,"There was an error in the return from the driver");
								}

								if (splitter.isWarning)
								{
									isCmdActionWarning = true;
								}

								// A driver that reported no pairs is never counted as failed and
								// is taken out of numDrivers. With 3 drivers, 1 with no pairs and
								// 2 failed, numDrivers drops to 2, which equals the 2 failures, so
								// the operation becomes fatal below. When errors are ignored, no
								// failures are counted at all.
								if (!splitter.noPairs && splitter.isFailed)
								{
									numFailedDrivers = numFailedDrivers + 1;
								}
							}

							if (splitter.noPairs)
							{
								numDrivers = numDrivers - 1;
							}
						}
					}

					// The sequence copy type is updated after the drivers have run, whatever their
					// outcome.
					if (isStartCommand)
					{
						sessLocal.updateSequenceCopyType(currCmdAction.getSequenceName(), currCmdAction.getInputParms());
					}

					if(isCmdActionError)
					{
						Log.keyEvent(this, METHOD, "command action " + currCmdAction.getCmdName() + " for sequence "+ currCmdAction.getSequenceName()+" had errors!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", sessionName);
					}
					else if(isCmdActionWarning)
					{
						Log.keyEvent(this, METHOD, "command action " + currCmdAction.getCmdName() + " for sequence "+ currCmdAction.getSequenceName()+" had warning messages but no errors!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", sessionName);
					}
					
					// The diagnostics runner runs on its own thread and is not waited on.
					if (isCmdActionError && isCommandForDiagnosticsPackage(currCmdAction))
					{
						new Thread(new DiagnosticsRunner(true, DiagnosticsRunner.loadSleepTimeProperty())).start();
					}

					// If every driver that had pairs failed, the operation stops by throwing. This
					// happens before the status message added above is cleared and before any
					// state transition or StateMgr update is applied. If no driver had pairs
					// (numDrivers is 0), a warning result is added instead, the action is marked
					// as an error and noPairs stays true for the rest of the run.
					if (numDrivers == numFailedDrivers)
					{
						if (numDrivers != 0)
						{
							String allFailedInserts[] = {op.getName(),step.getName(), sessionName, currCmdAction.getCmdName()};
							RMCmdResult accessResult = new RMCmdResult("IWNR1038E", allFailedInserts, cmdDate);
							accessResult.setSession(sessionName);
							opResult.addResult(accessResult);

							//Break out of the runOperation method by throwing an exception
							throw new RMOperationFatalException(
									"IWNR1038E",
									allFailedInserts,
									opResult.getResults()
									);
						}
						else
						{
							noPairs = true;
							RMCmdResult noDrivers = new RMCmdResult("IWNR1210W", new String[]{currCmdAction.getCmdName(), currCmdAction.getSequenceName(), sessionName}, cmdDate);
							noDrivers.setSession(sessionName);
							opResult.addResult(noDrivers);
							cmdActionResults.add(noDrivers);
							isCmdActionError = true;
						}
					}

					// allDriversSkipped is only ever cleared, so one command action that ran a
					// driver keeps it false for the whole operation. Drivers with no pairs have
					// already been taken out of numDrivers. So 2 drivers, one already started and
					// one with no pairs, still count as "all skipped".
					if (numDrivers != numSkippedDrivers)
					{
						allDriversSkipped = false;
					}
					else
					{
						Log.warning(this, METHOD, "all drivers were skipped in this step");
					}

					if(logMessages)
					{
						RMCmdResult rcr = null;

						if (isCmdActionError)
						{
							rcr = new RMCmdResult("IWNR1040E", new String[]{currCmdAction.getCmdName(),currCmdAction.getSequenceName(), sessionName}, cmdActionResults.toArray(new CmdResult[]{}));
							rcr.setSession(sessionName);
						}
						else if (isCmdActionWarning)
						{
							rcr = new RMCmdResult("IWNR1046W", new String[]{currCmdAction.getCmdName(),currCmdAction.getSequenceName(), sessionName}, cmdActionResults.toArray(new CmdResult[]{}));
							rcr.setSession(sessionName);
						}
						else if (numDrivers == numDriversAlreadyStarted)
						{
							Log.trace(this, METHOD, "all drivers were already started so don't log a message");
						}
						else
						{
							rcr = new RMCmdResult("IWNR1041I", new String[]{currCmdAction.getCmdName(),currCmdAction.getSequenceName(), sessionName},cmdActionResults.toArray(new CmdResult[]{}));
							rcr.setSession(sessionName);
						}

						if (rcr != null)
						{
							Log.message(this, "runCommand", rcr);
						}
					}

					/*
					 * Some status messages are meant to be set before the command completes
					 * but cleared after the command completes. If the status message set for
					 * this command is still the current one, clear it now.
					 */
					if (statusMessage != null && setStatusMessage)
					{
						StatusMessage currMsg = sessLocal.getStatusMessage(statusMessage.getRolePairName());
						// The comparison is by identity. The message is removed only if it is
						// still the exact object this action added for its role pair. A newer
						// message set for that role pair in the meantime is left in place.
						if (currMsg == statusMessage)
						{
							Log.info(this, METHOD, "Removing status message '" + statusMessage + "' from status messages for session "
									+ sessionName + " ...");
							sessLocal.removeStatusMessage(statusMessage);
						}
					}

					// Exact names are matched here, so variants such as other start-prefixed
					// commands do not force the update.
					if (currCmdAction.getCmdName().equals("failover") || currCmdAction.getCmdName().equals("start") ||
							currCmdAction.getCmdName().equals("terminate"))
					{
						forceUpdateStateMgr = true;
					}

					Log.info(this, METHOD, " ********************  Done Running CmdAction " + currCmdAction.getCmdName()+" ************************");
				}
				else if (currAction instanceof com.ibm.csm.common.policy.actions.ThreadAction)
				{
					Log.keyEvent(this, METHOD, "running a thread action", sessionName);
					com.ibm.csm.common.policy.actions.ThreadAction ta = (com.ibm.csm.common.policy.actions.ThreadAction) currAction;
					UserCommand.CmdConditional []conditions = ta.getConditions();
					boolean createThread = true;

					for (UserCommand.CmdConditional condition : conditions)
					{
						Log.debug(this, METHOD, "checking conditions: "+condition);
						// Each matching condition overwrites createThread, so the last H1-J1/H2-J2
						// check decides. With no conditions the thread is always run.
						switch(condition)
						{
						case H1J1_EXISTS:
							createThread = (sessLocal.getSequenceInfo("H1-J1") != null);
							break;
						case H2J2_EXISTS:
							createThread = (sessLocal.getSequenceInfo("H2-J2") != null);
							break;
						default:
							break;
						}
					}

					if (createThread)
					{
						ProcessorHelper.runThreadAction(sessionName, ta);
					}
				}
				/**
				 * Step will break out of the step if this action hits during a step and there has been an error.
				 */
				else if(currAction instanceof StepBreakOnErrorAction)
				{
					Log.keyEvent(this,METHOD,"if there has been an error we need to break out of this step", sessionName);
					if(opResult.isError())
					{
						// Each of these break actions leaves only the current step. The Operation
						// variants also set breakOperation so that no further steps run.
						break;
					}
				}
				/**
				 * Operation will break out of the operation if this action hits during a step and there has been an error.
				 */
				else if(currAction instanceof OperationBreakOnErrorAction)
				{
					Log.keyEvent(this,METHOD,"if there has been an error we need to break out of this step", sessionName);
					if(opResult.isError())
					{
						breakOperation = true;
						break;
					}
				}
				/**
				 * Step will break out of the step if this action hits during a step and there has NOT been an error.
				 */
				else if(currAction instanceof StepBreakOnSuccessAction)
				{
					Log.keyEvent(this,METHOD,"if there has been NO error we need to break out of this step", sessionName);
					if(!opResult.isError())
					{
						break;
					}
				}
				/**
				 * Step will break out of the step if this action hits during a step and the result so far is a success.
				 */
				else if(currAction instanceof StepBreakOnInfoAction)
				{
					Log.keyEvent(this,METHOD,"if there has been NO error we need to break out of this step", sessionName);
					// This check tests isSuccess rather than isError, unlike
					// StepBreakOnSuccessAction above.
					if(opResult.isSuccess())
					{
						break;
					}
				}
				/**
				 * Operation will break out of the operation if this action hits during a step and there has NOT been an error.
				 */
				else if(currAction instanceof OperationBreakOnSuccessAction)
				{
					Log.keyEvent(this,METHOD,"if there has been an error we need to break out of this step", sessionName);
					if(!opResult.isError())
					{
						breakOperation = true;
						break;
					}
				}
				else if(currAction instanceof CheckIfHeartbeatOnAction)
				{
					Log.keyEvent(this,METHOD,"check the status of the heartbeat", sessionName);
					CheckIfHeartbeatOnAction cbAction = (CheckIfHeartbeatOnAction)currAction;
					boolean failIfHeartbeatOn = cbAction.isFailIfHeartbeatOn();
					String heartbeatSetting = SessionDBCmdHandler.findHeartbeatSetting();
					if(failIfHeartbeatOn)
					{
						// The heartbeat setting is compared case-sensitively with "on" and "off".
						// Any other value never fails this check. Once set, the error stays on
						// opResult for the rest of the operation.
						if(heartbeatSetting.equals("on"))
						{
							opResult.setError();
						}
					}
					else
					{
						if(heartbeatSetting.equals("off"))
						{
							opResult.setError();
						}
					}
					if(opResult.isError())
					{
						break;
					}
				}
				else if(currAction instanceof CheckBinarySessionOptionAction)
				{
					CheckBinarySessionOptionAction cbAction = (CheckBinarySessionOptionAction)currAction;
					Log.keyEvent(this,METHOD,"check for a binary session option setting: "+cbAction.getOptionName(), sessionName);
					try
					{
						// If the option is missing, the step breaks when true was expected and
						// carries on when false was expected. Any exception here, such as the
						// option not being a BinarySessionOption, lets the step continue.
						BinarySessionOption bso = (BinarySessionOption)sessLocal.getCopyRules().getOptions().get(cbAction.getOptionName());
						if(bso != null && (bso.isSet() != cbAction.isCheckForBoolean()))
						{
							Log.keyEvent(this,METHOD,"binarysessionoption doesn't match - currentsetting: "+bso.isSet()+" but was looking for: "+cbAction.isCheckForBoolean()+" breaking out of STEP", sessionName);
							break;
						}
						else if(bso == null)
						{
							if(cbAction.isCheckForBoolean())
							{
								// break if looking for something in copyrules that isn't there and it's looking for true
								Log.trace(this,METHOD,"binarysessionoption "+cbAction.getOptionName()+" not defined in copy rules and was looking for true...so break");
								break;
							}
							else
							{
								// continue on if looking for something in copyrules that isn't there and it's looking for false
								Log.trace(this,METHOD,"binarysessionoption "+cbAction.getOptionName()+" not defined in copy rules but was looking for false anyway...so continue");
							}
						}
						else
						{
							Log.keyEvent(this,METHOD,"binarysessionoption matches expected value - continuing STEP", sessionName);
						}

					}
					catch(Exception e)
					{
						// log the exception and let the step continue
						Log.exception(this,"exception: had an exception...just ignore and let the step continue",e);
					}
				}
				else if (currAction instanceof SequenceAction)
				{
					Log.info(this, METHOD, " ********************  Running SequenceAction  ************************");
					SequenceAction seqAction = (SequenceAction) currAction;
					if (seqAction.getSequenceName() != null)
					{
						Log.keyEvent(this, METHOD, "*********** Changing sequence " + seqAction.getSequenceName()+" : "+SequenceAction.getActionStr(seqAction.getAction()), sessionName);
						sessLocal.runSequenceAction(seqAction.getSequenceName(), seqAction);
					}
					else
					{
						Log.keyEvent(this, METHOD, "*********** sequence name not specified on SequenceAction - may be expected for session if that session doesnt' support the sequencejob", sessionName);
					}
					Log.info(this, METHOD, " ********************  Done Running SequenceAction  ************************");
				}
				else if (currAction instanceof SessionProdRoleChangeAction)
				{
					Log.info(this, METHOD, " ********************  Running SessionProdRoleChangeAction  ************************");

					SessionProdRoleChangeAction sprca = (SessionProdRoleChangeAction) currAction;
					Log.keyEvent(this, METHOD, "*********** Changing production role of session " + sessionName + " to "+ sprca.getNewRole(), sessionName);
					// Only the first production-role change of this run also applies the
					// "complete" state. Any later role change alters only the role.
					if (modifyStateIfProdRoleChanges && (!stateHasBeenModified))
					{
						sessLocal.changeSessionStateAndProductionRole(newStateName, sprca.getNewRole(), operation.getOperationName());
						stateHasBeenModified = true;
					}
					else
					{
						sessLocal.changeProductionRole(sprca.getNewRole(), operation.getOperationName());
					}
					Log.trace(this, METHOD, "need to force a call to updateStateMgr");
					forceUpdateStateMgr = true;
					forceEvents = true;

					Log.info(this, METHOD, " ********************  Done Running SessionProdRoleChangeAction  ************************");
				}
				else if (currAction instanceof ForceStateMgrUpdateAction)
				{
					Log.info(this, METHOD, " ********************  Running ForceStateMgrUpdateAction  ************************");

					forceUpdateStateMgr = true;
					forceEvents = true;
					Log.info(this, METHOD, " ********************  Done Running ForceStateMgrUpdateAction  ************************");
				}
				else if (currAction instanceof SessionStartRoleChangeAction)
				{
					Log.info(this, METHOD, " ********************  Running SessionStartRoleChangeAction  ************************");

					SessionStartRoleChangeAction ssrca = (SessionStartRoleChangeAction) currAction;
					String newStartRole = ssrca.getNewStartRole();

					Log.keyEvent(this, METHOD, "*********** Changing start role of session " + sessionName + " to "+ newStartRole, sessionName);
					sessLocal.changeSessionStartRole(newStartRole);
					Log.info(this, METHOD, "need to force a call to updateStateMgr");
					forceUpdateStateMgr = true;
					forceEvents = true;

					Log.info(this, METHOD, " ********************  Done Running SessionStartRoleChangeAction  ************************");
				}
				/*
				 ********************************************************************************
							Special Operation type nested inside other Operation
				 ********************************************************************************
				 */
				else if (currAction instanceof OperationAction)
				{
					Log.keyEvent(this, "runOperation", " ********************  Running OperationAction  ************************", sessionName);

					OperationAction currOperation = (OperationAction) currAction;

					Log.info(this, METHOD, "Run OpAction " + currOperation.getOperationName());

					String startingRole = sessLocal.getCopyRules().getStartingProductionRole();
					// The nested operation runs only when it names no start role or its start role
					// equals the copy rules' starting production role.
					if (!currOperation.isStartRoleSet() || currOperation.getStartRole().equals(startingRole))
					{
						try
						{
							// A nested operation runs on the same session and command date. Its
							// results are merged only when it completes; a fatal exception from it
							// is dropped and this step carries on. Sessions it modified are not
							// added to allSessionsModified here.
							OperationResult callRunOpResults = runOperation(sessLocal, currOperation, cmdDate);
							opResult.addResults(callRunOpResults.getResults());
						} catch (RMOperationFatalException e)
						{
							// a failed nested operation is ignored and the step goes on
						}
					}
					else {
						Log.info(this, METHOD, "Not running Op staring roles not equal.");
					}
					Log.info(this, METHOD, " ********************  Done Running OperationAction  ************************");
				}
				else if (currAction instanceof IOSFlashAction)
				{
					Log.info(this, METHOD, "IOSFlashAction is to be issued");
					IOSFlashAction flashAction = (IOSFlashAction) currAction;

					// The property defaults to false, so flash consistency runs unless it is
					// turned off in the configuration.
					if(!CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableFCConsistecy", false))
					{
						String zOSAssociationName = null;
						Hashtable<String, Options> sessOptions = sessLocal.getCopyRules().getOptions();
						// The session-wide option is used first. Only if it is missing is the
						// option keyed by the name followed by the sequence name tried.
						Options zOSAssoc = sessOptions.get("ZOSSysplexOrSystemName");
						if (zOSAssoc == null)
						{
							zOSAssoc = (Options) sessLocal.getCopyRules().getOptions().get("ZOSSysplexOrSystemName" + flashAction.getSequenceName());
						}
						if (zOSAssoc != null && zOSAssoc instanceof ZOSSysplexOrSystemName)
						{
							ZOSSysplexOrSystemName zOSAssocOption = (ZOSSysplexOrSystemName) zOSAssoc;
							if (zOSAssocOption.isSysplex())
							{
								zOSAssociationName = zOSAssocOption.getSysplexName();
							}
							else if (zOSAssocOption.isSystem())
							{
								zOSAssociationName = zOSAssocOption.getSystemName();
							}
						}
						Log.trace(this, METHOD, "zOSAssociationName to check is "+zOSAssociationName);
						// A "NoAssociation" or missing association skips the flash only when the
						// action asks for that. Otherwise the flash is sent without one.
						if (flashAction.isSkipIfNoSysplexAssociation() && (zOSAssociationName == null || "NoAssociation".equals(zOSAssociationName)))
						{
							Log.trace(this, METHOD, "zOSAssociationName is not set on the session so DO NOT run this action");
						}
						else
						{
							Log.trace(this, METHOD, "zOSAssociationName is set to "+zOSAssociationName+" so run the action");
							ZOSFlashManager zosFlashMgr = CSM.getZosFlashMgr();
							if (zosFlashMgr != null)
							{
								try
								{
									CmdResult flashResults[] = zosFlashMgr.flash(sessLocal.getSessionName(), flashAction.getSequenceName(), flashAction.getFlashFlags(), flashAction.getThawFlags(), RMUtil.getFormattedDate(cmdDate));
									boolean foundErrors = opResult.addResults(flashResults);
									if(foundErrors)
									{
										Log.keyEvent(this, METHOD, "IOSFlashAction for sequence "+flashAction.getSequenceName()+" had errors!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", sessionName);
									}
								}
								catch (ControlException e)
								{
									Log.exception(this, METHOD, e);
								}
							}
						}
					}
				}
				else if (currAction instanceof HyperswapAction)
				{
					/* a hyperswap action always forces a state manager update */
					forceUpdateStateMgr = true;
					HyperswapAction hyperAction = (HyperswapAction) currAction;
					Log.info(this, METHOD, "Hyperswap Action "+ hyperAction.getName()+" is to be issued");
					Hashtable<String, Options> sessOptions = rules.getOptions();
					boolean takeAction = false;
					String sequenceName = hyperAction.getSequenceName();
					if(sequenceName==null)
					{
						sequenceName = tryToFindHSSequence(sessLocal);
					}
					Options hsoption = CSM.getZoshm().getHyperswapOptions(sessLocal, sequenceName);
					// Determine if the freeze is enabled

					ZOSHardenedFreezeOption zosHFOpt = CSM.getZoshm().getHardenedFreezeOptions(sessLocal, sequenceName);
					// Fail the action if an invalid hardened freeze scenario exists
					
					HyperswapOptions hyperoption = (HyperswapOptions) hsoption;
					if(isNonzOSAndHFEnabled(zosHFOpt, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled for a sequence that is not a z/OS one
						CmdResult res = new CmdResult("IWNR5437E", new String[] { hyperAction.getName()});
						Repository.pair.updatePairLastResults(sessionName , hyperAction.getSequenceName(), res);
						if (!hyperAction.isIgnoreErrors())
						{
							opResult.addResult(res);
							opResult.setError();
						}
						sessLocal.updateStateMgrInformation(false, true);
						Log.message(this, "runOperation", res);
					}
					else if(isZOSAndHFEnabledAndNotHsCommand(zosHFOpt, hyperAction, hyperoption, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled on z/OS and this is not a hyperswap command
						takeAction = true;
					}
					else if(isZOSAndHFEnabledAndNotHsCommandAndIOSStopped(zosHFOpt, hyperAction, hyperoption, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled and the IOS is stopped
						CmdResult res = new CmdResult("IWNR5437E", new String[] { hyperAction.getName()});
						Repository.pair.updatePairLastResults(sessionName , hyperAction.getSequenceName(), res);
						if (!hyperAction.isIgnoreErrors())
						{
							opResult.addResult(res);
							opResult.setError();
						}
						sessLocal.updateStateMgrInformation(false, true);
						Log.message(this, "runOperation", res);
					}
					else if(isZOSAndHFEnabledAndNotHsCommandAndNotSupported(zosHFOpt, hyperAction, hyperoption, sessionName, hyperAction.getSequenceName()))
					{
						// Hardened freeze is enabled and the command is not supported
						CmdResult res = new CmdResult("IWNR5438E", new String[] { hyperAction.getName()});
						Repository.pair.updatePairLastResults(sessionName , hyperAction.getSequenceName(), res);
						if (!hyperAction.isIgnoreErrors())
						{
							opResult.addResult(res);
							opResult.setError();
						}
						sessLocal.updateStateMgrInformation(false, true);
						Log.message(this, "runOperation", res);
					}
					else if (hsoption != null)
					{
						if (hyperoption.isSet())
						{
							takeAction = true;
						}
						else
						{
							Log.info(this, METHOD, "Hyperswap options are on the session but hyperswap is disabled...will not run the hyperswap action");
						}
					}
					/*
					 * Check for openswap
					 */
					Options osoption = sessOptions.get("OPENSWAP");
					if (osoption != null)
					{
						OpenSwapOptions openoption = (OpenSwapOptions) osoption;
						if (openoption.isSet())
						{
							takeAction = true;
						}
						else
						{
							Log.info(this, METHOD, "Openswap options are on the session but Openswap is disabled...will not run the openswap action");
						}
					}
					/*
					 * Check for XIVHYPERSWAP
					 */
					Options xivoption = sessOptions.get("XIVHYPERSWAP");
					if (xivoption != null)
					{
						XIVHyperSwapOptions xivswapoption = (XIVHyperSwapOptions) xivoption;
						if (xivswapoption.isSet() && sessLocal.isXIVHSCmdAvailable(hyperAction.getSequenceName()))
						{
							takeAction = true;
						}
						else
						{
							Log.info(this, METHOD, "XIV Hyperswap options are on the session but XIV HyperSwap is not enabled or command is not available");
						}
					}

					if (rules instanceof MMHyperswapRules)
					{
						takeAction = true;
						ZOSHyperswapManager.getInstance().updateRetryLoad(sessionName, hyperAction.getSequenceName());
					}

					if (takeAction)
					{
						try
						{
							Log.keyEvent(this, METHOD, "Running HyperswapAction " + hyperAction.getName()+" sequenceName: "+hyperAction.getSequenceName(), sessionName);
							CmdResult res = sessLocal.runHyperswapAction(hyperAction, cmdDate);
							if (res != null && !hyperAction.isIgnoreErrors())
							{
								opResult.addResult(res);
								Log.info(this, METHOD, "Result from running hyperswap command: "+res.getMsgKey()+", isSuccess = "+res.isSuccessful());
								// Only an error from an action named "hyperswap" stops the whole
								// operation, and only when errors are not ignored. Errors from
								// other hyperswap actions are just added to the result.
								if (res.isError() && "hyperswap".equals(hyperAction.getName()))
								{
									Log.keyEvent(this,METHOD,"if there has been a HS error we need to break out of this operation", sessionName);
									breakOperation = true;
									opResult.setError();
									break;
								}
							}
						}
						catch (UnsupportedOperationException unsupportedEx)
						{
							Log.warning(this, METHOD, "The action specified " + hyperAction.getName() + " is not a supported operation for the current SwapEngine.");
						}
					}
					else
					{
						Log.info(this, METHOD, "No hyperswap options are defined so don't perform the hyperswap action");
					}
				}
				else if (currAction instanceof ClearStatusMessageAction)
				{
					Log.info(this, METHOD, " ********************  Running ClearStatusMessageAction  ************************");

					ClearStatusMessageAction clearStatusMessageAction = (ClearStatusMessageAction) currAction;
					StatusMessage statusMessage = clearStatusMessageAction.getStatusMessage();
					if (statusMessage != null)
					{
						/* Remove the given status message from the session */
						Log.info(this, METHOD, "Removing status message " + statusMessage + " from session " + sessionName + " ...");
						/* Make 100% sure this is really set */
						statusMessage.setSessionName(sessionName);
						sessLocal.removeStatusMessage(statusMessage);
					}
					else
					{
						Log.info(this, METHOD, "Status message to clear was null");
					}
					Log.info(this, METHOD, " ********************  Done Running ClearStatusMessageAction  ************************");
				}
				else if (currAction instanceof SetStatusMessageAction)
				{
					Log.info(this, METHOD, " ********************  Running SetStatusMessageAction  ************************");

					SetStatusMessageAction setStatusMessageAction = (SetStatusMessageAction) currAction;
					StatusMessage statusMessage = setStatusMessageAction.getStatusMessage();
					if (statusMessage != null)
					{
						/* Add the given status message to the session */
						Log.info(this, METHOD, "Adding status message " + statusMessage + " from session " + sessionName + " ...");
						/* Make 100% sure this is really set */
						statusMessage.setSessionName(sessionName);
						statusMessage.setBaseDate(new Date());
						sessLocal.addStatusMessage(statusMessage);
					}
					else
					{
						Log.info(this, METHOD, "Status message to set was null");
					}
					Log.info(this, METHOD, " ********************  Done Running SetStatusMessageAction  ************************");
				}
				/*
				 ********************************************************************************
							Query (dsquery)
				 ********************************************************************************
				 */
				else if ( currAction instanceof QueryAction )
				{
					Log.info(this, METHOD, " ********************  Running QueryAction  ************************");
					QueryAction queryAction = (QueryAction)currAction;
					sessLocal.queryAction(queryAction);
					Log.info(this, METHOD, " ********************  Done QueryAction  ************************");
				}
				else if ( currAction instanceof NoOpAction )
				{
					Log.info(this, METHOD, " ********************  Running NoOpAction  ************************");
					/*
					 * A NO OPERATION action does nothing.
					 */
					Log.info(this, METHOD, " ********************  Done NoOpAction  ************************");
				}
			}
		}

		// State managers are refreshed only when no command action hit a session with no pairs and
		// at least one command action did not skip all its drivers, or when an action forced the
		// update. An operation with no command actions leaves allDriversSkipped true, so only a
		// forced update gets here.
		if ((noPairs == false && allDriversSkipped == false) || forceUpdateStateMgr)
		{
			Log.info(this, METHOD, "entering code to update statemgr");
			for(String session : allSessionsModified)
			{
				// Other sessions touched by the command drivers get their information refreshed
				// but no state transition. A session whose StateMgr cannot be found is skipped
				// with a warning.
				if(session != sessLocal.getSessionName())
				{
					StateMgr sm = getSessionStateMgr(session);
					if(sm==null)
					{
						Log.warning(this, METHOD, "StateMgr did not exist for "+session);
						continue;
					}
					sm.updateStateMgrInformation(false, true);
				}
				else
				{
					Hashtable<String,String> transHash = stateChangeHash; 
					if( (!transHash.isEmpty()) || forceUpdateStateMgr)
					{
						String newState = null;
						// Choosing the new state: a broken operation passes null, a "complete"
						// transition wins over "success" and "error", and otherwise "error" is
						// used whenever the result is not a success. Warnings therefore also
						// select "error".
						if (breakOperation)
						{
							newState = null;
						}
						else if (transHash.containsKey("complete"))
						{
							newState = transHash.get("complete");
						}
						else
						{
							if (!opResult.isSuccess())
							{
								newState = transHash.get("error");
							}
							else
							{
								newState = transHash.get("success");
							}
						}
						/*
						 * forceEvents determines if an event is sent out on this update
						 */
						sessLocal.changeSessionStateAndUpdateInfo(newState, forceEvents, operation.getOperationName());

					}
				}
			}
			if(startWasIssued)
			{
				/**
				 *  update the path warning for the pairs
				 */
				sessLocal.updatePathWarningStatus(true);
			}
		}
		// The session's own name is removed, so the result lists only the other sessions that were
		// modified.
		allSessionsModified.remove(sessLocal.getSessionName());
		opResult.setSessionNames(allSessionsModified.toArray(new String[]{}));
		Log.keyExit("CmdProcessorBean", "runOperation", sessionName);
		return opResult;
	}

}
