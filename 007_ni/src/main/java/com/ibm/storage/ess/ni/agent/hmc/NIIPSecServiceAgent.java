package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.util.NIProcessUtil;

import java.io.File;

/**
 * The IPSec service of the HMC: the IPSec daemons, asked with the OS command ipsec, and the
 * connections defined for the HMC in /etc/ipsec.d/hmc_conns (one file each); the remote support
 * VPN defines its connection under the name "vpn".
 */
public final class NIIPSecServiceAgent {
    private static final String IPSEC = "ipsec";
    private static final File CONNECTIONS_DIR = new File("/etc/ipsec.d/hmc_conns");

    private NIIPSecServiceAgent() {
    }

    public static boolean isIPSecDaemonRunning() {
        return NIProcessUtil.runAndGetExitCode(IPSEC, new String[] { "status" }, null, null) == 0;
    }

    /** How many IPSec connections are defined for the HMC. */
    public static int getConnectionCount() {
        String[] connections = CONNECTIONS_DIR.list();
        return connections == null ? 0 : connections.length;
    }

    /** Whether the remote support VPN has its connection up on the daemons. */
    public static boolean isIPSecDaemonUsedByVPN() {
        return isIPSecDaemonRunning()
                && NIProcessUtil.runAndGetExitCode(IPSEC, new String[] { "status", "vpn" }, null, null) == 0;
    }

    public static void stopIPSecDaemons() {
        NIProcessUtil.runAndGetExitCode(IPSEC, new String[] { "stop" }, null, null);
    }
}
