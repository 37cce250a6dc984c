/*
 * Implements the physical configuration service as a base agent whose hardware-tree and
 * serviceable-event queries are answered through static calls on NIHardwareResourceQueryAdapter,
 * while the remaining operations throw NIUnsupportedException for subclasses to override. A tree
 * query first obtains a root resource. It then walks the child display IDs that each resource
 * lists, asks the adapter for each one, attaches the result with addChild and recurses, so the
 * whole subtree is built in memory before it is wrapped in an NIConfigQueryResultImpl. Each
 * adapter-backed query catches IOException and reports it through a nonzero result code instead of
 * throwing, and passes rc == 0 as the result's success flag. The class declares no instance
 * fields, and its two recursive fetch helpers are public and static.
 */
package com.ibm.storage.ess.ni.agent.common;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.hmc.hardware.NIHardwareResourceQueryAdapter;
import com.ibm.storage.ess.ni.application.resource.NICECNetworkPort;
import com.ibm.storage.ess.ni.application.resource.NIFRU;
import com.ibm.storage.ess.ni.application.resource.NIIOPort;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIHMCNetworkAddressResult;
import com.ibm.storage.ess.ni.application.results.NIInternalHMCNetworkAddressResult;
import com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIFRUID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.NIStorageServerID;
import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHardwareResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.hardware.NIAbstractHardwareResource;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements every operation of NIPhysicalConfigurationService. Only the hardware-tree and event
 * queries carry logic of their own; the rest are stubs that throw.
 */
public class NIPhysConfigServiceAgent extends NIConfigServiceAgent
implements NIPhysicalConfigurationService
{
	/**
	 * Static and protected, so the single logger is shared by this class and any subclass that
	 * extends it.
	 */
	protected static Logger logger =  NILoggerFactory.getLogger(NIPhysConfigServiceAgent.class);

	/**
	 * Only delegates to the NIConfigServiceAgent no-argument constructor; this class adds no
	 * per-instance setup.
	 */
	public NIPhysConfigServiceAgent(){
		super();
	}

	/**
	 * Throws at once without contacting the adapter, so a caller holding this base type gets
	 * NIUnsupportedException unless a subclass overrides the method; the enclosure and FRU queries
	 * that follow behave the same way.
	 */
	@Override
    public NIConfigQueryResult getRackEnclosures(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getCECEnclosures(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getIOEnclosures(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    /**
     * This overload is keyed by a port rather than an NIESSID, and its exception text ends in "Not
     * supported" rather than naming a child class.
     */
    @Override
    public NIConfigQueryResult getIOEnclosures(NIIOPort port)
    	throws NIUnavailableServerException,
    	NIServerException,
    	NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");
	}

    /**
     * Throws whatever the NIESSID is, including null, because the argument is never read.
     */
    @Override
    public NIConfigQueryResult getStorageEnclosures(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getHMCEnclosures()
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getProcessorComplexEnclosures(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getDeviceAdapterFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getHostAdapterFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");

    }
    /**
     * Interface-card FRUs are not queried here; the method always throws NIUnsupportedException.
     */
    @Override
    public NIConfigQueryResult getInterfaceCardFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getStorageDeviceFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getPrimaryPowerSupplyFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getRackPowerControlCardFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    /**
     * Unlike most stubs here, this one and getFanFRUs throw with the short message "Unsupported
     * Command".
     */
    @Override
    public NIConfigQueryResult getFanSenseFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("Unsupported Command");
    }
    @Override
    public NIConfigQueryResult getFanFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("Unsupported Command");
    }

    @Override
    public NIConfigQueryResult getBatteryFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getNVCCardFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }

    /**
     * Slot-baffle FRUs are not available from this base class; the method throws before any work
     * is done.
     */
    @Override
    public NIConfigQueryResult getSlotBaffleFRUs(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }

    @Override
    public NIConfigQueryResult getPSFFRUs(NIESSID ess)
    throws NIUnavailableServerException,
    NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Child class does not support this method");
	}

	/**
	 * Throws unconditionally, like the annotated stubs around it.
	 */
	public NIConfigQueryResult getStorageEnclosureMidplaneFRUs(NIESSID ess)
			throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Child class does not support this method");
	}

    @Override
    public NIConfigQueryResult getSFPFRUs(NIESSID ess)
    throws NIUnavailableServerException,
    NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Child class does not support this method");
	}

	@Override
    public NIConfigQueryResult getFrontOpPanelFRUs(NIESSID ess)
			throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Child class does not support this method");
	}

	@Override
    public NIConfigQueryResult getRearOpPanelFRUs(NIESSID ess)
		throws NIUnavailableServerException,
		NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Child class does not support this method");
	}

	/**
	 * A modification stub: the given FRU is not read or changed before the exception is thrown.
	 */
	@Override
    public NIConfigResult modifyFRU(NIFRU fru)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getDDMPacks(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getESCONPorts(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    @Override
    public NIConfigQueryResult getNetworkPorts(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }

    /**
     * The no-argument overload of getNetworkPorts is unsupported here as well as the NIESSID form.
     */
    @Override
    public NIConfigQueryResult getNetworkPorts()
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }

    @Override
    public NIConfigQueryResult getFibreChannelPorts(NIESSID ess)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
    /**
     * The ID array is never examined, so a null, empty or populated array all lead to the same
     * NIUnsupportedException.
     */
    @Override
    public NIConfigQueryResult getPorts(	NIIOPortID[] portids)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }
	@Override
    public NIConfigResult modifyPort(NIIOPort port)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
    }

	/**
	 * The applyToAll flag makes no difference; both modifyPort overloads throw before touching the
	 * port.
	 */
	@Override
	public NIConfigResult modifyPort(NIIOPort port, boolean applyToAll)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
    		"  Child class does not support this method");
	}

	/**
	 * All three getStorageServers overloads throw here, whichever selector is used.
	 */
	@Override
	public NIConfigQueryResult getStorageServers() throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
				"  Child class does not support this method");
	}

	@Override
	public NIConfigQueryResult getStorageServers(NIESSID ess) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
	}

	@Override
	public NIConfigQueryResult getStorageServers(NIStorageServerID[] servers) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
        		"  Child class does not support this method");
	}

    /**
     * No password value is produced; the call always ends in NIUnsupportedException.
     */
    @Override
    public NIConfigQueryResult getPassword(NIStorageServerID server) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
                "  Child class does not support this method");
    }

    @Override
    public NIConfigQueryResult getFRUs(NIFRUID[] fruids) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
                "  Child class does not support this method");
    }

    @Override
    public NIConfigQueryResult getIRCCardFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
                		"  Child class does not support this method");
    }

    /**
     * Reset is not performed at this level; the method throws with the "Not supported" text.
     */
    @Override
	public NIConfigResult resetNetworkPorts(
    		NIESSID ess)
            throws NIUnavailableServerException,
            NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");

    }

    @Override
	public NIConfigQueryResult getCECNetworkPorts(NIESSID ess) throws NIUnavailableServerException,
    NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
       	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");
    }

    /**
     * Because the method throws before building the array, callers never receive partial per-port
     * results from this class.
     */
    @Override
	public NIConfigResult[] modifyCECNetworkPorts(NICECNetworkPort[] cecNetworkPort) throws NIUnavailableServerException,
    NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");
    }

    /**
     * Returns an array type in the interface, but this base version throws instead of returning
     * any addresses.
     */
    @Override
	public NIHMCNetworkAddressResult[] getHMCNetworkAddress()
    throws NIUnavailableServerException,
    NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
				"  Not supported");
	}

    /**
     * Builds the full hardware tree rooted at the resource that init returns for the given
     * facility. It derives a recovery flag from the root, expands the children with that flag, and
     * returns a result whose list holds either the root alone or nothing.
     */
    @Override
	public NIConfigQueryResult getHardwareTree(NIStorageFacilityID sf)
    throws NIUnavailableServerException,
    NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
    	NIHardwareResource topObj = null;
    	// Capacity one because at most the root is ever added; the children hang off the root
    	// rather than sitting in this list.
    	List<NIHardwareResource> list = new ArrayList<NIHardwareResource>(1);

    	// Stays zero only when the root is found and the whole subtree expands without an
    	// IOException; each failure path overwrites it.
    	long rc = 0;

    	try {
    		// The cast is needed because the fetch helpers and getHarvestReady work on
    		// NIAbstractHardwareResource, not on the interface type.
    		NIAbstractHardwareResource obj = (NIAbstractHardwareResource)NIHardwareResourceQueryAdapter.init(sf);
    		//1: go offline recovery
    		//2: go online recovery
    		//3: normal
    		int onlineStatusFlag = 3;
    		// result code for a missing resource
    		if (null == obj) rc = -1099687936L;
    		else {
	    		// The flag is derived from exact, case-sensitive string matches on these two
	    		// values.
	    		String isOffline = obj.getHarvestReady();
	    		String displayID = obj.getDisplayID();
	    		// Worked cases: harvest-ready "false" with display ID "FK1" gives flag 1; "false"
	    		// with "AB2" gives flag 2; "true" with any ID, or "False", leaves the flag at 3,
	    		// so no child filtering happens.
	    		if ( isOffline.compareTo("false") == 0 && displayID.compareTo("FK1") == 0 ) {
	    			onlineStatusFlag = 1;
	    		}
	    		else if ( isOffline.compareTo("false") == 0 && displayID.compareTo("FK1") != 0 ) {
	    			onlineStatusFlag = 2;
	    		}
	    		//This will take care of the object fetching logic
	    		fetchCombinedChildrenObj(obj, onlineStatusFlag);
	    		// This step comes after expansion, so an IOException thrown partway through the
	    		// recursion skips the add: the list stays empty while the partly built root is
	    		// dropped.
	    		topObj = obj;
	    		list.add(topObj);
    		}
    	}
    	catch (IOException e) {
    		// result code for a failed query
    		rc = -1099687935L;
    	}

		// Example: a null root leaves the list empty, the success flag false and rc at the
		// missing-resource code; a full expansion gives a one-element list, true and 0.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);
		return result;
	}

	/**
	 * Same flow as the facility-specific overload, except that init receives a null facility ID.
	 */
	@Override
	public NIConfigQueryResult getHardwareTree()
	    throws NIUnavailableServerException,
	    NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Held in a local only so it can be passed to init; nothing else in the method reads it.
		NIStorageFacilityID sf = null;
    	NIHardwareResource topObj = null;
    	List<NIHardwareResource> list = new ArrayList<NIHardwareResource>(1);

    	long rc = 0;

    	try {
    		NIAbstractHardwareResource obj = (NIAbstractHardwareResource)NIHardwareResourceQueryAdapter.init(sf);
    		//1: go offline recovery
    		//2: go online recovery
    		//3: normal
    		int onlineStatusFlag = 3;
    		// The same missing-resource code as the other overload, so callers can handle both the
    		// same way.
    		if (null == obj) rc = -1099687936L;
    		else {
	    		String isOffline = obj.getHarvestReady();
	    		String displayID = obj.getDisplayID();
	    		if ( isOffline.compareTo("false") == 0 && displayID.compareTo("FK1") == 0 ) {
	    			onlineStatusFlag = 1;
	    		}
	    		else if ( isOffline.compareTo("false") == 0 && displayID.compareTo("FK1") != 0 ) {
	    			onlineStatusFlag = 2;
	    		}
	    		//This will take care of the object fetching logic
	    		fetchCombinedChildrenObj(obj, onlineStatusFlag);
	    		topObj = obj;
	    		list.add(topObj);
    		}
    	}
    	catch (IOException e) {
    		// The failed-query code; the list may still be empty here even if part of the tree had
    		// been fetched.
    		rc = -1099687935L;
    	}

		// Success is reported only when rc is still zero.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);
		return result;
	}

	//query specify treenode
	@Override
	public NIConfigQueryResult getHardwareResourceByID(
		NIHardwareResourceID hardwareResourceID)
	    throws NIUnavailableServerException,
	    NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The one-argument form passes false, so it always expands children.
		return getHardwareResourceByID(hardwareResourceID,false);
	}

	/**
	 * Looks up one resource by the facility and display ID held in the identifier and, unless told
	 * to suppress hardware, expands its whole subtree with fetchChildrenObj, which applies no
	 * recovery-state filter.
	 */
	@Override
	public NIConfigQueryResult getHardwareResourceByID(
			NIHardwareResourceID hardwareResourceID,
			boolean suppressHardware)
		    throws NIUnavailableServerException,
		    NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

    	NIHardwareResource obj = null;
    	List<NIHardwareResource> list = new ArrayList<NIHardwareResource>(1);
    	long rc = 0;

    	try {
    		// Both lookup keys come from the identifier, so a null hardwareResourceID would fail
    		// here before any result is built.
    		obj = NIHardwareResourceQueryAdapter.getHardwareResourceByID(
    				hardwareResourceID.getSF(),
    				hardwareResourceID.getDisplayID(), true);
    		if (obj != null) {
            	// The subtree is built unless suppressHardware is true. With true, the
            	// resource is returned as the adapter gave it. If expansion throws, the resource
            	// is not added, so the list is empty and rc holds the failed-query code.
            	if (!suppressHardware){
            		fetchChildrenObj((NIAbstractHardwareResource)obj);
            	}
            	list.add(obj);
    		}
    		else {
    			// A lookup that returns null is reported with the missing-resource code and an
    			// empty list.
    			rc = -1099687936L;
    		}
    	}
    	catch (IOException e) {
    		rc = -1099687935L;
    	}

		// Example: a found resource with suppressHardware false and no IOException yields a
		// one-element list, true and rc 0.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);

		return result;
	}

	// Recursively attaches all children to the given resource
    public static void fetchChildrenObj(NIAbstractHardwareResource obj) throws IOException {

    	// Each entry is a child display ID that is resolved through the adapter against this
    	// resource's facility ID.
    	String[] childs = obj.getChildrenIdList();
    	// A null ID list means nothing new is fetched at this level, but the loop below still
    	// recurses into any children the resource already holds.
    	if (childs != null) {
        	for (int i = 0; i < childs.length; i++) {
        		String displayID = childs[i];
        		// Reset for each ID so a failed lookup cannot reuse the previous child.
        		NIAbstractHardwareResource childObj=null;


            	//This object creation will handle the object attribute,
            	//but the child list attribute.

				childObj = (NIAbstractHardwareResource)
				NIHardwareResourceQueryAdapter.getHardwareResourceByID(
					obj.getSFID(),
					displayID,
					obj, true);
        		// IDs that resolve to null are skipped without error, so the tree may hold fewer
        		// children than IDs were listed.
        		if (childObj != null) {
        			obj.addChild(childObj);
        		}
        	}
    	}

    	// The recursion runs only after the whole sibling level is attached, so a parent with IDs
    	// A and B fetches both, then expands A's subtree completely before B's.
    	for (int i = 0; i < obj.getChildren().size(); i++) {
    		fetchChildrenObj((NIAbstractHardwareResource)obj.getChildren().get(i));
    	}

    }
    // Recursively attaches combined children, filtered by the online status flag
    public static void fetchCombinedChildrenObj(NIAbstractHardwareResource obj, int onlineStatusFlag)
    	throws IOException {

    	// Same walk as fetchChildrenObj, but with a recovery-state filter on which children are
    	// fetched and an extra combined-resource call on each child.
    	String[] childs = obj.getChildrenIdList();
    	if (childs != null) {
        	for (int i = 0; i < childs.length; i++) {
        		String displayID = childs[i];
        		// Defaults to true, so with flag 3 every listed child is fetched.
        		boolean isChildObjAllowedOnState = true;
        		NIAbstractHardwareResource childObj=null;

        		// During recovery only children allowed in that state are fetched
        		if ( onlineStatusFlag == 1 || onlineStatusFlag == 2 ) {
        			// Only with flag 1 or 2 does the parent decide, per child display ID, whether
        			// that child may be fetched in the current state.
        			isChildObjAllowedOnState =  obj.isChildObjAllowedOnState(displayID, onlineStatusFlag);
        		}

        		// A rejected child is neither fetched nor attached, so its whole subtree is
        		// missing from the result.
        		if ( isChildObjAllowedOnState == true ) {
		        	//This object creation will handle the object attribute,
		        	//but the child list attribute.

					childObj = (NIAbstractHardwareResource)
					NIHardwareResourceQueryAdapter.getHardwareResourceByID(
						obj.getSFID(),
						displayID,
						obj, true);
	        		if (childObj != null) {
	        			// Invoked before addChild so each child has had its combined data
	        			// requested by the time it joins the tree; the return value is not used.
	        			childObj.getCombinedHardwareResource();
	        			obj.addChild(childObj);
	        		}
        		}
        	}
    	}

    	// The flag is passed unchanged to each level, so the same recovery filter applies to the
    	// whole tree.
    	for (int i = 0; i < obj.getChildren().size(); i++) {
    		fetchCombinedChildrenObj((NIAbstractHardwareResource)obj.getChildren().get(i),onlineStatusFlag);
    	}

    }

    //queyr serviceable event
    @Override
    public NIConfigQueryResult getServiceableEvents(NIHardwareResourceID	hardwareResourceID)
    	throws NIUnavailableServerException,
    	NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

    	// Replaced by the adapter's list on success; on IOException this empty list is returned
    	// with the failed-query code.
    	List<NIServiceableEvent> list = new ArrayList<NIServiceableEvent>();

    	long rc = 0;

    	try {
    		// Events are fetched by the identifier's facility and display ID; no type filtering is
    		// applied here, unlike the two filtered queries below.
    		list = NIHardwareResourceQueryAdapter.getServiceableEvts(
				hardwareResourceID.getSF(),hardwareResourceID.getDisplayID());

    	}
    	catch (IOException e) {
    		rc = -1099687935L;
    	}

		// Success here means only that no IOException occurred; an empty event list still counts
		// as success.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);
		return result;
    }

    @Override
    public NIConfigQueryResult getServiceableEventByNumber(int eventNumber)
    	throws NIUnavailableServerException,
    	NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

    	// A raw list, because it carries whatever object the adapter returns for the number.
    	List list = new ArrayList();
    	long rc = 0;

    	try {
    		// The adapter's return value is added as is, so the list holds one entry whenever no
    		// IOException occurs.
    		list.add( NIHardwareResourceQueryAdapter.getServiceableEventByNumber(
    					eventNumber) );

    	}
    	catch (IOException e) {
    		rc = -1099687935L;
    	}

		// On IOException the list is empty and the success flag is false.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);

		return result;
    }

    //query all call home event
    @Override
    public NIConfigQueryResult getCallHomeEvents(
        NIHardwareResourceID	hardwareResourceID)
    	throws NIUnavailableServerException,
    	NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

    	// The first list collects the filtered output, while the second holds the adapter's full
    	// event list.
    	List list = new ArrayList();
    	List list1 = new ArrayList();
    	long rc = 0;

    	try {
    		list1 = NIHardwareResourceQueryAdapter.getServiceableEvts(
				hardwareResourceID.getSF(),hardwareResourceID.getDisplayID());
    		// Each event is cast to NIServiceableEvent, which assumes the adapter returns only
    		// that type.
    		for ( int i = 0; i < list1.size(); i++) {
    			NIServiceableEvent event = (NIServiceableEvent)list1.get(i);
    			// type 0: call home event
    			if ( event.getType() == 0) {
    				// Events of type 0 are added in their original order; for types [0, 1, 0] two
    				// events are returned.
    				list.add(event);
    			}
    		}
    	}
    	catch (IOException e) {
    		rc = -1099687935L;
    	}

		// On IOException any events already added are still returned, but with the failed-query
		// code and a false flag.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);

		return result;
    }

    //query all customer notify event
    @Override
    public NIConfigQueryResult getCustomerNotifyEvents(
        NIHardwareResourceID	hardwareResourceID)
    	throws NIUnavailableServerException,
    	NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

    	// Same pattern as getCallHomeEvents, differing only in the event type it keeps.
    	List list = new ArrayList();
    	List list1 = new ArrayList();
    	long rc = 0;

    	try {
    		list1 = NIHardwareResourceQueryAdapter.getServiceableEvts(
				hardwareResourceID.getSF(),hardwareResourceID.getDisplayID());
    		// Walks the full event list for the resource and keeps each event whose type is 1.
    		for ( int i = 0; i < list1.size(); i++) {
    			NIServiceableEvent event = (NIServiceableEvent)list1.get(i);
    			// type 1: customer notify event
    			if ( event.getType() == 1) {
    				// For types [0, 1, 1] this adds the second and third events, in that order.
    				list.add(event);
    			}
    		}

    	}
    	catch (IOException e) {
    		rc = -1099687935L;
    	}

		// An empty filtered list with rc 0 is still a successful result.
		NIConfigQueryResult result = new NIConfigQueryResultImpl(list, (rc == 0), rc);

		return result;
    }
    //return internal hmc info
    @Override
	public NIInternalHMCNetworkAddressResult[] getPrivateHMCNetworkAddress()
			throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		// Internal addresses are not produced at this level; the method throws with the "Not
		// supported" text.
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");
	}

    /**
     * The port is not read; no data is refreshed before the exception.
     */
    @Override
    public NIConfigResult refreshRDPData(
        	NIIOPort port)
        	throws NIUnavailableServerException,
        	NIServerException,
        	NIUnsupportedException, NIUnauthorizedServerException
    	{
    		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
    		"  Child class does not support this method");
    	}

	/**
	 * Both getZHyperLinkPort overloads throw here, whether the selector is an NIESSID or a set of
	 * port IDs.
	 */
	@Override
	public NIConfigQueryResult getZHyperLinkPort(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");
	}

	/**
	 * The ID array is ignored, so its contents do not change the outcome.
	 */
	@Override
	public NIConfigQueryResult getZHyperLinkPort(NIZHyperLinkPortID[] portIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
    	throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
		"  Not supported");
	}

	/**
	 * Statistics are never gathered at this level; the method throws before reading the port ID.
	 */
	@Override
	public NIZHyperLinkPortLinkStatisticResult getZHyperLinkPortLinkStatistics(NIZHyperLinkPortID portID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,	NIUnauthorizedServerException {
		throw new NIUnsupportedException("NIPhysConfigServiceAgent method called." +
				"  Not supported");
	}
}
