package com.ibm.svc.gui.logic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SampleBucket {

	long granularity;
	Date startTime;
	Date endTime;
	ArrayList<GenericObject> data;
	
	SampleBucket () {
		initializeValues();
		
		this.data = new ArrayList<GenericObject>();
	}
	 
	/**
	 * Needs a non-empty collection whose first object has at least two samples. Samples five
	 * minutes apart give a granularity of 300000.
	 */
	public SampleBucket (Collection<GenericObject> c) {
		initializeValues();

		this.data = new ArrayList<GenericObject>(c);
		
		// Set granularity based on the first two samples in the first object
		GenericObject o = data.get(0);
		Date d1 = o.samples.get(0).getSampleTime();
		Date d2 = o.samples.get(1).getSampleTime();
		
		granularity = Math.abs(d1.getTime() - d2.getTime()); // in milliseconds
		setBucketRange();
	}

	private void initializeValues() {
		granularity = 0L;
		startTime = new Date();
		endTime = new Date();
		
	}
	
	private void setBucketRange() {
		setStartTime();
		setEndTime();
	}

	/**
	 * Uses only the first object. If every sample is later than now, start stays at the current
	 * time.
	 */
	private void setStartTime() {
		Date start = new Date(); // Start from the current time and look for earlier samples
		GenericObject o = data.get(0); 
		for (Sample s : o.samples) {
			Date d = s.getSampleTime();
			if(d.before(start)) {
				start = d;
			}
		}
		this.startTime = start;
	}
	
	private void setEndTime() {
		// Starting from startTime means the end is never earlier than the start.
		Date end = new Date(startTime.getTime()); // Start from the start time and look for later samples
		GenericObject o = data.get(0); 
		for (Sample s : o.samples) {
			Date d = s.getSampleTime();
			if(d.after(end)) {
				end = d;
			}
		}
		this.endTime = end;
	}

	
}
