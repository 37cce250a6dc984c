package com.ibm.csm.server.session;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSRAElement;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns HyperSwap response packets into command results, per-pair lastResult updates and
 * per-sequence IOS load states.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent,IZOSEventManager
{
    
    
    /**
     * process the results packet, updates lastResult field for pairs that has error flags
     * as well as alter state of session(hyperswap enabled/disabled)
     * 
     * @param hsrp
     * @param sequenceName
     * @param hyperswapHandler
     */
    private RMCmdResult processResultPacket(ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler)
    {
        Log.keyEntry(this, "processResultPacket", "Processing result for token: " + hsrp.getRequestToken(), null);
        RMCmdResult result = new RMCmdResult();
        List<CmdResult> results = new LinkedList<CmdResult>();
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        
        findAllLoadedSequences(sessionName, sequenceName);
        // Response code 44 takes the same path as a missing session name. The returned RMCmdResult
        // then has no results set, and no state is changed.
        if (null != sessionName && hsrp.getResponseCode()!=44)
        {
            // Session flag results are added first. When any are present, one of them becomes the
            // primary result at index 0.
            int sessionFlags = hsrp.getSessionStatusFlags();
            Log.keyEvent(this, "processResultPacket", "sessionFlags: " + Integer.toHexString(sessionFlags)
                + " return code: " + hsrp.getReturnCode() + " reason code: " + hsrp.getReasonCode() + " response code: " + hsrp.getResponseCode(), sessionName);
            
            // If there are session flags, process them.
            results.addAll(processSessionFlags(sessionFlags, hsrp.getResponseCode(), hsrp.isHyperSwapDegraded()));

            // The IWNR5446W results in these branches are only logged and never added to results,
            // so the degraded warning cannot mark the command as failed. The status message is
            // keyed by sequenceName plus "HS_DEGRADED", and adding and removing must build the
            // same key. If no branch matches, an existing warning is left as it is.
            if (isAvoidFullCopySupportEnabled() &&
               hsrp.getReturnCode() == 0 && hsrp.getReasonCode() == 0 && isMGMType(sessionName) && hsrp.getResponseCode() == 1 )
            {
                // session loaded without avoid full copy: add the degraded warning
                HSIBCmdResult res = new HSIBCmdResult("IWNR5446W",new String[] {});
                addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
                Log.info(this, "processResultPacket", res.toString());
            }
            // Turn off this warning if the handler supports avoid full copy
            else if (isMGMType(sessionName) && hyperswapHandler.isSupportsAvoidFullCopy()){
                removeStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
            } 
            else if (isAvoidFullCopySupportEnabled() && !hyperswapHandler.isSupportsAvoidFullCopy() && isMGMType(sessionName) && hsrp.getResponseCode() != 4){
                // avoid full copy is enabled but not supported by the handler
                HSIBCmdResult res = new HSIBCmdResult("IWNR5446W",new String[] {});
                addStatusMessageToAllSharedSessions(sessionName, sequenceName, new HyperswapMessage(sequenceName + "HS_DEGRADED", "IWNR5446W"));
                Log.info(this, "processResultPacket1", res.toString());
            }
            // if the return or reason codes are non-zero, then the request contains an error message
            if ((0 != hsrp.getReturnCode() || 0 != hsrp.getReasonCode()) && (!(4 == hsrp.getReturnCode()&&0 == hsrp.getReasonCode()))&&(!(3==hsrp.getResponseCode()))&&!(34==hsrp.getResponseCode())) {
                HSIBCmdResult res = new HSIBCmdResult("IWNR5424E", new String[] { sessionName,
                    Integer.toHexString(hsrp.getReturnCode()), Integer.toHexString(hsrp.getReasonCode()) });
                results.add(res);
            }
            
            // Processes the Response Array if necessary.
            processSsidResponseArray(hsrp, sequenceName);

            // Check if the results contain errors
            boolean isDisabled = false;
            boolean isEnabled = false;
            boolean containsErrors = false;
            // The scan stops at the first result of type 2. isDisabled is set only when that first
            // error is IWNR5422E; a later IWNR5422E does not disable. Pair errors from the SSID
            // array go to each pair's lastResult and never reach this list, so they do not change
            // the result type.
            for (int i = 0; i < results.size(); ++i)
            {
                CmdResult r = results.get(i);
                if (r.getResultType() == 2)
                {
                    containsErrors = true;
                    if(r.getMsgKey().equals("IWNR5422E"))
                        isDisabled = true;
                    break;
                }
            }
            
            // The sequences come from findSequencesToLoad, so the messages and state changes below
            // apply to every sequence sharing this IOS session, not only sequenceName. With no
            // sequences, the enabled path adds no message and results can stay empty, which the
            // exit log allows for.
            ArrayList<SequenceInfo> allLoadedSequences = findSequencesToLoad(sessionName, sequenceName);
            
            // Errors found: mark the result as an error.
            if (containsErrors)
            {
                // Response 20 disables even when an earlier error exists. Its IWNR5433E results
                // are appended after that error, so the primary result stays the first error.
                if(hsrp.getResponseCode()==20){
                            isDisabled = true;
                            for(SequenceInfo seq : allLoadedSequences)
                            {
                                results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                            }
                            
                }
                result.setResultType(2);
            }
            else
            {
                // If everything loaded, we can enable hyperswap on all the shared sessions
                // that were associated with this IOS session.
                if (hsrp.getResponseCode() == 1 || hsrp.getResponseCode() == 21)
                {
                    // Responses 1 and 21 enable only when no error was found. Each sequence gets
                    // IWNR5410I.
                    isEnabled = true;
                    for(SequenceInfo seq : allLoadedSequences)
                    {
                        results.add(new HSIBCmdResult("IWNR5410I", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                    }
                    result.setResultType(0);
                }
                else if(hsrp.getResponseCode() == 20)
                {
                    isDisabled = true;
                    for(SequenceInfo seq : allLoadedSequences)
                    {
                        results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                    }
                    result.setResultType(2);
                }
                else 
                {
                    // This response, return and reason code combination still disables HyperSwap.
                    if(hsrp.getResponseCode()==33
                        && hsrp.getReturnCode()==8
                        && hsrp.getReasonCode()==0)
                    {
                        // Only the exact combination of response 33, return 8 and reason 0
                        // disables here. Any other error-free response adds IWNH1000I and leaves
                        // the states alone.
                        isDisabled = true;
                        for(SequenceInfo seq : allLoadedSequences)
                        {
                            results.add(new HSIBCmdResult("IWNR5433E", new String[] { seq.getSessionName(), seq.getSequenceName()}));
                        }
                        result.setResultType(2);
                    }
                    else
                    {
                        results.add(new HSIBCmdResult("IWNH1000I", new String[] {}));
                        result.setResultType(0);
                    }
                }
            }
            
            // The first result is the primary return code for this command.
            result.setResults(results.toArray(new CmdResult[results.size()]));
            
            // isDisabled and isEnabled are never both set, so each sequence gets at most one state
            // change, made through its own session's state manager.
            if (isDisabled)
            {
                for(SequenceInfo seq : allLoadedSequences)
                {
                    getSessionMgr().getSessionStateMgr(seq.getSessionName())
                        .compareAndSetIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Capable , SequenceInfo.IOSLoadState.HS_Cmd_Available);
                }
            }
            else if (isEnabled)
            {
                for(SequenceInfo seq : allLoadedSequences)
                {
                    // find the pairs in the session and sequence
                	Collection<PairLocal> pairsInCg = Repository.pair.findPairsBySequenceByInCG(seq.getSessionName(), seq.getSequenceName(), true);
                    StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());

                    SequenceInfo.IOSLoadState enabledState = SequenceInfo.IOSLoadState.HS_Cmd_Available;
                    
                    // HS_Cmd_Available needs every copyset to have its pair in CG. For example, 10
                    // copysets with 9 pairs in CG give HS_Capable. The initial value above is
                    // always overwritten.
                    if (pairsInCg.size() == sm.getNumCopysets())
                    {
                        enabledState = SequenceInfo.IOSLoadState.HS_Cmd_Available;
                    }
                    else
                    {
                        enabledState = SequenceInfo.IOSLoadState.HS_Capable;
                    }
                    getSessionMgr().getSessionStateMgr(seq.getSessionName())
                        .compareAndSetIOSStateForSequence(seq.getSequenceName(), enabledState, SequenceInfo.IOSLoadState.HS_Disabled);
                }
            }
            
            Log.exit(this, "processResultPacket",
                "CmdResultType = " + result.getResultType() + " First Result: " + (results.isEmpty() ? "" : (Serializable)results.get(0)));
            return result;
        }
        // no session name found or response was a path status query
        else
        {
            Log.error(this, "processResultPacket", "SessionName was null or was a path status query");
            return result;
        }
    }
    
    /**
     * Builds one result for each recognised bit in the session flags, in the order tested, and
     * that order decides which flag becomes the primary result. Zero flags give an empty list.
     * When HyperSwap is degraded the key is IWNR5444W instead of IWNR5422E. Bits 0x10000 through
     * 0x800000 produce nothing here.
     */
    private List<CmdResult> processSessionFlags(int sessionFlags, int responseCode, boolean isHyperswapDegraded)
    {            
        List<CmdResult> results = new LinkedList<CmdResult>();
        
        String msgKey;
        if(isHyperswapDegraded)
        {
            msgKey = "IWNR5444W";
        }
        else
        {
            msgKey = "IWNR5422E";
        }
        
        if (0 != sessionFlags)
        {
            // Example: flags 0x18001000 give "8000000", then "10000000", then "1000".
            if ((sessionFlags & 0x8000000) != 0)
            {
                int sessionFlag = 0x8000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x10000000) != 0)
            {
                int sessionFlag = 0x10000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            // 0x20000000 is ignored when the response code is 3 or 4.
            if ((responseCode!=3
                      &&responseCode!=4)&&(sessionFlags & 0x20000000) != 0)
            {
                int sessionFlag = 0x20000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x40000000) != 0)
            {
                int sessionFlag = 0x40000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            // 0x80000000 is negative as an int, but the mask test and toHexString still treat it
            // as the top bit and give "80000000".
            if ((sessionFlags & 0x80000000) != 0)
            {
                int sessionFlag = 0x80000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x2000000) != 0)
            {
                int sessionFlag = 0x2000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x4000000) != 0)
            {
                int sessionFlag = 0x4000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x1000) != 0)
            {
                int sessionFlag = 0x1000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x1000000) != 0)
            {
                int sessionFlag = 0x1000000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x2000) != 0)
            {
                int sessionFlag = 0x2000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x400) != 0)
            {
                int sessionFlag = 0x400;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x200) != 0)
            {
                int sessionFlag = 0x200;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x800) != 0)
            {
                int sessionFlag = 0x800;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x4000) != 0)
            {
                int sessionFlag = 0x4000;
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlag)}));
            }
            if ((sessionFlags & 0x8000) != 0)
            {
                // 0x8000 always uses IWNR5422E, even when degraded, so it keeps the key that
                // processResultPacket checks before disabling.
                int sessionFlag = 0x8000;
                results.add(new HSIBCmdResult("IWNR5422E", new String[]{Integer.toHexString(sessionFlag)}));
            }
            // Any of the low nine bits adds a single result carrying the whole flags word, not
            // only those bits. For example, 0x1003 gives "1000" and then "1003".
            if ((sessionFlags & 0x1ff) != 0)
            {
                results.add(new HSIBCmdResult(msgKey, new String[]{Integer.toHexString(sessionFlags)}));
            }
        }
        
        return results;
    }
    
    
    /**
     * Writes the lastResult of every affected pair in every SSID element to the repository. A null
     * session name is logged and the method returns without changes.
     */
    private void processSsidResponseArray(ZOSHyperswapResponsePacket hsrp, String sequenceName)
    {
        final String METHOD = "processSsidResponseArray";
        Log.entry(this, METHOD, "request token: " + hsrp.getRequestToken());
        
        String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());
        int updatedPairCount = 0;
        
        if(null == sessionName)
        {
            Log.error(this, METHOD, "SessionName was null");
            return;
        }
        
        // Iteration depends on the reported element count. With a count of 0 the SSID list is not
        // read, even if it is non-empty.
        if(0 != hsrp.getSsidArrayElementCount())
        {
            for(HSRPGenericElement ssid : hsrp.getSsidPairs())
            {
                List<PairLocal> pairsToSetLastResults = processPairsResponseArray(sessionName, ssid.getSwapArray(), sequenceName);
                if(!pairsToSetLastResults.isEmpty())
                {
                    for(PairLocal pl : pairsToSetLastResults)
                    {
                        Repository.pair.updatePairLastResult(pl);
                        updatedPairCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the first sequence whose session holds a pair with these identifiers, or null when
     * none does.
     */
    private SequenceInfo findSeqForPairWithSameCGName(String sessionName, String sequenceName, String sourceID, String targetID)
    {
        for(SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName))
        {
            PairLocal pair = Repository.pair.findPair(sourceID, targetID, seq.getSessionName());
            if (pair != null)
            {
                return seq;
            }
        }
        return null;
    }
    /**
     * Returns the pairs whose lastResult was set in memory here; the caller writes them to the
     * repository.
     */
    private List<PairLocal> processPairsResponseArray(String sessionName, List<HSRAElement> swapArray, String sequenceName)
    {
        final String METHOD = "processPairsResponseArray";
        Log.entry(this, METHOD, sessionName + ":" + sequenceName);
        
        // list of any pairs that may need updated lastResult values
        List<PairLocal> pairsToSetLastResults = new LinkedList<PairLocal>();
        
        // A null swap array yields an empty list, so nothing is updated for that SSID.
        if (null == swapArray)
        {
            return pairsToSetLastResults;
        }
        
        // check out the list of pairs that would go into a swap
        Iterator<HSRAElement> itr = swapArray.iterator();
        while(itr.hasNext())
        {
            HSRAElement pair = itr.next();
            // If either identifier fails to parse, the exception is logged and only this element
            // is dropped; the loop continues with the next one.
            try
            {
                String sessNameForPair = sessionName;
                String seqNameForPair = sequenceName;
                ESSVolumeIdentification source = parseNED(pair.getFromNED());
                ESSVolumeIdentification target = parseNED(pair.getToNED());
                // The sequence is found using the packet's from/to order, before any swap. When no
                // sequence holds the pair, the caller's session and sequence names are used.
                SequenceInfo seqForPair = findSeqForPairWithSameCGName(sessionName, sequenceName, source.toString(), target.toString());
                if (seqForPair != null)
                {
                    sessNameForPair = seqForPair.getSessionName();
                    seqNameForPair = seqForPair.getSequenceName();
                }
                Log.info(this, METHOD, "prcess result for pair with source " + source.toString() + " target " + target.toString() + " in session " + sessNameForPair + " and rolepair " + seqNameForPair);
                // The result is built before the direction swap below. Its message arguments
                // therefore keep the packet's from/to order, while the repository lookup further
                // down uses the swapped order.
                HSIBCmdResult result = getResultForPairByFlags(sessNameForPair, pair.getFlags(), source, target);
                
                if (isH2H3Error(pair.getFlags()) && isAvoidFullCopySupportEnabled())
                {
                    addH2H3DegradedMessage(sessNameForPair, seqNameForPair, source, target);
                }
                else
                {
                    // clear any degraded message previously added for this sequence
                    String xdSequence = getXdSequence(sessNameForPair,seqNameForPair);
                    // The removal key is the xd sequence name plus "HS_DEGRADED" with IWNR5445W.
                    // It runs whenever the pair lacks the H2H3 error or avoid full copy support is
                    // disabled.
                    getSessionMgr().getSessionStateMgr(sessNameForPair).removeStatusMessage(new HyperswapMessage(xdSequence + "HS_DEGRADED", "IWNR5445W"));
                }
                
                // swap source and target according to the stored hyperswap direction
                if(!getHyperswapDirectionFromDB(sessNameForPair, seqNameForPair))
                {
                    ESSVolumeIdentification temp = source;
                    source = target;
                    target = temp;
                }
                
                if(null != result)
                {
                    // something went wrong so we want to update the pair's lastResult field;
                    // first we have to find the pair
                    PairLocal pairLocal = Repository.pair.findPair(source.getElementID(), target.getElementID(), sessNameForPair);
                    
                    if(null == pairLocal)
                    {
                        // didn't find the pair
                        StringBuffer message = new StringBuffer("");
                        message.append("Pair with source ");
                        message.append(source.getElementID());
                        message.append(" and target ");
                        message.append(target.getElementID());
                        message.append(" was not found.");
                        Log.error(this, "processPairsResponseArray()", message.toString());
                        // A pair missing from the repository is logged and skipped; the remaining
                        // elements are still processed.
                        continue;
                    }
                    // A successful result never overwrites a lastResult that is already set.
                    if(result.isSuccessful() && pairLocal.getLastResult()!=null)
                    {   
                        continue;
                    }
                    Log.zOSDetailTrace(this, METHOD
                        , "pair with source " + source.toString() + " and target "+ target.toString() + " failed with message " + result.toString()
                        , sessionName
                    );
                    pairLocal.setLastResult(result);
                    pairsToSetLastResults.add(pairLocal);
                }
            }
            catch (IllegalArgumentException iae)
            {
                Log.exception(this, METHOD, iae);
            }
            catch (UnsupportedEncodingException ufe)
            {
                Log.exception(this, METHOD, ufe);
            }
        }
        return pairsToSetLastResults;
    }
        
    /**
     * construct a new CMDResult from the pair error data
     * 
     * @param sessionName
     * @param flags
     * @param source
     * @param target
     * @return error result with data fields filled in, or null when no flag applies
     */
    private HSIBCmdResult getResultForPairByFlags(String sessionName, int flags, ESSVolumeIdentification source, ESSVolumeIdentification target)
    {
        HSIBCmdResult result = null;
        if(0 != flags)
        {
            // Only the first matching bit in this chain is reported, so the order of the tests
            // sets the priority. For 0x30000 the result carries "20000", because 0x20000 is tested
            // before 0x10000.
            if((flags & 0x200000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x200000), 
                        source.getElementID(),
                        target.getElementID()});
            }
            
            else if ((flags & 0x20000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x20000), 
                        source.getElementID(),
                        target.getElementID()});
            }else if ((flags & 0x10000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x10000), 
                        source.getElementID(),
                        target.getElementID()});
            }else if ((flags & 0x20000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x20000000), 
                        source.getElementID(),
                        target.getElementID()});
            }else if ((flags & 0x100000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x100000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x10000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x10000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x8000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x8000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x4000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x4000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x2000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x2000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x80000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x80000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x1000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x1000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x800000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x800000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x40000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x40000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x400000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x400000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x40000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x40000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x80000000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x80000000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if ((flags & 0x8000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x8000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x1000)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x1000), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x800)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x800), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x400)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x400), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x200)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x200), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x100)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x100), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x80)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x80), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x40)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x40), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if((flags & 0x20)!=0){
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(
                        0x20), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if(0!=flags&&((flags & 0x10)==0)){
                // This is the fallback for flags that match none of the tested bits and have 0x10
                // clear. It reports the whole word, so 0x4 gives "4" and 0x2004 gives "2004".
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(flags), 
                        source.getElementID(),
                        target.getElementID()});
                
            }else if(0!=flags&& ((flags & 8)==0)){
                // Reached only when bit 0x10 is set and none of the bits tested above is. The
                // result then reports 8, not the flags word, when bit 8 is clear. If both 0x10 and
                // 8 are set the method returns null: 0x10 gives "8", while 0x18 and 0x2018 give
                // null.
                result = new HSIBCmdResult("IWNR5423E", 
                    new String[]{Integer.toHexString(8), 
                        source.getElementID(),
                        target.getElementID()});
                
            }
        }
        return result;
    }

}
