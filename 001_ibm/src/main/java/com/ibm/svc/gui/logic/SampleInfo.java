/*
 * Holds a sample time in epoch milliseconds and a boxed value that may be null; toString prints
 * the time both raw and as a Date.
 */
package com.ibm.svc.gui.logic;

import java.util.Date;

public class SampleInfo {
	long sTime;
	Double sValue;
	
	public Double getsValue() {
		return sValue;
	}

	public void setsValue(Double sValue) {
		this.sValue = sValue;
	}

	public String toString() {
		return "Sample time (ms): " + sTime + ", Sample time (Date): " +
				new Date(sTime) + ", Value: " + sValue;
	}
}
