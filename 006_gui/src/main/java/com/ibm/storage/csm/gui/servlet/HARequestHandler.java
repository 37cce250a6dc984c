/*
 * Serves the management server pages, and each handler gets the request parameters, the client and
 * an inserts table. The status and command-check queries take a result from system, store its XML
 * data and long message under ${data} and ${message} in the caller's inserts, and format
 * Response.xml. The other handlers call system directly and return its string, after URL-decoding
 * text arguments as UTF-8. A missing required argument instead returns getErrorMessage with a
 * message id, and system is not called.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Handles the requests of the management server (high availability) pages. The server list is
 * answered in Response.xml; the HA commands are queued and return the command identifier.
 */
public class HARequestHandler extends AbstractRequestHandler {

    public String managementServers(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Reads no request arguments.
        GUIXMLHAResult result = system.getHAStatus();

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    public String checkHACommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // This is the only required argument; without it IWNG5011E is returned with no message
        // inserts.
        String commandName = getArg(parms, "commandName");
        if (commandName == null) {
            return getErrorMessage("IWNG5011E", null, client, "checkHACommand()");
        }

        GUIXMLResult result = system.haCheckCommand(client, commandName);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Uses no request arguments, and the result string comes straight from system.
     */
    public String haReconnect(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        return system.ha_ReconnectServers(client);
    }

    public String haSetStandBy(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // type only names the command in the error message; ip is the one required argument.
        String commandName = getArg(parms, "type");
        String activeServerAddress = getArg(parms, "ip");
        if (activeServerAddress == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "haSetStandBy()");
        }
        // URLDecoder also turns '+' into a space, so a literal plus must arrive encoded as %2B.
        return system.ha_SetServerAsStandby(client, URLDecoder.decode(activeServerAddress, "utf-8"));
    }

    public String haTakeOver(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        return system.ha_Takeover(client);
    }

    public String haDefineStandBy(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        // The same parameters as syncServer; the port is passed on as received.
        String serverAddress = getArg(parms, "ip");
        String userName = getArg(parms, "userName");
        String password = getArg(parms, "password");
        // Unlike the address and credentials, port may be null without stopping the call.
        String port = getArg(parms, "port");
        if (serverAddress == null || userName == null || password == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "haDefineStandBy()");
        }
        // Decoding happens after the null check, so a missing value reaches the error path instead
        // of URLDecoder.
        return system.ha_DefineStandbyServer(client, URLDecoder.decode(serverAddress, "utf-8"),
                URLDecoder.decode(userName, "utf-8"), URLDecoder.decode(password, "utf-8"), port);
    }

    public String haRemoveServer(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        return system.ha_RemoveServer(client);
    }

    public String haRemoveActiveServer(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        return system.ha_RemoveActiveServer(client);
    }
}
