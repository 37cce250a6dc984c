/*
 * Converts one attribute set for an I/O enclosure into an NIIOEnclosureImpl, including its
 * zHyperLink ports when the bay carries them. toResource copies the attributes into a name-keyed
 * table, reads values by their Constants.Attr keys through NIfromMcConverter, and resolves the
 * enclosure MTMS with a fallback. For bay type 2 it also builds two NIZHyperLinkPortImpl objects
 * whose IDs come from the hexadecimal suffix of their logical names. The class has no instance
 * state, and toSelectString builds no query.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIIOEnclosureImpl;
import com.ibm.storage.ess.ni.resource.NIZHyperLinkPortImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NIIOEnclosureConverter implements NIResourceConverter
{
    private static final Logger logger = NILoggerFactory.getLogger(NIIOEnclosureConverter.class);
    
    public interface Constants
    {
        public static final String CLASS_NAME = "IBM.EssIODrawer";
        /**
         * toResource never consults either class name, so attributes from both classes are read
         * with the same Attr keys.
         */
        public static final String CLASS_NAME_R5 = "IBM.EssIOBay";

        public interface Attr
        {
            public static final String STORAGE_FACILITY_MTMS = "storageFacilityMTMS";
            public static final String MANAGED_SYSTEM_MTMS = "managedSystemMTMS";
            public static final String PROCESSOR_COMPLEX = "processorComplex";
            public static final String INTERFACE_ID = "interfaceIdentifier";
            public static final String ENCLOSURE_NUMBER = "enclosureNumber";
            public static final String LOCATION_CODE = "locationCode";
            public static final String NUM_ENCLOSURE_SLOTS = "numberOfEnclosureSlots";
            public static final String RACK_NUMBER = "rackNumber";
            public static final String EC_LEVEL = "ecLevel";
            public static final String STATE = "state";
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String SERVER = "server";
            public static final String LOGICAL_NAME = "logicalName";
            public static final String BAY_TYPE = "bayType";
            /**
             * Keys for the first and second zHyperLink port; toResource reads them only when the
             * bay type is 2.
             */
            public static final String Z_HYPER_LINK_1_LOCATIN_CODE = "zHyperLink1LocationCode";
            public static final String Z_HYPER_LINK_1_LOGICAL_NAME = "zHyperLink1LogicalName";
            public static final String Z_HYPER_LINK_1_STATE = "zHyperLink1State";
            public static final String Z_HYPER_LINK_1_LINK_STATUS = "zHyperLink1LinkStatus";
            public static final String Z_HYPER_LINK_1_LINK_SPEED = "zHyperLink1LinkSpeed";
            public static final String Z_HYPER_LINK_1_LINK_WIDTH = "zHyperLink1LinkWidth";
            public static final String Z_HYPER_LINK_2_LOCATIN_CODE = "zHyperLink2LocationCode";
            public static final String Z_HYPER_LINK_2_LOGICAL_NAME = "zHyperLink2LogicalName";
            public static final String Z_HYPER_LINK_2_STATE = "zHyperLink2State";
            public static final String Z_HYPER_LINK_2_LINK_STATUS = "zHyperLink2LinkStatus";
            public static final String Z_HYPER_LINK_2_LINK_SPEED = "zHyperLink2LinkSpeed";
            public static final String Z_HYPER_LINK_2_LINK_WIDTH = "zHyperLink2LinkWidth";
        }

    }

    /**
     * Removed from each port logical name before the remainder is parsed as hexadecimal. For
     * example, syncio1A becomes 1A, which parses to 26.
     */
    private static final String Z_HYPER_LINK_PORT_LOGICAL_NAME_PREFIX = "syncio";
    
    @Override
    public NIResource toResource(McAttribute[] attributes) throws NIServerException
    {
      // A null array is logged and rejected with error code 1 before any lookup; an empty array
      // passes and yields an empty table.
      if(attributes == null)
      {
          logger.error("Attributes were null while querying the NIIOEnclosure.");
          throw new NIServerException(1,
                  "Attributes were null while querying the NIIOEnclosure.");
      }

      // Later attributes with the same name overwrite earlier ones, and a null name or value makes
      // Hashtable.put throw NullPointerException. A missing name makes get return null, and that
      // null is what the fallback below tests for.
      Hashtable<String, Object> tattr = new Hashtable<String, Object>();
      for (int i = 0; i < attributes.length; i++)
      {
          tattr.put(attributes[i].getName(), attributes[i].getValue());
      }
      String storageFacilityMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.STORAGE_FACILITY_MTMS));
      String managedSystemMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.MANAGED_SYSTEM_MTMS));
      // fall back to the storage facility image MTMS when no managed system MTMS is reported
      if(null == managedSystemMTMS)
      {
          managedSystemMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.SFI_MTMS));    
      }
      // The image part of the ID always comes from the storage facility MTMS, while the enclosure
      // part is the managed-system MTMS or its fallback. With no managed-system value, both parts
      // come from the two facility MTMS attributes.
      NIEnclosureID id = new NIEnclosureID(new NIESSID(storageFacilityMTMS),  managedSystemMTMS);
      int processorComplex = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.PROCESSOR_COMPLEX));
      int interfaceIdentifier = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.INTERFACE_ID));
      int enclosureNumber = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.ENCLOSURE_NUMBER));
      String locationCode = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.LOCATION_CODE));
      int numEnclosureSlots = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.NUM_ENCLOSURE_SLOTS));
      int rackNumber = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.RACK_NUMBER));
      String ecLevel = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.EC_LEVEL));
      int state = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.STATE));
      // The value of the server attribute is kept as sfi and passed in that position of the
      // constructor.
      int sfi = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.SERVER));
      String logicalName = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.LOGICAL_NAME));
      int bayType = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.BAY_TYPE));
      // Raw List, which stays empty for any bay type other than 2, so the enclosure always
      // receives a list and never null.
      List zhyperLinkports = new ArrayList<>();
      // bay type 2 carries two zHyperLink ports
      if (bayType == 2)
      {
          String zhyperLinkport1LocationCode = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_1_LOCATIN_CODE));
          String zhyperLinkport1LogicalName = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_1_LOGICAL_NAME));
          int zhyperLinkport1State = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_1_STATE));
          int zhyperLinkport1LinkStatus = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_1_LINK_STATUS));
          String zhyperLinkport1LinkSpeed = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_1_LINK_SPEED));
          int zhyperLinkport1LinkWidth = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_1_LINK_WIDTH));
          
          // replace strips every occurrence of the prefix, not only a leading one, and the
          // remainder is parsed in base 16; syncio0 gives 0 and syncio10 gives 16. A remainder
          // that is not valid hex throws NumberFormatException, which nothing here catches, so it
          // leaves toResource.
          NIZHyperLinkPortID zhyperLinkportID1 = 
                  new NIZHyperLinkPortID(new NIESSID(storageFacilityMTMS), 
                          Integer.parseInt(zhyperLinkport1LogicalName.replace(Z_HYPER_LINK_PORT_LOGICAL_NAME_PREFIX, ""), 16));
          NIZHyperLinkPortImpl zhyperLinkport1 = 
                  new NIZHyperLinkPortImpl(zhyperLinkportID1, 
                          zhyperLinkport1LogicalName, 
                          zhyperLinkport1LocationCode, 
                          zhyperLinkport1State, 
                          zhyperLinkport1LinkStatus, 
                          zhyperLinkport1LinkSpeed, 
                          zhyperLinkport1LinkWidth);
          // Port 1 is added before port 2, so list order follows port number.
          zhyperLinkports.add(zhyperLinkport1);
          
          String zhyperLinkport2LocationCode = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_2_LOCATIN_CODE));
          String zhyperLinkport2LogicalName = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_2_LOGICAL_NAME));
          int zhyperLinkport2State = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_2_STATE));
          int zhyperLinkport2LinkStatus = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_2_LINK_STATUS));
          String zhyperLinkport2LinkSpeed = NIfromMcConverter.toString((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_2_LINK_SPEED));
          int zhyperLinkport2LinkWidth = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIIOEnclosureConverter.Constants.Attr.Z_HYPER_LINK_2_LINK_WIDTH));

          // Same parsing as port 1; both ports use the same facility image ID and differ only by
          // the parsed number.
          NIZHyperLinkPortID zhyperLinkportID2 = 
                  new NIZHyperLinkPortID(new NIESSID(storageFacilityMTMS), 
                          Integer.parseInt(zhyperLinkport2LogicalName.replace(Z_HYPER_LINK_PORT_LOGICAL_NAME_PREFIX, ""), 16));
          NIZHyperLinkPortImpl zhyperLinkport2 = 
                  new NIZHyperLinkPortImpl(zhyperLinkportID2, 
                          zhyperLinkport2LogicalName, 
                          zhyperLinkport2LocationCode, 
                          zhyperLinkport2State, 
                          zhyperLinkport2LinkStatus, 
                          zhyperLinkport2LinkSpeed, 
                          zhyperLinkport2LinkWidth);
          zhyperLinkports.add(zhyperLinkport2);
      }

      // the single interface identifier is passed on as an array
      int interfaceIDs[] = new int[1];
      interfaceIDs[0] = interfaceIdentifier;
      
      // Argument order must match NIIOEnclosureImpl. The id is built from the facility MTMS, while
      // sfi holds the server attribute and zhyperLinkports holds zero or two ports.
      NIResource enclosure = new NIIOEnclosureImpl(id, locationCode, rackNumber, ecLevel,
                                        enclosureNumber, processorComplex,
                                        interfaceIDs, numEnclosureSlots, state, sfi, 
                                        logicalName, zhyperLinkports);
      return enclosure;
}
    
    @Override
    public String toSelectString(NIResourceID resourceID) throws NIServerException
    {
        // Always returns null, whatever resourceID is given.
        return null;
    }

}
