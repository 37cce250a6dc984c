package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.ClientCreationException;
import com.ibm.ess.api.client.ClusterMismatchException;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

/**
 * Tests ESS cluster and HMC connection settings, checks whether a server location mapping already
 * exists under any resolved form of its addresses, and adds ZOS mappings.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager
{
    /**
     * Used as the log source by the static methods, which have no instance to pass.
     */
    public static final String CLASS = ESSManagerImpl.class.getName();

    /*
     * Checks whether the device name provided by the user is already used
     * as the username of a server location mapping.
     */
    private final boolean doesDeviceNameExist(String deviceName)
    {
        // Obtain read lock to prevent mapping being removed while we are in the middle
        // of looking for it.
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();

        try
        {
            // The read lock is held across this lookup so a mapping cannot be removed while it is
            // being searched. Type 8 is the same type that checkHwLocationInDb uses for cluster
            // pairs.
            Collection<ServerLocationMapping> serverLocs = ServerMappingHelper.getServerLocWithUsername(deviceName, (short) 8);

            if (serverLocs!=null && serverLocs.size()>0)
            {
                return true;
            }
        }
        catch (Throwable t)
        {
            HWLog.log.exception(this, "doesDeviceNameExist(String deviceName):Throwable", t);
        }
        finally
        {
            // Always release locks.
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
        }
        // If there is an exception assume the device name does not exist.
        return false;
    }

    /*
     * Tests the connection settings of both clusters.
     */
    private HardwareManager.ConnectionTestWrapper testConnectionSettings(String serverLocation, String c0_name, int c0_port,
        String c0_username, String c0_password, String c1_name, int c1_port, String c1_username, String c1_password)
    {
        // Usernames and passwords are left out of the trace.
        HWLog.log.entry(this, "testConnectionSettings()", new StringBuffer("Entering for serverLocation=").append(serverLocation).append(", c0_name=").append(c0_name).append(", c0_port=").append(c0_port).append(", c1_name=").append(c1_name).append(", c1_port=").append(c1_port).toString());

        ESSAPIClient.TestConnectionResult testResult;
        try
        {
            testResult = ESSAPIClient.testConnectionSettings(c0_name, c0_port, c0_username, c0_password, c1_name, c1_port, c1_username, c1_password);
        }
        catch (ClusterMismatchException ex)
        {
            HWLog.log.exception(this, "testConnectionSettings()", ex);
            ServerMappingResult result = new ServerMappingResult("IWNH1574E", new String[]{c0_name, ex.getCluster0EssName(), c1_name, ex.getCluster1EssName()});
            // A cluster mismatch marks both clusters with state 8, so neither is reported as
            // usable.
            result.setConnectionStates(new int[]{8, 8});
            HWLog.log.exit(this, "testConnectionSettings()", result.toString());
            return new HardwareManager.ConnectionTestWrapper(result);
        }
        catch (ClientCreationException ex)
        {
            HWLog.log.exception(this, "testConnectionSettings()", ex);

            ServerMappingResult result;
            // This matches the library's exact message text, so any change in that wording sends
            // the failure to the generic IWNH1214E branch below.
            if ("ZOS CCW Pipe is disabled due to an unsatisfied link error.  The path to libANTKCCWP.so is incorrect.".equals(ex.getMessage()))
            {
                result = new ServerMappingResult("IWNH1221E", new String[]{c0_name + ":" + c1_name});
            }
            else
            {
                result = new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[]"});
            }
            HWLog.log.exit(this, "testConnectionSettings()", result.toString());
            return new HardwareManager.ConnectionTestWrapper(result);
        }

        int[] connectionCodes = new int[2];

        connectionCodes[0] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(0));
        connectionCodes[1] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(1));

        // If either cluster fails, the whole test fails. Both codes are returned so the caller can
        // tell which cluster failed.
        if (!validConnectionCodeForTestConnection(connectionCodes[0]) || !validConnectionCodeForTestConnection(connectionCodes[1]))
        {
            ServerMappingResult result = new ServerMappingResult("IWNH1560E", new String[]{c0_name, Integer.toString(connectionCodes[0]), c1_name, Integer.toString(connectionCodes[1])});
            result.setConnectionStates(connectionCodes);
            HWLog.log.exit(this, "testConnectionSettings()", result.toString());
            return new HardwareManager.ConnectionTestWrapper(result);
        }

        ServerMappingResult result = new ServerMappingResult(connectionCodes);
        // The configuration from the test is passed on only when both clusters pass.
        HardwareManager.ConnectionTestWrapper wrapper = new HardwareManager.ConnectionTestWrapper(result, testResult.getConfig());
        HWLog.log.exit(this, "testConnectionSettings()", result.toString());
        return wrapper;
    }

    /*
     * Connection codes for testConnection have a more limited set of acceptable
     * values.
     */
    private static boolean validConnectionCodeForTestConnection(int code)
    {
        // Only code 0 is accepted. Any other converted code, including ones that other operations
        // may tolerate, fails the test.
        switch (code)
        {
            case 0:
                return true;
        }
        return false;
    }

    public static final ServerMappingResult testHmcConnectionSettings(String serverLocation, String hmcAddressMain, String username, String password, String hmcAddressSecondary)
    {
        HWLog.log.entry(CLASS, "testHmcConnectionSettings()", new StringBuffer("Entering for serverLocation=").append(serverLocation).append(", hmcAddressMain=").append(hmcAddressMain).append(", hmcAddressSecondary=").append(hmcAddressSecondary).append(", username=").append(username).toString());

        int apiConnectionState;
        try
        {
            apiConnectionState = ESSNIClient.testEssniConnection(hmcAddressMain, hmcAddressSecondary, username, password);
        }
        catch (NoClassDefFoundError ex)
        {
            HWLog.log.exception(CLASS, "testHmcConnectionSettings()", ex);
            ServerMappingResult result = new ServerMappingResult("IWNH0003E", new String[]{ex.getMessage()});
            HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
            return result;
        }
        catch (Throwable ex)
        {
            HWLog.log.exception(CLASS, "testHmcConnectionSettings()", ex);
            ServerMappingResult result = new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[]"});
            HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
            return result;
        }

        int[] connectionCodes = new int[1];

        connectionCodes[0] = ESSHardwareLayer.convertAPIConnectionCode(apiConnectionState);
        // Unlike the cluster test, only a non-zero code is checked here. The message names the
        // location in the same form used for stored HMC mappings.
        if (connectionCodes[0] != 0)
        {
            ServerMappingResult result = new ServerMappingResult("IWNH1650E", new String[]{buildHmcServerLocationString(hmcAddressMain, hmcAddressSecondary), Integer.toString(connectionCodes[0])});
            result.setConnectionStates(connectionCodes);
            HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
            return result;
        }

        // A result with no message and no connection states means success.
        ServerMappingResult result = new ServerMappingResult();
        HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
        return result;
    }

    /*
     * Builds a server location string of the form cluster0:cluster1.
     */
    private static final String buildHwLocation(String cluster0, String cluster1)
    {
        // For cluster0 "a" and cluster1 "b" this gives "a:b". A null cluster1 is appended as
        // "null", while a null cluster0 throws NullPointerException.
        return new StringBuffer(cluster0).append(":").append(cluster1).toString();
    }

    public static final String buildHmcServerLocationString(String hmcAddressMain, String hmcAddressSecondary)
    {
        // This gives "HMC", separator, main, and then separator and secondary. A null or empty
        // secondary is omitted, so a pair with no secondary yields "HMC", separator, main.
        StringBuffer strBuf = new StringBuffer("HMC").append(ESSECConstants.stringSeparator()).append(hmcAddressMain);
        if (hmcAddressSecondary != null && hmcAddressSecondary.length() > 0)
        {
            strBuf.append(ESSECConstants.stringSeparator()).append(hmcAddressSecondary);
        }
        return strBuf.toString();
    }

    private static final boolean checkHwLocationInDb(String cluster0, String cluster1)
    {
        return ServerMappingHelper.getServerLocation(buildHwLocation(cluster0, cluster1), (short) 8)!=null;
    }

    private static final boolean checkHmcHwLocationInDb(String hmcAddressMain, String hmcAddressSecondary)
    {
        // HMC locations are stored with type 5, while cluster-pair locations use type 8.
        return ServerMappingHelper.getServerLocation(buildHmcServerLocationString(hmcAddressMain, hmcAddressSecondary), (short) 5)!=null;
    }

    private static final boolean checkCluster0LocationInDb(String hostNameCluster0, short serverType)
    {
        return ServerMappingHelper.getServerLocationHostName0(hostNameCluster0, serverType) != null;
    }

    private static final boolean checkCluster1LocationInDb(String hostNameCluster1, short serverType)
    {
        return ServerMappingHelper.getServerLocationHostName0(hostNameCluster1, serverType) != null;
    }

    private static final String parseShortHostName(String hostname)
    {
        // For "c0.lab.net" this gives "c0". A name with no dot, or one that starts with a dot, is
        // kept whole.
        int idx = hostname.indexOf('.');
        return hostname.substring(0, idx>0 ? idx : hostname.length());
    }

    private final boolean doesHwMappingExist(String cluster0, String cluster1) throws UnknownHostException
    {
        // Check the location exactly as given before doing any name resolution.
        if (checkHwLocationInDb(cluster0, cluster1))
        {
            return true;
        }

        // Resolution failures propagate as UnknownHostException. This happens only after the exact
        // match has failed, so a mapping stored exactly as typed is still found even if its names
        // no longer resolve.
        InetAddress cluster0Addr = InetAddress.getByName(cluster0);
        InetAddress cluster1Addr = InetAddress.getByName(cluster1);

        String cluster0_shortName = parseShortHostName(cluster0Addr.getHostName());
        String cluster1_shortName = parseShortHostName(cluster1Addr.getHostName());

        // Combinations of address, short name and canonical name with cluster 0 first.
        if (checkHwLocationInDb(cluster0Addr.getHostAddress(), cluster1Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getHostAddress(), cluster1_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getHostAddress(), cluster1Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0_shortName, cluster1Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0_shortName, cluster1_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0_shortName, cluster1Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getCanonicalHostName(), cluster1Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getCanonicalHostName(), cluster1_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getCanonicalHostName(), cluster1Addr.getCanonicalHostName()))
        {
            return true;
        }

        // The same combinations with cluster 1 first.
        if (checkHwLocationInDb(cluster1Addr.getHostAddress(), cluster0Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getHostAddress(), cluster0_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getHostAddress(), cluster0Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1_shortName, cluster0Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1_shortName, cluster0_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1_shortName, cluster0Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getCanonicalHostName(), cluster0Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getCanonicalHostName(), cluster0_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getCanonicalHostName(), cluster0Addr.getCanonicalHostName()))
        {
            return true;
        }
        return false;
    }

    private final boolean doesHmcHwMappingExist(String hmcAddressMain, String hmcAddressSecondary) throws UnknownHostException
    {
        // Check the location exactly as given before doing any name resolution.
        if (checkHmcHwLocationInDb(hmcAddressMain, hmcAddressSecondary))
        {
            return true;
        }

        InetAddress mainAddr = InetAddress.getByName(hmcAddressMain);
        // With no secondary, the secondary forms stay null. buildHmcServerLocationString then
        // drops them, so each main-first group below collapses to repeated checks of the main
        // address alone.
        InetAddress secondaryAddr = null;
        if (hmcAddressSecondary != null)
        {
            secondaryAddr = InetAddress.getByName(hmcAddressSecondary);
        }

        String main_shortName = parseShortHostName(mainAddr.getHostName());
        String secondary_shortName = null;
        String secondary_hostAddress = null;
        String secondary_canonicalHostAddress = null;
        if (hmcAddressSecondary!=null && secondaryAddr!=null)
        {
            secondary_shortName = parseShortHostName(secondaryAddr.getHostName());
            secondary_hostAddress = secondaryAddr.getHostAddress();
            secondary_canonicalHostAddress = secondaryAddr.getCanonicalHostName();
        }

        // Combinations of address, short name and canonical name with the main HMC first.
        if (checkHmcHwLocationInDb(mainAddr.getHostAddress(), secondary_hostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getHostAddress(), secondary_shortName))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getHostAddress(), secondary_canonicalHostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(main_shortName, secondary_hostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(main_shortName, secondary_shortName))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(main_shortName, secondary_canonicalHostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getCanonicalHostName(), secondary_hostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getCanonicalHostName(), secondary_shortName))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getCanonicalHostName(), secondary_canonicalHostAddress))
        {
            return true;
        }

        // The same combinations with the secondary HMC first, if there is one.
        if (hmcAddressSecondary != null)
        {
            if (checkHmcHwLocationInDb(secondary_hostAddress, mainAddr.getHostAddress()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_hostAddress, main_shortName))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_hostAddress, mainAddr.getCanonicalHostName()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_shortName, mainAddr.getHostAddress()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_shortName, main_shortName))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_shortName, mainAddr.getCanonicalHostName()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_canonicalHostAddress, mainAddr.getHostAddress()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_canonicalHostAddress, main_shortName))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_canonicalHostAddress, mainAddr.getCanonicalHostName()))
            {
                return true;
            }
        }

        // Now look up each form of the HMC addresses by host name.
        if (checkCluster0LocationInDb(hmcAddressMain, (short) 5))
        {
            return true;
        }
        if (checkCluster0LocationInDb(mainAddr.getHostAddress(), (short) 5))
        {
            return true;
        }
        if (checkCluster0LocationInDb(main_shortName, (short) 5))
        {
            return true;
        }
        if (checkCluster0LocationInDb(mainAddr.getCanonicalHostName(), (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(hmcAddressMain, (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(mainAddr.getHostAddress(), (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(main_shortName, (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(mainAddr.getCanonicalHostName(), (short) 5))
        {
            return true;
        }
        // The secondary is also looked up by each of its forms on its own. This means an HMC
        // already used in any mapping is reported as existing.
        if (hmcAddressSecondary != null)
        {
            if (checkCluster0LocationInDb(hmcAddressSecondary, (short) 5))
            {
                return true;
            }
            if (checkCluster0LocationInDb(secondary_hostAddress, (short) 5))
            {
                return true;
            }
            if (checkCluster0LocationInDb(secondary_shortName, (short) 5))
            {
                return true;
            }
            if (checkCluster0LocationInDb(secondary_canonicalHostAddress, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(hmcAddressSecondary, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(secondary_hostAddress, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(secondary_shortName, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(secondary_canonicalHostAddress, (short) 5))
            {
                return true;
            }
        }

        return false;
    }

    protected ServerMappingResult addZOSMapping(String[] deviceParms, String[] clientDeviceParms)
    {
        final String METHOD_NAME = "addZOSMapping";

        // ZOS mappings are stored as type 4. The port value is passed unchanged as both port
        // arguments.
        short serverType = 4;
        int port = -1058161986;
        String siteLocationName = null;
        String essName = null;
        String fullId = null;

        // deviceParms needs at least 4 entries, because index 3 is read below. Only indexes 0 to 2
        // are checked for null.
        if (deviceParms[2] != null)
        {
            siteLocationName = deviceParms[2];
        }

        // A missing essname is reported before a missing hostname. deviceParms[0] is only checked
        // for null here, and its value goes on inside deviceParms.
        if (deviceParms[1] != null)
        {
            essName = deviceParms[1];
            if (deviceParms[0] != null)
            {
                // The full id of a ZOS device is built from the ESS name.
                fullId = new StringBuffer("ZOS").append(":").append(essName).toString();
                // Fill the client device parameters; fields not supplied are marked RESERVED.
                clientDeviceParms[1] = "ZOS";
                // clientDeviceParms needs at least 14 entries and is filled in place, so the
                // caller's array is changed. A deviceParms[3] of "X" gives "ZOS:X" here, and a
                // null gives "ZOS:null".
                clientDeviceParms[0] = "ZOS" + ":" + deviceParms[3];
                clientDeviceParms[2] = fullId;
                clientDeviceParms[3] = "RESERVED";
                clientDeviceParms[6] = essName;
                clientDeviceParms[8] = deviceParms[3];
                clientDeviceParms[9] = "RESERVED";
                clientDeviceParms[12] = "RESERVED";
                clientDeviceParms[13] = "RESERVED";

                return updateServerLocationMapping(clientDeviceParms, serverType, deviceParms, port, port, essName, siteLocationName, null);
            }
            else
            {
                HWLog.log.error(this, METHOD_NAME, "Required parameter hostname was null");
                return new ServerMappingResult("IWNH1210E", new String[]{"hostname"});
            }
        }
        else
        {
            HWLog.log.error(this, METHOD_NAME, "Required parameter essname was null");
            return new ServerMappingResult("IWNH1210E", new String[]{"essname"});
        }
    }
}
