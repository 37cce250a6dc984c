/*
 * Wraps one storage volume as display-ready data for the GUI and renders it either as a single XML
 * element or as a JSON-style map. A Volume can be built from explicit values or from an Element.
 * Every setter is called once during construction. Protection and z-attachment are stored as
 * "true"/"false" text, so the XML and map writers emit them unchanged. getVolumesFromElements
 * converts an Element array in bulk and, by default, sorts it through compareTo, which orders
 * volumes by the name the user sees.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Volume implements Comparable<Volume> {
	public static final String VOLUME_TAG = "Volume";
	public static final String NAME = "name";
	public static final String USER_NAME = "userName";
	public static final String TYPE = "type";
	public static final String CAPACITY = "capacity";
	public static final String CAPACITY_TYPE = "capacityType";
	public static final String PROTECTED = "protected";
	public static final String SELECTABLE = "selectable";
	public static final String SPACE_EFFICIENT = "spaceEfficient";
	public static final String Z_ATTACHED = "zAttached";
	/**
	 * Only capacity starts as null, but both constructors set it, and the XML and map writers call
	 * into it without a null check.
	 */
	private Capacity capacity = null;
	private String volumeType = "";
	private String identifier = "";
	private String nickname = "";
	/**
	 * protection and zAttached hold the text produced by Boolean.toString, either "true" or
	 * "false", and never a Boolean.
	 */
	private String protection = "";
	private String spaceEfficient = "";
	private String zAttached = "";

	public Volume(String identifier, String nickname, String volumeType, long capacity, String capacityType,
			boolean isProtected, Element.SpaceEfficientType se, boolean _zAttached) {
		setIdentifier(identifier);
		setNickname(nickname);
		setVolumeType(volumeType);
		// The capacity unit text is turned into a CapacityType and then paired with the raw
		// number; the identifier is also passed to that conversion.
		setCapacity(new Capacity(CapacityType.fromString(capacityType, identifier), capacity));
		setProtection(isProtected);
		setSpaceEfficient(se.toString());
		setZAttached(_zAttached);
	}

	/**
	 * Mirrors the value constructor field for field, but reads capacity and its units from the
	 * Element through Capacity.fromElement.
	 */
	public Volume(Element element) {
		setIdentifier(element.getElementID());
		setNickname(element.getNickname());
		setVolumeType(element.getElementType());
		setCapacity(Capacity.fromElement(element));
		setProtection(element.isProtected());
		setSpaceEfficient(element.getSpaceEfficientType().toString());
		setZAttached(element.isZAttached());
	}

	public void setProtection(boolean pro) {
		this.protection = Boolean.toString(pro);
	}

	public String getProtection() {
		return this.protection;
	}

	public Capacity getCapacity() {
		return capacity;
	}

	public void setCapacity(Capacity capacity) {
		this.capacity = capacity;
	}

	public String getCapacityAsString(Locale locale) {
		return capacity.localizedStringNoUnits(locale, null);
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getNickname() {
		// A null or empty nickname falls back to the identifier, so volumes without a user-given
		// name are shown and sorted by their identifier.
		if (nickname != null && (!nickname.equalsIgnoreCase("")))
			return nickname;
		return getIdentifier();
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getVolumeType() {
		// A null type is reported as an empty string, so callers never receive null here.
		return volumeType == null ? "" : volumeType;
	}

	public void setVolumeType(String volumeType) {
		this.volumeType = volumeType;
	}

	public String getSpaceEfficient() {
		return spaceEfficient;
	}

	public void setSpaceEfficient(String se) {
		this.spaceEfficient = se;
	}

	public String isZAttached() {
		return zAttached;
	}

	public void setZAttached(boolean _zAttached) {
		this.zAttached = Boolean.toString(_zAttached);
	}

	private String getAsXML(boolean selectable, Locale locale) {
		StringBuffer xml = new StringBuffer();
		// The array alternates attribute name and value, and createOpenTag consumes it in pairs.
		// The capacity value carries no units; its units go in a separate capacityType attribute.
		// The whole element ends with a newline.
		xml.append(XMLUtils.createOpenTag(VOLUME_TAG, new String[] { // NLS
				NAME, getIdentifier(), // NLS
				USER_NAME, getNickname(), TYPE, getVolumeType(), CAPACITY, getCapacityAsString(locale), // NLS
				CAPACITY_TYPE, capacity.getDefaultUnits(), PROTECTED, getProtection(), SELECTABLE, selectable ? "true" : "false", SPACE_EFFICIENT, // NLS
				getSpaceEfficient(), Z_ATTACHED, zAttached // NLS
		})).append(XMLUtils.createCloseTag(VOLUME_TAG)).append("\n"); // NLS
		return xml.toString();
	}

	public String getAsXML(Locale locale) {
		return getAsXML(true, locale);
	}

	public String getAsXMLGrayedOut(Locale locale) {
		return getAsXML(false, locale);
	}

	public final static Volume[] getVolumesFromElements(Element[] elements) {
		return getVolumesFromElements(elements, true);
	}

	public final static Volume[] getVolumesFromElements(Element[] elements, boolean sort) {
		// A null input gives an empty array rather than null.
		if (elements == null)
			return new Volume[] {};
		Volume volumes[] = new Volume[elements.length];
		for (int i = 0; i < elements.length; i++) {
			volumes[i] = new Volume(elements[i]);
		}
		if (sort) {
			// Sorting uses compareTo. Arrays.sort on objects is stable, so volumes with equal
			// display names keep their input order.
			Arrays.sort(volumes);
		}
		return volumes;
	}

	public int compareTo(Volume o) {
		// This test only fails when o is null, which then sorts this volume first.
		if (!(o instanceof Volume))
			return -1;
		Volume that = o;

		// String.compareTo is case-sensitive, so for example "Vol1" sorts before "vol0".
		return this.getNickname().compareTo(that.getNickname());
	}

	public Map<String, Object> buildJSONMap(Locale locale) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", getNickname()); // NLS
		map.put("fullname", getIdentifier()); // NLS
		map.put("zConnection", isZAttached());
		map.put("type", getVolumeType()); // NLS
		// Unlike the XML form, this capacity text is localized and includes its units.
		map.put("capacity", getCapacity().localizedString(locale)); // NLS
		map.put("protected", getProtection()); // NLS
		map.put("SE", getSpaceEfficient()); // NLS
		return map;
	}
}
