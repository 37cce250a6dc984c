package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.ConfigurationManager;
import com.ibm.storage.csm.gui.util.EncodingUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.UserHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Downloads exported files when requests are received from the client: diagnostics packages (CSM-xxxx.jar),
 * license packages, database backups, csv files, ITSO truststores (key_itso-xxx.jks) and configuration files.
 * Only files in a fixed set of locations are served, and most package types are restricted to Administrators.
 * 
 */
public class ExternalResourceServlet extends HttpServlet {

    private static final String ICS_SUFFIX = "ics";
	// Note: pokeable suffix is used as one of the identifiers of configuration files
    private static final String POKEABLE_SUFFIX = "pokeable"; 
	// Note: timestamp suffix is used as one of the identifiers of configuration files
    private static final String TIMESTAMP_SUFFIX = "timestamp";

	private static final long serialVersionUID = 1L;

	public static final String LOG_PACKAGE_PREFIX = "CSM-";
	public static final String LOG_PACKAGE_SUFFIX = ".jar";

	public static final String LICENSE_PACKAGE_PREFIX = "CSM-license";
	public static final String ZIP_SUFFIX = ".zip";
	public static final String LICENSE_PACKAGE_SUFFIX = ZIP_SUFFIX;

	private static final String CSV_FILE_SUFFIX = ".csv";

	// For lssoos
    private static final String RPO_IDENTIFIER = "rpo";
    private static final String OOS_IDENTIFIER = "lssoos";
	/**
	 * The export directory name matched in request URIs and used as the parent of the
	 * configuration directory.
	 */
	private final static String DEFAULT_EXPORT_PATH = "exportdir";
	private final String EXPORT_DIR_NAME = "exportdir";
	private final String ROOT_NAME = "CSM";
	private final String DIAGNOSTICS_DIR_NAME = "diagnostics";
	private final String DATABASE_BACKUP_DIR_NAME = "database"+File.separator+"backup";
	private final String DATABASE_BACKUP_PREFIX = "csmBackup_";
	private final String DATABASE_BACKUP_SUFFIX = ZIP_SUFFIX;
	// directory for the configuration files
	private final String CONFIGURATION_DIR_NAME = EXPORT_DIR_NAME+File.separator+"ds8000";

    private static final String CSM_AUTH_NAME = "csmAuth";

	/**
	 * Without the wlp.user.dir property, the path is relative, two levels up from the working
	 * directory.
	 */
	private static final String USR_DIR = System.getProperty("wlp.user.dir", ".." + File.separator + ".." );
	private static final String CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;
	private static final String ITSO_TRUSTSTORE_FULL_DIR = CSM_AUTH_DIR + File.separator + "resources"
			+ File.separator + "security";

	private static final String ITSO_TRUSTSTORE_DIR_NAME = "security";
	private static final String ITSO_TRUSTSTORE_PREFIX = "key_itso";
	private static final String ITSO_TRUSTSTORE_SUFFIX = ".jks";
	private Logger log = LoggerFactory.getLogger("ServletLogger", ExternalResourceServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		log.entry("init");
	}

	@Override
	public void destroy() {
		super.destroy();
		// this is called when the container is suspended or the server is shut down.
		log.entry("destroy");
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		log.entry("doGet()");
		
		log.debug("doGet", "Request URL: " + req.getRequestURL().toString());
		log.debug("doGet", "Request URI: " + req.getRequestURI());
		log.debug("doGet", "getMethod: " + req.getMethod());
		log.debug("doGet", "getQueryString: " + req.getQueryString());
		
		processRequest(req, resp);
		
		log.exit("doGet()");
	}

	private String getProperty(String property, String defaultValue) {
        final String METHOD = "getProperties";
        
        // A null property name skips the lookup and returns the default.
        if ( null != property ) {
	        // Read the properties values from the respective properties file
	        try {
	              // The rmserver properties are read again on every call, so changes are seen
	              // without a restart. Any exception falls back to the default.
	              ConfigurationManager propertyGetter = new ConfigurationManager ("rmserver");  //Reads the rmserver properties
	              String prop = propertyGetter.getPropertyValue(property, defaultValue);
	              if ( null != prop ) {
	            	 prop = prop.trim(); 
	              }
	              return prop;
	        } catch (Exception e){
	              log.error(METHOD, "Error reading property file. Using defaults: " + defaultValue + " " + e);
	        }
        }
        return defaultValue;
	}
	
    private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String METHOD = "processRequest";

    	// Get user Role
        String userIdJsp = (String)req.getSession().getAttribute("j_username");
        AccessControlListResult result = UserHandler.getInstance().getLastACL();

		// Check if the user is an admin and has permission to download a Log File
		boolean adminPermission = false;
		
		// Check if the user requests the log package
		boolean logpackage = false;
		
		// Check if the user requests a license package
		boolean licensepackage = false;

		// Check if the user requests a csv file
        boolean csvfile = false;
        
        // Check if the user requested for a backup
        boolean backuppackage = false;

        // Check if user requested the ITSO keystore file
        boolean itsotrust = false;
        
        // Check if user requested a configuration file
        boolean configuration = false;

        CSMUserRole role = result.getRole(new CSMPrincipal(userIdJsp));
		// Only Administrator roles get full download rights. A null role leaves adminPermission
		// false.
		if (role != null && role instanceof Administrator) {
			adminPermission = true;
		}

        // Get requested URI
        String reqURI = req.getRequestURI();
        log.debug(METHOD, "Requested URI: " + reqURI );

        if ( null == reqURI ) {
            log.debug(METHOD, "Problem: No URI was requested." );
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        String uri = reqURI;
        if ( reqURI.startsWith("/") ) {
        	// Remove the beginning slash and re-assign
        	uri = reqURI.replaceFirst("/", "");
        }
        
        // The last token is the file name and the ones between are the directory. For
        // "/CSM/database/backup/csmBackup_1.zip" the tokens are CSM, database, backup,
        // csmBackup_1.zip, and dir becomes "database" + File.separator + "backup".
        String[] tokens = uri.split("/");

        // Log the tokens for debugging.
        for ( int i=0; i<tokens.length; i++ ) {
            log.debug(METHOD, "token " + i + ": " + tokens[i] );
        }

        // We should have at least three elements
        if ( tokens.length < 3 ) {
            log.debug(METHOD, "Problem: Not enough tokens in the URI." );
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // The tokens should start with "CSM" 
        if ( !ROOT_NAME.equalsIgnoreCase(tokens[0]) ) {
            log.debug(METHOD, "Problem: The tokens did not start with CSM" );
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String dir = "";
        // Tokens are joined with File.separator, the same separator the directory constants are
        // built with, so the comparisons below match on every platform.
        for ( int i=1; i<tokens.length-1; i++ ) {
        	if ( !dir.isEmpty() ) {
        		dir += File.separator;
        	}
        	dir += tokens[i];
        }
        
        // Check supported locations
    	if (!EXPORT_DIR_NAME.equalsIgnoreCase(dir) && !DIAGNOSTICS_DIR_NAME.equalsIgnoreCase(dir) 
    			&& !DATABASE_BACKUP_DIR_NAME.equalsIgnoreCase(dir) && !ITSO_TRUSTSTORE_DIR_NAME.equalsIgnoreCase(dir)
    			&& !CONFIGURATION_DIR_NAME.equalsIgnoreCase(dir)) {
    		log.debug(METHOD, "Problem: The requested directory is not one of our supported locations." );
    		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    		return;
    	}

        String filename = EncodingUtils.decodeFormEncodedString(tokens[tokens.length-1]);
        log.debug(METHOD, "looking for file = " + filename );

        // A decoded filename must not leave the supported location
        if ( filename.contains("/") || filename.contains("\\") || filename.contains("..") ) {
            log.debug(METHOD, "Problem: The requested filename is not a plain file name." );
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

    	// Check if user requested log package
    	if (filename.startsWith(LOG_PACKAGE_PREFIX) && filename.endsWith(LOG_PACKAGE_SUFFIX)) {
    		logpackage = true;
    	} else if (filename.startsWith(LICENSE_PACKAGE_PREFIX) && filename.endsWith(LICENSE_PACKAGE_SUFFIX)) {
    		licensepackage = true;
    	} else if (filename.startsWith(DATABASE_BACKUP_PREFIX) && filename.endsWith(DATABASE_BACKUP_SUFFIX)) {
    		backuppackage = true;
    	} else if (filename.startsWith(ITSO_TRUSTSTORE_PREFIX) && filename.endsWith(ITSO_TRUSTSTORE_SUFFIX)) {
    		itsotrust = true;
	    } else if (filename.endsWith(CSV_FILE_SUFFIX)) {
	        csvfile = true;
        } else if (filename.endsWith(TIMESTAMP_SUFFIX) ||
        		filename.endsWith(POKEABLE_SUFFIX) ||
        		filename.endsWith(ICS_SUFFIX)) {
        	configuration = true;
        } 
    	
    	// User administrators may download log packages as well
    	if ( ((logpackage && !(role instanceof UserAdministrator)) ||
    		    licensepackage || backuppackage || itsotrust 
    		    || configuration )  && !adminPermission) {
    		log.debug(METHOD, "Non-admin user attempted to download package" );
    		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
    		return;
    	}
    	
    	// Names that match no known type get 404, including ones in a supported directory.
    	if (!logpackage && !licensepackage && !backuppackage && !csvfile && !itsotrust 
    			&& !configuration) {
    		log.debug(METHOD, "User attempted to download a file that was not a log package or a csv file" );
    		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    		return;
    	}
    	
    	String fullpath = dir + File.separator + filename;
    	
    	// If requesting diagnostics package, use the diagnostics path.
    	// For license packages, csv files and backups use the configured path, defaulting to the requested directory.
		if (logpackage) {
			fullpath = CSMSystem.getDiagnosticsManager().getDiagnosticsPath() + File.separator + filename;
		} else if (licensepackage || csvfile) {
			fullpath = getProperty("db.export.path", dir) + File.separator
					+ filename;
    	} else if (backuppackage) {
    		fullpath = getProperty("db.backup.location", dir) + File.separator
    				+ filename;
    	} else if (itsotrust) {
			fullpath = ITSO_TRUSTSTORE_FULL_DIR + File.separator + filename;
    	}

		// Check if file exists
		File f = new File(fullpath).getAbsoluteFile(); // Get absolute path in case the path is relative
		if (!f.exists()) {
			log.debug(METHOD, "The requested file " + fullpath + " does not exist.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

    	// Database backups also get application/zip because their suffix equals
    	// LICENSE_PACKAGE_SUFFIX. Truststores and configuration files fall through to text/csv.
    	if ( filename.endsWith(LOG_PACKAGE_SUFFIX) ) {
            resp.setContentType("application/jar");
    	}
    	else if ( filename.endsWith(LICENSE_PACKAGE_SUFFIX) ) {
            resp.setContentType("application/zip");
    	}
    	else {
    		resp.setContentType("text/csv");
    	}
    	
    	//
        // Stream the file to the browser via the ServletOutputStream
        //
    	FileInputStream fis = null;
        ServletOutputStream sos = null;
        try {
        	fis = new FileInputStream(f);
        	
            // Set the size for input and output buffers
            byte buff[] = new byte[1000];
            // Read input file and write to output stream
            int i = 0;
            boolean eof = false;
            sos = resp.getOutputStream();
            while ( !eof ) {
                // read returns -1 at end of file. A 0-byte read writes nothing and the loop
                // continues.
                i = fis.read(buff);
                if ( i<0 ) {
                    eof = true;
                    break;
                }
                sos.write(buff, 0, i);
            }
            resp.flushBuffer();
            
        } catch (IOException e) {
        	// Write error message to the log
        	log.error(METHOD, "There was an Exception.", e);
		} finally {
            if ( null != fis ) {
                try {
                	fis.close();
                } catch (IOException e) {
                	log.error(METHOD, "IOException closing the InputStream", e);
                }
            }
            if ( null != sos ) {
                try {
                    sos.close();
                } catch (IOException e) {
                	log.error(METHOD, "IOException closing the OutputStream", e);
                }
            }
        }
        
        // End of processRequest
	}
}
