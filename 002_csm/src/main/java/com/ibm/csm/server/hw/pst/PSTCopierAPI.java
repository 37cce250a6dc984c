package com.ibm.csm.server.hw.pst;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.wlp.tools.WLPDocument;
import com.ibm.storage.ess.et.sldt.DS8KConnection;
import com.ibm.storage.ess.et.sldt.DS8KDeviceManager;
import com.ibm.storage.ess.et.sldt.DeviceConnectionException;
import com.ibm.storage.ess.et.sldt.SLDTDaemon;
import com.ibm.storage.ess.et.sldt.SLDTDaemonDeviceManager;
import com.ibm.storage.ess.et.sldt.SLDTDaemonManagerFactory;
import com.ibm.storage.ess.et.sldt.SLDTDaemonRelationshipManager;
import com.ibm.storage.ess.et.sldt.SLDTDaemonService;
import com.ibm.storage.ess.et.sldt.SLDTDaemonXferResultManager;
import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;
import com.ibm.storage.ess.et.sldt.entity.DS8KRelationship;
import com.ibm.storage.ess.et.sldt.entity.DS8KVolumeMapping;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Thin wrappers over the SLDT library. Each failure is logged here and rethrown as a
 * PSTCopierAPIException without message or cause, so the detail lives only in the log.
 */
public class PSTCopierAPI{

	private static final String XMLTAG_EASYTIERSLDT = "easyTierSldtPPRCRelationships";
	private static final String XMLTAG_PRODUCTFAMILY = "productFamily";
	private static final String XMLATTR_NAME = "name";
	private static final String XMLATTR_VERSION = "version";
	private static final String XMLTAG_PPRCRELATIONSHIPS = "pprcrelationships";
	private static final String XMLTAG_RELATIONSHIP = "relationship";
	private static final String XMLTAG_TARGET = "target";
	private static final String XMLATTR_SOURCESFI = "sourceSFI";
	private static final String XMLATTR_TARGETSFI = "targetSFI";
	private static final String XMLATTR_STATE = "state";
	private static final String XMLTAG_VOLUME = "volumeMapping";
	private static final String XMLATTR_SRCVOLID = "srcVolumeID";
	private static final String XMLATTR_TGTVOLID = "targetVolumeID";

	private static final String ACTIVE = "active";
	private static final String VALID = "valid";
	private static final String DS8K = "DS8K";
	
	private static final String VERSION = "1.0";
	private static final String FILE_NAME = "HeatMapTransfer_relationship.xml";

	//TODO - Review Exception Handling at all points

	/**
	 * Obtain an instance of an SLDT Service.
	 * 
	 * @return an instance of an SLDT Service.
	 */
	public SLDTDaemonService getService() throws PSTCopierAPIException{
		String METHOD = "getService";

		SLDTDaemonService service = null;

		try{

			service = new SLDTDaemonService();
			service.setLoadProfile(false); // Do not load the default profile.
			service.setAutoDetect(false); // Do not auto detect devices.
			service.setStartNow(true); // Start SLDT daemon service when instantiating.

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return service;
	}

	/**
	 * Start an instantiated SLDT Service and execute it.
	 * 
	 * @param service is an instance of an SLDT Service Daemon.
	 */
	public void startService(SLDTDaemonService service) throws PSTCopierAPIException{
		String METHOD = "startService";

		try{

			SLDTDaemon.run(service);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return;
	}

	/**
	 * Stop an instantiated SLDT Service.
	 * 
	 * @param service is an instance of an SLDT Service Daemon.
	 */
	public void stopService(SLDTDaemonService service) throws PSTCopierAPIException{
		String METHOD = "stopService";

		try{

			SLDTDaemon.stop(service);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return;
	}

	/**
	 * Obtain an instance of a SLDT Daemon Manager Factory.
	 * 
	 * @return an instance of a SLDT Daemon Manager Factory.
	 */
	public SLDTDaemonManagerFactory getFactory() throws PSTCopierAPIException{
		String METHOD = "getFactory";
		SLDTDaemonManagerFactory factory = null;

		try{

			factory = SLDTDaemonManagerFactory.getInstance();

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return factory;
	}

	/**
	 * Obtain an instance of an SLDT Transfer Result Manager.
	 * 
	 * @param factory is an instance of an SLDT Daemon Manager Factory.
	 * 
	 * @return an instance of an SLDT Transfer Result Manager.
	 */
	public SLDTDaemonXferResultManager getXferResultMgr(SLDTDaemonManagerFactory factory) throws PSTCopierAPIException{
		String METHOD = "getXferResultMgr";
		SLDTDaemonXferResultManager xferResultManager = null;

		try{

			xferResultManager = factory.getResultManager();

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return xferResultManager;
	}

	/**
	 * Obtain an instance of an SLDT Device Manager.
	 * 
	 * @param factory is an instance of an SLDT Daemon Manager Factory.
	 * 
	 * @return an instance of an SLDT Device Manager.
	 */
	public SLDTDaemonDeviceManager getDeviceMgr(SLDTDaemonManagerFactory factory) throws PSTCopierAPIException{
		String METHOD = "getDeviceMgr";
		SLDTDaemonDeviceManager devMgr = null;

		try{

			devMgr = factory.getDeviceManager();

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return devMgr;
	}

	/**
	 * Obtain an instance of a SLDT Relationship Manager.
	 * 
	 * @param factory is an instance of a SLDT Daemon Manager Factory.
	 * 
	 * @return an instance of a SLDT Relationship Manager.
	 */
	public SLDTDaemonRelationshipManager getRelationshipMgr(SLDTDaemonManagerFactory factory) throws PSTCopierAPIException{
		String METHOD = "getDeviceMgr";
		SLDTDaemonRelationshipManager relMgr = null;

		try{

			relMgr = factory.getRelationshipManager();

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return relMgr;
	}

	/**
	 * List all SLDT Transfer Results, searching by source device ID.
	 * 
	 * @param xferResultMgr is an instance of a SLDT Transfer Result Manager.
	 * @param deviceId is the device id to search for.
	 * 
	 * @return a list of SLDT Transfer Result instances associated to the provided device ID.
	 */
	public List<SLDTDaemonXferResult> getResultBySrc(SLDTDaemonXferResultManager xferResultMgr, String deviceId) throws PSTCopierAPIException{
		String METHOD = "getResultBySrc";
		List<SLDTDaemonXferResult> xFerResults = null;

		try{

			xFerResults = xferResultMgr.getResultBySrc(deviceId);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return xFerResults;
	}

	/**
	 * Add DS8K devices to the SLDT Device Manager.
	 * 
	 * @param devMgr is an instance of a SLDT Device Manager.
	 * @param ds8kDevices is a list of DS8K devices.
	 */
	public void addDevices(SLDTDaemonDeviceManager devMgr, List<DS8KDevice> ds8kDevices) throws PSTCopierAPIException{
		String METHOD = "addDevices";

		try{

			devMgr.addDeviceList(ds8kDevices);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return;
	}

	/**
	 * Remove single DS8K device from SLDT Device Manager.
	 * 
	 * @param devMgr is an instance of a SLDT Device Manager.
	 * @param deviceId is the DS8K to remove.
	 */
	public void removeDevice(SLDTDaemonDeviceManager devMgr, String deviceId) throws PSTCopierAPIException{
		String METHOD = "removeDevice";

		try{

			devMgr.removeDevice(deviceId);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return;
	}
	
	/**
	 * Remove stored devices from SLDT Device Manager and delete the relationship XML file.
	 * 
	 * @param devMgr is an instance of a SLDT Device Manager.
	 * @param workingDir is the directory to delete xml from
	 */
	public void removeCurrentConfig(SLDTDaemonDeviceManager devMgr, String workingDir) throws PSTCopierAPIException{
		String METHOD = "removeAllDevices";
		// This cast sits outside the try, so a manager of another type fails with
		// ClassCastException rather than PSTCopierAPIException.
		DS8KDeviceManager ds8kMgr = (DS8KDeviceManager)devMgr;
		try{

			List<DS8KDevice>devList = ds8kMgr.getDeviceList();
			// Walk a copy so that removing devices cannot disturb the list being iterated, in case
			// the manager hands back its own list.
			ArrayList<DS8KDevice> cloneDevList = new ArrayList<DS8KDevice>(devList);
			for(DS8KDevice dev:cloneDevList){
				ds8kMgr.removeDevice(dev.getDeviceId());
				Log.debug(this, METHOD, "Device removed: " + dev.getDeviceId());
			}
			// This is the same file that addRelationships writes, so removing the config clears
			// both the devices and the saved relationships.
			File relFile = new File(workingDir+"/config", FILE_NAME);
			if(relFile.exists()){
				relFile.delete();
			}

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return;
	}

	/**
	 * Build a DS8K device entity.
	 * 
	 * @param userName is the username used for authentication.
	 * @param password is the password used for authentication.
	 * @param primaryHmcIp is the primary HMC IP.
	 * @param secondaryHmcIP is the secondary HMC IP (backup).
	 * @param deviceId is the device id.
	 * 
	 * @return a DS8K device entity.
	 */
	public DS8KDevice buildDS8KDevice(String userName, String password, String primaryHmcIp, String secondaryHmcIP, String deviceId) throws PSTCopierAPIException{
		String METHOD = "buidDSKDevice";
		DS8KDevice device = null;

		try{

			device = new DS8KDevice();
			device.setUser(userName);
			device.setPwd(password);
			device.setPrimaryHmcIp(primaryHmcIp);

			// A null or empty secondary HMC leaves the device with only a primary HMC.
			if((secondaryHmcIP != null) && (0 < secondaryHmcIP.length())){

				device.setSecondaryHmcIp(secondaryHmcIP);
			}

			device.setDeviceId(deviceId);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return device;
	}
	
	/**
	 * Connect to DS8K using the HMC info, will set the message to the result if there is an error
	 * @param ds8kDevice device configured with hmc info
	 * @return true if the connection was successful
	 * 
	 */
	public boolean connect(DS8KDevice ds8kDevice, CmdResult cmdResult, String essName) {
		boolean connected = false;
		
		DS8KConnection conn = new DS8KConnection(ds8kDevice);
		// Resolved before connecting so that every error path can use it as the message insert.
		String elementID = ESSElementCreator.getEssElementID(essName);
		try {
			connected = conn.triggerConnection();
		} catch (DeviceConnectionException dce) {
			connected = false;
			// Codes 1, 2 and 3 set a specific message. Any other code gets the generic key.
			switch(dce.getErrorCode()){
			case 1:
				cmdResult.setMsgKey("IWNH1772E");
				cmdResult.setInserts(new String[]{elementID});
				break;
			case 2:
				cmdResult.setMsgKey("IWNH1773E");
				cmdResult.setInserts(new String[]{elementID});
				break;
			case 3:
				cmdResult.setMsgKey("IWNH1774E");
				cmdResult.setInserts(new String[]{elementID});
				break;
			default:
				cmdResult.setMsgKey("IWNH1775E");
				cmdResult.setInserts(new String[]{elementID});
				break;
			}
		}catch(Exception e){
			// Every other failure gets the generic key, and connected stays false.
			cmdResult.setMsgKey("IWNH1775E");
			cmdResult.setInserts(new String[]{elementID});
		}finally{
			// Disconnect runs on every path, whether or not the connection was made.
			conn.disconnect();
		}
		// True only when triggerConnection itself returned true.
		return connected;
	}

	/**
	 * Write the HeatMap Transfer relationships to the relationship XML file in the config directory.
	 * 
	 * @param workDir is the working directory containing the config directory.
	 * @param relList is a list of HeatMap Transfer relationships.
	 */
	public void addRelationships(String workDir, List<DS8KRelationship> relList) throws PSTCopierAPIException{
		// Writes root > productFamily(name=DS8K, version=1.0) > pprcrelationships >
		// relationship(sourceSFI) > target(targetSFI) > volumeMapping(srcVolumeID,
		// targetVolumeID). Nothing is written to disk unless the whole tree builds.
		String METHOD = "addRelationships";

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		//Creating the XML tree  

		//Create the root element
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement(XMLTAG_EASYTIERSLDT);
		doc.appendChild(rootElement);

		//Create the product family element
		Element product = doc.createElement(XMLTAG_PRODUCTFAMILY);
		product.setAttribute(XMLATTR_NAME, DS8K);
		product.setAttribute(XMLATTR_VERSION, VERSION);
		rootElement.appendChild(product);

		//Create PPRC relationship element
		Element pprcRels = doc.createElement(XMLTAG_PPRCRELATIONSHIPS);
		//iterate relationship list and add them to PPRCRelationships
		for(DS8KRelationship rel:relList){
			//create relationship, add source device id attr
			Element relationship =  doc.createElement(XMLTAG_RELATIONSHIP);
			relationship.setAttribute(XMLATTR_SOURCESFI, rel.getSrcId());
			//create target and add to relationship
			Element target = doc.createElement(XMLTAG_TARGET);
			target.setAttribute(XMLATTR_TARGETSFI, rel.getTargetId());
			// Every target is written as active and every mapping as valid, whatever state the
			// input held.
			target.setAttribute(XMLATTR_STATE, ACTIVE);
			for(DS8KVolumeMapping vm:rel.getVolMappingList()){
				//create volmapping and add to target
				Element volMapping = doc.createElement(XMLTAG_VOLUME);
				volMapping.setAttribute(XMLATTR_SRCVOLID, vm.getSrcVolumeID());
				volMapping.setAttribute(XMLATTR_TGTVOLID, vm.getTargetVolumeID());
				volMapping.setAttribute(XMLATTR_STATE, VALID);
				target.appendChild(volMapping);
			}
			//add target to relationship
			relationship.appendChild(target);
			//add relationship to pprcrelationships
			pprcRels.appendChild(relationship);
		}
		// Appended even when relList is empty, so the file then holds an empty pprcrelationships
		// element.
		product.appendChild(pprcRels);

		//Save the document to a file
		try {
			File file = new File(workDir+"/config", FILE_NAME);
			// The file is rebuilt from relList alone on each call, so earlier relationships are
			// replaced, not merged.
			if(file.exists() && file.isFile()){
				file.delete();
			}
			WLPDocument.saveDocumentToFile(doc, file);
		} catch (IOException | TransformerException e) {
			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}
		return;
	}

	/**
	 * Build a DS8K relationship entity.
	 * 
	 * @param sourceID is the source id.
	 * @param targetID is the target id.
	 * @param volMapList is a list of volume mappings.
	 * 
	 * @return a DS8K relationship instance.
	 */
	public DS8KRelationship buildDS8KRelationship(String sourceID, String targetID, List<DS8KVolumeMapping> volMapList) throws PSTCopierAPIException{
		String METHOD = "buidDS8KRelationship";
		DS8KRelationship rel = null;

		try{

			rel = new DS8KRelationship(sourceID, targetID);
			rel.setVolMappingList(volMapList);

		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}

		return rel;
	}

	/**
	 * Build a DS8K volume mapping.
	 * 
	 * @param sourceID is the source id for the volume mapping.
	 * @param targetID is the target id for the volume mapping.
	 * 
	 * @return a DS8K Volume Mapping instance.
	 */
	public DS8KVolumeMapping buildDS8KVolumeMapping(String sourceID, String targetID) throws PSTCopierAPIException{
		String METHOD = "buidDS8KvolumeMapping";

		try{		
			DS8KVolumeMapping volMap = new DS8KVolumeMapping();
			volMap.setSrcVolumeID(sourceID);
			volMap.setTargetVolumeID(targetID);

			return volMap;
		}catch(Exception e){

			Log.exception(this, METHOD, e);
			throw new PSTCopierAPIException();
		}
	}
}
