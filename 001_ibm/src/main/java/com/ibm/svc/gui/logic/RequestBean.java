/*
 * Carries one chart request in package-private fields, every one marked JSONSerializable, behind
 * getters and setters that store and return values as given, with no checks. Nothing here links
 * one field to another or fills in a default, so any rule between fields lies with the code that
 * builds or reads a request.
 */
package com.ibm.svc.gui.logic;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

/**
 * What a chart asks for: the object (or objects, for an average line) of a category, the metric, the
 * session and sequence they belong to, the granularity and the thresholds to mark.
 */
public class RequestBean extends JSONAble
{
	private static final long serialVersionUID = 1L;

	@JSONSerializable
	String objectId;
	/**
	 * Kept apart from objectId: setting one never clears the other, so both may hold values at
	 * once.
	 */
	@JSONSerializable
	String[] objectIds;
	@JSONSerializable
	String objectType;
	@JSONSerializable
	String metricId;
	@JSONSerializable
	String lineName;
	@JSONSerializable
	String session;
	@JSONSerializable
	String sequence;
	/**
	 * A primitive long, so a request that never sets it holds 0, not null.
	 */
	@JSONSerializable
	long granularity;
	@JSONSerializable
	Thresholds thresholds;

	public String getObjectId() { return objectId; }

	public void setObjectId(String objectId) { this.objectId = objectId; }

	public String[] getObjectIds() { return objectIds; }

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to that array show in this
	 * request.
	 */
	public void setObjectIds(String[] objectIds) { this.objectIds = objectIds; }

	public String getObjectType() { return objectType; }

	public void setObjectType(String objectType) { this.objectType = objectType; }

	public String getMetricId() { return metricId; }

	public void setMetricId(String metricId) { this.metricId = metricId; }

	public String getLineName() { return lineName; }

	public void setLineName(String lineName) { this.lineName = lineName; }

	public String getSession() { return session; }

	public void setSession(String session) { this.session = session; }

	public String getSequence() { return sequence; }

	public void setSequence(String sequence) { this.sequence = sequence; }

	public long getGranularity() { return granularity; }

	public void setGranularity(long granularity) { this.granularity = granularity; }

	public Thresholds getThresholds() { return thresholds; }

	public void setThresholds(Thresholds thresholds) { this.thresholds = thresholds; }
}
