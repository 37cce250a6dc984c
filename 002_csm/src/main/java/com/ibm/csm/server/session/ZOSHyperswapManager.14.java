package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.HSRPSSIDElement;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

    /**
     * Pings the hyperswap config of each sequence of every session not in the Defined state. When
     * the hardware has no config loaded, it resyncs server state. It persists
     * CompletedConfigNameMigration once every config update has succeeded.
     */
    public void pingAllSessions(boolean doNotAttemptReload) {
        final String METHOD = "pingAllSessions";
        Log.entry(this, METHOD, "doNotAttemptReload: " + doNotAttemptReload);
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, METHOD, "SessionMgr is null");
            return;
        }
        SessionList sessionList = sessionMgr.getSessionOverviews();
        if (sessionList.isEmpty()) {
            Log.trace(this, METHOD, "no sessions");
            return;
        }
        SessionOverview[] overviews = sessionList.getOverviews();
        boolean updatedAllConfigs = true;
        boolean updatedAtLeastOneConfig = false;
        for (int i = 0; i < overviews.length; i++) {
            // if in Defined state do not attempt to send anything.
            if (!overviews[i].getState().equals("Defined")) {
                String sessionName = overviews[i].getSessionName();
                StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
                // Processing for each enabled sequence
                for (String sequenceName : findHSSequences(sessionName)) {
                    // Sequences that only have hardened freeze set are not pinged; they get the
                    // loaded-config update alone.
                    if (isManageableByHyperswap(sessionName, sequenceName) ||
                        stateMgr.isZOSHardenedFreezeSet(sequenceName)) {
                        if (isManageableByHyperswap(sessionName, sequenceName)) {
                            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName,
                                                                                               sequenceName);

                            if (hyperswapHandler == null) {
                                Log.error(this, METHOD, "Hyperswap Handler is null");
                                continue;
                            }
                            Log.info(this, METHOD, "ping session " + overviews[i].getSessionName());
                            HSIBCommandResult res = hyperswapHandler.pingHSIB(overviews[i].getSessionName(),
                                                                                  hyperswapHandler.getDefaultTimeout(),
                                                                                  sequenceName);
                            // A missing ping result counts as a failed update, which keeps
                            // CompletedConfigNameMigration from being persisted. In the next test,
                            // the not-loaded check is (return code 8 with reason 0, or
                            // isNotLoaded) and not doNotAttemptReload. With doNotAttemptReload
                            // true, a not-loaded result falls to the enablement check in the last
                            // branch.
                            if (res == null || res.getResults() == null) {
                                Log.error(this, METHOD, "res or res.getResults is null");
                                updatedAllConfigs = false;
                                continue;
                            }
                            else if ((res.getResults().getReturnCode() == 8 &&
                                res.getResults().getReasonCode() == 0 ||
                                isNotLoaded(res.getResults())) && !doNotAttemptReload) {
                                // NOT_LOADED match up session state to what TPCR believe it should be in.
                                Log.info(this, METHOD, "no config found for session " + overviews[i].getSessionName());
                                // Cleared before getHyperswapDirection is called below, so the
                                // direction compared with the database is read after the cache
                                // reset.
                                clearCachedHSDirection(sessionName, sequenceName);
                                boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
                                boolean newDir = getHyperswapDirection(sessionName, sequenceName);
                                // The not-loaded path counts as an update but leaves
                                // updatedAllConfigs unchanged.
                                updatedAtLeastOneConfig = true;
                                // A swap is processed only if the server expected a config for
                                // this sequence and the direction now differs from the stored one.
                                // The HyperSwap state event is sent only for HWCG sequences.
                                if (anyOld(setIsHWCG, sessionName, sequenceName) &&
                                    newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
                                    processSwapEvent(sessionName, false, sequenceName, false);
                                    if (setIsHWCG) {
                                        stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
                                    }
                                    continue;
                                }
                                else {
                                    // Sessions under the new HyperSwap rules get NOT_LOADED,
                                    // others DISABLE_HYPERSWAP, before the reload decision.
                                    boolean isNewHSRules = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
                                    if (isNewHSRules) {
                                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("NOT_LOADED", sequenceName));
                                    }
                                    else {
                                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", sequenceName));
                                    }
                                    // Check to see if every pair in the sequence is prepared, if so reload config.
                                    boolean reload = false;
                                    // Reload only when every pair in the sequence is Prepared.
                                    // Otherwise the sequence gets MODE_ACTIVATED instead.
                                    if (Repository.pair.areAllPairsInSequenceInState(sessionName,
                                                                                     sequenceName,
                                                                                     "Prepared")) {
                                        Log.trace(this,
                                                  METHOD,
                                                  "all pairs in sequence " + sequenceName +
                                                      " are in a Prepared state but no config was found on the hw...will perform reload");
                                        reload = true;
                                    }
                                    if (reload) {
                                        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
                                        sendSessionConfigurationSync(overviews[i].getSessionName(),
                                                                     sequenceName,
                                                                     hyperswapHandler.getDefaultTimeout(),
                                                                     false,
                                                                     false,
                                                                     seqsToLoad);
                                        continue;
                                    }
                                    else {
                                        sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("MODE_ACTIVATED", sequenceName));
                                        continue;
                                    }
                                }
                            }
                            else {
                                // check the enablement status against the ping results.
                                determineHSIBEnablement(res.getResults(),
                                                        false,
                                                        sequenceName, 
                                                        hyperswapHandler);
                                boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(),
                                                                         sequenceName);
                                updatedAtLeastOneConfig |= updated;
                                updatedAllConfigs &= updated;
                            }
                        }
                        else {
                            boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(), sequenceName);
                            updatedAtLeastOneConfig |= updated;
                            updatedAllConfigs &= updated;
                        }
                    }
                }
            }
        }
        // Persisted only when at least one config was updated and none failed. An empty session
        // list returns earlier, so nothing is persisted then.
        if (updatedAtLeastOneConfig && updatedAllConfigs) {
            // Record that the config name migration has completed.
            try {
                // Any Throwable from persisting is logged and not rethrown, so the method still
                // exits normally.
                Log.debug(this, METHOD, "Touch the persist property : CompletedConfigNameMigration");
                CSMConfiguration.persist("CompletedConfigNameMigration", "true");
            }
            catch (Throwable t) {
                Log.error(this,
                          METHOD,
                          "Error persisting CompletedConfigNameMigration. " + t.getMessage());
            }
        }
        Log.info(this, METHOD, "Exit");
    }

    /**
     * Under multi-target rules, the five named sequences each get their own event. Any other name,
     * and every sequence without multi-target rules, gets "hyperswap event".
     */
    private StateChangeEvent getHyperSwapStateChangeEvent(StateMgr stateMgr, String sequenceName) {
        if (stateMgr.isMultiTargetMMRules()) {
            if (sequenceName.equals("H1-H2")) {
                return new StateChangeEvent("hyperswap h1h2 event", sequenceName);
            }
            else if (sequenceName.equals("H1-H3")) {
                return new StateChangeEvent("hyperswap h1h3 event", sequenceName);
            }
            else if (sequenceName.equals("H2-H3")) {
                return new StateChangeEvent("hyperswap h2h3 event", sequenceName);
            }
            else if (sequenceName.equals("H3-H4")) {
                return new StateChangeEvent("hyperswap h3h4 event", sequenceName);
            }
            else if (sequenceName.equals("H1-H4")) {
                return new StateChangeEvent("hyperswap h1h4 event", sequenceName);
            }
            else {
                return new StateChangeEvent("hyperswap event", sequenceName);
            }
        }
        else {
            return new StateChangeEvent("hyperswap event", sequenceName);
        }
    }

    /**
     * Checks whether the hardware is out of sync with the server for the driver's session and sequence.
     * @param driver a driver.
     * @param callerHasLock true if the caller already holds the lock.
     */
    public void runHSIBStateCheck(DriverLocal driver, boolean callerHasLock) {
        // A null driver is a no-op. PingFailedException is logged here and not passed on.
        if (driver == null) {
            return;
        }
        try {
            runHSIBStateCheck(driver.getSessionName(), callerHasLock, driver.getSequenceName());
        }
        catch (PingFailedException e) {
            Log.exception(this, "runHSIBStateCheck", e);
        }
    }

    /**
     * Checks whether the hardware is out of sync with the server, processes a swap if the
     * direction changed and otherwise runs the state checks of the sequence's drivers.
     * @param sessionName the session to check.
     * @param callerHasLock true if the caller already holds the lock.
     * @param sequenceName the sequence to check.
     * @throws PingFailedException if the ping fails.
     */
    public void runHSIBStateCheck(String sessionName, boolean callerHasLock, String sequenceName)
                    throws PingFailedException {
        Log.entry(this, "runHSIBStateCheck", "entry with sessionName = " + sessionName);
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null) {
            Log.error(this, "runHSIBStateCheck", "SessionMgr is null");
            return;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        // Sessions in the Defined state are skipped entirely.
        if (stateMgr.getState().equals("Defined")) {
            Log.error(this, "runHSIBStateCheck", "state is defined");
            return;
        }
        // Stays true unless the ping finds a loaded config.
        boolean checkForSwap = true;
        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
        boolean tpcrExpectsConfig = anyOld(setIsHWCG, sessionName, sequenceName);
        // The hardware is pinged only when the server expects a config to be loaded.
        if (tpcrExpectsConfig) {
            ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

            if (hyperswapHandler == null) {
                Log.error(this, "runHSIBStateCheck", "Hyperswap Handler is null");
                return;
            }

            HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName,
                                                                  hyperswapHandler.getDefaultTimeout(),
                                                                  sequenceName);
            if (res == null || res.getResults() == null) {
                Log.error(this, "runHSIBStateCheck", "res or res.getResults is null");
                // A null ping result ends the check with PingFailedException. No swap, driver
                // check or reload runs.
                throw new PingFailedException();
            }
            else if (res.getResults().getReturnCode() == 8 &&
                res.getResults().getReasonCode() == 0 ||
                isNotLoaded(res.getResults())) {
                Log.info(this, "runHSIBStateCheck", "no config found for session" + sessionName);
                clearCachedHSDirection(sessionName, sequenceName);
            }
            else {
                Log.info(this, "runHSIBStateCheck", "config found for session" + sessionName);
                // A loaded config means no swap check. The drivers' state checks run instead.
                checkForSwap = false;
            }
        }
        boolean newDir = getHyperswapDirection(sessionName, sequenceName);
        // Swap processing needs all three: an expected config, none found on the hardware, and a
        // direction that differs from the database.
        if (checkForSwap && tpcrExpectsConfig &&
            newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
            processSwapEvent(sessionName, callerHasLock, sequenceName, false);
            if (setIsHWCG) {
                stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));
            }
        }
        else {
            // Proceed to other session processing if there was no swap event
            Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
            // An exception from one driver is logged and the loop goes on to the next.
            // ESSHSIBDriver gets hyperswapStateCheck instead of stateCheck.
            for (DriverLocal driver : drivers) {
                try {
                    DriverControl dc = driver.getCgInfo();
                    if (dc instanceof ESSHSIBDriver) {
                        Log.info(this,
                                 "runHSIBStateCheck()",
                                 "About to run hyperswap state check.  direction = " + newDir);
                        ((ESSHSIBDriver) dc).hyperswapStateCheck();
                    }
                    else {
                        dc.stateCheck();
                    }
                }
                catch (Exception e) {
                    Log.exception(this, "runHSIBStateCheck()", e);
                }
            }
        }

        // reload the config when all role pairs are prepared and hyperswap options are set.
        boolean reloadDone = false;
        if (!tpcrExpectsConfig && // do not reload if TPCR thinks it should have a config in the hyperswap API
            stateMgr.isRolePairAllPrepared(sequenceName)) {
            // Null or unset options skip the load. reloadDone records only that asyncLoadOnStart
            // was called.
            HyperswapOptions opts = getHyperswapOptions(stateMgr, sequenceName);
            if (opts != null && opts.isSet()) {
                asyncLoadOnStart(sessionName, sequenceName);
                reloadDone = true;
            }
        }
        Log.exit(this, "runHSIBStateCheck", "Reload done " + reloadDone);
    }

    /**
     * Maps each swap array element of the response back to its server pair, by position, and
     * records a NED-not-found error or a success message as that pair's last result. direction and
     * reversed decide which side of the pair the element's source and target belong to.
     */
    private void setNEDNotFoundError(String sessionName,
                                     Map<SSIDPair, List<Pair>> ssids,
                                     List<Pair> pairs,
                                     ZOSHyperswapResponsePacket hsrp,
                                     boolean direction,
                                     boolean reversed) {
        final String METHOD = "setNEDNotFoundError";
        Log.entry(this, METHOD, "entry, sessionName = " + sessionName + ", reversed = " + reversed);
        if (hsrp == null) {
            Log.warning(this, METHOD, "exit - hsrp pairs is null");
            return;
        }
        else if (hsrp.getSsidPairs() == null) {
            Log.warning(this, METHOD, "exit - ssid pairs is null");
            return;
        }
        else if (hsrp.getHsraHeader() == null) {
            Log.warning(this, METHOD, "exit - swap array header is null");
            return;
        }
        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        // Both counts must match the response, or the method returns before any pair's last result
        // is changed. The ssids map is used only for this count.
        if (ssids.size() != hsrp.getSsidPairs().size()) {
            Log.warning(this,
                        METHOD,
                        "exit - # of ssid pairs is not the same: " + ssids.size() + ", " +
                            hsrp.getSsidPairs().size());
            return;
        }
        if (pairs.size() != hsrp.getHsraHeader().getArrayEntries()) {
            Log.warning(this,
                        METHOD,
                        "exit - # of pairs is not the same: " + pairs.size() + ", " +
                            hsrp.getHsraHeader().getSwapArraySize());
            return;
        }
        Iterator<Pair> pairsItr = pairs.iterator();
        for (HSRPGenericElement ssidElement : hsrp.getSsidPairs()) {
            if (ssidElement.getSwapArray() == null) {
                Log.trace(this, METHOD, "no swap array");
                continue;
            }
            Iterator<HSRAElement> swapItr = ssidElement.getSwapArray().iterator();
            // One pairs iterator is shared across all SSID elements, so pairs are consumed in
            // order. The order of the pairs list must match the order of the swap array entries in
            // the response. The loop stops at whichever runs out first.
            while (swapItr.hasNext() && pairsItr.hasNext()) {
                Pair pair = pairsItr.next();
                HSRAElement element = swapItr.next();
                HSIBCmdResult res = null;
                boolean srcError = (element.getFlags() & 0x4000) != 0;
                // Return codes are read from the NED bytes before the encoding check, so they are
                // still set when isNedFound throws.
                int sourceReturnCode = getIntegerFromPortionOfByteArray(element.getFromNED(), 16);
                boolean tgtError = (element.getFlags() & 0x2000) != 0;
                int targetReturnCode = getIntegerFromPortionOfByteArray(element.getToNED(), 16);
                String srcId = pair.getSourceID();
                String tgtId = pair.getTargetID();
                try {
                    // A NED that is not found marks that side in error as well as the flag bit
                    // does. If isNedFound throws, the flag bits alone decide. If only the second
                    // call throws, the source side has already been combined.
                    srcError |= !isNedFound(element.getFromNED());
                    tgtError |= !isNedFound(element.getToNED());
                }
                catch (UnsupportedEncodingException uee) {
                    Log.exception(this, METHOD, uee);
                }
                // Source and target IDs are swapped when reversed equals direction, while the
                // error flags and return codes below are swapped only when reversed is true. For
                // example, reversed=true with direction=false swaps the flags and codes but keeps
                // the IDs, and reversed=false with direction=false swaps only the IDs.
                if (reversed && direction || !reversed && !direction) {
                    String temp = srcId;
                    srcId = tgtId;
                    tgtId = temp;
                }
                if (reversed) {
                    boolean temp = srcError;
                    srcError = tgtError;
                    tgtError = temp;
                    int temprc = sourceReturnCode;
                    sourceReturnCode = targetReturnCode;
                    targetReturnCode = temprc;
                }
                if (!srcError && !tgtError) {
                    // The lookup uses the pair's own source and target, not the possibly swapped
                    // srcId and tgtId, which only feed the message inserts.
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(),
                                                                   pair.getTargetID(),
                                                                   sessionName);
                    // A clean pair replaces the last result only when that result was successful
                    // or an HS/HF message, so other errors recorded on the pair are kept.
                    if (pairLocal != null &&
                        (pairLocal.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult().getMsgKey()))) {
                        pairLocal.setLastResult(new CmdResult("IWNH1000I", new String[0]));
                        pairsToSetLastResults.add(pairLocal);
                    }
                    // Pairs with no error on either side never reach the error messages below.
                    continue;
                }
                try {
                    if (srcError && tgtError) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "Source AND Target NED NOT found for pair with source " +
                                               pair.getSourceID() + " and target " + pair.getTargetID(),
                                           sessionName);
                        res = new HSIBCmdResult("IWNR5402E",
                                                new String[] {srcId, tgtId,
                                                              Integer.toString(sourceReturnCode),
                                                              Integer.toString(targetReturnCode)});
                    }
                    else if (srcError) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "Source NED NOT found for pair with source " +
                                               pair.getSourceID() + " and target " + pair.getTargetID(),
                                           sessionName);
                        res = new HSIBCmdResult("IWNR5400E",
                                                new String[] {srcId,
                                                              Integer.toString(sourceReturnCode)});
                    }
                    else if (tgtError) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "Target NED NOT found for pair with source " +
                                               pair.getSourceID() + " and target " + pair.getTargetID(),
                                           sessionName);

                        res = new HSIBCmdResult("IWNR5401E",
                                                new String[] {tgtId,
                                                              Integer.toString(targetReturnCode)});
                    }
                    PairLocal pairLocal = Repository.pair.findPair(pair.getSourceID(),
                                                                   pair.getTargetID(),
                                                                   sessionName);
                    if (pairLocal == null) {
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(pair.getSourceID());
                        message.append(" and target ").append(pair.getTargetID()).append(" was not found.");
                        Log.error(this, "setNEDNotFoundError()", message.toString());
                    }
                    else {
                        pairLocal.setLastResult(res);
                        pairsToSetLastResults.add(pairLocal);
                    }

                }
                catch (IllegalArgumentException e) {
                    Log.exception(this, METHOD, e);
                }
            }
        }
        // push the errors out
        if (!pairsToSetLastResults.isEmpty()) {
            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);
            }
        }
        Log.exit(this, METHOD, "exit");
    }

    /**
     * Records, as the last result of the matching pair, whether the load test found that swap
     * array element's target online.
     */
    private void setTgtOnlineError(String sessionName,
                                   ZOSHyperswapResponsePacket hsrp,
                                   boolean direction) {
        final String METHOD = "setTgtOnlineError";
        Log.entry(this, METHOD, "entry, sessionName = " + sessionName);
        Log.zOSDetailTrace(this,
                           METHOD,
                           "load test determined that the targets are online",
                           sessionName);
        if (hsrp == null) {
            Log.warning(this, METHOD, "exit - hsrp pairs is null");
            return;
        }
        else if (hsrp.getSsidPairs() == null) {
            Log.warning(this, METHOD, "exit - ssid pairs is null");
            return;
        }
        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();

        Iterator<HSRPGenericElement> itr = hsrp.getSsidPairs().iterator();
        while (itr.hasNext()) {
            // Every entry must be an HSRPSSIDElement. Any other type throws ClassCastException,
            // which is not caught in this method.
            HSRPSSIDElement ssidElement = (HSRPSSIDElement) itr.next();
            if (ssidElement.getSwapArray() == null) {
                Log.trace(this, METHOD, "no swap array");
                continue;
            }
            for (HSRAElement element : ssidElement.getSwapArray()) {
                // Exceptions are caught per element, so a NED that cannot be parsed skips only
                // that element.
                try {
                    ESSVolumeIdentification source = parseNED(element.getFromNED());
                    ESSVolumeIdentification target = parseNED(element.getToNED());
                    // When direction is false, the element's from and to NEDs are swapped so the
                    // lookup below uses the server's source and target.
                    if (!direction) {
                        ESSVolumeIdentification temp = source;
                        source = target;
                        target = temp;
                    }
                    boolean tgtOnline = false;
                    CmdResult res;

                    if ((element.getFlags() & 0x40000) != 0) {
                        tgtOnline = true;
                        // 262144 is 0x40000, the same value as the flag mask tested above, so the
                        // message carries "40000".
                        res = new HSIBCmdResult("IWNR5423E",
                                                new String[] {Integer.toHexString(262144),
                                                              source.getElementID(),
                                                              target.getElementID()});
                    }
                    else {
                        res = new CmdResult("IWNH1000I", new String[0]);
                    }

                    PairLocal pairLocal = Repository.pair.findPair(source.getElementID(),
                                                                   target.getElementID(),
                                                                   sessionName);
                    if (pairLocal == null) {
                        Log.zOSDetailTrace(this,
                                           METHOD,
                                           "pair with source " + source.getElementID() +
                                               " and target " + target.getElementID() +
                                               " has an online target but pair was not found on the server",
                                           sessionName);
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ").append(source.getElementID());
                        message.append(" and target ").append(target.getElementID()).append(" was not found.");
                        Log.error(this, "setTgtOnlineError()", message.toString());
                    }
                    else {
                        if (tgtOnline) {
                            Log.zOSDetailTrace(this,
                                               METHOD,
                                               "pair with source " + pairLocal.getSourceID() +
                                                   " and target " + pairLocal.getTargetID() +
                                                   " has an online target",
                                               sessionName);
                        }
                        // An error result is always recorded. A success replaces only a last
                        // result that was successful or an HS/HF message.
                        if (res.isError() ||
                            pairLocal.getLastResult().isSuccessful() || ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pairLocal.getLastResult().getMsgKey())) {
                            pairLocal.setLastResult(res);
                            pairsToSetLastResults.add(pairLocal);
                        }
                    }

                }
                catch (IllegalArgumentException e) {
                    Log.exception(this, METHOD, e);
                }
                catch (UnsupportedEncodingException e) {
                    Log.exception(this, METHOD, e);
                }
            }
        }
        // push the errors out
        if (!pairsToSetLastResults.isEmpty()) {
            try {
                Iterator<PairLocal> listItr = pairsToSetLastResults.iterator();
                while (listItr.hasNext()) {
                    PairLocal pl = listItr.next();
                    Repository.pair.updatePairLastResult(pl);
                }
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);
            }
        }
        Log.exit(this, METHOD, "exit");
    }

    /**
     * Tells you if the provided overview is managed by the hyperswap infrastructure.
     * @param overview the overview of the session
     * @param sequenceName the sequence to check
     * @return true if the hyperswap infrastructure understands the config.
     */
    public boolean isManageableByHyperswap(SessionOverview overview, String sequenceName) {
        // A null overview is never manageable.
        if (overview == null) {
            return false;
        }
        return isManageableByHyperswap(overview.getSessionName(), sequenceName);
    }
}
