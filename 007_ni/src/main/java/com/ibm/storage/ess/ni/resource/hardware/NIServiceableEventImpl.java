/*
 * Turns one serviceable event, given as an identifier string plus a table of named attributes,
 * into a value object whose getters answer the NIServiceableEvent interface. The constructor does
 * all the work. It reads each attribute as text through getAttrVal, converts enumerated text to
 * integer codes through the shared strToInt table, splits the related display IDs and parses the
 * three timestamps, so the object is complete once built. Afterwards only status and the HMC
 * number can change, through their setters. Equality and hashing look only at problem number and
 * event type, so two reports of the same problem with different status collapse together in sets
 * and maps.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHardwareResourceID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIServiceableEventID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements <code>NIServiceableEvent</code> interface. It also includes other
 * attributes then those needed by <code>NIServiceableEvent</code>.
 * 
 */
public class NIServiceableEventImpl
	implements
		NIServiceableEvent {

	private static final long		serialVersionUID			= 1L;
	/**
	 * The logger is keyed on the interface class rather than on this implementation, so its
	 * messages appear under the interface's category.
	 */
	private static final Logger		logger						= NILoggerFactory.getLogger(NIServiceableEvent.class);
	/* attr names */
	private static final String		ATTR_PROBLEM_NUM			= "ProblemNum";

	/**
	 * These keys must match the incoming table exactly, including case, because getAttrVal looks
	 * them up with containsKey; only the attribute values are compared without regard to case.
	 */
	private static final String		ATTR_REFERENCE_CODE			= "Src";										// reference
	// code
	private static final String		ATTR_SE_TEXT				= "SEText";

	private static final String		ATTR_STATUS					= "Status";

	private static final String		ATTR_DISPLAY_ID				= "RelatedDisplayIds";

	private static final String		ATTR_EVENT_TYPE				= "EventType";
	private static final String		ATTR_CALL_HOME_STATUS		= "CallHomeStatus";
	private static final String		ATTR_CROSS_HMC				= "CrossHMC";
	private static final String		ATTR_PMH_NUMBER				= "PMHNum";
	// attributes for call home and customer notify
	private static final String		ATTR_FIRST_REPORTED_TIME	= "FirstRptTime";
	private static final String		ATTR_LAST_REPORTED_TIME		= "LastRptTime";
	private static final String		ATTR_PRIMARY_DATA_TIME		= "PrimaryDataTime";
	private static final String		ATTR_SEVERITY				= "Severity";
	private static final String		ATTR_REPORT_LPAR_NAME		= "RptLparName";
	private static final String		ATTR_CONSOLE_NAME			= "consoleName";
	private static final String		ATTR_FIRMWARE_FIX			= "firmwareFix";
	private static final String		ATTR_FAILING_MTMS			= "failingMtms";
	private static final String		ATTR_REPORT_MTMS			= "reportingMtms";
	private static final String		ATTR_REPORT_NAME			= "reportingName";
	private static final String		ATTR_ANALYZING_HMC			= "analyzingHMC";
	private static final String		ATTR_REPORTING_PARTITION_ID	= "reportingPartitionID";

	/* attr values corresponding to fields above */
	private static final String		ATTR_VAL_NOTIFY_TYPE_CALL_HOME	= "normal";
	private static final String		ATTR_VAL_NOTIFY_TYPE_CUSTOMER_NOTIFY	= "customer";
	private static final String		ATTR_VAL_NOTIFY_TYPE_NOPMH		= "nopmh";
	/**
	 * This long phrase and the short value normal both map to code 0 in strToInt. The constructor
	 * chooses the type only from the short forms, so a record carrying this phrase matches no
	 * branch and keeps type at its default 0.
	 */
	private static final String		ATTR_VAL_NOTIFY_TYPE_CALL_HOME_AND_CUSTOMER_NOTIFY	= "Call Home and Customer Notify Required";
	private static final String		ATTR_VAL_SE_STATUS_OPEN		= "OPEN";
	private static final String		ATTR_VAL_SE_STATUS_CLOSED	= "CLOSED";
	private static final String		ATTR_VAL_CALL_STATUS_NA		= "na";
	private static final String		ATTR_VAL_CALL_STATUS_FAILED	= "failed";
	private static final String		ATTR_VAL_CALL_STATUS_SUCCESSFUL	= "successful";
	private static final String		ATTR_VAL_CALL_STATUS_ATTEMPTING	= "attempting";

	private String					seText;
	private String					problemNum;
	private Calendar				firstReportedTime;
	private Calendar				lastReportedTime;
	private String					refCode;
	private int						status;
	private NIServiceableEventID	seID;
	private NIStorageFacilityID		sfID;
	private int						type;
	private int						callHomeStatus;
	private String[]				displayID;
	private boolean					isCrossHMC;

	/**
	 * One table serves three enumerations: event types map to 0 to 2, event status to 0 or 1, and
	 * call-home status to 0 to 3. The codes overlap, so a number means something only together
	 * with the attribute it was read from. Keys are stored lowercased so that lookups ignore case;
	 * for example Closed and CLOSED both give 1.
	 */
	private static Hashtable	strToInt	= new Hashtable();
	static {
		strToInt.put(ATTR_VAL_NOTIFY_TYPE_CALL_HOME.toLowerCase(),
					new Integer(0));
		strToInt.put(ATTR_VAL_NOTIFY_TYPE_CALL_HOME_AND_CUSTOMER_NOTIFY.toLowerCase(),
					new Integer(0));
		strToInt.put(ATTR_VAL_NOTIFY_TYPE_CUSTOMER_NOTIFY.toLowerCase(),
					new Integer(1));
		strToInt.put(ATTR_VAL_NOTIFY_TYPE_NOPMH.toLowerCase(),
					new Integer(2));

		strToInt.put(ATTR_VAL_SE_STATUS_OPEN.toLowerCase(),
					new Integer(0));

		strToInt.put(ATTR_VAL_SE_STATUS_CLOSED.toLowerCase(), new Integer(
					1));

		strToInt.put(ATTR_VAL_CALL_STATUS_NA.toLowerCase(), new Integer(
					0));
		strToInt.put(ATTR_VAL_CALL_STATUS_ATTEMPTING.toLowerCase(), new Integer(
					1));
		strToInt.put(ATTR_VAL_CALL_STATUS_SUCCESSFUL.toLowerCase(), new Integer(
					2));
		strToInt.put(ATTR_VAL_CALL_STATUS_FAILED.toLowerCase(), new Integer(
					3));

	}

	private String					pmhNumber;
	private int						hmcNum;
    private Calendar primaryDataTime;
    private String severity;
    private String rptLparName;
    private String consoleName;
    private String firmwareFix;
    private String failingMtms;
    private String rptMtms;
    private String rptName;
    private String analyzingHMC;
    private String reportingPartitionId;

	public NIServiceableEventImpl(NIStorageFacilityID sfID, String idValue, Hashtable attrs) {

		this.sfID = sfID;
		// The event ID combines the facility with the caller's identifier string, and getID
		// returns it unchanged.
		seID = new NIServiceableEventID(this.sfID, idValue);
		this.seText = getAttrVal(attrs, ATTR_SE_TEXT);
		pmhNumber = getAttrVal(attrs, ATTR_PMH_NUMBER);
		problemNum = getAttrVal(attrs, ATTR_PROBLEM_NUM);
		refCode = getAttrVal(attrs, ATTR_REFERENCE_CODE);
		// The list is split on commas without trimming, so A,B gives two entries, while A, B gives
		// A and a second entry that keeps its leading space. With no such attribute, displayID
		// stays null and getComponentIDs returns an empty list.
		if (getAttrVal(attrs, ATTR_DISPLAY_ID) != null) {
			displayID = getAttrVal(attrs, ATTR_DISPLAY_ID).split(",");
		}

		// getEnumVal returns -1 for a missing or unrecognised value, so an absent call-home status
		// or status shows up as -1 rather than as an exception.
		this.callHomeStatus = getEnumVal(getAttrVal(attrs, ATTR_CALL_HOME_STATUS));
		status = getEnumVal(getAttrVal(attrs, ATTR_STATUS));
		// Only the three short type names are matched. An absent or unrecognised type leaves type
		// at the int default 0, which is the same code as a call-home event.
		String eventType = getAttrVal(attrs, ATTR_EVENT_TYPE);
		if (ATTR_VAL_NOTIFY_TYPE_CALL_HOME.equalsIgnoreCase(eventType)) {
			this.type = 0;
		}
		else if (ATTR_VAL_NOTIFY_TYPE_CUSTOMER_NOTIFY.equalsIgnoreCase(eventType)) {
			this.type = 1;
		}
		else if (ATTR_VAL_NOTIFY_TYPE_NOPMH.equalsIgnoreCase(eventType)) {
			this.type = 2;
		}
		// Cross-HMC is assumed unless the attribute says false in any letter case; any other text,
		// including true or yes, keeps it true.
		isCrossHMC = true;// default true
		String cross = getAttrVal(attrs, ATTR_CROSS_HMC);
		if (cross != null && cross.equalsIgnoreCase("false")) {
			isCrossHMC = false;
		}

		String serverName = NIMessageRouterMetaData.getEssServerName();
		// Only the exact name HMC1 yields 1; every other name yields 2. setHMCNum can overwrite
		// the result later.
		this.hmcNum = serverName.equals("HMC1") ? 1 : 2;

		// A missing or unparseable time falls back to the moment of construction, so these three
		// time getters never return null.
		firstReportedTime = convertStringToCalendar(getAttrVal(attrs, ATTR_FIRST_REPORTED_TIME));
		lastReportedTime = convertStringToCalendar(getAttrVal(attrs, ATTR_LAST_REPORTED_TIME));
        this.primaryDataTime = convertStringToCalendar(getAttrVal(attrs, ATTR_PRIMARY_DATA_TIME));
        this.severity = getAttrVal(attrs,ATTR_SEVERITY);
        this.rptLparName = getAttrVal(attrs,ATTR_REPORT_LPAR_NAME);
        this.consoleName = getAttrVal(attrs,ATTR_CONSOLE_NAME);
        this.firmwareFix = getAttrVal(attrs,ATTR_FIRMWARE_FIX);
        this.failingMtms = getAttrVal(attrs,ATTR_FAILING_MTMS);
        this.rptMtms = getAttrVal(attrs,ATTR_REPORT_MTMS);
        this.rptName = getAttrVal(attrs,ATTR_REPORT_NAME);
        this.analyzingHMC = getAttrVal(attrs,ATTR_ANALYZING_HMC);
        this.reportingPartitionId = getAttrVal(attrs,ATTR_REPORTING_PARTITION_ID);
	}

	/**
	 * Parses a two-digit month, day and year followed by a 12-hour clock time and an AM or PM
	 * marker. Null input logs a warning, and a failed parse logs the error and its stack trace.
	 * Both cases return the current time rather than null, so a caller cannot tell a defaulted
	 * time from a real one.
	 */
	private Calendar convertStringToCalendar(String time) {

		// default return value
		Calendar calendarFormatDate = Calendar.getInstance();
		if (time != null) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy h:mm a");
				calendarFormatDate = Calendar.getInstance();
				calendarFormatDate.setTime(dateFormat.parse(time));
			}
			catch (Exception e) {
				logger.error("Failed to convert " + time + " to Date type.");
				logger.throwable(e);
			}
		}
		else {
			logger.warning("parse null to method convertStringToCalendar");
		}
		return calendarFormatDate;
	}

	/**
	 * Looks the value up lowercased in strToInt and returns -1 for null or unknown text; for
	 * example attempting gives 1 and pending gives -1.
	 */
	private int getEnumVal(String attrVal) {

		if (attrVal != null && strToInt.containsKey(attrVal.toLowerCase())) {
			return ((Integer) strToInt.get(attrVal.toLowerCase())).intValue();
		}
		return -1;
	}

	/**
	 * Returns the value's toString form, so values that are not strings are accepted, and returns
	 * null when the key is absent.
	 */
	private String getAttrVal(Hashtable attrs, String name) {

		if (attrs.containsKey(name)) {
			return attrs.get(name).toString();
		}
		return null;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getStatus()
	 */
	public int getStatus() {

		return this.status;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getProblemNum()
	 */
	public String getProblemNum() {

		return this.problemNum;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getRefCode()
	 */
	public String getRefCode() {

		return this.refCode;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getSeText()
	 */
	public String getSeText() {

		return this.seText;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getCallHomeStatus()
	 */
	public int getCallHomeStatus() {

		return this.callHomeStatus;
	}

	/**
	 * Not supported.
	 * 
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getCallHomeTimeStamp()
	 */
	public Calendar getCallHomeTimeStamp() {

		// Always returns null, because no call-home time is read from the attributes.
		return null;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getType()
	 */
	public int getType() {

		return this.type;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent#getComponentIDs()
	 */
	public List getComponentIDs() {

		// Builds a fresh list on each call, with one NIHardwareResourceID per display ID entry in
		// the original order, so changes to the returned list do not reach this object.
		List displayIDList = new ArrayList();
		// construct hardware resource IDs from the related display IDs
		for (int i = 0; displayID != null && i < displayID.length; i++) {
			displayIDList.add(new NIHardwareResourceID(sfID, displayID[i]));
		}
		return displayIDList;
	}

	/**
	 * @return
	 * @see com.ibm.storage.ess.ni.application.resource.NIResource#getID()
	 */
	public NIResourceID getID() {

		return this.seID;
	}

	public boolean isCrossHMC() {

		return this.isCrossHMC;
	}

	public String getPMHNumber() {

		return this.pmhNumber;
	}

	public Calendar getFirstReportedTime() {

		return this.firstReportedTime;
	}

	public Calendar getLastReportedTime() {

		return this.lastReportedTime;
	}

	public int getHMCNum() {

		return this.hmcNum;
	}

	public void setStatus(int i) {

		// Changing status does not affect equals or hashCode, so an instance can be updated while
		// it is held in a hash set.
		this.status = i;
	}

	public void setHMCNum(int i) {

		this.hmcNum = i;
	}

	/**
	 * 2 SERs are the same iff 2 fields are the same
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {

		if (o instanceof NIServiceableEventImpl) {
			NIServiceableEventImpl temp = (NIServiceableEventImpl) o;
			// Only problem number and type decide equality; the ID, status and times are ignored.
			// Two null problem numbers count as equal.
			return (temp.problemNum == null ? this.problemNum == null : temp.problemNum.equals(this.problemNum))
						&& (temp.type == this.type);
		}
		return false;
	}

	/**
	 * Same algorithm as in equals
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {

		// This hashes the same two fields as equals, which keeps the two consistent. A null
		// problem number hashes as 0.
		return (this.problemNum == null ? 0 : this.problemNum.hashCode()) + this.type + this.getClass().hashCode();
	}

	public Calendar getPrimaryDataTime() {
		return primaryDataTime;
	}

	public String getSeverity() {
		return severity;
	}

	public String getReportLparName() {

		return rptLparName;
	}

	public String getConsoleName() {

		return consoleName;
	}

	public String getFirmwareFix() {

		return firmwareFix;
	}

	public String getFailingMtms() {

		return failingMtms;
	}

	public String getReportingMtms() {

		return rptMtms;
	}

	public String getReportingName() {

		return rptName;
	}

	public String getAnalyzingHMC() {

		return analyzingHMC;
	}

	public String getReportingPartitionId() {

		return reportingPartitionId;
	}

	public String toString() {

		// Builds a one-line dump of the fields for logging; the Calendar fields appear in
		// Calendar's own long toString form.
		StringBuffer buff = new StringBuffer();
		buff.append("NIServiceableEventImpl[ ");
		buff.append(" hmcNum: " + this.hmcNum).append(";");
		buff.append(" problemNum: " + this.problemNum + ";");

		buff.append(" isCrossHMC: " + this.isCrossHMC + ";");
		buff.append(" type: " + this.type + ";");

		buff.append(" severity: " + this.severity + ";");
		buff.append(" rptLparName: " + this.rptLparName + ";");
		buff.append(" consoleName: " + this.consoleName + ";");
		buff.append(" firmwareFix: " + this.firmwareFix + ";");
		buff.append(" failingMtms: " + this.failingMtms + ";");
		buff.append(" reportingMtms: " + this.rptMtms + ";");
		buff.append(" reportingName: " + this.rptName + ";");

		buff.append(" pmhNumber: " + this.pmhNumber + "; ");
		buff.append(" refCode: " + this.refCode + ";");
		buff.append(" status: " + this.status + ";");
		buff.append(" type: " + this.type + ";");
		
		buff.append(" analyzingHMC: " + this.analyzingHMC + ";");
		buff.append(" reportingPartitionId: " + this.reportingPartitionId + ";");

		buff.append(" callHomeStatus: " + this.callHomeStatus + ";");
		buff.append(" displayID: " + this.displayID + ";");
		buff.append(" seText: ").append(this.seText + ";");
		buff.append(" firstReportedTime: " + this.firstReportedTime + "; ");

		buff.append(" lastReportedTime: " + this.lastReportedTime + "; ");
		
		buff.append(" primaryDataTime: " + this.primaryDataTime + ";");

		return buff.toString();
	}
}
