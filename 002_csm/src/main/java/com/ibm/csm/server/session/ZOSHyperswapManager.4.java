package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager
{
    /**
     * Entries are removed when a session-deleted event arrives and are read as a fast path when
     * short names are resolved.
     */
    private final ZOSShortNameMap         shortNameMap = new ZOSShortNameMap();
    
    @Override
    public void event(CSMEvent event)
    {
        Log.entry(this, "event", "event received");
        
        // If we're a standby, throw away any event messages
        if (!getHaMgr().canLocalProcessUpdates())
        {
            Log.trace(this, "event", "server is a standby...drop the event");
            return;
        }
        
        try
        {
            if (event == null)
            {
                Log.trace(this, "event", "msg was null");
            }
            else if (event instanceof SessionOverviewEvent)
            {
                SessionOverviewEvent soevent = (SessionOverviewEvent) event;
                SessionOverview overview = soevent.getSessionOverview();

                // Only the H1-H2 sequence is considered for the prepared-state handling.
                if (isManageableByHyperswap(overview, "H1-H2"))
                {
                    // A decreasing number of copysets means pairs are being removed,
                    // so such an event is ignored here
                    if (!overview.didNumCopysetsChange() ||
                        (overview.get_prev_numCopysets() <= overview.getNumCopysets()))

                    {
                        // The copy rule name must match exactly. A session whose copy rules are
                        // null throws, and the catch below logs it.
                        if (!overview.getCopyRules().getName().equals("Basic HyperSwap"))
                        {
                            // not a hyperswap session
                        }
                        else if (overview.getState().equals("Prepared"))
                        {
                            handlePreparedStateEvent(overview, "H1-H2");
                        }
                    }
                }
                
                // If a session has been deleted, go ahead and remove the session name from the short name listings
                if (soevent.isDeleted())
                    shortNameMap.removeSessionName(overview.getSessionName());
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so event() never propagates an exception to the
            // event source.
            Log.exception(this, "UNKNOWN error occurred processing message", e);
        }
        
        Log.exit(this, "event");
    }

    protected void handleTerminateEvent(SessionOverview overview, String sequenceName)
    {
        Log.info(this, "handleTerminateEvent", "SessionName = " + overview.getSessionName());
        sendPurgeConfiguration(overview.getSessionName(), sequenceName);
    }
    
    private void setIsNew(Pair[] pairs, String sessionName, String sequenceName)
    {
        if (pairs == null)
        {
            Log.warning(this, "setIsNew", "pairs is null");
            return;
        }
        
        // Evaluated once, and it selects the same update for every pair. In one mode only isNew is
        // set to true; in the other only the hardware consistency group flag is cleared.
        boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
        
        for (int i = 0; i < pairs.length; i++)
        {
            // Pairs are looked up by source, target and session. Pairs not in the repository are
            // logged and skipped, and the rest are still updated.
            PairLocal pairLocal = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), sessionName);
            if (pairLocal == null)
            {
                Log.warning(this, "setIsNew", "Pair not found with source = " + pairs[i].getSourceID() + ", and target = " + pairs[i].getTargetID());
                continue;
            }
            if (!setIsHWCG)
            {
                // mark the pair as new in the DB
                Repository.pair.updatePairConsistency(pairLocal, true, pairLocal.getIsConsistent(), pairLocal.getIsInHWConsistencyGroup());
            }
            else
            {
                // clear the hardware consistency group flag
                Repository.pair.updatePairConsistency(pairLocal, pairLocal.getIsNew(), pairLocal.getIsConsistent(), false);
            }
        }
        
    }
    
    /**
     * Handles a Prepared state event: while the session is locked, sends the session
     * configuration to z/OS if the state or the number of copysets changed or a retry
     * of the load is pending.
     * @param overview
     * @param sequenceName
     */
    private void handlePreparedStateEvent(SessionOverview overview, String sequenceName)
    {
        Log.entry(this, "handlePreparedStateEvent", "Prepared State");

        String sessionName = overview.getSessionName();
        
        // Lock the session while we process
        StateMgr statemgr = getSessionMgr().getSessionStateMgr(sessionName);
        statemgr.getSessionLock().lockSession();

        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);

        try
        {
            // Check if the state of the session changed since the event was sent
            if (!statemgr.getState().equals(overview.getState()))
            {
                Log.exit(this, "handlePreparedStateEvent", "State changed since we got the event");
                return;
            }
            
            // Only send the configuration when something changed or a retry of the load is pending
            ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
            
            // A pending retry alone is enough to resend, even when neither the state nor the
            // copyset count changed.
            if (context.isRetryLoad() || overview.didStateChange() || overview.didNumCopysetsChange())
            {
                // The retry flag is cleared before the handler lookup, so a missing handler also
                // consumes a pending retry.
                context.setRetryLoad(false);
                Log.debug(this, "handlePreparedStateEvent", "State transition occurred");
                ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());
                if (hyperswapHandler == null)
                {
                    Log.exit(this, "handlePreparedStateEvent", "Hyperswap handler not found for session:" + sessionName);
                    return;
                }
                sendSessionConfigurationSync(overview.getSessionName(), sequenceName, hyperswapHandler.getDefaultTimeout(), false, false, seqsToLoad);
            }
        }
        finally
        {
            // Runs on every exit from the try, including the stale-state and missing-handler
            // returns. The lock is looked up again by session name.
            getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
        }
    }
    
    /**
     * Forwards with sequenceName and externalLoadRequest swapped. Both overloads exist, so the
     * argument order decides which one is bound.
     */
    public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, boolean preparedOnly, boolean externalLoadRequest, String sequenceName)
    {
        return getSessionConfiguration(sessionName, policy, preparedOnly, sequenceName, externalLoadRequest);
    }

    public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, boolean preparedOnly, String sequenceName, boolean externalLoadRequest)
    {
        boolean sessionDirection = true;
        
        ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
        
        // If handling an external load request and there is no config to load, exit early.
        if (externalLoadRequest && !shouldLoadConfig(seqsToLoad))
        {
            Log.info(this, "getSessionConfiguration", "No existing config.  Skipping reload for session: " + sessionName);
            return null;   
        }
        
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, preparedOnly, false, sequenceName, seqsToLoad);
        List<Pair> pairs = getPairs(ssids);
        // No qualifying pairs also yields null, so callers must handle a null configuration from
        // both early exits.
        if (pairs.size() == 0)
        {
            Log.info(this, "getSessionConfiguration", "No prepared pairs exist");
            return null;
        }
        
        sessionDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
        Log.info(this, "getSessionConfiguration", "direction = " + sessionDirection);
        // Function code 1 is passed with useOldHSSessionName fixed to false.
        byte[] buffer = getSessionConfiguration(sessionName, policy, ssids, pairs, sessionDirection, (byte) 1, sequenceName, false, seqsToLoad);
        return new ZOSHyperswapSessionConfiguration(buffer, pairs, ssids);
    }    
    
    public ZOSHyperswapSessionConfiguration getSessionConfiguration(String sessionName, byte policy, String sequenceName)
    {
        return getSessionConfiguration(sessionName, policy, false, false, sequenceName);
    }
    private byte[] getSessionConfiguration(String sessionName, byte policy, Map<SSIDPair,List<Pair>> ssids, List<Pair> pairs, boolean sessionDirection, byte functionCode, String sequenceName, boolean useOldHSSessionName, ArrayList<SequenceInfo> seqsToLoad)
    {
        // let's get the size of our array
        int totalSize = 92 + ssids.size() * 84
                    + 48 + pairs.size() * 92;
        
        // Layout is a 92-byte SSID array header, 84 bytes per SSID map entry, a 48-byte swap array
        // header, then 92 bytes per pair. For example, 2 SSID entries and 5 pairs give 92 + 168 +
        // 48 + 460 = 768 bytes.
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, functionCode, policy, loadStruct.length, sessionDirection, sequenceName, useOldHSSessionName, seqsToLoad);
            assert(ssidArrayHeader.length == 92);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            // get all the ssids
            byte[] ssidArray = getSSIDArray(ssids, sessionDirection);
            assert(ssidArray.length == ssids.values().size() * 84);
            System.arraycopy(ssidArray, 0, loadStruct, arrayOffset, ssidArray.length);
            arrayOffset += ssidArray.length;
            
            // Now Swap Array Header
            byte[] swapArrayHeader = getSwapArrayHeader(pairs);
            assert(swapArrayHeader.length == 48);
            System.arraycopy(swapArrayHeader, 0, loadStruct, arrayOffset, swapArrayHeader.length);
            arrayOffset += swapArrayHeader.length;

            // and lastly all the volumes
            // for each session pair
            Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();
            // Swap entries are written in the map's iteration order, one group per SSID entry. The
            // buffer is sized from pairs.size(), so the lists in the map must together hold
            // exactly the pairs returned by getPairs.
            while (itr.hasNext())
            {
                Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
                List<Pair> pairList = entry.getValue();
                
                // get swap array entries
                byte[] swapArray = getSwapArray(pairList, sessionDirection);
                
                // add swap array entries
                assert(swapArray.length == pairList.size() * 92);
                System.arraycopy(swapArray, 0, loadStruct, arrayOffset, swapArray.length);
                arrayOffset += swapArray.length;
            }
            
            // Asserts run only when assertions are enabled. Otherwise a size mismatch shows up as
            // an unpadded tail or as an exception from arraycopy, which is not one of the two
            // caught here.
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getSessionConfiguration", e);
        } 
        catch (VolumeBuildException e)
        {
            Log.exception(this, "getSessionConfiguration", e);
        }
        // Reached only after an encoding or volume build failure. The public overload wraps
        // whatever buffer comes back into the configuration object without checking it.
        return null;
    }
    
    public ZOSHyperswapSessionConfiguration getDeviceConfiguration(String[] essVolIDs, byte policy)
    {
        Map<SSIDPair,List<Pair>> ssidMap = new LinkedHashMap<SSIDPair,List<Pair>>();
        // Build the byte buffer; the SSID map stays empty
        byte[] buffer = getDeviceConfigurationBytes(essVolIDs, policy, (byte) 44);
        if(null != buffer)
        {
            // No pairs are passed and the SSID map is always empty, so consumers of this
            // configuration must not expect either of them to be populated.
            return new ZOSHyperswapSessionConfiguration(buffer, null, ssidMap);
        }
        
        // Otherwise return null
        return null;
    }       
   
    /**
     * Builds an SSID array header followed by one 84-byte entry per volume ID.
     */
    public byte[] getDeviceConfigurationBytes(String[] essVolIDs, byte policy, byte functionCode)
    {
        // let's get the size of our array
        int totalSize = 92 + essVolIDs.length * 84;
        // Size is 92 + 84 per volume ID. For example, 3 IDs give 344 bytes. A null array fails
        // when the size is computed, before anything is logged.
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        
        final String METHOD = "getDeviceConfigurationBytes";
        Log.entry(this, METHOD, essVolIDs.length);
        
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getDeviceSsidArrayHeader(essVolIDs, functionCode, policy, loadStruct.length);
            
            Log.trace(this, METHOD, "ssidArrayHeader: " + ssidArrayHeader.length + " total size " + totalSize + " loadStruct.length " + loadStruct.length);
            assert(ssidArrayHeader.length == 92);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            // Each ID advances the offset by a full 84-byte entry even though only 32 bytes are
            // copied. The rest of each entry stays zero from the array allocation.
            for (String lssid : essVolIDs)
            {
                // get all the ssids
                byte[] ssidArray = buildTokenNED(new ESSVolumeIdentification(lssid));
                assert(ssidArray.length == 32);
                System.arraycopy(ssidArray, 0, loadStruct, arrayOffset, ssidArray.length);
                // only the first 32 bytes of each 84-byte entry are filled
                arrayOffset += 84;
                assert(loadStruct.length >= arrayOffset);
                
            }
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, METHOD, e);
        } 
        catch (ArrayIndexOutOfBoundsException e)
        {
            Log.exception(this, METHOD, e);
        }
        catch (VolumeBuildException e)
        {
            Log.exception(this, METHOD, e);
        }
        
        return null;
    }
    
    public byte[] getEnableHyperswapBuffer(String sessionName, byte policy, String sequenceName)
    {
        // Unlike the disable and perform-swap buffers, this one builds its SSID map from the
        // sequences found to load.
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName, findSequencesToLoad(sessionName, sequenceName));
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = 92;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 21, policy, loadStruct.length, sequenceName, false);
            assert(ssidArrayHeader.length == 92);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getEnableHyperswapBuffer", e);
        } 

        return null;
    }

    public byte[] getDisableHyperswapBuffer(String sessionName, byte policy, String sequenceName)
    {
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName);
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = 92;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 20, policy, loadStruct.length, sequenceName, false);
            assert(ssidArrayHeader.length == 92);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getDisableHyperswapBuffer", e);
        } 
        
        return null;
    }

    /**
     * Forwards with sequenceName and pt swapped into the order of the non-deprecated overload.
     */
    @SuppressWarnings({ "deprecation" })
    public byte[] getPurgeConfigurationBuffer(String sessionName, byte policy, PurgeType pt, String sequenceName, boolean useOldHSConfigName)
    {
        return getPurgeConfigurationBuffer(sessionName, policy, sequenceName, pt, useOldHSConfigName);
    }
    
    public byte[] getPurgeConfigurationBuffer(String sessionName, byte policy, String sequenceName, PurgeType pt, boolean useOldHSConfigName)
    {
        // The purge buffer takes its SSID map only from sequences already loaded.
        Map<SSIDPair,List<Pair>> ssids = getSsidMapFromLoadedSeqs(sessionName, false, false, sequenceName);
        
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = 92;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 4, policy, loadStruct.length, sequenceName, useOldHSConfigName);
            assert(ssidArrayHeader.length == 92);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            // For AE Code: 
            // 0 for HS only (all pairs must be in HS state)
            // 1 for MM only (all pairs must be in MM state)
         
            Log.info(this, "getPurgeConfigurationBuffer", pt.toString());
            // pt must not be null, because both the log call and the switch dereference it. Any
            // other type leaves byte 86 as the header builder wrote it.
            switch (pt)
            {
                case HS:
                    // Offset 86 lies inside the 92-byte header, so safeSetByte always writes it
                    // here.
                    safeSetByte(loadStruct, 86, (byte) 0);
                    break;
                case MM:   
                    safeSetByte(loadStruct, 86, (byte) 1);
                    break;
                default:
                    break;
            }
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getPurgeConfigurationBuffer", e);
        } 
        
        return null;
    }
    
    /**
     * Safely sets the specified index to the designated value (or does nothing if array
     * is invalid or index is out of range)
     * @param array
     * @param index
     * @param value
     */
    private void safeSetByte(byte[] array, int index, byte value)
    {
        // Only the upper bound is checked, so the index must be non-negative.
        if (array == null || array.length <= index)
            return;
        array[index] = value;
    }

    public byte[] getPerformSwapBuffer(String sessionName, byte policy, String sequenceName)
    {
        Map<SSIDPair,List<Pair>> ssids = getSsidMap(sessionName, false, false, sequenceName);
        List<Pair> pairs = getPairs(ssids);
        // let's get the size of our array
        int totalSize = 92;
        
        byte[] loadStruct = new byte[totalSize];
        int arrayOffset = 0;  // beginning of array
        try
        {
            // get the ssid array header
            // we want the header first
            byte[] ssidArrayHeader = getSsidArrayHeader(ssids, pairs, sessionName, (byte) 3, policy, loadStruct.length, sequenceName, false);
            assert(ssidArrayHeader.length == 92);
            System.arraycopy(ssidArrayHeader, 0, loadStruct, arrayOffset, ssidArrayHeader.length);
            arrayOffset += ssidArrayHeader.length;
            
            assert(arrayOffset == loadStruct.length);
            return loadStruct;
        }
        catch (UnsupportedEncodingException e)
        {
            Log.exception(this, "getPerformSwapBuffer", e);
        } 
        
        return null;
    }
    
    private abstract class FilterOperation
    {        
        // if true, return the session name
        // otherwise, return the sequence name
        protected boolean returnSessionName = true;
        
        public FilterOperation(boolean returnSessionName)
        {
            this.returnSessionName = returnSessionName;
        }
        
        protected abstract String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName);
    }
    
    private class FilterByShortName extends FilterOperation
    {
        private final String  shortSessionName;
        
        private FilterByShortName(String shortSessionName)
        {
            this(shortSessionName, true);
        }
        private FilterByShortName(String shortSessionName, boolean returnSessionName)
        {
            super(returnSessionName);
            this.shortSessionName = shortSessionName;
        }
        
        @Override
        protected String checkOneSequence(CurrentSessionInfo overview, ZOSID zosid, String sequenceName)
        {            
            final String METHOD = "checkOneSequence FilterByShortName " + shortSessionName;
            // The debug flag is read on every call, so changing it takes effect without a restart.
            boolean debug = CSMConfiguration.get("debug.hyperswap.event.handling", false);
            if (debug)
                Log.entry(this, METHOD);
            
            // First check to make sure we're supposed to process this in the first place
            if (!isManageableByHyperswap(overview.getSessionName(), sequenceName))
                return null;
            
            // Now check if the short session name matches
            
            SessionMgr sessionMgr = getSessionMgr();
            
            if (debug && overview.getSessionName() != null)
            {
                Log.trace(this, METHOD, "session " + overview.getSessionName() + " shortname is " + getSessionShortName(overview.getSessionName(), sequenceName, false));
            }
            // A match needs three things: the session is manageable, its short name equals the
            // requested one, and a connection in the session's sysplex has the given z/OS ID. Null
            // monitors are skipped.
            if (overview.getSessionName() != null && shortSessionName.equals(getSessionShortName(overview.getSessionName(), sequenceName, false)))
            {
                // check the connections of this session's sysplex for the given z/OS ID
                String sessName = overview.getSessionName();
                if(debug)
                {
                    Log.info(this, METHOD, "checking session " + sessName);
                }
                Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessName, sessionMgr.getSessionStateMgr(sessName), sequenceName);
                for (IZOSConnectionMonitor monitor : monitors)
                {
                    if (monitor != null && zosid.equals(monitor.getID()))
                    {
                        if (returnSessionName)
                        {
                            Log.exit(this, METHOD, "returning session name " + returnSessionName);
                            return overview.getSessionName();
                        }
                        Log.exit(this, METHOD, "return sequence " + sequenceName);
                        return sequenceName;
                    }
                }
            }
            
            if (debug)
                Log.exit(this, METHOD, "returning null");
            return null;
        }
    }

    
    /**
     * Derives the sequence name from a short session name.
     * @param sessionName session to search, or null to search all sessions
     * @param shortSessionName
     * @param zosid
     * @return the sequence name, or null if none was found
     */
    public String getSequenceNameFromShortSessionName(String sessionName, String shortSessionName, ZOSID zosid)
    {
        final String METHOD = "getSequenceNameFromShortSessionName";
        // first attempt to derive the sequence name
        String sequenceName = inflateSequenceName(shortSessionName.substring(12));
        if (sequenceName != null)
        {
            return sequenceName;
        }
        
        // second, attempt to derive the sequence name
        // by looking at the sequences for this sysplex 
        CurrentSessionInfo[] overviews = null;
        // fast lookup if we were given a session
        if (sessionName != null)
        {
            CurrentSessionInfo csi = getSessionMgr().getBaseInfoForSession(sessionName);
            if (csi != null)
            {
                overviews = new CurrentSessionInfo[] { csi };
            }
        }
        else
        {
            
            overviews = getSessionMgr().getBaseInfoForAllSessions();
        }
        if (overviews != null)
        {
            

            // 3 checks: 
            //
            // 1) has this short name
            // 2) is a hs sequence
            // 3) not a defined hs sequence
            
            FilterOperation[] filterOperations = 
            {
                new FilterByShortName(shortSessionName, false),
                new FilterByHSType(false),
                new FilterByNotDefined(false)
            };
            
            Log.trace(this, METHOD, "created session filter based on shortSessionName " + shortSessionName);
            for (FilterOperation filterOperation: filterOperations)
            {
                String seqName = null;
                seqName = checkAllSessions(overviews, zosid, filterOperation);
                if (seqName != null) 
                    return seqName; // found it                    
            }
            
        }
        return null;
    }
    
    public String getSessionNameFromShortSessionName(String shortSessionName, ZOSID zosid)
    {
        final String METHOD = "getSessionNameFromShortSessionName";
        // NUL characters are replaced only for the log text. The lookups below use the name
        // unchanged.
        Log.entry(this, METHOD, "sessionShortName "+shortSessionName.replaceAll("\0", " "));
        
        SessionMgr sessionMgr = getSessionMgr();
        if (sessionMgr == null)
        {
            Log.warning(this, METHOD, "SessionMgr is null");            
            return null;
        }
        
        // try to do a fast conversion based on saved history
        String sessionName = shortNameMap.getSessionName(shortSessionName);
        if (sessionName != null)
        {
            return sessionName;
        }
        
        String sequenceName = inflateSequenceName(shortSessionName.substring(12));
        Log.info(this, METHOD, "sequenceName "+sequenceName);
        
        // brute force combing of existing sessions
        CurrentSessionInfo[] overviews = getSessionMgr().getBaseInfoForAllSessions();
        if (overviews != null)
        {

            // 3 checks: 
            //
            // 1) not a defined hs sequence
            // 2) has this short name
            // 3) is a hs sequence
            
            FilterOperation[] filterOperations = 
            {
                new FilterByNotDefined(),
                new FilterByShortName(shortSessionName),
                new FilterByHSType()
            };
            
            
            for (FilterOperation filterOperation: filterOperations)
            {                
                String sessName = null;
                // If a sequence could be derived from the short name, only that sequence is
                // checked in each session. Otherwise every sequence is checked.
                if (sequenceName == null)
                {
                    // check all my sequences
                    sessName = checkAllSessions(overviews, zosid, filterOperation);
                }
                else
                {
                    // check the sequence on my sequence
                    sessName = checkAllSessions(overviews, zosid, sequenceName, filterOperation);
                }
                if (sessName != null)
                {
                    Log.exit(this,METHOD,"real sessionName "+sessName);
                    return sessName;
                }
            }
        }
        Log.exit(this,METHOD,"could not find a session off the session Short name");
        return null;
    }
}
