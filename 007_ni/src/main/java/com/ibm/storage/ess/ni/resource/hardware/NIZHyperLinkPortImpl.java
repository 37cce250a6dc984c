/*
 * Holds one link port's attributes: logical name and speed as text, and link status as an int code
 * looked up case-insensitively in linkStatusStrToInt. setSpecialAttrs fills these after the common
 * attributes and falls back to the location code for the serial when none was set. buildID makes
 * the ID from sfID and displayID alone.
 */
package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIZHyperLinkPort;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIZHyperLinkPortID;

import java.util.Hashtable;

public class NIZHyperLinkPortImpl extends NIAbstractHardwareResource implements NIZHyperLinkPort{
    
    /**
     * Keys are lower-cased to match getLinkStatusEnumVal. "N/A" maps to -1, the same value
     * returned for null or unknown text, so callers cannot tell those cases apart.
     */
    public static Hashtable linkStatusStrToInt = new Hashtable();
    static {
        //Link status
        //
        linkStatusStrToInt.put("connected".toLowerCase(), new Integer(0));
        linkStatusStrToInt.put("not connected".toLowerCase(), new Integer(1));
        linkStatusStrToInt.put("N/A".toLowerCase(), new Integer(-1));
        
    }
    
    private static final long serialVersionUID = 1L;
    
    private String logicalName;
    private String portSpeed;
    private int linkStatus;
    
    private final static String ATTR_LOGICAL_NAME = "Logical Name";
    private final static String ATTR_PORT_SPEED = "Port Speed";
    private final static String ATTR_LINK_STATUS = "Link Status";
    
    
    public NIZHyperLinkPortImpl(NIStorageFacilityID sfID,
            NIHardwareResource parentRsrcID, boolean containedIn,
            String displayID, Hashtable attributes, String[] srcSFs,
            boolean useSrcAttrs) {
        super(sfID, parentRsrcID, containedIn, displayID, attributes, srcSFs,
                useSrcAttrs);
    }
    
    
    
    /**
     * For example, "Not Connected" lower-cases to a stored key and gives 1, while "down" is not a
     * key and gives -1.
     */
    protected int getLinkStatusEnumVal(String strEnum){
        int retVal = -1;
        
        if(null == strEnum)
            return -1;
        
        if(linkStatusStrToInt.containsKey(strEnum.toLowerCase())){
            retVal = ((Integer)linkStatusStrToInt.get(strEnum.toLowerCase())).intValue();
        }
        return retVal;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.resource.hardware.NIAbstractHardwareResource#setSpecialAttrs(java.util.Hashtable)
     */
    public void setSpecialAttrs(Hashtable attrs) {
        
        // store the common attributes first
        setCommonAttrs(attrs);
 
        // Logical name and port speed are kept as the raw attribute text; only link status is
        // turned into a code.
        if (attrs.containsKey(ATTR_LOGICAL_NAME))
            this.logicalName = getAttrVal(attrs, ATTR_LOGICAL_NAME);
        
        if (attrs.containsKey(ATTR_PORT_SPEED))
            this.portSpeed = getAttrVal(attrs, ATTR_PORT_SPEED);

        if (attrs.containsKey(ATTR_LINK_STATUS))
            this.linkStatus = getLinkStatusEnumVal(getAttrVal(attrs, ATTR_LINK_STATUS));
        
        // Runs after setCommonAttrs, so it sees whatever serial and locationCode that call left.
        // Serial takes the location code only when serial is still null and the location code is
        // non-empty.
        if(serial == null && null != locationCode && !"".equals(locationCode)){
            this.serial = locationCode;
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.resource.hardware.NIAbstractHardwareResource#buildID()
     */
    protected void buildID() {
        // No MTMS parsing is done here, unlike the storage system; the ID depends only on sfID and
        // displayID.
        rsrcID = new NIZHyperLinkPortID(sfID, displayID);
        
    }
    
    public String getLogicalName() {
        return this.logicalName;
    }
    
    public String getPortSpeed(){
        return this.portSpeed;
    }
    
    public int getLinkStatus(){
        return this.linkStatus;
    }

}
