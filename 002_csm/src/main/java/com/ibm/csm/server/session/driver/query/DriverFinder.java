package com.ibm.csm.server.session.driver.query;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.ess.ESS;
import com.ibm.csm.common.hw.base.ess.LSS;
import com.ibm.csm.common.hw.base.svc.SVC;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.server.session.driver.ESSGMDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class can find which drivers would be affected if a Volume/LSS or a SVC were to fail in some capacity. This functionality is needed when processing
 * events.
 */
public class DriverFinder
{

    /**
     * Leaves the element null, so setElement must be called before findDrivers; otherwise the
     * search fails inside findDrivers and an empty set is returned.
     */
    public DriverFinder()
    {

    }

    /**
     * @param elementID
     *            Element ID String of an LSS or SVC storage element.
     */
    public DriverFinder(String elementID)
    {
        this(new Element(elementID));
    }

    /**
     * @param element
     *            {@link Element} for an LSS or SVC storage element.
     */
    public DriverFinder(Element element)
    {
        setElement(element);
    }

    /**
     * This method sets the element to be used to look for drivers.
     * <p>
     * The element is validated, and a copy holding only its element ID and internal name is kept.
     *
     * @param element
     */
    public void setElement(Element element)
    {
        validateElement(element);
        // Only the element ID and internal name are copied, so later changes to the caller's
        // Element do not affect the search.
        Element newElement = new Element(element.getElementID());
        newElement.setInternalName(element.getInternalName());
        this.element = newElement;

    }

    /**
     * This method validates that the Element used for driver search is valid.
     *
     * @param element
     */
    private void validateElement(Element element)
    {
        if(element == null)
        {
            throw new IllegalArgumentException("Element cannot be null");
        }
        String elementID = element.getElementID();
        if(elementID == null)
        {
            throw new IllegalArgumentException("Element ID cannot be null");
        }
        else if("".equalsIgnoreCase(elementID))
        {
            throw new IllegalArgumentException("Element ID cannot be the empty string");
        }
    }

    /**
     * This method gets the {@link Element} that the receiver is setup to find drivers for.
     *
     * @return the receivers {@link Element}
     */
    public Element getElement()
    {
        return this.element;
    }

    /**
     * @return the a <code>Set</code> of {@link DriverLocal}s that the receiver finds.
     */
    public Set<DriverLocal> findDrivers()
    {
        return findDrivers((DriverFilter) null);
    }

    /**
     * This method is the work horse for this class.<br>
     * It finds and returns {@link DriverLocal}s that are tied to the setup element.
     *
     * @param filter
     *            A {@link DriverFilter} for this object. A <code>null</code> can be passed, to just return all impacted drivers.
     * @return the a <code>Set</code> of {@link DriverLocal}s that the receiver finds.
     */
    public Set<DriverLocal> findDrivers(DriverFilter filter)
    {
        Set<DriverLocal> filteredDrivers = new HashSet<DriverLocal>();
        try
        {
            Collection<DriverLocal> drivers = new ArrayList<DriverLocal>();
            // SVC is tested before XIV, and any ID that is neither is searched as an ESS volume,
            // LSS or box.
            if(isSVC())
            {
                // We want to find all drivers that involve this SVC box regardless if they are
                // a source or target.
                drivers.addAll(findAffectedSVCDrivers());
            }
            else if(isXIV())
            {
                // Add all XIV Drivers that involve this pool and or XIV box

                drivers.addAll(findAffectedXIVDrivers());
            }
            else
            {
                // We want to find all drivers that involve the LSS where the volume is used
                // as a source or target
                drivers.addAll(findAffectedESSDrivers());
            }

            // With no filter every driver found is returned; the HashSet also merges drivers found
            // by more than one query.
            if(filter == null)
            {
                filteredDrivers.addAll(drivers);
            }
            else
            {
                for(DriverLocal driver : drivers)
                {
                    if(filter.accept(driver))
                    {
                        filteredDrivers.add(driver);
                    }
                }
            }

        }
        catch(Throwable t)
        {
            Log.exception(this, "findDrivers", t);
        }

        return filteredDrivers;
    }

    /**
     * The constructor validates the ID outside the try block, so a null or empty ID throws
     * IllegalArgumentException here instead of returning an empty set.
     */
    public static Set<DriverLocal> findDrivers(String elementID)
    {
        return new DriverFinder(elementID).findDrivers();
    }

    public boolean isSVC()
    {
        return SVCUtils.isSVCEntity(this.element.getElementID());
    }

    public boolean isXIV()
    {
        return XIVUtils.isXIVEntity(this.element.getElementID());
    }

    protected Collection<DriverLocal> findAffectedSVCDrivers()
    {
        // The SVC query strings are built from the internal name, not the element ID, so the name
        // is fetched when it is missing.
        if(this.element.getInternalName() == null || "".equals(this.element.getInternalName()))
        {
            // Without an internal name, look the element up in the element catalog
            queryForInternalName();
        }
        String sourceQuery = getSVCInSourceQueryString();
        String targetQuery = getSVCInTargetQueryString();
        Collection<DriverLocal> svcDrivers = Repository.driver.findAllDrivers(sourceQuery, targetQuery);
        return svcDrivers;
    }

    private Collection<? extends DriverLocal> findAffectedXIVDrivers()
    {
        // The type prefix is "XIV" unless the element ID contains the FlashSystem A9000 device
        // type.
        String type = "XIV"; // XIV/FlashSystem A9000
        if(this.element.getElementID() != null && this.element.getElementID().contains(XIVECConstants.deviceTypeConstantFlashSystemA9000()))
        {
            type = XIVECConstants.deviceTypeConstantFlashSystemA9000();
        }

        String sourceQuery = getXIVInSourceQueryString(type);
        String targetQuery = getXIVInTargetQueryString(type);
        Collection<DriverLocal> xivDrivers = Repository.driver.findAllDrivers(sourceQuery, targetQuery);
        return xivDrivers;

    }

    private String getXIVInSourceQueryString(String type)
    {
        // In the format, %% is a literal % wildcard. A pool ID P1 gives "P1%", and a serial 123 of
        // type XIV gives "XIV%123%".
        String SOURCE_POOL_SEARCH = "%s%%";
        String SOURCE_SERIAL_SEARCH = type + "%%%s%%";

        return buildQueryString(SOURCE_POOL_SEARCH, SOURCE_SERIAL_SEARCH);
    }

    private String getXIVInTargetQueryString(String type)
    {
        String TARGET_POOL_SEARCH = "%%::%s";
        // Target patterns have no trailing wildcard, so the pool ID or serial must end the stored
        // string. Serial 123 gives "%::XIV%123".
        String TARGET_SERIAL_SEARCH = "%%::" + type + "%%%s";

        return buildQueryString(TARGET_POOL_SEARCH, TARGET_SERIAL_SEARCH);
    }

    private String buildQueryString(String poolSearch, String serialSearch)
    {
        // A pool is matched by its full element ID; anything else is matched by the serial number
        // taken from the ID.
        if(XIVElementCreator.isXIVPool(this.element))
        {
            return String.format(poolSearch, this.element.getElementID());
        }
        else
        {
            String serial = XIVElementHelper.getSerialNumberFromID(this.element.getElementID());
            return String.format(serialSearch, serial);
        }
    }

    /**
     * This method looks up an Element in the element catalog, with only associated elementID information.
     */
    protected void queryForInternalName()
    {
        Hashtable<String, String> elementQueryParameters = new Hashtable<String, String>();
        elementQueryParameters.put("specificType", SVCECConstants.deviceSpecificTypeConstant());
        elementQueryParameters.put("baseType", SVCECConstants.deviceBoxConstant());
        elementQueryParameters.put("elementID", this.element.getElementID());
        ElementCatalogResult ecResult = CSM.getECMgr().getElement(elementQueryParameters);
        // On an unsuccessful result the element is left unchanged, so the SVC queries use whatever
        // internal name it already had.
        if(ecResult.isSuccessful())
        {
            Entity[] entities = ecResult.getEntities();
            if(entities == null)
            {
                throw new ElementNotFoundException("ecResult.getEntities() returned null: Element ID - " + this.element.getElementID());
            }
            else if(entities.length == 0)
            {
                throw new ElementNotFoundException("ecResult.getEntities() returned 0 length results: Element ID - " + this.element.getElementID());
            }
            // The whole element is replaced by the first catalog entity, which must be an Element.
            // Later calls on this finder see the catalog entity.
            this.element = (Element) entities[0];
        }
        Log.debug(this, "queryForInternalName", "Updated element is: " + this.element.toString());
    }

    /**
     * This method finds drivers that are influenced by ESS storage elements.
     *
     * @return
     */
    protected Collection<DriverLocal> findAffectedESSDrivers()
    {
        final String METHOD = "findAffectedESSDrivers";
        /*
         * Construct the search strings for drivers from the elementID string, and run a query calling into the Repository.
         */
        Set<DriverLocal> affectedDrivers = new HashSet<DriverLocal>();

        // setElement validates the converted ID and replaces this.element. After this call the
        // finder refers to the LSS, and getElement returns the LSS as well.
        if(isVolume())
        {
            // If a volume is an element, convert it to a LSS and then get drivers.
            // This element is only used in here.  Not in any other context.
            Element newElement = new Element(convertElementToLSS());
            setElement(newElement);
        }

        // An LSS is searched by box and LSS number, anything else by box only.

        String inSourceRole;
        String inTargetRole;

        // Only a box-level element also pulls in Global Mirror and backup drivers. An LSS is
        // searched by box and LSS number alone.
        if(isLSS())
        {
            inSourceRole = getLSSInSourceDriverQueryString();
            inTargetRole = getLSSInTargetDriverQueryString();
        }
        else
        {
            inSourceRole = getESSInSourceDriverQueryString();
            inTargetRole = getESSInTargetDriverQueryString();
            // We will also get all GM and backup drivers that are associated with this box
            affectedDrivers.addAll(findAffectedGlobalMirrorDrivers());
            affectedDrivers.addAll(findAffectedBackupDrivers());

        }
        // The HashSet merges a driver that matches both the role queries and the GM or backup
        // checks.
        affectedDrivers.addAll(Repository.driver.findAllDrivers(inSourceRole, inTargetRole));

        return affectedDrivers;
    }

    private String convertElementToLSS()
    {
        String converted = this.element.getElementID().replaceAll(ESSECConstants.volumeConstant(), ESSECConstants.lssConstant());
        // Drops the last two characters of the ID after the volume-to-LSS replacement. An ID
        // shorter than two characters throws StringIndexOutOfBoundsException.
        converted = converted.substring(0, converted.length() - 2);
        return converted;
    }

    /**
     * @return
     */
    protected boolean isLSS()
    {
        // This is a plain substring test. findAffectedESSDrivers checks isVolume first, so the
        // result depends on the volume constant being converted before this test.
        return this.element.getElementID().contains(ESSECConstants.lssConstant());
    }

    /**
     * @return
     */
    protected boolean isVolume()
    {
        return this.element.getElementID().contains(ESSECConstants.volumeConstant());
    }

    /**
     * @return
     */
    protected Set<DriverLocal> findAffectedGlobalMirrorDrivers()
    {
        Set<DriverLocal> affectedGMDrivers = new HashSet<DriverLocal>();
        Collection<DriverLocal> gmDrivers = Repository.driver.findAllDriversByControlClass(GM_CONTROL_CLASS);
        for(DriverLocal driver : gmDrivers)
        {
            // Every driver of the GM control class must carry ESSGMDriver info. Any other type
            // throws ClassCastException, which ends the whole search.
            ESSGMDriver essGMDriver = (ESSGMDriver) driver.getCgInfo();
            ESS box = new ESS(this.element.getElementID());
            // A GM driver is affected when the box is either its source or its target GM box.
            if(essGMDriver.isSourceGMBox(box.getBoxName()) || essGMDriver.isTargetGMBox(box.getBoxName()))
            {
                RMLog.log.trace(this, "findAffectedGlobalMirrorDrivers", "the device found matches a GM source box for gmdriver " + driver.getDriverName()
                        + " for session " + driver.getSessionName());
                affectedGMDrivers.add(driver);
            }
            else
            {
                RMLog.log.trace(this, "findAffectedGlobalMirrorDrivers", "found device was not a source or target box in this GM session");
            }
        }
        return affectedGMDrivers;
    }

    /**
     * @return
     */
    protected Set<DriverLocal> findAffectedBackupDrivers()
    {
        Set<DriverLocal> affectedBackupDrivers = new HashSet<DriverLocal>();
        Collection<DriverLocal> backupDrivers = Repository.driver.findAllDriversByControlClass(BACKUP_CONTROL_CLASS);
        for(DriverLocal driver : backupDrivers)
        {
            ESSBackupDriver essBackupDriver = (ESSBackupDriver) driver.getCgInfo();
            ESS box = new ESS(this.element.getElementID());
            box.getBoxName();
            Collection<String> boxNames = essBackupDriver.getSourceBoxes();
            // Backup drivers are matched on source boxes only. Unlike GM drivers, target boxes are
            // not checked.
            if(boxNames.contains(box.getBoxName()))
            {
                RMLog.log.trace(this, "findAffectedBackupDrivers", "the device found matches a source box for backupdriver " + driver.getDriverName()
                        + " for session " + driver.getSessionName());
                affectedBackupDrivers.add(driver);
            }
            else
            {
                RMLog.log.trace(this, "findAffectedBackupDrivers", "found device was not a source box in this session");
            }
        }
        return affectedBackupDrivers;
    }

    protected String getLSSInSourceDriverQueryString()
    {
        LSS logicalSubsystem = new LSS(this.element.getElementID());
        // Box B1 with LSS number 3 gives "ESS%B1%:3::%". The LSS number is printed in decimal.
        return String.format("ESS%%%s%%:%d" + "::%%", logicalSubsystem.getBoxName(), logicalSubsystem.getLSSNum());
    }

    protected String getLSSInTargetDriverQueryString()
    {
        LSS logicalSubsystem = new LSS(this.element.getElementID());
        // Box B1 with LSS number 3 gives "%::ESS%B1%:3", with no trailing wildcard.
        return String.format("%%::ESS%%%s%%:%d", logicalSubsystem.getBoxName(), logicalSubsystem.getLSSNum());
    }

    protected String getESSInSourceDriverQueryString()
    {
        ESS ess = new ESS(this.element.getElementID());
        // Box B1 gives "ESS%B1%::%", which matches any LSS of that box in the source role.
        return String.format("ESS%%%s%%::%%", ess.getBoxName());
    }

    protected String getESSInTargetDriverQueryString()
    {
        ESS ess = new ESS(this.element.getElementID());
        return String.format("%%::ESS%%%s%%", ess.getBoxName());
    }

    protected String getSVCInSourceQueryString()
    {
        SVC sanVolumeController = new SVC(this.element.getInternalName());
        // Box name S1 gives "SVC%S1%". Unlike the ESS source pattern, it has no "::" part.
        return String.format("SVC%%%s%%", sanVolumeController.getBoxName());
    }

    protected String getSVCInTargetQueryString()
    {
        SVC sanVolumeController = new SVC(this.element.getInternalName());
        return String.format("%%::SVC%%%s", sanVolumeController.getBoxName());
    }

    /**
     * Thrown when the catalog lookup succeeds but returns no entities. findDrivers catches it.
     */
    protected static class ElementNotFoundException extends RuntimeException
    {
        public ElementNotFoundException(String message)
        {
            super(message);
        }

        private static final long serialVersionUID = 1L;
    }

    protected Element element;
    public static final String GM_CONTROL_CLASS = "ESSGM";
    public static final String MM_CONTROL_CLASS = "ESSMM";
    public static final String BACKUP_CONTROL_CLASS = "ESSBackup";
}
