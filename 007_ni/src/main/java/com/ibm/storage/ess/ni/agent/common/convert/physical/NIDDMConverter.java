/*
 * Converts one attribute set for the disk resource class named in Constants into an
 * NIStorageDeviceFRUImpl. toResource first copies the McAttribute array into a table keyed by
 * attribute name. It then reads each field through NIfromMcConverter using the keys in
 * Constants.Attr. From the MTMS, serial, part and location values it builds the enclosure, FRU and
 * optional array-site identifiers, and passes everything to the FRU constructor. The only instance
 * state is the RPQ flag fixed at construction, which decides how the deferred-service disk state
 * is reported; toSelectString builds no query.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.resource.NIStorageDeviceFRU;
import com.ibm.storage.ess.ni.converters.NIMiscConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;
import com.ibm.storage.ess.ni.identifiers.NIFRUID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIStorageDeviceFRUImpl;

import java.util.Hashtable;

/**
 * Used through NIResourceConverter; one instance can convert many attribute sets because
 * toResource writes no fields and keeps all per-call data in locals.
 */
public class NIDDMConverter implements NIResourceConverter
{
    private static final Logger logger = NILoggerFactory.getLogger(NIDDMConverter.class);
    
    /**
     * CLASS_NAME is the resource class these attributes come from. Attr holds the names toResource
     * uses as lookup keys, and each must equal McAttribute.getName exactly because lookups are
     * plain string-keyed Hashtable gets.
     */
    public interface Constants
    {
        public static final String CLASS_NAME = "IBM.EssDDM";

        public interface Attr
        {
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String ENCLOSURE_MTMS = "enclosureMTMS";
            public static final String LOCATION_CODE = "locationCode";
            public static final String RACK_NUMBER = "rackNumber";
            public static final String ENCLOSURE_NUMBER = "enclosureNumber";
            public static final String PART_NUMBER = "partNumber";
            public static final String SERIAL_NUMBER = "serialNumber";
            public static final String EC_LEVEL = "ecLevel";
            public static final String FIRMWARE_LEVEL = "firmwareLevel";
            public static final String DA_PAIR = "daPair";
            public static final String DUAL_LOOP = "dualLoop";
            public static final String INTERFACE_ID = "interfaceIdentifier";
            public static final String DISK_FAMILY_TYPE = "ddmFamily";
            public static final String DISK_CAPACITY = "diskCapacity";
            public static final String DISK_RPM = "diskRPM";
            public static final String DISK_INTERFACE_TYPE = "diskInterfaceType";
            public static final String DISK_INTERFACE_RATE = "diskInterfaceRate";
            public static final String DISK_USAGE = "diskUsage";
            public static final String DISK_CLASS = "diskClass";
            public static final String ARRAY_SITE = "arraySite";
            public static final String ARRAY_SITE_POSITION = "arraySitePosition";
            public static final String MIGRATION_DISK_SN = "migrationDiskSerialNumber";
            public static final String TEMPERATURE_STATUS = "temperatureStatus";
            public static final String STATE = "state";
            public static final String SERVICE_STATE = "serviceState";
            public static final String DDM_NAME = "ddmname";
            public static final String DATA_ENCRYPTION = "dataEncryption";
            public static final String DISK_FORM_FACTOR = "diskFormFactor";
            public static final String DA_PAIR_TYPE = "daPairType";
            public static final String ENDURANCE_VALUE = "enduranceValue";
        }

    }
    
    /**
     * Set only by the one-argument constructor and read only in toResource; the no-argument
     * constructor leaves it false, so the deferred-service state is then reported as normal.
     */
    private boolean isDDMNoDeferredServiceRPQInstalled;
    
    public NIDDMConverter()
    {
    }
    
    /**
     * Passing true keeps the deferred-service disk state exactly as reported; passing false
     * behaves like the no-argument constructor.
     */
    public NIDDMConverter(boolean pDDMNoDeferredServiceRPQInstalled)
    {
       isDDMNoDeferredServiceRPQInstalled = pDDMNoDeferredServiceRPQInstalled;
    }

    @Override
    public NIResource toResource(McAttribute[] attributes) throws NIServerException
    {
      // A null array is logged and rejected with error code 1 before any lookup; an empty array
      // passes and yields a table with no entries.
      if(attributes == null)
      {
          logger.error("Attributes were null while querying the NIDDMFRU.");
          throw new NIServerException(1,
                  "Attributes were null while querying the NIDDMFRU.");
      }
      // If two attributes share a name, the later one overwrites the earlier. Hashtable.put throws
      // NullPointerException for a null name or value, so such an attribute stops the conversion.
      // A name absent from the array makes get return null, and casting that null to CtDataType
      // succeeds.
      Hashtable<String, Object> tattr = new Hashtable<String, Object>();
      for (int i = 0; i < attributes.length; i++)
      {
          tattr.put(attributes[i].getName(), attributes[i].getValue());
      }
      String partNumber = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.PART_NUMBER));
      String serialNumber = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.SERIAL_NUMBER));
      String locationCode = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.LOCATION_CODE));
      String sfiMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.SFI_MTMS));
      String enclosureMTMS = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.ENCLOSURE_MTMS));
      // The same SFI MTMS string is wrapped in an NIESSID here and again for the array site, so
      // both identifiers carry the same image value.
      NIEnclosureID enclosureID = new NIEnclosureID(new NIESSID(sfiMTMS),  enclosureMTMS);
      // FRU identity combines the enclosure ID with serial, part number and location code, tagged
      // with the NIStorageDeviceFRU class; locationCode and serialNumber are also passed
      // separately to the constructor.
      NIFRUID fruID = new NIFRUID(enclosureID, serialNumber, partNumber, 
              locationCode, NIStorageDeviceFRU.class);
      String ecLevel = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.EC_LEVEL));
      String firmwareLevel = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.FIRMWARE_LEVEL));
      int rackNumber = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.RACK_NUMBER));
      int enclosureNumber = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.ENCLOSURE_NUMBER));
      int daPairIdentifier = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DA_PAIR));
      int dualLoopIdentifier = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DUAL_LOOP));
      // The interface identifier arrives as a CtArray rather than a scalar, hence the different
      // cast and converter.
      int[] internalID = 
              NIfromMcConverter.toIntegerArray((CtArray) tattr.get(NIDDMConverter.Constants.Attr.INTERFACE_ID));
      // The converted array replaces the raw one, so only the result of toInterfaceID reaches the
      // FRU constructor.
      internalID = NIMiscConverter.toInterfaceID(internalID);
      String diskFamilyType = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_FAMILY_TYPE));
      int diskCapacity = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_CAPACITY));
      int diskRPM = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_RPM));
      int diskClass = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_CLASS));
      String diskInterface = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_INTERFACE_TYPE));
      int diskInterfaceRate = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_INTERFACE_RATE));
      int diskUsage = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_USAGE));      
      int arrayID = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.ARRAY_SITE));
      NIArraySiteID arraySite = null;
      // An array site of -1 marks a disk with no array site, leaving arraySite null. For example,
      // arraySite 3 yields NIArraySiteID(image, 3), while -1 yields null; the position read next
      // is passed on unchanged either way.
      if(arrayID != -1)
      {
          arraySite = new NIArraySiteID(new NIESSID(sfiMTMS), arrayID);
            
      }
      int arraySitePosition = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.ARRAY_SITE_POSITION));
      String migrationDiskSN = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.MIGRATION_DISK_SN));
      int temperatureStatus = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.TEMPERATURE_STATUS));
      int diskState = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.STATE));
      
      // State 10 is only reported when the RPQ is installed; otherwise it is treated as state 0
      if (diskState == NIStorageDeviceFRU.STATE_FAILED_DEFERRED_SERVICE 
              && !isDDMNoDeferredServiceRPQInstalled)
      {
          diskState = NIStorageDeviceFRU.STATE_NORMAL;
      }
      int serviceState = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.SERVICE_STATE));
      String ddmName = NIfromMcConverter.toString((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DDM_NAME));
      // Only the exact value 1 means encrypted: 1 gives true, while 0, 2 or -1 all give false.
      boolean dataEncryption = 
              (1 == NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DATA_ENCRYPTION)));
      int diskFormFactor = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DISK_FORM_FACTOR));
      int daPairType = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.DA_PAIR_TYPE));
      int enduranceValue = NIfromMcConverter.toInteger((CtDataType) tattr.get(NIDDMConverter.Constants.Attr.ENDURANCE_VALUE));
     
      // Argument order must match the NIStorageDeviceFRUImpl constructor exactly. Many
      // neighbouring parameters are ints or Strings, so a swap would still compile and silently
      // mix fields; diskState here is the value after the deferred-service mapping above.
      NIResource ddmFRU = 
              new NIStorageDeviceFRUImpl(fruID, locationCode, rackNumber, diskState, enclosureNumber, 
                                        enclosureID, daPairIdentifier, internalID, diskCapacity, 
                                        diskRPM, diskInterface, diskInterfaceRate, diskUsage, 
                                        diskClass, arraySitePosition, arraySite, serialNumber, 
                                        dualLoopIdentifier, migrationDiskSN, temperatureStatus, 
                                        serviceState, ddmName, diskFamilyType, ecLevel, 
                                        firmwareLevel, dataEncryption, diskFormFactor, daPairType, 
                                        enduranceValue);
        return ddmFRU;
    }
    
    @Override
    public String toSelectString(NIResourceID resourceID) throws NIServerException
    {
        // Always returns null, whatever resourceID is given.
        return null;
    }

}
