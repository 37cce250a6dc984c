/*
 * Generic response bean whose annotated fields are serialized through JSONAble: a line name, a
 * list of rows that map string keys to values of type T, and long bounds and granularity fields.
 * Every field has a plain getter and setter with no validation; setters store the reference they
 * are given.
 */
package com.ibm.svc.gui.logic;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.List;
import java.util.Map;

public class DataResponseBean<T> extends JSONAble {
	
	private static final long serialVersionUID = 1L;
	
	@JSONSerializable
	String lineName;
	/**
	 * Each map is one row; the key names and the type T are set by whoever fills the list.
	 */
	@JSONSerializable
	List<Map<String, T>> data;
	@JSONSerializable
	long firstX;
	@JSONSerializable
	long firstXDataPoint;
	@JSONSerializable
	long lastX;
	@JSONSerializable
	long granularity;
	@JSONSerializable
	long finestGranularity;
	
	/**
	 * Leaves fields at their defaults: null for lineName and data, zero for the longs.
	 */
	public DataResponseBean() {

	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public List<Map<String, T>> getData() {
		return data;
	}

	public void setData(List<Map<String, T>> inData) {
		this.data = inData;
	}

	/**
	 * @return the firstX
	 */
	public long getFirstX() {
		return firstX;
	}
	
	public long getFirstXDataPoint() {
		return firstXDataPoint;
	}

	/**
	 * @param firstX the firstX to set
	 */
	public void setFirstX(long firstX) {
		this.firstX = firstX;
	}

	/**
	 * The parameter is named firstX, but this sets firstXDataPoint and leaves firstX unchanged.
	 */
	public void setFirstXDataPoint(long firstX) {
		this.firstXDataPoint = firstX;
	}
	
	/**
	 * @return the lastX
	 */
	public long getLastX() {
		return lastX;
	}

	/**
	 * @param lastX the lastX to set
	 */
	public void setLastX(long lastX) {
		this.lastX = lastX;
	}

	/**
	 * @return the granularity
	 */
	public long getGranularity() {
		return granularity;
	}

	/**
	 * @param granularity the granularity to set
	 */
	public void setGranularity(long granularity) {
		this.granularity = granularity;
	}

	public long getFinestGranularity() {
		return finestGranularity;
	}

	public void setFinestGranularity(long finestGranularity) {
		this.finestGranularity = finestGranularity;
	}


}
