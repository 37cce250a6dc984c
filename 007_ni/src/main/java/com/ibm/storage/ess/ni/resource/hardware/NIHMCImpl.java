package com.ibm.storage.ess.ni.resource.hardware;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHMC;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHMCID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIRackID;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTableEntry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Hardware management console hardware resource implementation
 */
public class NIHMCImpl
        extends NIAbstractHardwareResource
        implements NIHMC {
    private static final long serialVersionUID = 1L;
    private String licBundle;
    private String licRelease;
    private int hmcNum;
    private int modemAccess;
    private int wuiAccess;
    private int cmdAccess;
    private int vpnConnection;
    private String ip;
    private String hostname;
    private int aosStatus;
    private int rscStatus;
    private static final String HMC_ATTR_LIC_BUNDLE = "LIC Level";
    private static final String HMC_ATTR_HMC_NUM = "HMC Number";
    private static final String HMC_ATTR_WUI_ACCESS = "WUI Access";
    private static final String HMC_ATTR_MODEM_ACCESS = "Modem Access";
    private static final String HMC_ATTR_COMMAND_ACCESS = "Command Access";
    private static final String HMC_ATTR_VPN_CONN = "VPN Connection";
    private static final String HMC_ATTR_LAN_IP = "LAN IP";
    private static final String HMC_ATTR_HOST_NAME = "Hostname";
    private static final String HMC_ATTR_AOS_STATUS = "AOS Status";
    private static final String HMC_ATTR_RSC_STATUS = "RSC Status";

    private static final String ATTR_VAL_ALLOWED = "allowed";
    private static final String ATTR_VAL_DISALLOWED = "disallowed";
    private static final String ATTR_VAL_ON = "on";
    private static final String ATTR_VAL_OFF = "off";
    /**
     * Keys are lower-cased for case-insensitive lookup. "allowed" and "off" map to 0, while
     * "disallowed" and "on" map to 1, so a 1 means disallowed for the access attributes but on for
     * the on/off ones.
     */
    public static Hashtable localStrToInt = new Hashtable();

    static {
        localStrToInt.put(ATTR_VAL_ALLOWED.toLowerCase(), new Integer(0));
        localStrToInt.put(ATTR_VAL_DISALLOWED.toLowerCase(), new Integer(1));
        localStrToInt.put(ATTR_VAL_ON.toLowerCase(), new Integer(1));
        localStrToInt.put(ATTR_VAL_OFF.toLowerCase(), new Integer(0));

    }

    /**
     * Fields are set only when their keys are present; absent ones keep their current values.
     * Access and status fields get -1 for text outside the table.
     */
    public void setSpecialAttrs(Hashtable cimAttributes) {
        // The release is fixed here and is not read from the attributes.
        licRelease = "R7.3";
        setCommonAttrs(cimAttributes);

        if (cimAttributes.containsKey(HMC_ATTR_HMC_NUM)) {
            hmcNum = getAttrIntVal(cimAttributes, HMC_ATTR_HMC_NUM);
        }

        if (cimAttributes.containsKey(HMC_ATTR_LIC_BUNDLE)) {
            licBundle = getAttrVal(cimAttributes, HMC_ATTR_LIC_BUNDLE);
        }

        if (cimAttributes.containsKey(HMC_ATTR_LAN_IP)) {
            ip = getAttrVal(cimAttributes, HMC_ATTR_LAN_IP);
        }

        if (cimAttributes.containsKey(HMC_ATTR_HOST_NAME)) {
            hostname = getAttrVal(cimAttributes, HMC_ATTR_HOST_NAME);
        }

        if (cimAttributes.containsKey(HMC_ATTR_WUI_ACCESS)) {
            wuiAccess = getLocalEnumVal(getAttrVal(cimAttributes, HMC_ATTR_WUI_ACCESS));
        }

        if (cimAttributes.containsKey(HMC_ATTR_MODEM_ACCESS)) {
            modemAccess = getLocalEnumVal(getAttrVal(cimAttributes, HMC_ATTR_MODEM_ACCESS));
        }

        if (cimAttributes.containsKey(HMC_ATTR_COMMAND_ACCESS)) {
            cmdAccess = getLocalEnumVal(getAttrVal(cimAttributes, HMC_ATTR_COMMAND_ACCESS));
        }

        if (cimAttributes.containsKey(HMC_ATTR_VPN_CONN)) {
            vpnConnection = getLocalEnumVal(getAttrVal(cimAttributes, HMC_ATTR_VPN_CONN));
        }

        if (cimAttributes.containsKey(HMC_ATTR_AOS_STATUS)) {
            aosStatus = getLocalEnumVal(getAttrVal(cimAttributes, HMC_ATTR_AOS_STATUS));
        }

        if (cimAttributes.containsKey(HMC_ATTR_RSC_STATUS)) {
            rscStatus = getLocalEnumVal(getAttrVal(cimAttributes, HMC_ATTR_RSC_STATUS));
        }

    }

    public NIHMCImpl(NIStorageFacilityID storageFacilityID, NIHardwareResource parentResource,
            boolean cimTargetFlag, String underlyingReferenceFacilityID, Hashtable cimAttributes,
            String[] cimErrors, boolean parseAllCimErrors) {
        super(storageFacilityID, parentResource, cimTargetFlag, underlyingReferenceFacilityID, cimAttributes,
                cimErrors, parseAllCimErrors);
    }

    /**
     * Get the rack in which this HMC resides.
     *
     * @return ID of the rack containing this HMC, or null if no parent
     */
    public NIRackID getLocation() {
        NIRackID location = null;

        // the rack is reported only for hmc1
        if (hmcNum == 1 && parent != null) {
            location = (NIRackID) parent.getID();
        }

        return location;
    }

    /**
     * Get the hmc address.
     *
     * @return InetAddress representing the HMC's address, or null if
     *         the address cannot be resolved.
     */
    public InetAddress getAddress() {
        InetAddress address = null;
        try {
            // If ip was never set, getByName(null) returns the loopback address rather than null.
            // A host name instead of a literal address may trigger a name lookup.
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            // Only UnknownHostException is caught here; in that case the method returns null.
            logger.debug_general("Invalid HMC IP address");
        }

        return address;
    }

    /**
     * Get the hmc license bundle version.
     *
     * @return license bundle
     */

    public String getLICBundle() {
        return licBundle;
    }

    /**
     * Get the hmc license release version.
     *
     * @return license release
     */

    public String getLICRelease() {
        return licRelease;
    }

    /**
     * Get the hmc modem access status.
     *
     * @return modem access status either allowed or disallow
     */
    public int getModemAccess() {
        return modemAccess;
    }

    /**
     * Get the hmc browser access status.
     *
     * @return browser access status either allowed or disallow
     */
    public int getWUIAccess() {
        return wuiAccess;
    }

    /**
     * Get the hmc vpn status.
     *
     * @return vpn access status either allowed or disallow
     */
    public int getVPNConnection() {
        return vpnConnection;
    }

    /**
     * Get the hmc command access status.
     *
     * @return command access status either allowed or disallow
     */
    public int getCmdAccess() {
        return cmdAccess;
    }

    /**
     * Get the HMC number.
     *
     * @return HMC number
     */
    public int getHMCNum() {
        return hmcNum;
    }

    public String getHostName() {
        return hostname;
    }

    protected void buildID() {
        // create the hmc ID using storage facility ID and display ID
        rsrcID = new NIHMCID(sfID, displayID);
    }

    /**
     * Get the state of AOS
     *
     * @return int AOS status of the HMC
     */
    public int getAOSAccess() {
        return aosStatus;
    }

    /**
     * Get the state of RSC
     *
     * @return int RSC status of the HMC
     */
    public int getRSCAccess() {
        return rscStatus;
    }

    /**
     * Base method for combining hardware resources
     *
     * @return Array of combined hardware resources
     */
    public NIHardwareResource[] getCombinedHardwareResource() {
        // The result always holds exactly one element, this resource.
        NIHardwareResource[] resources = new NIHardwareResource[1];
        resources[0] = this;

        // Any number other than 1 is treated as the second HMC, e.g. 0 or 3 both give "HMC2".
        String hmcName = "HMC" + (this.getHMCNum() == 1 ? 1 : 2);
        // The routing check is skipped when this HMC is the one named by the ESS server name,
        // ignoring case.
        if (!hmcName.equalsIgnoreCase(NIMessageRouterMetaData.getEssServerName())) {
            // get the routing table to determine if hmc is inaccessible
            NIRoutingTableEntry routingTableEntry = NIRoutingTable.getRoutingTable()
                    .get(hmcName);
            // The state becomes 3 when there is no routing entry, or when both the primary and
            // secondary ESS are offline. Otherwise the state is left as it was.
            if (routingTableEntry == null
                    || ((!routingTableEntry.isEssOnline()) && (!routingTableEntry.isSecondaryEssOnline()))) {
                this.state = 3;
            }
        }
        setCombined(true);
        return resources;
    }

    /**
     * Returns the table code for the text, ignoring case, e.g. "ON" gives 1; null or unmapped text
     * gives -1.
     */
    protected int getLocalEnumVal(String a_strVal) {
        if (a_strVal != null) {
            if (localStrToInt.containsKey(a_strVal.toLowerCase())) {
                return ((Integer) localStrToInt.get(a_strVal.toLowerCase())).intValue();
            }
        }

        return -1;
    }
}
