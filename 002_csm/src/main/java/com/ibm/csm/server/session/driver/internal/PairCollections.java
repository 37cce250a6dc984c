/*
 * Static helpers that filter, group and label collections of PairLocal records. Each filter builds
 * a new ArrayList in the input's iteration order and does not change the input. Most helpers are
 * generic in P, so callers get their own subtype, such as PairExtended, back in the result. The
 * message helpers choose a message ID for a failed hardware command or a suspended mirror. They
 * record that ID and its date on PairExtended objects through the pending-change setters.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorError;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PairCollections {
    
    /**
     * A return code that starts with this prefix takes the first branch of
     * setHardwareErrorMessageOnPair; any other code takes the second.
     */
    private static final String HWLAYER_MESSAGE_PREFIX = "IWNH";    

    /**
     * Wraps each pair in a new PairExtended and keeps the input order. The list is presized from
     * pairs.size(), so pairs must not be null.
     */
    public static  Collection<PairExtended> toPairExtendedCollection(Collection<PairLocal> pairs){
        ArrayList<PairExtended> pairExtendeds = new ArrayList<PairExtended>(pairs.size());
        for(PairLocal  p : pairs ){
            pairExtendeds.add(new PairExtended(p));
        }
        return pairExtendeds;
    }
    
    
    /**
     * Returns the state of the first pair, in iteration order, that is in a hardware consistency
     * group, or null when no pair is. The states of other grouped pairs are not compared. Example:
     * A (not grouped, state S1) then B (grouped, state S2) gives S2.
     */
    public static <P extends PairLocal> String getStateOfPairsInCG(Collection<P> pairs) {
        Collection<P> pairsInCG = getPairsInCG(pairs);
        if(pairsInCG.isEmpty()){
            return null;
        }
        return pairsInCG.iterator().next().getState();
    }
    
    public static <P extends PairLocal> Collection<P> getPreparingPairs(Collection<P> pairs){
        // Uses an exact, case-sensitive match on the literal state string through getPairsByState.
        return getPairsByState("Preparing", pairs);
    }
    
    public static <P extends PairLocal> Collection<P> getPairsNotInCG(Collection<P> pairs){
        ArrayList<P> pairsNotInCG = new ArrayList<P>();
        
        for(P p : pairs){
            if(!p.getIsInHWConsistencyGroup()){
                pairsNotInCG.add(p);
            }
        }
        
        return pairsNotInCG;
    }
    
    /**
     * Keeps pairs whose shadowing flag is set and whose hardware consistency group flag is clear.
     * For a PairExtended these checks read the stored values, not values set through
     * setNewIsShadowing or setNewIsInHWConsistencyGroup.
     */
    public static <P extends PairLocal> Collection<P> getPairsShadowingAndNotInCG(Collection<P> pairs){
        ArrayList<P> pairsShadowingNotInCG = new ArrayList<P>();
        
        for(P p : pairs){
            if(p.getIsShadowing() && !p.getIsInHWConsistencyGroup()){
                pairsShadowingNotInCG.add(p);
            }
        }
        
        return pairsShadowingNotInCG;
    }
    
    public static <P extends PairLocal> Collection<P> getPairsInCG(Collection<P> pairs){
        ArrayList<P> pairsInCG = new ArrayList<P>();
        
        for(P p : pairs){
            if(p.getIsInHWConsistencyGroup()){
                pairsInCG.add(p);
            }
        }
        
        return pairsInCG;
    }
    
    /**
     * Throws IllegalArgumentException on a null state before reading any pair. Matching calls
     * state.equals, so a pair whose own state is null never matches.
     */
    public static <P extends PairLocal> Collection<P> getPairsByState (final String state, final Collection<P> pairs) {
        if(state == null) {
            throw new IllegalArgumentException("State cannot be null");
        }
        ArrayList<P> matchingPairs = new ArrayList<P>();
        
        for(P p : pairs){
            if(state.equals(p.getState())){
                matchingPairs.add(p);
            }
        }
        
        return matchingPairs;
    }
    
    /**
     * Works as the complement of getPairsByState, with the same null check. It keeps every pair
     * whose state differs, including pairs whose state is null.
     */
    public static <P extends PairLocal> Collection<P> getPairsNotInState (final String state, final Collection<P> pairs) {
        if(state == null) {
            throw new IllegalArgumentException("State cannot be null");
        }
        ArrayList<P> matchingPairs = new ArrayList<P>();
        
        for(P p : pairs){
            if(!state.equals(p.getState())){
                matchingPairs.add(p);
            }
        }
        
        return matchingPairs;
    }
    
    /**
     * Groups pairs by getState into a HashMap of lists and creates each list the first time its
     * state is seen. Null elements are skipped. HashMap accepts a null key, so all pairs with a
     * null state share one list under null. Example: states A, B, A give {A=[p1,p3], B=[p2]}.
     */
    public static <P extends PairLocal> Map<String, Collection<P>> getMapOfPairsByState (Collection<P> pairs) {
        if(pairs == null) {
            throw new IllegalArgumentException("Pairs cannot be null");
        }
        
        
        Map<String, Collection<P>> pairsByState = new HashMap<String, Collection<P>>();
        
        for (P p : pairs) {
            if(p==null){
                continue;
            }
            String pairState = p.getState();
            Collection<P> pairsInState = pairsByState.get(pairState);
            
            if(pairsInState == null){
                pairsInState = new ArrayList<P>();
                pairsByState.put(pairState, pairsInState);
            }
            pairsInState.add(p);
        }
        
        return pairsByState;
    }
    
    /**
     * Collects the source or target nickname of each non-null pair, chosen by isSource, in
     * iteration order. Skipped nulls make the list shorter than the input, and a null nickname is
     * added as it is.
     */
    public static <P extends PairLocal> Collection<String> getVolumeNames(final Collection<P> pairs, boolean isSource){
        ArrayList<String> volumeNames = new ArrayList<String>(pairs.size());
        String volName;
        for(P pair : pairs){
            if( pair == null){
                continue;
            }
            volName = isSource ? pair.getSourceNickname() : pair.getTargetNickname();           
            volumeNames.add(volName);
        }
        return volumeNames;
    }

    
    /**
     * Does nothing for a null pair. hwReturnCode must be non-null, because startsWith is called on
     * it. setNewMsgIDWithHWReturnCode stores the ID, date and code and also marks the pair's last
     * result as changed.
     */
    public static void setHardwareErrorMessageOnPair(final PairExtended pair, final String hwReturnCode, final Date cmdDate) {
        if(pair == null){
            return;
        }
        if (hwReturnCode.startsWith(HWLAYER_MESSAGE_PREFIX)) {
           //This is an HWLayer error
            pair.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdDate, hwReturnCode);
        }
        else {
            //One of our Hardware commands failed
            pair.setNewMsgIDWithHWReturnCode("IWNR2108E", cmdDate, hwReturnCode);
        }
    }
    
    /**
     * Applies the same code and date to every pair. A null collection is ignored, and
     * setHardwareErrorMessageOnPair skips null elements.
     */
    public static void setHardwareErrorMessageOnPairs(final Collection<PairExtended> pairs, final String hwReturnCode, final Date cmdDate) {
        if(pairs == null){
            return;
        }
        for(PairExtended pEx : pairs){
            setHardwareErrorMessageOnPair(pEx, hwReturnCode, cmdDate);
        }
    }
    
    
    public static void setSuspendedMessageOnPair(PairExtended pEx, XIVMirror mirror, Date cmdDate){
        if(pEx == null || mirror == null){
            return;
        }
        
        // A missing error is treated as Unknown, which sends it to the connection check below
        // instead of the reason-code message.
        XIVMirrorError mirrorError = mirror.getMirrorError();
        if(mirrorError == null){
            mirrorError = XIVMirrorError.Unknown;
        }
        
        // Only a real error, neither No_Error nor Unknown, is recorded as the suspension reason,
        // in the enum's string form. Example: error E gives IWNR2050E with reason
        // String.valueOf(E). No_Error or Unknown on a connected mirror gives IWNR2062E, and on a
        // disconnected mirror gives IWNR2061E.
        if ((mirrorError!=XIVMirrorError.No_Error) && (mirrorError!=XIVMirrorError.Unknown)  ) {             
            pEx.setNewMsgIDWithSusReasonCode("IWNR2050E", cmdDate, String.valueOf(mirrorError) );
        }
        else if (mirror.isConnected()){
            pEx.setNewMsgID("IWNR2062E", cmdDate);                
        }
        else {
            pEx.setNewMsgID("IWNR2061E", cmdDate);
        }    
        
    }
    
};
