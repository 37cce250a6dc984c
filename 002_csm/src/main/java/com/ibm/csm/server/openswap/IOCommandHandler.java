/*
 * Asks one host to resume the I/O of the engine's session and bounds the wait for its answer with
 * RESUME_TIMEOUT. The send runs on its own single-thread executor, so the wait is limited here,
 * whatever the connection's own timeout is. A reply other than Success, a failed send, an
 * unreadable reply or an interruption all become ConnectionException IWNR5536E, except that a
 * ConnectionException thrown by the send itself passes through unchanged. No reply in time becomes
 * the comm TimeoutException. getConnections gives callers the hosts to loop over.
 */
package com.ibm.csm.server.openswap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.TimeoutException;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;

/**
 * Tells AIX hosts to resume the I/O of a session, within openswap.resume.timeout ms.
 */
public class IOCommandHandler {

    /**
     * Read once when the class initializes, with a default of 30000 ms. A value that is not a
     * number makes Long.parseLong throw at that point.
     */
    private static final long RESUME_TIMEOUT = Long.parseLong(CSMConfiguration.get("openswap.resume.timeout", "30000"));

    private final OpenSwapSequenceEngine engine;

    public IOCommandHandler(OpenSwapSequenceEngine engine) {
        this.engine = engine;
    }

    /** @return the connections the session uses */
    public java.util.Collection<Connection> getConnections() {
        return engine.getActiveConnections().getConnections();
    }

    public void resume(final Connection connection) throws TimeoutException, ConnectionException {
        final String sessionName = engine.getSession().getName();
        // The payload is only the session name, written with writeUTF (a length prefix, then
        // modified UTF-8).
        final Packet request = new Packet(Header.MessageType.RESUME_IO, new Packet.PayloadWriter() {
            protected void write(DataOutputStream out) throws IOException {
                out.writeUTF(sessionName);
            }
        }.toBytes());
        // Each call gets its own executor, which is shut down in finally, so no thread outlives
        // the call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Packet> answer = executor.submit(new Callable<Packet>() {
                public Packet call() throws ConnectionException {
                    return connection.send(request);
                }
            });
            Packet response = answer.get(RESUME_TIMEOUT, TimeUnit.MILLISECONDS);
            // The reply's payload starts with an int that is mapped to a ResponseCode.
            ResponseCode code = ResponseCode.valueOf(response.getPayloadInput().readInt());
            Log.debug(this, "resume", sessionName + " resume I/O on " + connection.getDescriptor() + ": " + code);
            if (code != ResponseCode.Success) {
                throw new ConnectionException("IWNR5536E", sessionName);
            }
        } catch (java.util.concurrent.TimeoutException ex) {
            throw new TimeoutException("No answer to resume I/O of " + sessionName + " from " + connection.getDescriptor());
        } catch (ExecutionException ex) {
            // A ConnectionException from send is rethrown as it is, keeping its own message ID.
            // Any other cause becomes IWNR5536E.
            if (ex.getCause() instanceof ConnectionException) {
                throw (ConnectionException) ex.getCause();
            }
            throw new ConnectionException("IWNR5536E", sessionName);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new ConnectionException("IWNR5536E", sessionName);
        } catch (IOException ex) {
            throw new ConnectionException("IWNR5536E", sessionName);
        } finally {
            // shutdownNow interrupts the sending thread if it is still waiting, for example after
            // a timeout.
            executor.shutdownNow();
        }
    }
}
