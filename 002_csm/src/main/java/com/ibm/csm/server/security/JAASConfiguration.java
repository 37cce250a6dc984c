package com.ibm.csm.server.security;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Class JAASConfiguration encapsulates the applicationConfigurationEntry data
 * for the CSM configuration file. There is one config entry per login module declared
 * in the configuration file.
 *
 */
public final class JAASConfiguration extends Configuration {

    /* *******************************************************************************
     *  Initialize
     * *******************************************************************************/
    private Hashtable<String, ArrayList<AppConfigurationEntry>> applicationConfigurationEntries
                                                  = new Hashtable<String, ArrayList<AppConfigurationEntry>>();

    private static final String DEFAULT_CONFIG_FILE = "properties/csm.conf";
    private String              configurationFile = CSMConfiguration.get(
                                                                           "security.configfile", 
                                                                           DEFAULT_CONFIG_FILE);
    
    private static final String DEBUG_KEY = JAASConfiguration.class.getName()+".debug";
    private boolean debug = CSMConfiguration.get(DEBUG_KEY, false);
    private static String osname  = System.getProperty("os.name","none");
    private boolean useSAFLocal;
    

    /* *******************************************************************************
     *  Constructor
     * *******************************************************************************/
    /**
     * Constructs a newly allocated JAASConfiguration object and parses the configuration
     * file to populate it's internal list of applicationConfigurationEntries
     */
    public JAASConfiguration() {
        parseConfigurationFile();
    }

    /* *******************************************************************************
     *  Overridden Methods
     * *******************************************************************************/
    /**
     * Retrieve the AppConfigurationEntries for the specified <i>applicationName</i>.
     * If no entry is found then the default entries are returned.
     * 
     * @param applicationName The name of the application requesting its config information
     * @return AppConfigurationEntry[] The configuration entries for the specified name
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry (  String applicationName  ) {
        ArrayList<AppConfigurationEntry> entryInfo = applicationConfigurationEntries.get(applicationName);
        
        if ( entryInfo == null ) {
            return getDefaultAppConfigurationEntries();
        }
        
        AppConfigurationEntry[] entries = entryInfo.toArray(new AppConfigurationEntry[entryInfo.size()]);
        if ( debug ) {
            String newline = System.getProperty("line.separator", "\n");
            StringBuffer debugText = new StringBuffer("AppConfigurationEntries for ").append(applicationName).append(" {").append(newline);
            for ( int i=0; i < entries.length; i++ ) {
                debugText.append("\t").append("LoginModule: ").append(entries[i].getLoginModuleName())
                         .append(", ").append(entries[i].getControlFlag()).append(newline);
            }
            debugText.append("}");
            
            Log.debug(this, "getAppConfigurationEntry(String)", debugText.toString());
        }
        
        return entries;
    }

    @Override
    public void refresh() {
        applicationConfigurationEntries.clear();
        parseConfigurationFile();
    }

    /* *******************************************************************************
     *  Instance Methods
     * *******************************************************************************/
    /**
     * This method parses the configuration file into the internal list of 
     * application configuration entries. All subsequent calls to 
     * getApplicationConfigurationEntries will return the newly parsed information.
     * <p>
     * If errors are encountered in locating the file or reading from it, lookups
     * fall back to the default entries.
     */
    private final void parseConfigurationFile() {
        final String METHOD = "parseConfigurationFile";
        if(debug) {
            Log.entry(this, METHOD);
        }
        BufferedReader in = null;
        
        try {
            FileInputStream fr = new FileInputStream(new File(configurationFile));
            InputStreamReader isr = null;
            if(osname.equalsIgnoreCase("z/OS")){
                //platform is zOS read file in as IBM1047 to get conf EBCDIC value
                isr = new InputStreamReader(fr,Charset.forName("IBM1047"));
                if(debug){
                    Log.debug(this, METHOD, "on zos "+isr.getEncoding());
                }
            }else{
                //want this file to read in as ANSI so platform doesnt read it in as UTF8
                isr = new InputStreamReader(fr,"Cp1252");
                if(debug) {
                    Log.debug(this, METHOD, "on open "+isr.getEncoding());
                }
            }
            in = new BufferedReader(isr);
            String line = "";
            StringBuffer entry = new StringBuffer();
            
            while ( (line = in.readLine()) != null ) {
                String testLine = line;
                if(debug) {
                    Log.debug(this, METHOD, "line read in: "+line);
                }
                                
                if ( testLine.trim().equalsIgnoreCase("") || testLine.trim().startsWith("//") ) {
                    continue;   // skip lines with no data, or start with a comment
                } 
                
                entry.append("\n").append(line);
                
                if ( line.indexOf("};") >= 0 ) {
                    createEntry(entry);
                    entry = new StringBuffer();
                } // end if ( line.indexOf("};" ) >= 0 )
                
            } // end while
        } catch( FileNotFoundException fnfe ) {
            Log.warning(this, "parseConfigurationData", "Unable to locate security configuration file: " + configurationFile);
            getDefaultAppConfigurationEntries();
        } catch( IOException ioe ) {
            Log.trace(this, "parseConfigurationData", "Error reading from file: " + configurationFile);
            Log.exception(this, "parseConfigurationData", ioe);
            getDefaultAppConfigurationEntries();
        } finally {
            if ( in != null ) {
                try { in.close(); } catch (IOException e ) { Log.exception(this, "parseConfigurationData", e); }
            }
        }
        
        if(debug) {
            Log.exit(this, METHOD);
        }
    }

    /**
     * The CreateEntry method will convert an application entry into its component parts
     * and generate the equivalent Java Config Element.
     * 
     * @param entry The configuration data element to encapsulate
     */
    private void createEntry( StringBuffer entry ) {
        String appConfigurationString = entry.toString();
        
        // strip out block comments
        appConfigurationString = appConfigurationString.replaceAll("(?s)(/\\*.*?\\*/)", "");
        
        StringTokenizer parser = new StringTokenizer(appConfigurationString, "{;}");
        ArrayList<AppConfigurationEntry> appConfigEntries = new ArrayList<AppConfigurationEntry>();

        // token 1 is the application name
        String entryName = parser.nextToken().trim();
        
        while ( parser.hasMoreTokens() ) {
            String loginModuleEntry = parser.nextToken().trim();
            
            if ( "".equalsIgnoreCase(loginModuleEntry) ) {
                continue;   // skip empty entries
            }
            
            StringTokenizer loginModuleTokenizer = new StringTokenizer(loginModuleEntry, " \t");
            
            // token 1 is the classname of the login module
            String classname = loginModuleTokenizer.nextToken().trim();
            
            // token 2 is the control flag (required, optional, requisite, sufficient)
            String controlFlag = loginModuleTokenizer.nextToken().trim();
            AppConfigurationEntry.LoginModuleControlFlag flag = setControlLogic(controlFlag);
            
            Hashtable<String, String> params = new Hashtable<String, String>();
            
            // any other tokens are in format <key>=<value> & are stored in the options
            while (loginModuleTokenizer.hasMoreTokens()) {
                String keyValuePair = loginModuleTokenizer.nextToken().trim();
                if (keyValuePair.length() == 0) {
                    continue;
                }
                String[] keyValue = keyValuePair.split("=", 2);
                if (keyValue.length > 1) {
                    // strip out any trailing commas from value
                    if (keyValue[1].endsWith(",")) {
                        keyValue[1] = keyValue[1].substring(0, keyValue[1].length() - 1);
                    }
                    if (keyValue[1].startsWith("\"")) { // multi token data
                        while (loginModuleTokenizer.hasMoreTokens() && !keyValue[1].endsWith("\"")) {
                            String nextToken = loginModuleTokenizer.nextToken();
                            keyValue[1] = keyValue[1] + " " + nextToken;
                        }
                    }
                    if (keyValue[1].startsWith("\"") && keyValue[1].endsWith("\"")) {
                        keyValue[1] = keyValue[1].substring(1, keyValue[1].length() - 1);
                    }
                    params.put(keyValue[0], keyValue[1]);
                } else {        // param displayed without a value i.e. debug
                    params.put(keyValue[0], "true");
                }
            }
            
            classname = getLegacyModuleLoginName(classname);
            
            AppConfigurationEntry applicationConfigurationEntry 
                = new AppConfigurationEntry(classname, flag, params);
            appConfigEntries.add(applicationConfigurationEntry);
            
        } // end while (parser.hasMoreTokens())
        
        applicationConfigurationEntries.put(entryName, appConfigEntries);
    }

    private void createSingleEntry( String      entryName, 
                                    String      secClassname, 
                                    String      controlFlag, 
                                    Hashtable<String,String> params ) {
        
        String classname = getLegacyModuleLoginName(secClassname);
        AppConfigurationEntry.LoginModuleControlFlag flag = setControlLogic(controlFlag);

        ArrayList<AppConfigurationEntry> appConfigEntries = new ArrayList<AppConfigurationEntry>();

        AppConfigurationEntry applicationConfigurationEntry 
            = new AppConfigurationEntry( classname, flag, params);
        appConfigEntries.add(applicationConfigurationEntry);
        applicationConfigurationEntries.put(entryName, appConfigEntries);
    }
    
    private AppConfigurationEntry.LoginModuleControlFlag setControlLogic(String controlFlag) {
        AppConfigurationEntry.LoginModuleControlFlag flag = null;
        if ("required".equalsIgnoreCase(controlFlag)) {
            flag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        } else if ("requisite".equalsIgnoreCase(controlFlag)) {
            flag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
        } else if ("sufficient".equalsIgnoreCase(controlFlag)) {
            flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
        } else {
            flag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
        }
        
        return flag;
    }
    
    /**
     * Utility method used to convert legacy security module login name with appropriate class.
     * @param classname the login module name as given in the configuration file
     * @return the name of the login module class to use
     */
    private String getLegacyModuleLoginName(String classname) {
        if("com.ibm.csm.server.security.WebSphereUserRegistry".equals(classname)) {
            return WebSphereLoginModule.class.getCanonicalName();
        }
        if("com.ibm.csm.server.security.LTPALoginModule".equals(classname)) {
            return WebSphereLoginModule.class.getCanonicalName();
        }
        if("com.ibm.csm.server.security.DisabledUserRegistry".equals(classname)) {
            return UserNameOnlyLoginModule.class.getCanonicalName();
        }
        
        return classname;
    }

    /**
     * If no application configuration entry exists the expected 
     * AppConfiguationEntries are built and returned.
     *  
     * @return AppConfigurationEntry[]
     */
    private final AppConfigurationEntry[] getDefaultAppConfigurationEntries() {
        final String METHOD = "getDefaultAppConfigurationEntries";
        
        // Certificate Validation has priority over SAF, SAF over username / password
        AppConfigurationEntry certificateLoginModule = new AppConfigurationEntry(
                                                        "com.ibm.csm.server.security.CertificateLoginModule", 
                                                        AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                                                        new Hashtable<String,String>());

        AppConfigurationEntry safLoginModule = null;

        AppConfigurationEntry usernameOnlyLoginModule = new AppConfigurationEntry(
                                                                "com.ibm.csm.server.security.UserNameOnlyLoginModule", 
                                                                AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                                                                new Hashtable<String,String>());
                                                        
        AppConfigurationEntry usernamePasswordLoginModule = new AppConfigurationEntry(
                                                                "com.ibm.csm.server.security.WebSphereLoginModule", 
                                                                AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                                                                new Hashtable<String,String>());
        
           
        if(debug) {
            Log.debug(this, METHOD, "is Z "+SystemUtils.isZOS()+" useSaf "+useSAFLocal);
        }      
        //Only want to add this login module if running on zOS can we use safRacf login module
        if(SystemUtils.isZOS() && useSAFLocal){
            if(debug) {
                Log.info(this, METHOD, "Adding login module for SAF");
            }
            safLoginModule = new AppConfigurationEntry(
                    "com.ibm.csm.server.security.SAFLoginModule", 
                    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                    new Hashtable<String,String>());
            return new AppConfigurationEntry[] { certificateLoginModule, safLoginModule, usernamePasswordLoginModule };
        }
        return new AppConfigurationEntry[] {certificateLoginModule, usernamePasswordLoginModule};
    }
    
    public final void setUseSAF(boolean useSAF) {
        String METHOD = "setUseSAF";
        useSAFLocal = useSAF;
        if(debug){
            Log.trace(this, METHOD, "Using SAF "+useSAF);
        }
    }
    
}
