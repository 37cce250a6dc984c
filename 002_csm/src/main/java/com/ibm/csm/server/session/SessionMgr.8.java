package com.ibm.csm.server.session;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.SVCFCDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SessionMgr implements SessionMgrInterface, CSMComponent {

    /**
     * Applies an optional description change and then a list of options to one session, persisting
     * the accepted options in the session's copy rules and pushing them to drivers when needed.
     * The description is changed first, before the name, the options or the session are checked,
     * and its result is kept with the other results. Any failure turns the overall message into
     * IWNR1238E with the per-option results attached.
     */
    private RMCmdResult setOptionsInternal(String sessionName, String description, Options[] newOptions, boolean callerHasLock) {

        String METHOD_NAME = "setOptions";

        
        Log.entry(this, METHOD_NAME,"Session: " + sessionName + ", Option list: " + Arrays.toString(newOptions));
        StateMgr session = null;
        
        boolean forceEvent = false;
        
        // keep track of the responses of the different components, and if any
        // of the specific options fail, the command fails
        boolean isError = false;
        ArrayList<CmdResult> specificResults = new ArrayList<CmdResult>();
        Set<String> sequencesChanged = new HashSet<String>();
        RMCmdResult modDescResults = null;
        
        if (description != null) {
        	modDescResults = modifyDescriptionInternal(sessionName,description);
        	specificResults.add(modDescResults);
        }

        // if Description is being set, then newOptions can be null
        sessionName = StringUtil.trim(sessionName);
        // Default success message; it is replaced if any option, save step or driver update fails.
        RMCmdResult results = new RMCmdResult("IWNR1228I", new String[]{sessionName});
        results.setSession(sessionName);
        
        // Name that is null or empty after trimming; the description result, if any, is attached.
        if (sessionName == null || sessionName.equals("")) {
                results = new RMCmdResult("IWNR1230E", new String[]{});
                results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
                Log.message(this, METHOD_NAME, results);
                return results;
        }
        
        if (newOptions == null) {
        	if (description != null) {
        		// With no options, only the description result is returned and the session is
        		// never looked up.
        		return modDescResults;
        	} else {
        		// Options were null and we didn't try to set the description
        		results = new RMCmdResult("IWNR1232E", new String[]{});
        		results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
        		Log.message(this, METHOD_NAME, results);
        		return results;
        	}
        }

        session = getSessionStateMgr(sessionName);
        if (session == null) {
        	results = new RMCmdResult("IWNR1236E", new String[]{});
        	results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
        	Log.message(this, METHOD_NAME, results);
        	Log.exit(this, METHOD_NAME, results);
        	return results;
        }
        
        CopyRules rules = session.getCopyRules();
        Hashtable<String, Options> oldOptions = rules.getOptions();
        // check existing OPTIONS before putting in new options
        boolean changedOptions = false;
        boolean updateDriver = false;        
        Set<OptionsChangedHandler> changeHandlers = new HashSet<OptionsChangedHandler>();
        
        // The combination is checked against the stored options before anything is changed. On
        // failure nothing is saved, but a description change has already been made.
        RMCmdResult validityRes = isOptionCombinationValid(sessionName,(Map<String, Options>) oldOptions, newOptions);
        
        if (!validityRes.isSuccessful()){
        	Log.message(this, "setOptions", validityRes);
        	Log.exit("SessionMgr", "setOptions", validityRes);
        	return validityRes;
        }

        // create a map of old options, which is the value before any changes were made.
        @SuppressWarnings("unchecked")
		Map<String, Options> originalOptions = (Map<String, Options>) ((Hashtable<String, Options>) rules.getOptions()).clone();
        
        for (Options newOption : newOptions) {
            String newOptionName = newOption.getOptionsName();
            String sequenceName = newOption.getSequenceName();
            Log.debug(this, METHOD_NAME, "setting option: " + newOptionName + " for sequence: " + sequenceName);
            
            boolean hasDonePut = false;
            if (sequenceName != null) {
                // Stored keys are the option name followed by the sequence name, e.g. "MMHYPER"
                // plus "H1-H2" gives "MMHYPERH1-H2". When the sequence comes from the copy rules
                // instead, the key stays the bare option name.
                newOptionName += newOption.getSequenceName();
            } else if (rules.getSeqForOptions() != null){ // options apply to the copy rules' own sequence
                sequenceName = rules.getSeqForOptions();                
            } else if (sequenceName == null && "HYPERSWAP".equals(newOptionName)){
                if (is4SiteSession(rules)){
                    continue;
                }
            }
            
            // Shared multi-target options are accepted even without a bare-name key, because they
            // are stored only under per-pair keys.
            if (!oldOptions.containsKey(newOptionName) && !isMultiTargetSharedOption(session, newOption)) {
            	specificResults.add(new RMCmdResult("IWNR1244E", new String[]{newOption.getOptionsName(), rules.getName()}));
            	results.appendMsg("IWNR1244E", new String[]{newOption.getOptionsName(), rules.getName()});
            	isError = true;
            } else {
            	/*
            	 * Enable Change Volumes may only be switched while the session is
            	 * in one of the option's valid change states; otherwise an error result is returned.
            	 */
            	if (newOption.getOptionsName().equals("Enable Change Volumes")) {
            		Options originalValue = oldOptions.get(newOption.getOptionsName());
            		// Assumes the current value is stored under the bare option name. The state
            		// check applies only when the flag actually flips, so resending the current
            		// value is always allowed.
            		if (((EnableChangeVolumeOption)newOption).isSet() != ((EnableChangeVolumeOption)originalValue).isSet()) {

            			// Returns at once with only this error. Options handled earlier in the
            			// loop are not saved, and the results collected so far, including the
            			// description result, are not attached.
            			if (!((EnableChangeVolumeOption)newOption).getValidChangeStates().contains( session.getState() ) ) {
            				results = new RMCmdResult("IWNR1275E", new String[]{newOption.getOptionsName(),sessionName});
            				Log.message(this, "setOptions", results);
            				return results;
            			}
            		}
            	}
            	
                if (newOption.getOptionsName().equals("Cycle Period")) {
                        Options originalValue = oldOptions.get(newOption.getOptionsName());
                        
		    			// Setting the same period again skips the state check.
		    			if (((CyclePeriodOption)newOption).getCyclePeriod() != ((CyclePeriodOption)originalValue).getCyclePeriod()    				) {
		    				if (!((CyclePeriodOption)newOption).getValidChangeStates().contains(session.getState())) {
		    					results = new RMCmdResult("IWNR1275E", new String[]{newOption.getOptionsName(),sessionName});
		    					Log.message(this, METHOD_NAME, results);
		    					return results;
		    				}
		    			}
		    	}

            	if (newOption.getOptionsName().equals("Enable Auto Restart")) {
            		Options originalValue = oldOptions.get(newOption.getOptionsName());
            		// When configured, the server-wide value replaces the option's maximum; the
            		// option's own maximum is only the fallback passed to get.
            		if (CSMConfiguration.isSet(CSMConfiguration.SVC_MAX_AUTO_RESTART_TIME_DELAY)){
            			((EnableAutoRestartOption)newOption).setMax(CSMConfiguration.get(CSMConfiguration.SVC_MAX_AUTO_RESTART_TIME_DELAY,((EnableAutoRestartOption) newOption).getMax()));
            		}
                        
		    	}
                
                /*
            	 * A background copy rate above 100 needs code level 7.8.1.0 or later
            	 * on every SVC FlashCopy driver of the sequence.
            	 */
            	if (newOption.getOptionsName().equals("SVCFC") || newOption.getOptionsName().equals("SVCFC" + sequenceName)) {
                        int newCopyRate = ((SVCFCOptions)newOption).getBackgroundCopyRate();
                        // A rate of 100 or less needs no check. A rate of 150 is rejected if any
                        // SVC FlashCopy driver of the sequence is below 7.8.1.0. Drivers of other
                        // types are not checked.
                        if (newCopyRate > 100 ){
                            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, session.getSessionName());
                            if (!drivers.isEmpty()){
                                for (DriverLocal driver : drivers){
                                    DriverControl dc = driver.getCgInfo();
                                if (dc instanceof SVCFCDriver){
                                    if (!((SVCFCDriver)dc).isSupported("7.8.1.0")){
                                        results = new RMCmdResult("IWNR1285E", new String[] { Integer.toString(newCopyRate), sessionName });
                                        results.setSession(sessionName);
                                        Log.message(this, METHOD_NAME, results);
                                        return results;
                                        }
                                    }
                                }
                            }
                        }
                }
            	
            	if (newOption.getOptionsName().equals("Prevent Reflash of Practice volume after Flash or Recover")) {
            		Options originalValue = oldOptions.get(newOption.getOptionsName());
            	
            		// The flag is cleared only on a true-to-false change, and forceEvent makes the
            		// closing session info event forced.
            		if (!((PreventReflashAfterFlashOrRecover)newOption).isSet() && ((PreventReflashAfterFlashOrRecover)originalValue).isSet()) { // flash/recover could be issued, lets clear the flag
            			session.clearPreventFlash();
            			forceEvent = true;
            		} 
            	}
            	
                // The handler gets the snapshot from before the loop, not the map being updated.
                OptionsChangedHandler handler = getOptionsChangedHandler(session, newOption, originalOptions);
                CmdResult handlerResult = handler.changeOptions(newOption);
                // A failed option is recorded and the loop continues; the failed option is not put
                // into the map and its handler is not told about the save.
                if (!handlerResult.isSuccessful()) {
                        specificResults.add(handlerResult);
                        results.appendMsg(handlerResult.getMsgKey(), handlerResult.getInserts());
                        isError = true;
                } else { 
                        // One option needing a driver update is enough to update drivers for the
                        // whole call.
                        if (newOption.isUpdateDriverOnChange()) {
                        updateDriver = true;	
                        }
                        if (sequenceName != null) {
                        sequencesChanged.add(sequenceName);
                        }
                        
                        // In these sessions a shared option is fanned out into one entry per pair,
                        // and each pair is marked as changed.
                        if ("MT_MM_MM".equals(session.getCopyRules().getShortName()) || "MT_MM_MM_4Site".equals(session.getCopyRules().getShortName())){
                	        boolean is4Site = false;
                	        if ("MT_MM_MM_4Site".equals(session.getCopyRules().getShortName())){
                	            is4Site = true;
                	        }
                	        
                	        if (newOption.getOptionsName().equals("RESET_SECONDARY_RESERVE")){
                	            ResetSecondaryReserveOption newOpt = (ResetSecondaryReserveOption)newOption;
                	            ResetSecondaryReserveOption h1h2Opt = new ResetSecondaryReserveOption("H1-H2", newOpt.isSet());
                	            ResetSecondaryReserveOption h1h3Opt = new ResetSecondaryReserveOption("H1-H3", newOpt.isSet());
                	            ResetSecondaryReserveOption h2h3Opt = new ResetSecondaryReserveOption("H2-H3", newOpt.isSet());
                	            // Stops the unsplit option from also being stored under its own
                	            // name after the fan-out.
                	            hasDonePut = true;
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                            
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	        } else if (newOption.getOptionsName().equals("FREEZE_POLICY")){
                	            FreezePolicyOption newOpt = (FreezePolicyOption)newOption;
                	            FreezePolicyOption h1h2Opt = new FreezePolicyOption("H1-H2", newOpt.isSet());
                	            FreezePolicyOption h1h3Opt = new FreezePolicyOption("H1-H3", newOpt.isSet());
                	            FreezePolicyOption h2h3Opt = new FreezePolicyOption("H2-H3", newOpt.isSet());
                	            hasDonePut = true;
                	            
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                                
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	            
                	        } else if (newOption.getOptionsName().equals("FAIL_IF_TGT_ONLINE")){
                	            MMFailIfTgtOnlineOption newOpt = (MMFailIfTgtOnlineOption)newOption;
                	            MMFailIfTgtOnlineOption h1h2Opt = new MMFailIfTgtOnlineOption("H1-H2", newOpt.isSet());
                	            MMFailIfTgtOnlineOption h1h3Opt = new MMFailIfTgtOnlineOption("H1-H3", newOpt.isSet());
                	            MMFailIfTgtOnlineOption h2h3Opt = new MMFailIfTgtOnlineOption("H2-H3", newOpt.isSet());
                	            hasDonePut = true;
                	            
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                                
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	            
                	            // Only fail-if-target-online and hyperswap are extended to H1-H4
                	            // and H3-H4; reset secondary reserve and freeze policy cover three
                	            // pairs even in 4-site sessions.
                	            if (is4Site){
                	                MMFailIfTgtOnlineOption h1h4Opt = new MMFailIfTgtOnlineOption("H1-H4", newOpt.isSet());
                	                MMFailIfTgtOnlineOption h3h4Opt = new MMFailIfTgtOnlineOption("H3-H4", newOpt.isSet());
                	                
                                    oldOptions.put(h1h4Opt.getOptionsName()+"H1-H4", h1h4Opt);
                                    oldOptions.put(h3h4Opt.getOptionsName()+"H3-H4", h3h4Opt);
                                    
                                    sequencesChanged.add("H3-H4");
                                    sequencesChanged.add("H1-H4");            					
            					}
                	            
                	        } else if (newOption.getOptionsName().equals("MMHYPER")){
                	            MMHyperswapOptions newOpt = (MMHyperswapOptions)newOption;
                	            
                	            MMHyperswapOptions h1h2Opt = new MMHyperswapOptions("H1-H2");
                	            // Only the pair named by the request's sequence takes the new
                	            // enabled flag; every other pair keeps its stored flag. The
                	            // remaining settings (configuration data load, planned and
                	            // unplanned swap, reset in-use secondaries, unbox secondaries) are
                	            // copied to every pair. For example, a request for H1-H3 changes
                	            // H1-H3's flag, while H1-H2 keeps its old flag but takes the new
                	            // planned-swap value.
                	            if ("H1-H2".equals(newOpt.getSequenceName())){
                	                h1h2Opt.setHSIBOptions(newOpt.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            } else {
                	                // Requires a stored entry under "MMHYPERH1-H2", the option
                	                // name followed by the pair. The same holds for each pair
                	                // below.
                	                MMHyperswapOptions oldOpth1h2 = (MMHyperswapOptions)oldOptions.get("MMHYPERH1-H2");
                	                h1h2Opt.setHSIBOptions(oldOpth1h2.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            }
                	            
                	            
                	            MMHyperswapOptions h1h3Opt = new MMHyperswapOptions("H1-H3");
                	            if ("H1-H3".equals(newOpt.getSequenceName())){
                	                h1h3Opt.setHSIBOptions(newOpt.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            } else {
                	                MMHyperswapOptions oldOpth1h3 = (MMHyperswapOptions)oldOptions.get("MMHYPERH1-H3");
                	                h1h3Opt.setHSIBOptions(oldOpth1h3.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            }
                	            
                	            MMHyperswapOptions h2h3Opt = new MMHyperswapOptions("H2-H3");
                	            if ("H2-H3".equals(newOpt.getSequenceName())){
                	                h2h3Opt.setHSIBOptions(newOpt.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            } else {
                	                MMHyperswapOptions oldOpth2h3 = (MMHyperswapOptions)oldOptions.get("MMHYPERH2-H3");
                	                h2h3Opt.setHSIBOptions(oldOpth2h3.isSet(),
                	                                        newOpt.isConfigurationDataLoad(),
                	                                        newOpt.isPlannedSwap(),
                	                                        newOpt.isUnplannedSwap(),
                	                                        newOpt.isResetInUseSecondaries(),
                	                                        newOpt.isUnboxSecondaries());
                	            }

                	            // Set before the put calls below so the bare-name put at the end
                	            // of the loop is skipped.
                	            hasDonePut = true;
                	            
                                oldOptions.put(h1h2Opt.getOptionsName()+"H1-H2", h1h2Opt);
                                oldOptions.put(h1h3Opt.getOptionsName()+"H1-H3", h1h3Opt);
                                oldOptions.put(h2h3Opt.getOptionsName()+"H2-H3", h2h3Opt);
                                
                	            sequencesChanged.add("H1-H2");
                	            sequencesChanged.add("H1-H3");
                	            sequencesChanged.add("H2-H3");
                	            
                	            if (is4Site){
                                    MMHyperswapOptions h3h4Opt = new MMHyperswapOptions("H3-H4");
                                    if ("H3-H4".equals(newOpt.getSequenceName())){
                                        h3h4Opt.setHSIBOptions(newOpt.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    } else {
                                        MMHyperswapOptions oldOpth3h4 = (MMHyperswapOptions)oldOptions.get("MMHYPERH3-H4");                                    
                                        h3h4Opt.setHSIBOptions(oldOpth3h4.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    }
                                    
                                    MMHyperswapOptions h1h4Opt = new MMHyperswapOptions("H1-H4");
                                    if ("H1-H4".equals(newOpt.getSequenceName())){
                                        h1h4Opt.setHSIBOptions(newOpt.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    } else {
                                        MMHyperswapOptions oldOpth1h4 = (MMHyperswapOptions)oldOptions.get("MMHYPERH1-H4");   
                                        h1h4Opt.setHSIBOptions(oldOpth1h4.isSet(),
                                                                newOpt.isConfigurationDataLoad(),
                                                                newOpt.isPlannedSwap(),
                                                                newOpt.isUnplannedSwap(),
                                                                newOpt.isResetInUseSecondaries(),
                                                                newOpt.isUnboxSecondaries());
                                    }
            	                    oldOptions.put(h3h4Opt.getOptionsName()+"H3-H4", h3h4Opt);
            	                    oldOptions.put(h1h4Opt.getOptionsName()+"H1-H4", h1h4Opt);
                                    sequencesChanged.add("H3-H4");
                                    sequencesChanged.add("H1-H4");
            					}
                            	
                	        }    			
                	    }
                        // Only handlers whose change succeeded are told about the save; the set
                        // keeps one entry per handler.
                        changeHandlers.add(handler); 
                    changedOptions = true;
                    if (!hasDonePut){
                    // newOptionName already includes the sequence name when the request gave one.
                    oldOptions.put(newOptionName, newOption);
                }
            }
        }

        }
        
        // Options that succeeded are persisted even when others failed. Saving happens before any
        // driver work, so the stored copy rules hold the new values even if a driver update fails
        // later.
        if (changedOptions) {
		    // save the new options before they are applied to the drivers
		    Log.trace(this, METHOD_NAME, "saving policy changes ");
		    rules.setOptions(oldOptions);
		    session.changeSessionCopyRules(rules); 	
		    
		    // let each handler know that its changes were saved
		    for (OptionsChangedHandler handler: changeHandlers) {
		    	CmdResult result = handler.changesSaved();
		    	// A null result counts as success. A failure here does not set isError, so drivers
		    	// are still updated; containsFailure turns it into the overall error below.
		    	if ( (result != null) && (!result.isSuccessful()) ) {
		    		specificResults.add(result);
		    		results.appendMsg(result.getMsgKey(), result.getInserts());		    		
		    	}
		    }
        }
        // Drivers are touched only when every option succeeded. A shadowing session always updates
        // drivers, even when no option asked for it.
        if (!isError && changedOptions) {
        // if options change and we are not shadowing and no option needs a driver
        // update, we just save the copy rules and don't "do anything on the driver"
        if (updateDriver
                        || session.isShadowing()) {
                Collection<CmdResult> cmdResults = setOptionsOnDrivers(session, sequencesChanged);
                // The merge's return value is combined with isError, so a driver failure marks the
                // whole command as failed.
                isError |= ProcessorHelper.mergeResults(cmdResults.toArray(new CmdResult[0]), specificResults);
            } else {
                Log.trace(this, METHOD_NAME, "session wasn't active...only updated copyrules");
            }
        }
        
        // containsFailure also catches failures from changesSaved and from the description change.
        if (isError || containsFailure(specificResults)) {
            results.setMsgKey("IWNR1238E");
            results.setInserts(new String[]{sessionName});
        	// The per-option results are attached only when there are any.
        	if (specificResults.size()>0) 
        		results.setResults(specificResults.toArray(new CmdResult[specificResults.size()]));
        }
        
        // This throws a session info event regardless of whether or
        // not the set options succeeded.
        session.throwSessionInfoEvent(forceEvent);

        Log.message(this, METHOD_NAME, results);
        return results;

    } 

    

	/**
	 * True only for multi-target rules and only for the three options that are stored per pair
	 * rather than under their bare name.
	 */
	private boolean isMultiTargetSharedOption(StateMgr session, Options newOption) {
		return (session.isMultiTargetRules() && ("FREEZE_POLICY".equals(newOption.getOptionsName()) || "RESET_SECONDARY_RESERVE".equals(newOption.getOptionsName()) || "FAIL_IF_TGT_ONLINE".equals(newOption.getOptionsName())));
	}

	/**
	 * Covers both 4-site rule types. The fan-out in setOptionsInternal adds the extra pairs only
	 * for MT_MM_MM_4Site.
	 */
	private static boolean is4SiteSession(CopyRules rules) {
	    
	    if ("MT_MM_GM_4Site".equals(rules.getShortName()) || "MT_MM_MM_4Site".equals(rules.getShortName())){
	        return true;
	    }
	    return false;
	}

	/**
	 * Protected so a subclass can supply a different handler. The map passed in holds the options
	 * as they were before the current call.
	 */
	protected OptionsChangedHandler getOptionsChangedHandler(StateMgr stateMgr, Options options, Map<String, Options> originalOptions) {
		return OptionsChangeHandlerFactory.getOptionsChangeHandler(stateMgr, options, originalOptions);
	}

	/**
	 * An empty collection gives false.
	 */
	private boolean containsFailure(
			Collection<CmdResult> results) {
		for (CmdResult result : results) {
			if (!result.isSuccessful()) {
				return true;
			}
		}
		return false;
	}
	
}
