/*
 * Serializable bean holding four integer limits, an upper and lower pair each split into warning
 * and critical levels, exposed through plain getters and setters.
 */
package com.ibm.svc.gui.logic;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

public class Thresholds extends JSONAble
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fields left unset stay at 0, and the class adds no ordering check between the four levels.
	 */
	@JSONSerializable int upperCritical;
	@JSONSerializable int upperWarning;
	@JSONSerializable int lowerCritical;
	@JSONSerializable int lowerWarning;

	public int getUpperCritical() {
		return upperCritical;
	}
	public void setUpperCritical(int upperCritical) {
		this.upperCritical = upperCritical;
	}
	public int getUpperWarning() {
		return upperWarning;
	}
	public void setUpperWarning(int upperWarning) {
		this.upperWarning = upperWarning;
	}
	public int getLowerCritical() {
		return lowerCritical;
	}
	public void setLowerCritical(int lowerCritical) {
		this.lowerCritical = lowerCritical;
	}
	public int getLowerWarning() {
		return lowerWarning;
	}
	public void setLowerWarning(int lowerWarning) {
		this.lowerWarning = lowerWarning;
	}
}
