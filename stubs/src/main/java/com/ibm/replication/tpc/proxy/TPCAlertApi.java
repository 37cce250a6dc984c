// Stand-in for com.ibm.replication.tpc.proxy.TPCAlertApi, the client of the outside alert data
// server: publishTPCAlert writes the alert as "name=value" text lines to the given host and port
// and reports whether that worked; the resource and condition codes are plain constants.
package com.ibm.replication.tpc.proxy;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import com.tivoli.snmp.SnmpTrap;

public class TPCAlertApi {

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    public static short getResRmServer() {
        return 1;
    }

    public static short getResRmSession() {
        return 2;
    }

    public static short getResRmSubsystem() {
        return 3;
    }

    public static short getResPath() {
        return 4;
    }

    public static short getRmSessionStateChange() {
        return 1;
    }

    public static short getRmMgmtServerStateChange() {
        return 2;
    }

    public static short getRmConfigChange() {
        return 3;
    }

    public static short getRmCommunicationFailure() {
        return 4;
    }

    public static short getRmSuspendEventNotify() {
        return 5;
    }

    /**
     * Sends one alert to the data server at host:port.
     *
     * @return true when the alert was delivered, false when the server could not be reached
     */
    public static boolean publishTPCAlert(String server, String resource, short resourceType, short condition,
            SnmpTrap trap, String tecClass, Hashtable<String, Object> tecAttributes, String msgText,
            String host, int port) {
        if (host == null || port <= 0) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write("server=" + server + "\n");
            out.write("resource=" + resource + "\n");
            out.write("resourceType=" + resourceType + "\n");
            out.write("condition=" + condition + "\n");
            out.write("specificTrap=" + (trap == null ? "" : String.valueOf(trap.specificTrap)) + "\n");
            out.write("tecClass=" + tecClass + "\n");
            if (tecAttributes != null) {
                for (Map.Entry<String, Object> att : tecAttributes.entrySet()) {
                    out.write("tec." + att.getKey() + "=" + att.getValue() + "\n");
                }
            }
            out.write("message=" + String.valueOf(msgText).replace("\n", "\\n") + "\n\n");
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
