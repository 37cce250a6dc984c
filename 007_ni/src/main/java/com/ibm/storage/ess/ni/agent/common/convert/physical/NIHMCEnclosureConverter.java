/*
 * Converts one attribute set for the hardware management console class into an NIHMCEnclosureImpl.
 * toResource copies the attributes into a name-keyed table and reads each value by its
 * Constants.Attr key through NIfromMcConverter. It builds an NIEnclosureID from the console MTMS
 * and hands the values to the constructor. The class keeps no instance state, so one instance can
 * serve many calls; toSelectString builds no query.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIHMCEnclosureImpl;

import java.util.Hashtable;

public class NIHMCEnclosureConverter implements NIResourceConverter
{

    private static final Logger logger = NILoggerFactory.getLogger(NIHMCEnclosureConverter.class);
    
    public interface Constants
    {
        public static final String CLASS_NAME = "IBM.EssHMC";

        /**
         * SFI_MTMS and ENCLOSURE_MTMS name the same attribute, so both reads in toResource return
         * the same value; LOCATION_CODE and ENCLOSURE_NUMBER also use console-specific names
         * rather than the generic ones.
         */
        public interface Attr
        {
            public static final String SFI_MTMS = "hardwareManagementConsoleMTMS";
            public static final String ENCLOSURE_MTMS = "hardwareManagementConsoleMTMS";
            public static final String LOCATION_CODE = "hardwareManagementConsoleLocationCode";
            public static final String RACK_NUMBER = "rackNumber";
            public static final String STATE = "state";
            public static final String EC_LEVEL = "ecLevel";
            public static final String LIC_LEVEL = "licLevel";
            public static final String FIRMWARE_LEVEL = "firmwareLevel";
            public static final String INTERFACE_IDS = "interfaceIdentifiers";
            public static final String HOSTNAME = "hostName";
            /**
             * The console number stored under this key reaches the constructor as hmcNumber.
             */
            public static final String ENCLOSURE_NUMBER = "hardwareManagementConsoleNumber";
        }

    }
    
    @Override
    public NIResource toResource(McAttribute[] attributes) throws NIServerException
    {
      // A null array is logged and rejected with error code 1; an empty array gives an empty
      // table.
      if(attributes == null)
      {
          logger.error("Attributes were null while querying the NICECEnclosure.");
          throw new NIServerException(1,
                  "Attributes were null while querying the NICECEnclosure.");
      }

      // Later attributes with the same name overwrite earlier ones, a null name or value makes
      // Hashtable.put throw NullPointerException, and a missing name makes get return null.
      Hashtable<String, Object> tattr = new Hashtable<String, Object>();
      for (int i = 0; i < attributes.length; i++)
      {
          tattr.put(attributes[i].getName(), attributes[i].getValue());
      }
      String sfiMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.SFI_MTMS));
      String enclosureMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.ENCLOSURE_MTMS));
      
      // The HMC MTMS serves both as the parent ESS ID and as the enclosure ID
      NIEnclosureID enclosureID = new NIEnclosureID(new NIESSID(sfiMTMS),  enclosureMTMS);
      String locationCode = NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.LOCATION_CODE));
      int rackNumber = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.RACK_NUMBER));
      String ecLevel = NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.EC_LEVEL));
      String licLevel = NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.LIC_LEVEL));
      // The firmware level is read but not passed on
      String firmwareLevel = null;
      NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.FIRMWARE_LEVEL));
      // Cast to CtArray because interface identifiers arrive as an array; unlike the disk
      // converter, the result is passed on without further conversion.
      int[] interfaceIDs = NIfromMcConverter.toIntegerArray((CtArray) tattr.get(NIHMCEnclosureConverter.Constants.Attr.INTERFACE_IDS));
      // The state is read but always reported as 0
      int state = 0;
      NIfromMcConverter.toInteger((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.STATE));
      String hostName = NIfromMcConverter.toString((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.HOSTNAME));
      int hmcNumber = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIHMCEnclosureConverter.Constants.Attr.ENCLOSURE_NUMBER));

      // Argument order must match NIHMCEnclosureImpl: licLevel goes last even though it is read
      // before firmwareLevel, and state and firmwareLevel carry the fixed values set above.
      NIResource hmcEnclosure = new NIHMCEnclosureImpl(enclosureID, locationCode, 
                                                           rackNumber, ecLevel, firmwareLevel, 
                                                           interfaceIDs, state, hostName, 
                                                           hmcNumber, licLevel);
      return hmcEnclosure;
    }

    @Override
    public String toSelectString(NIResourceID resourceID) throws NIServerException
    {
        // Always returns null, whatever resourceID is given.
        return null;
    }

}
