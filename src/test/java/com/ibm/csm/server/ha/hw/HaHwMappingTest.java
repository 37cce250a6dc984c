/*
 * Checks that an HaHwAddMappingXIV survives the Java serialization round trip that overTheHaLink
 * performs. After the trip it must still report its device type, the socket address, and both the
 * user name and the password of the XIVDirectConnection it wraps.
 */
package com.ibm.csm.server.ha.hw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.server.ha.hw.xiv.HaHwAddMappingXIV;
import com.ibm.replication.hw.conn.XIVDirectConnection;

class HaHwMappingTest {

    /** The active server writes the command to its HA socket as an object; the standby reads it. */
    private static Object overTheHaLink(Object command) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(command);
        out.close();
        // Reading back from the written bytes yields new objects, so the assertions test what
        // serialization kept and not the instance that was written.
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void anAddedXivSystemReachesTheStandbyWithItsAddressAndCredentials() throws Exception {
        XIVDirectConnection added = new XIVDirectConnection(new InetSocketAddress("127.0.0.1", 7778),
                new PasswordAuthentication("admin", "secret".toCharArray()));

        // The device type check only needs the HaHwMapping base type. The concrete subclass is
        // needed only to reach the connection.
        HaHwMapping received = (HaHwMapping) overTheHaLink(new HaHwAddMappingXIV(added));

        assertTrue(XIVUtils.isXIVEntity(received.getDeviceType()));
        XIVDirectConnection connection = (XIVDirectConnection) ((HaHwAddMappingXIV) received).getConnection();
        // The address is compared as a whole InetSocketAddress, so host and port must both come
        // through unchanged.
        assertEquals(added.getSocketAddress(), connection.getSocketAddress());
        assertEquals("admin", connection.getAuthentication().getUserName());
        // PasswordAuthentication returns the password as a char array, so assertArrayEquals
        // compares it element by element; assertEquals on two arrays would compare their
        // identities instead.
        assertArrayEquals("secret".toCharArray(), connection.getAuthentication().getPassword());
    }
}
