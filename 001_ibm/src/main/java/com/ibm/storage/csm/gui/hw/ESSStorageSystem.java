package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;

import java.util.List;
import java.util.regex.Pattern;

/**
 * An ESS/DS storage system: besides the connections, the PPRC paths from its logical subsystems,
 * which the path query manager reads from the server and the GUI cache keeps, and whether its
 * configuration can be exported.
 */
public class ESSStorageSystem extends StorageSystem {
	private static final String PATH_KEY = "path:";
	private static final String PATH_TAG = "Path";
	private static final String PATHS_TAG = "Paths";

	/**
	 * Whether the HMC in front of the storage system can export its configuration.
	 */
	public enum ExportableConfiguration {
		UNKNOWN, SUPPORTED, UNSUPPORTED;

		public String getSupportStr() {
			return name().toLowerCase();
		}
	}

	private volatile ExportableConfiguration exportable = ExportableConfiguration.UNKNOWN;
	private volatile ESSInformation essInformation;

	public ESSStorageSystem(String name, String location, String type, String vendor) {
		super(name, location, type, vendor);
	}

	public ESSStorageSystem(String name, String location, String type, String vendor, PSTCopierSourceData pstCopierSrcData) {
		super(name, location, type, vendor, pstCopierSrcData);
	}

	/**
	 * @return the type of the storage system an element id names, its first field (DS8000, ESS,
	 *         DS6000)
	 */
	public static String getStorageSystemType(String elementID) {
		int colon = elementID.indexOf(':');
		return colon < 0 ? elementID : elementID.substring(0, colon);
	}

	public ExportableConfiguration getExportable() {
		return exportable;
	}

	public void setExportable(ExportableConfiguration exportable) {
		this.exportable = exportable;
	}

	public void setESSInformation(ESSInformation essInformation) {
		this.essInformation = essInformation;
	}

	/**
	 * Has the path query manager read the paths from the storage system again.
	 */
	public void refreshPathInfo() {
		CSMSystem.getInstance().getPathQueryManager().queryPaths(this);
	}

	private String pathKeyPrefix() {
		return PATH_KEY + getName() + ":";
	}

	/**
	 * Replaces the cached paths of the storage system.
	 */
	public void setPaths(ESSPathIdentification[] paths) {
		CacheManager.removeAll(Pattern.quote(pathKeyPrefix()) + ".*");
		for (ESSPathIdentification path : paths) {
			CacheManager.store(pathKeyPrefix() + path.toString(), new ESSPath(path));
		}
	}

	public ESSPath[] getPaths() {
		List<ESSPath> paths = CacheManager.queryForAll(Pattern.quote(pathKeyPrefix()) + ".*", ESSPath.class);
		return paths.toArray(new ESSPath[paths.size()]);
	}

	/**
	 * @return "Error" when a path has a port pair in error, "Normal" when there are paths, else
	 *         "None"
	 */
	public String getPathStatus() {
		ESSPath[] paths = getPaths();
		if (paths.length == 0) {
			return "None";
		}
		for (ESSPath path : paths) {
			if (path.getPath().getNumberOfErrorPaths() > 0) {
				return "Error";
			}
		}
		return "Normal";
	}

	public GUIXMLResult getPathsOverviewAsXML() {
		ESSPath[] paths = getPaths();
		int errors = 0;
		for (ESSPath path : paths) {
			if (path.getPath().getNumberOfErrorPaths() > 0) {
				errors++;
			}
		}
		GUIXMLResult result = new GUIXMLResult("IWNG4000I", new String[0]);
		result.setXMLData(XMLUtils.createOpenTag(PATHS_TAG, new String[] { "storageSystem", getName(), "nickname", getNickname(),
				"status", getPathStatus(), "numPaths", String.valueOf(paths.length), "numErrorPaths", String.valueOf(errors) })
				+ XMLUtils.createCloseTag(PATHS_TAG));
		return result;
	}

	public GUIXMLResult getPathsDetailsAsXML(ClientProcessor client) {
		StringBuilder xml = new StringBuilder();
		xml.append(XMLUtils.createOpenTag(PATHS_TAG, new String[] { "storageSystem", getName(), "status", getPathStatus() }));
		for (ESSPath essPath : getPaths()) {
			ESSPathIdentification path = essPath.getPath();
			xml.append(XMLUtils.createOpenTag(PATH_TAG, new String[] { "id", path.toString(), "sourceBox", path.getSourceBoxName(),
					"sourceLSS", String.format("%02X", path.getSourceLSS()), "targetBox", path.getTargetBoxName(),
					"targetLSS", String.format("%02X", path.getTargetLSS()), "numPaths", String.valueOf(path.getNumberOfPaths()),
					"numGoodPaths", String.valueOf(path.getNumberOfGoodPaths()), "numErrorPaths", String.valueOf(path.getNumberOfErrorPaths()) }));
			String[] sourcePorts = path.getPathSourcePortsAsStrings();
			String[] targetPorts = path.getPathTargetPortsAsStrings();
			String[] states = path.getPathPortStatesAsStrings();
			for (int i = 0; i < sourcePorts.length; i++) {
				xml.append(XMLUtils.createOpenTag("PortPair", new String[] { "sourcePort", sourcePorts[i], "targetPort",
						i < targetPorts.length ? targetPorts[i] : "", "state", i < states.length ? states[i] : "" }));
				xml.append(XMLUtils.createCloseTag("PortPair"));
			}
			xml.append(XMLUtils.createCloseTag(PATH_TAG));
		}
		xml.append(XMLUtils.createCloseTag(PATHS_TAG));
		GUIXMLResult result = new GUIXMLResult("IWNG4000I", new String[0]);
		result.setXMLData(xml.toString());
		return result;
	}
}
