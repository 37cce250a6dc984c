/*
 * Writes a topology diagnostics log from the running server's topology manager: the site overview,
 * then a dashed separator, then the LSS to LSS mapping of all sites. Before writing, it deletes
 * every file in the target directory whose name starts with the target file's base name. The
 * no-argument constructor targets topology-config.log in the logs/CSM directory and passes false
 * to the base constructor. The other constructor accepts any file name. writeToOneFile drives the
 * sequence: cleanup, then three writeToFile calls in order.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.TopologyManager;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class will provide topology diagnostic information
 *
 */

public class TopologyConfigDiagnostics extends ConfigurationDiagnostics {
	
	
    /**
     * Falls back from server.root to user.dir, then to the current directory, and is read once
     * when the class loads.
     */
    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    /**
     * Uses forward slashes, which the cleanup relies on to split the directory from the file name.
     */
    public static final String TOPOLOGY_CONFIG_FILE = WAS_HOME + "/logs/CSM/topology-config.log";
    public static final char DIR_CHAR = '/';
    public static final char EXT_CHAR = '.';
    public static final String SPACES = "\\s";
    public static final String FILLER = "_";
    

    public TopologyConfigDiagnostics() throws ConfigurationDiagnosticsException {

        super(TOPOLOGY_CONFIG_FILE, false);
    }
    
    public TopologyConfigDiagnostics(String fileName) throws ConfigurationDiagnosticsException {
        super(fileName);
    }

    /**
     * Retrieves a string buffer that contains the topology site overview
     * @return string buffer of configuration
     */
    public StringBuilder getTopologyOverviewString() {
    	
    	String METHOD = "getTopologyOverviewString";
        Log.entry(this, METHOD);
        StringBuilder oneStr = new StringBuilder();
        TopologyManager topologyMgr = CSM.getCSM().getTopologyManager();
        oneStr.append(topologyMgr.printSiteOverview());
        Log.exit(this, METHOD, oneStr.toString());
        
        return oneStr;
    }

    /**
     * Retrieves a string buffer that contains the LSS to LSS mapping of all sites
     * @return string buffer of the mapping
     */
    private StringBuilder getAllSiteLSStoLSSMapping(){
    	
    	String METHOD = "getAllSiteLSStoLSSMapping";
        Log.entry(this, METHOD);
        StringBuilder oneStr = new StringBuilder();
        TopologyManager topologyMgr = CSM.getCSM().getTopologyManager();
        oneStr.append(topologyMgr.printAllSiteLSStoLSSMapping());
        Log.exit(this, METHOD, oneStr.toString());
        
    	return oneStr;
    }
    
    /**
     * This method will clean up the topology log files if they exist, so it can start dumping new info.
     * 
     */
    
    private void cleanupTopologyLogFiles() {
        
        String METHOD = "cleanupTopologyLogFiles";
        Log.entry(this, METHOD);
        try {
            
            // Everything before the last '/' is the directory. For a name without '/', lastIndexOf
            // gives -1 and substring throws; the catch below logs it, nothing is deleted, and
            // writing still proceeds.
            String dirName = fileName.substring(0, fileName.lastIndexOf(DIR_CHAR));
            File dir = new File(dirName);
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    
                    // The prefix is the text between the last '/' and the last '.', so
                    // "topology-config" for the default file. It therefore also matches names such
                    // as topology-config_1.log.
                    String fileNameHeader = fileName.substring(fileName.lastIndexOf(DIR_CHAR) + 1, fileName.lastIndexOf(EXT_CHAR));
                    return name.startsWith(fileNameHeader);
                }
            };
     
            File[] files = dir.listFiles(filter);
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is deleted.
            if (null != files) {
                for (File file : files) {
                    Log.trace(this, METHOD, "deleting file " + file.getName());
                    file.delete();
                }
            }
            
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }
    
    
    
    /**
     * Writes the collected string buffers to the file
     */
    public void writeToOneFile() throws ConfigurationDiagnosticsException {
        
        String METHOD = "writeToOneFile";
        Log.entry(this, METHOD);
        
        // Cleanup must come first, because the output file itself matches the prefix and would be
        // deleted if cleanup ran after writing.
        cleanupTopologyLogFiles();
        writeToFile(getTopologyOverviewString());
        
        // Separates the overview from the mapping; no line break is added to it here.
        writeToFile(new StringBuilder("----------------------------------------------------------------"));
        writeToFile(getAllSiteLSStoLSSMapping());

        Log.exit(this, METHOD);
    }
}
