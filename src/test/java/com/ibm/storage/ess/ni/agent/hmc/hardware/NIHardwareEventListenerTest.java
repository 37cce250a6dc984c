/*
 * Starts the hardware event listener on a system event queue and waits until its event port
 * accepts connections on the loopback address. It then checks that another loopback address is
 * refused. The listener is shut down in a finally block.
 */
package com.ibm.storage.ess.ni.agent.hmc.hardware;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventQueue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class NIHardwareEventListenerTest {

    /** The event port answers on the loopback address only; another address of this machine is refused. */
    @Test
    void eventPortListensOnTheLoopbackOnly() throws Exception {
        NIHardwareEventListener listener = new NIHardwareEventListener(new NISystemEventQueue("TESTQ"));
        listener.start();
        try {
            // getByName(null) gives the loopback address. The port may not be open as soon as
            // start returns, so the loop tries up to 100 times, 50 ms apart (about five seconds),
            // before it reports the port as not bound.
            for (int i = 0; !connects(InetAddress.getByName(null)); i++) {
                if (i == 100) {
                    throw new IOException("event port not bound");
                }
                Thread.sleep(50);
            }
            assertThrows(ConnectException.class, () -> new Socket(InetAddress.getByName("127.0.0.2"), 3901).close());
        } finally {
            listener.shutDown();
        }
    }

    /**
     * Opens a connection to port 3901 and closes it at once. Any IOException, a refusal included,
     * counts as not connecting.
     */
    private static boolean connects(InetAddress address) {
        try (Socket socket = new Socket(address, 3901)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
