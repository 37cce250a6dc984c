package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * contains all information required to create a CmdResult response.
 */
public class ResultPackage
{   
    private static final String HWLAYER_MESSAGE_PREFIX = "IWNH";
    /**
     * maps each pairLocal object to its messageID and insert arrays.
     * This allows us to create message returns on demand without reruning
     * db calls.
     */
    private Hashtable<PairLocal, Info> pairTable;
    private boolean messageSet = false;

    /**
     * a second table of additional cmdResults that have nothing in
     * common with pairs.
     */
    private Vector<CmdResult> additionalMessages;
    private boolean addedmessageSet = false;
    public void setAdditionalMsg(String msgID, String[] inserts)
    {
        setAdditionalMsg(new CmdResult(msgID, inserts, cmdDate));
    }
    
    private Date cmdDate = null;

    public void setAdditionalMsg(CmdResult cmdResult)
    {
        // Once set, additional messages are returned by cmdExit even if no pair message was ever
        // set.
        addedmessageSet = true;
        additionalMessages.add(cmdResult);
        
    }

    /**
     * constructor, no pairs alreay added
     * @param cmdDate
     */
    public ResultPackage(Date cmdDate)
    {               
        pairTable = new Hashtable<PairLocal, Info>();
        additionalMessages = new Vector<CmdResult>();
        
        this.cmdDate = cmdDate;
    }
    
    public Date getCmdDate() 
    {
    	return cmdDate;
    }
    
    
    /**
     * constructor, adds a single pair to start
     * @param pair
     */
    public ResultPackage(PairLocal pair, Date cmdDate)
    {               
        pairTable = new Hashtable<PairLocal, Info>();
        additionalMessages = new Vector<CmdResult>();
        this.cmdDate = cmdDate;
        add(pair);
    }
    /**
     * constructor, this does not set the messages to anything yet
     * @param pairs
     */
    public ResultPackage(Collection<? extends PairLocal> pairs, Date cmdDate)
    {               
        pairTable = new Hashtable<PairLocal, Info>();
        additionalMessages = new Vector<CmdResult>();
        this.cmdDate = cmdDate;
        
        // pairs must not be null. Duplicates collapse to one entry, and the last one added wins.
        Iterator<? extends PairLocal> iterator = pairs.iterator();
        PairLocal pair;
        while (iterator.hasNext())
        {
            pair = iterator.next();
            add(pair);
        }
    }
    

    /**
     * adds a pair to this package
     * @param pair
     */
    public void add(PairLocal pair)
    {
        String sID = pair.getSourceID();
        String tID = pair.getTargetID();
        String cpID = pair.getCopysetID();
        
        String sNname = pair.getSourceNickname();
        String tNname = pair.getTargetNickname();
        
        Info info = new Info(pair.getSessionName(),
                             cpID,
                             sID,
                             tID,
                             sNname,
                             tNname);

        // Re-adding an equal pair replaces its Info and discards any message already set on it.
        // The IDs and nicknames are captured now, so later changes to the pair are not seen.
        pairTable.put(pair, info);
    }
    
    /**
     * removes a pair from this package, if it exists.
     * @param pair
     */
    public void remove(PairLocal pair)
    {
        pairTable.remove(pair);
    }
    
    /**
     * sets the messageID for a pair to success or failure 
     * @param pair
     * @param msgID
     */
    public void setMessage(PairLocal pair, String msgID)
    {
        setMessage(pair, msgID, 0, null);
    }
    
    public void setMessage(PairLocal pair, String msgID, int hwCode)
    {
        setMessage(pair, msgID, hwCode, null);
    }
    
    
    public void setMessage(PairLocal pair, String msgID, String insert)
    {
        setMessage(pair, msgID, 0, new String[] {insert});
    }
    
    public void setMessage(PairLocal pair, String msgID, String[] additionalInserts)
    {
        setMessage(pair, msgID, 0, additionalInserts);
    }
    
    public void setMessages(Collection<? extends PairLocal> pairs, String msgID)
    {
    	if (pairs == null) return;
    	
    	
    	for (PairLocal pair : pairs) {
    		setMessage(pair, msgID, 0, null);
    	}
    	
    	
    }

    /*
     * additionalInserts - these are added to the end of a return message insert list
     */
    public void setMessage(PairLocal pair, String msgID, int hwCode, String[] additionalInserts)
    {
        // This is set before the lookup, so a call for a pair not in the package still switches
        // cmdExit to the full path.
        messageSet = true;
        Info info = pairTable.get(pair);
        
        if(info == null)
            return;
        
        // Each call replaces all three fields. setMessage(pair, msgID) therefore resets an earlier
        // hwCode to 0 and drops earlier inserts.
        info.messageID = msgID;
        info.hwReturnCode = hwCode;
        info.additionalInserts = additionalInserts;
    }
    
    public Collection<PairLocal> getPairCollection()
    {
        // This returns a copy, so changing it does not change the package.
        ArrayList<PairLocal> vector = new ArrayList<PairLocal>();
        Enumeration<PairLocal> pairs = pairTable.keys();
        while (pairs.hasMoreElements())
        {
            vector.add(pairs.nextElement());
        }
        return vector;
    }
    
    /**
     * sets every pair to this msg
     * @param msgID
     */
    public void setAllMsgs(String msgID)
    {
        setAllMsgs(msgID, 0, null);
    }
    public void setAllMsgs(String msgID, int hwCode)
    {
        setAllMsgs(msgID, hwCode, null);
    }
    public void setAllMsgs(String msgID, String hwCode)
    {
        setAllMsgs(msgID, 0, new String[]{hwCode});
    }
    public void setAllMsgs(String msgID, String[] additionalInserts)
    {
        setAllMsgs(msgID, 0, additionalInserts);
    }
    /**
     * Only pairs already added are affected. On an empty package messageSet stays false, so
     * cmdExit returns only additional messages.
     */
    public void setAllMsgs(String msgID, int hwCode, String[] additionalInserts)
    {
        Enumeration<PairLocal> tableKeys = pairTable.keys();
        
        Object pair;
        while (tableKeys.hasMoreElements())
        {
            pair = tableKeys.nextElement();
            setMessage((PairLocal) pair, msgID, hwCode, additionalInserts);
        }
    }
    
    /**
     * clears the pending state in the CSMDB for the given pair
     * at the CSMdatabase level
     */
    public void clearPendingState(PairLocal pair)
    { 
        // This does not require the pair to be in the package. Each call makes its own repository
        // update.
        pair.setPendingState("");
        Repository.pair.updatePairPendingState(pair);
    }
    
    /**
     * clears the pending state in the CSMDB for every pair in the package
     * at the CSMdatabase level
     */
    public void clearAllPendingState()
    {        
        Enumeration<PairLocal> tableKeys = pairTable.keys();
        PairLocal pair;
        while (tableKeys.hasMoreElements())
        {
            pair = tableKeys.nextElement();
            // There is one repository update per pair. An empty package writes nothing.
            pair.setPendingState("");
            Repository.pair.updatePairPendingState(pair);
        }

    }
    
    /**
     * returns the full set of messages in an array.
     */
    public CmdResult[] cmdExit()
    {   
    	return cmdExit(true);
    }

    /**
     * If false, an empty array is returned when there are no failures.
     */
    public CmdResult[] cmdExit(boolean returnResultsOnAllSuccess)
    {
        // No setMessage call has run, so the pair table is ignored. Only additional messages are
        // returned, and returnResultsOnAllSuccess has no effect here.
        if(messageSet == false)
        {   
            CmdResult[] returnSet = new CmdResult[0];
            if(addedmessageSet)
            {           
                // Messages are copied in the order they were added.
                RMLog.log.trace(this, "cmdExit", "Additional messages were added...sending back to caller");
                returnSet = new CmdResult[additionalMessages.size()];
                
                for(int i=0; i<additionalMessages.size(); i++)
                {
                    CmdResult cr = additionalMessages.get(i);
                    returnSet[i] = cr;
                }
            }
                
            return returnSet;
        }
        
        Enumeration<PairLocal> tableKeys = pairTable.keys();
        // The array holds every pair plus every additional message. Additional messages fill the
        // front, and pairs follow in Hashtable enumeration order, which is not the order they were
        // added.
        CmdResult result[] = new CmdResult[pairTable.size() + additionalMessages.size()];

        PairLocal pair;
        Info info;
        int i = 0;
        
        boolean areFailures = false;
        for(; i<additionalMessages.size(); i++)
        {
            result[i] = additionalMessages.get(i);
            if (result[i].getResultType() != CmdResult.INFO) areFailures = true;
        }
        
        while (tableKeys.hasMoreElements())
        {   
            pair = tableKeys.nextElement();
            info = pairTable.get(pair);
    
            if(info.messageID != null)
            {
                result[i] = new CmdResult(info.messageID, info.orgInserts(), cmdDate);
                if (result[i].getResultType() != CmdResult.INFO) areFailures = true;
                
                // Each pair that has a message gets this result stored as its last result and
                // written through the repository. This happens even when the array is then
                // discarded below.
                pair.setLastResult(result[i]);
                Repository.pair.updatePairLastResult(pair);
            }
            // The index advances for every pair, so each pair keeps its own slot. A pair whose
            // messageID was never set leaves its slot null.
            i++;
        }
         
        // Both flags are needed to suppress output. Any result type other than 0 counts as a
        // failure.
        if (!areFailures&&!returnResultsOnAllSuccess) {
        	return new CmdResult[0] ;
        } else {
        	return result;
        }
    }
 
    public static CmdResult[] cmdExit(PairExtended pair, boolean returnResultsOnAllSuccess, List<CmdResult> additionalMessages, Date cmdDate, boolean copyDirection) {
    	ArrayList<PairExtended> pList = new ArrayList<PairExtended>(1);
    	pList.add(pair);
    	return cmdExit(pList, returnResultsOnAllSuccess, additionalMessages, cmdDate, copyDirection);
    }
    
    public static CmdResult[] cmdExit(Collection<PairExtended> pairs, boolean returnResultsOnAllSuccess, Collection<CmdResult> additionalMessages, Date cmdDate, boolean copyDirection) {
    	List<CmdResult> result = new ArrayList<CmdResult>();
    	CmdResult r;
        boolean areFailures = false;
        if (additionalMessages != null) {
        	for (CmdResult cr : additionalMessages) {
        		result.add(cr);
        		if (!cr.isSuccessful()) areFailures = true;
        	}
        }
        
        // pairs must not be null here, unlike in cmdExitListReturn.
        for (PairExtended pair : pairs) {
    		// Only pairs with a new message ID contribute. The static variants never write to the
    		// repository.
    		if (pair.hasNewMsgID()) {
        		// The caller's copyDirection applies to every pair. cmdExitListReturn uses each
        		// pair's own direction instead.
        		r = new CmdResult(pair.getMostRecentMsgID(), pair.getNewMsgInserts(copyDirection), cmdDate);
    		    result.add(r);
    		    if (!r.isSuccessful()) areFailures = true;
    		}
    	}
        
    	if (!areFailures&&!returnResultsOnAllSuccess) {
    		return new CmdResult[0];
    	} else { 
    		return result.toArray(new CmdResult[result.size()]);
    	}	
    }
    
    public static CmdResult[] cmdExit(PairExtended pair, boolean returnResultsOnAllSuccess, List<CmdResult> additionalMessages, Date cmdDate) {
    	ArrayList<PairExtended> pList = new ArrayList<PairExtended>(1);
    	pList.add(pair);
    	return cmdExit(pList, returnResultsOnAllSuccess, additionalMessages, cmdDate);
    }
    
    public static CmdResult[] cmdExit(Collection<PairExtended> pairs, boolean returnResultsOnAllSuccess, Collection<CmdResult> additionalMessages, Date cmdDate) {
    	Collection<CmdResult> results = cmdExitListReturn(pairs, returnResultsOnAllSuccess, additionalMessages, cmdDate);
    	
    	
    	if (results.isEmpty()) return new CmdResult[0];
    	else return results.toArray(new CmdResult[results.size()]);
    }
    
    
    public static Collection<CmdResult> cmdExitListReturn(Collection<PairExtended> pairs, boolean returnResultsOnAllSuccess, Collection<CmdResult> additionalMessages, Date cmdDate) {
    	List<CmdResult> result = new ArrayList<CmdResult>();
    	CmdResult r;
        boolean areFailures = false;
        if (additionalMessages != null) {
        	for (CmdResult cr : additionalMessages) {
        		result.add(cr);
        		if (!cr.isSuccessful()) areFailures = true;
        	}
        }
        if (pairs != null) {
	        for (PairExtended pair : pairs) {
        		if (pair.hasNewMsgID()) {
	        		r = new CmdResult(pair.getMostRecentMsgID(), pair.getNewMsgInserts(pair.getDirection()), cmdDate);
	        		result.add(r);
	        		if (!r.isSuccessful()) areFailures = true;
	        	}
	        	
	        }
        }
    	if (!areFailures&&!returnResultsOnAllSuccess) {
    		return new ArrayList<CmdResult>();
    	} else { 
    		return result;
    	}	
    	
    }
    
    /**
     * Get the results from all the pairs,  returnOnlyErrorResults to determine if successful messages
     * should be in the given array...
     */
    public static CmdResult[] cmdExit(Collection<PairExtended> pairs, boolean returnOnlyErrorResults, Date cmdDate) 
    {
    	List<CmdResult> result = new ArrayList<CmdResult>();
    	CmdResult r;
        if (pairs != null) 
        {
	        for (PairExtended pair : pairs) 
	        {
	        	if (pair.hasNewMsgID()) 
	        	{
	        		r = new CmdResult(pair.getMostRecentMsgID(), pair.getNewMsgInserts(pair.getDirection()), cmdDate);
	        		
	        		// true keeps only failed results. When nothing failed, the array is empty.
	        		if (returnOnlyErrorResults) 
	        		{
	        			if (!r.isSuccessful()) 
	        			{
	        				result.add(r);
	        			}
	        		}
	        		else 
	        		{
	        			result.add(r);
	        		}
	        	}
	        	
	        }
        }
    	return result.toArray(new CmdResult[result.size()]);	
    }
 
    //
    // GETS and SETS
    //
    
    public CmdResult getPairCmdResult(PairLocal pair) {
    	Info info = pairTable.get(pair);
    	
    	if (info == null) return null;
    	
    	// A new CmdResult is built on each call and nothing is persisted. messageID is null if it
    	// was never set.
    	return new CmdResult(info.messageID, info.orgInserts(), cmdDate);
    }
    
    /**
     * The pair must have been added, or this throws NullPointerException. getPairCmdResult returns
     * null in that case instead.
     */
    public int getHWReturnCode(PairLocal pair)
    {
        Info info = pairTable.get(pair);

        return info.hwReturnCode;
    }

    /**
     * The pair must have been added, or this throws NullPointerException.
     */
    public String getMessageID(PairLocal pair) {
        return pairTable.get(pair).messageID;
    }
    
    /**
     * Any exception, including one for a pair not in the package, is reported as not successful.
     */
    public boolean getIsSuccessfulMsg(PairLocal pair) {
    	try {
    		String msgID = pairTable.get(pair).messageID;
    	    int type = new CmdResult(msgID, null, cmdDate).getResultType();
    	    if (type!=CmdResult.INFO) return false;
    		return true;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * takes a pair and a hardware string return code, chooses the message
     * by whether the return code starts with the hardware layer prefix,
     * and then it associates that error with the given pair in this object.
     * If pair passed in is null, then it does nothing.
     * @param pair
     * @param hwReturnCode
     */
    public void setHardwareErrorMessageOnPair(PairExtended pair, String hwReturnCode) {
    	if (pair == null) return;
        String[] inserts = new String[] {hwReturnCode, pair.getSequenceName()};
        // hwReturnCode must not be null. The code and sequence name follow the four standard
        // inserts.
        if(hwReturnCode.startsWith(HWLAYER_MESSAGE_PREFIX))            
        			setMessage(pair, "IWNR2109E", inserts);
        else         
           	setMessage(pair, "IWNR2108E", inserts);
    }
    
    /**
     * sets the hardware error message on every pair in the collection.
     * If the collection passed in is null, then it does nothing.
     * @param pairs
     * @param hwReturnCode
     */
    public void setHardwareErrorMessageOnPairs(Collection<PairExtended> pairs, String hwReturnCode) {
    	if (pairs == null) return;
    	for (PairExtended pEx : pairs) {
    		setHardwareErrorMessageOnPair(pEx, hwReturnCode);
    	}
    }
    
    
    
    

    /**
     * internal mapping object, should not be made
     * a public class, may change without notice.
     */
    private static class Info
    {   
        String sessionID = null;
        String copysetID = null;
        String sourceID = null;
        String targetID = null;
        String srcNickname=null;
        String tgtNickname=null;
        String messageID = null;
        int hwReturnCode=0;
        String[] additionalInserts = null;

        Info(String session,
             String copyset,
             String source, String target,
             String sourceNickname, String targetNickname)
        {
            super();
            this.sessionID = session;
            this.copysetID = copyset;
            this.sourceID = source;
            this.targetID = target;
            this.srcNickname  = sourceNickname;
            this.tgtNickname = targetNickname;
        }

        String[] orgInserts()
        {
            // Example: session "S", copyset "C", source "A" with nickname "n", target "B" with no
            // nickname, hwReturnCode 255 and additional {"x"} give {"S","C","A(n)","B","ff","x"}.
            int size = 4; //there should always be a session, copyset and src/tgt tuple
            
            // Zero means no hardware code, so a real code of 0 cannot be reported. A negative code
            // prints as unsigned hex, so -1 becomes "ffffffff".
            if(hwReturnCode != 0)//return code is an integer
                ++size; // put the error generated by the hardware into the insert list
            if(additionalInserts != null)
                size += additionalInserts.length;
            String[] inserts = new String[size];

            int index = 0;
            inserts[index++] = sessionID;
            inserts[index++] = copysetID;
            
            // The nickname is shown only when it is non-empty and differs from the ID. When a
            // nickname is present, sourceID must not be null.
            if (srcNickname == null || srcNickname.isEmpty() || sourceID.equals(srcNickname)) 
            {
            	inserts[index++] = sourceID;
            }
            else
            {
            	inserts[index++] = new StringBuffer(sourceID).append("(").append(srcNickname).append(")").toString();
            }
            
            //the nickname follows the id in parentheses
            if (tgtNickname == null || tgtNickname.isEmpty() || targetID.equals(tgtNickname)) {
            	inserts[index++] = targetID;
            } else {
            	inserts[index++] = new StringBuffer(targetID).append("(").append(tgtNickname).append(")").toString();
            }            
            if(hwReturnCode != 0)
                inserts[index++] = Integer.toHexString(hwReturnCode);
            if(additionalInserts != null)
                System.arraycopy(additionalInserts, 0,
                                 inserts, index, additionalInserts.length);

            return inserts;
        }
    }
    
	
}
