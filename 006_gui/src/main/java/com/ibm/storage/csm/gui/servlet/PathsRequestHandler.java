/*
 * Serves the ESS path pages. The overview, details and port pairing reads take a result from the
 * hardware manager or system, store its XML data and long message under ${data} and ${message} in
 * the caller's inserts, and format Response.xml. The path handlers require srcLSS and tgtLSS, turn
 * the optional srcPorts and tgtPorts into int arrays with getPorts, and return the string the
 * called service gives. A missing required argument returns getErrorMessage with a message id, and
 * nothing is called.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Handles the requests of the ESS path pages. Overviews and details are answered in
 * Response.xml; path commands and the port pairing update are queued and return the command
 * identifier.
 */
public class PathsRequestHandler extends AbstractRequestHandler {

    public String getPathOverview(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // Reads no request arguments and passes no client.
        GUIXMLResult result = hwManager.getPathOverviewsAsXML();

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    public String getPathDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String storageSystemName = getArg(parms, "storageSystemName");
        // Without the system name, IWNG5002E is returned before the hardware manager is asked.
        if (storageSystemName == null) {
            return getErrorMessage("IWNG5002E", null, client, "getPathDetails()");
        }

        GUIXMLResult result = hwManager.getPathDetailsAsXML(client, storageSystemName);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    public String getCandidatePaths(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String srcLss = getArg(parms, "srcLSS");
        String tgtLss = getArg(parms, "tgtLSS");
        // Both LSS arguments are required; type only names the command in the error message.
        if (srcLss == null || tgtLss == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "getCandidatePaths()");
        }
        // The pathing information is gathered by a query task; its result is read with cmd=query.
        return hwManager.getPathingInfo(client, srcLss, tgtLss);
    }

    public String paths(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String srcLss = getArg(parms, "srcLSS");
        String tgtLss = getArg(parms, "tgtLSS");
        if (srcLss == null || tgtLss == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "paths()");
        }
        // Absent or blank port arguments reach system as empty arrays, not null.
        return system.runPathsCommand(client, srcLss, getPorts(parms, "srcPorts"), tgtLss, getPorts(parms, "tgtPorts"));
    }

    public String removePath(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String srcLss = getArg(parms, "srcLSS");
        String tgtLss = getArg(parms, "tgtLSS");
        // The argument rules are the same as in paths, including the empty port arrays.
        if (srcLss == null || tgtLss == null) {
            return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "removePath()");
        }
        return system.removePath(client, srcLss, getPorts(parms, "srcPorts"), tgtLss, getPorts(parms, "tgtPorts"));
    }

    public String getPortPairingCSV(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.getPortPairingCSV(client);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    public String setPortPairingCSV(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        // The content is optional: the decoded text, or "", goes to system, and URLDecoder turns
        // '+' into a space.
        String origin = getArg(parms, "content");
        // As with the server properties, missing content is sent as the empty string.
        String content = (origin == null) ? "" : URLDecoder.decode(origin, "utf-8");
        return system.setPortPairingCSV(client, content);
    }

    /**
     * Returns the comma-separated port numbers of the named argument; a missing or empty argument
     * gives no ports.
     */
    private static int[] getPorts(Map<String, String[]> parms, String name) {
        String value = getArg(parms, name);
        // trim makes a blank value such as " " also give no ports.
        if (value == null || value.trim().isEmpty()) {
            return new int[0];
        }
        // Each item is trimmed before parsing, e.g. "1, 2 ,3" gives {1, 2, 3}. split drops
        // trailing empty items, so "1,2," gives {1, 2}.
        String[] items = value.split(",");
        int[] ports = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // A non-number, or an empty middle item as in "1,,2", throws NumberFormatException out
            // of the handler.
            ports[i] = Integer.parseInt(items[i].trim());
        }
        return ports;
    }
}
