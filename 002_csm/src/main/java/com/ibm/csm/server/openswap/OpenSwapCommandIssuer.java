/*
 * Base for classes that push a SetConfiguration to several hosts at once. issueConfigCommand turns
 * the command into one packet, submits one task per connection to a shared pool, and each task
 * records its host's response code and session list in the OngoingConfiguration. The calling
 * thread then waits for every task, so all answers are in the configuration when the method
 * returns. A ConnectionException is recorded as ConnectionError and an IOException while parsing
 * as InternalError, both with a null session list.
 */
package com.ibm.csm.server.openswap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.openswap.comm.msg.SessionList;
import com.ibm.csm.server.openswap.comm.msg.SetConfigResponseParser;
import com.ibm.csm.server.openswap.comm.msg.SetConfiguration;

/**
 * Sends configuration commands to all AIX hosts of a session at once and collects their answers.
 */
public abstract class OpenSwapCommandIssuer {

    /**
     * A cached pool adds a thread for each send running at the same time and reuses idle ones.
     * After shutdown it rejects new tasks, so shutdown must follow the last issueConfigCommand.
     */
    private final ExecutorService issuer = Executors.newCachedThreadPool();

    /**
     * Sends the command to each connection and records each answer in the configuration.
     */
    protected void issueConfigCommand(SetConfiguration command, Collection<Connection> connections,
            final OngoingConfiguration<HSConfigPair> configuration) {
        // Built once, and the same packet instance is sent to every host.
        final Packet packet = command.toPacket();
        List<Future<?>> sent = new ArrayList<Future<?>>();
        for (final Connection c : connections) {
            sent.add(issuer.submit(new Callable<Void>() {
                public Void call() {
                    try {
                        SetConfigResponseParser parser = new SetConfigResponseParser(c.send(packet));
                        SessionList sessions = parser.parse();
                        // Runs on pool threads at the same time for different hosts, so the
                        // configuration must accept concurrent addResponse calls.
                        configuration.addResponse(c, parser.getResponseCode(), sessions);
                    } catch (ConnectionException ex) {
                        Log.exception(this, "issueConfigCommand", ex);
                        // A host that could not be reached still gets an entry, so every
                        // connection ends up in the response map.
                        configuration.addResponse(c, ResponseCode.ConnectionError, null);
                    } catch (IOException ex) {
                        Log.exception(this, "issueConfigCommand", ex);
                        configuration.addResponse(c, ResponseCode.InternalError, null);
                    }
                    return null;
                }
            }));
        }
        // Blocks until each task ends, in submission order. The tasks catch their own checked
        // exceptions, so anything caught here is logged and the wait goes on with the next task.
        for (Future<?> f : sent) {
            try {
                f.get();
            } catch (Exception ex) {
                Log.exception(this, "issueConfigCommand", ex);
            }
        }
    }

    public void shutdown() {
        issuer.shutdown();
    }
}
