package com.ibm.ess.ccwserver;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtString;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Random;

/**
 * Storage images for the tests, started on the box stand-in: each holds the FB LSSs 10 (cluster 0)
 * and 11 (cluster 1) with the volumes 1000-1002 and 1100-1101 of 1 GiB, its clusters on loopback
 * addresses of their own.
 */
public final class TestBoxes {
    private TestBoxes() {
    }

    /** Defines the images (serials such as "75NR571") in the resources and starts their CCW servers. */
    public static List<CCWServerStandIn> start(McSession rmc, String... serials) throws Exception {
        return start(rmc, new String[] { "10", "11" }, serials);
    }

    /** As above, the images holding only the given ones of the LSSs 10 and 11. */
    public static List<CCWServerStandIn> start(McSession rmc, String[] lsses, String... serials) throws Exception {
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        for (String serial : serials) {
            String mtms = "2107-" + serial;
            rmc.defineResource("IBM.EssStorageFacilityImage", new McAttribute[] {
                    new McAttribute("storageFacilityImageMTMS", new CtString(mtms)),
                    new McAttribute("clusterAddresses", new CtArray(new CtDataType[] { new CtString(freeAddress(port())),
                            new CtString(freeAddress(port())) })) });
            for (String lss : lsses) {
                rmc.defineResource("IBM.EssLogicalSubsystem", new McAttribute[] {
                        new McAttribute("storageFacilityImageMTMS", new CtString(mtms)),
                        new McAttribute("logicalSubsystem", new CtString(lss)),
                        new McAttribute("subsystemIdentifier", new CtString("ff" + lss)),
                        new McAttribute("deviceType", new CtString("FB")) });
                for (int volume = 0; volume < (lss.equals("10") ? 3 : 2); volume++) {
                    rmc.defineResource("IBM.EssLogicalVolume", new McAttribute[] {
                            new McAttribute("storageFacilityImageMTMS", new CtString(mtms)),
                            new McAttribute("logicalVolumeNumber", new CtString(lss + "0" + volume)),
                            new McAttribute("logicalSubsystem", new CtString(lss)),
                            new McAttribute("userName", new CtString("vol" + lss + volume)),
                            new McAttribute("capacity", new CtString("1073741824")) });
                }
            }
        }
        return CCWServerStandIn.start(rmc);
    }

    private static int port() {
        return Integer.getInteger(CCWServerStandIn.PORT_PROPERTY, 2433);
    }

    /** A loopback address whose port is free, so that builds side by side do not meet. */
    public static String freeAddress(int port) throws Exception {
        Random random = new Random();
        while (true) {
            InetAddress address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + random.nextInt(254)),
                    (byte) random.nextInt(256), (byte) (1 + random.nextInt(254)) });
            try (ServerSocket probe = new ServerSocket(port, 1, address)) {
                return address.getHostAddress();
            } catch (BindException e) {
                // taken: another address
            }
        }
    }
}
