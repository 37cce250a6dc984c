/*
 * Starts a real NI communication server on a random loopback address with a custom authenticator
 * and a proxy diagnostic service, then drives it with the NI client. The authenticator admits any
 * user with the expected password, but only admin gets the methods of the diagnostic and logical
 * configuration services allowed. The tests check a logged-in call, a refused unauthorized call,
 * routing of a logical configuration command to an LPAR agent for one box, event forwarding to a
 * client listener, and a wrong password. The server is static, started once and stopped after all
 * tests.
 */
package com.ibm.storage.ess.ni.communication.extensions.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.agent.NIManagementCommandAgent;
import com.ibm.storage.ess.ni.application.NIServicesInfo;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.results.security.NIPolicyTestResult;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.resource.NILSSImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The NI client connects to the NI server on port 1751, logs in and runs a command on a service. */
class NICommunicationServerTest {
    /**
     * Shared by all tests. It is started in startServer and stopped in stopServer.
     */
    private static NICommunicationServer server;
    private static InetAddress address;

    @BeforeAll
    static void startServer() throws Exception {
        // Strict mode is set before the server opens its socket.
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        Random random = new Random();
        // Each attempt picks a random 127.x.y.z address. After eleven bind failures in a row
        // (attempts 0 through 10), the last BindException is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + random.nextInt(254)),
                    (byte) random.nextInt(256), (byte) (1 + random.nextInt(254)) });
            try {
                server = NICommunicationServer.start(NIServices.PORT_1751, address);
            } catch (BindException e) {
                if (attempt == 10) {
                    throw e;
                }
            }
        }
        server.setClientAuthenticator(new NIClientAuthenticator() {
            public NIAuthorizationInfo getAuthorizationInfo(NIAuthenticationInfo authInfo)
                    throws NIAuthenticationFailureException {
                // Any user name passes with the right password. Every user is put in the
                // Administrator group, but only admin gets allowed methods.
                if (!"secret".equals(authInfo.getPassword())) {
                    throw new NIAuthenticationFailureException(1);
                }
                NIAuthorizationInfo authorization = new NIAuthorizationInfo(authInfo.getUsername());
                authorization.addUserGroup("Administrator");
                if (authInfo.getUsername().equals("admin")) {
                    // Allowed methods are keyed by Method.toString, the full signature, with one
                    // string for each public method of each service interface.
                    for (Method method : NIDiagnosticControlService.class.getMethods()) {
                        authorization.addAllowedMethods(new String[] { method.toString() });
                    }
                    for (Method method : NILogicalConfigurationService.class.getMethods()) {
                        authorization.addAllowedMethods(new String[] { method.toString() });
                    }
                }
                return authorization;
            }

            public NIPolicyTestResult[] test(NIAuthenticationPolicy policy, NIAuthenticationInfo authInfo) {
                return new NIPolicyTestResult[0];
            }
        });
        // a diagnostic service that warmstarts every box with the code of its serial's length
        server.setServiceClasses(new Object[] { Proxy.newProxyInstance(NIDiagnosticControlService.class.getClassLoader(),
                new Class<?>[] { NIDiagnosticControlService.class }, (proxy, method, args) -> {
                    // The code is the length of the first argument's toString, so for an NIESSID
                    // it is the length of its string form. Any other method throws, with the
                    // method name as its message.
                    if (method.getName().equals("warmstart")) {
                        return new NIResultImpl(true, args[0].toString().length());
                    }
                    throw new NIUnsupportedException(method.getName());
                }) });
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    private static NIServices services(String password) {
        return services("admin", password);
    }

    private static NIServices services(String user, String password) {
        return new NIServices(new NIServicesInfo(address), new NIAuthenticationInfo(user, password), true);
    }

    @Test
    void loggedInClientRunsCommandsOnTheServersServices() throws Exception {
        NIServices services = services("secret");
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        // The last entry among the connected clients is taken to be this session, so its user must
        // be admin.
        assertEquals("admin", server.getConnectedClients()[server.getConnectedClients().length - 1].getUserName());
        NIESSID box = new NIESSID("2107-75NR571");
        assertEquals(box.toString().length(), services.getDiagnosticControlService().warmstart(box).getCode());
        NIUnsupportedException refused = assertThrows(NIUnsupportedException.class,
                () -> services.getDiagnosticControlService().onDemandDump(box));
        assertEquals("onDemandDump", refused.getMessage());
        services.disconnect();
    }

    @Test
    void commandOutsideTheUsersGroupsIsRefused() throws Exception {
        NIServices services = services("monitor", "secret");
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        // monitor logs in but holds no allowed methods, so warmstart must be refused as
        // unauthorized.
        assertThrows(NIUnauthorizedServerException.class,
                () -> services.getDiagnosticControlService().warmstart(new NIESSID("2107-75NR571")));
        services.disconnect();
    }

    @Test
    void commandForAServiceOfTheLparsGoesToTheBoxsLpar() throws Exception {
        NIESSID box = new NIESSID("2107-75NR572");
        // An LPAR agent at router address 1, named by the box ID with "0" appended. The test
        // expects the server to route this box's logical configuration commands to it.
        NIManagementCommandAgent lpar = new NIManagementCommandAgent(null, new NIMessageRouterAddress(1, box + "0")) {
        };
        // Its proxy answers every call with one fixed-block LSS numbered 0x1a on the box given as
        // the first argument.
        lpar.getCommandAgent().setServiceClasses(new Object[] { Proxy.newProxyInstance(
                NILogicalConfigurationService.class.getClassLoader(), new Class<?>[] { NILogicalConfigurationService.class },
                (proxy, method, args) -> new NIConfigQueryResultImpl(Collections.singletonList(
                        new NILSSImpl(new NILSSID((NIESSID) args[0], 0x1a), NIDeviceTypeFB.Option)), true, 0)) });
        lpar.start();
        NIServices services = services("secret");
        try {
            assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
            NIConfigQueryResult lsss = services.getLogicalConfigurationService().getLogicalSubsystems(box);
            assertEquals(0x1a, ((NILSSID) ((NILSS) lsss.getResourceList().get(0)).getID()).getLSSNumber());
            // A box that no LPAR agent serves makes the same call fail as unavailable.
            assertThrows(NIUnavailableServerException.class,
                    () -> services.getLogicalConfigurationService().getLogicalSubsystems(new NIESSID("2107-75NOBOX")));
        } finally {
            services.disconnect();
            // The LPAR agent is stopped after the client disconnects, even if a check failed.
            lpar.stop();
        }
    }

    @Test
    void forwardedEventReachesTheClientsListener() throws Exception {
        NIServices services = services("secret");
        assertEquals(NIServices.CONNECTION_SUCCESSFUL, services.connect("CSM", "test", NIServices.PORT_1751));
        BlockingQueue<NIEvent> received = new LinkedBlockingQueue<>();
        services.getEventService().addListener(new NIEventListener() {
            public void process(NIEvent event) {
                received.add(event);
            }
        });
        // The event is pushed through the event server's static forwarder, not through the client,
        // and must reach the listener within 5 seconds.
        NIEventServerImpl.getForwarder().forwardEvent(new NIEventImpl());
        // poll returns null on timeout, so getClass then throws and the test fails.
        assertEquals(NIEventImpl.class, received.poll(5, TimeUnit.SECONDS).getClass());
        services.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() {
        // The authenticator throws on any other password, and connect must pass that failure on to
        // the caller.
        assertThrows(NIAuthenticationFailureException.class,
                () -> services("guess").connect("CSM", "test", NIServices.PORT_1751));
    }
}
