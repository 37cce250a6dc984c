package com.ibm.svc.gui.logic;

import com.ibm.svc.gui.logic.Sample.Metric;

/* Maps an object name and a metric to a line name */
public class ObjectMapping {
	String lineName;
	String objectName;
	Metric metricValue;
	
	public ObjectMapping(String name, String oName, Metric m) {
		this.lineName = name;
		this.objectName = oName;
		this.metricValue = m;
	}
	
	/**
	 * This constructor leaves lineName null.
	 */
	public ObjectMapping(String oName, Metric m) {
		this.objectName = oName;
		this.metricValue = m;
	}
}
