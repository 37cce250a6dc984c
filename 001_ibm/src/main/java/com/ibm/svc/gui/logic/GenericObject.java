/*
 * Holds one object ID and its list of time-stamped samples, and extracts their metric values for a
 * date range. Each query walks every sample in list order and keeps those that Util.isWithinRange
 * accepts. It can return maps of x (epoch ms) and y (parsed double), plain Doubles, or raw metric
 * strings keyed by sample time.
 */
package com.ibm.svc.gui.logic;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;
import com.ibm.svc.gui.logic.Sample.Metric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GenericObject {
	String objectID;
	ArrayList<Sample> samples;
	
	/**
	 * Static and shared by all instances; it is registered under the GraphLogger name with
	 * AbstractRequestHandler as its class.
	 */
	protected static Logger guiLog = LoggerFactory.getLogger("GraphLogger", AbstractRequestHandler.class);
	
	public GenericObject() {
		samples = new ArrayList<Sample>();
	}
	
	public String toString() {
		String objString = "";
		objString = "\tObject ID: " + objectID + " Num samples: "+ samples.size() + "\n"; 
		objString += printSamples();
		return objString;
	}
	
	/**
	 * The interval line needs at least two samples and is left out otherwise. The interval is the
	 * first time minus the second, so samples at 10:00 then 10:05 give -300000.
	 */
	public String printSamples() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		if (samples.size() > 1) {
			long interval = samples.get(0).getSampleTime().getTime() - samples.get(1).getSampleTime().getTime();
			sb.append("Sample interval, in milliseconds: " + interval + "\n");
		}
		for (Sample s : samples) {
			// The pre-increment numbers samples from 1.
			sb.append("Sample # " + ++i);
			sb.append("\t");
			sb.append(s.toString());
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Each result map holds x as the sample time in epoch milliseconds and y as the value parsed
	 * by Sample.getMetricValue, so a missing or non-numeric metric string throws from there.
	 */
	public Collection<HashMap<String, ?>> getData(Date startRange, Date endRange, Metric m) {
		Collection<HashMap<String, ?>> tempList = new ArrayList<HashMap<String, ?>>();
		
		for (Sample s : samples) {
			if (Util.isWithinRange(startRange, endRange, s.getSampleTime())) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				mapHelper(map, "x", s.getSampleTime().getTime());
				mapHelper(map, "y", s.getMetricValue(m));

				tempList.add(map);
			}
		}
		guiLog.info("D3_Performance_RPC.aggregateData", "Range " +
				startRange + " " + endRange + " num of results: " + tempList.size());
		return tempList;
	}
	
	/**
	 * Returns the same parsed values as getData, without times, in sample-list order.
	 */
	public Collection<Double> getMetricValues(Date startRange, Date endRange, Metric m) {
		ArrayList<Double> data = new ArrayList<Double>();
		
		for (Sample s : samples) {
			if (Util.isWithinRange(startRange, endRange, s.getSampleTime())) {
				
				Double value;
			    value = new Double(s.getMetricValue(m));
				data.add(value);

			}
		}
		return data;
	}

	private <T> void mapHelper(Map<String, T> l, String s, T t) {
		l.put(s, t);
	}

	/**
	 * Uses a TreeMap, so results come back ordered by sample time; samples that share a time keep
	 * only the last one seen. Values are the raw strings, and a metric a sample lacks maps to
	 * null.
	 */
	public Map<Date, Map<Metric, String>> getData(Date startRange, Date endRange, Collection<Metric> m) {
		Map<Date, Map<Metric, String>> tempMap = new TreeMap<Date, Map<Metric, String>>(); 
		
		ArrayList<Metric> metrics = new ArrayList<Metric>(m);
		
		for (Sample s : samples) {
			if (Util.isWithinRange(startRange, endRange, s.getSampleTime())) {
				Map<Metric, String> values = new HashMap<Metric, String>();
				
				for (Metric i : metrics) {
					values.put(i, s.getSampleData().get(i));
				}

				tempMap.put(s.getSampleTime(), values);
			}
		}
		return tempMap;
	}
}
