/*
 * Carries, as a serializable command result, a CCW buffer result plus the source and target box,
 * LSS and CCA values it was built for and a table of pairs keyed by source ID, all set in the
 * constructor and read back through getters.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;

import java.util.Hashtable;

/**
 * A serializable result used for building CCW buffers.
 *
 */
public final class CCWBuildBufferResult extends CommandResult
{
    /**
     * Changing this value makes instances serialized with the current value fail to deserialize.
     */
    private static final long       serialVersionUID        = 19073676844550002L;

    private CCWBufferResult         ccwBufferResult;
    private String                  srcBox;
    private int                     srcLSS;
    /**
     * Arrays are stored and returned by reference, so later changes to the array passed in or
     * handed out show in this object.
     */
    private int[]                   srcCCAs;
    private String                  tgtBox;
    private int                     tgtLSS;
    private int[]                   tgtCCAs;
    /**
     * The constructor always replaces this empty table with its argument, so a null argument
     * leaves the field null.
     */
    private Hashtable<String, PairExtended> sourceIDMapToPairLocal   = new Hashtable<String, PairExtended>();

    /** This constructor takes all the variables for this Class to be initialized to. */
    public CCWBuildBufferResult(
            CCWBufferResult ccwBufferResult,
            String          srcBox,
            int             srcLSS,
            int[]           srcCCAs,
            String          tgtBox,
            int             tgtLSS,
            int[]           tgtCCAs,
            Hashtable<String, PairExtended> sourceIDMapToPairLocal)
    {
        // Passes the fixed message key IWNH1000I to CommandResult before any field is set.
        super("IWNH1000I");
        setCcwBufferResult(ccwBufferResult);
        setSrcBox(srcBox);
        setSrcLSS(srcLSS);
        setSrcCCAs(srcCCAs);
        setTgtBox(tgtBox);
        setTgtLSS(tgtLSS);
        setTgtCCAs(tgtCCAs);
        setSourceIDMapToPairLocal(sourceIDMapToPairLocal);
    }

    public CCWBufferResult getCcwBufferResult()
    {
        return ccwBufferResult;
    }

    /**
     * Only public setter, so the buffer result is the one field a holder can replace after
     * construction.
     */
    public void setCcwBufferResult(CCWBufferResult ccwBufferResult)
    {
        this.ccwBufferResult = ccwBufferResult;
    }

    private void setSrcBox(String srcBox)
    {
        this.srcBox = srcBox;
    }

    private void setSrcLSS(int srcLSS)
    {
        this.srcLSS = srcLSS;
    }

    private void setSrcCCAs(int[] srcCCAs)
    {
        this.srcCCAs = srcCCAs;
    }

    private void setTgtBox(String tgtBox)
    {
        this.tgtBox = tgtBox;
    }

    private void setTgtLSS(int tgtLSS)
    {
        this.tgtLSS = tgtLSS;
    }

    private void setTgtCCAs(int[] tgtCCAs)
    {
        this.tgtCCAs = tgtCCAs;
    }

    private void setSourceIDMapToPairLocal(Hashtable<String, PairExtended> sourceIDMapToPairLocal)
    {
        this.sourceIDMapToPairLocal = sourceIDMapToPairLocal;
    }

    public String getSrcBox()
    {
        return srcBox;
    }

    public int getSrcLSS()
    {
        return srcLSS;
    }

    public int[] getSrcCCAs()
    {
        return srcCCAs;
    }

    public String getTgtBox()
    {
        return tgtBox;
    }

    public int getTgtLSS()
    {
        return tgtLSS;
    }

    public int[] getTgtCCAs()
    {
        return tgtCCAs;
    }

    /**
     * Returns the stored table itself, so puts or removes by a caller change what this result
     * holds.
     */
    public Hashtable<String, PairExtended> getSourceIDMapToPairLocal()
    {
        return sourceIDMapToPairLocal;
    }
}
