package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHardwareResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the hardware resources. A resource is built from the attributes (name to value) reported
 * for it: the constructor applies them through {@link #setSpecialAttrs(Hashtable)}, which reads the
 * common ones with {@link #setCommonAttrs(Hashtable)}, then builds the ID with {@link #buildID()}.
 * Children are attached later, by display ID, by the agent that walks the hardware tree.
 */
public abstract class NIAbstractHardwareResource implements NIHardwareResource {
    private static final long serialVersionUID = 1L;

    protected static final Logger logger = NILoggerFactory.getLogger(NIAbstractHardwareResource.class);

    private static final String ATTR_LOCATION_CODE = "Location Code";
    private static final String ATTR_SERIAL = "Serial Number";
    private static final String ATTR_MTMS = "MTMS";
    private static final String ATTR_COMPONENT_NAME = "Component Name";
    private static final String ATTR_STATE = "State";
    private static final String ATTR_SERVICEABLE_EVENT_NUMBER = "Number of Open Serviceable Events";
    private static final String ATTR_CHILDREN = "Children";
    private static final String ATTR_HARVEST_READY = "isHarvestReady";

    protected NIStorageFacilityID sfID;
    protected NIHardwareResourceID rsrcID;
    protected NIHardwareResource parent;
    protected String displayID;
    protected String locationCode;
    protected String serial;
    protected String mtms;
    protected String componentName;
    protected int state;
    protected int serviceableEventNum;
    private String harvestReady = "true";
    private String[] childrenIdList;
    private List children = new ArrayList();
    private boolean combined;

    /**
     * @param sfID the storage facility the resource belongs to
     * @param parent the resource that holds this one, null for the top of the tree
     * @param container whether the resource can hold children (not kept)
     * @param displayID the ID shown for the resource, e.g. "R1-P1"
     * @param attributes the reported attributes
     * @param messages warnings reported with the attributes (not kept)
     * @param topLevel whether the resource is the top of the tree (not kept)
     */
    protected NIAbstractHardwareResource(NIStorageFacilityID sfID, NIHardwareResource parent, boolean container,
            String displayID, Hashtable attributes, String[] messages, boolean topLevel) {
        this.sfID = sfID;
        this.parent = parent;
        this.displayID = displayID;
        if (attributes != null) {
            setSpecialAttrs(attributes);
        }
        buildID();
    }

    /** Sets rsrcID from sfID and displayID. */
    protected abstract void buildID();

    public abstract void setSpecialAttrs(Hashtable attributes);

    /** Code of an attribute's text in the resource's own table; -1 when it has none. */
    protected int getLocalEnumVal(String attrVal) {
        return -1;
    }

    /** Applies the attributes every resource has; absent ones keep their values. */
    protected void setCommonAttrs(Hashtable attributes) {
        if (attributes.containsKey(ATTR_LOCATION_CODE)) {
            locationCode = getAttrVal(attributes, ATTR_LOCATION_CODE);
        }
        if (attributes.containsKey(ATTR_SERIAL)) {
            serial = getAttrVal(attributes, ATTR_SERIAL);
        }
        if (attributes.containsKey(ATTR_MTMS)) {
            mtms = getAttrVal(attributes, ATTR_MTMS);
        }
        if (attributes.containsKey(ATTR_COMPONENT_NAME)) {
            componentName = getAttrVal(attributes, ATTR_COMPONENT_NAME);
        }
        if (attributes.containsKey(ATTR_STATE)) {
            state = getAttrIntVal(attributes, ATTR_STATE);
        }
        if (attributes.containsKey(ATTR_SERVICEABLE_EVENT_NUMBER)) {
            serviceableEventNum = getAttrIntVal(attributes, ATTR_SERVICEABLE_EVENT_NUMBER);
        }
        if (attributes.containsKey(ATTR_CHILDREN)) {
            String list = getAttrVal(attributes, ATTR_CHILDREN).trim();
            childrenIdList = list.length() == 0 ? null : list.split(",");
        }
        if (attributes.containsKey(ATTR_HARVEST_READY)) {
            harvestReady = getAttrVal(attributes, ATTR_HARVEST_READY);
        }
    }

    /** The attribute's value as text, null when absent. */
    protected String getAttrVal(Hashtable attributes, String name) {
        Object value = attributes.get(name);
        return value == null ? null : value.toString().trim();
    }

    /** The attribute's value as a number, -1 when absent or not a number. */
    protected int getAttrIntVal(Hashtable attributes, String name) {
        try {
            return Integer.parseInt(getAttrVal(attributes, name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The attribute's value as a time in the given format, null when absent or not in it. */
    protected Calendar getAttrDateVal(Hashtable attributes, String name, SimpleDateFormat format) {
        String value = getAttrVal(attributes, name);
        if (value == null) {
            return null;
        }
        try {
            Calendar time = Calendar.getInstance();
            time.setTime(format.parse(value));
            return time;
        } catch (ParseException e) {
            logger.debug_general("Invalid time " + value + " for " + name);
            return null;
        }
    }

    public NIHardwareResourceID getID() {
        return rsrcID;
    }

    public NIStorageFacilityID getSFID() {
        return sfID;
    }

    public String getDisplayID() {
        return displayID;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public String getSerial() {
        return serial;
    }

    public String getMtms() {
        return mtms;
    }

    public String getComponentName() {
        return componentName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getServiceableEventNum() {
        return serviceableEventNum;
    }

    public NIHardwareResource getParent() {
        return parent;
    }

    /** "false" while the facility is in recovery and its hardware is not all reported yet. */
    public String getHarvestReady() {
        return harvestReady;
    }

    /** Display IDs of the children, as reported; null when there are none. */
    public String[] getChildrenIdList() {
        return childrenIdList;
    }

    public void setChildrenIdList(String[] childrenIdList) {
        this.childrenIdList = childrenIdList;
    }

    public List getChildren() {
        return children;
    }

    public void addChild(NIAbstractHardwareResource child) {
        children.add(child);
    }

    /**
     * Whether a child may be fetched while the facility is in recovery (1 offline, 2 online). No
     * kind of resource here holds children back, so every reported child is allowed.
     */
    public boolean isChildObjAllowedOnState(String childDisplayID, int onlineStatusFlag) {
        return true;
    }

    public boolean isCombined() {
        return combined;
    }

    public void setCombined(boolean combined) {
        this.combined = combined;
    }

    /** A resource combines only its own state unless its kind says otherwise. */
    public NIHardwareResource[] getCombinedHardwareResource() {
        setCombined(true);
        return new NIHardwareResource[] { this };
    }

    /** A copy with its own child list; the children themselves are shared. */
    public Object clone() {
        try {
            NIAbstractHardwareResource copy = (NIAbstractHardwareResource) super.clone();
            copy.children = new ArrayList(children);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + rsrcID + ", state=" + state + "]";
    }
}
