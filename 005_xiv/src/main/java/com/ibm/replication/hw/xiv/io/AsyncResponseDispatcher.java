/*
 * Pairs replies with the commands waiting for them through a queue and a map of futures keyed by
 * command id. A caller registers the id, sends the command, then calls waitFor, which blocks on
 * that id's future and always removes the entry. The reader thread calls dispatch, and this
 * thread's run loop takes each queued reply and completes the matching future. shutdown fails
 * every pending future with a connection-closed error.
 */
package com.ibm.replication.hw.xiv.io;

import com.ibm.replication.hw.xiv.XIVIOException;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Dispatcher of a connected connection. The reader thread queues replies; this thread hands each
 * to the command registered under its id. Replies nobody waits for are dropped.
 */
public class AsyncResponseDispatcher extends Thread implements ResponseDispatcher {

    private final BlockingQueue<Response> queue = new LinkedBlockingQueue<Response>();

    /**
     * An entry lives from registerForResponse until the finally block of waitFor, so a reply
     * arriving outside that window is logged and dropped by run.
     */
    private final Map<String, CompletableFuture<Response>> waiting =
        new ConcurrentHashMap<String, CompletableFuture<Response>>();

    private volatile boolean running = true;

    public AsyncResponseDispatcher() {
        super("XIV response dispatcher");
        setDaemon(true);
    }

    @Override
    public void registerForResponse(String commandID) {
        // Registration must happen before the command is sent; otherwise run may take the reply
        // first, find no future, and drop it.
        waiting.put(commandID, new CompletableFuture<Response>());
    }

    @Override
    public Response waitFor(String commandID, long timeoutMillis)
            throws TimeoutException, XIVIOException {
        CompletableFuture<Response> future = waiting.get(commandID);
        if (future == null) {
            throw new XIVIOException("Command " + commandID + " is not registered");
        }
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new XIVIOException("No response for command " + commandID, e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new XIVIOException("Interrupted waiting for command " + commandID, e);
        } catch (TimeoutException e) {
            throw new TimeoutException("No response for command " + commandID + " within "
                + timeoutMillis + " ms");
        } finally {
            // Removal happens on every outcome, including timeout, so a late reply to a timed-out
            // command finds no future and is dropped.
            waiting.remove(commandID);
        }
    }

    @Override
    public void dispatch(Response response) {
        queue.add(response);
    }

    @Override
    public void run() {
        while (running) {
            try {
                Response response = queue.take();
                CompletableFuture<Response> future = waiting.get(response.getId());
                if (future != null) {
                    future.complete(response);
                } else {
                    XIVLogger.warning(this, "run", "Dropped response for unknown command " + response.getId());
                }
            } catch (InterruptedException e) {
                // The interrupt from shutdown ends the loop here; replies still queued are not
                // delivered.
                break;
            }
        }
    }

    /**
     * Fails every command still waiting and stops the thread.
     */
    @Override
    public void shutdown() {
        running = false;
        interrupt();
        XIVIOException closed = new XIVIOException("Connection closed");
        for (CompletableFuture<Response> future : waiting.values()) {
            future.completeExceptionally(closed);
        }
    }
}
