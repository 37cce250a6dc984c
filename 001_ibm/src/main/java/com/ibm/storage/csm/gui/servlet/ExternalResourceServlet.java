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
 * Implements the servlet that can be used by the browser to access resources that are outside
 * of the typical directories that are used for resources. This is all implemented under a
 * common root so that we have one servlet that can handle all the different directories
 * that the browser may need to get to.
 * 
 */
public class ExternalResourceServlet extends HttpServlet
{
    private static final String ICS_SUFFIX = "ics";
    private static final String POKEABLE_SUFFIX = "pokeable";
    private static final String TIMESTAMP_SUFFIX = "timestamp";
    private static final long serialVersionUID = 1L;
    public static final String LOG_PACKAGE_PREFIX = "CSM-";
    public static final String LOG_PACKAGE_SUFFIX = ".jar";
    public static final String LICENSE_PACKAGE_PREFIX = "CSM-license";
    public static final String ZIP_SUFFIX       = ".zip";
    public static final String LICENSE_PACKAGE_SUFFIX = ZIP_SUFFIX;
    private static final String CSV_FILE_SUFFIX = ".csv";
    private static final String RPO_IDENTIFIER = "rpo";
    private static final String OOS_IDENTIFIER = "lssoos";
    private static   final  String   DEFAULT_EXPORT_PATH               = "exportdir";
    private final String EXPORT_DIR_NAME = "exportdir";
    private final String ROOT_NAME = "CSM";
    private final String DIAGNOSTICS_DIR_NAME = "diagnostics";
    private final String DATABASE_BACKUP_DIR_NAME = "database"+File.separator + "backup";
    private final String DATABASE_BACKUP_PREFIX = "csmBackup_";
    private final String DATABASE_BACKUP_SUFFIX = ".zip";	
    private final String CONFIGURATION_DIR_NAME = EXPORT_DIR_NAME + File.separator + "ds8000";
    private static final String CSM_AUTH_NAME = "csmAuth";
    /**
     * Without the "wlp.user.dir" system property, the user directory falls back to two levels
     * above the working directory. The trust store path below is built from it once, when the
     * class loads.
     */
    private static final String USR_DIR = System.getProperty("wlp.user.dir", ".." + File.separator + "..");
    private static final String CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;
    private static final String ITSO_TRUSTSTORE_FULL_DIR = CSM_AUTH_DIR + File.separator + "resources" + File.separator + "security";
    private static final String ITSO_TRUSTSTORE_DIR_NAME = "security";
    private static final String ITSO_TRUSTSTORE_PREFIX = "key_itso";
    private static final String ITSO_TRUSTSTORE_SUFFIX = ".jks";
    private Logger log = LoggerFactory.getLogger("ServletLogger", ExternalResourceServlet.class);
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        log.entry("init");

    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy()
    {
        super.destroy();
        log.entry("destroy");
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        log.entry("doGet()");

        log.debug("doGet", "Request URL: " + req.getRequestURL()
                .toString());
        log.debug("doGet", "Request URI: " + req.getRequestURI());
        log.debug("doGet", "getMethod: " + req.getMethod());
        log.debug("doGet", "getQueryString: " + req.getQueryString());

        processRequest(req, resp);
        log.exit("doGet()");
    }

    /**
     * Reads a property from the "rmserver" configuration and trims surrounding whitespace. A null
     * property name, or any exception while reading, returns defaultValue untrimmed.
     */
    private String getProperty(String property, String defaultValue)
    {
        final String METHOD = "getProperties";
        if (null != property) {
            try {
                ConfigurationManager propertyGetter = new ConfigurationManager("rmserver");
                String prop = propertyGetter.getPropertyValue(property, defaultValue);
                if (null != prop) {
                    prop = prop.trim();
                }
                return prop;
            } catch (Exception e) {
                log.error(METHOD, "Error reading property file. Using defaults: "
                        + defaultValue + " " + e);
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    /**
     * Process a file request
     * 
     * @param req
     *            includes the servlet request
     * @param resp
     *            includes the servlet response that is going to be filled in
     * @throws IOException
     */
    private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        final String METHOD = "processRequest";

        // Make sure that this user is allowed to download files through the GUI
		String userIdJsp = (String) req.getSession()
		 .getAttribute("j_username");
        // The role is looked up in the last ACL held by UserHandler, using the session's
        // "j_username". A null role leaves adminPermission false.
        AccessControlListResult result = UserHandler.getInstance().getLastACL();
        boolean adminPermission = false;
        boolean logpackage =false;
        boolean licensepackage = false;
        boolean csvfile = false;
        boolean backuppackage = false;
        boolean itsotrust = false;
        boolean configuration = false;
		CSMUserRole role = result.getRole(new CSMPrincipal(userIdJsp));
		if (role != null) { 
            if (role instanceof Administrator)
            {
            	adminPermission = true;
            }
		}
        
        String reqURI = req.getRequestURI();
		log.debug(METHOD, "Requested URI: " + reqURI);
        
        if ( reqURI == null ) {
            log.debug(METHOD, "Problem: No URI was requested.");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String uri = reqURI;
        // Only one leading slash is removed. For example, "/CSM/exportdir/a.csv" splits into
        // ["CSM", "exportdir", "a.csv"].
        if (reqURI.startsWith("/")) {
            uri = reqURI.replaceFirst("/", "");
        }
        String[] tokens = uri.split("/");
        for (int i = 0; i < tokens.length; i++)
        {
            log.debug(METHOD, "token " + i + ": " + tokens[i]);
        }

		// A request needs at least the root, one directory and a file name.
		if (tokens.length < 3) {
			log.debug(METHOD, "Problem: Not enough tokens in the URI.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The first token should have been "CSM"
		if ( ! ROOT_NAME.equalsIgnoreCase(tokens[0]) ) {
		log.debug(METHOD, "Problem: The tokens did not start with CSM");
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
		}
		// Now make sure that this all really maps into one of our directories...
		String dir = "";
		// The middle tokens are joined with File.separator so that nested names compare equal to
		// DATABASE_BACKUP_DIR_NAME and CONFIGURATION_DIR_NAME, which use the same separator. For
		// example, "CSM/database/backup/csmBackup_1.zip" gives "database" + separator + "backup".
		// The comparison ignores case.
		for (int i=1; i<tokens.length -1; i++) {
			if ( ! dir.isEmpty() ) {
				dir = dir + File.separator;
			}
			dir = dir + tokens[i];
		}
	    if (!EXPORT_DIR_NAME.equalsIgnoreCase(dir) && !DIAGNOSTICS_DIR_NAME.equalsIgnoreCase(dir)
	    		&& !DATABASE_BACKUP_DIR_NAME.equalsIgnoreCase(dir) && !ITSO_TRUSTSTORE_DIR_NAME.equalsIgnoreCase(dir)
	    		&& !CONFIGURATION_DIR_NAME.equalsIgnoreCase(dir)){
			log.debug(METHOD, "Problem: The requested directory is not one of our supported locations.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}	

		// Making it this far we are good to send back the file, provided the user
		// is authorized. Make sure that this is really a log package (special case)
		// or that if this is a non-certain type of file being downloaded that
		// they have at least os Admin role
		String filename = EncodingUtils.decodeFormEncodedString(tokens[tokens.length - 1]);
		// Decoding happens after the split, so an encoded separator in the last token only shows
		// up at this point. The check below rejects it.
		log.debug(METHOD, "looking for file = " + filename);
		// The decoded file name must not lead out of the requested directory
		if (filename.contains("/") || filename.contains("\\")) {
			log.debug(METHOD, "Problem: The requested file name contains a path separator.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
        // The first matching branch wins. "CSM-license.zip" starts with "CSM-" but does not end in
        // ".jar", so it falls through to the license branch. A "csmBackup_" name ending in ".csv"
        // is classed as a csv file.
        if ( filename.startsWith(LOG_PACKAGE_PREFIX) && filename.endsWith(LOG_PACKAGE_SUFFIX)) {
            logpackage = true;
        }else if ( filename.startsWith(LICENSE_PACKAGE_PREFIX) && filename.endsWith(LICENSE_PACKAGE_SUFFIX)) {
            licensepackage = true;   
        }else if ( filename.startsWith(DATABASE_BACKUP_PREFIX) && filename.endsWith(DATABASE_BACKUP_SUFFIX)) {
        	backuppackage = true;
        }else if (filename.startsWith(ITSO_TRUSTSTORE_PREFIX) && filename.endsWith(ITSO_TRUSTSTORE_SUFFIX)) {
        	itsotrust = true;
        }else if ( filename.endsWith(CSV_FILE_SUFFIX)) {
            csvfile = true;
        }
        else if (filename.endsWith(TIMESTAMP_SUFFIX) || filename.endsWith(POKEABLE_SUFFIX) || filename.endsWith(ICS_SUFFIX)) {
        	 configuration = true;
        }
        
		// Log packages need Administrator or UserAdministrator. License, backup, trust store and
		// configuration files need Administrator. Csv files get no role check here.
		if (((logpackage && !(role instanceof UserAdministrator)) || licensepackage
				|| backuppackage || itsotrust || configuration) && !adminPermission) {
			log.debug(METHOD, "Non-admin user attempted to download package");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
        
        // A name that matches none of the recognised patterns gets not-found rather than
        // forbidden, whatever the user's role.
        if (!logpackage && !licensepackage && !backuppackage && !csvfile && !itsotrust && !configuration){
        	log.debug(METHOD, "User attempted to download a file that was not a log package or a csv file");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
        }
		
		// Configuration files keep this path, which is relative to the working directory. Log
		// packages always come from the diagnostics path and trust stores from
		// ITSO_TRUSTSTORE_FULL_DIR. For export and backup files, the requested directory is only
		// the fallback when the property is absent.
		String fullpath = dir + File.separator + filename;
		
		// Get the absolute path to the file that the browser has requested
        //if it is a log package request from front end, get the full name of the file which 
		// depends on the select directory during the generation.
		//if it is a license package or a csv file request from front end,
		// then read and get the export path from the properties file
		
        if(logpackage){
        	fullpath = CSMSystem.getDiagnosticsManager().getDiagnosticsPath()+ File.separator +filename;
        }else if(licensepackage || csvfile){
        	fullpath = getProperty("db.export.path", dir)+ File.separator +filename;
        }else if(backuppackage){
        	fullpath = getProperty("db.backup.location", dir)+ File.separator +filename;
        }else if(itsotrust){
        	fullpath = ITSO_TRUSTSTORE_FULL_DIR+ File.separator +filename;
        }
        
		File f = new File(fullpath).getAbsoluteFile();
		if (!f.exists()) {
			log.debug(METHOD, "The requested file " + fullpath + " does not exist.");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
        // The content type follows the suffix. ".jar" gets application/jar, ".zip" (license and
        // backup) gets application/zip, and everything else, including ".jks" and configuration
        // files, gets text/csv.
        if ( filename.endsWith(LOG_PACKAGE_SUFFIX)) {
        	resp.setContentType("application/jar");
        }else if(filename.endsWith(ZIP_SUFFIX)){
        	resp.setContentType("application/zip");
        }else{
        	resp.setContentType("text/csv");
        }
        
		FileInputStream fis = null;
		ServletOutputStream sos = null;
		try {
            fis = new FileInputStream(f);
            byte[] buffer = new byte[1000];
            sos = resp.getOutputStream();

            boolean eof = false;
            while (!eof) {
                // read returns -1 at end of file. A zero count writes nothing and the loop
                // continues.
                int i = fis.read(buffer);
                if (i < 0) {
                    eof = true;
                } else {
                    sos.write(buffer, 0, i);
                }
            }
            resp.flushBuffer();
        }
        catch (IOException e) {
			log.error(METHOD, "There was an Exception.", e);
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException e1) {
					log.error(METHOD, "IOException closing the InputStream", e1);
				}
			}
			if (null != sos) {
				try {
					sos.close();
				}
				catch (IOException e2) {
					log.error(METHOD, "IOException closing the OutputStream",
							e2);
				}
			}
		}
    }
}
