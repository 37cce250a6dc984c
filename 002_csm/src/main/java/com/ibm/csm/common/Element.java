/*
 * Holds one catalog element as a mutable bean and can flatten it into a map for JSON. The
 * constructors chain from fewest to most arguments, and the shorter ones fill the rest with
 * defaults: nulls, false, zero and SpaceEfficientType.NO. The constructor that takes only an ID
 * sets the parent to "PARENT" instead. Space efficiency is kept as an enum whose number is what is
 * stored, and lookup turns a stored number back into the enum.
 */
package com.ibm.csm.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of the element catalog: a storage system, logical subsystem, volume, port and the like,
 * with its place in the hierarchy (parent and super parent), its types and its properties.
 */
public class Element extends Entity {

    private static final long serialVersionUID = 1L;

    /**
     * Whether and how a volume is space efficient; the value is what is stored for it.
     */
    public enum SpaceEfficientType {
        /**
         * The numbers are distinct, so lookup maps each back to one constant; UNK's -1 is also
         * what any unmatched number resolves to.
         */
        NO(0), SE(1), TSE(2), ESE(3), UNK(-1);

        private final int value;

        SpaceEfficientType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the type stored as the value; UNK for an unknown value
         */
        public static SpaceEfficientType lookup(int value) {
            // Linear search over all five constants, for example lookup(2) finds TSE on the third
            // step.
            for (SpaceEfficientType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            // A number with no constant, such as 7, gives UNK rather than null, so callers of
            // lookup never get null back.
            return UNK;
        }
    }

    private String elementID;

    private String parentID;

    private String nickname;

    private String baseType;

    private String specificType;

    private boolean isAlive;

    private long capacity;

    private String capacityType;

    /**
     * Held and settable only; buildJSONMap leaves the children out of the map.
     */
    private Element[] children;

    private String superParentID;

    private String elementType;

    private String internalName;

    private boolean isProtected;

    private String protectionBy;

    private int siteLocationID;

    private String siteLocationName;

    /**
     * Starts as NO so that an element built without the long constructor reads as not space
     * efficient; the long constructor can overwrite this with null.
     */
    private SpaceEfficientType spaceEfficientType = SpaceEfficientType.NO;

    private int grainsize;

    private boolean zAttached;

    private String manufacturer;

    /**
     * Stays null until setIncludedSessions is called, and buildJSONMap then puts null under
     * "includedSessions".
     */
    private List<String> includedSessions;

    public Element() {
    }

    /**
     * An element known only by its ID (e.g. a volume named in a copy set): its parent is "PARENT",
     * which the element catalog's callers read as "look the element up by its own ID".
     */
    public Element(String elementID) {
        this.elementID = elementID;
        // The literal "PARENT" stands in place of a real parent ID; code that reads parentID must
        // treat it as that marker rather than as an element ID.
        this.parentID = "PARENT";
    }

    public Element(String elementID, String parentID, String nickname, String baseType, String specificType,
            boolean isAlive, long capacity, String capacityType) {
        // Passes null for children, super parent, element type and internal name, and then on to
        // the full constructor's defaults.
        this(elementID, parentID, nickname, baseType, specificType, isAlive, capacity, capacityType, null, null, null,
                null);
    }

    public Element(String elementID, String parentID, String nickname, String baseType, String specificType,
            boolean isAlive, long capacity, String capacityType, Element[] children, String superParentID,
            String elementType, String internalName) {
        // Defaults: not protected, no protector, site 0, no site name, NO space efficiency, grain
        // size 0, not z attached and no manufacturer.
        this(elementID, parentID, nickname, baseType, specificType, isAlive, capacity, capacityType, children,
                superParentID, elementType, internalName, false, null, 0, null, SpaceEfficientType.NO, 0, false, null);
    }

    public Element(String elementID, String parentID, String nickname, String baseType, String specificType,
            boolean isAlive, long capacity, String capacityType, Element[] children, String superParentID,
            String elementType, String internalName, boolean isProtected, String protectionBy, int siteLocationID,
            String siteLocationName, SpaceEfficientType spaceEfficientType, int grainsize, boolean zAttached,
            String manufacturer) {
        this.elementID = elementID;
        this.parentID = parentID;
        this.nickname = nickname;
        this.baseType = baseType;
        this.specificType = specificType;
        this.isAlive = isAlive;
        this.capacity = capacity;
        this.capacityType = capacityType;
        this.children = children;
        this.superParentID = superParentID;
        this.elementType = elementType;
        this.internalName = internalName;
        this.isProtected = isProtected;
        this.protectionBy = protectionBy;
        this.siteLocationID = siteLocationID;
        this.siteLocationName = siteLocationName;
        this.spaceEfficientType = spaceEfficientType;
        this.grainsize = grainsize;
        this.zAttached = zAttached;
        this.manufacturer = manufacturer;
    }

    public String getElementID() {
        return elementID;
    }

    public void setElementID(String elementID) {
        this.elementID = elementID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public String getSpecificType() {
        return specificType;
    }

    public void setSpecificType(String specificType) {
        this.specificType = specificType;
    }

    public boolean getIsAlive() {
        return isAlive;
    }

    public void setIsAlive(boolean isAlive) {
        this.isAlive = isAlive;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public String getCapacityType() {
        return capacityType;
    }

    public void setCapacityType(String capacityType) {
        this.capacityType = capacityType;
    }

    public void setChildren(Element[] children) {
        this.children = children;
    }

    public String getSuperParentID() {
        return superParentID;
    }

    public void setSuperParentID(String superParentID) {
        this.superParentID = superParentID;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void setProtectionBy(String protectionBy) {
        this.protectionBy = protectionBy;
    }

    public int getSiteLocationID() {
        return siteLocationID;
    }

    public void setSiteLocationID(int siteLocationID) {
        this.siteLocationID = siteLocationID;
    }

    public SpaceEfficientType getSpaceEfficientType() {
        return spaceEfficientType;
    }

    public void setSpaceEfficient(SpaceEfficientType spaceEfficientType) {
        this.spaceEfficientType = spaceEfficientType;
    }

    /**
     * @return whether the volume is space efficient in any way
     */
    public boolean isSpaceEfficient() {
        // The null check comes first, so a null type reads as false rather than throwing; SE, TSE
        // and ESE give true, while NO, UNK and null give false.
        return spaceEfficientType != null && spaceEfficientType != SpaceEfficientType.NO
                && spaceEfficientType != SpaceEfficientType.UNK;
    }

    public int getGrainsize() {
        return grainsize;
    }

    public void setGrainsize(int grainsize) {
        this.grainsize = grainsize;
    }

    public boolean isZAttached() {
        return zAttached;
    }

    public void setZAttached(boolean zAttached) {
        this.zAttached = zAttached;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * @return the names of the sessions the volume is in, when they were asked for
     */
    public List<String> getIncludedSessions() {
        return includedSessions;
    }

    public void setIncludedSessions(List<String> includedSessions) {
        this.includedSessions = includedSessions;
    }

    /**
     * @return the element as a map for JSON
     */
    public Map<String, Object> buildJSONMap() {
        // A fresh map is built on each call; the keys mostly match the field names, except for
        // "spaceEfficient" and the missing children.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("elementID", elementID);
        map.put("parentID", parentID);
        map.put("superParentID", superParentID);
        map.put("nickname", nickname);
        map.put("baseType", baseType);
        map.put("specificType", specificType);
        map.put("elementType", elementType);
        map.put("internalName", internalName);
        map.put("isAlive", isAlive);
        map.put("capacity", capacity);
        map.put("capacityType", capacityType);
        map.put("isProtected", isProtected);
        map.put("protectionBy", protectionBy);
        map.put("siteLocationID", siteLocationID);
        map.put("siteLocationName", siteLocationName);
        // Writes the constant's name, such as "TSE", and not its stored number 2; null stays null.
        map.put("spaceEfficient", spaceEfficientType == null ? null : spaceEfficientType.toString());
        map.put("grainsize", grainsize);
        map.put("zAttached", zAttached);
        map.put("manufacturer", manufacturer);
        map.put("includedSessions", includedSessions);
        return map;
    }

    @Override
    public String toString() {
        // Returns only the ID, which is null for an element built with the no-argument constructor
        // and never given an ID.
        return elementID;
    }
}
