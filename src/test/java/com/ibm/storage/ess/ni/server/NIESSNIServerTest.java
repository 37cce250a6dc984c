package com.ibm.storage.ess.ni.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.ccwserver.CCWServerStandIn;
import com.ibm.ess.ccwserver.TestBoxes;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.application.NIServicesInfo;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.event.extensions.NIUserAccountCreatedEventImpl;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The started NI server logs the client in with the default administrator account of its repository. */
class NIESSNIServerTest {
    private static InetAddress address;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        System.setProperty("com.ibm.storage.ess.ni.security.dir",
                Files.createTempDirectory("essni-security").toString());
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + random.nextInt(254)),
                    (byte) random.nextInt(256), (byte) (1 + random.nextInt(254)) });
            try {
                NIESSNIServer.start(NIServices.PORT_1751, address);
                return;
            } catch (BindException e) {
                if (attempt == 10) {
                    throw e;
                }
            }
        }
    }

    private static NIServices services(String user, String password) {
        return new NIServices(new NIServicesInfo(address), new NIAuthenticationInfo(user, password), true);
    }

    @Test
    void defaultAdministratorLogsIn() throws Exception {
        NIServices services = services("admin", "admin");
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        assertEquals("admin", NIESSNIServer.getInstanceOf().getCommunicationServer().getConnectedClients()[0].getUserName());
        services.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(NIAuthenticationFailureException.class,
                () -> services("admin", "guess").connect("CSM", "test", NIServices.PORT_1751));
    }

    @Test
    void userCreatedByTheAdministratorLogsIn() throws Exception {
        NIServices admin = services("admin", "admin");
        admin.connect("CSM", "test", NIServices.PORT_1751);
        try {
            assertTrue(admin.getSecurityService().addUserAccount(
                    new NIUserAccountImpl("monitor1", "Watch1234", new String[] { "Monitor" })).isSuccessful());
        } finally {
            admin.disconnect();
        }
        NIServices user = services("monitor1", "Watch1234");
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, user.connect("CSM", "test", NIServices.PORT_1751));
        user.disconnect();
    }

    @Test
    void passwordChangedByTheAdministratorIsTheNewLoginButTheUserMustKeepItForItsMinimumAge() throws Exception {
        NIServices admin = services("admin", "admin");
        admin.connect("CSM", "test", NIServices.PORT_1751);
        try {
            admin.getSecurityService().addUserAccount(
                    new NIUserAccountImpl("monitor2", "First1234", new String[] { "Monitor" }));
            assertTrue(admin.getSecurityService().modifyUserAccountPassword("monitor2", "Second1234").isSuccessful());
        } finally {
            admin.disconnect();
        }
        assertThrows(NIAuthenticationFailureException.class,
                () -> services("monitor2", "First1234").connect("CSM", "test", NIServices.PORT_1751));
        NIServices user = services("monitor2", "Second1234");
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, user.connect("CSM", "test", NIServices.PORT_1751));
        try {
            // refused for the minimum password age (one day by default)
            assertEquals(-1099688406, user.getSecurityService().modifyUserAccountPassword("monitor2", "Third1234").getCode());
        } finally {
            user.disconnect();
        }
    }

    @Test
    void securityAdministratorMayNotChangeThePasswordRules() throws Exception {
        NIServices secadmin = services("secadmin", "secadmin");
        secadmin.connect("CSM", "test", NIServices.PORT_1751);
        try {
            assertThrows(NIUnauthorizedServerException.class, () -> secadmin.getSecurityService().setMaxFailedLogins(7));
            assertThrows(NIUnauthorizedServerException.class, () -> secadmin.getSecurityService().setPasswordMinLength(9));
        } finally {
            secadmin.disconnect();
        }
    }

    @Test
    void userCheckWithAnEmptyNameIsAnsweredAndTheCheckGoesOn() throws Exception {
        assertEquals("Invalid format string: Identifiers must have a value", checkUser("user:&&tokn:abcdefgh"));
        assertEquals("0", checkUser("user:nobody&&tokn:abcdefgh"));
    }

    /** Asks the RAS user check on 13901 of this machine whether the user is connected. */
    private static String checkUser(String request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getByName(null), 13901)) {
            socket.setSoTimeout(10000);
            new PrintWriter(socket.getOutputStream(), true).println(request);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    void userAddedOnTheHmcReachesTheClientsAndLeavesTheBoxChannelConnected() throws Exception {
        CCWServerStandIn box = TestBoxes.start(NIMcSessionManager.localSession, "75NE601").get(0);
        NIServices server = services("admin", "admin");
        NIServices admin = services("admin", "admin");
        server.connect("CSM", "test", NIServices.PORT_1751);
        NIFastCCWIOStream channel = server.getFastCCWService().connect(new NIESSID("2107-75NE601"), 0, 16);
        admin.connect("CSM", "test", NIServices.PORT_1751);
        try {
            BlockingQueue<NIEvent> events = new LinkedBlockingQueue<>();
            admin.getEventService().addListener(events::add);
            assertTrue(admin.getSecurityService().addUserAccount(
                    new NIUserAccountImpl("monitor3", "Watch1234", new String[] { "Monitor" })).isSuccessful());
            assertEquals(NIUserAccountCreatedEventImpl.class, events.poll(10, TimeUnit.SECONDS).getClass());
            // the channel connected before the admin, so it was passed the event first; the box answers its login
            DataOutputStream login = new DataOutputStream(channel.getOutputStream());
            for (String text : new String[] { "admin", "admin" }) {
                login.writeInt(text.length());
                login.writeBytes(text);
            }
            login.write(new byte[4]);
            login.writeInt(0);
            login.flush();
            assertEquals(16, channel.getInputStream().read());
        } finally {
            channel.close();
            admin.disconnect();
            server.disconnect();
            box.stop();
        }
    }
}
