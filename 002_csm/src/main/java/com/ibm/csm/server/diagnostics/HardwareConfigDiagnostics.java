package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;

import java.util.Hashtable;

/**
 * Writes the storage systems of the element catalog, one a line, for the log package.
 */
public class HardwareConfigDiagnostics extends ConfigurationDiagnostics {

    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    public static final String HARDWARE_CONFIG_FILE = WAS_HOME + "/logs/CSM/hardware-config.log";

    public HardwareConfigDiagnostics() throws ConfigurationDiagnosticsException {
        super(HARDWARE_CONFIG_FILE, false);
    }

    /**
     * @param writeToFile whether the text is written to the file as well
     * @return the storage systems: ID, type, alive, site location ID
     */
    public StringBuilder collectHardwareConfigInfo(boolean writeToFile) throws ConfigurationDiagnosticsException {
        final String METHOD = "collectHardwareConfigInfo";
        Log.entry(this, METHOD);
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("baseType", ECConstants.deviceBoxConstant());
        ElementCatalogResult boxes = CSM.getECMgr().getElement(query);
        StringBuilder text = new StringBuilder("Storage systems").append(LINE_SEPARATOR);
        for (Entity entity : boxes.getEntities()) {
            Element box = (Element) entity;
            text.append(box.getElementID()).append(" type=").append(box.getSpecificType()).append(" alive=")
                    .append(box.getIsAlive()).append(" site=").append(box.getSiteLocationID()).append(LINE_SEPARATOR);
        }
        if (writeToFile) {
            writeToFile(text);
        }
        Log.exit(this, METHOD);
        return text;
    }
}
