package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.WaitingForRolePairStateStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.SVCMMDriver;
import com.ibm.csm.server.session.events.FRRCompleteEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class StateMgr implements SessionStateManager, StateChangeEventListener {
    private String sessionName;

	private CopyRules copyRules;
	
	/**
	 * A fresh instance means nothing has been processed, and it is assigned again whenever a
	 * failed event must be allowed through once more.
	 */
	private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();

    /** map containing the states of the 'active' sequences */
    private ConcurrentHashMap<String,SequenceWrapper> sequences = new ConcurrentHashMap<>();

    /**
     * This is set outside the methods shown and is read only by the option-based path of
     * getSessionIOSStatus.
     */
    private boolean hardenedFreezeLoaded = false;
    /**
     * This method will set the specified sequence to 'not loaded' (or turned off) for this session
     */
    public void setIOSStateToNotLoaded(String sequenceName) {

        // The sequence must already be in the map, since get returns null for an unknown name.
        synchronized(this.sequences) {
            SequenceWrapper info = this.sequences.get(sequenceName);
            SequenceInfo.IOSLoadState state = info.getIOSLoadState();
            // The state stays within its family. A hyperswap state becomes HS_Not_Loaded, a
            // hardened freeze state becomes HF_Not_Loaded, and anything else becomes TurnedOff.
            if (state.isHyperSwapType()) {
                info.setIOSState(SequenceInfo.IOSLoadState.HS_Not_Loaded);
            } else if (state.isHardenFreezeType()) {
                info.setIOSState(SequenceInfo.IOSLoadState.HF_Not_Loaded);
            } else {
                info.setIOSState(SequenceInfo.IOSLoadState.TurnedOff);
            }
        }
    }

    public boolean isIOSStateOffOrNotLoaded(String sequenceName) {
        synchronized(this.sequences) {
            SequenceWrapper info = this.sequences.get(sequenceName);
            SequenceInfo.IOSLoadState state = info.getIOSLoadState();
            boolean offOrNotLoaded = state.isOffOrNotLoaded();

            return offOrNotLoaded;
        }
    }

    /**
     * This method attempts to collapse the hyperswap and hardened freeze states into one state.
     *
     * @return one of "off", "hs loaded", "hs and hf loaded", "hs loaded hf not loaded", "hs disabled",
     *         "hs disabled hf loaded", "hs disabled hf not loaded", "hs not loaded", "hs not loaded hf loaded",
     *         "hs not loaded hf not loaded", "hf loaded" or "hf not loaded"
     */
    public String getSessionIOSStatus() {
        final String METHOD = "getSessionIOSStatus";
        entry(this,METHOD,getSessionName());

        String status = "off";

        boolean allSequencesTurnedOff = true;
        boolean hyperSwapLoaded = false;
        boolean hyperSwapNotLoaded = false;
        boolean hardenedFreezeLoaded = false;
        boolean hardenedFreezeNotLoaded = false;
        boolean hyperSwapDisabled = false;

        if (isNewHyperSwapRules()) {
            synchronized(sequences) {
                for (SequenceWrapper seq : sequences.values()) {
                    trace(this,METHOD,"seq: " + seq.getSequenceName() + " loadState: " + seq.getIOSLoadState());
                    SequenceInfo.IOSLoadState loadState = seq.getIOSLoadState();
                    if (!loadState.isTurnedOff()) {
                        allSequencesTurnedOff = false;
                        // Each sequence sets exactly one flag. HS_Disabled is tested before
                        // isHyperSwapLoaded so a disabled sequence is never counted as loaded.
                        if (loadState == SequenceInfo.IOSLoadState.HS_Disabled) {
                            hyperSwapDisabled = true;
                        } else if (loadState.isHyperSwapLoaded()) {
                            hyperSwapLoaded = true;
                        } else if (loadState.isHardenedFreezeLoaded()) {
                            hardenedFreezeLoaded = true;
                        } else if (loadState == SequenceInfo.IOSLoadState.HS_Not_Loaded ||
                                loadState == SequenceInfo.IOSLoadState.HS_Load_Issued) {
                            hyperSwapNotLoaded = true;
                        } else if (loadState == SequenceInfo.IOSLoadState.HF_Not_Loaded ||
                                loadState == SequenceInfo.IOSLoadState.HF_Load_Issued) {
                            hardenedFreezeNotLoaded = true;
                        }
                    }
                }
            }
        } else if ((this.getSessionData() != null && getProductionRole().indexOf("[hscmdavail]") != -1)
		|| (getProductionRole().indexOf("[hscapable]") != -1)) {

            allSequencesTurnedOff = false;
            hyperSwapLoaded = true;
        } else if (this.getCopyRules() instanceof MMHyperswapRules) {
	
            allSequencesTurnedOff = false;
            String pRoleWithMode = getProductionRole();
            // Hyperswap counts as loaded only when the state is Preparing or Prepared and the role
            // is exactly "H1*B" or "H2*B". Otherwise it is reported disabled if the MMHYPER option
            // turns it off. If that option is absent, no flag is set and the status stays "off"
            // even though allSequencesTurnedOff is false.
            if (!("Preparing".equals(this.getState()) || "Prepared".equals(this.getState()))
                    || !("H1*B".equals(pRoleWithMode) || "H2*B".equals(pRoleWithMode))){
                Options option = this.getCopyRules().getOptions().get("MMHYPER");
                if (option != null) {
                    MMHyperswapOptions mmHSoption = (MMHyperswapOptions) option;
                    if (!mmHSoption.isHyperswapEnabled())
                        hyperSwapDisabled = true;
                }
            } else {
                hyperSwapLoaded = true;
            }
        } else {
            boolean hyperswapSet = false;
            for (Options option : this.getCopyRules().getOptions().values()) {
                if (option != null) {
                    if ( option instanceof MMHyperswapOptions) {
                        MMHyperswapOptions mmHSOptions = (MMHyperswapOptions) option;
                        if (!mmHSOptions.isHyperswapEnabled())
                            hyperSwapDisabled = true;
                    } else if (option instanceof HyperswapOptions) {
                        HyperswapOptions hsOption = (HyperswapOptions) option;
                        if (hsOption.isSet()) {
                            hyperswapSet = true;
                            allSequencesTurnedOff = false;
                            hyperSwapNotLoaded = true;
                        }
                    } else if (option instanceof ZOSHardenedFreezeOption) {
                        ZOSHardenedFreezeOption hfOption = (ZOSHardenedFreezeOption) option;

                        if (hfOption.isSet()) {
                            allSequencesTurnedOff = false;
                            // This reads the field, not the local of the same name declared above.
                            // The local only collects the result for the status string.
                            if (this.hardenedFreezeLoaded) {
                                hardenedFreezeLoaded = true;
                            } else {
                                hardenedFreezeNotLoaded = true;
                            }
                        }
                    }
                }
            }
            if (!hyperswapSet) {
                /* hyperswap is only reported as disabled when a hyperswap option is set */
                hyperSwapDisabled = false;
            }
        }

        // Priority when flags conflict: all off, then hyperswap loaded, then disabled, then not
        // loaded, then hardened freeze alone. Within each group, hf loaded wins over hf not
        // loaded.
        if (allSequencesTurnedOff) {
            status = "off";
        } else if (hyperSwapLoaded) {
            if (hardenedFreezeLoaded) {
                status = "hs and hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hs loaded hf not loaded";
            } else {
                status = "hs loaded";
            }
        } else if (hyperSwapDisabled) {
            if (hardenedFreezeLoaded) {
                status = "hs disabled hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hs disabled hf not loaded";
            } else {
                status = "hs disabled";
            }
        } else if (hyperSwapNotLoaded) {
            if (hardenedFreezeLoaded) {
                status = "hs not loaded hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hs not loaded hf not loaded";
            } else {
                status = "hs not loaded";
            }
        } else {
            if (hardenedFreezeLoaded) {
                status = "hf loaded";
            } else if (hardenedFreezeNotLoaded) {
                status = "hf not loaded";
            }
        }
        exit(this,METHOD,status);
        return status;
    }

    public void updateSequenceCopyType(String sequenceName,  String copyType) {
        synchronized(this.sequences) {
            SequenceWrapper wrapper = this.sequences.get(sequenceName);
            wrapper.updateBaseCopyType(copyType);
        }
    }
    /**
     * Update the replication type for a sequence from the given command flags
     * @param sequenceName
     * @param flags
     */
    public void updateSequenceCopyType(String sequenceName, CmdFlags flags) {
        synchronized(this.sequences) {
            SequenceWrapper wrapper = this.sequences.get(sequenceName);
            wrapper.updateBaseCopyType(flags,this.getProductionRole());
        }
    }

    /**
     * The check and the set happen under the sequences lock, so no other synchronized method can
     * change the state in between. With no expected values the result is always false.
     */
    public boolean compareAndSetIOSStateForSequence(String sequenceName, SequenceInfo.IOSLoadState value,
                                                    SequenceInfo.IOSLoadState ... expected) {

        synchronized(this.sequences) {

            SequenceWrapper info = this.sequences.get(sequenceName);
            SequenceInfo.IOSLoadState current = info.getIOSLoadState();

            for (SequenceInfo.IOSLoadState ils : expected) {
                if (ils == current) {
                    info.setIOSState(value);
                    return true;
                }
            }
        }

        return false;
    }
	
	protected ArrayList<StateMgr> getLockOnAllLoadedSessions(String sessionName, String sequenceName) throws SessionLockExistsException {

        final String METHOD = "getLockOnAllLoadedSessions";
        entry(this,METHOD,"sessionName: " + sessionName + " sequenceName: " + sequenceName);

        ArrayList<SequenceInfo> seqsToProcess = ZOSHyperswapManager.getInstance().findAllLoadedSequences(sessionName, sequenceName);

        ArrayList<StateMgr> smsLocked = new ArrayList<>();
        try {
            for (SequenceInfo seqToProcess : seqsToProcess) {
                StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(seqToProcess.getSessionName());
                if (sm != null) {
                    // tryLock never waits. One busy session makes the whole set fail with
                    // SessionLockExistsException, and locks already taken are released in the
                    // finally block.
                    boolean gotLock = sm.getSessionLock().tryLock();
                    if (!gotLock) {
                        throw new SessionLockExistsException();
                    }
                    smsLocked.add(sm);
                }
            }
        } finally {
            for (StateMgr sm : smsLocked) {
                try {
                    sm.getSessionLock().unlockSession();
                } catch (Exception e) {
                    Log.exception(this,METHOD,e);
                }
            }
        }

        return smsLocked;
    }
	
    //SYNCH NOTE: part of event processing
	//event that is picked by Driver from Hardware
	protected ProcessEventResult processEvent(PairLocal pair, DriverLocal driverLocal, StateChangeEvent driverEvent, boolean failIfLockAlreadyExists)  throws SessionLockExistsException {
		final String METHOD="processEvent";
		
		entry(this,METHOD,"event: " + "****[" + driverEvent.getEventName() + "]**** sequence: " + driverEvent.getSequenceName() + " session: " + this.sessionName + " (" + driverEvent + ")");
		boolean notify = false;
		boolean runOperationCalled = false;
		boolean autorestartevent = false;
		
		//FRR complete events are not matched against the copy rules
		if (!(driverEvent instanceof FRRCompleteEvent)) {
				//this is a regular event
				String sequenceName = getSequenceNameFromEvent(driverEvent);
				
				trace(this,METHOD,"this was a regular event: " + driverEvent.getEventName() + " production Role is " + this.getProductionRole() + ", sequenceName = " + sequenceName);
				
				// The auto-restart volume check applies only to SVC MM drivers. If their online
				// status cannot be determined, restart goes ahead.
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
					if (driverLocal != null) {
						if (driverLocal.getCgInfo() instanceof SVCMMDriver) {
							autorestartevent = true;

							SVCMMDriver control = (SVCMMDriver)driverLocal.getCgInfo();
							trace(this,METHOD,"invoke allVolumesOnline on driver");
							try {
								Boolean volsOnline = control.allVolumesOnline();
								// Unboxing a null Boolean throws, and the catch below treats that
								// like any other failure, so auto restart continues.
								if (!volsOnline) {
									RMCmdResult cmdResult = new RMCmdResult("IWNR2759W",new String[] { sessionName });
									cmdResult.setSession(sessionName);
									Log.message(this, METHOD, cmdResult);

									this.throwSessionAutoRestartFailedEvent();
									
									trace(this,METHOD,"Auto restart on a suspend was requested for session " + sessionName + " but some volumes were found to be offline.");

									// Force a log package right now
									Log.keyEvent(this,METHOD,"*************************** AutoRestart Failed...forcing log package *********************",sessionName);

									CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();

									Log.keyEvent(this,METHOD,"*************************** AutoRestart Failed...forcing log package complete *********************",sessionName);
									RMLog.log.exit(this,METHOD);
	                                // Offline volumes end processing with null rather than a
	                                // ProcessEventResult, after raising the auto-restart-failed
	                                // event and forcing a log package.
	                                return null;
								}
							} catch (Exception e) {								
								Log.exception(this, METHOD, e);
								trace(this,METHOD,"Could not determine online status of volumes, continuing with auto restart.");
							}
						}
					}
				}
				
				
				if (driverEvent.isAllPreparedEvent()){
					trace (this,METHOD,"All Prepared for " + sequenceName);
					processPreparedEvent(driverEvent);
				}

				// && binds tighter than ||, so a sequence in HS_Capable qualifies even when
				// hasHyperswapConfigBeenLoaded is false, while HS_Cmd_Available needs the config
				// loaded. A null sequenceName skips the whole test.
				if (null != sequenceName
                        && (hasHyperswapConfigBeenLoaded(sequenceName) && getSequenceInfo(sequenceName).getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Cmd_Available ||
                            getSequenceInfo(sequenceName).getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Capable)) {

                        if (driverEvent.isAllSuspendedEvent()) {				
                            trace (this,METHOD,"isAllSuspendedEvent for " + sequenceName);
                            processAllSuspendedEvent(driverEvent);
                        }
                        
                        if (driverEvent.isAllTargetAvalaibleEvent()) {
                            trace (this,METHOD,"isAllTargetAvalaibleEvent for " + sequenceName);
                            processAllTargetAvailableEvent(driverEvent);
                        }
				}
				
				//remove a waiting status message once its event has arrived or the event clears it
                StatusMessage message1 = getStatusMessage(sequenceName);
                if (message1 != null && message1 instanceof WaitingForRolePairStateStatusMessage) {
                    WaitingForRolePairStateStatusMessage message = (WaitingForRolePairStateStatusMessage)message1;
                    boolean removedMessage = false;
                    if (driverEvent.getEventName().equals(message.getEventName())) {
                        
                        //the event the message is waiting for has arrived
                        trace(this,METHOD,"Removing status message because event has arrived: " + message);
                        removeStatusMessage(message1);
                        removedMessage = true;    
                    }
                    
                    //remove the message if this event clears the message
                    if (message.doesEventClearMessage(driverEvent.getEventName())) {
                        trace(this,METHOD,"Event clears message " + message +  " - removing");
                        removeStatusMessage(message1);
                        removedMessage = true;
                    }
                    
                    if (removedMessage) {
                        updateSequenceProgress(sequenceName);
                    }
                }
                
				
				
				String eventName = driverEvent.getEventName();
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
					if ( isMultiTargetMMRules()) {
						if (driverEvent.getSequenceName() != null) {
							// With multi-target rules, the sequence name is appended directly to
							// "UNEXPECTED Suspend" with no separator, so the copy rules must
							// define one such event per sequence.
							eventName = "UNEXPECTED Suspend" + driverEvent.getSequenceName();
						} else if (driverLocal != null) {
							eventName = "UNEXPECTED Suspend" + driverLocal.getSequenceName();
						} else {
							RMLog.log.warning(this,METHOD,"Driver & Sequence are null");
						}
						RMLog.log.info(this,METHOD,eventName);
					}
				}

				//find an event in the copy rules that matches the event that arrived
				State state = this.copyRules.getState(this.getState(),this.getProductionRole());
				trace(this,METHOD,"Session's state is " + state.getName());

				Event event = state.getEvent(eventName);
				
				
				
				if (event != null) {
					if (event.areConditionalCmdsUsed()) {
						RMLog.log.info(this,METHOD,"Checking for event:"  + eventName);
						
			            event = determineUserEvent(event);
						

					}	
				}
				
				
				boolean isThisAHyperSwapEvent = isHyperswapEvent(driverEvent);
				
                // Under the new hyperswap rules, hyperswap events go straight to processIOSEvent
                // and bypass the copy rules. A matching rules event is only logged as a notice.
                if (this.isNewHyperSwapRules() && isThisAHyperSwapEvent) {

					if (event != null) {
						Log.error(this, METHOD, "NOTICE: This HyperswapAction has an event in the rules!");
					}
	                
	                processIOSEvent(driverEvent);
	                return new ProcessEventResult();
	                
                } else { //procede with processing events normally
                	// An event name with no entry in the copy rules for the current state and role
                	// is passed to the undefined-event handler.
                	if (event == null) {
						return handleUndefinedCopyRulesEvent(driverEvent);
                    }
                
                    LastProcessedEvent lpe = new LastProcessedEvent(getState(), getProductionRole(), event.getName(), "none");
                    
                    // This suppresses a repeat. If the state, production role and event name all
                    // match the last processed event, and the event does not allow retry, it is
                    // skipped. For example, a second identical suspend in the same state and role
                    // returns without running anything.
                    if ( ( (!event.doesEventAllowRetry()) &&  (lastProcessedEvent.equals(lpe)) )) {
                        RMLog.log.exit(this,METHOD,"Just processed the event for state " + getState() + " productionRoles " + getProductionRole() + " and event Name " + event.getName() + " ... will not process it again");
                        return new ProcessEventResult(notify,runOperationCalled);
                    } else {      
	
						//log information to the console
						Log.keyEvent(this, METHOD,"processing event ***********[" + event.getName() + "]***********", sessionName);
						
                        SessionMgr cmdProcessor = this.getSessionMgr();
                        //figure out if this event is a state change event or a command event
                        if (event instanceof SessionStateChangeEvent) {	
                            // The event is recorded before the state changes, so a repeat arriving
                            // afterwards is suppressed even if no change was applied.
                            setLastProcessedEvent(lpe);
                            //state change event
                            boolean changeState = true;
                            SessionStateChangeEvent sce = (SessionStateChangeEvent)event;
                            //check if this state change is for a session that has heartbeat on
                            if ( (sce.ifHeartbeatOn) && (this.doesHardwareHaveHeartbeat()) && 
                                    (SessionDBCmdHandler.findHeartbeatSetting().equals("off"))) {
                                RMLog.log.trace(this,METHOD,"not changing state cause heartbeat is off");
                                changeState = false;
                            }
                            // For a sequence that is not participating, neither the production
                            // role nor the state changes. The heartbeat check only blocks the
                            // state change, so a role change still happens while heartbeat is off.
                            if (sequenceName != null && !isSequenceParticipating(sequenceName)) {
                                //cant go handle this right now...
                                changeState = false;
                            } else {
                                //process the state change
                                if (sce.changeProductionRole()) {
                                    changeProductionRole(sce.getNewProductionRole(), sce.getName());
                                }
                                if (changeState) {
                                    changeSessionState(sce.getNewSessionState(), false,sce.getName());
                                    notify = true;
                                }
                            }
                        } else {					
                            String sourceID = null;
                            String targetID = null;
                            
                                                
                            //command event
                            if (pair != null) {
                                sourceID = pair.getSourceID();
                                targetID = pair.getTargetID();
                            }
                            
                            RMCmdResult results = new RMCmdResult("IWNR1132I",new String[] { event.getName(), sourceID, targetID });
                            
                            boolean lockheld = false;
                            ArrayList<StateMgr> smsLocked = new ArrayList<>();
							try {
								// The lock is tried first without waiting. Only if it is busy and
								// the caller allows waiting does lockSession block.
								lockheld = getSessionLock().tryLock();
								if (!lockheld) {
									if (failIfLockAlreadyExists) {
										RMLog.log.trace(this,METHOD,"Lock already exists: " + getSessionLock().status());
										// Clearing the last processed event lets the caller retry
										// this same event later without it being dropped as a
										// duplicate.
										lastProcessedEvent = new LastProcessedEvent();
										throw new SessionLockExistsException();
									}
									getSessionLock().lockSession();
									lockheld = true;
								}
								// An unexpected suspend also locks every other session with a
								// loaded sequence, so the operation runs while those sessions are
								// held too.
								if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
									smsLocked = this.getLockOnAllLoadedSessions(sessionName, sequenceName);
								}

								// The state and event are read again under the lock, because
								// another lock holder may have changed the state or role while
								// this thread waited. The duplicate check below is repeated for
								// the same reason.
								state = this.copyRules.getState(this.getState(),this.getProductionRole());
								RMLog.log.trace(this,METHOD,"After lock, session's state is " + state.getName());

								event = state.getEvent(eventName);

								if (event != null) {
									if (event.areConditionalCmdsUsed()) {
										RMLog.log.info(this,METHOD,"Checking for event:"  + eventName);

										event = determineUserEvent(event);

									}	
								}
								if (event == null) {
									return handleUndefinedCopyRulesEvent(driverEvent);
								}
								
								lpe = new LastProcessedEvent(getState(), getProductionRole(), event.getName(), "none");
				                    
								if ( ( (!event.doesEventAllowRetry()) &&  (lastProcessedEvent.equals(lpe)) )) {
									RMLog.log.exit(this,METHOD,"After getting session lock: Just processed the event for state " + getState() + " productionRoles " + getProductionRole() + " and event Name " + event.getName() + " ... will not process it again");
									return new ProcessEventResult(notify,runOperationCalled);
								}

								setLastProcessedEvent(lpe);
								// A session in Defined state records the event but runs no
								// operation.
								if (!getState().equals("Defined")) {
									Date cmdDate = new Date();
									try {
										runOperationCalled = true;
										OperationResult opResults = cmdProcessor.runOperation(this,event,cmdDate);
										// The auto-restart-failed event is raised only for an
										// error result, not on the fatal exception path below.
										if ( opResults.isError() ) {
											results.setMsgKey("IWNR1134E");
											results.setInserts(new String[] { event.getName(), sourceID, targetID });
											if ( autorestartevent ) {
												this.throwSessionAutoRestartFailedEvent();
											}
										}
									} catch (RMOperationFatalException rmofe) {
										RMLog.log.exception(this,"fatal error performing operation",rmofe);
										Collection<CmdResult> allResults = rmofe.getCmdResults();
										// The fatal result is added to the exception's own result
										// collection alongside the results it already carries.
										allResults.add(new CmdResult(rmofe.getMessageID(), rmofe.getInserts(),cmdDate));
										results.setMsgKey("IWNR1134E");
										results.setInserts(new String[] { event.getName(), sourceID, targetID });
										
									}
								} else {
									RMLog.log.trace(this,METHOD,"session state is DEFINED..don't process the event after all");
								}
							} catch (Exception e) {
								// Every exception here is logged and swallowed, except a lock
								// conflict, which is rethrown as a new SessionLockExistsException.
								// The last processed event is cleared in both cases so the event
								// can be handled again.
								lastProcessedEvent = new LastProcessedEvent();
								RMLog.log.exception(this,METHOD,e);
								if ( (e instanceof SessionLockExistsException) ) {
									throw new SessionLockExistsException();
								}
							} finally {
								// The own lock is released only if it was actually acquired. The
								// other sessions' locks are released one by one so a failure on
								// one does not skip the rest.
								if (lockheld) {
									getSessionLock().unlockSession();
								}
								for (StateMgr sm : smsLocked) {
									try {
										sm.getSessionLock().unlockSession();
									} catch (Exception e) {
										Log.exception(this,METHOD,e);
									}
								}
							}
                        }
                    }
                }
		}
			
		RMLog.log.exit(this,METHOD);
		return new ProcessEventResult(notify,runOperationCalled);
	}
	
	

    /**
	 * Resolves an event that uses conditional commands to the first event that applies
	 * @param theEvent
	 * @return the matching event, or null if none applies
	 */
    private Event determineUserEvent(Event theEvent) {

        final String METHOD = "determineUserEvent";
        // Tracing of conditional event resolution is switched on by this configuration key and is
        // off by default.
        boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
		Event retEvent = null;
		
		if (debug) {
            trace(this,METHOD,theEvent.getName());
        }
		if (theEvent.getConditionalEvents() == null) {
			if (debug) {
                trace(this,METHOD,"no conditional events switch on event itself");
            }
			// Without conditional events, the result of switchOnEvent on the event itself is
			// returned. This may be null.
			retEvent = this.switchOnEvent(theEvent);
		} else {
			// The first conditional event for which switchOnEvent returns non-null is returned
			// itself, not the switched result. An empty list yields null.
			for (Event event:theEvent.getConditionalEvents()) {
				Event checkEvent = null;
				if (debug) {
                    trace(this,METHOD,"conditional events found swith on conditional event " + event.toString());
                }

				checkEvent = this.switchOnEvent(event);
				
				if (checkEvent != null) {
					retEvent = event;
					break;
				}
			}
		}
    	
		return retEvent;
	}
	
}
