/*
 * Turns GUI request parameters into calls on the shared `system` back end for users, groups,
 * session access rights and LDAP settings. Most public methods read named arguments with getArg,
 * check the required ones in a fixed order, and return a coded error from getErrorMessage for the
 * first one that is null. Queries put the result's XML data and long message into `inserts` under
 * ${data} and ${message` and render Response.xml through `xformat`. Most changing calls instead
 * return the result's XML data directly and log it as a command identifier. The LDAP test and save
 * paths share makeLDAPConfiguration and then makeCertificateFile, in that order, because the
 * certificate step can switch SSL on in the configuration the first one built.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.RawLDAPConfiguration;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.table.AllSessionsTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.User;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AccessRequestHandler extends AbstractRequestHandler {

    // LDAP Config Parameters
    private static final String LDAP_SSL_ENABLED   = "ssl";

    /**
     * Searches users and groups that match `filter` and renders at most `max` of them into
     * Response.xml. A `max` that is not an integer or is negative gives IWNG5030E;
     * Integer.parseInt also throws NumberFormatException on null, so a null `max` gives the same
     * error. This check runs before the filter check, so a bad `max` is reported ahead of a
     * missing filter.
     */
    public String getUsersAndGroups(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = null;
        String filter = EncodingUtils.asciiToUnicode(getArg(parms, "filter"));
        int max = 0;
        try
        {
        max =  Integer.parseInt(getArg(parms, "max"));
        }
        catch(NumberFormatException nfe){//parameter is not an integer
            return getErrorMessage("IWNG5030E", null, client, "getUsersAndGroups");
        }

        if(max<0)
            return getErrorMessage("IWNG5030E", null, client, "getUsersAndGroups");

        if (filter == null)
            return getErrorMessage("IWNG5023E", null, client, "getUsersAndGroups");
        // Zero means no limit was chosen, so the default of 50 applies: max=0 searches for up to
        // 50 entries, while max=10 is passed on unchanged.
        if (max == 0)
            max = 50;

        log.debug("getUsersAndGroups", "getting Users and groups with filter " + filter);
        result = system.getUsersAndGroups(client, filter, max);
        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * With a userName, the group flag is required and only that user's or group's session access
     * is queried. Without a userName, the one-argument overload is called instead.
     */
    public String getSessionsUserAccess(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = null;
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String group = getArg(parms, "group");
        if (userName != null) {
            log.debug("getSessionsUserAccess --> ", "User name = " + userName);
            if (group == null)
                return getErrorMessage("IWNG6008E", null, client, "getSessionsUserAccess");
            int type;
            // Same mapping as getUserAccess and setUserAccessRights: "yes" in any case gives type
            // 1 and any other value gives 0, so "YES" → 1 while "no" or "true" → 0.
            if (group.equalsIgnoreCase("yes"))
                type = 1;
            else
                type = 0;
            result = system.getSessionsUserAccess(client, userName, type);
        } else {
            log.debug("getSessionsUserAccess --> ", "No User name");
            result = system.getSessionsUserAccess(client);
        }
        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * The table identifiers and accessLevel go to the back end as plain strings. The first missing
     * value among sessionTable, userTable and accessLevel decides the error code.
     * allSessionsManaged is not checked and may be null.
     */
    public String setAccessRights(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String sessionTable = getArg(parms, "sessionTable");
        String userTable = getArg(parms, "userTable");
        String accessLevel = getArg(parms, "accessLevel");
        String allSessionsManaged = getArg(parms, "allSessionsManaged");

        if (sessionTable == null)
            return getErrorMessage("IWNG6009E", null, client, "setAccessRights");
        if (userTable == null)
            return getErrorMessage("IWNG6010E", null, client, "setAccessRights");
        if (accessLevel == null)
            return getErrorMessage("IWNG6011E", null, client, "setAccessRights");
        // The XML data is returned as the whole response body, not wrapped in Response.xml.
        String commandIdentifier = system.setAccessRights(client, accessLevel, userTable, sessionTable, allSessionsManaged).getXMLData();
        log.info("setAccessRights()", "Setting Access Rights, command identifier is " + commandIdentifier);
        return commandIdentifier;
    }

    /**
     * Checks userName, group, sessionTable and accessLevel in that order. It wraps the name in a
     * User whose type follows the same "yes" → 1, else 0 rule used for group lookups.
     */
    public String setUserAccessRights(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String sessionTable = getArg(parms, "sessionTable");
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String accessLevel = getArg(parms, "accessLevel");
        String group = getArg(parms, "group");
        String allSessionsManaged = getArg(parms, "allSessionsManaged");
        if (userName == null)
            return getErrorMessage("IWNG6007E", null, client, "setUserAccessRights");
        if (group == null)
            return getErrorMessage("IWNG6008E", null, client, "setUserAccessRights");
        if (sessionTable == null)
            return getErrorMessage("IWNG6009E", null, client, "setUserAccessRights");
        if (accessLevel == null)
            return getErrorMessage("IWNG6011E", null, client, "setUserAccessRights");
        User user;
        if (group.equalsIgnoreCase("yes")) {
            user = new User(userName, 1);
        } else {
            user = new User(userName, 0);
        }
        String commandIdentifier = system.setUserAccessRights(client, accessLevel, user, sessionTable, allSessionsManaged).getXMLData();

        log.info("setUserAccessRights()", "Setting User Access Rights, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Builds a role object from accessLevel and creates the user with it. The password is passed
     * as received, without asciiToUnicode, unlike the user name.
     */
    public String createUser(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String username = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String accessLevel = getArg(parms, "accessLevel");
        String password = getArg(parms, "password");
        String sessionTable = getArg(parms, "sessionTable");
        String allSessionsManaged = getArg(parms, "allSessionsManaged");
        if (username == null)
            return getErrorMessage("IWNG6007E", null, client, "createUser");
        if (password == null)
            return getErrorMessage("IWNG6016E", null, client, "createUser");
        if (accessLevel == null)
            return getErrorMessage("IWNG6011E", null, client, "createUser");
        if (sessionTable == null)
            return getErrorMessage("IWNG6009E", null, client, "createUser");
        // The cached table must be an AllSessionsTable whose selected rows link Session objects;
        // otherwise the casts throw. The session names are collected for every role, but only the
        // Operator branch uses them.
        AllSessionsTable sTable = (AllSessionsTable) CachedTableManager.getInstance().getCachedTable(sessionTable);
        Row rows[] = sTable.getSelectedRows();
        String[] sessions = new String[rows.length];
        for (int i = 0; i < rows.length; i++)
            sessions[i] = ((Session) rows[i].getLinkedObject()).getSessionName();
        Object o;
        // accessLevel is matched against four names, ignoring case. Any other value returns
        // IWNG6017E before any user is created.
        if (accessLevel.equalsIgnoreCase("Administrator")) {
            o = new Administrator();
        } else if (accessLevel.equalsIgnoreCase("Operator")) {
            // The configuration flag defaults to true. When it is false, null is passed in place
            // of the default operator actions.
            boolean newDefaultOperatorActions = CSMConfiguration.get("com.ibm.csm.new.operator.actions", true);
            String opActions[] = SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS;
            if (!newDefaultOperatorActions){
                opActions = null;
            }
            // Only the exact, case-sensitive text "true" makes an operator over all sessions, and
            // the selected names are then ignored. Anything else limits the operator to the
            // sessions selected in the table.
            if ("true".equals(allSessionsManaged)) {
                o = new SessionOperator(true, opActions);
            } else {
            o = new SessionOperator(sessions, opActions);
            }
        } else if (accessLevel.equalsIgnoreCase("Monitor")) {
            o = new Monitor();
        } else if (accessLevel.equalsIgnoreCase("UserAdministrator")) {
            o = new UserAdministrator();
        } else
            return getErrorMessage("IWNG6017E", null, client, "createUser");
        // The cast is needed because `o` is declared as Object.
        String commandIdentifier = system.createUser(client, username, password, (CSMUserRole) o).getXMLData();

        log.info("createUser()", "Creating a new user, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * A missing current password and a missing new password both report IWNG6016E, so the code
     * alone does not tell which one was absent.
     */
    public String changePassword(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String username = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String currPassword = getArg(parms, "currPassword");
        String newPassword = getArg(parms, "newPassword");
        if (username == null)
            return getErrorMessage("IWNG6007E", null, client, "changePassword");
        if (currPassword == null)
            return getErrorMessage("IWNG6016E", null, client, "changePassword");
        if (newPassword == null)
            return getErrorMessage("IWNG6016E", null, client, "changePassword");

        String commandIdentifier = system.changePassword(client, username, currPassword, newPassword).getXMLData();
        log.info("changePassword()", "Changing password, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Unlike getSessionsUserAccess, a userName is required here, and the back-end query is made
     * without the client argument.
     */
    public String getUserAccess(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String group = getArg(parms, "group");
        if (userName == null)
            return getErrorMessage("IWNG6007E", null, client, "getUserAccess");

        if (group == null)
            return getErrorMessage("IWNG6008E", null, client, "getUserAccess");
        int type;
        if (group.equalsIgnoreCase("yes"))
            type = 1;
        else
            type = 0;
        GUIXMLResult result = system.getUserAccess(userName, type);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    public String getDefinedUsers(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.getDefinedUsers(client);
        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * The group flag is passed through as the raw string, not mapped to 0 or 1 as in the lookup
     * methods.
     */
    public String removeUserAccess(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String group = getArg(parms, "group");
        if (userName == null)
            return getErrorMessage("IWNG6007E", null, client, "removeUserAccess");
        if (group == null)
            return getErrorMessage("IWNG6008E", null, client, "removeUserAccess");
        String commandIdentifier = system.removeUserAccess(client, userName, group).getXMLData();
        log.info("removeUserAccess()", "Removing User Access Rights, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * No parameter is checked. Both values go through asciiToUnicode and reach the back end as
     * they are, which includes a null if one is missing.
     */
    public String deleteUser(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        String userName = EncodingUtils.asciiToUnicode(getArg(parms, "userName"));
        String isGroup = EncodingUtils.asciiToUnicode(getArg(parms, "isGroup"));
        String commandIdentifier = system.deleteUser(client, userName, isGroup).getXMLData();
        log.info("deleteUser()", "Deleting user, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    public String getLDAPConfig(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.getLdapConfig(client);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Builds the configuration and certificate exactly as setLDAPConfig does, but asks the back
     * end only to test them. It also exposes result.toString() under ${detail} next to the usual
     * data and message.
     */
    public String testLDAPConfig(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
    	String sslFile =  getArg(parms, "sslFile");
    	LDAPConfiguration ldapConfig = makeLDAPConfiguration(parms, additionalArgs);
    	// Must run after makeLDAPConfiguration, because a certificate switches SSL on in the
    	// object just built.
    	byte[] cert = makeCertificateFile(ldapConfig, sslFile);
        GUIXMLResult result = system.testLDAPConfig(client, ldapConfig, cert);
        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        String msgStr = result.toString();
        inserts.put("${detail}", msgStr );
        
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Returns the back end's string directly rather than rendering Response.xml.
     */
    public String setLDAPConfig(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
    	String sslFile =  getArg(parms, "sslFile");
    	LDAPConfiguration ldapConfig = makeLDAPConfiguration(parms, additionalArgs);
    	byte[] cert = makeCertificateFile(ldapConfig, sslFile);
    	return system.saveLDAPConfig(client, ldapConfig, cert);
    }
    
    
    /**
     * Works in two modes. In advanced mode, rawXml is URL-decoded as UTF-8 and wrapped as a
     * RawLDAPConfiguration. In the other mode, the method picks Active Directory or plain LDAP,
     * decodes baseDN, bindDN and the password, and adds one host per entry of the "%%"-separated
     * hosts parameter.
     */
    private LDAPConfiguration makeLDAPConfiguration(Map<String, String[]> parms, String additionalArgs) throws Exception
    {
    	final boolean activeDirectory = "true".equals(getArg(parms, "activeDirectory"));
        String baseDN =  getArg(parms, "baseDN");
        String bindDN = getArg(parms, "bindDN");
        String password = getArg(parms,"password");
        final boolean ssl = "true".equals(getArg(parms, LDAP_SSL_ENABLED));
        final boolean advanced = "true".equals(getArg(parms, "advanced"));
    	log.info("makeLDAPConfiguration()", "active directory " + activeDirectory);
        String[] hostPairs = null;
        LDAPConfiguration ldapConfig = new LDAPConfiguration();
        if (advanced){
        	// If decoding the rawXml parameter fails with UnsupportedEncodingException, rawXml
        	// stays empty. Parser and transformer exceptions are not caught and leave the method.
        	String rawXml = "";
            try{
				rawXml = URLDecoder.decode(getArg(parms, "rawXml"), "utf-8");
				
				// A non-empty password is decoded and written into the XML. Otherwise the decoded
				// XML is used unchanged, including any bindPassword it already holds.
				if (null != password && !password.isEmpty()){
					password = URLDecoder.decode(password, "utf-8");
					
					// Set or replace the bindPassword attribute on every ldapRegistry element
	               	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// This parser feature makes the parse fail for any document that contains a
					// DOCTYPE declaration. Together with entity expansion turned off, this stops
					// the raw XML from pulling in DTDs or entity definitions.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document xmlDoc = builder.parse(new InputSource(new StringReader(rawXml)));
		            NodeList nodes = xmlDoc.getElementsByTagName("ldapRegistry");
		            for (int i = 0; i < nodes.getLength(); i++)
		            {
		            	// An existing attribute is overwritten in place; otherwise it is added.
		            	// Either way, each ldapRegistry element ends with one bindPassword equal
		            	// to the decoded password.
		            	Node passwordNode = nodes.item(i).getAttributes().getNamedItem("bindPassword");
		            	if (passwordNode == null)
		            	{
		            		((Element)(nodes.item(i))).setAttribute("bindPassword", password);
		            	}
		            	else
		            	{
		            		passwordNode.setNodeValue(password);
		            	}
		            }
		            
		            StringWriter sw = new StringWriter();
		            // The no-argument newTransformer is an identity transform. It serialises the
		            // edited DOM back to text, which replaces rawXml.
		            Transformer xformer = TransformerFactory.newInstance().newTransformer();
		            xformer.transform(new DOMSource(xmlDoc), new StreamResult(sw));
		            
		            rawXml = sw.toString();
				}
			} catch (UnsupportedEncodingException e) {
			}            
            RawLDAPConfiguration rawLdapConfig = new RawLDAPConfiguration(rawXml);
            // In advanced mode, SSL here comes only from the ssl parameter. makeCertificateFile
            // may still force it on afterwards.
            rawLdapConfig.setSsl(ssl);
            return rawLdapConfig;
        }
        // Both branches split `hosts` on "%%" the same way and differ only in the directory mode.
        // The value must be present, because split is called on it directly.
        if (activeDirectory){
                                ldapConfig.setActiveDirectory();
                                hostPairs = getArg(parms, "hosts").split("%%");
                        }else{
                                ldapConfig.setLdap();
                                hostPairs = getArg(parms, "hosts").split("%%");
                        }
        // The general catch also absorbs the NullPointerException that URLDecoder.decode throws
        // for a null value. Decoding stops at the first failure: if baseDN is null, bindDN and
        // password keep their still-encoded text.
        try {
        	baseDN = URLDecoder.decode(baseDN, "utf-8");
			bindDN = URLDecoder.decode(bindDN, "utf-8");
			password = URLDecoder.decode(password, "utf-8");            
		} catch (UnsupportedEncodingException e) {
			// Ignore
		} catch (Exception e) {
			// Ignore
		}
        ldapConfig.setBaseDN(baseDN);
        ldapConfig.setBindDN(bindDN);
        ldapConfig.setPassword(password);
        ldapConfig.setSsl(ssl);
        // Each entry must be non-blank and contain "@". It is then URL-decoded and split on "@",
        // with the part before as the host and the part after as the port. For
        // "hostA@389%%hostB@636", addHost is called with ("hostA", 389) and ("hostB", 636).
        // Entries without "@" are skipped. A non-numeric port throws NumberFormatException, which
        // is not caught here.
        for (int i = 0; i < hostPairs.length; i++)
       	{
        	if (null != hostPairs[i] && !"".equals(hostPairs[i].trim()) && hostPairs[i].contains("@"))
        	{
        		try {
					String[] pairs = URLDecoder.decode(hostPairs[i], "utf-8").split("@");
					ldapConfig.addHost(pairs[0], Integer.parseInt(pairs[1]));
				} catch (UnsupportedEncodingException e) {
					// Skip this entry in hostPairs
				}
        	}
       	}
        return ldapConfig;
    }
    
    /**
     * Treats sslFile as base64 certificate content. It returns null when the value is null, blank
     * or the literal "undefined". For any other value it decodes the bytes and, as a side effect,
     * sets SSL on the given configuration.
     */
    private byte[] makeCertificateFile(LDAPConfiguration ldapConfig, String sslFile)
    {
    	byte[] cert = null;
    	if (null != sslFile && !"".equals(sslFile.trim()) && !"undefined".equals(sslFile.trim()))
    	{            		
			ldapConfig.setSsl(true);
			cert = DatatypeConverter.parseBase64Binary(sslFile); 
    	}
		return cert;
    }

    /**
     * Removes the stored LDAP configuration and renders the outcome into Response.xml.
     */
    public String removeLDAPConfig(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
            Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.removeLDAPConfig(client);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

}
