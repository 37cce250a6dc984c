/*
 * Extends the PairLocal passed to its constructor with a layer of pending changes that callers can
 * set, read and later detect. Each changeable value has a setter that records it and a getNew
 * getter that returns the pending value, or else the stored PairLocal value. Each also has a has
 * method. String values use null to mean unset, while the booleans and the int use separate
 * changed flags. hasPairChanged ORs these flags. The message setters store an ID with its date and
 * extra codes, and getNewMsgInserts and getLastResult build the reported CmdResult from them.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.Date;

public class PairExtended extends PairLocal {
    
    /**
     * Local update counter. It is seeded from the stored count at construction, and getUpdateCount
     * returns it in place of the stored count.
     */
    private long transactionID;
    
    public PairExtended(PairLocal pair){
        super(pair);
        // super.getUpdateCount is called explicitly because getUpdateCount is overridden to return
        // this field, which is still zero at this point.
        this.transactionID = super.getUpdateCount();
    }
    
    /**
     * Primitive values cannot be null, so each boolean and the pending reason code has a changed
     * flag. The matching new value is read only while its flag is true.
     */
    boolean changedIsConsistent = false;
    boolean newIsConsistent;
    boolean changedIsShadowing  = false;
    boolean newIsShadowing;
    boolean changedIsNew        = false;
    boolean newIsNew;
    boolean changedIsInHWCG     = false;
    boolean newIsInHWCG;
    boolean changedDirection    = false;
    boolean newDirection;
    boolean changedPendingReasonCode = false;
    int newPendingReasonCode;
    /**
     * Set by the message setters that carry a hardware or suspension code and by setLastResult. It
     * makes hasPairChanged true even though it has no has method.
     */
    boolean newLastResult = false;
    String newMsgID;
    String[] newMsgInserts;
    String newHWCode;
    String byteNine;
    String newSusReasonCode;
    String newBackupTime;
    String newState;
    String newPendState;
    String newTimestamp;
    
    /**
     * The date given with the last message set, passed to the CmdResult built by getLastResult.
     */
    Date cmdResultTimestamp;
    
    public String getHWReturnCode(){
        return newHWCode;
    }
    
    public void setNewPendingReasonCode (final int pendReasonCode) {
        changedPendingReasonCode = true;
        newPendingReasonCode = pendReasonCode;
    }
    
    public int getNewPendingReasonCode() {
        // Falls back to the stored reason code until setNewPendingReasonCode has been called, even
        // if the value set equals the stored one.
        if (changedPendingReasonCode) {
            return newPendingReasonCode;
        } else {
            return super.getPendingReasonCode();
        }
    }
    
    public boolean hasNewPendingReasonCode() {
        return changedPendingReasonCode;
    }
    
    public void setNewPendingState (final String pendState) {
        // intern makes equal state strings share one instance. A null argument throws
        // NullPointerException, so a pending state cannot be reset to unset.
        newPendState=pendState.intern();
    }
    
    public String getNewPendingState () {
        return (newPendState==null ? super.getPendingState() : newPendState );
    }

    public boolean hasNewPendingState() {
        return (newPendState!=null);
    }
    
    /**
     * Clears any hardware code, so getNewMsgInserts skips the hardware layout for this message. A
     * suspension reason, byte nine value or backup time set earlier is kept and still shapes the
     * inserts.
     */
    public void setNewMsgID (final String msgID, Date cmdResultTimestamp ) {
        newMsgID = msgID.intern();
        this.cmdResultTimestamp = cmdResultTimestamp;
        newHWCode = null;
    }
    
    /**
     * Returns the pending message ID if one was set, else the key of the stored last result, or
     * null when there is neither.
     */
    public String getMostRecentMsgID() {
        return (newMsgID==null ? getOldMessageID() : newMsgID);
    }
    
    public String getNewMsgID() {
        return newMsgID;
    }
       
    public boolean hasNewMsgID() {
        return (newMsgID!=null);
    }
    
    public boolean isNewMsgIDSuccess() {
        // Success means the most recent ID parses to the INFO result type. A pair with no new
        // message is therefore judged by its stored result.
        return CmdResult.parseResultType(getMostRecentMsgID())==CmdResult.INFO;
    }
    
    /**
     * Passes a null byte nine value, which overwrites any earlier one and leaves it out of the
     * inserts.
     */
    public void setNewMsgIDWithHWReturnCode(final String msgID, final Date cmdResultTimestamp,  final String hwCode) {
        setNewMsgIDWithHWReturnCode(msgID, cmdResultTimestamp, hwCode, null);
    }
    /**
     * Unlike setNewMsgID, this keeps any suspension reason or backup time. The hardware code set
     * here takes precedence over both in getNewMsgInserts.
     */
    public void setNewMsgIDWithHWReturnCode(final String msgID, final Date cmdResultTimestamp, final String hwCode, final String byteNine) {
        newMsgID = msgID.intern();
        this.cmdResultTimestamp = cmdResultTimestamp;
        newHWCode = hwCode;
        this.byteNine = byteNine;
        newLastResult = true;
    }
   
    /**
     * Does not clear a hardware code set earlier. If one is set, it still wins over this reason
     * code in getNewMsgInserts.
     */
    public void setNewMsgIDWithSusReasonCode(final String msgID, final Date cmdResultTimestamp,  final String susReasonCode) {
        newMsgID = msgID.intern();
        this.cmdResultTimestamp = cmdResultTimestamp;
        newSusReasonCode = susReasonCode;
        newLastResult = true;
    }
    
    /**
     * Sets the reason code only. With no pending message ID it has no effect on inserts, and it
     * does not count toward hasPairChanged.
     */
    public void setNewSusReasonCode(final String susReasonCode) {
        newSusReasonCode = susReasonCode;
    }
    
    /**
     * Like setNewSusReasonCode, this alone does not count as a change. getNewMsgInserts uses it
     * only when neither a hardware code nor a suspension reason is set.
     */
    public void setNewBackupTime(final String backupTime) {
        newBackupTime = backupTime;
    }

    public void setNewTimestamp(final String timestamp) {
        newTimestamp = timestamp;
    }
    
    public String getNewTimestamp() {
        return (newTimestamp==null ? super.getTimestamp() : newTimestamp);
    }
    public boolean hasNewTimestamp() {
        return (newTimestamp!=null);
    }
    
    public void setNewIsConsistent (final boolean isConsistent) {
        changedIsConsistent = true;
        newIsConsistent = isConsistent;
    }
    
    public boolean getNewIsConsistent() {
        return (changedIsConsistent ? newIsConsistent : super.getIsConsistent());
    }
    
    public boolean hasNewIsConsistent() {
        return changedIsConsistent;
    }
    
    public void setNewState (final String state) {
        newState=state.intern();
    }
    
    public String getNewState () {
        return (newState==null ? super.getState() : newState );
    }

    public boolean hasNewState() {
        return (newState!=null);
    }
    
    public void setNewIsShadowing (final boolean isShadowing) {
        changedIsShadowing = true;
        newIsShadowing = isShadowing;
    }
    
    public boolean getNewIsShadowing() {
        return (changedIsShadowing ? newIsShadowing : super.getIsShadowing());
    }    
    
    public boolean hasNewIsShadowing() {
        return changedIsShadowing;
    }
    
    public void setNewIsNew(final boolean isNew) {
        changedIsNew = true;
        newIsNew = isNew;
    }

    public boolean getNewIsNew() {
        return (changedIsNew ? newIsNew : super.getIsNew());
    }
    
    public boolean hasNewIsNew() {
        return changedIsNew;
    }
    
    public void setNewIsInHWConsistencyGroup(final boolean isInHWCG) {
        changedIsInHWCG = true;
        newIsInHWCG = isInHWCG;
    }
    
    public boolean getNewIsInHWConsistencyGroup() {
        return (changedIsInHWCG ? newIsInHWCG : super.getIsInHWConsistencyGroup());
    }
    
    public boolean hasNewIsInHWConsistencyGroup() {
        return changedIsInHWCG;
    }
    
    public void setNewDirection(final boolean direction) {
        changedDirection = true;
        newDirection = direction;
    }
    
    public boolean getNewDirection() {
        return (changedDirection ? newDirection : super.getDirection());
    }
    
    public boolean hasNewDirection() {
        return changedDirection;
    }

    /**
     * With no pending message, returns the inserts of the stored last result. Otherwise it builds
     * source and target volume inserts and orders them by copyDirection, where true puts the
     * source first. It then picks a layout by the first pending code found: hardware code, then
     * suspension reason, then backup time.
     */
    public String[] getNewMsgInserts(boolean copyDirection) {
        if (newMsgID==null) {
            return super.getLastResult().getInserts();
        }
        String firstVolInsert;
        String secondVolInsert;
        String srcInsert = buildVolInsert(getSourceID(),getSourceNickname());
        String tgtInsert = buildVolInsert(getTargetID(),getTargetNickname());
        if (copyDirection) {
            firstVolInsert=srcInsert;
            secondVolInsert=tgtInsert;
        } else {
            firstVolInsert=tgtInsert;
            secondVolInsert=srcInsert;
        }    
        
        // Hardware layout: session name, copy set ID, both volumes, hardware code, sequence name,
        // and byte nine only when set. This gives six or seven inserts.
        if (newHWCode!=null) {
            ArrayList<String> inserts = new ArrayList<String>();
            inserts.add(super.getSessionName()); 
            inserts.add(super.getCopysetID());
            inserts.add(firstVolInsert);
            inserts.add(secondVolInsert);
            inserts.add(newHWCode);
            inserts.add(getSequenceName());
            if(byteNine!=null){
                inserts.add(byteNine);
            }
            
            return inserts.toArray(new String[inserts.size()]);
            
        } else if (newSusReasonCode!=null) {
            final String[] inserts = {super.getSessionName(), super.getCopysetID(), firstVolInsert, secondVolInsert, newSusReasonCode, getSequenceName()};
            return inserts;           
        } else if (newBackupTime!=null) {
            // The backup layout has only three inserts, with the time first.
            final String[] inserts = {newBackupTime, firstVolInsert, secondVolInsert};
            return inserts;
        } else {
            // With no extra code, an empty string keeps the sequence name in the sixth slot,
            // matching the other six-insert layouts.
            final String[] inserts = {super.getSessionName(), super.getCopysetID(), firstVolInsert, secondVolInsert, "", getSequenceName()};
            return inserts;           
        }        
    }    
    
    /**
     * Appends the nickname in parentheses when it is non-empty and differs from the ID. Example:
     * ID V1 with nickname db gives V1(db), while nickname V1 or null gives V1. volID must be
     * non-null.
     */
    private String buildVolInsert(String volID, String nick) {
        StringBuffer insert=new StringBuffer(volID);
        if (nick!=null && !nick.isEmpty() && !volID.equals(nick)) {
            insert.append("(").append(nick).append(")");
        }
        return insert.toString();
    }
    
    public String getOldMessageID() {
        if (super.getLastResult()!=null) {
            return super.getLastResult().getMsgKey();
        } else {
            return null;
        }        
    }
    
    public CmdResult getLastResult() {
        // Builds a new CmdResult on each call from the pending message, the stored date, and
        // inserts ordered by the pending direction. With no pending message it returns the stored
        // result.
        return (newMsgID==null ? super.getLastResult() : new CmdResult(newMsgID,getNewMsgInserts(getNewDirection()),cmdResultTimestamp));
    }
    
    /**
     * Stores the result in PairLocal itself rather than in the pending fields, and flags the pair
     * as changed. A pending message ID still overrides it in getLastResult.
     */
    public void setLastResult(CmdResult lastResult) {
        newLastResult=true;
        super.setLastResult(lastResult);
    }
    
    
    /**
     * True when any pending value or the last-result flag is set, even if the value equals the
     * stored one. A suspension reason, backup time or hardware code set without a message ID does
     * not count.
     */
    public boolean hasPairChanged() {
        if (hasNewDirection()
            || hasNewIsConsistent()
            || hasNewIsInHWConsistencyGroup() 
            || hasNewIsNew()
            || hasNewIsShadowing()
            || hasNewMsgID()
            || hasNewPendingReasonCode()
            || hasNewPendingState()
            || hasNewState()
            || hasNewTimestamp()
            || newLastResult
        ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Equality and hashing defer to PairLocal, so pending changes do not affect them.
     */
    public int hashCode() {
        return super.hashCode();
    }
    
    public boolean equals (Object obj) {
        return super.equals(obj);
    }
    
    
    /**
     * Returns the local counter, so incrementUpdateCount changes what callers see without touching
     * the count stored in PairLocal.
     */
    @Override
    public long getUpdateCount() {
        return transactionID;
    }
    
    public void incrementUpdateCount(){
        transactionID++;
    }
    
    public String getByteNine(){
        return byteNine;
    }

    /**
     * @return the cmdResultTimestamp
     */
    public Date getCmdResultTimestamp() {
        return cmdResultTimestamp;
    }
    
}
