/*
 * Holds one measurement: a timestamp and metric values stored as strings keyed by the Metric enum.
 * Values stay unparsed until getMetricValue converts them to double.
 */
package com.ibm.svc.gui.logic;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Sample {

	private Date sampleTime;
	private Map<Metric, String> sampleData;

	/**
	 * Each constant carries a short text label that getText returns.
	 */
	public static enum Metric {
		IO_RATE_TOTAL("metric1"),
		RESPONSE_TIME_OVERALL("metric2"), 
		STATE("metric3"),
		OOS_LSS("oos");

	    private String text;

	    Metric(String text) {
	        this.text = text;
	    }
	    
	    public String getText() {
	        return this.text;
	    }	
	}
	
	public Date getSampleTime() {
		return sampleTime;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	public Map<Metric, String> getSampleData() {
		return sampleData;
	}

	public void setSampleData(Map<Metric, String> sampleData) {
		this.sampleData = sampleData;
	}

	/**
	 * Starts with an empty map, so getSampleData never returns null for samples built this way.
	 */
	public Sample() {
		this.sampleData = new HashMap<Metric, String>();
	}
	
	/**
	 * Stores the given map itself, which may be null, in contrast to the public constructor.
	 */
	Sample(Date time, Map<Metric, String> map) {
		this.setSampleTime(time);
		this.setSampleData(map);
	}
	
	public String toString() {
		return "Sample time: " + this.sampleTime + ", Total I/O rate: "
				+ this.sampleData.get(Metric.IO_RATE_TOTAL) + ", Overall response time: "
				+ this.sampleData.get(Metric.RESPONSE_TIME_OVERALL) + ", State: "
				+ this.sampleData.get(Metric.STATE);
	}
	
	/**
	 * Parses the stored string for the first three metrics; for example, "12.5" gives 12.5.
	 * OOS_LSS returns 0.0. A missing value makes parseDouble throw NullPointerException, and text
	 * that is not a number throws NumberFormatException.
	 */
	public double getMetricValue(Metric m) {
		
		double s = 0.0;
		
		// test against enum to get value
		if (m == Metric.IO_RATE_TOTAL) {
			s = Double.parseDouble(sampleData.get(m));
		} else if (m == Metric.RESPONSE_TIME_OVERALL) {
			s = Double.parseDouble(sampleData.get(m));
		} else if (m == Metric.STATE) {
			s = Double.parseDouble(sampleData.get(m));
		}
		return s;

	}// end method
}
