/*
 * Holds one set of zHyperLink port link statistics as an NI result, added to the failed flag and
 * result handle kept by NIResultImpl. Within this class, values enter through the constructors,
 * and setID can also replace the port ID; nothing is checked or converted. The getters return the
 * stored values as they are. toString flattens every field, including the three arrays, into one
 * line for logs.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult;
import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;

public class NIZHyperLinkPortLinkStatisticResultImpl extends NIResultImpl implements
		NIZHyperLinkPortLinkStatisticResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the first constructor or by setID. The full constructor leaves it null, so such
	 * a result prints "id = null" until setID is called.
	 */
	protected NIZHyperLinkPortID id;

	protected String zHyperLinkSpeed;

	protected int zHyperLinkWidth;

	protected int zHyperLinkStatus;

	protected int zHyperLinkBadTLPCount;

	protected int zHyperLinkBadDLPCount;

	protected int zHyperLinkPortReceiveErrorCount;

	/**
	 * Stored and returned by reference, not copied, so a caller that edits the array returned by
	 * the getter also changes this result. The receiver power and lane ID arrays behave the same
	 * way.
	 */
	protected String[] zHyperLinkTransmitterOpticalPower;

	protected String[] zHyperLinkReceiverOpticalPower;

	protected String zHyperLinkStatisticsTimestamp;

	protected int[] zHyperLinkLaneId;

	protected int zHyperLinkOverSubscriptionStatus;

    protected String localLinkId;

    protected String remoteLinkId;

    protected String localLinkWwnn;

    protected String remoteLinkWwnn;
	

	/**
	 * Builds a result that names only the port. Every statistic keeps its Java default: 0 for the
	 * ints and null for the strings and arrays, which toString shows as 0, null or {}.
	 */
	public NIZHyperLinkPortLinkStatisticResultImpl(NIZHyperLinkPortID id,
			boolean isFailedResult, long resultHandle) {
		super(isFailedResult, resultHandle);
		this.id = id;
	}

	/**
	 * Builds a result with the full statistics but no port ID; call setID afterwards if the ID is
	 * needed. Arguments are stored as given, with no null or range checks.
	 */
	public NIZHyperLinkPortLinkStatisticResultImpl(
			boolean isFailedResult,
			long resultHandle,
            String zHyperLinkSpeed,
            int zHyperLinkWidth, 
            int zHyperLinkStatus, 
            int zHyperLinkBadTLPCount, 
            int zHyperLinkBadDLPCount,
            int zHyperLinkPortReceiveErrorCount,
            String[] zHyperLinkTransmitterOpticalPower,
            String[] zHyperLinkReceiverOpticalPower,
            String zHyperLinkStatisticsTimestamp,
            int[] zHyperLinkLaneId,
			int zHyperLinkOverSubscriptionStatus,
            String localLinkId,
            String remoteLinkId,
            String localLinkWwnn,
            String remoteLinkWwnn){

        super(isFailedResult, resultHandle);
		this.zHyperLinkSpeed = zHyperLinkSpeed;
		this.zHyperLinkWidth = zHyperLinkWidth; 
		this.zHyperLinkStatus = zHyperLinkStatus; 
		this.zHyperLinkBadTLPCount = zHyperLinkBadTLPCount; 
		this.zHyperLinkBadDLPCount = zHyperLinkBadDLPCount;
		this.zHyperLinkPortReceiveErrorCount = zHyperLinkPortReceiveErrorCount;
		this.zHyperLinkTransmitterOpticalPower = zHyperLinkTransmitterOpticalPower;
		this.zHyperLinkReceiverOpticalPower = zHyperLinkReceiverOpticalPower;
    	this.zHyperLinkStatisticsTimestamp = zHyperLinkStatisticsTimestamp;
    	this.zHyperLinkLaneId = zHyperLinkLaneId;
		this.zHyperLinkOverSubscriptionStatus = zHyperLinkOverSubscriptionStatus;
        this.localLinkId = localLinkId;
        this.remoteLinkId = remoteLinkId;
        this.localLinkWwnn = localLinkWwnn;
        this.remoteLinkWwnn = remoteLinkWwnn;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getID()
	 */
	/**
	 * Gets the contained NIZHyperLinkPortID
	 * 
	 * @return NIZHyperLinkPortID
	 * 
	 */
	public NIZHyperLinkPortID getID() {
		return id;
	}

	/**
	 * Sets the contained NIZHyperLinkPortID
	 * 
	 * @param id
	 * 
	 */
	public void setID(NIZHyperLinkPortID id) {
		this.id = id;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkSpeed()
	 */
	public String getZHyperLinkSpeed() {
		return zHyperLinkSpeed;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkWidth()
	 */
	public int getZHyperLinkWidth() {
		return this.zHyperLinkWidth;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkStatus()
	 */
	public int getZHyperLinkStatus() {
		return this.zHyperLinkStatus;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkBadTLPCount()
	 */
	public int getZHyperLinkBadTLPCount() {
		return this.zHyperLinkBadTLPCount;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkBadDLPCount()
	 */
	public int getZHyperLinkBadDLPCount() {
		return this.zHyperLinkBadDLPCount;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkPortReceiveErrorCount()
	 */
	public int getZHyperLinkPortReceiveErrorCount() {
		return this.zHyperLinkPortReceiveErrorCount;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkTransmitterOpticalPower()
	 */
	public String[] getZHyperLinkTransmitterOpticalPower() {
		return this.zHyperLinkTransmitterOpticalPower;
	}

	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkReceiverOpticalPower()
	 */
	public String[] getZHyperLinkReceiverOpticalPower() {
		return this.zHyperLinkReceiverOpticalPower;
	}
	
	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkStatisticsTimestamp()
	 */
	public String getZHyperLinkStatisticsTimestamp() {
		return this.zHyperLinkStatisticsTimestamp;
	}
	
	/**
	 * @see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkLaneId()
	 */
	public int[] getZHyperLinkLaneId() {
		return this.zHyperLinkLaneId;
	}

	/**@see com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult#getZHyperLinkPortOverSubscriptionStatus()
	 */
	public int getZHyperLinkPortOverSubscriptionStatus () {
		return this.zHyperLinkOverSubscriptionStatus;
	}

    /**
     * These four return the link IDs and WWNNs exactly as passed to the full constructor. The
     * short constructor leaves all four null.
     */
    public String getLocalLinkID() {
        return this.localLinkId;
    }

    public String getRemoteLinkID() {
        return this.remoteLinkId;
    }

    public String getLocalLinkWwnn() {
        return this.localLinkWwnn;
    }

    public String getRemoteLinkWwnn() {
        return this.remoteLinkWwnn;
    }

	/**
	 * @see com.ibm.storage.ess.ni.results.NIResultImpl#toString()
	 */
	public String toString() {

		// super.toString() is appended first, so the fields shared by all results lead the line
		// and this class's fields follow inside braces.
		StringBuffer buf = new StringBuffer();

		buf.append(super.toString() + "; NIZHyperLinkPortLinkStatisticResultImpl : {");
		buf.append("id = " + this.id + ", ");
		buf.append("zHyperLinkSpeed = " + this.zHyperLinkSpeed + ", ");
		buf.append("zHyperLinkWidth = " + this.zHyperLinkWidth + ", ");
		buf.append("zHyperLinkStatus =" + this.zHyperLinkStatus + ", ");
		buf.append("zHyperLinkBadTLPCount = " + this.zHyperLinkBadTLPCount + ", ");
		buf.append("zHyperLinkBadDLPCount = " + this.zHyperLinkBadDLPCount + ", ");
		buf.append("zHyperLinkPortReceiveErrorCount = " + this.zHyperLinkPortReceiveErrorCount + ", ");
		buf.append("zHyperLinkOverSubscriptionStatus = " + this.zHyperLinkOverSubscriptionStatus + ", ");
		buf.append("zHyperLinkTransmitterOpticalPower = {");
		// A null array and an empty array both print as {}. The receiver power and lane ID arrays
		// are handled the same way below.
		if(this.zHyperLinkTransmitterOpticalPower != null) {
			for(int i= 0; i< this.zHyperLinkTransmitterOpticalPower.length; i++){
				// The last element gets no trailing separator, so an array holding a and b prints
				// as {a, b}.
				if(i == this.zHyperLinkTransmitterOpticalPower.length-1)
					buf.append(this.zHyperLinkTransmitterOpticalPower[i]);
				else
					buf.append(this.zHyperLinkTransmitterOpticalPower[i] + ", ");
			}
		}
		buf.append("}, ");
		buf.append("zHyperLinkReceiverOpticalPower = {");
		if(this.zHyperLinkReceiverOpticalPower != null) { 
			for(int i= 0; i< this.zHyperLinkReceiverOpticalPower.length; i++)
				if(i == this.zHyperLinkReceiverOpticalPower.length-1)
					buf.append(this.zHyperLinkReceiverOpticalPower[i]);
				else
					buf.append(this.zHyperLinkReceiverOpticalPower[i] + ", ");
		}
		buf.append("}, ");
		buf.append("zHyperLinkLaneId = {");
		if(this.zHyperLinkLaneId != null) {
			// Lane IDs are joined with a bare comma, so {0, 1} prints as {0,1}, unlike the ", "
			// used between the power values.
			for(int i= 0; i< this.zHyperLinkLaneId.length; i++)
				if(i == this.zHyperLinkLaneId.length-1)
					buf.append(this.zHyperLinkLaneId[i]);
				else
					buf.append(this.zHyperLinkLaneId[i] + ",");
		}
		buf.append("}, ");
		// From here on, fields are separated by "," with no space. The closing } after
		// remoteLinkWwnn matches the brace opened after the class name.
		buf.append("zHyperLinkStatisticsTimestamp = " + this.zHyperLinkStatisticsTimestamp + ",");
        buf.append("localLinkId = " + this.localLinkId + ",");
        buf.append("remoteLinkId = " + this.remoteLinkId + ",");
        buf.append("localLinkWwnn = " + this.localLinkWwnn + ",");
        buf.append("remoteLinkWwnn = " + this.remoteLinkWwnn + "}");

        return buf.toString();
	}
}
